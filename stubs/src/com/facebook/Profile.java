// Stand-in for the Facebook Android SDK's Profile: the current profile, which the stand-in login
// sets and logOut clears; a change is reported to the started ProfileTrackers.
package com.facebook;

import java.util.ArrayList;
import java.util.List;

/**
 * The profile of the current Facebook login, if any.
 */
public final class Profile {

    private static Profile currentProfile;
    static final List<ProfileTracker> trackers = new ArrayList<>();

    public static Profile getCurrentProfile() {
        return currentProfile;
    }

    public static void setCurrentProfile(Profile profile) {
        Profile oldProfile = currentProfile;
        currentProfile = profile;
        if (oldProfile != profile) {
            for (ProfileTracker tracker : new ArrayList<>(trackers)) {
                tracker.onCurrentProfileChanged(oldProfile, profile);
            }
        }
    }
}
