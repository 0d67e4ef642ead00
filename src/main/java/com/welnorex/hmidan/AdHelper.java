/*
 * Hides the ad container and makes loading and resuming do nothing, so screens can call both
 * without checking for an ad service.
 */
package com.welnorex.hmidan;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this project: there are no ads, so the ad
 * space is hidden and nothing is loaded or resumed.
 */
final class AdHelper {
    private AdHelper() {
    }

    static void load(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            // GONE rather than INVISIBLE, so the empty ad space takes up no room.
            adLayout.setVisibility(View.GONE);
        }
    }

    static void resume() {
        // no ad service, so no ad to resume.
    }
}
