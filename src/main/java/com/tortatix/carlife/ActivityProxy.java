/*
 * Forwards activity pause and resume events to the running SRBiService, and does nothing when no
 * instance exists.
 */
package com.tortatix.carlife;

import com.galmevel.android.SRBiService;

public class ActivityProxy {

    public ActivityProxy() {
    }

    //--------------------------------------------------------------------------
    public static void onResume()
    {
        SRBiService inst = SRBiService.Instance();

        if (inst != null)
        {
            inst.onApplicationResumed();
        }
    }

    //--------------------------------------------------------------------------
    public static void onPause()
    {
        // Pausing makes the service flush its queued logs straight into the send pool.
        SRBiService inst = SRBiService.Instance();

        if (inst != null)
        {
            inst.onApplicationPaused();
        }
    }
}
