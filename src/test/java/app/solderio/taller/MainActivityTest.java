/*
 * Robolectric tests drive MainActivity and its SolderioNfc plugin through the bridge, calling
 * plugin methods by name with a listener that collects each answer in a list. A call that waits
 * for a tag leaves its list empty until the shadow adapter's dispatchTagDiscovered hands over a
 * tag. Tags are built by hand over a reflective proxy of the tag service, so reads and writes run
 * through the platform Ndef classes. The written list records every message those classes write
 * and serves the last one back to later reads.
 */
package app.solderio.taller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.nfc.INfcTag;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final String URL = "https://solderio.app/t/1";
    /**
     * Card state that makes Ndef report the tag as writable, the opposite of NDEF_MODE_READ_ONLY.
     */
    private static final int RW = Ndef.NDEF_MODE_READ_WRITE;

    private ActivityController<MainActivity> controller;
    private ShadowNfcAdapter nfc;
    /**
     * JUnit builds a new test instance per test, so this starts empty in each test but is shared
     * by every tag made within one.
     */
    private final List<NdefMessage> written = new ArrayList<>();

    private MainActivity launch(Intent intent) {
        // setup() runs the activity through create, start and resume; the controller is kept so
        // tests can later send new intents or pause and resume.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        return controller.get();
    }

    private static Intent ndefIntent(String url) {
        // A null url gives an NDEF intent with no data, used to check that such an intent is not
        // turned into a view.
        return new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED, url == null ? null : Uri.parse(url));
    }

    private void launchWithNfc(boolean enabled) {
        MainActivity activity = launch(null);
        // The NFC feature is switched on only after launch, so the launcher test, which skips
        // this, sees a phone without NFC.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        nfc = shadowOf(NfcAdapter.getDefaultAdapter(activity));
        nfc.setEnabled(enabled);
    }

    /** Calls the plugin as the web side does; the list gets the answers. */
    private List<JSONObject> call(String method, String url) {
        List<JSONObject> answers = new ArrayList<>();
        controller.get().callPluginMethod("SolderioNfc", method,
            new PluginCall(new JSObject().put("url", url), answers::add));
        return answers;
    }

    private static JSONObject data(List<JSONObject> answers) throws Exception {
        // Exactly one answer is allowed, so a call answered twice also fails here.
        assertEquals(1, answers.size());
        assertTrue(answers.get(0).getBoolean("success"));
        return answers.get(0).getJSONObject("data");
    }

    private static String error(List<JSONObject> answers) throws Exception {
        // Only the code is returned; a successful answer has no error object and makes
        // getJSONObject throw.
        assertEquals(1, answers.size());
        return answers.get(0).getJSONObject("error").getString("code");
    }

    private Tag tag(int tech, Bundle extras) {
        INfcTag service = (INfcTag) Proxy.newProxyInstance(INfcTag.class.getClassLoader(),
            new Class<?>[] {INfcTag.class}, (proxy, method, args) -> switch (method.getName()) {
                // Answering true to isNdef lets Ndef route reads and writes to the ndefRead and
                // ndefWrite cases below.
                case "isTagUpToDate", "isNdef" -> true;
                // With the tag never present, a null from ndefRead makes Ndef.getNdefMessage
                // report a lost tag rather than an empty one.
                case "isPresent" -> false;
                // Returning the last message written lets a fresh tag read back an earlier write,
                // as the write test does.
                case "ndefRead" -> written.isEmpty() ? null : written.get(written.size() - 1);
                // args[0] is the service handle and args[1] the message; add always returns true,
                // so the write always answers 0, the success code.
                case "ndefWrite" -> written.add((NdefMessage) args[1]) ? 0 : 1;
                // Every other service call, such as connect or formatNdef, answers 0 and so
                // succeeds.
                default -> 0;
            });
        // The test expects these id bytes as the uid in upper-case hex: 0x04, 0xA1, 0x0F become
        // "04A10F".
        Tag tag = new Tag(new byte[] {0x04, (byte) 0xA1, 0x0F}, new int[] {tech}, new Bundle[] {extras}, 1, 1L, service);
        tag.setConnectedTechnology(tech);
        return tag;
    }

    private Tag ndefTag(NdefMessage cached, int maxSize, int cardState) {
        Bundle extras = new Bundle();
        // A null cached message stands for a tag whose content was not read at discovery; reads
        // then fall back to ndefRead.
        extras.putParcelable(Ndef.EXTRA_NDEF_MSG, cached);
        // Max size in bytes: 144 fits the test URL record, while 8 is too small and so fails the
        // write.
        extras.putInt(Ndef.EXTRA_NDEF_MAXLENGTH, maxSize);
        extras.putInt(Ndef.EXTRA_NDEF_CARDSTATE, cardState);
        extras.putInt(Ndef.EXTRA_NDEF_TYPE, Ndef.TYPE_2);
        return tag(TagTechnology.NDEF, extras);
    }

    @Test
    public void launcherStartsTheBridgeWithThePlugin() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setPackage("app.solderio.taller");
        MainActivity activity = launch(launcher);
        assertEquals(MainActivity.class.getName(),
            activity.getPackageManager().resolveActivity(launcher, 0).activityInfo.name);
        assertEquals("Solderio Taller", activity.getString(R.string.app_name));
        // Robolectric's default phone has no NFC.
        assertEquals("unsupported", error(call("read", null)));
    }

    @Test
    public void urlTagOpensTheUrlOnColdStartAndWhileOpen() {
        // A cold start from an NDEF intent with a URL is expected to be rewritten to ACTION_VIEW
        // so the bridge opens it.
        MainActivity activity = launch(ndefIntent(URL));
        assertEquals(MainActivity.class.getName(), activity.getPackageManager()
            .resolveActivity(ndefIntent(URL), PackageManager.MATCH_DEFAULT_ONLY).activityInfo.name);
        assertEquals(Intent.ACTION_VIEW, activity.getIntent().getAction());
        assertEquals(URL, activity.getOpenedUrl());
        controller.newIntent(ndefIntent(URL + "2"));
        assertEquals(URL + "2", activity.getOpenedUrl());
    }

    @Test
    public void otherIntentsPassUnchanged() {
        MainActivity activity = launch(ndefIntent(null));
        assertEquals(NfcAdapter.ACTION_NDEF_DISCOVERED, activity.getIntent().getAction());
        Intent send = new Intent(Intent.ACTION_SEND, Uri.parse(URL));
        controller.newIntent(send);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertNull(activity.getOpenedUrl());
    }

    @Test
    public void withNfcOffStatusSaysSoAndCallsReject() throws Exception {
        launchWithNfc(false);
        JSONObject status = data(call("status", null));
        assertTrue(status.getBoolean("supported"));
        assertFalse(status.getBoolean("enabled"));
        assertEquals("disabled", error(call("write", URL)));
    }

    @Test
    public void readWaitsForATagAndGivesItsFirstUri() throws Exception {
        launchWithNfc(true);
        List<JSONObject> answers = call("read", null);
        // The read only switches reader mode on; it gives no answer until a tag arrives.
        assertTrue(answers.isEmpty() && nfc.isInReaderMode());
        NdefMessage cached = new NdefMessage(NdefRecord.createTextRecord("es", "hola"),
            NdefRecord.createUri(URL), NdefRecord.createUri(URL + "2"));
        nfc.dispatchTagDiscovered(ndefTag(cached, 144, Ndef.NDEF_MODE_READ_ONLY));
        JSONObject result = data(answers);
        assertEquals("04A10F", result.getString("uid"));
        assertEquals(URL, result.getString("url"));
        // Reader mode must end once the waiting call is answered.
        assertFalse(nfc.isInReaderMode());
    }

    @Test
    public void readGivesNoUrlForATagWithoutUriAndFailsForALostTag() throws Exception {
        launchWithNfc(true);
        List<JSONObject> answers = call("read", null);
        nfc.dispatchTagDiscovered(ndefTag(new NdefMessage(NdefRecord.createMime("text/plain", new byte[1])), 144, RW));
        // A tag without a URI record still resolves, just without a url key.
        assertFalse(data(answers).has("url"));
        answers = call("read", null);
        nfc.dispatchTagDiscovered(ndefTag(null, 144, RW));
        assertEquals("tag_error", error(answers));
    }

    @Test
    public void writePutsOneUriRecordThatReadsBackOrFormatsTheTag() throws Exception {
        launchWithNfc(true);
        List<JSONObject> answers = call("write", URL);
        nfc.dispatchTagDiscovered(ndefTag(null, 144, RW));
        assertEquals(URL, data(answers).getString("url"));
        assertEquals(1, written.get(0).getRecords().length);
        answers = call("read", null);
        nfc.dispatchTagDiscovered(ndefTag(null, 144, RW));
        assertEquals(URL, data(answers).getString("url"));
        answers = call("write", URL + "2");
        // A formatable tag has no Ndef extras; formatting writes through the same ndefWrite, so
        // its message lands as written's second entry.
        nfc.dispatchTagDiscovered(tag(TagTechnology.NDEF_FORMATABLE, null));
        assertEquals(URL + "2", data(answers).getString("url"));
        assertEquals(URL + "2", written.get(1).getRecords()[0].toUri().toString());
    }

    @Test
    public void writeRejectsBadUrlsAndUnusableTags() throws Exception {
        launchWithNfc(true);
        assertEquals("invalid_url", error(call("write", "http://solderio.app")));
        assertEquals("invalid_url", error(call("write", null)));
        // Bad URLs are rejected at once, before reader mode is switched on.
        assertFalse(nfc.isInReaderMode());
        // Read-only, too small, and NFC-A with no NDEF support: each must fail without writing
        // anything.
        Tag[] unusable = {ndefTag(null, 144, Ndef.NDEF_MODE_READ_ONLY), ndefTag(null, 8, RW), tag(TagTechnology.NFC_A, null)};
        for (Tag tag : unusable) {
            List<JSONObject> answers = call("write", URL);
            nfc.dispatchTagDiscovered(tag);
            assertEquals("tag_error", error(answers));
        }
        assertTrue(written.isEmpty());
    }

    @Test
    public void cancelAndANewCallRejectTheWaitingOne() throws Exception {
        launchWithNfc(true);
        List<JSONObject> first = call("read", null);
        List<JSONObject> second = call("write", URL);
        // Starting a second call rejects the one still waiting.
        assertEquals("cancelled", error(first));
        // cancel resolves itself and rejects the call it ends.
        data(call("cancel", null));
        assertEquals("cancelled", error(second));
        assertFalse(nfc.isInReaderMode());
    }

    @Test
    public void pauseClosesTheReaderAndResumeReopensItWhileNfcIsOn() {
        launchWithNfc(true);
        call("read", null);
        controller.pause();
        assertFalse(nfc.isInReaderMode());
        controller.resume();
        assertTrue(nfc.isInReaderMode());
        controller.pause();
        // With NFC switched off during the pause, resume must not reopen reader mode even though a
        // read is still waiting.
        nfc.setEnabled(false);
        controller.resume();
        assertFalse(nfc.isInReaderMode());
    }
}
