/*
 * Persists one activation rule per database row through ORMLite and turns its stored JSON text
 * into usable structures. Dates, beacon code, program and content ids are plain columns, while
 * fieldsString holds a JSON object that getFieldsDictionary parses once and caches. rawUserTags,
 * freqCaps and dayCaps each read one key from that cached object, userTags regroups the
 * rawUserTags result, and each keeps its own cached value. The static query methods and the insert
 * and delete methods each open the shared DatabaseHelper, run one ORMLite call, release the helper
 * in a finally block, and log failures instead of throwing. ruleTagMatchesUserTag compares one
 * rule tag against one user value using an optional leading operator.
 */
package com.aldavio.sdk.core.objects;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.DatabaseTable;
import com.aldavio.sdk.core.internal.db.DatabaseHelper;
import com.aldavio.sdk.core.internal.util.Log;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable(tableName = "activationRule")
public class SignalActivationRule {
    private static final String TAG = "SonicActivationRule";

    /**
     * isListView and isCardView compare contentType against the first two of these; the third is
     * not read in this class.
     */
    public static final String TYPE_URL_CONTENT = "URL_CONTENT";
    public static final String TYPE_CARD_CONTENT = "CARD_CONTENT";
    public static final String TYPE_CUSTOM_CONTENT = "TYPE_CUSTOM_CONTENT";

    public static final String FIELD_TITLE = "TITLE";
    public static final String FIELD_SUBTITLE = "SUBTITLE";
    public static final String FIELD_URL = "URL";
    public static final String FIELD_AUTO_ENGAGE = "AUTO_ENGAGE";
    public static final String FIELD_BG_IMAGE = "BG_IMAGE";
    public static final String FIELD_BG_COLOR = "BG_COLOR";
    public static final String FIELD_TITLE_TEXT_COLOR = "TITLE_TEXT_COLOR";
    public static final String FIELD_SUBTITLE_TEXT_COLOR = "SUBTITLE_TEXT_COLOR";
    public static final String FIELD_TITLE_BG_COLOR = "TITLE_BG_COLOR";
    public static final String FIELD_SUBTITLE_BG_COLOR = "SUBTITLE_BG_COLOR";
    public static final String FIELD_NOTIFICATION_TEXT = "NOTIFICATION_TEXT";
    public static final String FIELD_HIDE_TITLES = "HIDE_TITLES";
    public static final String FIELD_PICTURE = "PICTURE";
    public static final String FIELD_B2_TEXT = "B2_TEXT";
    public static final String FIELD_B2_URL = "B2_URL";
    public static final String FIELD_TTA = "TTA";
    public static final String FIELD_TTL = "TTL";
    public static final String FIELD_B1_TEXT = "B1_TEXT";
    public static final String FIELD_FG_COLOR = "FG_COLOR";
    public static final String FIELD_HEADER = "HEADER";
    public static final String FIELD_B1_URL = "B1_URL";
    public static final String FIELD_TYPE = "TYPE";
    public static final String FIELD_BG_COLOR_2 = "BG_COLOR_2";

    /**
     * Null until the row is inserted; ORMLite fills in the generated key when create runs.
     */
    @DatabaseField(generatedId = true)
    private Integer id;

    /**
     * Indexed because both WithCode queries filter on it with an equality test.
     */
    @DatabaseField(index = true)
    private long beaconCode;

    @DatabaseField
    private long programId;

    @DatabaseField
    private long programParentId;

    @DatabaseField
    private long contentId;

    @DatabaseField
    private String contentType;

    /**
     * Indexed for the startDate <= now test in the active-rule queries; dates are compared with
     * System.currentTimeMillis, so they are epoch milliseconds.
     */
    @DatabaseField(index = true)
    private long startDate;

    @DatabaseField
    private long endDate;

    @DatabaseField
    private long createdDate;

    @DatabaseField
    private int sequenceNumber;

    /**
     * Raw JSON object text, parsed into fieldsDictionary on first access by getFieldsDictionary.
     */
    @DatabaseField
    private String fieldsString;

