/*
 * Runs one screen that acts as both the Signal and the SignalUI client and keeps a status line
 * current from their callbacks. onCreate initializes Signal with the app GUID, then SignalUI, sets
 * the layout, starts Signal and draws the line, and resume and pause are passed on to Signal. The
 * registration, configuration, status and activation callbacks update the fields they own and
 * redraw the line, while the other callbacks allow everything, hand their input back unchanged or
 * do nothing.
 */
package com.aldavio.sdk.example;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.aldavio.sdk.core.Signal;
import com.aldavio.sdk.core.SignalClient;
import com.aldavio.sdk.core.SignalSdkStatus;
import com.aldavio.sdk.core.objects.SignalActivation;
import com.aldavio.sdk.core.objects.SignalActivationRule;
import com.aldavio.sdk.core.objects.SignalCodeHeard;
import com.aldavio.sdk.core.objects.SignalLocation;
import com.aldavio.sdk.ui.SignalUI;
import com.aldavio.sdk.ui.SignalUIClient;
import com.aldavio.sdk.ui.activities.SignalContentNavigatorActivity;
import com.aldavio.sdk.ui.activities.SignalContentWebViewActivity;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * An app using the SDK: it initializes and starts it, hands it its lifecycle, and shows the
 * indicator and a status line.
 */
public class ExampleActivity extends Activity implements SignalClient, SignalUIClient {

    public static final String APP_GUID = "example-app-guid";

    /**
     * Shown as "pending" until didCompleteRegistration sets it to "done" or "failed";
     * configuration works the same way with "loaded" or "failed".
     */
    private String registration = "pending";
    private String configuration = "pending";
    /**
     * Beacon codes of all activations received, in arrival order; nothing removes them, so repeats
     * are kept and the status line keeps growing.
     */
    private final List<Long> activations = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Signal.get().initialize(this, this, APP_GUID);
        // the indicator in the layout reads its resources through SignalUI
        SignalUI.get().initialize(this, this, R.class);
        setContentView(R.layout.activity_example);
        Signal.get().start();
        // Must follow setContentView: before it, findViewById gives null and the setText call
        // would throw. start() likewise runs only after both initializations and the layout.
        showStatus();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Signal.get().onActivityResume(this);
    }

    @Override
    protected void onPause() {
        // This is the reverse of onResume: Signal hears of the pause before the superclass call,
        // but hears of the resume after it.
        Signal.get().onActivityPause(this);
        super.onPause();
    }

    /**
     * Joins the four parts in a fixed order, and the list prints through List.toString. For
     * example, registration done, configuration pending and codes 12 and 34 give "registration:
     * done, configuration: pending, status: ..., activations received: [12, 34]".
     */
    public String getStatusLine() {
        return "registration: " + registration + ", configuration: " + configuration
                + ", status: " + Signal.get().getStatus() + ", activations received: " + activations;
    }

    private void showStatus() {
        ((TextView) findViewById(R.id.status)).setText(getStatusLine());
    }

    // SignalClient

    @Override public Boolean didHearCode(Signal client, SignalCodeHeard codeHeard) { return true; }

    @Override
    public void didReceiveActivations(Signal client, List<SignalActivation> list) {
        // An empty list adds nothing but still redraws the line.
        for (SignalActivation activation : list) activations.add(activation.getBeaconCode());
        showStatus();
    }

    @Override public void cacheOfflineContent(Signal client, List<SignalActivationRule> rules) { }
    @Override public void geoFenceEntered(SignalLocation location) { }
    @Override public void geoFenceExited(SignalLocation location) { }
    @Override public void geoFencesUpdated(List<SignalLocation> locationResults) { }
    @Override public void didStatusChange(SignalSdkStatus status) { showStatus(); }

    @Override
    public void didCompleteRegistration(boolean registrationStatus) {
        registration = registrationStatus ? "done" : "failed";
        showStatus();
    }

    @Override
    public void didUpdateConfiguration(boolean configurationStatus) {
        configuration = configurationStatus ? "loaded" : "failed";
        showStatus();
    }

    @Override public void didUpdateUserData(boolean status) { }
    /**
     * Hands back the map it was given, so no tags are added or removed.
     */
    @Override public Map<String, String> getTagsForCode(SignalCodeHeard codeHeard, Map<String, String> status) { return status; }
    @Override public List<String> getBeaconTagsForConfig() { return null; }

    // SignalUIClient

    @Override public Boolean canActivateContent(SignalActivation activation) { return true; }
    /**
     * The SignalUI hooks keep defaults: decorate and expand hooks return their argument unchanged,
     * the can-hooks allow everything, and the close and activity hooks do nothing.
     */
    @Override public void didCloseSplashCard(SignalActivation activation, boolean appClosing) { }
    @Override public int getNotificationIconResourceId() { return 0; }
    @Override public String willExpandSplashCard(SignalActivation activation, String encodedHTMLString) { return encodedHTMLString; }
    @Override public Boolean canDeleteListCard(SignalActivation activation) { return true; }
    @Override public Intent decorateNotificationIntent(Intent intent) { return intent; }
    @Override public Notification decorateNotification(Notification notification) { return notification; }
    @Override public void decorateContentNavigatorActivity(SignalContentNavigatorActivity activity) { }
    @Override public void decorateContentWebViewActivity(SignalContentWebViewActivity activity) { }
    @Override public JSONObject decorateCard(JSONObject json) { return json; }
    @Override public View getContentNavigatorRowView(View convertView, ViewGroup parent, SignalActivation activation) { return null; }
}
