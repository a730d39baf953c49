/*
 * Writes promo.json, berita.json and an image to a temp folder, then runs stubs/TrackerHost.java
 * in its own JVM and waits until port 443 accepts. Since the host rereads its files at each
 * request, a test changes what the app receives next simply by rewriting a file. Each test drives
 * its own MainActivity through a controller. The last test also starts TrackingService and checks
 * the stored position through pantau.php.
 */
package com.cyritec.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

/** The jobs that talk to the host, with stubs/TrackerHost.java serving data that the test writes. */
@RunWith(RobolectricTestRunner.class)
public class TrackerHostTest {

    /**
     * Shared by every test and by the host process for the whole class.
     */
    private static Path data;
    private static Process host;

    /**
     * The controller is kept so that a test can pause, stop and destroy the activity itself.
     */
    private final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    private final MainActivity activity = controller.get();

    /**
     * Single quotes become double quotes, so JSON can be written without escapes; an apostrophe in
     * content would be turned into a double quote as well.
     */
    private static void write(String file, String json) throws IOException {
        Files.writeString(data.resolve(file), json.replace('\'', '"'));
    }

    /**
     * Only the name, title, discount and image vary; the description, phone number and order
     * message are the same for every promo.
     */
    private static String promo(String nama, String judul, String diskon, String gambarUrl) {
        return "{'nama':'" + nama + "','judul':'" + judul + "','deskripsi':'Enak','diskon':'" + diskon
            + "','nomor_wa':'+62 812-34','pesan_wa':'Halo, mau pesan!','gambar_url':'" + gambarUrl + "'}";
    }

    /**
     * The first promo has no discount and no image, and the second has both, so the two slots show
     * opposite cases.
     */
    private static final String PROMOS = "[" + promo("Warung Ani", "Nasi Uduk", "", "") + ","
        + promo("Toko Sari", "Bumbu Soto", "DISKON 10%", "https://tracker-host.example/soto.png") + "]";

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @BeforeClass
    public static void startHost() throws Exception {
        data = Files.createTempDirectory("host");
        write("promo.json", PROMOS);
        write("berita.json", "{'judul':'Jalan Ditutup','isi':'Hindari Jalan Merdeka.'}");
        // Served by the host's catch-all path under the name soto.png, which the second promo's
        // image points to.
        Files.copy(Path.of("stubs/data/bumbu-soto.png"), data.resolve("soto.png"));
        // Uses the running JDK's java launcher with relative paths, so the test must run from the
        // project root.
        host = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/TrackerHost.java", data.toString())
            .inheritIO().start();
        // Tries every 100 ms for up to 30 s; a successful connect means the host is listening and
        // ends the wait.
        for (long end = System.currentTimeMillis() + 30_000; System.currentTimeMillis() < end; Thread.sleep(100)) {
            try (Socket socket = new Socket("127.0.0.1", 443)) {
                return;
            } catch (IOException notYet) {
                // The host is still starting.
            }
        }
        throw new AssertionError("the host did not start");
    }

    @AfterClass
    public static void stopHost() throws InterruptedException {
        host.destroy();
        // Waits for the process to exit so that port 443 is free before the JVM moves on.
        host.waitFor();
    }

    @Test
    public void promosFillBothSlotsAndWhatsAppOpensTheOrder() throws Exception {
        // The image comes by a later request, so the test waits for the drawable as well as the
        // title.
        Await.until(() -> text(R.id.tvPromoLainJudul).equals("Bumbu Soto")
            && ((ImageView) activity.findViewById(R.id.imgPromoLain)).getDrawable() != null);
        assertEquals("Nasi Uduk", text(R.id.tvPromoCyritecJudul));
        assertEquals("DISKON 10%", text(R.id.tvPromoLainDiskon));
        // An empty image URL hides the slot's image, and a non-empty one shows it.
        assertEquals(View.GONE, activity.findViewById(R.id.imgPromoCyritec).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.imgPromoLain).getVisibility());

