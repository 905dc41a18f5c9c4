package com.aldavio.sdk.core.internal;

import java.util.concurrent.TimeUnit;

/**
 * Contains internal constants used for SharedPreference file names and keys,
 * service request ids, default values and serialized field names.
 */
public interface Constants {

    /**
     * Interface fields are implicitly public static final, so every key here is visible to all SDK
     * code. Renaming either file name loses values already saved under the old name.
     */
    static final String PREF_FILE_NAME = "sonic.prefs";
    static final String PREF_FILE_NAME_CORE = "sonic.prefs.core";

    // Disable Listening Mode.
    static final String PREF_DISABLED = "sonic.disabled";

    // Location feature enabled
    static final String PREF_USE_LOCATION = "sonic.use_location";

    // Background feature enabled
    static final String PREF_USE_BACKGROUND = "sonic.use_background";

    // Audio Listening Feature enabled?
    static final String PREF_USE_AUDIO = "sonic.use_audio";

    // Background Timeout in Seconds
    static final String PREF_AUDIO_BACKGROUND_TIMEOUT_SEC = "sonic.audio_background_timeout_sec";

    // Location in Background Timeout in Seconds
    static final String PREF_AUDIO_LOCATION_BACKGROUND_TIMEOUT_SEC = "sonic.audio_location_timeout_sec";

    // Bluetooth Listening Feature Enabled?
    static final String PREF_USE_BLUETOOTH = "sonic.use_bluetooth";

    // Background Timeout in Seconds
    static final String PREF_BLUETOOTH_BACKGROUND_TIMEOUT_SEC = "sonic.bluetooth_background_timeout_sec";

    // Location in Background Timeout in Seconds
    static final String PREF_BLUETOOTH_LOCATION_TIMEOUT_SEC = "sonic.bluetooth_location_timeout_sec";

    static final String PREF_DEVELOPER_MODE = "sonic.developer_mode_without_deployment_license";
    static final String PREF_SDK_STATUS = "sonc.sdk_status";

    // Features.
    static final String PREF_USE_SECOND_BAND      = "sonic.use_second_band";
    /**
     * Preference keys are stored as written; changing a key's string leaves earlier saved values
     * unreadable under the new key.
     */
    static final String PREF_USE_CUSTOM_PAYLOAD   = "sonic.use_custom_payload";
    static final String PREF_LOCATION_TIMEOUT         = "sonic.location_timeout";

    // Currently Listening
    static final String PREF_LISTENING_CURRENTLY_RUNNING = "sonic.running";

    // Sonic GUID
    static final String PREF_APPLICATION_GUID = "sonic.guid";
	static final String PREF_ACCESS_KEY = "sonic.accessKey";
	static final String PREF_SECRET_KEY = "sonic.secretKey";

    // Config Flags
    static final String PREF_LAST_CONFIG_UPDATE   = "sonic.config.lastUpdate";

    // Opt In/Out for PII Data
    static final String PREF_CUSTOMER_TAGS = "sonic.customer_tags";
    static final String PREF_OPT_OUT = "sonic.opt_out";
    static final String PREF_OPT_IN_DATE = "sonic.opt_in_date";
    static final String PREF_FORCE_ADVERTISING_ID_OFF = "sonic.force_disable_advertising_id";

    // Customer info
    static final String PREF_CUSTOMER_IDENTIFIER = "sonic.customer_identifier";

    // Registration Info
	static final String PREF_REGISTRATION_ID = "sonic.registration_identifier";
    static final String PREF_REGISTRATION_VERSION = "sonic.registration_version";

    // Start was called
    static final String PREF_LISTENING_MODE = "sonic.start_called";

    // Notice and Choice enabled
    static final String PREF_USE_NOTICE_AND_CHOICE = "sonic.use_notice_and_choice";

    // Bluetooth Prompt enabled
    static final String PREF_USE_BLUETOOTH_PROMPT = "sonic.use_bluetooth_prompt";

    // Frequency caping
    static final String PREF_DEVICE_FREQUENCY_CAP = "sonic.device_frequency_cap";
    static final String PREF_CAMPAIGN_FREQUENCY_CAP = "sonic.campaign_frequency_cap";

    // Quiet mode
    static final String PREF_QUIET = "sonic.quiet";

    // Default Content
    static final String PREF_DEFAULT_CONTENT_ID = "sonic.default_content_id";
    static final String PREF_DEFAULT_CONTENT_TYPE = "sonic.default_content_type";
    static final String PREF_DEFAULT_CONTENT_FIELDS = "sonic.default_content_fields";
    static final String PREF_WAS_DEFAULT_CONTENT_DELIVERED = "sonic.was_default_content_delivered";

    // Licensing notification
    static final int LICENSE_NOTIFICATION_ID  = 87654321;

    // Service Call Ids
    static final int REQ_REGISTER_DEVICE = 0;
    /**
     * Ids continue from REQ_REGISTER_DEVICE = 0 through 8; each must stay unique, so a new call
     * takes the next unused value.
     */
    static final int REQ_GET_ACTIVATION = 1;
    static final int REQ_MARK_ENGAGED = 2;
    static final int REQ_UPDATE_CACHE = 3;
    static final int REQ_LOCATION_UPDATE = 4;
    static final int REQ_CREATE_ACTIVATION = 5;
    static final int REQ_INIT_DEVICE = 6;
    static final int REQ_EVENTS = 7;
    static final int REQ_USER_DATA = 8;

    //Listener Stuff

    static final String DEVICE_TYPE = "ANDROID";
	static final int SAMPPERSEC = 44100;

    static final long BEACON_SEARCH_MAX_TIME = 9000;
    static final long FIRST_TIME_RECEIVED = -1;
	static final long RECENTLY_RECIEVED_TIME = 30000;
    static final long DESTROY_DELAY_NO_BACKGROUND = 500;
    /**
     * 60*15 = 900 seconds, converted to 900000 milliseconds.
     */
    static final long DEFAULT_LOCATION_TIMEOUT = TimeUnit.SECONDS.toMillis(60*15);

    // The table serialize fields
    static final String FIELD_DEVICE_ID = "deviceId";
    /**
     * These strings are the serialized field names; only the constant names can change without
     * changing the serialized form.
     */
    static final String FIELD_UU_ID = "uuid";
    static final String FIELD_CONTENT_ID = "contentId";
    static final String FIELD_PROGRAM_ID = "programId";
    static final String FIELD_APP_GUID = "applicationGuid";
    static final String FIELD_BEACON_CODE = "beaconCode";
    static final String FIELD_DEVICE_TYPE_ALIAS = "deviceTypeAlias";
    static final String FIELD_ACTIVATIONS = "activations";
    static final String FIELD_SECONDS_FROM_GMT = "secondsFromGmt";
    static final String FIELD_TIME_INTERVAL = "timeInterval";

    // Bluetooth BLE Report Code Timeout
    static final long SIGNAL_HEARD_REPORT_CODE_TIMEOUT = TimeUnit.SECONDS.toMillis(3);
    /**
     * Both timeouts are 3 seconds converted to milliseconds: 3000 ms.
     */
    static final long SIGNAL_REACTIVATION_TIMEOUT = TimeUnit.SECONDS.toMillis(3);
    /**
     * A plain count, not passed through TimeUnit, so unlike its neighbours it is not a duration.
     */
    static final long BLUETOOTH_CODE_HEARD_RSSI_EQUALITY_THRESHOLD = 10;
}