    /**
     * Matches the tableName given in the DatabaseTable annotation.
     */
    static final String TABLE_NAME = "activationRule";
    /**
     * Not annotated, so not persisted: a per-instance cache that setFieldsString does not clear,
     * so a fields string set after the first parse is not seen by any reader.
     */
    private JSONObject fieldsDictionary;

    /**
     * Lazily filled caches; each stays null until its parse succeeds, so a failed parse is retried
     * on the next call.
     */
    private JSONArray rawUserTags;
    private JSONArray userTags;
    private JSONArray freqCaps;
    private JSONArray dayCaps;
    /**
     * Set true only by userTags when the tags name both an audio and a Bluetooth proximity value;
     * nothing resets it to false.
     */
    public boolean hasBluetoothAndAudioUserTags;

    /**
     * ORMLite needs a no-argument constructor to build instances from query rows.
     */
    public SignalActivationRule() {

    }

    public Integer getId() {
        return this.id;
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

    public long getProgramParentId() {
        return programParentId;
    }

    public void setProgramParentId(long programParentId) {
        this.programParentId = programParentId;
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

    public long getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(long createdDate) {
        this.createdDate = createdDate;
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

    /**
     * Needs both dates set (0 means unset), startDate already reached, endDate not yet passed, and
     * startDate earlier than endDate.
     */
    public boolean isActive() {
        long now = System.currentTimeMillis();

        // Both bounds are inclusive: startDate 1000 with endDate 2000 is active for now from 1000
        // through 2000, while startDate 0 with endDate 2000 is never active because zero counts as
        // unset.
        if (startDate != 0 && endDate != 0 &&
                now >= startDate && now <= endDate && startDate < endDate) {
            return true;
        }

        return false;
    }

    public boolean isListView() {
        // contentType must be non-null here, since equals is called on it and a null value throws
        // NullPointerException.
        return contentType.equals(TYPE_URL_CONTENT);
    }

    public boolean isCardView() {
        return contentType.equals(TYPE_CARD_CONTENT);
    }

    public boolean getHasBluetoothAndAudioUserTags() {
        // Called first because the flag is computed only as a side effect of building userTags.
        userTags();
        return this.hasBluetoothAndAudioUserTags;
    }

    public JSONArray rawUserTags() {
        try {
            if (this.rawUserTags != null) {
                return this.rawUserTags;
            }

            // Expects USER_TAGS to hold a JSON array as text; a missing key, a non-string value or
            // malformed array text throws and ends in the catch, giving null.
            String userTagsString = (String) this.getFieldsDictionary().get("USER_TAGS");

            if (userTagsString == null) {
                return null;
            }

            this.rawUserTags = new JSONArray(userTagsString);

            return this.rawUserTags;

        } catch (Exception e) {

        }

        return null;
    }

    public JSONArray userTags() {
        if (this.userTags != null) {
            return this.userTags;
        }

        JSONArray rawUserTags = this.rawUserTags();

        if (rawUserTags == null) {
            return null;
        }

        boolean gotBluetoothUserTags = false;
        boolean gotAudioUserTags = false;
        JSONArray tagsArray = new JSONArray();
        JSONObject dictionary = new JSONObject();

        try {
            // "or" separates groups of key:value tags; each group becomes one dictionary
            for (int i = 0; i < rawUserTags.length(); i++) {
                // Lowercased whole, so matching below is case-insensitive; a non-string element
                // throws ClassCastException, leaving userTags null and returning null.
                String tag = ((String) rawUserTags.get(i)).toLowerCase();
                if (tag.equals("or")) {
                    if (dictionary.length() > 0) {
                        tagsArray.put(dictionary);
                        dictionary = new JSONObject();
                    }
                } else {

                    // Tags without a colon are skipped; with more than one colon only the first
                    // two pieces count, so "a:b:c" stores key a with value b.
                    String[] bits = tag.split(":");

                    if (bits.length >= 2) {

                        String key = bits[0].toLowerCase().trim();
                        String value = bits[1].toLowerCase().trim();

                        // Only proximity keys feed the two flags; the tag is still stored in its
                        // group like any other.
                        if (key.equals("beaconproximity") || key.equals("proximity")) {

                            String[] AudioUserTags = new String[]{"a", "audio"};
                            String[] BluetoothUserTags = new String[]{"0", "1", "2", "near", "mid", "far"};

                            if (Arrays.asList(AudioUserTags).contains(value)) {
                                gotAudioUserTags = true;
                            } else if (Arrays.asList(BluetoothUserTags).contains(value)) {
                                gotBluetoothUserTags = true;
                            }
                        }

                        if (key != null && value != null) {
                            // A repeated key in one group keeps only its last value, because
                            // JSONObject.put replaces an existing entry.
                            dictionary.put(key, value);
                        }

                        // The last element, when it is a key:value tag, closes its group here.
                        // Example: [proximity:near, or, gender:f, age:30] gives [{proximity:near},
                        // {gender:f, age:30}] and sets only the Bluetooth flag.
                        if (i == rawUserTags.length() - 1 && rawUserTags.length() > 0) {
                            tagsArray.put(dictionary);
                            dictionary = new JSONObject();
                        }
                    }
                }
            }

            // A group not followed by "or" and not ended by a key:value tag is emitted here.
            if (dictionary.length() > 0) {
                tagsArray.put(dictionary);
            }

            // Both kinds may appear anywhere in the list; they need not share a group.
            if (gotBluetoothUserTags && gotAudioUserTags) {
                this.hasBluetoothAndAudioUserTags = true;
            }

            this.userTags = tagsArray;
        } catch (Exception e) {

        }

        return this.userTags;
    }

    public JSONArray freqCaps() {
        if (this.freqCaps != null) {
            return this.freqCaps;
        }

        try {
            // toString lets FREQ_CAP be either array text or an already parsed JSONArray; a
            // missing key throws JSONException, which is logged and gives null.
            String freqCapsString = this.getFieldsDictionary().get("FREQ_CAP").toString();


            if (freqCapsString == null) {
                return null;
            }

            this.freqCaps = new JSONArray(freqCapsString);

            return this.freqCaps;
        } catch (Exception e) {
            Log.e(TAG, "Exception in parsing freqCap: " + e);
            return null;
        }
    }

    public JSONArray dayCaps() {
        if (this.dayCaps != null) {
            return this.dayCaps;
        }

        try {
            // Same handling as freqCaps, reading DAY_CAPS.
            String dayCapsString = this.getFieldsDictionary().get("DAY_CAPS").toString();

            if (dayCapsString == null) {
                return null;
            }

            this.dayCaps = new JSONArray(dayCapsString);

            return this.dayCaps;
        } catch (Exception e) {
            Log.e(TAG, "Exception in parsing dayCaps: " + e);
            return null;
        }
    }

    /**
     * Returns every stored rule without any date or beacon filter; never null, an empty list when
     * the helper is missing or the query fails.
     */
    public static List<SignalActivationRule> getAllActivationRules() {
        List<SignalActivationRule> activationRules = null;

        // The finally block releases the helper on every path, including the early return when
        // get() gave null.
        DatabaseHelper helper = DatabaseHelper.get();
        try {
            if (helper == null) {
                return Collections.emptyList();
            }

            QueryBuilder<SignalActivationRule, Integer> builder = helper.getActivationRuleDao().queryBuilder();
            activationRules = builder.query();
        } catch (Exception e) {
            Log.d(TAG, "Failed to get activationRules", e);
        } finally {
            DatabaseHelper.release();
        }

        if (activationRules == null) {
            activationRules = Collections.emptyList();
        }

        return activationRules;
    }

    /**
     * Filters in SQL with inclusive bounds startDate <= now <= endDate; unlike isActive it does
     * not reject zero dates or require startDate < endDate.
     */
    public static List<SignalActivationRule> getActiveActivationRules() {
        List<SignalActivationRule> activationRules = null;

        DatabaseHelper helper = DatabaseHelper.get();
        try {
            if (helper == null) {
                return Collections.emptyList();
            }

            QueryBuilder<SignalActivationRule, Integer> builder = helper.getActivationRuleDao().queryBuilder();

            Long now = System.currentTimeMillis();
            Where where = builder.where();
            where.and(where.le("startDate", now), where.ge("endDate", now));
            activationRules = builder.query();
        } catch (Exception e) {
            Log.d(TAG, "Failed to get activationRules", e);
        } finally {
            DatabaseHelper.release();
        }

        if (activationRules == null) {
            activationRules = Collections.emptyList();
        }

        return activationRules;
    }

    /**
     * Adds a beacon code equality test to the active filter and sorts by programId, then
     * sequenceNumber, both ascending since SQL defaults to ascending.
     */
    public static List<SignalActivationRule> getActiveActivationRulesWithCode(Long beaconCode) {
        List<SignalActivationRule> activationRules = null;

        DatabaseHelper helper = DatabaseHelper.get();
        try {
            if (helper == null) {
                return Collections.emptyList();
            }

            QueryBuilder<SignalActivationRule, Integer> builder = helper.getActivationRuleDao().queryBuilder();

            Long now = System.currentTimeMillis();
            Where where = builder.where();
            where.and(where.eq("beaconCode", beaconCode), where.le("startDate", now), where.ge("endDate", now));
            builder.orderByRaw("programId, sequenceNumber asc");

            activationRules = builder.query();
        } catch (Exception e) {
            Log.d(TAG, "Failed to get activationRules", e);
        } finally {
            DatabaseHelper.release();
        }

        if (activationRules == null) {
            activationRules = Collections.emptyList();
        }

        return activationRules;
    }

    /**
     * All rules for one beacon regardless of dates, in the same programId then sequenceNumber
     * order.
     */
    public static List<SignalActivationRule> getActivationRulesWithCode(Long beaconCode) {
        List<SignalActivationRule> activationRules = null;

        DatabaseHelper helper = DatabaseHelper.get();
        try {
            if (helper == null) {
                return Collections.emptyList();
            }

            QueryBuilder<SignalActivationRule, Integer> builder = helper.getActivationRuleDao().queryBuilder();

            Where where = builder.where();
            where.eq("beaconCode", beaconCode);
            builder.orderByRaw("programId, sequenceNumber asc");

            activationRules = builder.query();
        } catch (Exception e) {
            Log.d(TAG, "Failed to get activationRules", e);
        } finally {
            DatabaseHelper.release();
        }

        if (activationRules == null) {
            activationRules = Collections.emptyList();
        }

        return activationRules;
    }

    /**
     * Never returns null: null input and malformed JSON both give an empty object. Explicit JSON
     * nulls are dropped, so {"TITLE":"Hi","URL":null} becomes {"TITLE":"Hi"} and getField("URL")
     * later returns null.
     */
    public static JSONObject parseFieldsDictionary(String fieldsString) {
        JSONObject dict = null;

        try {
            if (fieldsString != null) {
                dict = new JSONObject();

                JSONObject fields = new JSONObject(fieldsString);
                Iterator it = fields.keys();

                // copy every field except explicit JSON nulls
                while (it.hasNext()) {
                    String key = (String) it.next();
                    Object val = fields.get(key);
                    if (val != JSONObject.NULL) {
                        dict.put(key, val);
                    }
                }
            } else {
                dict = new JSONObject();
            }
        } catch (JSONException e) {
            dict = new JSONObject();
        }

        return dict;
    }

    public JSONObject getFieldsDictionary() {
        if (fieldsDictionary != null) {
            return fieldsDictionary;
        }

        fieldsDictionary = parseFieldsDictionary(fieldsString);
        return fieldsDictionary;
    }

    public String getField(String key) {
        try {
            if (this.getFieldsDictionary() == null) {
                return null;
            }

            // A missing key makes getString throw, which is turned into null.
            return getFieldsDictionary().getString(key);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * A missing helper returns silently and failures are only logged, so callers cannot tell
     * whether the row was written; on success ORMLite assigns the generated id to this instance.
     */
    public void insertIntoDatabase() {
        DatabaseHelper helper = DatabaseHelper.get();
        try {
            if (helper == null) {
                return;
            }

            Dao<SignalActivationRule, Integer> dao = helper.getActivationRuleDao();
            dao.create(this);
        } catch (Exception e) {
            Log.d(TAG, "Failed to create activation rule", e);
        } finally {
            DatabaseHelper.release();
        }
    }

    /**
     * Removes every row in the table, not only this rule, through a DeleteBuilder with no where
     * clause.
     */
    public void deleteAll() {
        DatabaseHelper helper = DatabaseHelper.get();
        try {
            if (helper == null) {
                return;
            }

            Dao<SignalActivationRule, Integer> dao = helper.getActivationRuleDao();
            dao.delete(dao.deleteBuilder().prepare());
        } catch (Exception e) {
            Log.d(TAG, "Failed to create activation rule", e);
        } finally {
            DatabaseHelper.release();
        }
    }

    @Override
    public String toString() {
        return "SonicActivationRule [beacon: " + this.beaconCode + " contentId: " + this.contentId + " programId: " + this.programId + " sequenceNumber: " + this.sequenceNumber + "]";
    }

    // A rule tag may start with an operator: * (contains), ! (not equal), ? (in comma list),
    // or a numeric comparison (>=, <=, >, <); otherwise it must equal the user tag.
    public static boolean ruleTagMatchesUserTag(String ruleTag, String userTag) {
        // Either side null never matches.
        if (ruleTag == null || userTag == null) {
            return false;
        }

        // Only surrounding whitespace is trimmed; every comparison below stays case-sensitive.
        ruleTag = ruleTag.trim();
        userTag = userTag.trim();

        if (ruleTag.length() >= 1 && ruleTag.substring(0, 1).equals("*")) {
            return userTag.contains(ruleTag.substring(1));
        } else if (ruleTag.length() >= 1 && ruleTag.substring(0, 1).equals("!")) {
            return !ruleTag.substring(1).equals(userTag);
        } else if (ruleTag.length() >= 1 && ruleTag.substring(0, 1).equals("?")) {
            // Example: rule "?blue" against user "red, blue" splits into "red" and " blue", trims
            // the second and matches.
            String[] userBits = userTag.split(",");
            String ruleTagWithoutOperator = ruleTag.substring(1);
            for (int i = 0; i < userBits.length; i++) {
                if (userBits[i].trim().equals(ruleTagWithoutOperator)) {
                    return true;
                }
            }
            return false;
        } else if (ruleTag.length() >= 2 && ruleTag.substring(0, 2).equals(">=")) {
            try {
                // Both sides must parse as int: ">=18" against "21" is true, while against "abc"
                // the NumberFormatException gives false.
                Integer ruleValue = Integer.valueOf(ruleTag.substring(2));
                Integer userValue = Integer.valueOf(userTag);
                return userValue >= ruleValue;
            } catch (Exception e) {
                return false;
            }
        } else if (ruleTag.length() >= 2 && ruleTag.substring(0, 2).equals("<=")) {
            try {
                Integer ruleValue = Integer.valueOf(ruleTag.substring(2));
                Integer userValue = Integer.valueOf(userTag);
                return userValue <= ruleValue;
            } catch (Exception e) {
                return false;
            }
        } else if (ruleTag.length() >= 1 && ruleTag.substring(0, 1).equals(">")) {
            try {
                Integer ruleValue = Integer.valueOf(ruleTag.substring(1));
                Integer userValue = Integer.valueOf(userTag);
                return userValue > ruleValue;
            } catch (Exception e) {
                return false;
            }
        } else if (ruleTag.length() >= 1 && ruleTag.substring(0, 1).equals("<")) {
            try {
                Integer ruleValue = Integer.valueOf(ruleTag.substring(1));
                Integer userValue = Integer.valueOf(userTag);
                return userValue < ruleValue;
            } catch (Exception e) {
                return false;
            }
        }

        // With no operator, or an empty rule tag, only an exact match counts.
        return ruleTag.equals(userTag);
    }
}
