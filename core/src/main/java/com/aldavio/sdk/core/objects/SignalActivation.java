/*
 * Holds one activation record: a content item with its program, content type and start/end window
 * in epoch milliseconds. It is persisted through ORMLite to the activation table and passed
 * between components as a Parcelable. Extra per-content settings live in fieldsString as JSON
 * text, which is the stored column. getFieldsDictionary parses it lazily into fieldsDictionary,
 * and isDelayed, getField and getDisplayDictionary all read through that cache.
 */
package com.aldavio.sdk.core.objects;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.aldavio.sdk.core.internal.cache.SignalCacheInternal;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The table name is also hard-coded in the raw SQL of SignalActivationInternal. The indexed
 * columns programId, contentId and startDate are the ones its queries filter or sort on.
 */
@DatabaseTable(tableName = SignalActivation.TABLE_NAME)
public class SignalActivation implements Parcelable {

    //  ========================================================================
    //  Constants
    //  ========================================================================
    static final String TABLE_NAME = "activation";

    private static final String TAG = "SignalActivation";

    //  ========================================================================
    //  Instance Members
    //  ========================================================================
    @DatabaseField(generatedId = true)
    private Integer id;

    @DatabaseField
    private long beaconCode;

    @DatabaseField(index=true)
    private long programId;

    /**
     * Counted as a campaign by SignalActivationInternal, where campaignsSince skips negative
     * values.
     */
    @DatabaseField
    private long programParentId;

    @DatabaseField(index=true)
    private long contentId;

    @DatabaseField
    private String contentType;

    @DatabaseField(index=true)
    private long startDate;

    @DatabaseField
    private long endDate;

    /**
     * Read back by SignalActivationInternal.lastActivatedSequenceNumberForProgramId for a
     * program's most recent activation.
     */
    @DatabaseField
    private int sequenceNumber;

    @DatabaseField
    private String fieldsString;

    /**
     * Not a database column; it is a parsed cache of fieldsString, filled on first use.
     */
    private JSONObject fieldsDictionary;

    public void setId(Integer id) {
        this.id = id;
    }

    public Integer getId() {
        return id;
    }

    public long getBeaconCode() {
        return beaconCode;
    }

    public void setBeaconCode(long beaconCode) {
        this.beaconCode = beaconCode;
    }

    public long getProgramId() {
        return programId;
    }

    public void setProgramId(long programId) {
        this.programId = programId;
    }

    public long getContentId() {
        return contentId;
    }

