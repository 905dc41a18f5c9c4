package com.aldavio.sdk.core;

import com.aldavio.sdk.core.objects.SignalActivation;
import com.aldavio.sdk.core.objects.SignalActivationRule;
import com.aldavio.sdk.core.objects.SignalCodeHeard;
import com.aldavio.sdk.core.objects.SignalLocation;

import java.util.List;
import java.util.Map;

/**
 * The Signal sdk callbacks that clients must implement.
 *
 */
@SuppressWarnings("UnusedDeclaration")
public interface SignalClient {

    /**
     * Callback from the sdk that a code has been heard.
     *
     * @param client
     * @param codeHeard
     */
    Boolean didHearCode(Signal client, SignalCodeHeard codeHeard);

    /**
     * Implement this to handle any activations that are received from Signal.
     *
     * @param client
     * @param activations
     */
    void didReceiveActivations( Signal client, List<SignalActivation> activations );

    /**
     * Receives activation rules. An implementation can fetch their content ahead of use, for
     * example through SignalCache.get().getCacheFile.
     */
    void cacheOfflineContent( Signal client, List<SignalActivationRule> rules);

    /**
     * Unlike most callbacks here, no Signal argument is passed. Use Signal.get() when the instance
     * is needed.
     */
    void geoFenceEntered( SignalLocation location );

    /**
     * No Signal argument, as with geoFenceEntered.
     */
    void geoFenceExited( SignalLocation location );

    /**
     * Receives the locations as one list, again without a Signal argument.
     */
    void geoFencesUpdated(List<SignalLocation> locationResults);

    /**
     * Callback from the sdk that the status has changed.
     *
     * @param status
     */
    void didStatusChange(SignalSdkStatus status);

    /**
     * Callback from the sdk that registration has completed.
     * @param registrationStatus
     */
    void didCompleteRegistration( boolean registrationStatus );

    /**
     * Callback from the sdk that configuration has been updated.
     * @param configurationStatus
     */
    void didUpdateConfiguration( boolean configurationStatus );

    /**
     * Callback from the sdk that user data has been updated.
     * @param status
     */
    void didUpdateUserData( boolean status );

    /**
     * Implement this to send some or all of the name/value pairs
     * associated with the given SignalCodeHeard object to Signal.
     *
     * @param codeHeard
     * @param status
     * @return
     */
    Map< String, String > getTagsForCode(SignalCodeHeard codeHeard, Map< String, String > status );

    /**
     * Implement this to return a list of beacon labels that should be acted on.
     *
     * @return string array of beacon labels supported by app
     */
    List<String> getBeaconTagsForConfig();

}
