/*
 * Main screen of a location tracker. It saves a driver identity read from a scanned QR code in the
 * "tracker" shared preferences, starts and stops TrackingService in the foreground, and shows live
 * GPS status from STATUS_UPDATE local broadcasts. It also fetches two promo cards and one news
 * item through a Volley queue: once on create, again on swipe-to-refresh, and every five minutes
 * through a Handler runnable that reposts itself. When a request fails it falls back to fixed
 * content. Promo buttons open wa.me chat links, the map button opens a tracking web page for the
 * saved id, and an interstitial ad loaded at start is shown when tracking stops. onDestroy tears
 * down the receiver, the timer and the request queue that onCreate set up.
 */
package com.cyritec.tracker;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.ScrollingMovementMethod;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    /**
     * Hidden in onCreate; the start and map buttons read the id from shared preferences instead of
     * from this field.
     */
    EditText inputId;
    Button btnStart, btnStop, btnScan, btnMap;
    private RequestQueue requestQueue;
    /**
     * Set by the load callback in loadInterstitialAd and reset to null when loading fails;
     * showInterstitialIfAvailable shows it only while it is non-null.
     */
    private com.google.android.gms.ads.interstitial.InterstitialAd mInterstitialAd;
    private BroadcastReceiver statusReceiver;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * Created with the activity on the main thread, so the runnables posted to it run there and
     * may update views directly.
     */
    private Handler autoRefreshHandler = new Handler();
    /**
     * Reposts itself after each run; onDestroy removes it so the cycle ends with the activity.
     */
    private Runnable autoRefreshRunnable;

    private final String API_PROMO = "https://tracker-host.example/api_promo.php";
    private final String API_BERITA = "https://tracker-host.example/api_berita.php";

    /**
     * Title and body of the last news item loaded, or of the fallback text. Both start empty, so
     * tapping the news area does nothing until a load or the fallback has finished.
     */
    private String fullBeritaJudul = "";
    private String fullBeritaIsi = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // One queue serves all promo and news requests; Volley delivers responses on the main
        // thread, which is why the callbacks can touch views.
        requestQueue = Volley.newRequestQueue(this);
        inputId = findViewById(R.id.inputId);
        btnStart = findViewById(R.id.btnStart);
        btnStop = findViewById(R.id.btnStop);
        btnScan = findViewById(R.id.btnScan);
        btnMap = findViewById(R.id.btnMap);
        swipeRefresh = findViewById(R.id.swipeRefresh);

        inputId.setVisibility(android.view.View.GONE);

        // Each permission is requested only while not yet granted, and codes 1 and 2 tell the two
        // requests apart in the result callback. Background location is a separate permission from
        // API 29, hence the version check.
        requestPermission(Manifest.permission.ACCESS_FINE_LOCATION, 1);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            requestPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION, 2);
        }

        // These defaults are for display only. The start and map buttons read "id" with an empty
        // default, so before any scan the header shows ID 103 while start still asks for a scan.
        SharedPreferences sharedPreferences = getSharedPreferences("tracker", MODE_PRIVATE);
        String savedNama = sharedPreferences.getString("nama", "Toko Contoh");
        String savedId = sharedPreferences.getString("id", "103");

        TextView tvNamaToko = findViewById(R.id.tvNamaToko);
        TextView tvIdPedagang = findViewById(R.id.tvIdPedagang);
        if (tvNamaToko != null) tvNamaToko.setText(savedNama);
        if (tvIdPedagang != null) tvIdPedagang.setText("(ID: " + savedId + ")");

        MobileAds.initialize(this, initializationStatus -> {});
        AdView mAdView = findViewById(R.id.adView);
        if (mAdView != null) {
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
        }
        loadInterstitialAd();

        // Launches the ZXing scanner; its result comes back through onActivityResult, which stores
        // the scanned identity.
        btnScan.setOnClickListener(v -> {
            IntentIntegrator integrator = new IntentIntegrator(MainActivity.this);
            integrator.setPrompt("Scan QR Driver Terlacak");
            integrator.setOrientationLocked(false);
            integrator.setBeepEnabled(true);
            integrator.initiateScan();
        });

        // Starting is refused until a scan has stored an id. ContextCompat uses
        // startForegroundService on API 26 and later, and plain startService below that.
        btnStart.setOnClickListener(v -> {
            SharedPreferences sp = getSharedPreferences("tracker", MODE_PRIVATE);
            String driverId = sp.getString("id", "");
            if(driverId.isEmpty()){
                Toast.makeText(this, "Waduh Bang, Scan QR Dulu!", Toast.LENGTH_LONG).show();
                return;
            }
            Intent serviceIntent = new Intent(this, TrackingService.class);
            ContextCompat.startForegroundService(this, serviceIntent);
            Toast.makeText(this, "Tracking Aktif: " + sp.getString("nama", "Abang"), Toast.LENGTH_SHORT).show();
        });

        // stopService has no effect when the service is not running; the interstitial is shown
        // after stopping, if one has loaded.
        btnStop.setOnClickListener(v -> {
            stopService(new Intent(this, TrackingService.class));
            Toast.makeText(this, "Tracking Berhenti", Toast.LENGTH_SHORT).show();
            showInterstitialIfAvailable();
        });

        if (btnMap != null) {
            btnMap.setOnClickListener(v -> {
                SharedPreferences sp = getSharedPreferences("tracker", MODE_PRIVATE);
                String driverId = sp.getString("id", "");
                String url = "https://tracker-host.example/pantau.php";
                // Without a saved id the page opens with no query; with id 7 the URL ends in
                // ?id=7.
                if (!driverId.isEmpty()) {
                    url += "?id=" + driverId;
                }
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(i);
            });
        }

        loadPromoFromServer();
        loadBeritaFromServer();

        // Turns each status broadcast into the text and colour of the GPS status view. It looks
        // the view up on every broadcast and does nothing if the layout lacks it.
        statusReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra("status");
                // Missing extras read as 0, so a broadcast without updateTime shows the epoch
                // instant in the local time zone rather than the current time.
                float accuracy = intent.getFloatExtra("accuracy", 0);
                long updateTime = intent.getLongExtra("updateTime", 0);
                TextView tvStatus = findViewById(R.id.tvStatusGps);
                if (tvStatus != null) {
                    String statusText;
                    int bgColor;
                    // Only "online" and "idle" get their own state; null or any other value shows
                    // OFFLINE on grey.
                    if (status != null) {
                        switch (status) {
                            case "online":
                                statusText = "ONLINE";
                                bgColor = ContextCompat.getColor(MainActivity.this, android.R.color.holo_green_dark);
                                break;
                            case "idle":
                                statusText = "IDLE";
                                bgColor = ContextCompat.getColor(MainActivity.this, android.R.color.holo_orange_dark);
                                break;
                            default:
                                statusText = "OFFLINE";
                                bgColor = ContextCompat.getColor(MainActivity.this, android.R.color.darker_gray);
                                break;
                        }
                    } else {
                        statusText = "OFFLINE";
                        bgColor = ContextCompat.getColor(MainActivity.this, android.R.color.darker_gray);
                    }
                    // Accuracy is rounded to whole metres, so 12.6 becomes "GPS Akurat (13m)".
                    String accuracyText = String.format("GPS Akurat (%.0fm)", accuracy);
                    String timeText = "Update Terakhir: " + new java.text.SimpleDateFormat("HH:mm:ss", java.util.Locale.getDefault()).format(new java.util.Date(updateTime));
                    tvStatus.setText(statusText + " | " + accuracyText + "\n" + timeText);
                    tvStatus.setBackgroundColor(bgColor);
                }
            }
        };
        // Registered with LocalBroadcastManager, so only in-app broadcasts with action
        // STATUS_UPDATE arrive; onDestroy unregisters it.
        LocalBroadcastManager.getInstance(this).registerReceiver(statusReceiver, new IntentFilter("STATUS_UPDATE"));

        // The requests run asynchronously, so the spinner is cleared right away, before their
        // answers change the content.
        swipeRefresh.setOnRefreshListener(() -> {
            loadPromoFromServer();
            loadBeritaFromServer();
            swipeRefresh.setRefreshing(false);
        });

        // Reload promo and news every 5 minutes
        autoRefreshRunnable = () -> {
            loadPromoFromServer();
            loadBeritaFromServer();
            // Posting again at the end keeps the cycle going; 5 * 60 * 1000 is 300000 ms.
            autoRefreshHandler.postDelayed(autoRefreshRunnable, 5 * 60 * 1000);
        };
        // The first automatic run comes five minutes after create, since both loads already ran
        // once above.
        autoRefreshHandler.postDelayed(autoRefreshRunnable, 5 * 60 * 1000);

        LinearLayout layoutBerita = findViewById(R.id.layoutBerita);
        if (layoutBerita != null) {
            layoutBerita.setOnClickListener(v -> {
                if (!fullBeritaJudul.isEmpty() && !fullBeritaIsi.isEmpty()) {
                    showFullBeritaDialog(fullBeritaJudul, fullBeritaIsi);
                }
            });
        }
    }

    /**
     * Fetches a JSON array of promo entries and writes each into one of two card slots. A failed
     * request puts fixed promos in both slots, while an empty array leaves the cards unchanged.
     */
    private void loadPromoFromServer() {
        JsonArrayRequest request = new JsonArrayRequest(
            Request.Method.GET, API_PROMO, null,
            response -> {
                for (int i = 0; i < response.length(); i++) {
                    try {
                        // nama, judul, deskripsi, nomor_wa and pesan_wa are required: getString
                        // throws JSONException if one is missing, and the catch below skips only
                        // that entry while the loop goes on. diskon and gambar_url are optional
                        // and default to empty.
                        JSONObject obj = response.getJSONObject(i);
                        String nama = obj.getString("nama");
                        String judul = obj.getString("judul");
                        String deskripsi = obj.getString("deskripsi");
                        String diskon = obj.optString("diskon", "");
                        String nomorWA = obj.getString("nomor_wa");
                        String pesanWA = obj.getString("pesan_wa");
                        String gambarUrl = obj.optString("gambar_url", "");

                        // The first entry or one named "Cyritec" fills the Cyritec slot, the rest the other slot
                        boolean isCyritecDefault = false;
                        // Entry 0 always goes to the Cyritec slot, even with a different name. With
                        // three or more entries, the last non-Cyritec entry ends up in the other
                        // slot.
                        if (nama.equalsIgnoreCase("Cyritec") || i == 0) {
                            isCyritecDefault = true;
                        }

                        // Later entries overwrite earlier ones, so an entry at a higher index
                        // whose nama matches the first slot's name case-insensitively replaces
                        // what entry 0 put there.
                        if (isCyritecDefault) {
                            TextView tvJudul = findViewById(R.id.tvPromoCyritecJudul);
                            TextView tvDeskripsi = findViewById(R.id.tvPromoCyritecDeskripsi);
                            TextView tvDiskon = findViewById(R.id.tvPromoCyritecDiskon);
                            Button btnWa = findViewById(R.id.btnWaCyritec);
                            ImageView ivGambar = findViewById(R.id.imgPromoCyritec);
                            if (tvJudul != null) tvJudul.setText(judul);
                            if (tvDeskripsi != null) tvDeskripsi.setText(deskripsi);
                            // An empty diskon leaves the discount text that the view already had.
                            if (tvDiskon != null && !diskon.isEmpty()) tvDiskon.setText(diskon);
                            if (btnWa != null) {
                                // Each entry sets a new listener in place of the previous one, so
                                // the button opens the chat of the entry written last into this
                                // slot.
                                btnWa.setOnClickListener(v -> {
                                    openWA(nomorWA, pesanWA);
                                });
                            }
                            if (ivGambar != null) {
                                // Hiding the view when the URL is empty keeps an earlier entry's
                                // picture from showing under new text.
                                if (!gambarUrl.isEmpty()) {
                                    Glide.with(this).load(gambarUrl).into(ivGambar);
                                    ivGambar.setVisibility(android.view.View.VISIBLE);
                                } else {
                                    ivGambar.setVisibility(android.view.View.GONE);
                                }
                            }
                        } else {
                            // Same steps as above, applied to the second slot.
                            TextView tvJudul = findViewById(R.id.tvPromoLainJudul);
                            TextView tvDeskripsi = findViewById(R.id.tvPromoLainDeskripsi);
                            TextView tvDiskon = findViewById(R.id.tvPromoLainDiskon);
                            Button btnWa = findViewById(R.id.btnWaLain);
                            ImageView ivGambar = findViewById(R.id.imgPromoLain);
                            if (tvJudul != null) tvJudul.setText(judul);
                            if (tvDeskripsi != null) tvDeskripsi.setText(deskripsi);
                            if (tvDiskon != null && !diskon.isEmpty()) tvDiskon.setText(diskon);
                            if (btnWa != null) {
                                btnWa.setOnClickListener(v -> {
                                    openWA(nomorWA, pesanWA);
                                });
                            }
                            if (ivGambar != null) {
                                if (!gambarUrl.isEmpty()) {
                                    Glide.with(this).load(gambarUrl).into(ivGambar);
                                    ivGambar.setVisibility(android.view.View.VISIBLE);
                                } else {
                                    ivGambar.setVisibility(android.view.View.GONE);
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            },
            error -> {
                // Any Volley error, such as a network failure or an answer that is not a JSON
                // array, replaces both cards with the content from setDefaultPromo.
                setDefaultPromo();
            }
        );
        requestQueue.add(request);
    }

    /**
     * Fixed promo content for both slots, used when the promo request fails. Both images are
     * hidden, and each chat button gets a fixed number and message.
     */
    private void setDefaultPromo() {
        TextView tvCyritecJudul = findViewById(R.id.tvPromoCyritecJudul);
        TextView tvCyritecDeskripsi = findViewById(R.id.tvPromoCyritecDeskripsi);
        Button btnWaCyritec = findViewById(R.id.btnWaCyritec);
        if (tvCyritecJudul != null) tvCyritecJudul.setText("Daging Sapi Murah");
        if (tvCyritecDeskripsi != null) tvCyritecDeskripsi.setText("Khusus hari ini! Klik untuk pesan via WA.");
        if (btnWaCyritec != null) {
            btnWaCyritec.setOnClickListener(v -> openWA("620000000001", "Halo, saya tertarik dengan promo daging sapi murah"));
        }
        ImageView imgCyritec = findViewById(R.id.imgPromoCyritec);
        if (imgCyritec != null) imgCyritec.setVisibility(android.view.View.GONE);

        TextView tvLainJudul = findViewById(R.id.tvPromoLainJudul);
        TextView tvLainDeskripsi = findViewById(R.id.tvPromoLainDeskripsi);
        TextView tvLainDiskon = findViewById(R.id.tvPromoLainDiskon);
        Button btnWaLain = findViewById(R.id.btnWaLain);
        if (tvLainJudul != null) tvLainJudul.setText("Bumbu Bakso Instan");
        if (tvLainDeskripsi != null) tvLainDeskripsi.setText("Lebih Gurih, Lebih Hemat! Kemasan 500g");
        if (tvLainDiskon != null) tvLainDiskon.setText("DISKON 15%");
        if (btnWaLain != null) {
            btnWaLain.setOnClickListener(v -> openWA("620000000002", "Saya mau pesan bumbu bakso instan diskon 15%"));
        }
        ImageView imgLain = findViewById(R.id.imgPromoLain);
        if (imgLain != null) imgLain.setVisibility(android.view.View.GONE);
    }

    /**
     * Fetches one JSON object with judul and isi. Missing fields read as empty strings, and both
     * values are stored for the news tap handler.
     */
    private void loadBeritaFromServer() {
        JsonObjectRequest request = new JsonObjectRequest(
            Request.Method.GET, API_BERITA, null,
            response -> {
                try {
                    String judul = response.optString("judul", "");
                    String isi = response.optString("isi", "");
                    fullBeritaJudul = judul;
                    fullBeritaIsi = isi;
                    // Title and body share one TextView, separated by a newline.
                    String teks = judul + "\n" + isi;
                    TextView tvBerita = findViewById(R.id.tvBerita);
                    if (tvBerita != null) tvBerita.setText(teks);
                } catch (Exception e) {
                    setDefaultBerita();
                }
            },
            error -> setDefaultBerita()
        );
        requestQueue.add(request);
    }

    /**
     * Also fills the fields, so a tap on the news area after a failure opens a dialog with this
     * placeholder text.
     */
    private void setDefaultBerita() {
        fullBeritaJudul = "Belum ada berita";
        fullBeritaIsi = "Silakan tambahkan berita melalui admin.";
        TextView tvBerita = findViewById(R.id.tvBerita);
        if (tvBerita != null) tvBerita.setText(fullBeritaJudul + "\n" + fullBeritaIsi);
    }

    /**
     * The message view exists only after show(), so the scrolling method is attached afterwards; a
     * long body can then scroll inside the dialog.
     */
    private void showFullBeritaDialog(String judul, String isi) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(judul);
        builder.setMessage(isi);
        builder.setPositiveButton("Tutup", (dialog, which) -> dialog.dismiss());
        AlertDialog dialog = builder.create();
        dialog.show();
        TextView tvMessage = dialog.findViewById(android.R.id.message);
        if (tvMessage != null) {
            tvMessage.setMovementMethod(new ScrollingMovementMethod());
        }
    }

    /**
     * Keeps only the digits of the number and percent-encodes the message, then lets the system
     * open the link. For example, "+62 812-34" and "Halo kak" give wa.me/6281234?text=Halo%20kak.
     */
    private void openWA(String nomor, String pesan) {
        String cleanNumber = nomor.replaceAll("[^0-9]", "");
        String encodedMessage = Uri.encode(pesan);
        String url = "https://wa.me/" + cleanNumber + "?text=" + encodedMessage;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(intent);
    }

    /**
     * Loads one interstitial at startup. The callbacks only set or clear mInterstitialAd, so
     * nothing is shown until the stop button calls showInterstitialIfAvailable.
     */
    private void loadInterstitialAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        com.google.android.gms.ads.interstitial.InterstitialAd.load(
            this,
            "ca-app-pub-0000000000000000/0000000000",
            adRequest,
            new com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback() {
                @Override
                public void onAdLoaded(com.google.android.gms.ads.interstitial.InterstitialAd interstitialAd) {
                    mInterstitialAd = interstitialAd;
                }
                @Override
                public void onAdFailedToLoad(com.google.android.gms.ads.LoadAdError loadAdError) {
                    mInterstitialAd = null;
                }
            }
        );
    }

    private void showInterstitialIfAvailable() {
        if (mInterstitialAd != null) {
            mInterstitialAd.show(MainActivity.this);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // ZXing returns null for results that belong to another request code, and null contents
        // when the scan was cancelled; both cases leave the saved identity untouched.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (result != null && result.getContents() != null) {
            String rawData = result.getContents();
            // QR content is read as a query string (id, nama, usaha, wa); a plain value is taken as the id
            // Colons are escaped, as a colon would otherwise be read as a scheme and make the URI opaque.
            Uri uri = Uri.parse("?" + rawData.replace(":", "%3A"));
            // Examples: "42" has no id parameter, so the whole text 42 becomes the id and the name
            // falls back to Driver Terlacak; "id=7&wa=123" gives id 7, wa 123, and the default
            // nama and usaha.
            String idCode = rawData;
            if (uri.getQueryParameter("id") != null) idCode = uri.getQueryParameter("id");
            String namaDriver = uri.getQueryParameter("nama") != null ? uri.getQueryParameter("nama") : "Driver Terlacak";
            String namaTokoDynamic = uri.getQueryParameter("usaha") != null ? uri.getQueryParameter("usaha") : "Cyritec Digital";
            String waTerima = uri.getQueryParameter("wa") != null ? uri.getQueryParameter("wa") : "";

            // All four keys are rewritten on every scan, so a value absent from the QR replaces
            // any earlier one with its default. apply() writes to disk asynchronously, but later
            // reads in this process already see the new values.
            SharedPreferences sharedPreferences = getSharedPreferences("tracker", MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("id", idCode);
            editor.putString("nama", namaDriver);
            editor.putString("usaha", namaTokoDynamic);
            editor.putString("wa", waTerima);
            editor.apply();

            TextView tvNamaToko = findViewById(R.id.tvNamaToko);
            TextView tvIdPedagang = findViewById(R.id.tvIdPedagang);
            // The driver's name goes into the shop-name view, matching what onCreate shows from
            // the "nama" key.
            if (tvNamaToko != null) tvNamaToko.setText(namaDriver);
            if (tvIdPedagang != null) tvIdPedagang.setText("(ID: " + idCode + ")");

            Toast.makeText(this, "Halo " + namaDriver + "! ID Kamu: " + idCode, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (statusReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(statusReceiver);
        }
        if (autoRefreshHandler != null && autoRefreshRunnable != null) {
            autoRefreshHandler.removeCallbacks(autoRefreshRunnable);
        }
        // Drops answers still on their way, which would otherwise reach this destroyed screen, and
        // stops the queue's threads.
        requestQueue.cancelAll(request -> true);
        requestQueue.stop();
    }

    /**
     * Asks for one permission at a time and only when it is not yet granted; the answer is not
     * awaited, so onCreate continues at once.
     */
    private void requestPermission(String permission, int code) {
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{permission}, code);
        }
    }
}
