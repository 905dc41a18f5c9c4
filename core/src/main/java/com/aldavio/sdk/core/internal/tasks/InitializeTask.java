/*
 * Fetches SDK configuration from the server's "/config" endpoint and applies it to the SDK's
 * shared state, its preferences and its database. The constructor calls run, which builds a GET
 * path from the last stored config time, the current location, the customer identifier and any
 * beacon tags, and sends it. A successful response is parsed at once and then applied by a
 * Runnable posted to the main looper. That Runnable sets flags on SignalInternal, replaces the
 * stored activation rules and locations, commits preference changes and reports the outcome
 * through didUpdateConfiguration. A failed response also reports on the main looper, and first
 * asks for re-registration on a 401; both handlers rely on mPrefs and mainHandler, which run sets
 * before sending the request.
 */
package com.aldavio.sdk.core.internal.tasks;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.Uri;
import android.os.Handler;

import com.aldavio.sdk.core.internal.Constants;
import com.aldavio.sdk.core.internal.SignalInternal;
import com.aldavio.sdk.core.internal.db.DatabaseHelper;
import com.aldavio.sdk.core.internal.http.HttpRequest;
import com.aldavio.sdk.core.internal.util.Log;
import com.aldavio.sdk.core.objects.SignalActivationRule;
import com.aldavio.sdk.core.objects.SignalLocation;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An HTTP task of kind REQ_INIT_DEVICE; constructing one is enough to send the request, because
 * the constructor calls run.
 */
public class InitializeTask extends HTTPTask implements Constants {

    private static final String TAG = "InitializeTask";

    /**
     * Base path; run appends the last stored config time as a further path segment.
     */
    private static final String PATH = "/config";

    /**
     * Keys read from the "sdk" object of the config response.
     */
    private static final String FIELD_SDK = "sdk";
    private static final String FIELD_USE_AUDIO = "useAudio";
    private static final String FIELD_AUDIO_BACKGROUND_TIMEOUT_SEC = "audioBackgroundListenTimeoutSec";
    private static final String FIELD_AUDIO_LOCATION_TIMEOUT_SEC = "audioLocationListenTimeoutSec";
    private static final String FIELD_USE_BLUETOOTH = "useBluetooth";
    private static final String FIELD_BLUETOOTH_BACKGROUND_TIMEOUT_SEC = "bluetoothBackgroundListenTimeoutSec";
    private static final String FIELD_BLUETOOTH_LOCATION_TIMEOUT_SEC = "bluetoothLocationListenTimeoutSec";
    private static final String FIELD_DISABLED = "disabled";
    private static final String FIELD_DEVELOPER_MODE = "developerMode";
    private static final String FIELD_SECOND_BAND = "secondBand";
    private static final String FIELD_USE_CUSTOM_PAYLOAD = "useCustomPayload";
    private static final String FIELD_USE_BACKGROUND = "useBackground";
    private static final String FIELD_USE_LOCATION = "useLocation";
    private static final String FIELD_NOTICE_AND_CHOICE = "noticeAndChoice";
    private static final String FIELD_USE_BLUETOOTH_PROMPT = "useBluetoothPrompt";
    private static final String FIELD_DEVICE_FREQUENCY_CAP = "deviceFrequencyCap";
    private static final String FIELD_CAMPAIGN_FREQUENCY_CAP = "campaignFrequencyCap";
    private static final String FIELD_DEFAULT_CONTENT_ID = "defaultContentId";
    private static final String FIELD_DEFAULT_CONTENT_TYPE = "defaultContentType";
    private static final String FIELD_DEFAULT_CONTENT_FIELDS = "defaultContentFields";
    private static final String FIELD_QUIET = "quiet";

    /**
     * Set in run before the request is sent and later read by both response handlers, so run has
     * to come first.
     */
    private SharedPreferences mPrefs;
    private Handler mainHandler;
    /**
     * Only used to log how long the request took.
     */
    private long mDebugInitializeStartTime;

    public InitializeTask(Context context, HTTPTaskListener listener) {
        super(context, REQ_INIT_DEVICE, listener);
        run(context);
    }

