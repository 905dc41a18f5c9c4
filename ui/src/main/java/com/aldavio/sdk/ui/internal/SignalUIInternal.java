/*
 * Shows proximity activations to the user: cards as dialogs over the current activity, URL content
 * in a web view or through an external intent, and, when the app is in the background, status-bar
 * notifications or alarms for delayed cards. A lazily created singleton registers itself as
 * Signal's activation client in initialize. After that, didReceiveActivations routes each
 * activation, canActivateContent filters them, and didExpandCard and didCloseCard keep the card
 * state current. The card state fields are shared by all these paths, and onActivityResume shows a
 * pending card again. Notification intents carry the activation as string extras, which
 * processIntent turns back into an activation once per intent on resume.
 */
package com.aldavio.sdk.ui.internal;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.aldavio.sdk.core.Signal;
import com.aldavio.sdk.core.SignalActivationClient;
import com.aldavio.sdk.core.SignalCache;
import com.aldavio.sdk.core.SignalIntent;
import com.aldavio.sdk.core.internal.SignalInternal;
import com.aldavio.sdk.core.internal.cache.SignalCacheInternal;
import com.aldavio.sdk.core.internal.util.Log;
import com.aldavio.sdk.core.objects.SignalActivation;
import com.aldavio.sdk.core.objects.SignalActivationRule;
import com.aldavio.sdk.ui.SignalUI;
import com.aldavio.sdk.ui.SignalUIActivityClient;
import com.aldavio.sdk.ui.SignalUIClient;
import com.aldavio.sdk.ui.activities.SignalContentNavigatorActivity;
import com.aldavio.sdk.ui.activities.SignalContentWebViewActivity;
import com.aldavio.sdk.ui.views.SignalProximityCardDialog;

import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements SignalActivationClient so that initialize can hand this instance to Signal as its
 * activation client.
 */
public class SignalUIInternal extends SignalUI implements SignalActivationClient{
	private static final String TAG = "SonicUIInternal";
	/**
	 * The single shared instance, created on the first getInternal call.
	 */
	private static SignalUIInternal gInstance = null;
	
	/**
	 * Double-checked creation: the outer null test skips the lock once the instance exists, and
	 * the inner test stops two threads that both saw null from each creating an instance.
	 */
	public static final SignalUIInternal getInternal() {
		if (gInstance == null) {
			synchronized (SignalUIInternal.class) {
				if (gInstance == null) {
					gInstance = new SignalUIInternal();
				}
			}
		}
		
		return gInstance;
	}
	
	protected SignalUIInternal() {}
	
	private Context mContext;
	private SignalResources mResources;
	private SignalUIClient mClient;
	/**
	 * The card shown or waiting to be shown. showCardContent sets it and didCloseCard clears it;
	 * canActivateContent compares content ids against it to block reshowing or overwriting.
	 */
	private SignalActivation activeCardContent = null;
	private boolean mInitialized = false;
	/**
	 * True from didExpandCard until didCloseCard; while it is set, no new card dialog opens and
	 * card activations are refused.
	 */
	private boolean isExpanded=false;
	/**
	 * Set once showCardContent accepts a card; with mCardActivity it lets a repeat of the same
	 * card in the same activity be ignored.
	 */
	private boolean isCardOpen=false;
	/**
	 * The activity that hosts mCardDialog; an existing dialog is dismissed only when a new card is
	 * shown in this same activity.
	 */
	private Activity mCardActivity=null;
	private SignalProximityCardDialog mCardDialog = null;
	private SharedPreferences mPrefs;
	
	/**
	 * Fixed id for immediate notifications, so each new one replaces the last and onActivityResume
	 * can cancel it; delayed ones use a time-based id instead.
	 */
	private static final int NOTIFICATION_ID = 12345678;
	/**
	 * Drawable name looked up through SignalResources when the client supplies no icon id.
	 */
	private static final String DRAWABLE_NOTIFICATION_ICON = "signal_notification_icon";
	
