package com.evdera.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;

public class MainActivity extends Activity {

    static final String APP_URL                  = "https://evdera.lovable.app";
    private static final int  PERMISSION_REQ_NOTIFICATIONS = 1001;
    private static final long BACK_EXIT_MS       = 2000;

    /** True while this activity is resumed. */
    public static volatile boolean isAppInForeground;

    private WebView      appView;
    private WebView      splashView;
    private LinearLayout errorLayout;

    private boolean pageReady    = false;
    private boolean splashDone   = false;
    private boolean splashHidden = false;
    private long    lastBackPressed = 0;

    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Holds a song request that arrived before the WebView was ready
     * to handle it. Re-emitted once the app is revealed.
     */
    private String pendingPlayTitle = null;
    private String pendingPlayArtist = null;

    /**
     * The single live MainActivity instance, held weakly so other
     * components can reach the WebView bridge.
     */
    private static java.lang.ref.WeakReference<MainActivity> sInstanceRef = null;

    /** Returns the live MainActivity, or null if there is none. */
    public static MainActivity getInstance() {
        // Returns null once the activity has been destroyed or collected.
        return (sInstanceRef != null) ? sInstanceRef.get() : null;
    }

    /**
     * Forwards the request to the WebView's __triggerPlayTrackByName()
     * function so the app starts playing the chosen song.
     */
    public void playTrackDirectly(String title, String artist) {
        triggerPlayTrack(title, artist);
    }

    /** Escapes a value for use inside a single-quoted JS string literal. */
    private static String jsEscape(String value) {
        // Null becomes an empty JS string. Backslashes are escaped first so the backslashes added
        // for quotes are not doubled. For example, it's becomes it\'s.
        if (value == null) return "";
        return value.replace("\\", "\\\\").replace("'", "\\'")
                .replace("\n", "\\n").replace("\r", "\\r");
    }

    private void triggerPlayTrack(String title, String artist) {
        if (appView == null) return;
        appView.post(() -> {
            // If the page lacks __triggerPlayTrackByName, this falls back to a plain "play", and
            // the title and artist are dropped.
            String js = "(function(){"
                + "if (window.__triggerPlayTrackByName) {"
                + "  window.__triggerPlayTrackByName('" + jsEscape(title) + "',"
                + "                                  '" + jsEscape(artist) + "');"
                + "} else if (window.__triggerMediaAction) {"
                + "  window.__triggerMediaAction('play');"
                + "}"
                + "})()";
            appView.evaluateJavascript(js, null);
        });
    }

    /** Helper: forward seek to JS */
    private void triggerSeekAction(double seconds) {
        if (appView == null) return;
        appView.post(() -> {
            // seconds is written as Java double text, e.g. 90.5. NaN and Infinity print as the JS
            // globals of the same name, which Number.isFinite rejects in the fallback path.
            String js = "(function(){"
                + "if (window.__triggerMediaSeek) { window.__triggerMediaSeek(" + seconds + "); return; }"
                + "var a = document.querySelector('audio');"
                + "if (a && Number.isFinite(" + seconds + ")) a.currentTime = " + seconds + ";"
                + "})()";
            appView.evaluateJavascript(js, null);
        });
    }

    /* ─────────────────────────────────
       Bridge: Media playback service ↔ JavaScript
       ───────────────────────────────── */

    /** Starts the playback service, as a foreground service while playing on API 26+. */
    private void startPlaybackService(Intent intent) {
        try {
            boolean playing = intent.getBooleanExtra("is_playing", false);
            // Only a "playing" update starts a foreground service on API 26+. Paused updates and
            // older APIs use startService.
            if (playing && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(intent);
            } else {
                startService(intent);
            }
        } catch (Exception ignored) {
            // Best-effort.
            try { startService(intent); } catch (Exception ignored2) {}
        }
    }

    private void triggerMediaAction(String action) {
        if (appView == null) return;
        appView.post(() -> {
            // action is placed inside a single-quoted JS literal. The receiver only passes fixed
            // names: play, pause, nexttrack, previoustrack.
            String js = "(function(){"
                + "if (window.__triggerMediaAction) { window.__triggerMediaAction('" + action + "'); return; }"
                + "var a = document.querySelector('audio');"
                + "if (a) {"
                + "  if ('" + action + "' === 'play') a.play();"
                + "  else if ('" + action + "' === 'pause') a.pause();"
                + "}"
                + "})()";
            appView.evaluateJavascript(js, null);
        });
    }

