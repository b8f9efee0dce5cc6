// Stand-in for the Facebook Android SDK's ProfileTracker: told when the current profile changes
// while it is tracking.
package com.facebook;

/**
 * Watches the current profile between startTracking and stopTracking.
 */
public abstract class ProfileTracker {

    protected abstract void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile);

    public void startTracking() {
        if (!Profile.trackers.contains(this)) {
            Profile.trackers.add(this);
        }
    }

    public void stopTracking() {
        Profile.trackers.remove(this);
    }
}
