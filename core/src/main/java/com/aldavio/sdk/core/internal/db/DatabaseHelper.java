/*
 * Keeps one shared OrmLite helper for the SDK's SQLite database, which has tables for locations,
 * activations, activation rules and events. get() creates the helper on first use and records the
 * calling thread, and each get() must be matched by release() from the same thread. close() on the
 * shared instance blocks until no thread is recorded, then clears the shared reference so the next
 * get() builds a new helper.
 */
package com.aldavio.sdk.core.internal.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.aldavio.sdk.core.Signal;
import com.aldavio.sdk.core.internal.SignalInternal;
import com.aldavio.sdk.core.internal.util.Log;
import com.aldavio.sdk.core.objects.SignalActivation;
import com.aldavio.sdk.core.objects.SignalActivationRule;
import com.aldavio.sdk.core.objects.SignalEvent;
import com.aldavio.sdk.core.objects.SignalLocation;

import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper
{
	private static final String TAG = "DatabaseHelper";
	private static final String DATABASE_NAME = "sonic.db.";
	private static final int DATABASE_VERSION = 12;

    /**
     * One entry per successful get() not yet released; a thread that calls get() twice is listed
     * twice and must release twice before close() can proceed.
     */
    private static List<Thread> mThreadHoldingOpenDB = new LinkedList<Thread>();
    private static DatabaseHelper mDbHelper = null;

    public static final synchronized DatabaseHelper get()
    {
        // The activity is tried first and the general context only as a fallback; if neither is
        // set this returns null and records no thread.
        if(mDbHelper==null && Signal.get().getActivity()!=null)
        {
            createDatabaseHelper(Signal.get().getActivity());
        }
        if(mDbHelper==null && Signal.get().getContext()!=null)
        {
            Log.v(TAG,"having to use fallback context to get a dbhelper");
            createDatabaseHelper(Signal.get().getContext());
        }
        if(mDbHelper!=null)
        {
            mThreadHoldingOpenDB.add(Thread.currentThread());
        }
        return mDbHelper;
    }

    /**use this to signal that you are done with the DatabaseHelper, so that other methods can use it*/
    public static final synchronized void release()
    {
        // Waking waiters before the removal is harmless, because they cannot resume until this
        // synchronized method returns, and close() rechecks the list then.
        DatabaseHelper.class.notifyAll();
        boolean removed = mThreadHoldingOpenDB.remove(Thread.currentThread());

        // Once close() has cleared the shared helper, an unmatched release() returns without
        // throwing.
        if(!removed && mDbHelper!=null)
        {
            throw new IllegalStateException("Release was called from a thread that didn't have it locked");
        }
    }

    public synchronized static void createDatabaseHelper(Context context)
	{
        if(mDbHelper!=null)
        {
            return;
        }

		mDbHelper = new DatabaseHelper(context);
	}

    public DatabaseHelper(Context context)
	{
		// The SDK version is part of the file name, so a new SDK version opens a separate database
		// file rather than going through onUpgrade.
		super(context, context.getPackageName() + "." + DATABASE_NAME + SignalInternal.get().getSdkVersion(), null, DATABASE_VERSION);
        // Calling the constructor directly also replaces the shared instance, bypassing the check
        // in createDatabaseHelper.
        mDbHelper = this;
	}

	@Override
	public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource)
	{
		try
		{
			TableUtils.createTable(connectionSource, SignalLocation.class);
            TableUtils.createTable(connectionSource, SignalActivation.class);
            TableUtils.createTable(connectionSource, SignalActivationRule.class);
            TableUtils.createTable(connectionSource, SignalEvent.class);
		}
		catch (Exception e)
		{
			Log.d(TAG,"Failed to create tables",e);
			throw new RuntimeException(e);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion)
	{
		try
		{
			// An upgrade keeps no rows: each table is dropped with errors such as a missing table
			// ignored, then onCreate recreates it empty.
			TableUtils.dropTable(connectionSource, SignalLocation.class, true);
            TableUtils.dropTable(connectionSource, SignalActivation.class, true);
            TableUtils.dropTable(connectionSource, SignalActivationRule.class, true);
            TableUtils.dropTable(connectionSource, SignalEvent.class, true);
			onCreate(database, connectionSource);
		}
		catch (Exception e)
		{
			Log.d(TAG,"Failed to upgrade tables",e);
			throw new RuntimeException(e);
		}
	}

    private Dao<SignalLocation, Long> mSNLocationDao;
    private RuntimeExceptionDao<SignalActivation, Integer> mActivationDao;
    private Dao<SignalActivationRule, Integer> mActivationRuleDao;
    private Dao<SignalEvent, Long> mEventDao;

    public Dao<SignalLocation, Long> getLocationDao() throws SQLException
	{
		if (mSNLocationDao == null)
		{
			mSNLocationDao = getDao(SignalLocation.class);
		}

		return mSNLocationDao;
	}

    public RuntimeExceptionDao<SignalActivation, Integer> getActivationDao() throws SQLException
	{
		if (mActivationDao == null)
		{
			// Unlike the other getters, this returns a wrapper whose methods throw unchecked
			// exceptions instead of SQLException.
			mActivationDao = getRuntimeExceptionDao(SignalActivation.class);
		}

		return mActivationDao;
	}

    public Dao<SignalActivationRule, Integer> getActivationRuleDao() throws SQLException
	{
		if (mActivationRuleDao == null)
		{
			mActivationRuleDao = getDao(SignalActivationRule.class);
		}

		return mActivationRuleDao;
	}

    public Dao<SignalEvent, Long> getEventDao() throws SQLException
	{
		if (mEventDao == null)
		{
			mEventDao = getDao(SignalEvent.class);
		}

		return mEventDao;
	}

    /**
     * Waits until no thread holds the shared helper, clears it, and closes the database.
     */
    @Override
    public void close()
    {
        if(mDbHelper==this)
        {
            //wait on the open db
            synchronized(DatabaseHelper.class)
            {
                // wait() gives up the class lock, so get() can add holders meanwhile and the loop
                // runs until those have released too.
                while(!mThreadHoldingOpenDB.isEmpty())
                {
                    try
                    {
                        DatabaseHelper.class.wait();
                    }
                    catch(InterruptedException e)
                    {
                        // An interrupt ends the wait early; the shared reference is still cleared
                        // and the database closed while other threads may hold it.
                        break;
                    }
                }

                mDbHelper = null;
            }


        }
        // A helper that is not the shared instance skips the wait and closes at once.
        super.close();
    }
}