	@Override
	public synchronized boolean initialize(Context context, SignalUIClient client, Class<?> resourceClass) {
		// A context counts as the same if it equals the stored one or its application context
		// does, since an activity is stored as its application context below; a match with the
		// same client and resource class returns early without rebuilding or re-registering.
		if (this.mContext != null && context != null &&
				(this.mContext.equals(context) || this.mContext.equals(context.getApplicationContext())) && 
				this.mClient != null && 
				this.mClient.equals(client) && 
				this.mResources != null &&
				this.mResources.getResourceClazz().equals(resourceClass)) { // Check to see if we're already initialized
			return true;
		}
		
		if (context == null) {
			Log.w(TAG, "Signal UI initialize was called with a null context");
			return false;
		}
		
		mResources = new SignalResources(resourceClass);
		
		// An activity is swapped for its application context so the singleton doesn't keep a
		// reference to a single screen; other contexts are kept as given.
		if (context instanceof Activity)
			this.mContext = context.getApplicationContext();
		else
			this.mContext = context;
		
		this.mClient = client;
		
		// Saving the resource class name lets initializeOrphaned rebuild mResources later; this
		// must follow the mContext assignment because getPreferences needs a context.
		SharedPreferences.Editor ed = getPreferences().edit();
		ed.putString("sonic.client.resourceClass", resourceClass.getName());
		ed.commit();
		
		
		// Registering last means Signal only delivers activations once context, client and
		// resources are in place.
		Signal.get().setActivationClient(this);
		mInitialized = true;
		
		return true;
	}

