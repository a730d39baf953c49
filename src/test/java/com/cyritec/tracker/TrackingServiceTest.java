/*
 * Collects every STATUS_UPDATE in a list, creates TrackingService, feeds it one GPS fix while no
 * host answers, then destroys it. The list must read idle, then offline from the failed post, then
 * offline from onDestroy. The fix's accuracy and time must come through unchanged.
 */
package com.cyritec.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackingServiceTest {

    @Test
    public void reportsIdleThenOfflineWhenTheFixCannotBePostedAndOnStop() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        List<Intent> updates = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updates.add(intent);
            }
        }, new IntentFilter("STATUS_UPDATE"));
        // Granted before create, or the service stops itself instead of listening for fixes.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);

        ServiceController<TrackingService> service = Robolectric.buildService(TrackingService.class).create();
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
        // Local broadcasts are delivered on the main looper, so the idle status shows up only
        // after this.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("idle", updates.get(0).getStringExtra("status"));

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setAccuracy(12.6f);
        fix.setTime(1_700_000_000_000L);
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
        // The failure comes back from Volley through the main looper, so the test waits rather
        // than idling once.
        Await.until(() -> updates.size() == 2);
        assertEquals("offline", updates.get(1).getStringExtra("status"));
        // Accuracy 12.6 and the fix's own time are carried as they are, not replaced by the clock
        // at the time of the answer.
        assertEquals(12.6f, updates.get(1).getFloatExtra("accuracy", 0), 0);
        assertEquals(1_700_000_000_000L, updates.get(1).getLongExtra("updateTime", 0));

        service.destroy();
        // onDestroy cancels the queue before it broadcasts, so exactly one more update, offline,
        // arrives.
        Await.until(() -> updates.size() == 3);
        assertEquals("offline", updates.get(2).getStringExtra("status"));
    }
}