    protected void run(final Context context) {
        Log.v(TAG, "Initializing");

        // When no config time has been stored the default is 0, so the first request goes to
        // "/config/0".
        mPrefs = SignalInternal.getInternal().getPreferences();
        mainHandler = new Handler(context.getMainLooper());
        final long lastUpdate = mPrefs.getLong("sonic.config.lastUpdate", 0);

        String customerIdentifier = "";
        // Colons are left unencoded by this call; if it throws, the identifier stays empty and no
        // "id" parameter is sent.
        try {
            customerIdentifier = Uri.encode(mPrefs.getString("sonic.customer_identifier", ""), ":");
        } catch(Exception e) {
        }

        // A stored time of 12345 gives the path "/config/12345" before any query string.
        String path = PATH + "/" + lastUpdate;
        List<String[]> queryParams = new ArrayList<String[]>();
        // Coordinates and the fixed "maxLocations" limit of 200 are sent only when SignalInternal
        // has a current location.
        if (SignalInternal.getInternal().getCurrentLocation() != null) {
            Location currentLocation = SignalInternal.getInternal().getCurrentLocation();
            // Boxing to Double and calling toString gives Java's standard decimal text for the
            // coordinate.
            String[] latPair = new String[]{"latitude", ((Double)currentLocation.getLatitude()).toString()};
            String[] longPair = new String[]{"longitude", ((Double)currentLocation.getLongitude()).toString()};
            String[] maxLocationsPair = new String[]{"maxLocations", "200"};
            queryParams.add(latPair);
            queryParams.add(longPair);
            queryParams.add(maxLocationsPair);
        }
        if (customerIdentifier != null && customerIdentifier.length() > 0) {
            String[] idPair = new String[]{"id", customerIdentifier};
            queryParams.add(idPair);
        }
        // Each tag becomes its own repeated "beaconTag" parameter; a null list adds none.
        List<String> beaconTags = SignalInternal.getInternal().getBeaconTagsForConfig();
        if (beaconTags != null) {
            for (String tag : beaconTags) {
                String[] tagPair = new String[]{"beaconTag", tag};
                queryParams.add(tagPair);
            }
        }
        // Append the collected pairs as the query string
        for (int i = 0; i < queryParams.size(); i++) {
            String[] pair = queryParams.get(i);
            // The first pair starts the query with "?" and the rest join with "&". For example,
            // with no location, an id "abc" and one tag "t1", the path becomes
            // "/config/0?id=abc&beaconTag=t1".
            if (i == 0) {
                path += "?" + pair[0] + "=" + Uri.encode(pair[1]);
            } else {
                path += "&" + pair[0] + "=" + Uri.encode(pair[1]);
            }
        }

        // A GET request sent with an empty JSON object as its body.
        execute(createRequest(context, path, HttpRequest.HttpRequestMethod.GET, new JSONObject()));

        mDebugInitializeStartTime = System.currentTimeMillis();
    }

