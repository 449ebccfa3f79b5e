/*
 * Checks that R.drawable.ic_stat_cl resolves in the app Robolectric installs: its id maps back to
 * the same entry name, and a drawable loads for it.
 */
package com.tortatix.carlife.resources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    @Test
    public void notificationIconResolvesInTheInstalledApp() {
        Context app = RuntimeEnvironment.getApplication();
        assertEquals("ic_stat_cl", app.getResources().getResourceEntryName(R.drawable.ic_stat_cl));
        assertNotNull(app.getDrawable(R.drawable.ic_stat_cl));
    }
}
