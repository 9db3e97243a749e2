/*
 * Stand-in for the app's ad service, which is not part of this project: it shows no ads. The
 * screen calls it where ads would be loaded into its ad layout.
 */
package com.galribex.ayatulkursimp3;

import android.app.Activity;
import android.widget.LinearLayout;

final class AdManager {
    private AdManager() {
    }

    static void loadAds(Activity activity, LinearLayout adLayout) {
    }

    static void reset() {
    }
}
