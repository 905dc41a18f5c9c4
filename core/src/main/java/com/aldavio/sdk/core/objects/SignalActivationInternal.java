/*
 * Runs static queries and writes against the activation table. Each method takes the shared
 * DatabaseHelper with DatabaseHelper.get() and hands it back with DatabaseHelper.release() in a
 * finally block. That block also runs on the early return when get() yields null, so every get is
 * paired with a release. Errors are logged, not thrown; callers instead get a fallback of an empty
 * list, -1, 0 or null, depending on the method. Times are epoch milliseconds compared against the
 * startDate and endDate columns.
 */
package com.aldavio.sdk.core.objects;

import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.aldavio.sdk.core.internal.db.DatabaseHelper;
import com.aldavio.sdk.core.internal.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SignalActivationInternal extends SignalActivation {
    //  ========================================================================
    //  Constants
    //  ========================================================================
    private static final String TAG = "SignalActivationInternal";
    //  ========================================================================
    //  Static Methods
    //  ========================================================================
    public static List<SignalActivation> activeActivations() {
        List<SignalActivation> results = null;
        DatabaseHelper helper = DatabaseHelper.get();
        try {
            if (helper == null)
                return Collections.emptyList();

            // RuntimeExceptionDao rethrows SQL errors unchecked, which the catch below absorbs.
            RuntimeExceptionDao<SignalActivation, Integer> dao = helper.getActivationDao();

            QueryBuilder<SignalActivation, Integer> builder = dao.queryBuilder();
            Long now = System.currentTimeMillis();
            // Same window as SignalActivation.isActive: startDate <= now <= endDate, both
            // evaluated against one captured instant.
            Where<SignalActivation, Integer> where = builder.where();
            where.and(where.le(
                    "startDate", now), where.ge(
                    "endDate", now));
            builder.orderBy("startDate", false);	//  descending
            results = builder.query();
        } catch (Exception ex) {
            Log.d(TAG, "Failed to get activations", ex);
        } finally {
            DatabaseHelper.release();
        }

        // A failed query or missing helper yields an immutable empty list, so callers must not add
        // to it in those cases.
        if (results == null)
            results = Collections.emptyList();

        return results;
    }

    public static int lastActivatedSequenceNumberForProgramId(long programId) {
        List<SignalActivation> results = null;
        DatabaseHelper helper = DatabaseHelper.get();
        try {
            if (helper == null)
                return -1;

            RuntimeExceptionDao<SignalActivation, Integer> dao = helper.getActivationDao();

            QueryBuilder<SignalActivation, Integer> builder = dao.queryBuilder();
            Where<SignalActivation, Integer> where = builder.where();
            where.eq("programId", programId);

            builder.orderBy("startDate", false);	//  descending
            // Only the activation with the latest startDate is fetched. Its sequence number is
            // returned, or -1 when the program has none or the query fails.
            builder.limit(1);
            results = builder.query();
        } catch (Exception ex) {
            Log.d(TAG, "Failed to get activations", ex);
        } finally {
            DatabaseHelper.release();
        }

        if (results != null && results.size() > 0) {
            return results.get(0).getSequenceNumber();
        }

        return -1;
    }

    public static Long numberOfActivationsForProgramIdSince(Long programId, Long since, String contentType) {
        DatabaseHelper helper = DatabaseHelper.get();
        Long results = null;

        try {
            if (helper == null)
                return results;

            RuntimeExceptionDao<SignalActivation, Integer> dao = helper.getActivationDao();

            // Parameters are bound as strings through the placeholders. A null programId or since
            // throws NullPointerException at toString, which the catch turns into a null result.
            GenericRawResults<String[]> rawResults =
                    dao.queryRaw(
                            "SELECT count(*) FROM activation WHERE startDate >= ? and programId = ? and contentType = ?",
                            since.toString(), programId.toString(), contentType);
            // count(*) always yields one row, and its first column is parsed into the count.
            results = Long.valueOf((rawResults.getResults().get(0))[0]);
        } catch (Exception ex) {
            Log.d(TAG, "Failed to get activations", ex);
        } finally {
            DatabaseHelper.release();
        }
        return results;
    }

    public static Long numberOfActivationsSince(Long since, String contentType) {
        DatabaseHelper helper = DatabaseHelper.get();
        Long results = null;
        try {
            if (helper == null)
                return results;

            RuntimeExceptionDao<SignalActivation, Integer> dao = helper.getActivationDao();

            GenericRawResults<String[]> rawResults =
                    dao.queryRaw(
                            "SELECT count(*) FROM activation WHERE startDate >= ? and contentType = ?",
                            since.toString(), contentType);
            results = Long.valueOf((rawResults.getResults().get(0))[0]);
        } catch (Exception ex) {
            Log.d(TAG, "Failed to get activations", ex);
        } finally {
            DatabaseHelper.release();
        }

        return results;
    }

    public static Long numberOfCampaignsSince(Long since) {
        DatabaseHelper helper = DatabaseHelper.get();
        Long results = null;
        try {
            if (helper == null)
                return results;

            RuntimeExceptionDao<SignalActivation, Integer> dao = helper.getActivationDao();
            // Counts distinct programParentId values including negatives, while campaignsSince
            // drops them. For parents -1, 7, 7 and 9, this returns 3 and campaignsSince lists 7
            // and 9.
            GenericRawResults<String[]> rawResults = dao.queryRaw(
                    "SELECT count(distinct programParentId) FROM activation WHERE startDate >= ?",
                    since.toString());
            results = Long.valueOf((rawResults.getResults().get(0))[0]);
        } catch (Exception ex) {
            Log.d(TAG, "Failed to get campaigns", ex);
        } finally {
            DatabaseHelper.release();
        }
        return results;
    }

    public static List<Long> campaignsSince(Long since) {
        DatabaseHelper helper = DatabaseHelper.get();
        List<Long> results = null;
        try {
            if (helper == null)
                return results;

            RuntimeExceptionDao<SignalActivation, Integer> dao = helper.getActivationDao();
            GenericRawResults<String[]> rawResults = dao.queryRaw(
                    "SELECT distinct programParentId FROM activation WHERE startDate >= ? AND programParentId >= 0",
                    since.toString());

            results = new ArrayList<Long>();
            for (String[] row : rawResults.getResults()) {
                results.add(Long.valueOf(row[0]));
            }
        } catch (Exception ex) {
            Log.d(TAG, "Failed to get campaigns", ex);
            // Discards any partly filled list, so callers get either every row or null.
            results = null;
        } finally {
            DatabaseHelper.release();
        }

        return results;
    }

    public static long numberOfActiveActivationsForContentId(Long contentId) {
        // Starts at 0 and is returned as 0 when there is no helper or the query fails, so 0 also
        // stands for failure.
        long results = 0;
        DatabaseHelper helper = DatabaseHelper.get();
        try {
            if (helper == null)
                return results;

            RuntimeExceptionDao<SignalActivation, Integer> dao = helper.getActivationDao();

            // now is bound to both bounds so the window uses a single instant.
            Long now = System.currentTimeMillis();
            GenericRawResults<String[]> rawResults =
                    dao.queryRaw(
                            "SELECT count(*) FROM activation WHERE startDate <= ? and endDate >= ? and contentId = ?",
                            now.toString(), now.toString(), contentId.toString());
            results = Long.valueOf((rawResults.getResults().get(0))[0]);

        } catch (Exception ex) {
            Log.d(TAG, "Failed to get activations", ex);
        } finally {
            DatabaseHelper.release();
        }

        return results;
    }

    public static void insertIntoDatabase(SignalActivation act) {
        DatabaseHelper helper = DatabaseHelper.get();

        try {
            if (helper == null)
                return;

            RuntimeExceptionDao<SignalActivation, Integer> dao = helper.getActivationDao();

            // On success, ORMLite writes the generated id back into act.
            dao.create(act);
        } catch (Exception ex) {
            Log.d(TAG, "Failed to create activation", ex);
        } finally {
            DatabaseHelper.release();
        }
    }

    public static void deleteAll() {
        DatabaseHelper helper = DatabaseHelper.get();
        try {
            if (helper == null)
                return;

            RuntimeExceptionDao<SignalActivation, Integer> dao = helper.getActivationDao();

            // A delete builder with no where clause prepares a delete of every row in the table.
            dao.delete(dao.deleteBuilder().prepare());
        } catch (Exception ex) {
            Log.d(TAG, "Failed to create activation rule", ex);
        } finally {
            DatabaseHelper.release();
        }
    }
}
