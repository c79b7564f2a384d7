package app.solderio.taller;

import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugin propio para el lector/grabador de NFC.
        registerPlugin(SolderioNfcPlugin.class);
        // Si el NFC abrió la app en frío, convertir su intent antes de crear el bridge.
        asView(getIntent());
        // The conversion must happen before super.onCreate so the bridge sees the intent as
        // ACTION_VIEW.
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Los intents que llegan con la actividad ya abierta pasan por aquí.
        asView(intent);
        // The intent is rewritten before super so the bridge receives ACTION_VIEW.
        super.onNewIntent(intent);
    }

    // Convierte un NDEF_DISCOVERED (tag con URL) en un ACTION_VIEW.
    private static void asView(Intent intent) {
        if (intent == null) return;
        // Only NDEF_DISCOVERED is touched. Every other action passes through unchanged.
        if (!NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction())) return;
        if (intent.getData() == null) return; // tags sin URI se quedan como NDEF_DISCOVERED
        // The data URI is kept and only the action changes, so the app opens it like a normal
        // link.
        intent.setAction(Intent.ACTION_VIEW);
    }
}