	/**
	 * Opens a card dialog over Signal's current activity. A card with the same content id already
	 * open in the same activity is ignored, and nothing opens while a card is expanded. Otherwise
	 * the client may replace the fields, the activation becomes activeCardContent, and any dialog
	 * already in this activity is dismissed before the new one is built. Non-card content types
	 * are ignored.
	 */
	public void showCardContent(SignalActivation activation) {
		if ("CARD_CONTENT".equals(activation.getContentType())) {
			Activity activity=Signal.get().getActivity();
			if (isCardOpen) {
				if (activeCardContent != null && activation.getContentId() == activeCardContent.getContentId()) {
					// the same card is already open in this activity
					if (mCardActivity != null && mCardActivity.equals(activity)) { 
						return;
					}
				}
			}
			// a card is already expanded, don't open a second dialog
			if (isExpanded) {
				return;
			}
			isCardOpen=true;
			if (mClient != null) {
				// decorateCard may return replacement fields; a null result keeps the original
				// ones.
				JSONObject customDecorations = mClient.decorateCard(activation.getFieldsDictionary());
				if (customDecorations != null) activation.setFieldsDictionary(customDecorations);
			}
			this.activeCardContent = activation;
			
			// Dismissing first keeps at most one dialog per activity; a dialog belonging to
			// another activity is not dismissed here.
			if (mCardDialog != null && mCardActivity != null && mCardActivity.equals(activity)) {
				mCardDialog.dismiss();
				mCardDialog = null;
			}
			
			if (activity != null) {
				mCardActivity=activity;
				mCardDialog = new SignalProximityCardDialog(activity, activation);
			}
			else {
				// With no activity no dialog is built, but activeCardContent stays set, so
				// onActivityResume calls back here to show it in the next activity.
				mCardActivity=null;
				mCardDialog=null;
			}

		}
	}
	
	
	
	
    /**
     * Acts only on URL_CONTENT; a null context or any other content type does nothing.
     */
    @Override
    public void showContent(Context context, SignalActivation content) {
        if (context == null) {
            return;
        }
        if ("URL_CONTENT".equals(content.getContentType())) 
        {                    
        	String strUrl = content.getField("URL");
                    String scheme = strUrl == null ? null : Uri.parse(strUrl).getScheme();
                    boolean bExternal = false;                  

                    // Check if the specified URL is an external URL, instead of a web
                    // page. One without a scheme is left to the web view.
                    if (scheme != null && (scheme.toLowerCase().equals("http") == false)
                            && (scheme.toLowerCase().equals("https") == false)) {
                        bExternal = true;
                    }
                    // Engagement is reported before either launch, so it is recorded whichever way
                    // the URL opens.
                    Signal.get().engagedContent(content);
                    // If the content is an external url opens it via android
                    // intents, otherwise just open it in
                    // the built in web browser.
                    if (bExternal) {
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(strUrl));
                        context.startActivity(i);
                    } else {
                        Intent intent = new SignalIntent(context, SignalContentWebViewActivity.class);
                        // With CLEAR_TOP, an existing web view activity in the task is brought
                        // forward and the activities above it are closed, instead of a second one
                        // being stacked.
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        // The whole activation travels as an extra, which the web view activity
                        // reads back under this key.
                        intent.putExtra("com.aldavio.sdk.EXTRA_CONTENT", content);
                        context.startActivity(intent);
            }
        }
    }

	/**
	 * Starts the content navigator screen with an explicit intent and no extras.
	 */
	@Override
	public void showContentNavigator(Context context) {
		context.startActivity(new Intent(context, SignalContentNavigatorActivity.class));
	}
	
	public boolean isInitialized() {
		return mInitialized;
	}

	/**
	 * getPreferences and the notification code go through this method, so they work before
	 * initialize has run.
	 */
	public Context getContext() {
		// Fall back on sonic's context as sonic may get initialized before the ui is
		// initialized.
		return mContext != null ? mContext : Signal.get().getContext();
	}

	@Override
	public SignalUIClient getClient() {
		return mClient;
	}

	public SignalResources getResources() {
		return mResources;
	}

	/**
	 * do not call. this is for resurrecting sonic's ui when sonic is restarted,
	 * but the ui isn't completely initialized
	 */
	public void initializeOrphaned(Context context) {
		// Uses the same context rule as initialize; mClient is not restored here.
		if (context instanceof Activity)
			this.mContext = context.getApplicationContext();
		else
			this.mContext = context;

		// Rebuilds resources from the class name saved by initialize. If no name was saved or the
		// class can't be loaded, the exception is printed and mResources keeps its previous value.
		try {
			this.mResources = new SignalResources(Class.forName(getPreferences().getString("sonic.client.resourceClass", null)));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Created once under a lock. The file is private to the app and named after the package, e.g.
	 * "com.example.app.sonic.prefs.ui".
	 */
	public SharedPreferences getPreferences() {
		if (mPrefs == null) {
			synchronized (this) {
				if (mPrefs == null) {
					mPrefs = getContext().getSharedPreferences(getContext().getPackageName() + "." + "sonic.prefs.ui", Context.MODE_PRIVATE);
				}
			}
		}

		return mPrefs;
	}

	/**
	 * Decides whether an activation may be shown. The client, then the current activity if it is a
	 * SignalUIActivityClient, can veto by returning false; null means no opinion. Cards face
	 * further checks against the card state and the cache.
	 */
	public Boolean canActivateContent(Signal sonic, SignalActivation content) {
		// If the client refuses the activation, don't show it.
		if (mClient != null) {
			Boolean canUse = mClient.canActivateContent(content);
			if (canUse != null && !canUse) {
				return false;
			}
		}

		// Check to see if our context has a client
		if (Signal.get().getActivity() != null && Signal.get().getActivity() instanceof SignalUIActivityClient) {
			// Ask our delegate what to do
			Boolean canUse = ((SignalUIActivityClient) Signal.get().getActivity()).canActivate(this, content);
			// If the delegate has returned false then do not show this custom
			// content
			if (canUse != null && !canUse) {
				return false;
			}
		}
		
        // Card-only checks. Non-card content that survives the vetoes above is always allowed.
        if (content.getContentType().equals("CARD_CONTENT")) {
            // this would only happen if an activation is created, put into a non-removable queue, the card is shown, then possibly scheduled again, etc etc
            if (isExpanded) {
                return false;
            }
            // With no active card, the card passes without a cache check. The same content id is
            // refused, and a different card is refused unless the active card's OVERWRITE field is
            // true; optBoolean gives false when the field is missing.
            if (activeCardContent == null) {
                // we don't have an active card, so we're fine
                return true;
            } else if (activeCardContent.getContentId() == content.getContentId()) {
                // the user is already viewing this card, better not reshow it
                return false;
            } else if (activeCardContent != null && !activeCardContent.getFieldsDictionary().optBoolean("OVERWRITE")) {
                // it's not the same card, but the current active card doesn't want
                // to be overwritten
                return false;
            }
            JSONObject fieldsDic = content.getFieldsDictionary();
            
            try {
                // optString with a null fallback returns null when PICTURE is absent, which skips
                // the cache check. An uncached file starts a download and the card is refused
                // until the file is cached.
                String path = fieldsDic.optString("PICTURE", null);
                if (path != null && !SignalCacheInternal.getInternal().cacheFileExists(path)) {
                    // come back to us later when you actually have this file
                    SignalCacheInternal.getInternal().getCacheFile(path, null);
                    return false;
                }
                // getString throws JSONException when URL is absent; the empty catch below then
                // lets the card pass with only its PICTURE checked.
                String url = fieldsDic.getString("URL");
                if (url != null && !SignalCacheInternal.getInternal().cacheFileExists(url)) {
                    SignalCacheInternal.getInternal().getCacheFile(url, null);
                    return false;
                }
            } catch (JSONException ignored) {
            }
        }

		return true;
	}

	/**
	 * On each resume this clears the immediate notification, shows the active card again in the
	 * new activity, handles a Signal intent that launched the activity, then shows URL content
	 * that arrived while no activity existed.
	 */
	public void onActivityResume(Signal sonic, Activity activity) {
		if (getContext() != null) {
			((NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
		}
		
		// showCardContent returns early for this card if it is already open in the same activity,
		// so resuming the same screen doesn't stack dialogs.
		if (activeCardContent != null) {
			showCardContent(activeCardContent);
		}
		
		processIntent(activity.getIntent());
		
		// autoEngageContent holds AUTO_ENGAGE URL content received with no activity; clearing it
		// after showing makes it open only once.
		if (autoEngageContent != null) {
			showContent(Signal.get().getActivity(), autoEngageContent);
			autoEngageContent = null;
		}
	}

	public void onActivityPause(Signal sonic, Activity activity) {
		
	}

	/**
	 * Boolean.parseBoolean gives true only for "true" in any letter case, so any other present
	 * value is false and a missing field gives the default.
	 */
	private boolean getFieldValue(SignalActivation content, String fieldName, boolean defaultValue) {
        if (content.getField(fieldName)!=null) {
            return Boolean.parseBoolean(content.getField(fieldName));
        }else {
                return defaultValue;
        }
	}
	
	public Activity getActivity() {
		return Signal.get().getActivity();
	}
	
	/**
	 * Routes each activation by type. Immediate cards open at once, and delayed cards become
	 * alarms and get no notification now. AUTO_ENGAGE URL content opens at once or on the next
	 * resume. Any other activation with non-empty NOTIFICATION_TEXT also gets a status-bar
	 * notification while the app isn't in the foreground.
	 */
	public void didReceiveActivations(List<SignalActivation> contentList) {
		for (SignalActivation content : contentList) {
		    boolean shouldShowNotification = true;
			if (content.getContentType().equals("CARD_CONTENT")) {
			    if (content.isDelayed()) {
			        scheduleNotification(content);
			        shouldShowNotification = false;
			    } else {
			        showCardContent(content);
			    }
			} else if (content.getContentType().equals("URL_CONTENT")
			        && content.getFieldsDictionary().optBoolean("AUTO_ENGAGE")) {
			    // auto-engaged url content is shown now, or on the next resumed activity
                showContent(Signal.get().getActivity(), content);
                // showContent returns at once on a null context, so the content is kept for
                // onActivityResume.
                if (Signal.get().getActivity() == null) {
                    autoEngageContent = content;
                }
			}
			
			String notificationText = content.getField("NOTIFICATION_TEXT");
			if (shouldShowNotification && notificationText != null && notificationText.length() > 0 && !SignalInternal.getInternal().isForeground()) {
			    // since we're not in the foreground, push it out into the notifications bar
			    createNotification(content);
			}
		}
	}
    
    /**
     * Blocks new cards in showCardContent and canActivateContent until didCloseCard resets the
     * flag.
     */
    public void didExpandCard() {
    	isExpanded=true;
    }
    
    /**
     * The activation and expanded flag are captured before the reset so that didCloseSplashCard
     * still receives them.
     */
    public void didCloseCard() {
    	SignalActivation sa=activeCardContent;
    	boolean wasExpanded=isExpanded;
    	activeCardContent=null;
    	mCardDialog=null;
    	mCardActivity=null;
    	isCardOpen=false;
    	isExpanded=false;
    	
    	if (SignalUI.get().getClient() != null) {
    	    SignalUI.get().getClient().didCloseSplashCard(sa, wasExpanded);
    	}
    }
    
    //<------- Notifications
    private SignalActivation autoEngageContent = null;
    
    /**
     * Sets an RTC_WAKEUP alarm DELAY seconds from now that broadcasts a delayed-activation intent
     * for the content; e.g. DELAY "300" fires five minutes after this call. A missing DELAY
     * returns without scheduling.
     */
    public void scheduleNotification(SignalActivation content) {
        Long duration = null;
        try {
            duration = Long.valueOf(content.getFieldsDictionary().getString("DELAY"));
        } catch (JSONException e) {
            return;
        }
        
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());
        cal.add(Calendar.SECOND, duration.intValue());
        
        AlarmManager alarmMgr = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
        // A time-based request code gives each schedule its own PendingIntent, so
        // FLAG_UPDATE_CURRENT doesn't replace an alarm set earlier for another card.
        int id = (int) System.currentTimeMillis();

        SignalIntent localBroadcastIntent = SignalIntent.createDelayedActivationIntent(getContext(), content);
        PendingIntent pendingIntent =  PendingIntent.getBroadcast(getContext(),id, localBroadcastIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        alarmMgr.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pendingIntent);
    }
    
    /**
     * Posts a notification titled with NOTIFICATION_TEXT. Tapping it launches the app's launcher
     * activity with the activation packed into string extras. The client may replace both the
     * intent and the built notification.
     */
    public void createNotification(SignalActivation content) {
        String notificationText = content.getField("NOTIFICATION_TEXT");
        
        int notifIconDrawable = 0;
        if (SignalUI.get().getClient() != null) {
            notifIconDrawable = SignalUI.get().getClient().getNotificationIconResourceId();
        }
        
        // Icon order: a non-zero client id wins, then the named drawable from SignalResources,
        // then ic_dialog_info when there are no resources.
        if (notifIconDrawable == 0) {
            SignalResources res = getInternal().getResources();
            int resourceIcon;
            if (res  != null) {
                // user supplied their own drawable
                resourceIcon = res.getResourceDrawable(DRAWABLE_NOTIFICATION_ICON);
            } else {
                // user hasn't supplied their own drawable, default to android's icon
                resourceIcon = android.R.drawable.ic_dialog_info;
            }
            
            // Only a positive id is used; anything else leaves 0, which the check below replaces
            // with ic_dialog_info.
            if (resourceIcon > 0) {
                notifIconDrawable = resourceIcon;
            }
        }
        
        if (notifIconDrawable == 0) {
            Log.e(TAG, "notification icon would be 0, did you fail to provide a drawable? Using android's ic_dialog_info");
            notifIconDrawable = android.R.drawable.ic_dialog_info;
        }

        // show this "broadcast" as a static notification
        
        int notifId = NOTIFICATION_ID;
        
        // Delayed notifications get a time-based id so several can be shown together; immediate
        // ones share NOTIFICATION_ID and replace one another.
        if (content.isDelayed()) {
            notifId = (int) System.currentTimeMillis();
        }
        
        // Only the package, action and component are copied from the launch intent, so the extras
        // below are the only data carried; without a launch intent the result intent has no
        // target.
        Intent resultIntent = new Intent();
        Intent launcherIntent = getContext().getPackageManager().getLaunchIntentForPackage(getContext().getPackageName());

        if(launcherIntent !=null){
            resultIntent.setPackage(launcherIntent.getPackage());
            resultIntent.setAction(launcherIntent.getAction());
            resultIntent.setComponent(launcherIntent.getComponent());
        }

        // isSignalIntent, isSignalDelayedIntent and intentToSignalActivation read back this
        // format; every value is a string, e.g. delayed is "true" or "false".
        resultIntent.putExtra("notificationSource", "Signal360");
        resultIntent.putExtra("activationId", String.valueOf(content.getId()));
        resultIntent.putExtra("contentId", String.valueOf(content.getContentId()));
        resultIntent.putExtra("contentType", content.getContentType());
        resultIntent.putExtra("fields", content.getFieldsString());
        resultIntent.putExtra("delayed", String.valueOf(content.isDelayed()));
        
        if(mClient != null) {
            
            Intent intent = mClient.decorateNotificationIntent(resultIntent);
            if(intent != null) {
                resultIntent = intent;
            }
        }


        // The notification id is used as the request code, so an immediate notification's
        // PendingIntent is updated with the new extras instead of keeping the old ones.
        PendingIntent pendingIntent = PendingIntent.getActivity(getContext(), notifId, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // Build the notification
        NotificationManager nMgr = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification msg = new NotificationCompat.Builder(mContext).setSmallIcon(notifIconDrawable).setContentTitle(notificationText).setContentIntent(pendingIntent).build();
        
        if(mClient != null){
            
            Notification notification = mClient.decorateNotification(msg);
            if(notification != null) {
                msg = notification;
            }
        }

        if (!content.isDelayed()) {
            // later notifications can come in, so only cancel the message if
            // it's going to be removed from the queue
            nMgr.cancel(notifId);
        }
        nMgr.notify(notifId, msg);

    }
    
    /**
     * The last Signal intent acted on; processIntent compares against it so that later resumes
     * don't handle the same intent again.
     */
    private Intent mIntent = null;
    
    /**
     * True only when notificationSource is exactly "Signal360", the marker that createNotification
     * adds.
     */
    public boolean isSignalIntent(Intent intent) {
        if(intent.getStringExtra("notificationSource") != null && intent.getStringExtra("notificationSource").equals("Signal360")) {
            return true;
        }
        return false;
    }

    public boolean isSignalDelayedIntent(Intent intent) {
        if(!isSignalIntent(intent)) {
            return false;
        }
        if(intent.getStringExtra("delayed") == null) {
            return false;
        }
        return intent.getStringExtra("delayed").equals("true");
    }
    
    /**
     * createNotification never sets "remote", so the intents it builds are never treated as
     * remote.
     */
    public boolean isSignalRemoteIntent(Intent intent) {
        if(!isSignalIntent(intent)) {
            return false;
        }
        if(intent.getStringExtra("remote") == null) {
            return false;
        }
        return intent.getStringExtra("remote").equals("true");
    }
    
    /**
     * Rebuilds an activation from the string extras: missing ids become -1, program ids are -1,
     * and start and end are both now. Example: activationId "42" with no contentId gives id 42 and
     * content id -1.
     */
    @Override
    public SignalActivation intentToSignalActivation(Intent intent){
        String contentType = intent.getStringExtra("contentType");
        String activationIdString = intent.getStringExtra("activationId");
        if (activationIdString==null) activationIdString="-1";
        int activationId = Integer.valueOf(activationIdString);
        String contentIdString = intent.getStringExtra("contentId");
        if (contentIdString==null) contentIdString="-1";
        long contentId = Long.valueOf(contentIdString);
        String fields = intent.getStringExtra("fields");


        long currTimeMillis = System.currentTimeMillis();
        SignalActivation activation = new SignalActivation();
        activation.setId(activationId);
        activation.setContentId(contentId);
        activation.setFieldsString(fields);
        activation.setContentType(contentType);
        activation.setStartDate(currTimeMillis);
        activation.setEndDate(currTimeMillis);
        activation.setProgramId(-1L);
        activation.setProgramParentId(-1L);
        return activation;
    }

    
    /**
     * Handles a delayed or remote Signal intent for CARD_CONTENT or CUSTOM content once. Remote
     * activations are reported as activated, and remote cards are shown after their content
     * downloads and passes canActivateContent. Delayed cards are checked and shown straight away,
     * while delayed CUSTOM content is only remembered.
     */
    private void processIntent(Intent intent) {
        if (!isSignalDelayedIntent(intent) && !isSignalRemoteIntent(intent)) {
            return ;
        }
        // Intent doesn't override equals, so this matches only the same intent instance, as seen
        // when the same activity resumes again.
        if(intent.equals(mIntent)) {
            return;
        }
        
        SignalActivation activation = intentToSignalActivation(intent);

        if (!"CARD_CONTENT".equals(activation.getContentType()) && !"CUSTOM".equals(activation.getContentType())) {
            return; // only card and custom content are handled here
        }

        // Set only after the type check, so an unsupported intent is not remembered.
        mIntent = intent; // only process the intent once (for the first activity it's received for)
        
        if (isSignalRemoteIntent(intent)) {
            SignalInternal.getInternal().activatedContent(activation);

            if ("CARD_CONTENT".equals(activation.getContentType())) {
                // need to cache the imagery
                SignalCache.OperationCallback callback = new SignalCache.OperationCallback() {
                    // Runs when the download finishes; canActivateContent is applied only now,
                    // when the card's files can be found in the cache.
                    public void operationComplete() {
                        if (canActivateContent(Signal.get(), activation)) {
                            showCardContent(activation);
                        }
                    }
                };
                
                SignalCacheInternal.getInternal().downloadContent(activation.getContentType(), SignalActivationRule.parseFieldsDictionary(activation.getFieldsString()), null, callback);
            }

        } else if ("CARD_CONTENT".equals(activation.getContentType())) {
            // For a delayed card, canActivateContent may refuse it and start a download if its
            // files aren't cached; this same intent instance is not handled again, because mIntent
            // already holds it.
            if (canActivateContent(Signal.get(), activation)) {
                // this is for a delayed LocalNotification
                showCardContent(activation);
            }
        }
    }
}
