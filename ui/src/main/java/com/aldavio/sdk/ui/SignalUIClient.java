/*
 * Declares the callbacks an app supplies to steer and decorate the UI layer. In the code shown
 * here, the content navigator asks canDeleteListCard before deleting a swiped row. It also passes
 * itself to decorateContentNavigatorActivity once its list, adapter and swipe handling are in
 * place.
 */
package com.aldavio.sdk.ui;

import android.app.Notification;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.aldavio.sdk.core.objects.SignalActivation;
import com.aldavio.sdk.ui.activities.SignalContentNavigatorActivity;
import com.aldavio.sdk.ui.activities.SignalContentWebViewActivity;

import org.json.JSONObject;

/**
 * A client can be set for the SignalUI framework, which controls the actions of the SDK.
 */
public interface SignalUIClient {

    Boolean canActivateContent(SignalActivation activation);

    void didCloseSplashCard(SignalActivation activation, boolean appClosing);

    int getNotificationIconResourceId();

    String willExpandSplashCard(SignalActivation mActivation, String encodedHTMLString);

    /**
     * The navigator's swipe handler treats a null return like true. Only Boolean.FALSE keeps the
     * row in the list.
     */
    Boolean canDeleteListCard(SignalActivation mActivation);

    Intent decorateNotificationIntent(Intent intent);

    Notification decorateNotification(Notification notification);


    // ==============================================================================================
    // Decorating Activities
    // ==============================================================================================

    void decorateContentNavigatorActivity(SignalContentNavigatorActivity signalContentNavigatorActivity);

    void decorateContentWebViewActivity(SignalContentWebViewActivity signalContentWebViewActivity);


    // ==============================================================================================
    // Custom Content Views
    // ==============================================================================================

    JSONObject decorateCard(JSONObject json);

    /**
     * Receives the adapter's recycled row in convertView and the activation for that row, and
     * returns the view to show for it.
     */
    public View getContentNavigatorRowView(View convertView, ViewGroup parent, final SignalActivation activation);

}