    private final android.content.BroadcastReceiver mediaActionReceiver = new android.content.BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts without an action are ignored, and unknown actions fall through with no
            // effect.
            if (intent == null || intent.getAction() == null) return;
            String action = intent.getAction();
            if ("com.evdera.app.PLAY".equals(action)) {
                triggerMediaAction("play");
            } else if ("com.evdera.app.PAUSE".equals(action)) {
                triggerMediaAction("pause");
            } else if ("com.evdera.app.NEXT".equals(action)) {
                triggerMediaAction("nexttrack");
            } else if ("com.evdera.app.PREV".equals(action)) {
                triggerMediaAction("previoustrack");
            } else if ("com.evdera.app.SEEK".equals(action)) {
                long posMs = intent.getLongExtra("seek_position_ms", 0L);
                // Milliseconds are converted to fractional seconds for the page, e.g. 90500 ms
                // becomes 90.5 s. A missing extra seeks to 0.
                triggerSeekAction(posMs / 1000.0);
            } else if ("com.evdera.app.PLAY_TRACK".equals(action)) {
                String title  = intent.getStringExtra("title");
                String artist = intent.getStringExtra("artist");
                triggerPlayTrack(title, artist);
            }
        }
    };

    /* ─── onCreate ─── */
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Register the global singleton reference.
        sInstanceRef = new java.lang.ref.WeakReference<>(this);

        // Trim stale cache entries, then make sure the periodic
        // reminders are scheduled.
        OfflineCacheManager.clearStaleCache(this);
        MusicReminderScheduler.schedulePeriodicReminders(this);

        // Show a short toast if the activity was opened from a reminder.
        handleReminderIntent(getIntent());

        // If the launch intent asks for a specific song, remember the
        // title/artist so the WebView can start it once it loads.
        handlePlayTrackIntent(getIntent());

        // Keep screen on while app is in foreground
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Status and navigation bars use the app's dark color.
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(0xFF080808);
        window.setNavigationBarColor(0xFF080808);

        setContentView(R.layout.activity_main);

        // Init views
        appView     = findViewById(R.id.webview);
        splashView  = findViewById(R.id.splash_webview);
        errorLayout = findViewById(R.id.error_layout);

        // Retry button
        Button btnRetry = findViewById(R.id.btn_retry);
        btnRetry.setOnClickListener(v -> reloadApp());
        
        // Check updates button on error screen
        Button btnCheckUpdates = findViewById(R.id.btn_check_updates);
        // The update button is optional in the layout, so it is wired only when present.
        if (btnCheckUpdates != null) {
            btnCheckUpdates.setOnClickListener(v -> UpdateManager.checkForUpdates(this, true));
        }

        // Request notification permission for Android 13+
        checkAndRequestNotificationPermission();

        // Register receiver for playback actions
        android.content.IntentFilter filter = new android.content.IntentFilter();
        filter.addAction("com.evdera.app.PLAY");
        filter.addAction("com.evdera.app.PAUSE");
        filter.addAction("com.evdera.app.NEXT");
        filter.addAction("com.evdera.app.PREV");
        filter.addAction("com.evdera.app.SEEK");
        filter.addAction("com.evdera.app.PLAY_TRACK");
        // On API 33+ the receiver is registered as not exported, so these actions are accepted
        // only from broadcasts inside this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mediaActionReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mediaActionReceiver, filter);
        }

        // Init update notification channel and check for updates
        UpdateManager.initNotificationChannel(this);
        
        // Check for updates: right away if requested via intent, otherwise automatically
        if (getIntent() != null && getIntent().getBooleanExtra("extra_check_update", false)) {
            UpdateManager.checkForUpdates(this, true);
        } else {
            // Delay slightly to not block UI
            handler.postDelayed(() -> UpdateManager.checkForUpdates(this, false), 3500L);
        }

        // Splash
        setupSplash();

        // Main WebView
        setupApp();

        // Load app — but if we have a saved state (rotation / process restart), restore it
        if (savedInstanceState == null || appView.restoreState(savedInstanceState) == null) {
            appView.loadUrl(APP_URL);
        }

        // Safety: hide splash after 12s maximum
        handler.postDelayed(() -> {
            // Forces splashDone even if the splash page never calls onSplashComplete. The reveal
            // still waits for pageReady or a visible error screen.
            splashDone = true;
            revealWhenReady();
        }, 12000);
    }

    /* ─── Handle new intents (e.g. song/update link tapped while app open) ─── */ 
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Later getIntent() calls see this newest intent rather than the launch intent.
        setIntent(intent);

        // Re-check for updates when the intent asks for it while the app is already open
        if (intent != null && intent.getBooleanExtra("extra_check_update", false)) {
            UpdateManager.checkForUpdates(this, true);
        }

        handleReminderIntent(intent);
        handlePlayTrackIntent(intent);
    }

    /**
     * Inspects an intent for a PLAY_TRACK request. If found, plays it
     * right away when the page is ready, otherwise stores it so it is
     * replayed once the app is revealed.
     */
    private void handlePlayTrackIntent(Intent intent) {
        if (intent == null) return;
        // A "title" extra alone counts as a play request, even without the PLAY_TRACK action.
        if ("com.evdera.app.PLAY_TRACK".equals(intent.getAction())
                || intent.hasExtra("title")) {
            String title = intent.getStringExtra("title");
            String artist = intent.getStringExtra("artist");
            // A null or blank title is ignored and leaves any earlier pending request untouched.
            if (title != null && !title.trim().isEmpty()) {
                pendingPlayTitle  = title;
                pendingPlayArtist = artist;
                // Once the page has loaded, the song plays at once. Until then it stays pending
                // and revealWhenReady replays it.
                if (pageReady && appView != null) {
                    triggerPlayTrack(title, artist);
                    pendingPlayTitle = null;
                    pendingPlayArtist = null;
                }
            }
        }
    }

    /* ─── Menu with Manual Update Check ─── */
    @Override
    public boolean onCreateOptionsMenu(android.view.Menu menu) {
        menu.add(0, 1, 0, "Check for Updates");
        menu.add(0, 2, 1, "Refresh Page");
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        if (item.getItemId() == 1) { // Check for Updates
            UpdateManager.checkForUpdates(this, true);
            return true;
        } else if (item.getItemId() == 2) { // Refresh
            reloadApp();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /* ─── Notification Permission (Android 13+) ─── */
    private void checkAndRequestNotificationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(
                    new String[]{android.Manifest.permission.POST_NOTIFICATIONS},
                    PERMISSION_REQ_NOTIFICATIONS
                );
            }
        }
    }

    /* ─── Splash ─── */
    @SuppressLint("SetJavaScriptEnabled")
    private void setupSplash() {
        WebSettings s = splashView.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        splashView.setBackgroundColor(0xFF080808);
        splashView.addJavascriptInterface(new SplashBridge(), "AndroidBridge");
        splashView.loadUrl("file:///android_asset/splash.html");
    }

    /* ─── Main App ─── */
    @SuppressLint("SetJavaScriptEnabled")
    private void setupApp() {
        WebSettings s = appView.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        s.setAllowFileAccess(true);
        s.setAllowContentAccess(true);
        s.setUseWideViewPort(true);
        s.setLoadWithOverviewMode(true);
        s.setTextZoom(100);
        s.setSupportZoom(false);
        s.setBuiltInZoomControls(false);
        s.setCacheMode(WebSettings.LOAD_DEFAULT);
        // Append our app token to the user-agent so the web app can detect
        // it is running inside the Android shell.
        s.setUserAgentString(s.getUserAgentString() + " EvdeRaApp/1.0 (Android; Mobile)");

        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(appView, true);
        appView.setBackgroundColor(0xFF05080D);

        // JS bridge: lets the web app hand over current track metadata + play state
        // to MusicPlaybackService.
        appView.addJavascriptInterface(new MediaBridge(), "MediaBridge");
        // The same bridge class is exposed under two JS names. Each name has its own instance, but
        // both act on this activity's state.
        appView.addJavascriptInterface(new MediaBridge(), "Android");

        appView.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // Let the offline cache answer the request when it can
                WebResourceResponse intercepted = OfflineCacheManager.shouldIntercept(MainActivity.this, request);
                // A null from the offline cache means the request goes to the network as usual.
                if (intercepted != null) return intercepted;
                return super.shouldInterceptRequest(view, request);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                errorLayout.setVisibility(View.GONE);
                // Inject the media-session bridge as early as possible
                injectMediaBridgeScript(view);
            }
            @Override
            public void onPageFinished(WebView view, String url) {
                pageReady = true;
                // After a main-frame error without a cached shell the WebView is gone and the
                // error screen stays up.
                if (appView.getVisibility() != View.GONE) errorLayout.setVisibility(View.GONE);
                injectMediaBridgeScript(view);
                revealWhenReady();
            }
            @Override
            public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError err) {
                // Only main-frame failures change the UI. Failed subresources are ignored.
                if (req.isForMainFrame()) {
                    boolean canUseCachedShell = OfflineCacheManager.hasCachedShell(MainActivity.this);
                    if (canUseCachedShell) {
                        // With a cached shell the WebView stays visible and pageReady is not set
                        // here. The reveal then waits for onPageFinished or the 12 s timeout path.
                        view.post(() -> {
                            errorLayout.setVisibility(View.GONE);
                            appView.setVisibility(View.VISIBLE);
                            revealWhenReady();
                        });
                    } else {
                        // pageReady is set even on failure so the splash can leave and show the
                        // error screen.
                        pageReady = true;
                        errorLayout.setVisibility(View.VISIBLE);
                        appView.setVisibility(View.GONE);
                        revealWhenReady();
                    }
                }
            }
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                // These schemes are cancelled and never loaded in the WebView. Other sites open
                // in the browser; only the app's own host loads inside the WebView.
                if (url.startsWith("intent:") || url.startsWith("market:") || url.startsWith("mailto:") || url.startsWith("tel:")) {
                    return true;
                }
                if (request.getUrl().getHost() != null && !isAppHost(request.getUrl())) {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, request.getUrl()));
                    } catch (android.content.ActivityNotFoundException ignored) {
                        // No browser: the link is cancelled.
                    }
                    return true;
                }
                return false;
            }
        });

        appView.setWebChromeClient(new WebChromeClient());
    }

    /* ─── Inject media session bridge on page start and finish ─── */
    private void injectMediaBridgeScript(WebView view) {
        if (view == null) return;
        try (java.io.InputStream in = getAssets().open("media_bridge.js");
             java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream()) {
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
            String js = out.toString("UTF-8");
            // The asset is read again for each injection. A read or encoding failure skips
            // injection silently.
            view.evaluateJavascript(js, null);
        } catch (Exception ignored) {}
    }

    /* ─── Splash bridge ─── */
    public class SplashBridge {
        @JavascriptInterface
        public void onSplashComplete() {
            // @JavascriptInterface calls arrive off the main thread, so state and UI work is
            // posted to the main handler.
            handler.post(() -> { splashDone = true; revealWhenReady(); });
        }

        @JavascriptInterface
        public void checkForUpdates() {
            handler.post(() -> UpdateManager.checkForUpdates(MainActivity.this, true));
        }
    }

    /* ─── Media-session bridge (JS ↔ Native) ───
     *
     * The web app calls `updateMetadata(...)` whenever the current song or
     * play-state changes. We hand it off to MusicPlaybackService.
     */
    public class MediaBridge {
        @JavascriptInterface
        public void updateMetadata(String title, String artist, String album,
                                   String artworkUrl, boolean isPlaying) {
            updateMetadataWithUpcoming(title, artist, album, artworkUrl, isPlaying, null, null);
        }

        // Metadata plus upcoming track hints
        @JavascriptInterface
        public void updateMetadataWithUpcoming(String title, String artist, String album,
                                   String artworkUrl, boolean isPlaying,
                                   String upcomingTitle, String upcomingArtist) {
            // The main-thread post keeps the static flag, the permission request and the service
            // start on the UI thread.
            handler.post(() -> {
                // Reflect into the service-level flag so onBackPressed can read it.
                MusicPlaybackService.isMusicCurrentlyPlaying = isPlaying;

                // Request the notification permission if it is still missing.
                checkAndRequestNotificationPermission();

                Intent svc = new Intent(MainActivity.this, MusicPlaybackService.class);
                svc.setAction("com.evdera.app.UPDATE_METADATA");
                svc.putExtra("title",  title);
                svc.putExtra("artist", artist);
                svc.putExtra("album",  album);
                svc.putExtra("artwork_url", artworkUrl);
                svc.putExtra("is_playing", isPlaying);

                // Send upcoming hints if provided and non-empty
                if (upcomingTitle  != null && !upcomingTitle.trim().isEmpty()) {
                    svc.putExtra("upcoming_title", upcomingTitle);
                }
                if (upcomingArtist != null && !upcomingArtist.trim().isEmpty()) {
                    svc.putExtra("upcoming_artist", upcomingArtist);
                }

                startPlaybackService(svc);

                // Also record the played song in the local history DB.
                if (isPlaying
                        && title != null && !title.trim().isEmpty()
                        && !title.equalsIgnoreCase("INSTA MUSIC")) {
                    MusicHistoryDbHelper.getInstance(MainActivity.this)
                        .recordTrackPlayed(title, artist, album, artworkUrl);
                }
            });
        }

        @JavascriptInterface
        public void updatePlaybackState(boolean isPlaying) {
            // A state-only update sends position and duration as 0.
            updatePlaybackInfo(0, 0, isPlaying);
        }

        @JavascriptInterface
        public void updatePlaybackInfo(double positionSeconds, double durationSeconds,
                                       boolean isPlaying) {
            handler.post(() -> {
                MusicPlaybackService.isMusicCurrentlyPlaying = isPlaying;
                // Request the notification permission if it is still missing.
                checkAndRequestNotificationPermission();

                Intent svc = new Intent(MainActivity.this, MusicPlaybackService.class);
                svc.setAction("com.evdera.app.UPDATE_POSITION");
                // Math.round(double) yields a long, so these extras are longs. For example,
                // 12.3456 s becomes 12346 ms, and negative values become 0.
                svc.putExtra("position_ms",
                        Math.max(0, Math.round(positionSeconds * 1000)));
                svc.putExtra("duration_ms",
                        Math.max(0, Math.round(durationSeconds * 1000)));
                svc.putExtra("is_playing", isPlaying);
                startPlaybackService(svc);
            });
        }

        @JavascriptInterface
        public void checkForUpdates() {
            handler.post(() -> UpdateManager.checkForUpdates(MainActivity.this, true));
        }

        // ── Notification Reminders Settings directly from WebView ──────────────
        @JavascriptInterface
        public void setRemindersEnabled(boolean enabled) {
            try {
                SharedPreferences prefs = getSharedPreferences(
                    "evdera_reminder_prefs", MODE_PRIVATE);
                // This key is read back by getRemindersEnabled, which treats a missing value as
                // enabled.
                prefs.edit().putBoolean("reminders_enabled", enabled).apply();
                if (!enabled) {
                    MusicReminderScheduler.cancelReminders(MainActivity.this);
                } else {
                    MusicReminderScheduler.schedulePeriodicReminders(MainActivity.this);
                }
            } catch (Exception e) {
                android.util.Log.e("MainActivity", "Error in setRemindersEnabled: " + e.getMessage());
            }
        }

        @JavascriptInterface
        public void setReminderInterval(String intervalLabel) {
            handler.post(() -> {
                try {
                    long mins = 30; // default
                    if (intervalLabel != null) {
                        String label = intervalLabel.toLowerCase();
                        // Order matters because matching is by substring: any label containing
                        // "10" means 10 minutes. "1 hour" or "60" means 60, and an unrecognised
                        // label keeps 30.
                        if (label.contains("10")) mins = 10;
                        else if (label.contains("30")) mins = 30;
                        else if (label.contains("1 hour") || label.contains("60")) mins = 60;
                        else if (label.contains("off")) {
                            // "Off" label in the web UI ⇒ disable reminders entirely.
                            setRemindersEnabled(false);
                            // "Off" returns before an interval is stored.
                            return;
                        }
                    }
                    MusicReminderScheduler.setReminderIntervalMinutes(
                        MainActivity.this, mins);
                } catch (Exception ignored) {}
            });
        }

        @JavascriptInterface
        public boolean getRemindersEnabled() {
            try {
                SharedPreferences prefs = getSharedPreferences(
                    "evdera_reminder_prefs", MODE_PRIVATE);
                return prefs.getBoolean("reminders_enabled", true);
            } catch (Exception e) {
                return true;
            }
        }

        @JavascriptInterface
        public void triggerTestReminder() {
            handler.post(() -> MusicReminderScheduler.triggerReminder(MainActivity.this));
        }

        public void showToast(String message) {
            handler.post(() -> {
                android.widget.Toast.makeText(MainActivity.this, message,
                        android.widget.Toast.LENGTH_SHORT).show();
            });
        }

        // ── Offline / network status helpers ──
        @JavascriptInterface
        public boolean isOnline() {
            return OfflineCacheManager.isNetworkAvailable(MainActivity.this);
        }

        @JavascriptInterface
        public String getNetworkStatus() {
            return OfflineCacheManager.getNetworkQualityJson(MainActivity.this);
        }
    }

    /* ─── Reveal app when ready ─── */
    private void revealWhenReady() {
        // Runs once at most; splashHidden latches. The splash leaves only when it has finished, or
        // the 12 s timeout fired, and the page has either loaded or shown the error screen.
        if (splashDone && (pageReady || errorLayout.getVisibility() == View.VISIBLE) && !splashHidden) {
            splashHidden = true;
            // When the error screen is showing, the WebView stays hidden behind it.
            if (errorLayout.getVisibility() != View.VISIBLE) {
                appView.setVisibility(View.VISIBLE);
            }
            // Fades out over 380 ms, then removes the splash from layout so it stops covering the
            // app.
            splashView.animate()
                .alpha(0f)
                .setDuration(380)
                .withEndAction(() -> splashView.setVisibility(View.GONE))
                .start();

            // Replay any pending "play this song" request.
            if (pendingPlayTitle != null) {
                triggerPlayTrack(pendingPlayTitle, pendingPlayArtist);
                pendingPlayTitle  = null;
                pendingPlayArtist = null;
            }
        }
    }

    /** True when the URL is on APP_URL's host, the only one the WebView loads and the cache keeps. */
    static boolean isAppHost(Uri uri) {
        return Uri.parse(APP_URL).getHost().equalsIgnoreCase(uri.getHost());
    }

    private void reloadApp() {
        errorLayout.setVisibility(View.GONE);
        appView.setVisibility(View.VISIBLE);
        // pageReady is set again by onPageFinished or the main-frame error path.
        pageReady = false;
        appView.loadUrl(APP_URL);
    }

    /* ─── Back button: music-aware ───
     *  - Music playing   →  move the task to the background.
     *  - Music paused or stopped  →  WebView history first, then exit
     *    if the user taps back twice.
     *
     * MusicPlaybackService's static isMusicCurrentlyPlaying flag drives the path.
     */
    @Override
    public void onBackPressed() {
        // The bridge sets this flag from every metadata or position update.
        if (MusicPlaybackService.isMusicCurrentlyPlaying) {
            // Music is playing → tuck the activity into the background.
            moveTaskToBack(true);
            android.widget.Toast.makeText(this,
                    "Music continues in the background",
                    android.widget.Toast.LENGTH_SHORT).show();
            return;
        }
        // Music is paused/stopped — let the WebView consume the back press first.
        if (appView != null && appView.canGoBack()) {
            appView.goBack();
            return;
        }
        long now = System.currentTimeMillis();
        // A second press within 2000 ms exits. For example, presses at 0 and 1500 ms exit, while a
        // press at 2500 ms shows the toast again and restarts the window.
        if (now - lastBackPressed < BACK_EXIT_MS) {
            super.onBackPressed();
        } else {
            lastBackPressed = now;
            android.widget.Toast.makeText(this,
                    "Press back again to exit",
                    android.widget.Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shows a brief toast when the activity was opened from a reminder,
     * naming the track to resume if the intent carries one.
     */
    private void handleReminderIntent(Intent intent) {
        if (intent == null) return;
        // Only intents marked from_reminder show a toast.
        if (!intent.getBooleanExtra("from_reminder", false))
            return;
        String title = intent.getStringExtra("resume_title");
        if (title != null && !title.trim().isEmpty()) {
            android.widget.Toast.makeText(this,
                    "Resuming " + title, android.widget.Toast.LENGTH_SHORT).show();
        } else {
            android.widget.Toast.makeText(this,
                    "Welcome back to EvdeRa",
                    android.widget.Toast.LENGTH_SHORT).show();
        }
    }

    /* ─── Lifecycle ─── */
    @Override
    protected void onResume() {
        super.onResume();
        isAppInForeground = true;
        // Resume the WebView.
        if (appView != null) appView.onResume();
        // Check for a pending update install now that the activity is resumed.
        UpdateManager.checkPendingInstallOnResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        isAppInForeground = false;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // This stores the WebView history in the bundle that onCreate later passes to
        // restoreState.
        if (appView != null) appView.saveState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        // The reference is cleared only if it still points here, since a newer instance may
        // already have registered itself.
        if (sInstanceRef != null && sInstanceRef.get() == MainActivity.this) {
            sInstanceRef = null;
        }
        // unregisterReceiver throws if the receiver is not registered, so that case is swallowed.
        try {
            unregisterReceiver(mediaActionReceiver);
        } catch (Exception ignored) {}
        // This drops the 12 s splash timeout, the deferred update check and any queued bridge
        // posts, so none of them touch destroyed views.
        handler.removeCallbacksAndMessages(null);
        if (appView != null) appView.destroy();
        if (splashView != null) splashView.destroy();
        super.onDestroy();
    }

}
