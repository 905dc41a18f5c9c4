package com.aldavio.sdk.core.internal;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.widget.Toast;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.iid.InstanceID;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.aldavio.sdk.core.Signal;
import com.aldavio.sdk.core.SignalActivationClient;
import com.aldavio.sdk.core.SignalCache;
import com.aldavio.sdk.core.SignalClient;
import com.aldavio.sdk.core.SignalIntent;
import com.aldavio.sdk.core.SignalSdkStatus;
import com.aldavio.sdk.core.SignalService;
import com.aldavio.sdk.core.internal.cache.SignalCacheInternal;
import com.aldavio.sdk.core.internal.db.DatabaseHelper;
import com.aldavio.sdk.core.internal.tasks.HTTPTask;
import com.aldavio.sdk.core.internal.tasks.InitializeTask;
import com.aldavio.sdk.core.internal.tasks.RegisterTask;
import com.aldavio.sdk.core.internal.tasks.SendEventsTask;
import com.aldavio.sdk.core.internal.tasks.TaskResult;
import com.aldavio.sdk.core.internal.tasks.UserDataTask;
import com.aldavio.sdk.core.internal.util.Log;
import com.aldavio.sdk.core.internal.util.SonicCodeHistory;
import com.aldavio.sdk.core.objects.SignalActivation;
import com.aldavio.sdk.core.objects.SignalActivationInternal;
import com.aldavio.sdk.core.objects.SignalActivationRule;
import com.aldavio.sdk.core.objects.SignalAnalyticsInfo;
import com.aldavio.sdk.core.objects.SignalAudioCodeHeard;
import com.aldavio.sdk.core.objects.SignalBluetoothCodeHeard;
import com.aldavio.sdk.core.objects.SignalCodeHeard;
import com.aldavio.sdk.core.objects.SignalEvent;
import com.aldavio.sdk.core.objects.SignalLocation;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import net.openudid.android.OpenUDID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SignalInternal extends Signal implements Constants, SDKConfig, HTTPTask.HTTPTaskListener,
    GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, ResultCallback<Status>, SignalCache.CacheCallback {

  private static final String TAG = "Sonic";

  /** maximum number of events sent in one flush */
  private static final int MAX_EVENTS_SENT = 250;

  /** seconds between event flushes */
  private static final int EVENT_SEND_INTERVAL = 60;

  /** maximum number of unsent events kept in the database */
  private static final int MAX_PENDING_EVENTS = 12500;

  /** minimum wait between two bluetooth disabled events */
  private static final long BLUETOOTH_DISABLED_EVENT_WAIT_SECS = 3600L;

  //-------------------------
  //  Singleton
  //-------------------------

  private static SignalInternal gInstance;

  /**
   * The lazy singleton is created under the Signal class lock, so concurrent first calls get the
   * same instance.
   */
  public static final SignalInternal getInternal() {
    if (gInstance == null) {
      synchronized (Signal.class) {
        if (gInstance == null)
          gInstance = new SignalInternal();
      }
    }
    return gInstance;
  }

  /** whether the app is outside the background */
  private boolean mForeground;

  public boolean isForeground() {
    return mForeground;
  }

  /**
   * Default constructor
   */
  protected SignalInternal() {
  }

  /** advertising identifier */
  private String advertisingIdentifier = "";

  private void loadAdvertisingIdentifier() {
    // An empty identifier means it has not been loaded yet. A loaded value is kept for the life of
    // the instance.
    if (advertisingIdentifier != null && !advertisingIdentifier.isEmpty()) {
      return;
    }

    // The lookup runs on the signal-heard thread because getAdvertisingIdInfo blocks and must not
    // run on the main thread. This needs mSignalHeardHandler to exist already.
    mSignalHeardHandler.post(new Runnable() {
      @Override
      public void run() {
        if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(getContext()) == ConnectionResult.SUCCESS) {

          AdvertisingIdClient.Info adInfo = null;
          try {
            adInfo = AdvertisingIdClient.getAdvertisingIdInfo(mContext);
          } catch (IOException e) {
            // Unrecoverable error connecting to Google Play services (e.g., the old version of the service doesn't support getting AdvertisingId).
            adInfo = null;
          } catch (GooglePlayServicesRepairableException ex) {
            // Encountered a recoverable error connecting to Google Play services.
            adInfo = null;
          } catch (GooglePlayServicesNotAvailableException ex) {
            // Google Play services is not available entirely.
            adInfo = null;
          }

          if (adInfo != null) {
            final String id = adInfo.getId();
            // The identifier is written back on the main thread, so that is the only thread that
            // ever writes the field.
            mMainHandler.post(new Runnable() {
              @Override
              public void run() {
                advertisingIdentifier = id;
              }
            });
          }
        }
      }
    });

  }

  //-------------------------
  //  Init
  //-------------------------

  private SignalClient mClient;

  private SignalActivationClient mActivationClient;

  private Context mContext;

  private String mAccessKey;

  private String mSecretKey;

  /** sdk verison name */
  private String mSdkVersion;

  protected Class<?> mCoreServiceClass = SignalService.class;

  /**
   * Loads the sdk properties, falling back to the defaults when they can't be read.
   */
  private void loadConfig() {
    try {
      Properties properties = new Properties();
      // The classpath resource takes priority, and the app asset is only read when the resource is
      // missing.
      InputStream propertiesStream = SignalInternal.class.getResourceAsStream("/signal.sdk.properties");
      if (propertiesStream != null) {
        properties.load(propertiesStream);
        propertiesStream.close();
      } else {
        propertiesStream = getContext().getAssets().open("signal.sdk.properties");
        properties.load(propertiesStream);
        propertiesStream.close();
      }
      mSdkVersion = properties.getProperty("sdk.version", "unknown");
      Log.LEVEL = Integer.valueOf(properties.getProperty("log.level", "5"));
      HTTPTask.URL_SERVER = properties.getProperty("server.url", "https://content.beacon-sdk.example");
    } catch (Exception e) {
      // Any failure to read or parse the properties falls back to these defaults.
      mSdkVersion = "unknown";
      Log.LEVEL = Integer.valueOf("5");
      HTTPTask.URL_SERVER = "https://content.beacon-sdk.example";
    }
  }

  public Class<?> getCoreServiceClass() {
    return mCoreServiceClass;
  }

  public void reRegister() {
    new RegisterTask(getContext(), this);
  }

  private InitializeTask mInitializeTask;

  private boolean mDisabled = true;

  private boolean mQuiet;

  private boolean mInGeoFence = false;

  private boolean mInGeoFenceRegion = false;

  private SignalLocation mGeoCurrentFence;

  private SharedPreferences mPrefs;

  private SharedPreferences mCorePrefs;

  /** application ID */
  private String mApplicationGuid;

  private SendEventsTask mSendEventsTask;

  private Timer mSendEventsTimer;

  private RegisterTask mRegisterTask;

  private UserDataTask mUserDataTask;

  private SonicCodeHistory mCodeActivationHistory = new SonicCodeHistory(
      Constants.SIGNAL_REACTIVATION_TIMEOUT);

  private SonicCodeHistory mSignalHeardCodeHistory = new SonicCodeHistory(
      Constants.SIGNAL_HEARD_REPORT_CODE_TIMEOUT);

  private Map<Long, Long> mFirstHeardTimes = new HashMap<>();

  private Map<Long, Long> mLastHeardTimes = new HashMap<>();

  private Map<Long, Long> mBluetoothLastHeardTimes = new HashMap<>();

  private HandlerThread mSignalHeardHandlerThread = new HandlerThread("signalHeardHandlerThread");

  private Handler mMainHandler = new Handler();
  private Handler mSignalHeardHandler;

  /** geo location stuff */
  private Location mGeoCurrentLocation;

  private Location mConfigLocation;

  private float mReloadConfigDistance;

  private boolean mIsGeoListening = false;

  private PendingIntent mGeoPendingIntent;

  private LocationManager mLocationManager;

  private String gcmSenderId;

  /** list of geofences */
  protected ArrayList<Geofence> mGeofenceList;

  protected GoogleApiClient mGoogleApiClient;

  /** activity we're attached to */
  private Activity mActivity;

  private Timer mNoActivityTimer;

  private long mLastInitialize = 0;

  private long mLastBluetoothDisabledEvent = 0;

  /**
   * Indicates that we're "orphaned", that is, running without a SignalClient.  Heard codes then
   * load all of their activations without asking a client.
   */
  private boolean mOrphaned = false;

  /** indicated we're initialized and ready to go */
  private boolean mInitialized = false;

  /** indicates that we're currently shutdown, that is, not receiving beacons of any kind */
  private boolean mShutdown = true;

  private Semaphore signalHeardSemaphore = new Semaphore(0);
  private Semaphore triggerActivationsSemaphore = new Semaphore(0);
  private boolean canActivateSignalHeard = false;
  private boolean canActivateActivation = false;
  private Map<String, String> userTags;

  /**
   * Hierarchy: {beaconCode{programId{rule}}}
   */
  private HashMap<Long, HashMap<Long, ArrayList<SignalActivationRule>>> activationRulesLookup;

  /** timeout for beacon code timing (prioritization, final activation, etc) */
  static final long MAX_TTA_MILLIS = 3 * 60 * 1000;

  /** timeout for user opt-out */
  static final long SIGNAL_OPT_OUT_PERIOD_MILLIS = 60 * 60 * 1000;

  //-------------------------
  //  Context / Initialize
  //-------------------------

  /**
   * @param context
   * @param client
   * @param guid
   */
  @Override
  public synchronized boolean initialize(Context context, SignalClient client, String guid)
  {
    return initialize(context, client, guid, SignalService.class);
  }

  /**
   * Override the default service class to use.  This should only be done if you are also providing
   * an alternative implementation for both SignalService and SignalIntent.
   *
   * @param context
   * @param client
   * @param guid
   * @param serviceClassName
   * @return
   */
  public synchronized boolean initialize(Context context, SignalClient client, String guid, Class<?> serviceClassName)
  {
    Log.v(TAG, "initialize()");

    // This repeat call returns early only when the context, client, guid and service class all
    // match the stored ones. Any difference runs the full setup again.
    if (mContext != null && (mContext.equals(context) || mContext.equals(context.getApplicationContext()))
        && mClient != null && mClient.equals(client)
        && mApplicationGuid != null && mApplicationGuid.equals(guid)
        && mCoreServiceClass != null && mCoreServiceClass.equals(serviceClassName)) {
      return true;
    }

    Log.i(TAG, "Sonic System Initializing");
    // A regular initialize always leaves orphan mode, even after an earlier initializeOrphaned.
    mOrphaned = false;

    if (context == null) {
      Log.e(TAG, "Context is null, aborting initialization.");
      throw new IllegalArgumentException("context is required.");
    }

    if (guid == null) {
      Log.e(TAG, "Application GUID is null, aborting initialization.");
      throw new IllegalArgumentException("Application GUID is required.");
    }

    if (client == null) {
      Log.e(TAG, "client is null, aborting initialization");
      throw new IllegalArgumentException("client is required.");
    }

    if (serviceClassName == null) {
      Log.e(TAG, "serviceClassName is null, aborting initialization");
      throw new IllegalArgumentException("serviceClassName is required.");
    }

    // we want application context, as we're running our own service
    if (context instanceof Activity) {
      // An Activity is replaced by its application context, so that this long-lived singleton does
      // not keep the activity alive.
      mContext = context.getApplicationContext();
    } else {
      mContext = context;
    }

    // load our properties
    loadConfig();

    SharedPreferences.Editor edit = getPreferences().edit();

    // restore application id
    mApplicationGuid = getPreferences().getString("sonic.guid", null);
    // A different guid clears the stored access and secret keys. Once committed, isRegistered() is
    // false and initializeDevice registers again for the new application.
    if (mApplicationGuid == null || !mApplicationGuid.contentEquals(guid)) {
      mApplicationGuid = guid;

      // clear credentials of the previous application
      edit.putString("sonic.accessKey", null);
      edit.putString("sonic.secretKey", null);
    }

    // An empty guid is rejected here, after the null check above.
    if (mApplicationGuid == null || mApplicationGuid.length() == 0) {
      throw new IllegalArgumentException("Application GUID is required.");
    }

    mClient = client;
    Log.v(TAG, "set client to "+client);

    mCoreServiceClass = serviceClassName;

    // setup our database helper and check make sure tables exist
    DatabaseHelper.createDatabaseHelper(mContext);

    // startup our service
    getContext().startService(new SignalIntent("com.aldavio.sdk.ACTION_START", null, getContext(), mCoreServiceClass));

    // save app id
    edit.putString("sonic.guid", mApplicationGuid);
    // The cleared keys and the new guid are committed before the keys are read back below. That
    // order makes mAccessKey null after a guid change.
    edit.commit();

    // grab our persisted values
    mDisabled = getPreferences().getBoolean("sonic.disabled", true);
    mAccessKey = getPreferences().getString("sonic.accessKey", null);
    mSecretKey = getPreferences().getString("sonic.secretKey", null);
    mQuiet = getPreferences().getBoolean("sonic.quiet", false);

    // create our timers and things
    if (!mSignalHeardHandlerThread.isAlive())
      mSignalHeardHandlerThread.start();
    // The handler and its thread are created only once, so repeated initialization keeps one
    // signal-heard queue. The handler must exist before configureLocation and initializeDevice,
    // because pushEvent posts to it.
    if (mSignalHeardHandler == null)
    mSignalHeardHandler = new Handler(mSignalHeardHandlerThread.getLooper()) {
      public void handleMessage(Message msg) {
        // arg1 == 1 marks a code queued through getActivationsWithCodeHeard, so it loads
        // activations even against a client refusal.
        processSignalHeard((SignalCodeHeard) msg.obj, msg.arg1 == 1);
      }
    };

    // Set up the geofence.
    configureLocation();

    // initialize our device; will ask for registration if we are unregistered
    initializeDevice();

    // The flush timer is created only once. It runs flushEvents right away and then every 60
    // seconds.
    if (mSendEventsTimer == null) {
      mSendEventsTimer = new Timer();
      mSendEventsTimer.scheduleAtFixedRate(new TimerTask() {
        @Override
        public void run() {
          flushEvents();
        }
      }, 0, TimeUnit.SECONDS.toMillis(EVENT_SEND_INTERVAL));
    }

    loadAdvertisingIdentifier();

    // This is set last, so start() and stop() still throw if any step above fails.
    mInitialized = true;

    Log.i(TAG, "Sonic System Initialized");

    return true;
  }

  /**
   * Initialize in Orphaned mode, restoring the application guid from the preferences.  No
   * SonicClient is set, so heard codes load all of their activations.
   *
   * @param context
   * @return
   */
  public synchronized boolean initializeOrphaned(Context context) {

    Log.i(TAG, "Sonic System Initializing an Orphaned instance of SonicInternal");

    if (context == null) {
      Log.e(TAG, "Context is null, aborting initialization.");
      throw new IllegalArgumentException("context is required.");
    }

    if (context instanceof Activity)
      mContext = context.getApplicationContext();
    else
      mContext = context;

    // Orphan mode needs a guid saved by an earlier regular initialize. getApplicationGuid restores
    // it from the preferences, which it reads through the context set above.
    if (this.getApplicationGuid() == null) {
      Log.e(TAG, "Application GUID is null, aborting initialization.");
      throw new IllegalArgumentException("Application GUID is required.");
    }

    // restore application id
    mApplicationGuid = getPreferences().getString("sonic.guid", null);

    if (mApplicationGuid == null || mApplicationGuid.length() == 0) {
      throw new IllegalArgumentException("Application GUID is required.");
    }

    // An orphaned instance counts as not shut down, so heard codes can activate without a client.
    mOrphaned = true;
    mShutdown = false;

    // Orphan mode always uses the default service class.
    mCoreServiceClass = SignalService.class;

    // setup our database helper and check make sure tables exist
    DatabaseHelper.createDatabaseHelper(mContext);

    // grab our persisted values
    mDisabled = getPreferences().getBoolean("sonic.disabled", true);
    mAccessKey = getPreferences().getString("sonic.accessKey", null);
    mSecretKey = getPreferences().getString("sonic.secretKey", null);
    mQuiet = getPreferences().getBoolean("sonic.quiet", false);

    // create our timers and things
    if (!mSignalHeardHandlerThread.isAlive())
      mSignalHeardHandlerThread.start();
    if (mSignalHeardHandler == null)
    mSignalHeardHandler = new Handler(mSignalHeardHandlerThread.getLooper()) {
      public void handleMessage(Message msg) {
        processSignalHeard((SignalCodeHeard) msg.obj, msg.arg1 == 1);
      }
    };

    // Set up the geofence.
    configureLocation();

    // initialize our device; will ask for registration if we are unregistered
    initializeDevice();

    if (mSendEventsTimer == null) {
      mSendEventsTimer = new Timer();
      mSendEventsTimer.scheduleAtFixedRate(new TimerTask() {
        @Override
        public void run() {
          flushEvents();
        }
      }, 0, TimeUnit.SECONDS.toMillis(EVENT_SEND_INTERVAL));
    }

    loadAdvertisingIdentifier();

    mInitialized = true;

    Log.i(TAG, "Sonic System Initialized");

    return true;
  }

  /**
   * @return indicates we are initialized and ready to go
   */
  public boolean isInitialized() {
    return mInitialized;
  }

  //-------------------------
  //  Life Cycle
  //-------------------------

  /**
   * Allows for managed puts in to background.
   */
  @Override
  public void onActivityResume(Activity activity) {
    if(activity == null) {
      return;
    }

    // The bluetooth event and the device refresh below happen only on a background-to-foreground
    // change, not on every resume.
    boolean wasForeground = mForeground;
    mForeground = true;

    mActivity = activity;

    // cancel our pending timer out / service shutdown action, if there is one
    if (mNoActivityTimer != null) {
      mNoActivityTimer.cancel();
      mNoActivityTimer.purge();
    }

    // in case we were not foreground before, update our device record
    if (!wasForeground) {
      initializeDevice();
      // The bluetooth-disabled event is sent at most once an hour. For example, after an event at
      // T, resumes before T+3600000 ms send nothing.
      if (!isBluetoothEnabled() && (mLastBluetoothDisabledEvent == 0 || System.currentTimeMillis() - mLastBluetoothDisabledEvent >= TimeUnit.SECONDS.toMillis(BLUETOOTH_DISABLED_EVENT_WAIT_SECS))) {
        pushEvent(SignalEvent.createBluetoothDisabled(Signal.get().getSonicAnalyticsInfo()));
        mLastBluetoothDisabledEvent = System.currentTimeMillis();
      }
    }

    if(getContext() != null) {
      // Listening restarts on resume only if start() was called more recently than stop().
      if(getListeningMode()) {
        getContext().startService(new SignalIntent("com.aldavio.sdk.ACTION_START_LISTENING", null, getContext(), mCoreServiceClass));
      }
    }

    if (mActivationClient != null)
      mActivationClient.onActivityResume(this, activity);
  }

  /**
   * Allows for managed puts in to background.
   */
  @Override
  public void onActivityPause(Activity activity) {
    // Only a pause of the activity currently tracked counts. A pause from an older activity that
    // arrives after a newer one has resumed is ignored.
    if(mActivity == activity) {
      mActivity = null;
      mForeground = false;

      // cancel any outstanding timer actions
      if (mNoActivityTimer != null) {
        mNoActivityTimer.cancel();
        mNoActivityTimer.purge();
      }

      // and now start a timer for 5 seconds, if no activity shutdown
      mNoActivityTimer = new Timer();
      // The shutdown is sent 5000 ms after the last pause. A resume within that time cancels it.
      mNoActivityTimer.schedule(new TimerTask() {
        @Override
        public void run() {
          // This takes the same lock as the other synchronized members before using the context
          // from the timer thread.
          synchronized (SignalInternal.this) {
            if (getContext() != null) {
              getContext().startService(new SignalIntent("com.aldavio.sdk.ACTION_SHUTDOWN", null, getContext(), mCoreServiceClass));
            }
          }
        }
      }, 5 * 1000 );
    }

    if (mActivationClient != null)
      mActivationClient.onActivityPause(this, activity);
  }


  /**
   * @return the timer that shuts the service down once no activity is shown.
   */
  public Timer getNoActivityTimer() {
    return mNoActivityTimer;
  }

  //-------------------------
  //  Config / Preferences
  //-------------------------

  @Override
  public Activity getActivity() {
    return mActivity;
  }

  @Override
  public SignalClient getClient() {
    return mClient;
  }

  @Override
  public void setClient(SignalClient client) {
    this.mClient = client;
  }

  @Override
  public SignalActivationClient getActivationClient() {
    return mActivationClient;
  }

  @Override
  public void setActivationClient(SignalActivationClient activationClient) {
    this.mActivationClient = activationClient;
  }

  @Override
  public String getSdkVersion() {
    return mSdkVersion;
  }

  private void updatePrivacyState() {
    getContext().startService(new SignalIntent("com.aldavio.sdk.ACTION_UPDATE_LISTENING", null, getContext(), mCoreServiceClass));
  }

  @Override
  public boolean checkConfig() {
    return initializeDevice();
  }

  @Override
  public void enableAdvertisingIdentifier() {
    SharedPreferences.Editor edit = getPreferences().edit();
    edit.putBoolean("sonic.force_disable_advertising_id", false);
    edit.commit();
  }

  @Override
  public void disableAdvertisingIdentifier() {
    SharedPreferences.Editor edit = getPreferences().edit();
    edit.putBoolean("sonic.force_disable_advertising_id", true);
    edit.commit();
  }

  @Override
  public void userOptOut() {
    SharedPreferences.Editor edit = getPreferences().edit();
    edit.putBoolean("sonic.opt_out", true);
    // An opt-in date of 0 means the opt-out never ends on its own.
    edit.putLong("sonic.opt_in_date", 0l);
    edit.commit();
    updatePrivacyState();
  }

  @Override
  public void userOptOutOneHour() {
    SharedPreferences.Editor edit = getPreferences().edit();
    edit.putBoolean("sonic.opt_out", true);
    // initializeDevice opts the user back in once this time has passed. For example, an opt-out at
    // T ends at T+3600000 ms.
    edit.putLong("sonic.opt_in_date", System.currentTimeMillis() + SIGNAL_OPT_OUT_PERIOD_MILLIS);
    edit.commit();
    updatePrivacyState();
  }

  @Override
  public void userOptIn() {
    SharedPreferences.Editor edit = getPreferences().edit();
    edit.putBoolean("sonic.opt_out", false);
    edit.putLong("sonic.opt_in_date", 0l);
    edit.commit();
    updatePrivacyState();
  }

  public String getApplicationGuid() {
    if (mApplicationGuid == null) {
      mApplicationGuid = getPreferences().getString("sonic.guid", null);
      if (mApplicationGuid == null)
        Log.e(TAG, "Application GUID was null, failed to restore previous from SharedPreferences");
    }
    return mApplicationGuid;
  }

  public void geoFencesUpdated(List<SignalLocation> fences) {
    if (fences == null) {
      return;
    }

    Log.v(TAG, "Geo Fences Updated: " + fences.size());

    if (mClient != null) {
      mClient.geoFencesUpdated(fences);
    }
  }

  public boolean isInGeoFence() {
    return mInGeoFence;
  }

  public void setInGeoFence(boolean isInGeoFence, boolean isInGeoFenceRegion, SignalLocation currentFence) {

    /**
     * get the current fence and fire off the event
     */

    long previousFenceId = mGeoCurrentFence == null ? -1 : mGeoCurrentFence.getId();
    mInGeoFenceRegion = isInGeoFenceRegion;

    mInGeoFence = isInGeoFence;
    mGeoCurrentFence = currentFence;
    long currentFenceId = mGeoCurrentFence == null ? -1 : mGeoCurrentFence.getId();

    // A fence event fires only when the current fence id changes to a real fence (not -1). Staying
    // in the same fence or leaving all fences fires nothing.
    boolean enteredNewFence = currentFenceId != -1 && currentFenceId != previousFenceId;

    if (enteredNewFence) {
      geoAsBeacon(currentFence);
      Log.v(TAG, "Entered Geo Fence");
      if (mClient != null) {
        mClient.geoFenceEntered(currentFence);
      }

      pushEvent(SignalEvent.createGeoEnter(Signal.get().getSonicAnalyticsInfo(), mGeoCurrentFence.getId(), mGeoCurrentFence.getProgramId()));

      SignalIntent signalServiceIntent = new SignalIntent(getContext(),
        mCoreServiceClass);
      signalServiceIntent.setAction("com.aldavio.sdk.ACTION_GEO_FENCE_BROKEN");
      SignalService.sendWakefulWork(getContext(), signalServiceIntent);
    }
  }

  public void geoAsBeacon(SignalLocation signalLocation) {
    try {
      // A fence name such as "12345|Store" treats the part before the first "|" as a beacon code.
      // That code is activated as if heard over audio, with the override.
      String[] fenceWithBeacon = signalLocation.getName().split("\\|");
      if (fenceWithBeacon.length > 0) {
        String beacon = fenceWithBeacon[0];

        // the first part of the fence name may hold a beacon code
        boolean isValid = TextUtils.isDigitsOnly(beacon);

        if (isValid) {
          try {
            // An empty first part passes the digit check but fails here. The same happens for a
            // number beyond the long range. The NumberFormatException is swallowed in both cases.
            getActivationsWithCodeHeard(new SignalAudioCodeHeard(Long.valueOf(beacon), null, null));
          } catch (NumberFormatException e) {
            // not a usable beacon code
          }

        }
      }

    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public Location getCurrentLocation() {
    return mGeoCurrentLocation;
  }

  public float getReloadConfigDistance()
  {
    return mReloadConfigDistance;
  }

  public List<SignalLocation> getNumberOfLocationsCloseToLocation(int numberOfLocations, Location loc) {
    float lat = (float) loc.getLatitude();
    float longitude = (float) loc.getLongitude();
    DatabaseHelper database = DatabaseHelper.get();
    List<SignalLocation> resultList = null;
    try {
      QueryBuilder<SignalLocation, Long> locationQueryBuilder = database.getLocationDao().queryBuilder();

      // The query first keeps fences within 2 degrees of latitude and longitude, roughly 222 km
      // north to south, and then sorts them.
      Where<SignalLocation, Long> where = locationQueryBuilder.where();
      where.and(where.le("latitude", lat + 2.0), where.ge("latitude", lat - 2.0),
        where.le("longitude", longitude + 2.0), where.ge("longitude", longitude - 2.0));

      resultList = locationQueryBuilder.query();
      // The sort measures distance from mGeoCurrentLocation, which must be set before this is
      // called.
      Collections.sort(resultList, new ClosestLocationComparator());
      Log.d(TAG, "Location" + resultList.toString());

    } catch (Exception e) {
      Log.d(TAG, "Failed to load locations", e);
      return null;
    } finally {
      DatabaseHelper.release();
    }
    // Fewer matches than requested returns all of them. Null is returned if the database query
    // fails.
    if (numberOfLocations > resultList.size()) {
      return resultList;
    }
    return resultList.subList(0, numberOfLocations);
  }

  public List<SignalLocation> getListOfLocationsClosestToLocation(Location loc) {
    DatabaseHelper database = DatabaseHelper.get();
    List<SignalLocation> resultList;
    try {
      resultList = database.getLocationDao().queryForAll();

    } catch (Exception e) {
      Log.d(TAG, "Failed to load locations", e);
      return null;
    } finally {
      DatabaseHelper.release();
    }
    return resultList;
  }

  public void checkLocation(Location loc, boolean acquire) {

    // With acquire set, a null location falls back to the last stored one. Without any location,
    // nothing is checked.
    if (acquire && loc == null) {
      loc = mGeoCurrentLocation;
    }

    if (loc == null) {
      return;
    }

    mGeoCurrentLocation = loc;

    SignalLocation fence = null;
    boolean inFence = false;
    boolean inRegion = false;

    List<SignalLocation> fences = getNumberOfLocationsCloseToLocation(20, mGeoCurrentLocation);
    for (SignalLocation f : fences) {
      if(mGeoCurrentLocation != null && f.isActiveNow()) {
        // An exact fence match wins and ends the search. A region-only match keeps the last such
        // fence in the sorted list.
        if (f.containsLocation(mGeoCurrentLocation, false)) {
          fence = f;
          inFence = true;
          inRegion = true;
          break;
        } else if (f.containsLocation(mGeoCurrentLocation, true)) {
          fence = f;
          inRegion = true;
        }
      }
    }

    setInGeoFence(inFence, inRegion, fence);

    float dist = -1f;

    // calculate the location dist if we have a configLocation
    if (mConfigLocation != null) {
      dist = mGeoCurrentLocation.distanceTo(mConfigLocation);
    }

    // The config is reloaded on the first location and then whenever the device has moved more
    // than the reload distance from where it was last loaded. For example, with 5000 m, a move of
    // 6000 m reloads.
    if (mConfigLocation == null || dist > mReloadConfigDistance) {

      initializeDevice();

      mConfigLocation = mGeoCurrentLocation;
    }
  }

  protected synchronized void buildGoogleApiClient() {
    mGoogleApiClient = new GoogleApiClient.Builder(getContext())
      .addConnectionCallbacks(this)
      .addOnConnectionFailedListener(this)
      .addApi(LocationServices.API)
      .build();
  }

  public void configureLocation() {
    if (mContext == null) {
      return;
    }

    boolean hasLocationPermission = true;

    // The runtime permission check only applies from API 23 up. Earlier versions count the
    // permission as granted.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      hasLocationPermission = mContext.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    if (!hasLocationPermission) {
      return;
    }

    if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(getContext()) == ConnectionResult.SUCCESS) {
      configureLocationWithGooglePlay();
    } else {
      configureLocationNonGooglePlay();
    }
  }

  @Override
  public void onConnected(Bundle bundle) {
    Log.d(TAG, "SignalInternal- Google Play Services Did Connect");
    configureLocation();
    // An empty registration id also covers a token saved under an older app version, so a new
    // version fetches a new token.
    if (getRegistrationId().isEmpty()) {
      registerInBackground();
    }
  }

  @Override
  public void onConnectionFailed(ConnectionResult connectionResult) {
    Log.d(TAG, "SignalInternal- Google Play Services Failed To Connect");
    Log.e(TAG, connectionResult.toString());
  }

  @Override
  public void onConnectionSuspended(int cause) {
    Log.d(TAG, "SignalInternal- Google Play Services Was Suspended");
  }

  @Override
  public void onResult(Status status)
  {
    if (status.isSuccess()) {
      Log.d(TAG, "SignalInternal- Google Play Services Added Geofence");
    } else {
      Log.d(TAG, "SignalInternal- Google Play Services Failed to Add Geofence");
    }
  }

  public void configureLocationWithGooglePlay() {
    // The geofence list is rebuilt from scratch on each call.
    mGeofenceList = new ArrayList<>();

    // Nothing is configured until the client is connected. onConnected calls configureLocation
    // again at that point.
    if (mGoogleApiClient == null || !mGoogleApiClient.isConnected()) {
      Log.d(TAG, "SignalInternal- Google Play Services Is Not Connected");
      return;
    }

    try {
      if (getContext() == null) {
        Log.d(TAG, "Unable to configure location updates: context is null.");
        return;
      }

      if (mGeoPendingIntent == null) {
        Intent intent = new Intent("com.aldavio.sdk.ACTION_GEO_UPDATE");
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        mGeoPendingIntent = PendingIntent.getBroadcast(getContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
      }

      if (useLocation() && !mIsGeoListening) {

        Location location = getLastKnownLocationWithGooglePlay();
        Log.v(TAG,  "Initializing with last known Geo location: " + location);

        checkLocation(location, false);
      }

      if (useLocation() && !mIsGeoListening) {

        List<SignalLocation> fences = getNumberOfLocationsCloseToLocation(20, mGeoCurrentLocation);

        for (SignalLocation fence : fences) {
          // The geofence request id is the fence id as a string.
          mGeofenceList.add(new Geofence.Builder()
            .setRequestId(String.valueOf(fence.getId()))
            .setCircularRegion(
              fence.getLatitude(),
              fence.getLongitude(),
              fence.getRadius())
            .setExpirationDuration(Geofence.NEVER_EXPIRE)
            .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)
            .build());
        }

      }

      if (mGeofenceList.size() > 0) {
        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
        // INITIAL_TRIGGER_ENTER makes a device that is already inside a fence report it right
        // away.
        builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);
        builder.addGeofences(mGeofenceList);

        try {
          LocationServices.GeofencingApi.addGeofences(
            mGoogleApiClient, builder.build(), mGeoPendingIntent
          ).setResultCallback(this);
        } catch (SecurityException e) {
          Log.d(TAG, "ERROR, Security", e);
        }
      }

      if (!useLocation()) {
        Log.i(TAG, "Stopping Geo Location updates");
        mGoogleApiClient.disconnect();
        mIsGeoListening = false;
      }

    } catch (Exception e) {
      Log.d(TAG, "Failed to configure location.  Audio: " + getAudioLocationTimeoutSec() + " BLE: " + getBluetoothLocationTimeoutSec(), e);
    }
  }

  public void configureLocationNonGooglePlay() {

    try {
      if (getContext() == null) {
        Log.d(TAG, "Unable to configure location updates: context is null.");
        return;
      }

      if (mGeoPendingIntent == null) {
        Intent intent = new Intent("com.aldavio.sdk.ACTION_GEO_UPDATE");
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        mGeoPendingIntent = PendingIntent.getBroadcast(getContext(), 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
      }

      mLocationManager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);

      if (useLocation() && !mIsGeoListening) {
        Log.i(TAG, "Requesting Geo location updates");
        // Updates come from the network provider, at most once every 60 seconds and only after a
        // move of 100 m.
        mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, TimeUnit.SECONDS.toMillis(60), 100, mGeoPendingIntent);
        mIsGeoListening = true;

        Location location = getLastKnownLocationNonGooglePlay();
        Log.v(TAG,  "Initializing with last known Geo location: " + location);

        checkLocation(location, false);
      }

      if (!useLocation()) {
        Log.i(TAG, "Stopping Geo Location updates");
        mLocationManager.removeUpdates(mGeoPendingIntent);
        mIsGeoListening = false;
      }

    } catch (SecurityException ex) {
      // no location permission
    }catch (Exception e) {
      Log.d(TAG, "Failed to configure location.  Audio: " + getAudioLocationTimeoutSec() + " BLE: " + getBluetoothLocationTimeoutSec(), e);
    }
  }

  @Override
  public Context getContext() {
    return mContext;
  }

  public void setContext(Context mContext) {
    this.mContext = mContext;
  }

  /**
   * Called after activation client callback allows the view to be rendered.
   *
   * @param activation
   */
  @Override
  public void engagedContent(SignalActivation activation) {
    if (activation == null)
      return;
    Log.v(TAG, "***************************** ENGAGED ACTIVATION " + activation.getId() + " ************************************");
    pushEvent(SignalEvent.createActivationEngaged(Signal.get().getSonicAnalyticsInfo(), activation.getBeaconCode(), activation.getProgramId(), activation.getContentId()));
  }

  /**
   * Called simultaneously with activation client callback to denote delivery.
   *
   * @param activation
   */
  public void activatedContent(SignalActivation activation) {
    if (activation == null)
      return;

    Log.v(TAG, "***************************** ACTIVATED ACTIVATION " + activation.getId() + " ************************************");

    pushEvent(SignalEvent.createActivation(Signal.get().getSonicAnalyticsInfo(), activation.getBeaconCode(), activation.getProgramId(), activation.getContentId()));
  }

  /**
   * Deactivates an activation.
   * @param activation  #Activation to deactivate.
   */
  @Override
  public void deactivateActivation(SignalActivation activation) {
    if (activation == null)
      return;

    // The end date is set 1 ms in the past, so the activation counts as already ended. A failed
    // database update sends no broadcast.
    activation.setEndDate(System.currentTimeMillis() - 1);

    try {
      DatabaseHelper.get().getActivationDao().update(activation);
    } catch (Exception e) { Log.d(TAG, "Failed to deactivate activation", e); return; } finally { DatabaseHelper.release(); }

    getContext().sendBroadcast(SignalIntent.createDeactivatedActivationIntent(getContext()));
  }

  public String getAccessKey() {
    return mAccessKey;
  }

  public String getSecretKey() {
    return mSecretKey;
  }

  public boolean useBackground() {
    return !getPreferences().getBoolean("sonic.opt_out", false) && getPreferences().getBoolean("sonic.use_background", false);
  }

  public boolean useLocation() {
    return !getPreferences().getBoolean("sonic.opt_out", false) && getPreferences().getBoolean("sonic.use_location", false);
  }

  public int getAudioLocationTimeoutSec() {

    // All four timeout getters return 0 unless the user has not opted out and every feature they
    // depend on is enabled. Only then is the stored value returned.
    if (getPreferences().getBoolean("sonic.opt_out", false))
      return 0;

    // make sure it's enabled
    if (!useLocation() || !useAudio() || !useBackground())
      return 0;

    return getPreferences().getInt("sonic.audio_location_timeout_sec", 0);
  }

  public int getBluetoothLocationTimeoutSec() {

    if (getPreferences().getBoolean("sonic.opt_out", false))
      return 0;

    // make sure it's enabled
    if (!useBluetooth() || !useLocation() || !useBackground())
      return 0;

    return getPreferences().getInt("sonic.bluetooth_location_timeout_sec", 0);
  }

  public boolean useAudio() {
    return !getPreferences().getBoolean("sonic.opt_out", false) && getPreferences().getBoolean("sonic.use_audio", true);
  }

  public int getAudioBackgroundTimeoutSec() {
    if (getPreferences().getBoolean("sonic.opt_out", false))
      return 0;

    // make sure it's enabled
    if (!useAudio() || !useBackground())
      return 0;

    return getPreferences().getInt("sonic.audio_background_timeout_sec", 0);
  }

  public boolean useBluetooth() {
    return !getPreferences().getBoolean("sonic.opt_out", false) && getPreferences().getBoolean("sonic.use_bluetooth", false);
  }

  public int getBluetoothBackgroundTimeoutSec() {
    if (getPreferences().getBoolean("sonic.opt_out", false))
      return 0;

    // make sure it's enabled
    if (!useBluetooth() || !useBackground())
      return 0;

    return getPreferences().getInt("sonic.bluetooth_background_timeout_sec", 0);
  }

  public boolean developerMode() {
    return getPreferences().getBoolean("sonic.developer_mode_without_deployment_license", false);
  }

  public boolean isDisabled() {
    return getPreferences().getBoolean("sonic.disabled", false);
  }

  public boolean useSecondBand() {
    return getPreferences().getBoolean("sonic.use_second_band", true);
  }

  public boolean useCustomPayload() {
    return getPreferences().getBoolean("sonic.use_custom_payload", false);
  }

  public long getLocationTimeout() {
    return getPreferences().getLong("sonic.location_timeout", DEFAULT_LOCATION_TIMEOUT);
  }

  @Override
  public boolean getNoticeAndChoice() {
    return getPreferences().getBoolean("sonic.use_notice_and_choice", false);
  }

  public boolean getUseBluetoothPrompt() {
    return getPreferences().getBoolean("sonic.use_bluetooth_prompt", false);
  }

  public boolean getQuiet() {
    return getPreferences().getBoolean("sonic.quiet", false);
  }

  public JSONArray getDeviceFrequencyCap() {
    String deviceFreqCaps = getPreferences().getString("sonic.device_frequency_cap", null);

    JSONArray freqCaps = null;
    if (deviceFreqCaps != null) {
      try {
        freqCaps = new JSONArray(deviceFreqCaps);
      } catch (JSONException e) {
      }
    }

    return freqCaps;
  }

  public JSONArray getCampaignFrequencyCap() {
    String campaignFreqCaps = getPreferences().getString("sonic.campaign_frequency_cap", null);

    JSONArray freqCaps = null;
    if (campaignFreqCaps != null) {
      try {
        freqCaps = new JSONArray(campaignFreqCaps);
      } catch (JSONException e) {
      }
    }

    return freqCaps;
  }

  public void setCredentials(String accessKey, String secretKey) {

    mAccessKey = accessKey;
    mSecretKey = secretKey;

    SharedPreferences.Editor edit = getPreferences().edit();
    edit.putString("sonic.accessKey", accessKey);
    edit.putString("sonic.secretKey", secretKey);
    edit.commit();
  }

  public void setDisabled(boolean disabled) {
    SharedPreferences.Editor edit = getPreferences().edit();
    edit.putBoolean("sonic.disabled", disabled);
    edit.commit();

    mDisabled = disabled;
  }

  public void setAudioLocationTimeoutSec(int timeout) {
    SharedPreferences.Editor edit = getPreferences().edit();
    edit.putInt("sonic.audio_location_timeout_sec", timeout);
    edit.commit();
    configureLocation();
  }

  public void setBluetoothLocationTimeoutSec(int timeout) {
    SharedPreferences.Editor edit = getPreferences().edit();
    edit.putInt("sonic.bluetooth_location_timeout_sec", timeout);
    edit.commit();
    configureLocation();
  }

  public void setUseBackground(boolean use) {
    SharedPreferences.Editor edit = getPreferences().edit();
    edit.putBoolean("sonic.use_background", use);
    edit.commit();
  }

  public void setUseLocation(boolean use) {
    SharedPreferences.Editor edit = getPreferences().edit();
    edit.putBoolean("sonic.use_location", use);
    edit.commit();
  }

  public void setUseAudio(boolean use) {
    SharedPreferences.Editor edit = getPreferences().edit();
    edit.putBoolean("sonic.use_audio", use);
    edit.commit();
  }

  public void setAudioBackgroundTimeoutSec(int timeout) {
    SharedPreferences.Editor edit = getPreferences().edit();
    edit.putInt("sonic.audio_background_timeout_sec", timeout);
    edit.commit();
  }

  public void setUseBluetooth(boolean use) {
    SharedPreferences.Editor edit = getPreferences().edit();
    edit.putBoolean("sonic.use_bluetooth", use);
    edit.commit();
  }

  public void setBluetoothBackgroundTimeoutSec(int timeout) {
    SharedPreferences.Editor edit = getPreferences().edit();
    edit.putInt("sonic.bluetooth_background_timeout_sec", timeout);
    edit.commit();
  }

  public void setNoticeAndChoice(boolean has) {
    SharedPreferences.Editor edit = getPreferences().edit();
    edit.putBoolean("sonic.use_notice_and_choice", has);
    edit.commit();
  }

  public void setDeveloperMode(boolean developerMode) {
    SharedPreferences.Editor edit = getPreferences().edit();
    edit.putBoolean("sonic.developer_mode_without_deployment_license", developerMode);
    edit.commit();
  }

  public void setSecondBand(boolean secondBand) {
    SharedPreferences.Editor edit = getPreferences().edit();
    edit.putBoolean("sonic.use_second_band", secondBand);
    edit.commit();
  }

  public void setCustomPayload(boolean customPayload) {
    SharedPreferences.Editor edit = getPreferences().edit();
    edit.putBoolean("sonic.use_custom_payload", customPayload);
    edit.commit();
  }

  public void setLocationTimeout(long locationTimeout) {
    SharedPreferences.Editor edit = getPreferences().edit();
    edit.putLong("sonic.location_timeout", locationTimeout);
    edit.commit();
  }

  public void setUseBluetoothPrompt(boolean use) {
    SharedPreferences.Editor edit = getPreferences().edit();
    edit.putBoolean("sonic.use_bluetooth_prompt", use);
    edit.commit();
  }

  public void setDeviceFrequencyCap(String freqCapArrayString){
    SharedPreferences.Editor edit = getPreferences().edit();
    edit.putString("sonic.device_frequency_cap", freqCapArrayString);
    edit.commit();
  }

  public void setCampaignFrequencyCap(String freqCapArrayString){
    SharedPreferences.Editor edit = getPreferences().edit();
    edit.putString("sonic.campaign_frequency_cap", freqCapArrayString);
    edit.commit();
  }

  public void setQuiet(boolean quiet) {
    SharedPreferences.Editor edit = getPreferences().edit();
    edit.putBoolean("sonic.quiet", quiet);
    edit.commit();
  }

  //-------------------------
  //  Bluetooth Helpers
  //-------------------------

  @Override
  public boolean isBluetoothEnabled() {
    BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
    if (bluetooth == null)
      return false;
    return bluetooth.isEnabled();
  }

  public void bluetoothOnPrompt(Activity activity) {
    if (mQuiet)
      return;

    // The prompt is shown at most once per install, because of the wasBluetoothPrompted flag. It
    // is skipped entirely in quiet mode.
    if (getPreferences().getBoolean("sonic.use_bluetooth_prompt", false) && !getPreferences().getBoolean("wasBluetoothPrompted", false) && !isBluetoothEnabled()) {
      AlertDialog.Builder builder = new AlertDialog.Builder(activity);
      builder.setTitle("Bluetooth Currently Off.");
      builder.setMessage("For optimal app experience, turn bluetooth on.");
      builder.setCancelable(false);
      builder.setPositiveButton("OK",
        new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {
            dialog.cancel();
          }
        });

      AlertDialog alert = builder.create();
      alert.show();

      SharedPreferences.Editor edit = getPreferences().edit();
      edit.putBoolean("wasBluetoothPrompted", true);
      edit.commit();
    }
  }

  //-------------------------
  //  Code Heard / Play Tone
  //-------------------------

  /**
   * This will fully reinitialize the application.  All activation codes will be purged, and a
   * fresh initialization will occur.  This is only really useful while developing, as real-world,
   * there are states between activation rules that need to occur.
   */
  @Override
  public void reset() {

    // The task reference is cleared so that initializeDevice below starts a new config load
    // instead of logging "Already initializing".
    mInitializeTask = null;

    DatabaseHelper database = DatabaseHelper.get();
    if (database != null) {
      try {
        database.getActivationRuleDao().delete(database.getActivationRuleDao().deleteBuilder().prepare());
        Log.w(TAG, "reset() called, content records deleted");

        database.getActivationDao().delete(database.getActivationDao().deleteBuilder().prepare());
        database.getLocationDao().delete(database.getLocationDao().deleteBuilder().prepare());
        database.getEventDao().delete(database.getEventDao().deleteBuilder().prepare());

      } catch (SQLException e) {
        Log.w(TAG, "Could not reset database.  Exception: " + e.getMessage());
      } finally {
        DatabaseHelper.release();
      }
    }

    SignalCache.get().reset();

    SharedPreferences.Editor edit = getPreferences().edit();

    // update our preferences
    edit.putLong("sonic.config.lastUpdate", 0);
    // Zeroing the stored lastUpdate goes with the emptied tables above.
    edit.commit();

    // and initialize our device
    initializeDevice();
  }

  private void checkInitialized() {
    if (!mInitialized)
      throw new RuntimeException("Sonic is not initialized");
  }

  @Override
  public void start() {
    checkInitialized();

    // The start flag is persisted first. When initialization completes, it is read again, so a
    // start() made before registration finishes still starts listening afterwards.
    setListeningMode(true);

    if (isRegistered() && developerMode()) {
      createUnlicensedNotification();
    }

    mShutdown = false;

    // this will notify the service that we're ready to go
    getContext().startService(new SignalIntent("com.aldavio.sdk.ACTION_START_LISTENING", null, getContext(), mCoreServiceClass));

    // important for location!
    // if start is called more than once this will have no ill effect
    // and if it's called only once after sdk has been disconnected, it will properly reconnect
    if (mGoogleApiClient == null) {
      buildGoogleApiClient();
    }
    // Connect is skipped while a connection is already open or in progress, so repeated start()
    // calls do no harm.
    if (! (mGoogleApiClient.isConnecting() || mGoogleApiClient.isConnected())) {
      mGoogleApiClient.connect();
    }
  }

  /**
   * Stops listening and disconnects from Google Play services.
   */
  @Override
  public void stop() {
    checkInitialized();

    setListeningMode(false);

    // this will notify the service to stop listening
    getContext().startService(new SignalIntent("com.aldavio.sdk.ACTION_STOP_LISTENING", null, getContext(), mCoreServiceClass));

    if (mGoogleApiClient != null) {
      mGoogleApiClient.disconnect();
    }
  }

  public void shutdownInternal() {
    synchronized (this) {
      DatabaseHelper database = DatabaseHelper.get();
      if (database != null) {
        // The helper is released before it is closed.
        DatabaseHelper.release();
        database.close();
      }

      if (mNoActivityTimer != null) {
        mNoActivityTimer.cancel();
        mNoActivityTimer.purge();
      }

      if (mSendEventsTimer != null) {
        mSendEventsTimer.cancel();
        mSendEventsTimer.purge();
      }

    }
  }

  public void heardCode(SignalCodeHeard code) {

    Log.d(TAG, "[Code Processing] Beacon Heard "+code);

    if (mContext == null) {
      return;
    }

    // Message.obtain gives a cleared message, so arg1 stays 0 and a heard code gets no override.
    Message msg = Message.obtain();
    msg.obj = code;

    mSignalHeardHandler.sendMessage(msg);
  }

  public void pushSignalHeardEvent(SignalCodeHeard code) {
    // A code heard again within the history timeout sends no second heard event.
    if (mSignalHeardCodeHistory.hasHeardCodeAlready(code)) {
      return;
    }

    // notify service / push event that we heard
    pushEvent(SignalEvent.createSignalHeard(Signal.get().getSonicAnalyticsInfo(), code.getBeaconCode(), code.getSignalType(), code.getRssi()));
  }

  //-------------------------
  //  Storage Helpers
  //-------------------------

  /**
   * Called to let Sonic know that preferences may have been updated elsewhere (specifically in the
   * case that access to the preferences is not through this class (say, in a settings
   * activity).
   */
  public void reloadPreferences() {
    synchronized (this) {
      // Clearing both references makes the next getPreferences or getCorePreferences call reload
      // them from the context.
      mPrefs = null;
      mCorePrefs = null;
    }
  }

  /**
   * Update the internal cache of the listener state.
   *
   * @param listening
   */
  public void setListening(Boolean listening) {
    SharedPreferences.Editor edit = getPreferences().edit();
    edit.putBoolean("sonic.running", listening);
    edit.commit();
  }

  /**
   * Used for the sdk preferences.  These are stored in the application's preferences with
   * the Application package name as a prefix.
   *
   * @return the preferences associated with the sdk settings.
   */
  public SharedPreferences getPreferences() {

    // The file name is the package name plus ".sonic.prefs". The check is repeated under the lock
    // so that only one instance is created.
    if (mPrefs == null) {
      synchronized (this) {
        if (mPrefs == null)
          mPrefs = getContext().getSharedPreferences(getContext().getPackageName() + "." + "sonic.prefs", Context.MODE_PRIVATE);
      }
    }

    return mPrefs;
  }
  /**
   * Used for Core Preferences.  This are stored in the application's preferences with
   * the Application package name as a prefix.
   *
   * @return the preferences associated with the core application's settings.
   */
  public SharedPreferences getCorePreferences() {

    if (mCorePrefs == null) {
      synchronized (this) {
        if (mCorePrefs == null)
          mCorePrefs = getContext().getSharedPreferences(getContext().getPackageName() + "." + "sonic.prefs.core", Context.MODE_PRIVATE);
      }
    }

    return mCorePrefs;
  }

  //-------------------------
  //  InitializeTask
  //-------------------------

  /**
   * Register the device
   */
  private void registerDevice() {

    synchronized (this) {

      // At most one registration task runs at a time. onDeviceRegistered clears it.
      if (isRegistered() || mRegisterTask != null)
        return;

      mRegisterTask = new RegisterTask(getContext(), this);
    }
  }

  /**
   * Gets any configuration updates, either new activations, geofence stuff, etc.  It may result
   * in a device update of some sort, or just simply doing a config download.
   */
  private synchronized boolean initializeDevice() {

    if (!isRegistered()) {
      // initialize our device

      registerDevice();
      return false;
    }

    // opt back in once the opt-out period has passed
    long optInDate = getPreferences().getLong("sonic.opt_in_date", 0);

    // An expired timed opt-out is turned back into an opt-in before the config load. A date of 0
    // never expires.
    if (optInDate != 0 && isUserOptedOut() && optInDate < System.currentTimeMillis()) {
      userOptIn();
    }

    // Only one initialize task runs at a time. The REQ_INIT_DEVICE branch in onTaskComplete clears it.
    if (mInitializeTask != null) {
      Log.v(TAG, "Already initializing");
      return true;
    }

    mInitializeTask = new InitializeTask(getContext(), this);

    return true;
  }

  public boolean isRegistered() {
    // Registration is judged only by whether an access key is held.
    return mAccessKey != null;
  }

  //-------------------------
  //  HTTPTask Callback
  //-------------------------

  /**
   * Handles the result of the device registration.
   */
  public void onDeviceRegistered(TaskResult result) {
    if (result.getTask().getContext() == null) {
      throw new IllegalArgumentException("onDeviceRegistered requires a context to pass on");
    }

    synchronized (this) {
      // The task reference is cleared before the result is checked, so a failed registration can
      // be tried again.
      mRegisterTask = null;
    }

    if (result.isSuccess()) {
      Log.d(TAG, "Device registration succeeded");

      //trigger initialization once again

      synchronized (this) {
        // The pending task is cleared so that initializeDevice really starts a config load now
        // that the device is registered.
        mInitializeTask = null;
        initializeDevice();
      }

    } else {
      Log.d(TAG, "Device registration failed");
    }

    if (mClient != null) {
      mClient.didCompleteRegistration(result.isSuccess());
    }
  }

  /**
   * Caches the content of the activation rules and of the default content.
   */
  public void updateCachedContent() {
    DatabaseHelper database = DatabaseHelper.get();

    try {
      // Cache local content.
      List<SignalActivationRule> rules = database.getActivationRuleDao().queryForAll();
      // The content of every stored rule is downloaded. The default content triggers its
      // activation only after its own download completes.
      SignalCacheInternal.getInternal().downloadMultiple(rules, this);


      // Download the default Content if it exists.
      String defaultContentFields = getPreferences().getString("sonic.default_content_fields", null);
      String defaultContentType = getPreferences().getString("sonic.default_content_type", null);

      if (defaultContentFields != null && defaultContentType != null) {
        // Default Content information available. Cache default content.
        SignalCache.OperationCallback callback = new SignalCache.OperationCallback() {

          public void operationComplete() {
            triggerDefaultActivation();
          }
        };

        JSONObject fieldObject = SignalActivationRule.parseFieldsDictionary(defaultContentFields);
        SignalCacheInternal.getInternal().downloadContent(defaultContentType, fieldObject, null, callback);
      }

      if (mClient != null) {
        mClient.cacheOfflineContent(this, rules);
      }
    }
    catch (Exception e) {
      Log.d(TAG, "Failed to update cached content", e);
    } finally {
      DatabaseHelper.release();
    }
  }
  /**
   * Deletes the events that were sent.
   *
   * @param result
   */
  public void onEventsComplete(TaskResult result) {
    if (result.isSuccess()) {

      try {
        // Only the events in this successful batch are deleted. After a failure they stay pending
        // for the next flush.
        List<SignalEvent> events = (List<SignalEvent>) result.getExtraInfo();

        DatabaseHelper database = DatabaseHelper.get();
        if (database != null) {
          Dao<SignalEvent, Long> eventDao = database.getEventDao();

          for (SignalEvent event : events)
            eventDao.delete(event);
        }

      } catch (Exception e) {
        Log.d(TAG, "Failed to update event (delete it)", e);
      } finally {
        DatabaseHelper.release();
      }
    }

    // The task is cleared whatever the result, so the next timer tick can send again.
    synchronized (this) {
      mSendEventsTask = null;
    }
  }

  /**
   * Processes tasks as they get completed.
   */
  public void onTaskComplete(TaskResult result, Context context) {

    // Request codes: 0 is registration, 6 is config initialization, 7 is an event batch, and 8 is
    // a user data update.
    switch (result.getTask().getRequestCode()) {
      case REQ_REGISTER_DEVICE: // device registered
        onDeviceRegistered(result);
        break;
      case REQ_INIT_DEVICE: // device initialized

        mInitializeTask = null;

        // now that we're initialized, cache the content of our activation rules
        updateCachedContent();

        // prompt for bluetooth, if configured
        bluetoothOnPrompt(mActivity);

        // get rid of the cached rules cache, in case it was set during initialization
        mSignalHeardHandler.post(new Runnable() {
          // The rules lookup is cleared on the signal-heard thread, the only thread that uses it,
          // so new rules are loaded from the database on the next code.
          @Override
          public void run() {
            activationRulesLookup = null;
          }
        });

        // This uses the persisted start/stop flag, so a start() made before initialization
        // finished still takes effect.
        if (getListeningMode()) {
          Log.w(TAG, "Registration complete, starting listening as start() state persisted");

          // tell the service to start listening
          getContext().startService(new SignalIntent("com.aldavio.sdk.ACTION_START_LISTENING", null, getContext(), mCoreServiceClass));
        }
        else {
          Log.w(TAG, "Registration complete but not listening because start() not called or stop() called more recently");
        }
        break;
      case REQ_EVENTS: // events
        onEventsComplete(result);
        break;
      case REQ_USER_DATA: // unset the processing flag
        mUserDataTask = null;
        break;
    }
  }

  //-------------------------
  //  SignalHit
  //-------------------------

  @Override
  public SignalActivation getActivation(long activationId) {
    try {
      return DatabaseHelper.get().getActivationDao().queryForId((int) activationId);
    } catch (Exception e) {
      Log.d(TAG, "Failed to get activation: " + activationId, e);
      return null;
    } finally {
      DatabaseHelper.release();
    }
  }

  /**
   * Called on the signal heard thread when a #{BeaconCode} is heard.  Asks the client whether to
   * load activations, then triggers them and notifies the client.
   *
   * @param code
   * @param override loads activations even if the client declined, unless we're shutdown
   */
  private void processSignalHeard(final SignalCodeHeard code, final boolean override) {

    // Runs on the signal-heard thread. The client decision is made on the main thread, and this
    // thread then waits on signalHeardSemaphore, so canActivateSignalHeard and userTags must be
    // fully written before the release at the end of the posted block.
    pushSignalHeardEvent(code);

    // going to a client is asynchronous as is getting a list of the activations asynchronously too,
    // so we use a semaphore to make sure both are completed before processing
    mMainHandler.post(new Runnable() {
      @Override
      public void run() {

        // codes heard recently are not activated again
        boolean isReportable = !mCodeActivationHistory.hasHeardCodeAlready(code);

        // don't get activations if we're not listening
        if (!getListeningMode())
          canActivateSignalHeard = false;
        else if (code instanceof SignalAudioCodeHeard && ((SignalAudioCodeHeard) code).getTimeInterval() != -1) {
          canActivateSignalHeard = true;
        } else {
          canActivateSignalHeard = isReportable;
        }

        // A null answer from the client keeps the history-based decision. True or false replaces
        // it.
        if (mClient != null) {
          Boolean shouldActivate = mClient.didHearCode(SignalInternal.this, code);
          canActivateSignalHeard = shouldActivate == null ? canActivateSignalHeard : shouldActivate;
          Log.v(TAG, "[Code Processing] SonicClient Should Load Activation: "+canActivateSignalHeard);
        } else if (mOrphaned) {

          // if we're orphaned we have no client to ask, so activation is okay
          Log.w(TAG, "[Code Processing] Orphan mode (no Client) load ALL activations");

          canActivateSignalHeard = true;

        } else if (mShutdown) {

          // if we're "shutdown" we shouldn't get an activation
          Log.w(TAG, "[Code Processing] Code received but we are shutdown, do not load activation");

          canActivateSignalHeard = false;
        }

        // codes passed in directly are activated anyway while we're not shutdown
        if (!mShutdown && !canActivateSignalHeard && override) {
          // The override flag is set only by getActivationsWithCodeHeard. It turns a refusal into
          // an activation, but never while shut down.
          canActivateSignalHeard = true;
        }

        // The user tags are built only when activations will be loaded. The client receives the
        // stored customer tags and may return a changed map.
        if (canActivateSignalHeard) {
          // it looks like we're going to get an activation list, we need to work out our custom
          // user tags (the client will get a copy too to modify)
          userTags = getCustomerTags();

          if (mClient != null) {
            // update the user tags with the client's tags, if any
            userTags = mClient.getTagsForCode(code, userTags);
          }
        }

        // The release must come after canActivateSignalHeard and userTags are set. The waiting
        // thread reads both as soon as it wakes.
        signalHeardSemaphore.release();
        if (getActivity() == null && !mShutdown) {
          getContext().startService(new SignalIntent("com.aldavio.sdk.ACTION_SHUTDOWN", null, getContext(), mCoreServiceClass));
        }
      }
    });

    try {
      // The semaphore starts with no permits, so this blocks until the main-thread block above
      // releases one. An interrupt skips the wait and goes on with whatever canActivateSignalHeard
      // holds at that moment.
      signalHeardSemaphore.acquire();
    } catch (InterruptedException e) {
    }

    // The activation events are pushed and the client is told on the main thread. Nothing is
    // posted when the list is empty.
    if (canActivateSignalHeard) {
      final List<SignalActivation> activations = triggerActivations(code, userTags);
      Log.i(TAG, "activations=" + activations);

      // Do not call the client if we have no activations
      if (activations.size() > 0) {

        // Notify the client asynchronously.
        mMainHandler.post(new Runnable() {
          @Override
          public void run() {

            for (SignalActivation activation : activations) {
              // push the activation event
              pushEvent(SignalEvent.createActivation(Signal.get().getSonicAnalyticsInfo(), activation.getBeaconCode(), activation.getProgramId(), activation.getContentId()));
            }

            if (mClient != null)
              mClient.didReceiveActivations(SignalInternal.this, activations);

            // broadcast, which even if client didn't lead to a callback of some sort
            getContext().sendBroadcast(SignalIntent.createActivationsReceivedIntent(getContext(), new ArrayList<SignalActivation>(activations)));

          }
        });

      }

    }

  }

  /**
   * Queues the code for activation as if it was heard, loading its activations even if the
   * client declines them.  The result is delivered through the client callbacks and broadcasts.
   */
  @Override
  public void getActivationsWithCodeHeard(SignalCodeHeard code) {
    // arg1 = 1 makes processSignalHeard load activations even if the client declines, unless the
    // instance is shut down.
    Message msg = Message.obtain();
    msg.obj = code;
    msg.arg1 = 1;

    mSignalHeardHandler.sendMessage(msg);
  }

  /**
   *
   * @return all the buddy-tags associated with the beacon codes that have activation rules
   * attached to them
   */
  public List<String> getBeaconTagsForConfig() {
    if (mClient != null) {
      return mClient.getBeaconTagsForConfig();
    }

    return null;
  }

  /**
   * Triggers all activations for a BeaconCode
   *
   * @param code
   * @return list of activations that were triggered, which may be zero length
   */
  private List<SignalActivation> triggerActivations(SignalCodeHeard code, Map<String, String> userTags) {

    // Runs on the signal-heard thread. A rule is kept only if it passes, in order: its date range,
    // TTA, program caps, device caps, campaign caps, day caps, user tags, the opt-out rule,
    // duplicate content, and the activation client. The passing activations are stored and
    // returned. A null tag map becomes an empty one, so the proximity tags can always be written.
    if (userTags == null) {
      userTags = new HashMap<>();
    }

    final List<SignalActivation> activations = new ArrayList<>();

    // This reads the stored preference, which defaults to false, rather than mDisabled.
    if (isDisabled())
      return new ArrayList<>();

    // the user will only get certain activations depending on how they've opt-ed in or out
    final boolean userOptedOut = isUserOptedOut();

    // we're going to start an activation event, for this activation set
    final long timestamp = System.currentTimeMillis();

    if (code.getClass().equals(SignalBluetoothCodeHeard.class)) {

      int rssi = ((SignalBluetoothCodeHeard) code).getRssi();

      Integer zone;
      String label;
      // Proximity from rssi: -50 gives zone 0 "near", -70 gives zone 1 "mid", and -85 or any
      // positive value gives zone 2 "far".
      if (rssi <= 0 && rssi > -65) {
        zone = 0;
        label = "near";

      } else if (rssi <= -65 && rssi > -80) {
        zone = 1;
        label = "mid";

      } else {
        // anything else, including a positive rssi, counts as far
        zone = 2;
        label = "far";
      }

      // proximity: near (-64 to 0), mid (-79 to -65), far (below)
      userTags.put("beaconproximity", zone.toString());
      userTags.put("proximity", label);
    } else if (code.getClass().equals(SignalAudioCodeHeard.class)) {
      userTags.put("beaconproximity","a");
      userTags.put("proximity","audio");
    }

    //get last and first heard
    Long longFirstHeard = null;
    if (mFirstHeardTimes.containsKey(code.getBeaconCode())) {
      longFirstHeard = mFirstHeardTimes.get(code.getBeaconCode());
    }

    // Time-to-activate is the time since this code was first heard in its current run. For
    // example, first heard at T and heard again at T+90000 gives a tta of 90000 ms.
    Long tta = (longFirstHeard == null ? 0 : timestamp - longFirstHeard);

    Long longLastHeard = null;
    if(mLastHeardTimes.containsKey(code.getBeaconCode())) {
      longLastHeard = mLastHeardTimes.get(code.getBeaconCode());
    }

    Long sinceLast = (longLastHeard == null ? 0 : timestamp - longLastHeard);

    // A gap longer than MAX_TTA_MILLIS (180000 ms) since the last hearing starts a new run: tta
    // drops to 0 and the first-heard time becomes now. A gap of 200000 ms resets; a gap of 170000
    // ms does not.
    if(longFirstHeard == null || sinceLast > MAX_TTA_MILLIS) { //reset for next time
      tta = 0L;
      mFirstHeardTimes.put(code.getBeaconCode(),timestamp);
    }

    mLastHeardTimes.put(code.getBeaconCode(),timestamp);

    // time since a bluetooth signal of this code was last heard, -1 if never
    Long longBluetoothLastHeard = null;
    if(mBluetoothLastHeardTimes.containsKey(code.getBeaconCode())) {
      longBluetoothLastHeard = mBluetoothLastHeardTimes.get(code.getBeaconCode());
    }

    // -1 means this code has never been heard over bluetooth. A bluetooth hearing itself counts as
    // 0.
    Long timeSinceBluetooth = (longBluetoothLastHeard == null ? -1 : timestamp - longBluetoothLastHeard);

    if(code.getClass().equals(SignalBluetoothCodeHeard.class)) {
      mBluetoothLastHeardTimes.put(code.getBeaconCode(), timestamp);
      timeSinceBluetooth = 0L;
    }

    // This lookup is only read and written on the signal-heard thread. It is cleared there after
    // each initialization, so rules are reloaded from the database after a config update.
    if (activationRulesLookup == null) {
      this.activationRulesLookup = new HashMap<>();
    }

    HashMap<Long, ArrayList<SignalActivationRule>> programsDictionary = this.activationRulesLookup.get(code.getBeaconCode());
    if (programsDictionary == null) {
      List<SignalActivationRule> rules = SignalActivationRule.getActivationRulesWithCode(code.getBeaconCode());
      programsDictionary = new HashMap<>();
      activationRulesLookup.put(code.getBeaconCode(), programsDictionary);
      // Rules are grouped per program in the order they come back from the database. The sequence
      // logic below uses a card's position in that list as its sequence number.
      for (SignalActivationRule rule : rules) {
        Long programId = rule.getProgramId();
        if (programsDictionary.get(programId) == null) {
          programsDictionary.put(programId, new ArrayList<SignalActivationRule>());
        }
        programsDictionary.get(programId).add(rule);
      }
    }

    ArrayList<SignalActivationRule> seqNumberRules = new ArrayList<>();
    for (Long key : programsDictionary.keySet()) {
      //Seq
      long programId = key;
      // Every program list holds at least one rule, because a list is only created when a rule is
      // added to it.
      SignalActivationRule firstCard = programsDictionary.get(programId).get(0);
      boolean isList = true;
      for (SignalActivationRule card : programsDictionary.get(programId)) {
        if (!card.isListView()) {
          isList = false;
          break;
        }
      }
      JSONArray freqCaps = firstCard.freqCaps();
      // If every card of a program is a list view and the first card has no frequency caps, all of
      // its cards are kept and sequencing is skipped.
      if ((freqCaps == null || freqCaps.length() == 0) && isList) {
        seqNumberRules.addAll(programsDictionary.get(programId));
        continue;
      }
      int lastActivatedSequenceNumber = SignalActivationInternal.lastActivatedSequenceNumberForProgramId(programId);
      SignalActivationRule selectedCard = null;
      // Sequence selection takes the card after the last one activated. With 3 cards and last = 0,
      // card 1 is picked. With last = -1, card 0 is picked.
      Integer programArraySize = programsDictionary.get(programId).size();
      //Checking if the next sequence number is available and if so using that card
      if (programArraySize > lastActivatedSequenceNumber + 1) {
        selectedCard = programsDictionary.get(programId).get(lastActivatedSequenceNumber + 1);
      }

      // Once the sequence is used up (3 cards, last = 2), SEQ_MODE decides what happens. Empty or
      // "LAST CARD" repeats card 2, "RESTART SEQUENCE" goes back to card 0, and any other mode
      // drops the program.
      if (selectedCard == null && lastActivatedSequenceNumber > -1) {
        //checking mode
        String itemMode = firstCard.getField("SEQ_MODE");

        if (programArraySize > 0) {
          if (itemMode == null || itemMode.length() == 0 || itemMode.toUpperCase().equals("LAST CARD")) {
            if ((programArraySize - 1) >= lastActivatedSequenceNumber) {
              selectedCard = programsDictionary.get(programId).get(lastActivatedSequenceNumber);
            } else {
              // fall back to last card
              selectedCard = programsDictionary.get(programId).get(programArraySize - 1);
            }
          } else if (itemMode.toUpperCase().equals("RESTART SEQUENCE")) {
            selectedCard = programsDictionary.get(programId).get(0);
          }
        }

      }
      if (selectedCard == null) {
        continue;
      }
      seqNumberRules.add(selectedCard);
    }
    for (SignalActivationRule rule : seqNumberRules) {
      Date date = new Date();
      // The start and end dates are compared with the current time in milliseconds. Both bounds
      // are inclusive.
      if (rule.getStartDate() > date.getTime() || rule.getEndDate() < date.getTime()) {
        // activation is out of date range
        continue;
      }
      // check TTA
      boolean insertActivation = true;
      JSONObject ruleFields = rule.getFieldsDictionary();
      long minTTAsec = ruleFields.optLong("TTA");
      // TTA in the rule fields is in seconds, and a missing value counts as 0. For example, TTA 30
      // needs the code to have been heard for at least 30000 ms in the current run.
      long minTTAms = minTTAsec * 1000;
      //Amount of time signal was heard
      if(tta < minTTAms){
        insertActivation = false;
        continue;
      }

      // check Freq Cap
      JSONArray freqCaps = rule.freqCaps();
      Log.i(TAG, "freqCaps: " + freqCaps);
      // The program caps count deliveries of this program and content type since a window start.
      // For example, {"max":3,"unitCount":1,"unit":"DAY"} blocks the rule once 3 deliveries fall
      // within the last day.
      if (freqCaps != null) {
        for (int i = 0; i < freqCaps.length(); i++) {
          try {
            JSONObject freqDict = freqCaps.getJSONObject(i);
            long max = freqDict.getInt("max");
            // unitCount is negated so that Calendar.add moves the window start back from now.
            Integer unitCount = -1 * freqDict.getInt("unitCount");
            String unit = freqDict.getString("unit");
            Calendar windowStart = Calendar.getInstance();
            windowStart.setTime(new Date());
            if (unit.equals("SECOND")) {
              windowStart.add(Calendar.SECOND, unitCount);
            } else if (unit.equals("MINUTE")) {
              windowStart.add(Calendar.MINUTE, unitCount);
            } else if (unit.equals("HOUR")) {
              windowStart.add(Calendar.HOUR, unitCount);
            } else if (unit.equals("DAY")) {
              windowStart.add(Calendar.DAY_OF_MONTH, unitCount);
            } else if (unit.equals("MONTH")) {
              windowStart.add(Calendar.MONTH, unitCount);
            } else if (unit.equals("YEAR")) {
              windowStart.add(Calendar.YEAR, unitCount);
            } else if (unit.equals("LIFETIME")) {
              // LIFETIME moves the window start far into the past, so every earlier delivery
              // counts.
              windowStart.set(Calendar.YEAR, -20);
            }
            long windowStartMillis = windowStart.getTime().getTime();
            long deliveries = SignalActivationInternal.numberOfActivationsForProgramIdSince(rule.getProgramId(), windowStartMillis, rule.getContentType());
            if (deliveries >= max) {
              insertActivation = false;
              continue;
            }
          } catch (JSONException e) {
            // A malformed cap entry is skipped and does not block the rule.
            continue;
          }
        }
      }
      if (!insertActivation) { continue; }

      // check device freq cap
      freqCaps = getDeviceFrequencyCap();
      // The device caps use the same window rules but count deliveries of this content type across
      // all programs.
      if (freqCaps != null) {
        Log.i(TAG, "freqCaps: " + freqCaps);
        for (int i = 0; i < freqCaps.length(); i++) {
          try {
            JSONObject freqDict = freqCaps.getJSONObject(i);
            long max = freqDict.getInt("max");
            Integer unitCount = -1 * freqDict.getInt("unitCount");
            String unit = freqDict.getString("unit");
            Calendar windowStart = Calendar.getInstance();
            windowStart.setTime(new Date());
            if (unit.equals("SECOND")) {
              windowStart.add(Calendar.SECOND, unitCount);
            } else if (unit.equals("MINUTE")) {
              windowStart.add(Calendar.MINUTE, unitCount);
            } else if (unit.equals("HOUR")) {
              windowStart.add(Calendar.HOUR, unitCount);
            } else if (unit.equals("DAY")) {
              windowStart.add(Calendar.DAY_OF_MONTH, unitCount);
            } else if (unit.equals("MONTH")) {
              windowStart.add(Calendar.MONTH, unitCount);
            } else if (unit.equals("YEAR")) {
              windowStart.add(Calendar.YEAR, unitCount);
            } else if (unit.equals("LIFETIME")) {
              windowStart.set(Calendar.YEAR, -20);
            }
            long windowStartMillis = windowStart.getTime().getTime();
            long deliveries = SignalActivationInternal.numberOfActivationsSince(windowStartMillis,
              rule.getContentType());
            if (deliveries >= max) {
              insertActivation = false;
              continue;
            }
          } catch (JSONException e) {
            continue;
          }
        }
      }
      if (!insertActivation) { continue; }

      // check campaign freq cap
      freqCaps = getCampaignFrequencyCap();
      // The campaign caps limit how many distinct campaigns may deliver within the window. A
      // campaign already in the window always passes.
      if (freqCaps != null) {
        Log.i(TAG, "campaignFreqCaps: " + freqCaps);
        for (int i = 0; i < freqCaps.length(); i++) {
          try {
            JSONObject freqDict = freqCaps.getJSONObject(i);
            long max = freqDict.getInt("max");
            Integer unitCount = -1 * freqDict.getInt("unitCount");
            String unit = freqDict.getString("unit");
            Calendar windowStart = Calendar.getInstance();
            windowStart.setTime(new Date());
            if (unit.equals("SECOND")) {
              windowStart.add(Calendar.SECOND, unitCount);
            } else if (unit.equals("MINUTE")) {
              windowStart.add(Calendar.MINUTE, unitCount);
            } else if (unit.equals("HOUR")) {
              windowStart.add(Calendar.HOUR, unitCount);
            } else if (unit.equals("DAY")) {
              windowStart.add(Calendar.DAY_OF_MONTH, unitCount);
            } else if (unit.equals("MONTH")) {
              windowStart.add(Calendar.MONTH, unitCount);
            } else if (unit.equals("YEAR")) {
              windowStart.add(Calendar.YEAR, unitCount);
            } else if (unit.equals("LIFETIME")) {
              windowStart.set(Calendar.YEAR, -20);
            }
            long windowStartMillis = windowStart.getTime().getTime();
            List<Long> campaignsInWindow = SignalActivationInternal.campaignsSince(windowStartMillis);

            boolean isInList = false;
            // loop through campaigns and check if this item is in it
            for (Long campaignId : campaignsInWindow) {
              if (campaignId.equals(rule.getProgramParentId())) {
                isInList = true;
              }
            }
            // For example, with max 2 and two other campaigns already delivered in the window, a
            // rule from a third campaign is dropped.
            if (!isInList) {
              if (campaignsInWindow.size() >= max) {
                insertActivation = false;
                continue;
              }
            }

          } catch (JSONException e) {
            continue;
          }
        }
      }
      if (!insertActivation) { continue; }

      // check day caps
      JSONArray dayCaps = rule.dayCaps();
      // Day caps are time windows per weekday. The rule passes if any one of them holds the
      // current local day and minute.
      if (dayCaps != null && dayCaps.length() > 0) {
        boolean inCap = false;

        // get current time
        long currentTime = System.currentTimeMillis();

        Calendar cal = Calendar.getInstance();
        // Calendar.DAY_OF_WEEK counts Sunday as 1, while the cap days count Sunday as 0. That is
        // why day + 1 is compared.
        int currentDay = cal.get(Calendar.DAY_OF_WEEK);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        long midnight = cal.getTimeInMillis();
        long currentTimeInMins = currentTime - midnight;
        // The time is truncated to whole minutes since local midnight. For example, 14:30:59
        // becomes 870, so a cap with start 840 and stop 900 holds it. Both ends are inclusive.
        currentTimeInMins = Math.round(currentTimeInMins/(1000*60)); // milliseconds to minutes

        // check if in cap
        for (int i = 0; i < dayCaps.length(); i++) {
          try {
            JSONObject dayCap = dayCaps.getJSONObject(i);
            long start = dayCap.getLong("start");
            long stop = dayCap.getLong("stop");
            long day = dayCap.getLong("day");
            if (
              Long.valueOf(currentDay).equals(day + 1) // Sonic days map to Calender days like 'sun = 0, mon = 1, etc.'
              && currentTimeInMins >= start
              && currentTimeInMins <= stop
            ) {
              inCap = true;
            }
          } catch (JSONException e) {
            continue;
          }
        }

        if (!inCap) {
          insertActivation = false;
          continue;
        }
      }
      if (!insertActivation) { continue; }

      // check user tags, the rule is skipped only when every tag set fails
      JSONArray tagCaps = rule.userTags();
      // tagCaps is a list of tag sets. Inside a set every key must pass, and the rule is dropped
      // only when every set fails. An empty list filters nothing.
      if (tagCaps != null) {
        int failedTagSets = 0;
        for (int i = 0; i < tagCaps.length(); i++) {
          try {
            JSONObject tagDict = tagCaps.getJSONObject(i);
            Iterator<String> tagDictIterator = tagDict.keys();

            while (tagDictIterator.hasNext()) {
              String key = tagDictIterator.next();
              // A rule tag with a null value always passes. Otherwise the rule value is matched
              // against the user tag of the same key, which may be absent.
              boolean passes = tagDict.get(key) == null
                  || SignalActivationRule.ruleTagMatchesUserTag((String)tagDict.get(key), userTags.get(key));

              // with bluetooth on, audio proximity tags only pass once the code was heard for a while
              // without a recent bluetooth signal
              if (passes && isBluetoothEnabled() && rule.getHasBluetoothAndAudioUserTags()
                  && ((key.equals("beaconproximity") && tagDict.get(key).equals("a")) || (key.equals("proximity") && tagDict.get(key).equals("audio")))) {
                // With bluetooth on, an audio proximity tag on a rule that has both bluetooth and
                // audio tags also needs tta and timeSinceBluetooth to pass these limits. A value
                // of -1 for timeSinceBluetooth means never heard over bluetooth. Both are in ms.
                passes = tta > 3000 && (timeSinceBluetooth > 3000 || timeSinceBluetooth < 0);
              }

              if (!passes) {
                failedTagSets++;
                break;
              }
            }

          } catch (JSONException e) {
            continue;
          }
        }
        if (tagCaps.length() > 0 && tagCaps.length() == failedTagSets) {
          insertActivation = false;
          continue;
        }
      }
      if (!insertActivation) { continue; }
      // TTL in the fields is in seconds, and 0 or missing means no limit.
      long ttl = ruleFields.optLong("TTL");

      final SignalActivation clientActivation = new SignalActivation();
      clientActivation.setBeaconCode(rule.getBeaconCode());
      clientActivation.setProgramId(rule.getProgramId());
      clientActivation.setProgramParentId(rule.getProgramParentId());
      clientActivation.setContentId(rule.getContentId());
      clientActivation.setContentType(rule.getContentType());
      clientActivation.setStartDate(timestamp);
      // A list-view activation stays active for its TTL. For example, TTL 3600 ends it one hour
      // after start, and no TTL means it never ends. Any other activation ends the moment it
      // starts.
      if (rule.isListView()){
        if (ttl != 0) {
          // apply TTL
          clientActivation.setEndDate(timestamp + ttl*1000);
        }
        else {
          clientActivation.setEndDate(Long.MAX_VALUE);
        }
      }
      else {
        clientActivation.setEndDate(timestamp);
      }
      clientActivation.setSequenceNumber(rule.getSequenceNumber());
      clientActivation.setFieldsString(rule.getFieldsString());

      // step 4: see if the user has opted out
      if (!clientActivation.isListView() && userOptedOut) {
        // user opted out of this activation, don't do anything
        continue;
      }

      // skip content that already has an active activation
      if (SignalActivationInternal.numberOfActiveActivationsForContentId(clientActivation.getContentId())>0){
        // Content that already has an active activation is not delivered a second time.
        insertActivation = false;
      }

      // step 5: based on the activation, see if we're going to want to ask the client if we should
      // activate (implicitly determining whether or not we want to load content from the server)
      if (insertActivation) {

        // reset each time we get a new rule
        canActivateActivation = true;

        // ask the client if we should
        mMainHandler.post(new Runnable() {
          // This is asked on the main thread. canActivateActivation is reset to true before each
          // post, so a missing client or a null answer allows the activation.
          @Override
          public void run() {
            // A non-null answer is read through a second call, so the client sees the question
            // twice and must answer the same way both times.
            if (mActivationClient != null && mActivationClient.canActivateContent(SignalInternal.this, clientActivation) != null) {
              canActivateActivation = mActivationClient.canActivateContent(SignalInternal.this, clientActivation);
            }

            // This release must follow the write to canActivateActivation, because the waiting
            // thread reads it right away.
            triggerActivationsSemaphore.release();
          }
        });

        try {
          // This blocks the signal-heard thread until the client has answered. An interrupt goes
          // on with the current value.
          triggerActivationsSemaphore.acquire();
        } catch (InterruptedException e) {}

        insertActivation = canActivateActivation;
      }

      if (!insertActivation) {
        continue;
      }

      // store the activation and add it to the list of activations that will occur
      SignalActivationInternal.insertIntoDatabase(clientActivation);
      // Only activations that passed every check reach the database and the returned list.
      Log.v(TAG, "triggerActivations: activation to be triggered " + clientActivation.getId() + " TTL " + ttl + " currentTime " + timestamp / 1000);
      activations.add(clientActivation);
    }
    return activations;
  }

  public void onFileAvailable(String cacheKey, File file) {
    // Do nothing.
  }

  public void onFileFailed(String cacheKey, String contentKey, Exception e) {
    // Do nothing.
  }

  /**
   * Trigger any activations in the local queue for default content.
   */
  public void triggerDefaultActivation() {
    if (isDisabled()) {
      return;
    }

    // Get data
    String defaultContentType = getPreferences().getString("sonic.default_content_type", null);
    String defaultContentFields = getPreferences().getString("sonic.default_content_fields", null);
    final long defaultContentId = getPreferences().getLong("sonic.default_content_id", 0);
    // The default content is delivered at most once. The flag is set below, before the database
    // insert.
    boolean wasDefaultContentDelivered = getPreferences().getBoolean("sonic.was_default_content_delivered", false);

    // Check data
    if (defaultContentId == 0 || defaultContentType == null || defaultContentFields == null || wasDefaultContentDelivered) {
      return;
    }

    // get current time
    long timestamp = System.currentTimeMillis();

    // create the activation
    final SignalActivation activation = new SignalActivation();
    activation.setStartDate(timestamp);
    activation.setContentType(defaultContentType);
    activation.setContentId(defaultContentId);
    activation.setFieldsString(defaultContentFields);
    // The -1 ids mark this activation as default content, not tied to a beacon or program.
    activation.setBeaconCode(-1);
    activation.setSequenceNumber(-1);
    activation.setProgramId(-1);
    activation.setProgramParentId(-1);

    // get TTL
    long ttl = activation.getFieldsDictionary().optLong("TTL");

    // The end date follows the same TTL rules as a heard activation.
    if (activation.isListView()) {
      if (ttl != 0) {
        // apply TTL
        activation.setEndDate(timestamp + ttl*1000);
      } else {
        activation.setEndDate(Long.MAX_VALUE);
      }
    } else {
      activation.setEndDate(timestamp);
    }

    // step 4 see if the user has opted out
    if (!activation.isListView() && isUserOptedOut()) {
      // user opted out of this activation, don't do anything
      return;
    }
    boolean canActivate = true;

    // ask the client (if we have one) if we should
    if (mActivationClient != null)
      if(mActivationClient.canActivateContent(SignalInternal.this, activation)!=null) {
        // A non-null answer is read through a second call, so the client is asked twice.
        canActivate = mActivationClient.canActivateContent(SignalInternal.this, activation);
      }

    if (!canActivate) {
      return;
    }

    // The delivered flag is committed before the insert. If the content is already active, the
    // default is still marked as delivered.
    SharedPreferences.Editor edit = getPreferences().edit();
    edit.putBoolean("sonic.was_default_content_delivered", true);
    edit.commit();

    // Add activation on the signal heard thread.
    mSignalHeardHandler.post(new Runnable() {
      @Override
      public void run() {
        // The duplicate check and the insert run on the signal-heard thread, in order with the
        // other activation writes.
        if (SignalActivationInternal.numberOfActiveActivationsForContentId(activation.getContentId())>0){
          return;
        }
        SignalActivationInternal.insertIntoDatabase(activation);
        final ArrayList<SignalActivation> activations = new ArrayList<>();
        activations.add(activation);
        mMainHandler.post(new Runnable() {
          @Override
          public void run() {

            // push the activation event
            pushEvent(SignalEvent.createActivation(Signal.get().getSonicAnalyticsInfo(), activation.getBeaconCode(), activation.getProgramId(), activation.getContentId()));

            if (mClient != null)
              mClient.didReceiveActivations(SignalInternal.this, activations);

            // broadcast, which even if client didn't lead to a callback of some sort
            getContext().sendBroadcast(SignalIntent.createActivationsReceivedIntent(getContext(), activations));

          }
        });
      }
    });

  }

  /**
   * Will push event onto the queue.
   *
   * @param event
   */
  public void pushEvent(SignalEvent event) {

    // Events are written on the signal-heard thread, which orders the database writes after the
    // activation work queued before them.
    mSignalHeardHandler.post(new Runnable() {
      @Override
      public void run() {

        long numberOfPendingEvents = 0;

        try {

          DatabaseHelper database = DatabaseHelper.get();
          if (database == null)
            return;

          database.getEventDao().create(event);

          numberOfPendingEvents = database.getEventDao().countOf();

        } catch (Exception e) {
          Log.d(TAG, "Failed to save event", e);
        } finally {
          DatabaseHelper.release();
        }

        Log.v(TAG, "pendingEvents now "+numberOfPendingEvents);

        // we're going to limit the pending events to #{MAX_PENDING_EVENTS} of them
        if (numberOfPendingEvents > MAX_PENDING_EVENTS) {
          // Trimming starts only above 12500 stored events, and it is skipped while a send is in
          // flight.
          trimPendingEvents();
        }
      }
    });

  }

  /**
   * User-Action can add many actions for an activation and can put logic related to it. This
   * method is to make life easy for client to send back the event associated with user action.
   *
   * @param activation The activation for which it needs to send the notification
   * @param action Action taken by the user for an activation.
   */
  @Override
  public void userActionOnContent(SignalActivation activation, Signal.SignalUserActionType action) {
    pushEvent(SignalEvent.createUserAction(Signal.get().getSonicAnalyticsInfo(),
      activation.getBeaconCode(),
      activation.getProgramId(),
      activation.getContentId(),
      action.toString())
    );
  }

  /**
   *  Pushes a custom event for a given piece of content.  The activation may be null, in which
   *  case the event carries no activation data.
   *
   *  @param activation that has the custom action.
   *  @param action developer string for the action.
   */
  @Override
  public void customActionOnContent(SignalActivation activation, String action)
  {
    // A null or empty action sends nothing. A null activation sends beacon, program and content
    // ids of 0.
    if (action == null || action.isEmpty()) {
      return;
    }

    long beaconCode = 0;
    long programId = 0;
    long contentId = 0;

    if (activation != null)  {
      beaconCode = activation.getBeaconCode();
      programId = activation.getProgramId();
      contentId = activation.getContentId();
    }

    pushEvent(SignalEvent.createCustomAction(Signal.get().getSonicAnalyticsInfo(), beaconCode, programId, contentId, action));
  }


  /**
   * Updates data about the user, which extends and by configuration overrides existing data
   *
   * @param data
   */
  @Override
  public void updateUserData(Map<String, String> data) {
    if (data == null) {
      return;
    }

    // Only one user data update runs at a time. Calls made while one is running are dropped, not
    // queued.
    if (mUserDataTask != null) {
      return;
    }

    if (data.keySet().size() == 0) {
      return;
    }

    mUserDataTask = new UserDataTask(getContext(), data, this);
  }

  //-------------------------
  //  Transmitting
  //-------------------------

  /**
   * Sends the pending events, unless a send is already running.
   */
  private void flushEvents() {
    // This is called from the timer thread and the signal-heard thread. Only one send task runs at
    // a time.
    try {
      if (!isRegistered()) {
        Log.v(TAG, "Device is not registered, can not flush events");
        return;
      }

      if (mSendEventsTask != null) {
        Log.v(TAG, "Already in the middle of an events flush");
        return;
      }

      synchronized (this) {

        // The in-flight check is repeated under the lock, so two threads cannot both start a send.
        if (mSendEventsTask != null)
          return;

        List<SignalEvent> events = getPendingEvents();

        if (events.isEmpty())
          return;

        // we only send at most #{MAX_EVENTS_SENT} at once
        if (events.size() > MAX_EVENTS_SENT) {
          Log.v(TAG, "Sending Events - available " + events.size() + " but limiting to " + MAX_EVENTS_SENT);
          // At most 250 events go in each send. For example, 600 pending events go out as 250, 250
          // and 100 over later ticks.
          events = events.subList(0, MAX_EVENTS_SENT);
        }

        Log.v(TAG, "Sending Events - Number: " + events.size());

        mSendEventsTask = new SendEventsTask(getContext(), this, events);
      }

    } catch (Exception e) {
      Log.d(TAG, "Failed to flush events", e);
    }

  }

  private List<SignalEvent> getPendingEvents() {
    List<SignalEvent> events = null;

    try {

      DatabaseHelper database = DatabaseHelper.get();
      if (database == null)
        return Collections.emptyList();

      QueryBuilder<SignalEvent, Long> eventQueryBuilder = database.getEventDao().queryBuilder();
      Where<SignalEvent, Long> eventWhere = eventQueryBuilder.where();
      eventWhere.isNull("sentAt");

      events = database.getEventDao().query(eventQueryBuilder.prepare());

    } catch (Exception e) {
      Log.d(TAG, "Failed to retrieve pending events", e);
      events = new ArrayList<>(0);
    } finally {
      DatabaseHelper.release();
    }
    return events;
  }

  private void trimPendingEvents() {
    try {

      if (mSendEventsTask != null) {
        Log.v(TAG, "Already in the middle of an events flush");
        return;
      }

      synchronized (this) {

        if (mSendEventsTask != null)
          return;

        try {

          DatabaseHelper database = DatabaseHelper.get();
          if (database == null)
            return;

          QueryBuilder<SignalEvent, Long> eventQueryBuilder = database.getEventDao().queryBuilder();
          Where<SignalEvent, Long> eventWhere = eventQueryBuilder.where();

          // Pending events are sorted oldest first, so the oldest ones are deleted first.
          eventQueryBuilder.orderBy("timestamp", true);
          eventWhere.isNull("sentAt");

          Dao<SignalEvent, Long> eventDao = database.getEventDao();
          List<SignalEvent> events = eventDao.query(eventQueryBuilder.prepare());

          int eventCount = events.size();

          // A count below the maximum needs no trim, for example after a send has already deleted
          // events.
          if (eventCount < MAX_PENDING_EVENTS)
            return;

          // keep the newest half of the maximum, delete the oldest rest
          int keepCount = MAX_PENDING_EVENTS / 2;
          // The newest 6250 pending events are kept. For example, 12501 pending events lose the
          // 6251 oldest.
          Log.v(TAG, "Trimming pendingEvents from " + eventCount + " to " + keepCount);

          for (int i = 0; i < eventCount - keepCount; i++) {

            // delete the event
            eventDao.delete(events.get(i));
          }


        } catch (Exception e) {
          Log.d(TAG, "Failed to update event (delete it)", e);
        } finally {
          DatabaseHelper.release();
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  //-------------------------
  //  Activation Handling
  //-------------------------

  @Override
  public List<SignalActivation> getAllActiveActivations()
  {
    return SignalActivationInternal.activeActivations();
  }

  @Override
  public String getDeviceId(Context context) {
    OpenUDID.syncContext(context);
    return OpenUDID.getOpenUDIDInContext();
  }

  public void createUnlicensedNotification() {
    String url = "http://www.beacon-sdk.example/#I_AINT_GOT_NO_LICENSE";
    Intent licenseIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    PendingIntent pi = PendingIntent.getActivity(getContext(), 87654321, licenseIntent, PendingIntent.FLAG_UPDATE_CURRENT);

    NotificationManager notificationManager = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);

    NotificationCompat.Builder mNotifyBuilder = new NotificationCompat.Builder(mContext)
        .setSmallIcon(17301642)
        .setContentTitle("You are currently using a demo/trial version of the Sonic Notify SDK, which is not licensed for commercial deployment")
        .setContentIntent(pi);

    notificationManager.cancel(87654321);
    notificationManager.notify(87654321, mNotifyBuilder.build());

    String msg = "You are currently using a demo/trial version of the Sonic Notify SDK, which is not licensed for commercial deployment";
    Toast.makeText(getContext(), msg, Toast.LENGTH_LONG).show();
  }

  private Location getLastKnownLocation() {

    if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(getContext()) == ConnectionResult.SUCCESS) {
      return getLastKnownLocationWithGooglePlay();
    } else {
      return getLastKnownLocationNonGooglePlay();
    }
  }

  public Location getLastKnownLocationWithGooglePlay() {
    if (mGoogleApiClient != null) {
      return LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
    } else {
      return getLastKnownLocationNonGooglePlay();
    }
  }

  private Location getLastKnownLocationNonGooglePlay() {
    Location location = null;
    List<String> providers = mLocationManager.getProviders(true);
    try {
      // Enabled providers are tried from the last to the first, and the first non-null fix wins.
      for (int i = providers.size() - 1; i >= 0; i--) {
        location = mLocationManager.getLastKnownLocation(providers.get(i));
        if (location != null) {
          break;
        }
      }
      return location;
    } catch (SecurityException ex) {
      return null;
    }
  }

  public void updateConfigActivationRules() {
  }

  public void updateConfigLocation(float reloadConfigDistance) {

    mReloadConfigDistance = reloadConfigDistance;
  }


  //-------------------------
  //  Client Callbacks
  //-------------------------

  public void didUpdateConfiguration(boolean succeeded) {

    // trigger any defaults
    triggerDefaultActivation();

    if (mClient != null) {
      mClient.didUpdateConfiguration(succeeded);
    }
  }

  public void didUpdateUserData(boolean succeeded) {
    if (mClient != null) {
      mClient.didUpdateUserData(succeeded);
    }
  }

  //-------------------------
  //  Internal
  //-------------------------

  /**
   * Central location for updating the sdk state.  This method should be called anytime a state
   * changes that would change the SdkStatus.
   */
  public void updateSdkState()
  {
    // grab the current state
    SignalSdkStatus currentStatus = getStatus();

    // generate or updated state
    SignalSdkStatus updatedStatus;
    if (isDisabled()) {
      updatedStatus = SignalSdkStatus.DISABLED;
    }
    else if (developerMode()) {
      updatedStatus = SignalSdkStatus.TRIAL;
    }
    else {
      updatedStatus = SignalSdkStatus.ENABLED;
    }

    // save it to our preferences
    // NOTE: we must do this before the delegate methods, so that our state is properly mirrored
    SharedPreferences.Editor edit = getPreferences().edit();
    // The status is stored by its enum ordinal, so the order of SignalSdkStatus must not change.
    // getStatus reads the same key.
    edit.putInt("sonc.sdk_status", updatedStatus.ordinal());
    edit.commit();

    // updated state differs
    if (updatedStatus != currentStatus && mClient != null) {
      mClient.didStatusChange(updatedStatus);
    }

  }

  // -------------------------
  //   GeoCallbacks
  // -------------------------

  public class ClosestLocationComparator implements Comparator<SignalLocation> {

    public int compare(SignalLocation lhS, SignalLocation rhS) {
      return (int) (lhS.distanceTo(mGeoCurrentLocation) - rhS.distanceTo(mGeoCurrentLocation));
    }
  }


  /**
   * @return the current status of the sdk.
   */
  @Override
  public SignalSdkStatus getStatus()
  {
    int status = getPreferences().getInt("sonc.sdk_status", SignalSdkStatus.NOT_INITIALIZED.ordinal());
    // The stored ordinal is mapped back to the enum. When nothing is stored, the result is
    // NOT_INITIALIZED.
    return SignalSdkStatus.values()[status];
  }


  /**
   * @return the advertising identifier, as this may be disabled, depending on the internal SDK
   * settings.
   */
  private String getAdvertisingIdentifier()
  {
    // check to see that feature flag (or user optout flag) is on
    if (!isAdvertisingIdentifierEnabled()) {
      return "";
    }

    return advertisingIdentifier;
  }


  @Override
  public SignalAnalyticsInfo getSonicAnalyticsInfo() {
    return new SignalAnalyticsInfo(
      getApplicationGuid(),
      getDeviceId(mContext),
      getCurrentLocation() != null ? Double.valueOf(getCurrentLocation().getLatitude()) : null,
      getCurrentLocation() != null ? Double.valueOf(getCurrentLocation().getLongitude()) : null,
      mForeground,
      getAdvertisingIdentifier(),
    getCustomerIdentifier());
  }

  @Override
  public void setCustomerIdentifier(String customerIdentifier) {
    SharedPreferences.Editor edit = getPreferences().edit();
    edit.putString("sonic.customer_identifier", customerIdentifier);
    edit.commit();
  }

  @Override
  public void setGcmSenderId(String gcmSenderId) {
    this.gcmSenderId = gcmSenderId;
  }

  @Override
  public String getGcmSenderId() {
    return this.gcmSenderId;
  }

  private String getRegistrationId() {

    if (mContext == null) {
      return "";
    }

    String registrationId = getPreferences().getString("sonic.registration_identifier", "");

    if (registrationId.isEmpty()) {
      return "";
    }

    // The token is valid only for the app version it was saved with. The default of
    // Integer.MIN_VALUE never equals a real version code.
    int registrationVersion = getPreferences().getInt("sonic.registration_version", Integer.MIN_VALUE);

    if (registrationVersion != getAppVersion(mContext)) {
      return "";
    }

    // All is well, return the registration id.
    return registrationId;
  }

  public void registerInBackground() {
    Context context = getContext();

    if (context == null) {
      return;
    }

    if (gcmSenderId == null || gcmSenderId.isEmpty()) {
      return; // Exit (There is no valid gcm sender id)
    }

    // The token is fetched off the main thread because getToken blocks. A failure or an empty
    // token saves nothing, so the next connection tries again.
    new AsyncTask<Void, Void, String>() {
      @Override
      protected String doInBackground(Void... voids) {
        String token = "";
        try {
          InstanceID instanceID = InstanceID.getInstance(context);
          token = instanceID.getToken(gcmSenderId, "GCM", null);
        } catch (Exception ex) {
          // no token, we'll try again on the next connection
        }
        return token;
      }

      @Override
      protected void onPostExecute(String token) {

        if (token == null || token.isEmpty()) {
          return;
        }

        // Send the registration id as a SonicEvent
        pushEvent(SignalEvent.createDeviceToken(Signal.get().getSonicAnalyticsInfo(), "GCM", token));

        // The flush is posted to the same handler as the event insert, so it runs after the token
        // event has been stored.
        mSignalHeardHandler.post(new Runnable() {
          @Override
          public void run() {
            // send the token right away
            flushEvents();
          }
        });

        int appVersion = getAppVersion(mContext);

        SharedPreferences.Editor edit = getPreferences().edit();
        edit.putString("sonic.registration_identifier", token);
        // The app version is saved with the token so that a later version fetches a new one.
        edit.putInt("sonic.registration_version", appVersion);

        edit.apply();
      }
    }.execute(null, null, null);
  }

  /**
   * @return Application's version code from the {@code PackageManager}.
   */
  private static int getAppVersion(Context context) {
    try {
      PackageInfo packageInfo = context.getPackageManager()
          .getPackageInfo(context.getPackageName(), 0);
      return packageInfo.versionCode;
    } catch (PackageManager.NameNotFoundException e) {
      throw new RuntimeException("Could not get package name: " + e);
    }
  }

  @Override
  public void clear() {
    this.mSignalHeardCodeHistory.clear();
    this.mCodeActivationHistory.clear();
  }

  /**
   * @return {@code true} if advertising id is enabled.
   */
  @Override
  public boolean isAdvertisingIdentifierEnabled() {
    return !getPreferences().getBoolean("sonic.force_disable_advertising_id", false);
  }

  @Override
  public boolean isUserOptedOut() {
    return getPreferences().getBoolean("sonic.opt_out", false);

  }

  @Override
  public boolean isOn() {
    return getListeningMode();
  }

  /**
   * @return the customer identifier, or an empty string if none was set.
   */
  @Override
  public String getCustomerIdentifier() {
    return getPreferences().getString("sonic.customer_identifier", "");

  }

  /**
   * @return the customer tags stored in the preferences; empty if none are stored or they can't
   * be parsed.
   */
  public Map<String, String> getCustomerTags() {

    // The tags are stored as a JSON object string. A missing, empty or unparsable value gives an
    // empty map.
    String customerTags = getPreferences().getString("sonic.customer_tags", "");

    // don't even bother parsing
    if (customerTags == null || customerTags.length() <= 0) {
      return new HashMap<>();
    }

    Map<String, String> results = new HashMap<>();

    try {
      JSONObject tagsJson = new JSONObject(customerTags);

      Iterator<String> tagDictIterator = tagsJson.keys();

      while (tagDictIterator.hasNext()) {
        String key = tagDictIterator.next();
        results.put(key, tagsJson.getString(key));
      }

      return results;
    } catch (Exception e) {
    }
    return new HashMap<>();
  }

  /**
   * @return whether start() was called more recently than stop().
   */
  public boolean getListeningMode() {
    return getPreferences().getBoolean("sonic.start_called", false);
  }

  /**
   *
   * @param listeningMode
   */
  private void setListeningMode(boolean listeningMode) {

    SharedPreferences.Editor edit = getPreferences().edit();
    edit.putBoolean("sonic.start_called", listeningMode);
    edit.commit();
  }

  /**
   * Flag to temporarily remove geoFence initiation when permission request is in progress
   */
  private boolean isRequestingPermission = false;

  @Override
  public void requestPermissions(final Activity activity, final String permissionString) {

    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
      return;
    }

    if (!isRequestingPermission && activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
        || ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO)
        != PackageManager.PERMISSION_GRANTED) {
      isRequestingPermission = true;
      // Should we show an explanation?
      if (permissionString != null && !permissionString.isEmpty()) {
        // Show an explanation to the user *asynchronously* -- don't block
        // this thread waiting for the user's response! After the user
        // sees the explanation, try again to request the permission.

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Location and Audio Permission");
        builder.setCancelable(false);
        builder.setMessage(permissionString);
        builder.setPositiveButton("Yes",
            new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int id) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                  activity.requestPermissions(new String[]{
                      Manifest.permission.ACCESS_FINE_LOCATION,
                      Manifest.permission.RECORD_AUDIO
                  }, 1);
                }
              }
            });
        builder.setNegativeButton("No",
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialogInterface, int id) {
                dialogInterface.dismiss();
              }
            });

        AlertDialog alert = builder.create();
        alert.show();

      } else {

        activity.requestPermissions(new String[]{
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.RECORD_AUDIO
        }, 1);
      }
    }
  }

  @Override
  public void requestFineLocationPermission(final Activity activity, final String permissionString) {

    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
      return;
    }

    if (!isRequestingPermission
        && activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
      isRequestingPermission = true;

      // Should we show an explanation?
      if (permissionString != null && !permissionString.isEmpty()) {

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Location Permission");
        builder.setCancelable(false);
        builder.setMessage(permissionString);
        builder.setPositiveButton("Yes",
            new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int id) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                  activity.requestPermissions(new String[]{
                      Manifest.permission.ACCESS_FINE_LOCATION
                  }, 1);
                }
              }
            });
        builder.setNegativeButton("No",
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialogInterface, int id) {
                dialogInterface.dismiss();
              }
            });

        AlertDialog alert = builder.create();
        alert.show();

      } else {

        activity.requestPermissions(new String[]{
            Manifest.permission.ACCESS_FINE_LOCATION
        }, 1);
      }
    }
  }

  @Override
  public void requestAudioPermission(final Activity activity, final String permissionString) {

    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
      return;
    }

    if (!isRequestingPermission
        && activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
      isRequestingPermission = true;

      // Should we show an explanation?
      if (permissionString != null && !permissionString.isEmpty()) {

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Audio Permission");
        builder.setCancelable(false);
        builder.setMessage(permissionString);
        builder.setPositiveButton("Yes",
            new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int id) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                  activity.requestPermissions(new String[]{
                      Manifest.permission.RECORD_AUDIO
                  }, 1);
                }
              }
            });
        builder.setNegativeButton("No",
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialogInterface, int id) {
                dialogInterface.dismiss();
              }
            });

        AlertDialog alert = builder.create();
        alert.show();

      } else {

        activity.requestPermissions(new String[]{
            Manifest.permission.RECORD_AUDIO
        }, 1);
      }
    }
  }

  @Override
  public void onRequestPermissionsResult(final Activity activity, int requestCode, String permissions[], int[] grantResults) {
    // A result is handled only if one of this class's own requests is pending. The flag is cleared
    // so that another request can be made.
    if (getContext() == null || !isRequestingPermission) {
      return;
    }

    isRequestingPermission = false; // reset flag

    for(int i = 0; i < permissions.length; i++) {
      String permission = permissions[i];
      int grantResult = grantResults[i];

      if(permission.equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
        if (grantResult == PackageManager.PERMISSION_GRANTED) {
          configureLocation();
          initializeDevice();
        }

      } else if (permission.equals(Manifest.permission.RECORD_AUDIO)) {
        // Granted audio restarts listening only if start() was called more recently than stop().
        if (grantResult == PackageManager.PERMISSION_GRANTED) {
          // start listening again if start() was called
          if(getListeningMode()) {
            getContext().startService(new SignalIntent("com.aldavio.sdk.ACTION_START_LISTENING", null, getContext(), mCoreServiceClass));
          }
        }
      }
    }
  }
}
