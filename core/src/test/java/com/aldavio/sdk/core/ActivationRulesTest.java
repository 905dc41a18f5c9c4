/*
 * Robolectric tests that store activation rules in the database, pass codes to
 * SignalInternal.heardCode, and check which content ids reach the recording client. Every test
 * starts from a reset sdk initialized with an unknown app guid, so the only rules that exist are
 * the ones the test inserts. The hear helpers clear the client, deliver the code, wait for the
 * signal thread, pause briefly and return the content ids in order. The last two tests check the
 * scan-record decoder and the code history directly.
 */
package com.aldavio.sdk.core;

import android.app.Activity;

import com.aldavio.sdk.core.internal.SignalInternal;
import com.aldavio.sdk.core.internal.bluetooth.StrongestSignalStrategy;
import com.aldavio.sdk.core.internal.util.SonicCodeHistory;
import com.aldavio.sdk.core.objects.SignalActivation;
import com.aldavio.sdk.core.objects.SignalActivationRule;
import com.aldavio.sdk.core.objects.SignalAudioCodeHeard;
import com.aldavio.sdk.core.objects.SignalBluetoothCodeHeard;
import com.aldavio.sdk.core.objects.SignalCodeHeard;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.stream.Collectors;

import static com.aldavio.sdk.core.BeaconTestSupport.*;
import static com.aldavio.sdk.core.objects.SignalActivationRule.ruleTagMatchesUserTag;
import static org.junit.Assert.*;

/** The rules that turn a heard code into activations, scan record decoding and the code history. */
@RunWith(RobolectricTestRunner.class)
public class ActivationRulesTest {
    /**
     * Content types for most rules. Under opt-out, URL content behaves differently from cards.
     */
    private static final String CARD = SignalActivationRule.TYPE_CARD_CONTENT, URL = SignalActivationRule.TYPE_URL_CONTENT;
    /**
     * Collects the activations the sdk hands out. hear reads its list and clears it.
     */
    private final RecordingClient client = new RecordingClient();
    private SignalInternal sdk;
    /** window of the next stored rule, relative to now */
    private long from = -60_000, to = 3_600_000;

    @Before
    public void setUp() throws Exception {
        // Runs before initialize so each test begins with a fresh sdk.
        SdkTestSupport.resetSdk();
        // an app guid the server does not know: the rules come from the database only
        Signal.get().initialize(RuntimeEnvironment.getApplication(), client, "rules-test-guid");
        sdk = SignalInternal.getInternal();
    }

    /** Stores a rule as the config does; its program is its own campaign. */
    private SignalActivationRule rule(long code, long program, int seq, long content, String type, String fields) {
        SignalActivationRule r = new SignalActivationRule();
        r.setBeaconCode(code);
        r.setProgramId(program);
        r.setProgramParentId(program);
        r.setSequenceNumber(seq);
        r.setContentId(content);
        r.setContentType(type);
        // Both dates are now plus the current offsets. For example, from = 60000 gives a rule that
        // starts a minute from now.
        r.setStartDate(System.currentTimeMillis() + from);
        r.setEndDate(System.currentTimeMillis() + to);
        r.setFieldsString(fields);
        // Inserted at once, so the sdk sees the rule on the next heard code.
        r.insertIntoDatabase();
        return r;
    }

    private SignalActivationRule rule(long code, long content, String type, String fields) {
        // The short form uses the code as the program id and sequence 0, so rule(10, 101, ...) is
        // program 10 showing content 101.
        return rule(code, code, 0, content, type, fields);
    }

    private static String tags(String... tags) throws Exception {
        // USER_TAGS holds the array as a string inside the JSON: tags("age:>=30") gives
        // {"USER_TAGS":"[\"age:>=30\"]"}.
        return new JSONObject().put("USER_TAGS", new JSONArray(Arrays.asList(tags)).toString()).toString();
    }

    /** The content ids activated for the code, handed on as the service does. */
    private List<Long> hear(SignalCodeHeard code) throws Exception {
        client.activations.clear();
        // Calls the sdk directly, as SignalService.heardCode does after its broadcast.
        sdk.heardCode(code);
        // Waits for the work heardCode started before the list is read.
        drainSignalThread();
        Thread.sleep(2);
        return client.activations.stream().map(SignalActivation::getContentId).collect(Collectors.toList());
    }

    private List<Long> hear(long code, int rssi) throws Exception {
        return hear(new SignalBluetoothCodeHeard(code, rssi));
    }

