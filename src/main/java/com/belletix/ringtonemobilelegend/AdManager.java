/*
 * Keeps the content ad slot out of the layout. loadContentAd sets a non-null container to GONE,
 * which also frees its space, and refresh does nothing. Both methods are static, and the private
 * constructor blocks instances.
 */
package com.belletix.ringtonemobilelegend;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: no ad SDK is part of this app. The ad slot (contentAdLayout) is
 * left hidden and no ad is ever loaded or refreshed.
 */
public final class AdManager {

    private AdManager() {
    }

    /**
     * Would display contentAdLayout once an ad loads; no ad loads, so the slot stays hidden.
     * The container may be null.
     */
    public static void loadContentAd(Activity activity, LinearLayout container) {
        if (container != null) {
            container.setVisibility(View.GONE);
        }
    }

    /**
     * Would refresh the ad units when a screen restarts; there are none.
     */
    public static void refresh() {
    }
}
