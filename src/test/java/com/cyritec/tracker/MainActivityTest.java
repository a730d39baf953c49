/*
 * Tests MainActivity with no host answering: the header, QR scan parsing, starting and stopping
 * the tracking service, the status line fed by STATUS_UPDATE, the map link, and the default news
 * and promos. Each test gets a new instance and so a freshly created, started and resumed
 * activity. Robolectric resets application state between tests, so the "tracker" preferences start
 * empty. scan() drives the whole scanner round trip through the shadow activity, so tests can feed
 * any scan result.
 */
package com.cyritec.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.journeyapps.barcodescanner.CaptureActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final MainActivity activity = Robolectric.setupActivity(MainActivity.class);

    /**
     * Casts to TextView, so it fails for an id that names another kind of view.
     */
    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * The same file and key that TrackingService reads the id from.
     */
    private SharedPreferences prefs() {
        return activity.getSharedPreferences("tracker", Activity.MODE_PRIVATE);
    }

    /** Clicks "Scan", checks the capture screen it opens and hands it back the given result. */
    private void scan(int resultCode, String contents) {
        activity.findViewById(R.id.btnScan).performClick();
        // Takes the launch out of the shadow's queue, so a second scan in one test sees its own
        // launch.
        ShadowActivity.IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(CaptureActivity.class.getName(), capture.intent.getComponent().getClassName());
        assertEquals("Scan QR Driver Terlacak", capture.intent.getStringExtra("PROMPT_MESSAGE"));
        // A cancelled scan hands back no data Intent, so null is passed rather than an empty one.
        Intent data = contents == null ? null : new Intent().putExtra("SCAN_RESULT", contents);
        // Delivers the result to onActivityResult with the request code of the launch taken above.
        shadowOf(activity).receiveResult(capture.intent, resultCode, data);
    }

    @Test
    public void opensWithDefaultHeaderAndAsksForLocation() {
        assertEquals("Toko Contoh", text(R.id.tvNamaToko));
        assertEquals("(ID: 103)", text(R.id.tvIdPedagang));
        assertEquals(View.GONE, activity.findViewById(R.id.inputId).getVisibility());
        // Only the most recent permission request is checked here.
        assertEquals(Manifest.permission.ACCESS_BACKGROUND_LOCATION,
            shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void scannedQueryStringIsStoredAndShown() {
        // The query string fills four preference keys, and the header and greeting toast use the
        // stored name and id.
        scan(Activity.RESULT_OK, "id=7&nama=Budi&usaha=Bakso&wa=0812");
        assertEquals("7", prefs().getString("id", null));
        assertEquals("Budi", prefs().getString("nama", null));
        assertEquals("Bakso", prefs().getString("usaha", null));
        assertEquals("0812", prefs().getString("wa", null));
        assertEquals("Budi", text(R.id.tvNamaToko));
        assertEquals("(ID: 7)", text(R.id.tvIdPedagang));
        assertEquals("Halo Budi! ID Kamu: 7", ShadowToast.getTextOfLatestToast());

        // A value containing ':' is stored whole.
        scan(Activity.RESULT_OK, "id=8&usaha=Bakso:Mie");
        assertEquals("Bakso:Mie", prefs().getString("usaha", null));
    }

    @Test
    public void plainScanIsTheIdAndCancelledScanChangesNothing() {
        // A cancelled scan stores nothing and leaves the default header.
        scan(Activity.RESULT_CANCELED, null);
        assertNull(prefs().getString("id", null));
        assertEquals("(ID: 103)", text(R.id.tvIdPedagang));

        // Text without '=' is taken as the id alone, and fixed name and business values are stored
        // with it.
        scan(Activity.RESULT_OK, "103");
        assertEquals("103", prefs().getString("id", null));
        assertEquals("Driver Terlacak", prefs().getString("nama", null));
        assertEquals("Cyritec Digital", prefs().getString("usaha", null));
    }

    @Test
    public void startNeedsAScanThenStartsTrackingService() {
        // With no stored id, Start only shows a toast and starts no service.
        activity.findViewById(R.id.btnStart).performClick();
        assertEquals("Waduh Bang, Scan QR Dulu!", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedService());

        scan(Activity.RESULT_OK, "id=7&nama=Budi");
        activity.findViewById(R.id.btnStart).performClick();
        assertEquals(TrackingService.class.getName(),
            shadowOf(activity).getNextStartedService().getComponent().getClassName());
        assertEquals("Tracking Aktif: Budi", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void statusLineShowsTheBroadcastState() {
        // The expected clock text is built with the same pattern and default locale and time zone,
        // so the check holds in any zone.
        long time = 1_700_000_000_000L;
        // Each row gives the broadcast status, the expected label and the background color; an
        // unknown status and a missing one both fall back to OFFLINE in gray.
        Object[][] cases = {
            {"online", "ONLINE", android.R.color.holo_green_dark},
            {"idle", "IDLE", android.R.color.holo_orange_dark},
            {"lost", "OFFLINE", android.R.color.darker_gray},
            {null, "OFFLINE", android.R.color.darker_gray},
        };
        for (Object[] c : cases) {
            // An accuracy of 12.6 is expected as 13m, so the shown value is rounded, not
            // truncated.
            LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("STATUS_UPDATE")
                .putExtra("status", (String) c[0]).putExtra("accuracy", 12.6f).putExtra("updateTime", time));
            // LocalBroadcastManager delivers through a main-thread handler, so the receiver runs
            // only when the looper is idled.
            shadowOf(Looper.getMainLooper()).idle();
            TextView status = activity.findViewById(R.id.tvStatusGps);
            assertEquals(c[1] + " | GPS Akurat (13m)\nUpdate Terakhir: "
                + new SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(new Date(time)),
                status.getText().toString());
            // The cast assumes the status background is a plain ColorDrawable.
            assertEquals(activity.getColor((Integer) c[2]), ((ColorDrawable) status.getBackground()).getColor());
        }
    }

    @Test
    public void stopStopsTrackingService() {
        // Stopping is recorded even though no service was started in this test.
        activity.findViewById(R.id.btnStop).performClick();
        assertEquals(TrackingService.class.getName(),
            shadowOf(activity).getNextStoppedService().getComponent().getClassName());
        assertEquals("Tracking Berhenti", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void mapOpensPantauForTheStoredId() {
        // Without a stored id the map URL has no query; after a scan it ends in ?id=7.
        activity.findViewById(R.id.btnMap).performClick();
        assertEquals("https://tracker-host.example/pantau.php", shadowOf(activity).getNextStartedActivity().getDataString());

        scan(Activity.RESULT_OK, "id=7");
        activity.findViewById(R.id.btnMap).performClick();
        assertEquals("https://tracker-host.example/pantau.php?id=7", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void hostDownGivesDefaultNewsAndPromos() throws InterruptedException {
        // News and promos come from separate requests, so the test waits for both the news text
        // and the last promo field.
        Await.until(() -> text(R.id.tvBerita).equals("Belum ada berita\nSilakan tambahkan berita melalui admin.")
            && text(R.id.tvPromoLainDiskon).equals("DISKON 15%"));
        assertEquals("Daging Sapi Murah", text(R.id.tvPromoCyritecJudul));
        assertEquals("Bumbu Bakso Instan", text(R.id.tvPromoLainJudul));

        // The news line joins title and body with a newline, while the dialog shows them as
        // separate title and message.
        activity.findViewById(R.id.layoutBerita).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Belum ada berita", shadowOf(dialog).getTitle().toString());
        assertEquals("Silakan tambahkan berita melalui admin.", shadowOf(dialog).getMessage().toString());
        assertEquals("Tutup", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
    }
}