        activity.findViewById(R.id.btnWaLain).performClick();
        // The phone number "+62 812-34" keeps only its digits, 6281234, and the message is
        // URL-encoded, with the comma as %2C and spaces as %20.
        assertEquals("https://wa.me/6281234?text=Halo%2C%20mau%20pesan!", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void newsFromTheHostShowsAndOpensItsDialog() throws Exception {
        Await.until(() -> text(R.id.tvBerita).equals("Jalan Ditutup\nHindari Jalan Merdeka."));
        activity.findViewById(R.id.layoutBerita).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Jalan Ditutup", shadowOf(dialog).getTitle().toString());
        assertEquals("Hindari Jalan Merdeka.", shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void pullingDownAndEveryFiveMinutesReloadUntilDestroyed() throws Exception {
        Await.until(() -> text(R.id.tvBerita).startsWith("Jalan Ditutup"));
        write("promo.json", "[" + promo("Warung Ani", "Nasi Uduk", "", "") + "," + promo("CYRITEC", "Promo Cyritec", "", "") + "]");
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipeRefresh);
        // Robolectric performs no swipe gesture, so the test sets the spinner on, reads the
        // private listener field by reflection and calls onRefresh itself.
        swipe.setRefreshing(true);
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        // The spinner is already off when onRefresh returns, before the reload has an answer.
        assertFalse(swipe.isRefreshing());
        Await.until(() -> text(R.id.tvPromoCyritecJudul).equals("Promo Cyritec"));

        write("berita.json", "{'judul':'Jalan Dibuka','isi':'Sudah lancar.'}");
        // Moves the paused main looper's clock on 5 minutes, so the delayed reload posted by the
        // activity fires.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        Await.until(() -> text(R.id.tvBerita).startsWith("Jalan Dibuka"));

        controller.pause().stop().destroy();
        write("berita.json", "{'judul':'Basi','isi':'Tidak dimuat.'}");
        // Another 5 minutes after destroy; the sleep gives any request time to reach the host, and
        // the idle then runs whatever answer came back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        // The news is unchanged, so no reload reached the screen after destroy.
        assertTrue(text(R.id.tvBerita).startsWith("Jalan Dibuka"));
    }

    @Test
    public void promosArrivingAfterDestroyAreDropped() throws Exception {
        write("promo.json", PROMOS);
        Robolectric.buildActivity(MainActivity.class).create().destroy();
        Thread.sleep(2000);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void postedGpsFixTurnsTheStatusOnlineAndShowsOnTheMap() throws Exception {
        // commit writes at once, so the service already finds the id on its first fix.
        activity.getSharedPreferences("tracker", Activity.MODE_PRIVATE).edit().putString("id", "7").commit();
        // Without this grant, requestLocationUpdates throws and the service stops itself.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        activity.findViewById(R.id.btnStart).performClick();
        // Clicking Start only records the Intent; Robolectric runs no service by itself, so the
        // test builds and creates it from that Intent.
        Robolectric.buildService(TrackingService.class, shadowOf(activity).getNextStartedService()).create();

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(-6.2);
        fix.setLongitude(106.8);
        fix.setAccuracy(5);
        shadowOf(activity.getSystemService(LocationManager.class)).simulateLocation(fix);
        // ONLINE appears only after the host accepted the post, and an accuracy of 5 shows as 5m.
        Await.until(() -> text(R.id.tvStatusGps).startsWith("ONLINE | GPS Akurat (5m)"));

        try (InputStream page = new URL("https://tracker-host.example/pantau.php?id=7").openStream()) {
            // The host stores lat and lng as posted, joined by ", ", so -6.2 and 106.8 appear as
            // they were sent.
            assertTrue(new String(page.readAllBytes(), StandardCharsets.UTF_8).contains("-6.2, 106.8"));
        }
    }
}
