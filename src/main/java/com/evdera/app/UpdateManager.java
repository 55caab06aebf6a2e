/*
 * Checks a remote source for a newer app build, offers it to the user, downloads the APK in the
 * background and hands it to the system installer. checkForUpdates runs fetchUpdateInfo on the
 * shared single-thread executor, which reads a version.json first and falls back to the GitHub
 * releases API, both through httpGet. When the remote versionCode is higher, it posts a
 * notification and a prompt dialog. "Update Now" calls downloadAndInstallApk, which drives a
 * progress dialog and notification through mainHandler and then calls installApk. installApk may
 * park the file in static pending fields until checkPendingInstallOnResume finds the install
 * permission granted.
 */
package com.evdera.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class UpdateManager {
    private static final String TAG = "UpdateManager";
    
    // Update metadata URL
    private static final String VERSION_URL = "https://github.com/example-dev/EvdeRa-Android/releases/download/latest-apk/version.json";
    
    // Direct APK fallback download URL
    private static final String DEFAULT_APK_URL = "https://github.com/example-dev/EvdeRa-Android/releases/download/latest-apk/app-release.apk";
    
    // Fallback GitHub Releases API to get version metadata and direct apk link
    private static final String FALLBACK_RELEASE_API = "https://api.github.com/repos/example-dev/EvdeRa-Android/releases/tags/latest-apk";
    
    // Intent flag for checking updates manually
    public static final String EXTRA_CHECK_UPDATE = "extra_check_update";
    
    // Notification IDs & Channel IDs
    public static final String CHANNEL_ID = "evdera_updates";
    /**
     * The two IDs differ so the "update available" and download-progress notifications can be
     * shown side by side; each is also reused as the request code of its PendingIntent.
     */
    public static final int NOTIFICATION_ID_UPDATE = 202;
    public static final int NOTIFICATION_ID_PROGRESS = 203;
    
    /**
     * One worker thread serves both update checks and downloads, so jobs run one at a time in the
     * order queued; a download queued behind a slow check waits for it to finish.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Bound to the main looper; every view, dialog and Toast change made from the worker thread
     * goes through this handler.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    
    /**
     * Blocks a second download while one is running; volatile because the UI thread writes it and
     * the worker thread reads it, and the reverse.
     */
    private static volatile boolean isDownloading = false;
    /**
     * Set by the progress dialog's cancel button on the UI thread; the worker polls it after
     * connecting and before each chunk is written.
     */
    private static volatile boolean cancelRequested = false;
    /**
     * Set by installApk when the install-from-unknown-sources permission is missing, and read and
     * cleared by checkPendingInstallOnResume once the user comes back.
     */
    private static File pendingInstallFile = null;
    private static String pendingFallbackUrl = null;

    /**
     * Filled by fetchUpdateInfo; versionCode is compared with the installed versionCode, and
     * apkUrl is used both for the download and for the browser fallback.
     */
    public static class UpdateInfo {
        int versionCode;
        String versionName;
        String apkUrl;
        String releaseNotes;
    }

    /**
     * Does nothing below Android O, where channels do not exist, and skips creation when the
     * channel already exists, so calling it before every check is harmless.
     */
    public static void initNotificationChannel(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) {
                NotificationChannel channel = nm.getNotificationChannel(CHANNEL_ID);
                if (channel == null) {
                    channel = new NotificationChannel(CHANNEL_ID, "App Updates", NotificationManager.IMPORTANCE_HIGH);
                    channel.setDescription("Notifies you when a new version of EvdeRa is available and tracks download progress");
                    channel.enableLights(true);
                    channel.enableVibration(true);
                    nm.createNotificationChannel(channel);
                }
            }
        }
    }

    /**
     * forceCheck marks a check the user asked for: only then are the "checking", "up to date" and
     * failure toasts shown, while a background check stays silent unless a newer version is found.
     */
    public static void checkForUpdates(final Activity activity, final boolean forceCheck) {
        if (activity == null || activity.isFinishing()) return;
        initNotificationChannel(activity.getApplicationContext());
        if (forceCheck) {
            Toast.makeText(activity, "Checking for updates...", Toast.LENGTH_SHORT).show();
        }

        executor.execute(() -> {
            try {
                UpdateInfo info = fetchUpdateInfo();
                if (info == null) {
                    if (forceCheck) {
                        mainHandler.post(() -> Toast.makeText(activity, "Unable to check for updates right now. Please check your network.", Toast.LENGTH_SHORT).show());
                    }
                    return;
                }

                // Throws NameNotFoundException if the package lookup fails; the catch below logs
                // it and, for forced checks, shows its message.
                PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
                int currentVersionCode = pInfo.versionCode;
                String currentVersionName = pInfo.versionName;

                Log.d(TAG, "Current versionCode: " + currentVersionCode + ", Remote versionCode: " + info.versionCode);

                // The remote build must be strictly higher: with installed 12, remote 13 prompts,
                // while remote 12 counts as up to date and shows a toast only on a forced check.
                if (info.versionCode > currentVersionCode) {
                    // Show update notification
                    showUpdateAvailableNotification(activity.getApplicationContext(), info);
                    
                    // Show the prompt dialog on the UI thread
                    mainHandler.post(() -> {
                        // The activity may have finished while the network request ran on the
                        // worker thread, so the dialog is only shown if it is still alive.
                        if (!activity.isFinishing()) {
                            showUpdatePromptDialog(activity, info, currentVersionName);
                        }
                    });
                } else if (forceCheck) {
                    mainHandler.post(() -> {
                        Toast.makeText(activity, "EvdeRa is up to date (v" + currentVersionName + ")", Toast.LENGTH_SHORT).show();
                    });
                }
            } catch (Exception e) {
                Log.e(TAG, "Error checking for updates", e);
                if (forceCheck) {
                    mainHandler.post(() -> Toast.makeText(activity, "Update check failed: " + e.getMessage(), Toast.LENGTH_SHORT).show());
                }
            }
        });
    }

    /**
     * Tries two sources in turn and returns the first usable result, or null if both fail or
     * return nothing; any exception in the first source only logs and moves on to the second.
     */
    private static UpdateInfo fetchUpdateInfo() {
        // Try fetching version.json first
        try {
            String jsonResponse = httpGet(VERSION_URL);
            if (jsonResponse != null && !jsonResponse.trim().isEmpty()) {
                JSONObject json = new JSONObject(jsonResponse);
                UpdateInfo info = new UpdateInfo();
                // A missing or zero versionCode defaults to 0, which fails the check below and
                // sends control on to the releases API.
                info.versionCode = json.optInt("versionCode", 0);
                info.versionName = json.optString("versionName", "1.0.0");
                info.apkUrl = json.optString("apkUrl", DEFAULT_APK_URL);
                info.releaseNotes = json.optString("releaseNotes", "New update available with bug fixes and features.");
                if (info.versionCode > 0) {
                    return info;
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "Failed to load version.json, trying GitHub releases API", e);
        }

        // Fallback to GitHub Releases API
        try {
            String apiResponse = httpGet(FALLBACK_RELEASE_API);
            if (apiResponse != null && !apiResponse.trim().isEmpty()) {
                JSONObject release = new JSONObject(apiResponse);
                UpdateInfo info = new UpdateInfo();
                info.releaseNotes = release.optString("body", "New version of EvdeRa is available.");
                info.apkUrl = DEFAULT_APK_URL;

                // Determine version name from tag or title if possible
                String tagName = release.optString("tag_name", "");
                String name = release.optString("name", "");
                
                // Parse assets if available
                if (release.has("assets")) {
                    JSONArray assets = release.getJSONArray("assets");
                    for (int i = 0; i < assets.length(); i++) {
                        JSONObject asset = assets.getJSONObject(i);
                        String assetName = asset.optString("name", "");
                        // Takes the first asset in the API's order whose name contains "release"
                        // or ends in ".apk"; with no match, the default APK URL set above is kept.
                        if (assetName.contains("release") || assetName.endsWith(".apk")) {
                            info.apkUrl = asset.optString("browser_download_url", DEFAULT_APK_URL);
                            break;
                        }
                    }
                }

                // Prefers the release title, then the tag, then the literal "Latest"; for example,
                // name "" and tag "v2.1" gives "v2.1".
                info.versionName = name.isEmpty() ? (tagName.isEmpty() ? "Latest" : tagName) : name;
                // The releases API gives no version code, so treat the release as newer
                info.versionCode = 999;
                return info;
            }
        } catch (Exception e) {
            Log.w(TAG, "Failed fallback to GitHub releases API", e);
        }

        return null;
    }

    /**
     * Returns the response body for HTTP 200, or null for any other final status; connection and
     * read failures propagate as exceptions to the caller's try block.
     */
    private static String httpGet(String urlString) throws Exception {
        URL url = new URL(urlString);
        HttpURLConnection urlConnection = null;
        try {
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setConnectTimeout(8000);
            urlConnection.setReadTimeout(8000);
            urlConnection.setRequestProperty("User-Agent", "EvdeRa-Android");
            urlConnection.setInstanceFollowRedirects(true);

            int status = urlConnection.getResponseCode();
            // Follow up to 5 redirects manually
            int redirects = 0;
            // The connection's own redirect handling does not follow every redirect, for example
            // one that switches between http and https, so remaining 3xx answers are chased here.
            // After five hops the loop stops and a still-3xx status makes the method return null.
            while ((status == HttpURLConnection.HTTP_MOVED_TEMP || status == HttpURLConnection.HTTP_MOVED_PERM ||
                    status == HttpURLConnection.HTTP_SEE_OTHER || status == 307 || status == 308) && redirects < 5) {
                String redirectUrl = urlConnection.getHeaderField("Location");
                if (redirectUrl == null) {
                    break;
                }
                // The old connection is released before the next hop opens, so only the latest
                // connection is left for the finally block to close.
                urlConnection.disconnect();
                url = new URL(redirectUrl);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setConnectTimeout(8000);
                urlConnection.setReadTimeout(8000);
                urlConnection.setRequestProperty("User-Agent", "EvdeRa-Android");
                status = urlConnection.getResponseCode();
                redirects++;
            }

            if (status != HttpURLConnection.HTTP_OK) {
                return null;
            }

            // Each line is re-joined with '\n', so the body always ends in a newline; JSON parsing
            // ignores the trailing whitespace.
            try (BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()))) {
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = br.readLine()) != null) {
                    sb.append(line).append('\n');
                }
                return sb.toString();
            }
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    /**
     * Tapping the notification opens MainActivity with EXTRA_CHECK_UPDATE set to true. NEW_TASK is
     * needed because the intent may be launched from an application context.
     */
    public static void showUpdateAvailableNotification(Context context, UpdateInfo info) {
        try {
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return;

            Intent intent = new Intent(context, MainActivity.class);
            intent.putExtra(EXTRA_CHECK_UPDATE, true);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

            // FLAG_UPDATE_CURRENT replaces the extras of an earlier PendingIntent with the same
            // request code, and FLAG_IMMUTABLE is the mutability flag newer Android versions
            // require on every PendingIntent.
            PendingIntent pi = PendingIntent.getActivity(context, NOTIFICATION_ID_UPDATE, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            Notification.Builder builder;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                builder = new Notification.Builder(context, CHANNEL_ID);
            } else {
                builder = new Notification.Builder(context);
            }

            builder.setContentTitle("EvdeRa Update Available")
                    .setContentText("Version " + info.versionName + " is ready. Tap to download & install.")
                    .setSmallIcon(R.drawable.ic_music_note)
                    .setAutoCancel(true)
                    .setContentIntent(pi);

            // Priority governs heads-up behaviour before Android O; from O on, the channel's
            // IMPORTANCE_HIGH takes its place.
            builder.setPriority(Notification.PRIORITY_HIGH);

            nm.notify(NOTIFICATION_ID_UPDATE, builder.build());
        } catch (Exception e) {
            Log.e(TAG, "Failed to show update notification", e);
        }
    }

    /**
     * Must run on the UI thread; checkForUpdates posts it through mainHandler.
     */
    public static void showUpdatePromptDialog(final Activity activity, final UpdateInfo info, String currentVersionName) {
        if (activity == null || activity.isFinishing()) return;

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("New Update Available");
        builder.setMessage("A new version of EvdeRa is available!\n\n" +
                "• Installed version: v" + currentVersionName + "\n" +
                "• New version: v" + info.versionName + "\n\n" +
                "Release Notes:\n" + info.releaseNotes + "\n\n" +
                "Would you like to download and install this update now?");
        builder.setPositiveButton("Update Now", (dialog, which) -> {
            dialog.dismiss();
            downloadAndInstallApk(activity, info.apkUrl, info.versionName);
        });
        builder.setNeutralButton("Open in Browser", (dialog, which) -> {
            dialog.dismiss();
            try {
                // If no app can handle the URL, the exception is swallowed and the dialog simply
                // closes.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(info.apkUrl));
                activity.startActivity(intent);
            } catch (Exception ignored) {}
        });
        builder.setNegativeButton("Later", (dialog, which) -> dialog.dismiss());
        builder.show();
    }

    /**
     * Must be called on the UI thread because it inflates views and shows a dialog before handing
     * the network work to the executor. The isDownloading guard rejects re-entry; for example, a
     * second tap on "Update Now" only shows a toast.
     */
    public static void downloadAndInstallApk(final Activity activity, final String apkUrl, final String versionName) {
        if (activity == null || activity.isFinishing()) return;
        if (isDownloading) {
            Toast.makeText(activity, "Update download is already in progress...", Toast.LENGTH_SHORT).show();
            return;
        }

        isDownloading = true;
        cancelRequested = false;

        View dialogView = LayoutInflater.from(activity).inflate(R.layout.dialog_update_progress, null);
        TextView titleText = dialogView.findViewById(R.id.update_dialog_title);
        TextView statusText = dialogView.findViewById(R.id.update_status_text);
        ProgressBar progressBar = dialogView.findViewById(R.id.update_progress_bar);
        TextView percentText = dialogView.findViewById(R.id.update_progress_percent);
        TextView bytesText = dialogView.findViewById(R.id.update_progress_bytes);
        Button btnCancel = dialogView.findViewById(R.id.btn_update_cancel);
        Button btnAction = dialogView.findViewById(R.id.btn_update_action);

        titleText.setText("Downloading EvdeRa v" + versionName);
        statusText.setText("Connecting to download server...");
        progressBar.setIndeterminate(true);
        percentText.setText("0%");
        bytesText.setText("Connecting...");
        
        // Setup custom styling for ProgressBar
        progressBar.setProgressTintList(ColorStateList.valueOf(0xFFFF5100)); // Orange accent
        progressBar.setIndeterminateTintList(ColorStateList.valueOf(0xFFFF5100));

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(dialogView);
        // Back presses and outside touches are ignored, so the dialog closes only through its
        // buttons or the cancel and finish paths.
        builder.setCancelable(false);
        AlertDialog progressDialog = builder.create();
        
        if (progressDialog.getWindow() != null) {
            // A transparent window background lets the inflated layout draw its own background and
            // corners.
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        }

        // The cancel button has two roles: during a download it only raises the flag, and the
        // worker ends the download at its next check; once isDownloading is false it closes the
        // dialog.
        btnCancel.setOnClickListener(v -> {
            if (isDownloading) {
                cancelRequested = true;
                statusText.setText("Cancelling download...");
                btnCancel.setEnabled(false);
            } else {
                progressDialog.dismiss();
            }
        });

        progressDialog.show();

        // Show ongoing progress notification
        updateDownloadNotification(activity.getApplicationContext(), versionName, -1, "Connecting...", false, null);

        executor.execute(() -> {
            HttpURLConnection connection = null;
            InputStream is = null;
            FileOutputStream fos = null;

            try {
                URL url = new URL(apkUrl);
                connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(30000);
                connection.setRequestProperty("User-Agent", "EvdeRa-Android");
                connection.setInstanceFollowRedirects(true);

                int status = connection.getResponseCode();
                // Follow up to 5 redirects manually
                int redirects = 0;
                while ((status == HttpURLConnection.HTTP_MOVED_TEMP || status == HttpURLConnection.HTTP_MOVED_PERM ||
                        status == HttpURLConnection.HTTP_SEE_OTHER || status == 307 || status == 308) && redirects < 5) {
                    String redirectUrl = connection.getHeaderField("Location");
                    if (redirectUrl == null) {
                        break;
                    }
                    connection.disconnect();
                    url = new URL(redirectUrl);
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setConnectTimeout(15000);
                    connection.setReadTimeout(30000);
                    connection.setRequestProperty("User-Agent", "EvdeRa-Android");
                    status = connection.getResponseCode();
                    redirects++;
                }

                // This check comes before any file exists, so there is nothing to delete and null
                // is passed.
                if (cancelRequested) {
                    handleDownloadCancelled(activity, progressDialog, null);
                    return;
                }

                if (status != HttpURLConnection.HTTP_OK) {
                    throw new Exception("Server response HTTP " + status);
                }

                // getContentLength gives -1 when the server sends no length, or when the length
                // does not fit in an int; percent then stays -1 and the UI stays indeterminate.
                int fileLength = connection.getContentLength();
                is = new BufferedInputStream(connection.getInputStream());

                // Prepare target path in cache dir
                File cacheDir = activity.getExternalCacheDir() != null ? activity.getExternalCacheDir() : activity.getCacheDir();
                File updatesDir = new File(cacheDir, "updates");
                if (!updatesDir.exists()) {
                    updatesDir.mkdirs();
                }
                File destFile = new File(updatesDir, "EvdeRa-v" + versionName + ".apk");
                // The canonical parent must be the updates directory itself. A versionName such as
                // "1.2" yields "EvdeRa-v1.2.apk" inside it, while one holding path segments such
                // as "/../../x" resolves elsewhere and is rejected before anything is written.
                File destParent = destFile.getCanonicalFile().getParentFile();
                if (destParent == null || !destParent.equals(updatesDir.getCanonicalFile())) {
                    throw new Exception("Invalid update file name");
                }
                // A file left over from an earlier download of the same version is removed first,
                // so the new bytes start from an empty file.
                if (destFile.exists()) {
                    destFile.delete();
                }

                fos = new FileOutputStream(destFile);

                byte[] data = new byte[8192];
                long total = 0;
                int count;
                long lastUpdate = 0;

                // Cancellation is checked before each 8 KB chunk is written, and the partial file
                // is deleted on the way out.
                while ((count = is.read(data)) != -1) {
                    if (cancelRequested) {
                        handleDownloadCancelled(activity, progressDialog, destFile);
                        return;
                    }

                    total += count;
                    fos.write(data, 0, count);

                    // Publish progress to UI at most every 120 ms to avoid UI flooding
                    long now = System.currentTimeMillis();
                    // Progress is published at most once every 120 ms; chunks read in between are
                    // written to disk but not reported.
                    if (now - lastUpdate >= 120) {
                        lastUpdate = now;
                        // total is a long, so total * 100 cannot overflow; for example, 5,242,880
                        // of 20,971,520 bytes gives 25.
                        final int percent = fileLength > 0 ? (int) (total * 100 / fileLength) : -1;
                        final String progressBytes = formatBytes(total) + ((fileLength > 0) ? (" / " + formatBytes(fileLength)) : "");
                        
                        mainHandler.post(() -> {
                            if (!activity.isFinishing() && progressDialog.isShowing()) {
                                if (percent >= 0) {
                                    progressBar.setIndeterminate(false);
                                    progressBar.setProgress(percent);
                                    statusText.setText("Downloading update: " + percent + "%");
                                    percentText.setText(percent + "%");
                                } else {
                                    progressBar.setIndeterminate(true);
                                    statusText.setText("Downloading update...");
                                    percentText.setText("");
                                }
                                bytesText.setText(progressBytes);
                            }
                        });

                        // The notification is updated directly from the worker thread, at the same
                        // throttled rate as the dialog.
                        updateDownloadNotification(activity.getApplicationContext(), versionName, percent, progressBytes, false, null);
                    }
                }

                // Flushed before the final cancel check, so a file that is kept is complete on
                // disk.
                fos.flush();

                if (cancelRequested) {
                    handleDownloadCancelled(activity, progressDialog, destFile);
                    return;
                }

                final long finalSize = destFile.length();
                Log.d(TAG, "Update APK downloaded successfully, size: " + finalSize + " bytes");

                // Complete progress state in UI
                mainHandler.post(() -> {
                    isDownloading = false;
                    cancelRequested = false;
                    if (!activity.isFinishing() && progressDialog.isShowing()) {
                        progressBar.setIndeterminate(false);
                        progressBar.setProgress(100);
                        statusText.setText("Download complete! Ready to install.");
                        percentText.setText("100%");
                        bytesText.setText(formatBytes(finalSize));
                        btnCancel.setText("Close");
                        btnCancel.setEnabled(true);
                        btnCancel.setOnClickListener(v -> progressDialog.dismiss());
                        btnAction.setVisibility(View.VISIBLE);
                        btnAction.setText("Install Now");
                        btnAction.setOnClickListener(v -> installApk(activity, destFile, apkUrl));
                    }
                    
                    updateDownloadNotification(activity.getApplicationContext(), versionName, 100, "Download complete. Tap to install.", true, destFile);
                    // Trigger install automatically
                    installApk(activity, destFile, apkUrl);
                });

            } catch (Exception e) {
                Log.e(TAG, "Download error", e);
                // Reset on the worker thread so that Retry, which dismisses this dialog and calls
                // downloadAndInstallApk again, passes the isDownloading guard.
                isDownloading = false;
                final String err = (e.getMessage() != null && !e.getMessage().isEmpty()) ? e.getMessage() : "Unknown network error";
                mainHandler.post(() -> {
                    if (!activity.isFinishing() && progressDialog.isShowing()) {
                        progressBar.setIndeterminate(false);
                        progressBar.setProgress(0);
                        statusText.setText("Download failed: " + err);
                        bytesText.setText("Failed");
                        btnCancel.setText("Close");
                        btnCancel.setEnabled(true);
                        btnCancel.setOnClickListener(v -> progressDialog.dismiss());
                        btnAction.setVisibility(View.VISIBLE);
                        btnAction.setText("Retry");
                        btnAction.setOnClickListener(v -> {
                            progressDialog.dismiss();
                            downloadAndInstallApk(activity, apkUrl, versionName);
                        });
                    }
                    Toast.makeText(activity, "Download failed: " + err, Toast.LENGTH_LONG).show();
                    cancelDownloadNotification(activity.getApplicationContext());
                });
            } finally {
                // Runs on every exit, including the early returns after a cancel, so the stream,
                // file and connection are closed in all cases.
                if (fos != null) try { fos.close(); } catch (Exception ignored) {}
                if (is != null) try { is.close(); } catch (Exception ignored) {}
                if (connection != null) connection.disconnect();
            }
        });
    }

    /**
     * Called on the worker thread. It resets both flags and deletes any partial file at once, then
     * switches to the UI thread to show "Download cancelled." and dismiss the dialog 800 ms later.
     */
    private static void handleDownloadCancelled(final Activity activity, final AlertDialog progressDialog, File destFile) {
        isDownloading = false;
        cancelRequested = false;
        if (destFile != null && destFile.exists()) {
            try { destFile.delete(); } catch (Exception ignored) {}
        }
        cancelDownloadNotification(activity.getApplicationContext());
        mainHandler.post(() -> {
            try {
                if (!activity.isFinishing() && progressDialog != null && progressDialog.isShowing()) {
                    // The status view is looked up through the dialog, because this method has no
                    // reference to the views created in downloadAndInstallApk.
                    TextView statusText = progressDialog.findViewById(R.id.update_status_text);
                    if (statusText != null) {
                        statusText.setText("Download cancelled.");
                    }
                    mainHandler.postDelayed(() -> {
                        try {
                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                        } catch (Exception ignored) {}
                    }, 800);
                }
            } catch (Exception ignored) {}
            Toast.makeText(activity, "Update download cancelled", Toast.LENGTH_SHORT).show();
        });
    }

    /**
     * Always reports in MB with one decimal and a dot separator because of Locale.US; for example,
     * 1,572,864 bytes gives "1.5 MB", and zero or negative gives "0.0 MB".
     */
    private static String formatBytes(long bytes) {
        if (bytes <= 0) return "0.0 MB";
        double mb = bytes / (1024.0 * 1024.0);
        return String.format(Locale.US, "%.1f MB", mb);
    }

    /**
     * Every call posts under the same notification ID, so each one replaces the previous progress
     * or ready notification instead of adding a new one.
     */
    public static void updateDownloadNotification(Context context, String versionName, int percent, String progressText, boolean complete, File destFile) {
        try {
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return;

            Notification.Builder builder;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                builder = new Notification.Builder(context, CHANNEL_ID);
            } else {
                builder = new Notification.Builder(context);
            }

            builder.setSmallIcon(R.drawable.ic_music_note);

            // If complete is true but the file is missing, the ongoing progress branch is used
            // instead, which keeps a tap from pointing at a file that no longer exists.
            if (complete && destFile != null && destFile.exists()) {
                Intent intent = createInstallIntent(context, destFile);
                PendingIntent pi = PendingIntent.getActivity(context, NOTIFICATION_ID_PROGRESS, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                builder.setContentTitle("EvdeRa Update Ready")
                        .setContentText("Version " + versionName + " downloaded. Tap to install.")
                        .setProgress(0, 0, false)
                        .setOngoing(false)
                        .setAutoCancel(true)
                        .setContentIntent(pi);
                builder.setPriority(Notification.PRIORITY_HIGH);
            } else {
                builder.setContentTitle("Downloading EvdeRa v" + versionName)
                        .setContentText(progressText)
                        .setOngoing(true);
                if (percent >= 0) {
                    // With a negative percent, the indeterminate form is shown instead of a bar
                    // stuck at 0.
                    builder.setProgress(100, percent, false);
                } else {
                    builder.setProgress(100, 0, true);
                }
            }

            nm.notify(NOTIFICATION_ID_PROGRESS, builder.build());
        } catch (Exception e) {
            Log.e(TAG, "Failed to update download notification", e);
        }
    }

    public static void cancelDownloadNotification(Context context) {
        try {
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) {
                nm.cancel(NOTIFICATION_ID_PROGRESS);
            }
        } catch (Exception ignored) {}
    }

    public static Intent createInstallIntent(Context context, File destFile) {
        // The authority is the package name plus ".provider"; FileProvider.getUriForFile throws
        // IllegalArgumentException when no configured path covers the file, and callers catch it.
        Uri apkUri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", destFile);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
        // The read grant lets the installer open the content URI, and NEW_TASK allows launching
        // from the notification's non-activity context.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /**
     * An empty, missing or null file sends the user to apkUrl in a browser. On Android O and
     * later, a missing install permission parks the file and shows a prompt that leads to the
     * system settings page.
     */
    public static void installApk(final Activity activity, final File apkFile, final String apkUrl) {
        if (activity == null || activity.isFinishing()) return;
        if (apkFile == null || !apkFile.exists() || apkFile.length() == 0) {
            Toast.makeText(activity, "Update package not found. Opening browser...", Toast.LENGTH_SHORT).show();
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(apkUrl)));
            } catch (Exception ignored) {}
            return;
        }

        try {
            // Check for install packages permission on Android O+
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                boolean canRequest = activity.getPackageManager().canRequestPackageInstalls();
                if (!canRequest) {
                    // Save file reference and show permission prompt
                    pendingInstallFile = apkFile;
                    pendingFallbackUrl = apkUrl;
                    
                    AlertDialog.Builder b = new AlertDialog.Builder(activity);
                    b.setTitle("Install Permission Required");
                    b.setMessage("Android requires permission to install app updates for EvdeRa.\n\n" +
                            "Please tap 'Settings', turn on 'Allow from this source', then return here to complete installation.");
                    b.setPositiveButton("Settings", (dialog, which) -> {
                        try {
                            Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
                            settingsIntent.setData(Uri.parse("package:" + activity.getPackageName()));
                            activity.startActivity(settingsIntent);
                        } catch (Exception e) {
                            Toast.makeText(activity, "Error opening settings: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    });
                    b.setNegativeButton("Cancel", (dialog, which) -> {
                        pendingInstallFile = null;
                        dialog.dismiss();
                    });
                    b.show();
                    return;
                }
            }

            Intent intent = createInstallIntent(activity, apkFile);
            // Any failure here, including the FileProvider exception, falls through to the catch,
            // which opens apkUrl in a browser.
            activity.startActivity(intent);
        } catch (Exception e) {
            Log.e(TAG, "Failed to launch installer", e);
            Toast.makeText(activity, "Installer error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(apkUrl)));
            } catch (Exception ignored) {}
        }
    }

    /**
     * Meant for the activity's resume path. Below Android O no permission is needed, so a parked
     * file is installed right away. The pending fields are cleared before the retry, so a failed
     * retry does not repeat on every resume unless installApk parks the file again.
     */
    public static void checkPendingInstallOnResume(final Activity activity) {
        if (activity == null || activity.isFinishing()) return;
        if (pendingInstallFile != null && pendingInstallFile.exists()) {
            boolean canInstall = Build.VERSION.SDK_INT < Build.VERSION_CODES.O || activity.getPackageManager().canRequestPackageInstalls();
            if (canInstall) {
                File apkToInstall = pendingInstallFile;
                String fallbackUrl = pendingFallbackUrl;
                pendingInstallFile = null;
                pendingFallbackUrl = null;
                // Retry installation automatically
                installApk(activity, apkToInstall, fallbackUrl);
            }
        }
    }
}