    private List<Long> hear(long code) throws Exception {
        // The default of -50 is in the near zone, by the thresholds in userTagsAndRssiZones.
        return hear(code, -50);
    }

    private static List<Long> ids(long... ids) {
        return Arrays.stream(ids).boxed().collect(Collectors.toList());
    }

    @Test
    public void dateWindowAndTimeToActivate() throws Exception {
        // Rule 1 starts a minute from now.
        from = 60_000;
        SignalActivationRule notStarted = rule(1, 11, CARD, "{}");
        from = -60_000;
        // Rule 2 ended 1 ms ago.
        to = -1;
        SignalActivationRule ended = rule(2, 21, CARD, "{}");
        to = 3_600_000;
        // With TTA 1, the code must have been heard for over a second before rule 3 activates.
        assertTrue(rule(3, 31, CARD, "{\"TTA\":1}").isActive());
        assertFalse(notStarted.isActive() || ended.isActive());

        assertEquals("not started", ids(), hear(1));
        assertEquals("ended", ids(), hear(2));
        // The first hearing only starts the TTA clock.
        assertEquals("first heard just now", ids(), hear(3));
        // 1.1 s later the same code has been heard for longer than the TTA.
        Thread.sleep(1100);
        assertEquals("heard for over a second", ids(31), hear(3));
    }

    @Test
    public void programDeviceAndCampaignCaps() throws Exception {
        // Caps program 10 at one activation per day.
        rule(10, 101, CARD, "{\"FREQ_CAP\":[{\"max\":1,\"unitCount\":1,\"unit\":\"DAY\"}]}");
        // This cap has no max and no unitCount. The rule activates every time, which shows that
        // such an entry is ignored.
        rule(11, 111, CARD, "{\"FREQ_CAP\":[{\"unit\":\"DAY\"}]}");
        assertEquals(ids(101), hear(10));
        assertEquals("program cap reached", ids(), hear(10));
        assertEquals(ids(111), hear(11));
        assertEquals("a malformed cap is skipped", ids(111), hear(11));

        // One activation per hour for each content type. The earlier CARD activations do not count
        // against the custom type, so content 121 still comes.
        sdk.setDeviceFrequencyCap("[{\"max\":1,\"unitCount\":1,\"unit\":\"HOUR\"}]");
        String custom = SignalActivationRule.TYPE_CUSTOM_CONTENT;
        rule(12, 121, custom, "{}");
        rule(13, 131, custom, "{}");
        assertEquals(ids(121), hear(12));
        assertEquals("device cap reached for the content type", ids(), hear(13));
        // Cleared so that the campaign part runs with no device cap.
        sdk.setDeviceFrequencyCap(null);

        // Allows one campaign over the lifetime. Program 10 was already delivered above, so its
        // campaign still passes, while campaign 15 is new and refused.
        sdk.setCampaignFrequencyCap("[{\"max\":1,\"unitCount\":1,\"unit\":\"LIFETIME\"}]");
        rule(14, 10, 0, 141, CARD, "{}");
        rule(15, 151, CARD, "{}");
        assertEquals("campaign 10 delivered already", ids(141), hear(14));
        assertEquals("a new campaign over the cap", ids(), hear(15));
    }

    @Test
    public void dayCaps() throws Exception {
        Calendar now = Calendar.getInstance();
        // For example, Wednesday is 4 in Calendar and 3 here.
        int today = now.get(Calendar.DAY_OF_WEEK) - 1;   // the caps count Sunday as 0
        // Minutes since midnight, from 0 to 1439, the range that the start and stop values use.
        int minute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        // The modulo wraps Saturday (6) around to Sunday (0).
        String tomorrow = "{\"day\":" + (today + 1) % 7 + ",\"start\":0,\"stop\":1439}";
        // Rule 20 allows tomorrow and all of today, so it passes. Rule 21 allows only tomorrow.
        rule(20, 201, CARD, "{\"DAY_CAPS\":[" + tomorrow + ",{\"day\":" + today + ",\"start\":0,\"stop\":1439}]}");
        rule(21, 211, CARD, "{\"DAY_CAPS\":[" + tomorrow + "]}");
        // Leaves out now by 5 minutes on whichever side has room. At 13:00 (780) the window is 0
        // to 775, and at 09:00 (540) it is 545 to 1439.
        String later = minute > 720 ? "\"start\":0,\"stop\":" + (minute - 5) : "\"start\":" + (minute + 5) + ",\"stop\":1439";
        rule(22, 221, CARD, "{\"DAY_CAPS\":[{\"day\":" + today + "," + later + "}]}");

        assertEquals(ids(201), hear(20));
        assertEquals("other day", ids(), hear(21));
        assertEquals("other time of day", ids(), hear(22));
    }

