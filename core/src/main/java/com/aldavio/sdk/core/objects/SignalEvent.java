/*
 * Factory methods build events of eight types through one private create method. create stamps the
 * time, copies the device's analytics info and adds pairs specific to the type, then fixes the
 * result as JSON text. ORMLite maps the class to the event table, and the indexed timestamp and
 * sentAt columns let queries pick events by age and by whether they were sent. setSentAt is the
 * only way to change an event after it is built.
 */
package com.aldavio.sdk.core.objects;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;

/**
 * An analytics event waiting to be sent to the server. Its body is kept as JSON text; sentAt stays
 * null until the event has been posted.
 */
@DatabaseTable(tableName = "event")
public class SignalEvent {

    /**
     * These strings are written into the JSON's type field exactly as given.
     */
    public static final String TYPE_SIGNAL_HEARD = "SIGNAL_HEARD";
    public static final String TYPE_ACTIVATION = "ACTIVATION";
    public static final String TYPE_ACTIVATION_ENGAGED = "ACTIVATION_ENGAGED";
    public static final String TYPE_USER_ACTION = "USER_ACTION";
    public static final String TYPE_CUSTOM_ACTION = "CUSTOM_ACTION";
    public static final String TYPE_GEO_ENTER = "GEO_ENTER";
    public static final String TYPE_BLUETOOTH_DISABLED = "BLUETOOTH_DISABLED";
    public static final String TYPE_DEVICE_TOKEN = "DEVICE_TOKEN";

    /**
     * The database assigns it on insert, so it is null for an event that has not been stored.
     */
    @DatabaseField(generatedId = true)
    private Long id;

    @DatabaseField(index = true)
    private Date timestamp;

    @DatabaseField(index = true)
    private Date sentAt;

    @DatabaseField
    private String jsonValue;

    /**
     * ORMLite needs this no-argument constructor to build instances when it reads rows.
     */
    public SignalEvent() {
    }

    public Long getId() { return id; }
    public Date getTimestamp() { return timestamp; }
    public Date getSentAt() { return sentAt; }
    public void setSentAt(Date sentAt) { this.sentAt = sentAt; }
    public String getJsonValue() { return jsonValue; }

    /**
     * Builds the event's JSON from the device's analytics info, the type and the given pairs of
     * names and values.
     */
    private static SignalEvent create(SignalAnalyticsInfo info, String type, Object... fields) {
        SignalEvent event = new SignalEvent();
        // One Date fills both the column and the JSON timestamp, so the two agree to the
        // millisecond.
        event.timestamp = new Date();
        JSONObject json = new JSONObject();
        try {
            json.put("type", type);
            json.put("timestamp", event.timestamp.getTime());
            // Passing a null value to put removes the key, so absent info values are left out of
            // the JSON rather than written as null.
            json.put("applicationGuid", info.getAppGuid());
            json.put("deviceId", info.getDeviceGuid());
            json.put("latitude", info.getLatitude());
            json.put("longitude", info.getLongitude());
            json.put("foreground", info.getIsForeground());
            json.put("advertisingIdentifier", info.getAdvertisingIdentifier());
            json.put("customerIdentifier", info.getCustomerIdentifier());
            // The fields alternate name and value. ("beaconCode", 7, "rssi", -60) gives
            // beaconCode=7 and rssi=-60. An odd count throws ArrayIndexOutOfBoundsException, and a
            // name that is not a String throws ClassCastException.
            for (int i = 0; i < fields.length; i += 2) {
                json.put((String) fields[i], fields[i + 1]);
            }
        } catch (JSONException e) {
            // A JSONException, such as the one for a NaN number, is rethrown unchecked, so the
            // factory call fails instead of returning an event.
            throw new RuntimeException(e);
        }
        // Kept as text, so later changes to info do not change the event.
        event.jsonValue = json.toString();
        return event;
    }

    public static SignalEvent createSignalHeard(SignalAnalyticsInfo info, long beaconCode, String signalType, int rssi) {
        return create(info, TYPE_SIGNAL_HEARD, "beaconCode", beaconCode, "signalType", signalType, "rssi", rssi);
    }

    public static SignalEvent createActivation(SignalAnalyticsInfo info, long beaconCode, long programId, long contentId) {
        return create(info, TYPE_ACTIVATION, "beaconCode", beaconCode, "programId", programId, "contentId", contentId);
    }

    public static SignalEvent createActivationEngaged(SignalAnalyticsInfo info, long beaconCode, long programId, long contentId) {
        return create(info, TYPE_ACTIVATION_ENGAGED, "beaconCode", beaconCode, "programId", programId, "contentId", contentId);
    }

    public static SignalEvent createUserAction(SignalAnalyticsInfo info, long beaconCode, long programId, long contentId, String action) {
        return create(info, TYPE_USER_ACTION, "beaconCode", beaconCode, "programId", programId, "contentId", contentId, "action", action);
    }

    public static SignalEvent createCustomAction(SignalAnalyticsInfo info, long beaconCode, long programId, long contentId, String action) {
        return create(info, TYPE_CUSTOM_ACTION, "beaconCode", beaconCode, "programId", programId, "contentId", contentId, "action", action);
    }

    public static SignalEvent createGeoEnter(SignalAnalyticsInfo info, long locationId, long programId) {
        return create(info, TYPE_GEO_ENTER, "locationId", locationId, "programId", programId);
    }

    public static SignalEvent createBluetoothDisabled(SignalAnalyticsInfo info) {
        // Holds only the common fields and the type.
        return create(info, TYPE_BLUETOOTH_DISABLED);
    }

    public static SignalEvent createDeviceToken(SignalAnalyticsInfo info, String tokenType, String token) {
        return create(info, TYPE_DEVICE_TOKEN, "tokenType", tokenType, "token", token);
    }
}
