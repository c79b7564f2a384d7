/*
 * Exposes NFC status, read, write and cancel to the JS side through Capacitor. Both read and write
 * go through start, which checks the adapter, rejects any earlier waiting call, stores the new
 * call and an optional target URL, and turns on reader mode with onTag as the callback. onTag
 * takes and clears that shared state under the lock. It then either reads the first URI record or
 * writes or formats the tag with the URL, resolves or rejects the call, and schedules stop on the
 * UI thread. Pausing switches reader mode off, and resuming turns it back on while a call is still
 * waiting.
 */
package app.solderio.taller;

import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Lector / grabador NFC. El lado JS llama read()/write()/cancel()/status().
 */
@CapacitorPlugin(name = "SolderioNfc")
public class SolderioNfcPlugin extends Plugin {

    // Leer cualquier tag (NFC-A/B/F/V).
    private static final int FLAGS = NfcAdapter.FLAG_READER_NFC_A
        | NfcAdapter.FLAG_READER_NFC_B
        | NfcAdapter.FLAG_READER_NFC_F
        | NfcAdapter.FLAG_READER_NFC_V;

    /**
     * The one JS call waiting for a tag, guarded by this object's lock in start, cancel and onTag;
     * it is null when no session is open.
     */
    private PluginCall pending;
    // Si no es null, el siguiente tag se formatea/graba con esta URL (modo escritura).
    private String writeUrl;

    /**
     * Returns null both when the plugin has no activity and when the device has no NFC adapter, so
     * callers treat both cases as unsupported.
     */
    private NfcAdapter adapter() {
        AppCompatActivity a = getActivity();
        return a == null ? null : NfcAdapter.getDefaultAdapter(a);
    }

    @PluginMethod
    public void status(PluginCall call) {
        NfcAdapter adapter = adapter();
        JSObject ret = new JSObject();
        ret.put("supported", adapter != null);
        ret.put("enabled", adapter != null && adapter.isEnabled());
        call.resolve(ret);
    }

    @PluginMethod
    public void read(PluginCall call) {
        start(call, null);
    }

    @PluginMethod
    public void write(PluginCall call) {
        String url = call.getString("url");
        if (url == null || !url.startsWith("https://")) {
            call.reject("URL inválida", "invalid_url");
            return;
        }
        start(call, url);
    }

    /**
     * Stops reader mode first, then rejects the waiting call with "cancelled"; the cancel call
     * itself always resolves, even when nothing is pending.
     */
    @PluginMethod
    public synchronized void cancel(PluginCall call) {
        stop();
        if (pending != null) {
            pending.reject("Cancelado", "cancelled");
            pending = null;
        }
        call.resolve();
    }

    private synchronized void start(PluginCall call, String writeToUrl) {
        NfcAdapter adapter = adapter();
        if (adapter == null) {
            call.reject("Este teléfono no tiene NFC", "unsupported");
            return;
        }
        if (!adapter.isEnabled()) {
            call.reject("Activa NFC en los ajustes del teléfono", "disabled");
            return;
        }
        // Si había una sesión previa, cerrarla.
        if (pending != null) pending.reject("Cancelado", "cancelled");

        // A null writeToUrl means read mode, so a read started after a write clears the earlier
        // target URL.
        pending = call;
        writeUrl = writeToUrl;

        Bundle options = new Bundle();
        // Sets 250 ms between presence checks of a tag that is already in the field.
        options.putInt(NfcAdapter.EXTRA_READER_PRESENCE_CHECK_DELAY, 250);
        adapter.enableReaderMode(getActivity(), this::onTag, FLAGS, options);
    }

    private void stop() {
        NfcAdapter adapter = adapter();
        AppCompatActivity a = getActivity();
        if (adapter == null || a == null) return;
        try {
            adapter.disableReaderMode(a);
        } catch (Exception ignored) {
        }
    }