    @Test
    public void userTagsAndRssiZones() throws Exception {
        // These asserts pin the tag syntax. *ari matches paris, and !paris fails for a padded
        // paris. ?b finds b in a comma list with spaces. Comparisons are numeric and include
        // equality only with =. A value that is not a number never compares, and a null user tag
        // never matches.
        assertTrue(ruleTagMatchesUserTag("*ari", "paris"));
        assertFalse(ruleTagMatchesUserTag("!paris", " paris "));
        assertTrue(ruleTagMatchesUserTag("?b", "a, b ,c"));
        assertTrue(ruleTagMatchesUserTag(">=30", "30"));
        assertFalse(ruleTagMatchesUserTag("<=29", "30"));
        assertTrue(ruleTagMatchesUserTag(">29", "30"));
        assertFalse(ruleTagMatchesUserTag("<30", "30"));
        assertFalse(ruleTagMatchesUserTag(">=30", "old"));
        assertFalse(ruleTagMatchesUserTag("paris", null));

        // User tags are stored as a JSON object in the sonic.customer_tags preference. commit
        // writes them before the rules are heard.
        sdk.getPreferences().edit().putString("sonic.customer_tags", "{\"age\":\"35\",\"city\":\"paris\"}").commit();
        rule(30, 301, CARD, tags("age:>=30"));
        // "or" splits the list into two tag sets, and one passing set is enough.
        rule(31, 311, CARD, tags("age:<30", "or", "city:paris"));
        rule(32, 321, CARD, tags("age:>=30", "city:rome"));
        assertEquals(ids(301), hear(30));
        assertEquals("one tag set of two passes", ids(311), hear(31));
        assertEquals("every tag of a set must pass", ids(), hear(32));

        // The asserts set the rssi zones: -64 and stronger is near, -65 to -79 is mid, and -80 and
        // weaker is far. beaconproximity:2 selects far.
        rule(33, 331, CARD, tags("proximity:mid"));
        rule(34, 341, CARD, tags("beaconproximity:2"));
        rule(35, 351, CARD, tags("proximity:audio"));
        assertEquals("near", ids(), hear(33, -64));
        assertEquals(ids(331), hear(33, -65));
        assertEquals("mid", ids(), hear(34, -79));
        assertEquals(ids(341), hear(34, -80));
        assertEquals("a positive rssi counts as far", ids(341), hear(34, 5));
        // An audio code with null extras matches proximity:audio.
        assertEquals(ids(351), hear(new SignalAudioCodeHeard(35, null, null)));
    }

    @Test
    public void optOutDuplicateContentAndActivationClient() throws Exception {
        rule(40, 401, CARD, "{}");
        rule(41, 411, URL, "{}");
        rule(42, 421, CARD, "{}");
        // While opted out, card content is held back and URL content still activates.
        Signal.get().userOptOut();
        assertEquals("no cards while opted out", ids(), hear(40));
        assertEquals("list content still comes", ids(411), hear(41));
        Signal.get().userOptIn();
        assertEquals(ids(401), hear(40));
        // 411 is still active from the opted-out hearing, so it is not activated a second time.
        assertEquals("content already active", ids(), hear(41));

        // A one-element array lets the anonymous client read the current answer. A null answer
        // means the client does not decide.
        Boolean[] answer = {false};
        Signal.get().setActivationClient(new SignalActivationClient() {
            @Override public Boolean canActivateContent(Signal s, SignalActivation a) { return answer[0]; }
            @Override public void onActivityResume(Signal s, Activity a) { }
            @Override public void onActivityPause(Signal s, Activity a) { }
        });
        assertEquals("refused", ids(), hear(42));
        answer[0] = null;
        assertEquals("no answer allows", ids(421), hear(42));
    }

