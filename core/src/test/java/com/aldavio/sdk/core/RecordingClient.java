/*
 * Implements SignalClient as a recorder. Each callback appends its argument to a public list, and
 * tests read the lists in call order after idling the main looper. Tests poll these lists through
 * StandInServer.await rather than reading them once. didHearCode answers with the mutable accept
 * field, which is true unless a test changes it.
 */
package com.aldavio.sdk.core;

import com.aldavio.sdk.core.objects.SignalActivation;
import com.aldavio.sdk.core.objects.SignalActivationRule;
import com.aldavio.sdk.core.objects.SignalCodeHeard;
import com.aldavio.sdk.core.objects.SignalLocation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** A SignalClient that records what the sdk tells it. */
public class RecordingClient implements SignalClient {
    public final List<Boolean> registrations = new ArrayList<>();
    public final List<Boolean> configurations = new ArrayList<>();
    public final List<Boolean> userDataUpdates = new ArrayList<>();
    public final List<SignalSdkStatus> statuses = new ArrayList<>();
    public final List<SignalActivation> activations = new ArrayList<>();
    public final List<SignalLocation> fencesEntered = new ArrayList<>();
    public final List<List<SignalLocation>> fenceUpdates = new ArrayList<>();
    public final List<List<SignalActivationRule>> offlineContent = new ArrayList<>();
    /**
     * A boxed Boolean, so a test may also set it to null, which didHearCode then returns.
     */
    public Boolean accept = true;

    @Override public Boolean didHearCode(Signal client, SignalCodeHeard code) { return accept; }
    @Override public void didReceiveActivations(Signal client, List<SignalActivation> list) { activations.addAll(list); }
    /**
     * Each call is kept as its own list, so the size counts calls; the tests treat a nonempty list
     * as the sign that a config task finished.
     */
    @Override public void cacheOfflineContent(Signal client, List<SignalActivationRule> rules) { offlineContent.add(rules); }
    @Override public void geoFenceEntered(SignalLocation location) { fencesEntered.add(location); }
    @Override public void geoFenceExited(SignalLocation location) { }
    @Override public void geoFencesUpdated(List<SignalLocation> locations) { fenceUpdates.add(locations); }
    @Override public void didStatusChange(SignalSdkStatus status) { statuses.add(status); }
    @Override public void didCompleteRegistration(boolean status) { registrations.add(status); }
    @Override public void didUpdateConfiguration(boolean status) { configurations.add(status); }
    @Override public void didUpdateUserData(boolean status) { userDataUpdates.add(status); }
    /**
     * Returns the given tags unchanged and adds none.
     */
    @Override public Map<String, String> getTagsForCode(SignalCodeHeard code, Map<String, String> tags) { return tags; }
    /**
     * Returns null, not an empty list.
     */
    @Override public List<String> getBeaconTagsForConfig() { return null; }
}