    @Override
    public TaskResult handleSuccessfulResponse(HttpRequest.HttpResponse response) throws Exception {
        String responseText = response.getResponseText();

        Log.v(TAG, "Initialize succeeded: " + PATH + " Took: " +
                (System.currentTimeMillis() - mDebugInitializeStartTime) +
                "ms\n" + responseText);

        final JSONObject json = new JSONObject(responseText);

        // The whole config is applied on the main looper.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {

                DatabaseHelper databaseHelper = DatabaseHelper.get();
                // A null helper means the database is closed. The response is then dropped without
                // calling didUpdateConfiguration, and release is not reached because this return
                // comes before the try.
                if (databaseHelper == null) {
                    Log.v(TAG, "Got initialize response after the database has been closed, ignoring it.");
                    return;
                }

                try {
                    // Preference writes go through this editor and reach storage only at the
                    // commit near the end. SignalInternal setters, by contrast, take effect at
                    // once and stay even if a later step throws.
                    SharedPreferences.Editor editor = mPrefs.edit();
                    // "sdk", "useLocation" and "useBackground" are required. If any is missing,
                    // the catch below reports the config as failed and nothing is committed.
                    JSONObject sdkInfo = json.getJSONObject(FIELD_SDK);
                    SignalInternal signalInternal = SignalInternal.getInternal();
                    boolean temp = sdkInfo.getBoolean(FIELD_USE_LOCATION);
                    signalInternal.setUseLocation(temp);
                    Log.v(TAG, "Use Location: " + temp);
                    temp = sdkInfo.getBoolean(FIELD_USE_BACKGROUND);
                    signalInternal.setUseBackground(temp);
                    Log.v(TAG, "Use Background: " + temp);
                    try {
                        // Each optional timeout falls back to 0 when the key is missing or its
                        // value is not an int.
                        int timeout = sdkInfo.getInt(FIELD_AUDIO_LOCATION_TIMEOUT_SEC);
                        Log.v(TAG, "Use Audio Geo Location: " + timeout);
                        signalInternal.setAudioLocationTimeoutSec(timeout);
                    } catch (JSONException e) {
                        signalInternal.setAudioLocationTimeoutSec(0);
                    }
                    try {
                        int timeout = sdkInfo.getInt(FIELD_BLUETOOTH_LOCATION_TIMEOUT_SEC);
                        Log.v(TAG, "Use Bluetooth Geo Location: " + timeout);
                        signalInternal.setBluetoothLocationTimeoutSec(timeout);
                    } catch (JSONException e) {
                        signalInternal.setBluetoothLocationTimeoutSec(0);
                    }
                    try {
                        temp = sdkInfo.getBoolean(FIELD_USE_AUDIO);
                        Log.v(TAG, "Use Audio: " + temp);
                        signalInternal.setUseAudio(temp);
                    } catch (JSONException e) {
                        signalInternal.setUseAudio(false);
                    }
                    try {
                        int timeout = sdkInfo.getInt(FIELD_AUDIO_BACKGROUND_TIMEOUT_SEC);
                        Log.v(TAG, "Use Audio Background: " + timeout);
                        signalInternal.setAudioBackgroundTimeoutSec(timeout);
                    } catch (JSONException e) {
                        signalInternal.setAudioBackgroundTimeoutSec(0);
                    }
                    try {
                        // A missing key gives false; a value that is present but not a boolean
                        // throws and also gives false.
                        temp = sdkInfo.has(FIELD_USE_BLUETOOTH) ?
                                sdkInfo.getBoolean(FIELD_USE_BLUETOOTH) : false;
                        Log.v(TAG, "Use Bluetooth: " + temp);
                        signalInternal.setUseBluetooth(temp);
                    } catch (JSONException e) {
                        signalInternal.setUseBluetooth(false);
                    }
                    try {
                        int timeout = sdkInfo.getInt(FIELD_BLUETOOTH_BACKGROUND_TIMEOUT_SEC);
                        Log.v(TAG, "Use Bluetooth Background: " + timeout);
                        signalInternal.setBluetoothBackgroundTimeoutSec(timeout);
                    } catch (JSONException e) {
                        signalInternal.setBluetoothBackgroundTimeoutSec(0);
                    }
                    // A missing "disabled" flag means disabled. This read sits outside any inner
                    // try, so a value that is not a boolean aborts the whole config through the
                    // outer catch.
                    temp = sdkInfo.has(FIELD_DISABLED) ?
                            sdkInfo.getBoolean(FIELD_DISABLED) : true;
                    Log.v(TAG, "Disabled: " + temp);
                    signalInternal.setDisabled(temp);
                    temp = sdkInfo.has(FIELD_DEVELOPER_MODE) ?
                            sdkInfo.getBoolean(FIELD_DEVELOPER_MODE) : false;
                    Log.v(TAG, "Developer Mode: " + temp);
                    signalInternal.setDeveloperMode(temp);
                    // Runs after the disabled and developer-mode flags are set but before the
                    // settings that follow, so those settings are not part of this update.
                    signalInternal.updateSdkState();
                    try {
                        // Unlike most flags, a missing key gives true; a value that is not a
                        // boolean still gives false.
                        temp = sdkInfo.has(FIELD_SECOND_BAND) ? sdkInfo.getBoolean(FIELD_SECOND_BAND) : true;
                        Log.v(TAG, "Second Band: " + temp);
                        signalInternal.setSecondBand(temp);
                    } catch (JSONException e) {
                        signalInternal.setSecondBand(false);
                    }
                    try {
                        temp = sdkInfo.has(FIELD_USE_CUSTOM_PAYLOAD) ?
                                sdkInfo.getBoolean(FIELD_USE_CUSTOM_PAYLOAD) : false;
                        Log.v(TAG, "Use Custom Payload: " + temp);
                        signalInternal.setCustomPayload(temp);
                    } catch (JSONException e) {
                        signalInternal.setCustomPayload(false);
                    }
                    try {
                        // A missing or non-boolean "noticeAndChoice" gives false.
                        temp = sdkInfo.getBoolean(FIELD_NOTICE_AND_CHOICE);
                        Log.v(TAG, "Use Audio: " + temp);
                        signalInternal.setNoticeAndChoice(temp);
                    } catch (JSONException e) {
                        signalInternal.setNoticeAndChoice(false);
                    }
                    try {
                        // The && short-circuits, so a missing key gives false without calling
                        // getBoolean.
                        temp = sdkInfo.has(FIELD_USE_BLUETOOTH_PROMPT)  &&
                                sdkInfo.getBoolean(FIELD_USE_BLUETOOTH_PROMPT);
                        Log.v(TAG, "Use Bluetooth Prompt: " + temp);
                        signalInternal.setUseBluetoothPrompt(temp);
                    } catch (JSONException e) {
                        signalInternal.setUseBluetoothPrompt(false);
                    }
                    try {
                        // Default content is stored only when all three keys are present and not
                        // JSON null. If the id changes, the delivered flag is reset. For example,
                        // a stored id of 5 and a new id of 7 sets the flag to false, while a
                        // repeated 5 leaves the flag as it was.
                        if (sdkInfo.has(FIELD_DEFAULT_CONTENT_ID) && !sdkInfo.isNull(FIELD_DEFAULT_CONTENT_ID) &&
                                sdkInfo.has(FIELD_DEFAULT_CONTENT_FIELDS) && !sdkInfo.isNull(FIELD_DEFAULT_CONTENT_FIELDS) &&
                                sdkInfo.has(FIELD_DEFAULT_CONTENT_TYPE) && !sdkInfo.isNull(FIELD_DEFAULT_CONTENT_TYPE)) {
                            long existingDefaultContentId =
                                    SignalInternal.getInternal().getPreferences().getLong("sonic.default_content_id", 0);
                            if (existingDefaultContentId != sdkInfo.getLong(FIELD_DEFAULT_CONTENT_ID)) {
                                editor.putBoolean("sonic.was_default_content_delivered", false);
                            }
                            editor.putLong("sonic.default_content_id", sdkInfo.getLong(FIELD_DEFAULT_CONTENT_ID));
                            editor.putString("sonic.default_content_fields", sdkInfo.getString(FIELD_DEFAULT_CONTENT_FIELDS));
                            editor.putString("sonic.default_content_type", sdkInfo.getString(FIELD_DEFAULT_CONTENT_TYPE));
                        } else {
                            // Without complete default content, the stored values are cleared and
                            // the delivered flag is reset.
                            editor.putLong("sonic.default_content_id", 0);
                            editor.putString("sonic.default_content_fields", null);
                            editor.putString("sonic.default_content_type", null);
                            editor.putBoolean("sonic.was_default_content_delivered", false);
                        }
                    } catch (JSONException e) {
                        editor.putLong("sonic.default_content_id", 0);
                        editor.putString("sonic.default_content_fields", null);
                        editor.putString("sonic.default_content_type", null);
                        editor.putBoolean("sonic.was_default_content_delivered", false);
                    }

                    // These cap reads are outside any inner try. An empty string is treated the
                    // same as a missing key, and both result in a null cap.
                    String deviceFreqCap = sdkInfo.has(FIELD_DEVICE_FREQUENCY_CAP) ?
                            sdkInfo.getString(FIELD_DEVICE_FREQUENCY_CAP) : null;
                    Log.v(TAG, "Device frequency cap: " + deviceFreqCap);
                    if (deviceFreqCap != null && deviceFreqCap.length() > 0) {
                        signalInternal.setDeviceFrequencyCap(deviceFreqCap);
                    } else {
                        signalInternal.setDeviceFrequencyCap(null);
                    }
                    String campaignFreqCap = sdkInfo.has(FIELD_CAMPAIGN_FREQUENCY_CAP) ?
                            sdkInfo.getString(FIELD_CAMPAIGN_FREQUENCY_CAP) : null;
                    Log.v(TAG, "Campaign frequency cap: " + campaignFreqCap);
                    if (campaignFreqCap != null && campaignFreqCap.length() > 0) {
                        signalInternal.setCampaignFrequencyCap(campaignFreqCap);
                    } else {
                        signalInternal.setCampaignFrequencyCap(null);
                    }
                    try {
                        // A missing or non-boolean "quiet" gives false.
                        temp = sdkInfo.getBoolean(FIELD_QUIET);
                        Log.v(TAG, "Quiet mode: " + temp);
                        signalInternal.setQuiet(temp);
                    } catch (JSONException e) {
                        signalInternal.setQuiet(false);
                    }

                    // "activationRules" is required. If it is missing, the outer catch reports
                    // failure before the old rules are deleted.
                    JSONArray activationRules = json.getJSONArray("activationRules");
                    {
                        // All stored rules are deleted first and then re-created from the array.
                        // If one entry is missing a field, the rules inserted before it remain and
                        // the preferences are not committed.
                        databaseHelper.getActivationRuleDao().delete(
                                databaseHelper.getActivationRuleDao().
                                        deleteBuilder().prepare());
                        for (int i = 0; i < activationRules.length(); i++) {
                            JSONObject activationRuleJson = activationRules.getJSONObject(i);
                            SignalActivationRule activationRule = new SignalActivationRule();
                            activationRule.setStartDate(activationRuleJson.getLong("startDate"));
                            activationRule.setEndDate(activationRuleJson.getLong("endDate"));
                            activationRule.setBeaconCode(activationRuleJson.getLong("code"));
                            activationRule.setContentId(activationRuleJson.getLong("contentId"));
                            activationRule.setContentType(activationRuleJson.getString("contentType"));
                            activationRule.setProgramId(activationRuleJson.getLong("programId"));
                            activationRule.setProgramParentId(activationRuleJson.getLong("programParentId"));
                            activationRule.setSequenceNumber(activationRuleJson.getInt("sequenceNumber"));
                            activationRule.setFieldsString(activationRuleJson.getString("fields"));

                            // Fall back to the current time when the server sent no creation date
                            Long createdDate = activationRuleJson.optLong("createdDate");
                            if (createdDate != 0) {
                                activationRule.setCreatedDate(createdDate);
                            } else {
                                activationRule.setCreatedDate(System.currentTimeMillis());
                            }
                            databaseHelper.getActivationRuleDao().create(activationRule);
                        }

                        // Called once after every rule in the array has been inserted.
                        signalInternal.updateConfigActivationRules();

                    }

                    {
                        // Stored locations are deleted before "locations" is read, so a missing
                        // array leaves the location table empty and the outer catch reports
                        // failure.
                        databaseHelper.getLocationDao().delete(
                                databaseHelper.getLocationDao().
                                        deleteBuilder().prepare());
                        JSONArray locations = json.getJSONArray("locations");
                        // This keeps the largest distance seen. For example,
                        // fences at 120, 900 and 300 metres yield 900. Without a current location
                        // it stays 0, and since it starts non-null the null test never decides
                        // anything.
                        Float farthestGeoDistance = (float) 0;
                        List<SignalLocation> geoFences = new ArrayList<SignalLocation>();
                        for (int i=0; i < locations.length(); i++) {
                            JSONObject location = locations.getJSONObject(i);
                            int id = location.getInt("id");
                            SignalLocation newLocation = new SignalLocation();
                            newLocation.setId(id);
                            // A null start or end time is stored as -1.
                            if (location.isNull("startTime")) {
                                newLocation.setStartTime(-1L);
                            } else {
                                newLocation.setStartTime(location.getLong("startTime"));
                            }
                            if (location.isNull("endTime")) {
                                newLocation.setEndTime(-1L);
                            } else {
                                newLocation.setEndTime(location.getLong("endTime"));
                            }
                            newLocation.setLatitude((float) location.getDouble("latitude"));
                            newLocation.setLongitude((float) location.getDouble("longitude"));
                            newLocation.setProgramId(location.getLong("programId"));
                            // A null radius defaults to 1000, and a null name is stored as the
                            // literal text "null".
                            if (location.isNull("radius")) {
                                newLocation.setRadius(1000);
                            } else {
                                newLocation.setRadius(location.getInt("radius"));
                            }
                            if (location.isNull("name")) {
                                newLocation.setName("null");
                            } else {
                                newLocation.setName(location.getString("name"));
                            }
                            // When a current location exists, the distance to it is computed twice
                            // for each fence that sets a new maximum.
                            if (signalInternal.getCurrentLocation() == null) {
                                farthestGeoDistance = (float) 0;
                            } else if (farthestGeoDistance == null ||
                                    farthestGeoDistance < newLocation.distanceTo(signalInternal.getCurrentLocation())) {
                                farthestGeoDistance = newLocation.distanceTo(signalInternal.getCurrentLocation());
                            }

                            // Stored by id with createOrUpdate, so two entries sharing an id leave
                            // one row, but both are still added to the geoFences list.
                            databaseHelper.getLocationDao().createOrUpdate(newLocation);
                            geoFences.add(newLocation);
                        }
                        // Always called, even with 0 fences; geoFencesUpdated runs only when at
                        // least one location arrived.
                        signalInternal.updateConfigLocation(farthestGeoDistance);
                        if (geoFences.size() != 0) {
                            signalInternal.geoFencesUpdated(geoFences);
                        }
                    }

                    // getJSONObject throws when "customerTags" is absent, so a missing value
                    // reaches the outer catch rather than the null check.
                    JSONObject customerTags = json.getJSONObject("customerTags");
                    if (customerTags != null) {
                        editor.putString("sonic.customer_tags", customerTags.toString());
                    }

                    // The server's "createdDate" becomes the path segment of the next request, so
                    // the server can tell which config the device already has.
                    editor.putLong("sonic.config.lastUpdate", json.getLong("createdDate"));

                    // Writes all the collected preference changes together; this is reached only
                    // if every required read above succeeded.
                    editor.commit();

                    signalInternal.didUpdateConfiguration(true);

                } catch (Exception ex) {
                    Log.d(TAG, "Error during init", ex);
                    // A config that can't be applied is reported as failed.
                    SignalInternal.getInternal().didUpdateConfiguration(false);
                } finally {
                    // Runs whether the config was applied or failed, because it is in the finally
                    // block.
                    DatabaseHelper.release();
                }
            }
        });

        // The parsed JSON goes back to the task's caller with success status, whatever the posted
        // Runnable later does with it.
        return new TaskResult(this, TaskResult.STATUS_SUCCESS, "", json);
    }

    @Override
    public TaskResult handleFailedResponse(final HttpRequest.HttpResponse response) throws Exception {
        Log.d(TAG, "Initialize device failed (" + response.getResponseCode() + "): " + response.getResponseText());

        mainHandler.post(new Runnable() {

            @Override
            public void run() {
                // A 401 triggers re-registration before the failure is reported.
                if (response.getResponseCode() == 401) {
                    SignalInternal.getInternal().reRegister();
                }
                SignalInternal.getInternal().didUpdateConfiguration(false);
            }
        });
        // The failed result carries the response text as its message.
        return createTaskResultFailed(response.getResponseText(), null);
    }
}