    public void setContentId(long contentId) {
        this.contentId = contentId;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public long getStartDate() {
        return startDate;
    }

    public void setStartDate(long startDate) {
        this.startDate = startDate;
    }

    public long getEndDate() {
        return endDate;
    }

    public void setEndDate(long endDate) {
        this.endDate = endDate;
    }

    public long getProgramParentId() {
        return programParentId;
    }

    public void setProgramParentId(long programParentId) {
        this.programParentId = programParentId;
    }

    public int getSequenceNumber() {
        return sequenceNumber;
    }

    public void setSequenceNumber(int sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }

    public String getFieldsString() {
        return fieldsString;
    }

    public void setFieldsString(String fieldsString) {
        this.fieldsString = fieldsString;
    }

    public boolean isActive(){
        // Active from its start date to its end date, as the store's active query counts it.
        long now = System.currentTimeMillis();
        return startDate <= now && now <= endDate;
    }

    //  ========================================================================
    //  Constructor
    //  ========================================================================
    public SignalActivation() {
    }

    public SignalActivation(Parcel in) {
        //  This must match the ordering in writeToParcel(...)
        id = in.readInt();
        beaconCode = in.readLong();
        programId = in.readLong();
        programParentId = in.readLong();
        contentId = in.readLong();
        contentType = in.readString();
        startDate = in.readLong();
        endDate = in.readLong();
        sequenceNumber = in.readInt();
        fieldsString = in.readString();
    }

    //  ========================================================================
    //  API
    //  ========================================================================
    public boolean isListView() {
        // contentType must be non-null, since equals is called on it. The match is exact and
        // case-sensitive.
        return contentType.equals("URL_CONTENT");
    }

    public boolean isCardView() {
        return contentType.equals("CARD_CONTENT");
    }

    public boolean isDelayed() {
        try
        {
            // Any failure is caught and reads as not delayed: no dictionary, no DELAY key or a
            // non-numeric value. For example, "30" gives true, while "0" or "-5" gives false.
            long delay = Long.valueOf(getFieldsDictionary().getString("DELAY"));
            if(delay > 0)
                return true;
        }
        catch(Exception ex) { }

        return false;
    }

    public JSONObject getFieldsDictionary() {
        // Only a non-null result is cached, so if parsing yields null it is attempted again on the
        // next call.
        if(this.fieldsDictionary != null)
            return this.fieldsDictionary;

        this.fieldsDictionary = SignalActivationRule.parseFieldsDictionary(this.fieldsString);
        return this.fieldsDictionary;
    }

    /**
     * Interpreting of fields in an activation depends on the content type. The following
     * fields have special meaning:
     * CARD_CONTENT
     *      PICTURE - Defines the picture to be displayed. It is represented as a picture id. If the
     *                picture has been downloaded to the cache, the cached file path is used instead.
     *      B1_URL - defines the URL to be opened when the card's Button 1 is pressed
     *      B2_URL - defines the URL to be opened when the card's Button 2 is pressed
     */
    public JSONObject getDisplayDictionary() {
        //  List and popup have no additional fields
        JSONObject dictionary = new JSONObject();

        // Only card content gets entries. Other types get an empty object, never null.
        if (!isCardView()) {
            return dictionary;
        }
        //  Additional fields for card
        JSONObject fields = getFieldsDictionary();
        if(fields == null)
            return dictionary;

        // A JSONException stops filling midway, and keys already put are still returned.
        try {
            String pictureId;
            if (fields.has("PICTURE")) {
                pictureId = fields.getString("PICTURE");

                // The picture id is swapped for the cached file's path only when the cache already
                // holds it. Otherwise the raw id is passed on.
                if (SignalCacheInternal.getInternal().cacheFileExists(pictureId)) {
                    pictureId = SignalCacheInternal.getInternal().getCacheFile(pictureId, null).toString();
                }
                dictionary.put("PICTURE", pictureId);
            }

            if (fields.has("B1_URL")){
                dictionary.put("B1_URL", fields.getString("B1_URL"));
            }

            if (fields.has("B2_URL")){
                dictionary.put("B2_URL", fields.getString("B2_URL"));
            }
        } catch (JSONException e) {
        }

        return dictionary;
    }

    public void setFieldsDictionary(JSONObject fieldsDictionary) {
        this.fieldsDictionary = fieldsDictionary;
        // Keeps both forms in step so the next save stores the new JSON. A null argument throws
        // NullPointerException here.
        this.fieldsString = fieldsDictionary.toString();
    }

    public String getField(String fieldName) {
        String fieldValue = null;
        try
        {
            JSONObject fields = getFieldsDictionary();
            if(fields == null)
                return fieldValue;

            // Returns null both when there is no dictionary and when the key is absent, because
            // getString throws JSONException for a missing key, which is caught below.
            fieldValue = fields.getString(fieldName);
        }
        catch(JSONException e)
        {
        }
        return fieldValue;
    }

    @Override
    public String toString() {
        return "SonicActivation [beacon: " + beaconCode +
                " contentId: " + contentId +
                " programId: " + programId +
                " sequenceNumber: " + sequenceNumber +
                "]";
    }

    //  ========================================================================
    //  Parcelable Methods
    //  ========================================================================
    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // id is unboxed, so it must be set before parceling, for example by the database insert.
        // The read side restores it as an int, so a parceled copy never has a null id.
        dest.writeInt(this.id);
        dest.writeLong(this.beaconCode);
        dest.writeLong(this.programId);
        dest.writeLong(this.programParentId);
        dest.writeLong(this.contentId);
        dest.writeString(this.contentType);
        dest.writeLong(this.startDate);
        dest.writeLong(this.endDate);
        dest.writeInt(this.sequenceNumber);
        dest.writeString(this.fieldsString);
    }

    /**
     * Android's Parcelable contract finds this field by the name CREATOR to rebuild instances.
     */
    public static final SignalActivationCreator CREATOR = new SignalActivationCreator();
    public static class SignalActivationCreator implements Parcelable.Creator<SignalActivation> {
        public SignalActivation createFromParcel(Parcel in) {
            return new SignalActivation(in);
        }

        public SignalActivation[] newArray(int size) {
            return new SignalActivation[size];
        }
    }
}