    private static String hex(byte[] bytes) {
        if (bytes == null) return null;
        StringBuilder sb = new StringBuilder();
        // Two uppercase hex digits per byte, so an id of {0x04, 0xA1} becomes "04A1"; null input
        // gives null.
        for (byte b : bytes) sb.append(String.format("%02X", b));
        return sb.toString();
    }

    private void onTag(Tag tag) {
        PluginCall call;
        String toWrite;
        synchronized (this) {
            // Tomar y limpiar la llamada pendiente de inmediato (evita dobles resoluciones).
            call = pending;
            toWrite = writeUrl;
            pending = null;
            writeUrl = null;
        }
        // A tag that arrives after the call was already resolved or cancelled only shuts reader
        // mode down.
        if (call == null) {
            stop();
            return;
        }

        JSObject result = new JSObject();
        result.put("uid", hex(tag.getId()));

        // Any exception from reading or writing becomes a tag_error rejection, using the
        // exception's message when it has one.
        try {
            if (toWrite == null) {
                result.put("url", readUrl(tag));
            } else {
                writeTag(tag, toWrite);
                result.put("url", toWrite);
            }
            call.resolve(result);
        } catch (Exception e) {
            call.reject(e.getMessage() != null ? e.getMessage() : "No se pudo usar el tag", "tag_error");
        } finally {
            // Cerrar el lector en el hilo de UI.
            getActivity().runOnUiThread(this::stop);
        }
    }

    private static String readUrl(Tag tag) throws Exception {
        Ndef ndef = Ndef.get(tag);
        if (ndef == null) return null;
        // The cached message comes from tag discovery; only when it is missing is a connection
        // opened, and that connection is closed even if reading fails.
        NdefMessage message = ndef.getCachedNdefMessage();
        if (message == null) {
            ndef.connect();
            try {
                message = ndef.getNdefMessage();
            } finally {
                ndef.close();
            }
        }
        if (message == null) return null;
        // The first record that converts to a URI wins; a tag with no such record gives a null
        // url, and the call still resolves.
        for (NdefRecord record : message.getRecords()) {
            Uri uri = record.toUri();
            if (uri != null) return uri.toString();
        }
        return null;
    }

    private static void writeTag(Tag tag, String url) throws Exception {
        NdefMessage message = new NdefMessage(new NdefRecord[] {
            NdefRecord.createUri(url)
        });

        Ndef ndef = Ndef.get(tag);
        if (ndef != null) {
            ndef.connect();
            try {
                if (!ndef.isWritable()) throw new Exception("El tag está bloqueado contra escritura");
                // Compares the encoded message length with the tag's capacity so an oversized URL
                // fails with a clear message instead of a write error.
                if (ndef.getMaxSize() < message.toByteArray().length) throw new Exception("El tag no tiene espacio suficiente");
                ndef.writeNdefMessage(message);
            } finally {
                ndef.close();
            }
            return;
        }

        // Tag sin formato NDEF: formatear y grabar.
        NdefFormatable formatable = NdefFormatable.get(tag);
        // Reached only when the tag has no Ndef tech; format also writes the message as part of
        // formatting.
        if (formatable == null) throw new Exception("Este tag no es compatible (usa NTAG213 o NTAG215)");
        formatable.connect();
        try {
            formatable.format(message);
        } finally {
            formatable.close();
        }
    }

    // Si la app queda en segundo plano con un lector abierto, no lo mantengas colgado.
    @Override
    protected void handleOnPause() {
        stop();
        super.handleOnPause();
    }

    @Override
    protected void handleOnResume() {
        super.handleOnResume();
        // Reader mode was switched off in handleOnPause, so a call still waiting gets it back here
        // with the same flags and delay that start uses.
        if (pending != null) {
            NfcAdapter adapter = adapter();
            if (adapter != null && adapter.isEnabled()) {
                Bundle options = new Bundle();
                options.putInt(NfcAdapter.EXTRA_READER_PRESENCE_CHECK_DELAY, 250);
                adapter.enableReaderMode(getActivity(), this::onTag, FLAGS, options);
            }
        }
    }
}