    @Test
    public void withoutTheClientsAnswerListeningAndHistoryDecide() throws Exception {
        // With client.accept null, the outcome in this test depends on listening and the code
        // history.
        client.accept = null;
        rule(60, 601, CARD, "{}");
        rule(61, 611, CARD, "{}");
        rule(62, 621, CARD, "{}");
        // Listening is on while codes are heard, and after stop() activations cease.
        Signal.get().start();
        assertEquals(ids(601), hear(60));
        // The same code heard again at once is in the history, so it yields nothing.
        assertEquals("heard just now", ids(), hear(60));
        // An audio code with time interval 5 gets through again although it was just heard.
        SignalAudioCodeHeard timed = new SignalAudioCodeHeard(61, 5L, null);
        assertEquals(ids(611), hear(timed));
        assertEquals("an audio code with a time interval comes again", ids(611), hear(timed));
        Signal.get().stop();
        assertEquals("not listening", ids(), hear(62));
    }

    @Test
    public void sequenceModes() throws Exception {
        // Program 50 has three rules on the same code, with sequence numbers 0 to 2.
        for (int seq = 0; seq < 3; seq++) rule(50, 50, seq, 500 + seq, CARD, "{}");
        rule(51, 51, 0, 510, CARD, "{\"SEQ_MODE\":\"Restart Sequence\"}");
        rule(51, 51, 1, 511, CARD, "{}");
        rule(52, 52, 0, 520, CARD, "{\"SEQ_MODE\":\"ONCE\"}");

        assertEquals(ids(500), hear(50));
        assertEquals(ids(501), hear(50));
        assertEquals(ids(502), hear(50));
        // Past the end, the default mode keeps showing the last card.
        assertEquals("LAST CARD by default", ids(502), hear(50));
        assertEquals(ids(510), hear(51));
        assertEquals(ids(511), hear(51));
        // Restart Sequence returns to sequence 0 after the last rule.
        assertEquals(ids(510), hear(51));
        assertEquals(ids(520), hear(52));
        // ONCE shows the program a single time.
        assertEquals("another mode ends the program", ids(), hear(52));
    }

    @Test
    public void scanRecordsToCodes() {
        // Each heardCode call adds to the current scan until scanDone ends it.
        StrongestSignalStrategy strategy = new StrongestSignalStrategy(null);
        byte[] plain = scanRecord(PLAIN_UUID, 0x12345678L);
        // Thirty zero bytes hold no known uuid.
        assertNull("no uuid", strategy.heardCode(null, -60, new byte[30]));
        // The slice starts at offset 9 and still parses. Its 19 bytes are one byte short of the
        // code, and 20 bytes are enough.
        assertNull("no room for the code", strategy.heardCode(null, -60, Arrays.copyOfRange(plain, 9, 28)));
        SignalBluetoothCodeHeard code = strategy.heardCode(null, -70, Arrays.copyOfRange(plain, 9, 29));
        assertEquals(0x12345678L, code.getBeaconCode());
        // A plain uuid sets no flags.
        assertEquals(0, code.getFlags());
        code = strategy.heardCode(null, -50, scanRecord(ENCRYPTED_UUID, 0x8FF12345L));
        // With the encrypted uuid, 0x8FF12345 keeps only its low 20 bits and becomes 0x12345.
        assertEquals("storewide bit and low 20 bits kept", 0x12345L, code.getBeaconCode());
        assertEquals(SignalCodeHeard.STOREWIDE | SignalCodeHeard.SECURITY_1, code.getFlags());

        // The strongest code of the scan wins, -50 over -70. Every code heard stays attached in
        // the order it was heard.
        SignalBluetoothCodeHeard strongest = strategy.scanDone();
        assertEquals(0x12345L, strongest.getBeaconCode());
        assertEquals(0x12345678L, strongest.getAllCodesHeard().get(0).getBeaconCode());
        // A second scanDone with nothing heard returns null.
        assertNull("reset for the next scan", strategy.scanDone());
    }

    @Test
    public void codeHistoryExpires() throws Exception {
        // History entries last 50 ms.
        SonicCodeHistory history = new SonicCodeHistory(50L);
        assertFalse(history.hasHeardCodeAlready(new SignalBluetoothCodeHeard(7, -60)));
        // -68 is 8 away from -60, within 10, so it counts as already heard.
        assertTrue("rssi within 10", history.hasHeardCodeAlready(new SignalBluetoothCodeHeard(7, -68)));
        // -90 is 30 away from -60, so it counts as new.
        assertFalse("rssi 30 apart", history.hasHeardCodeAlready(new SignalBluetoothCodeHeard(7, -90)));
        // 60 ms exceeds the 50 ms lifetime.
        Thread.sleep(60);
        assertFalse("expired", history.hasHeardCodeAlready(new SignalBluetoothCodeHeard(7, -60)));
    }
}
