/*
 * Each GPS fix from LocationManager becomes a form post on a Volley queue, and the post's outcome
 * becomes a local status broadcast, all under a foreground notification. onCreate sets things up
 * in a fixed order: the channel, then the notification that uses it, then the foreground state,
 * then the queue, and only then location updates, so the first fix always finds a queue. onDestroy
 * undoes this in reverse: it stops new fixes, cancels posts and sends the final status.
 */
package com.cyritec.tracker;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.IBinder;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Map;

/**
 * Foreground service started by MainActivity. It takes a GPS fix every 10 seconds, posts it with the
 * id stored in the "tracker" preferences to the host, and reports its state ("idle", "online" or
 * "offline") with the local broadcast "STATUS_UPDATE" that MainActivity shows.
 */
public class TrackingService extends Service {

    /**
     * The same id names the channel created in onCreate and the notification posted on it; on
     * Android 8 and later a notification on a missing channel is not shown.
     */
    private static final String CHANNEL_ID = "tracking";
    private final String API_LOKASI = "https://tracker-host.example/api_lokasi.php";

    private RequestQueue requestQueue;
    private LocationManager locationManager;
    /**
     * Kept in a field so that onDestroy removes the very object that was registered; a fresh
     * method reference there would be a different listener, and updates would go on.
     */
    private final LocationListener locationListener = this::sendLocation;

    @Override
    public void onCreate() {
        super.onCreate();
        NotificationManagerCompat.from(this).createNotificationChannel(
            new NotificationChannelCompat.Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_LOW)
                .setName(getString(R.string.app_name))
                .build());
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setContentTitle(getString(R.string.app_name))
            .setContentText("Lokasi kamu sedang dipantau")
            .setOngoing(true)
            .build();
        // The notification id passed here must not be 0.
        startForeground(1, notification);
        // Running, but no GPS fix yet.
        broadcastStatus("idle", 0, System.currentTimeMillis());

        requestQueue = Volley.newRequestQueue(this);
        // Both fields are set before the permission check below, so when stopSelf leads to
        // onDestroy, that method finds them set.
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        try {
            // A 10000 ms minimum interval and a 0 m minimum distance give a fix about every 10 s
            // whether or not the device moves; with no Looper given, the listener runs on this
            // thread's looper.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10000, 0, locationListener);
        } catch (SecurityException e) {
            // Without the location permission there is nothing to track.
            stopSelf();
        }
    }

    /**
     * Posts one fix as the form fields id, lat and lng. The state is "online" when the host accepts
     * it and "offline" when the post fails.
     */
    private void sendLocation(Location location) {
        // Read at every fix, so a new scan takes effect from the next post without restarting the
        // service; before any scan the id is sent empty.
        String driverId = getSharedPreferences("tracker", MODE_PRIVATE).getString("id", "");
        // Any successful answer counts as online whatever its body; both outcomes report the fix's
        // own accuracy and time, not the time of the answer.
        StringRequest request = new StringRequest(
            Request.Method.POST, API_LOKASI,
            response -> broadcastStatus("online", location.getAccuracy(), location.getTime()),
            error -> broadcastStatus("offline", location.getAccuracy(), location.getTime())
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("id", driverId);
                params.put("lat", String.valueOf(location.getLatitude()));
                params.put("lng", String.valueOf(location.getLongitude()));
                return params;
            }
        };
        requestQueue.add(request);
    }

    private void broadcastStatus(String status, float accuracy, long updateTime) {
        Intent intent = new Intent("STATUS_UPDATE");
        intent.putExtra("status", status);
        intent.putExtra("accuracy", accuracy);
        intent.putExtra("updateTime", updateTime);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        locationManager.removeUpdates(locationListener);
        // A post still on its way would otherwise report "online" after this "offline".
        requestQueue.cancelAll(request -> true);
        requestQueue.stop();
        // Sent after the cancel above, so it is the last status a receiver gets; it carries
        // accuracy 0 and the current time.
        broadcastStatus("offline", 0, System.currentTimeMillis());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
