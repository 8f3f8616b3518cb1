/*
 * Checks a JSON manifest on the release host for a newer build, downloads that APK into the cache,
 * verifies it against the SHA-256 the manifest pins, and hands it to a PackageInstaller session.
 * check runs fetchLatest on a worker thread and compares versionCode with the installed one. Back
 * on the main thread it offers the result to UpdateBar, unless the user postponed that exact
 * version. The throttling and postponement timestamps live in the private "updates" preferences
 * that checkIfDue, check, postpone and isPostponed share. downloadAsync must finish and pass its
 * File to commitSession, whose outcome arrives later as an ACTION_STATUS broadcast.
 */
package com.welnerix.redsky;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Self-updater: a JSON manifest on the release host, the APK's SHA-256 pinned
 * against latest.json. On Android 12+ the APK is installed through a
 * PackageInstaller session that asks for no user action where the OS allows it.
 */
final class UpdateChecker {

    /**
     * Receives the fetched manifest (null when the fetch or parse failed) and whether its
     * versionCode exceeds the installed one; check invokes it on the main thread.
     */
    interface Result { void done(Latest latest, boolean update); }

    /**
     * Parsed manifest fields: missing keys become 0 or empty strings, and sha256 is trimmed and
     * lowercased so it can be compared directly with the hex digest.
     */
    static final class Latest {
        int versionCode;
        String versionName;
        String url;
        String sha256;
        String notes;
    }

    static final String RELEASE_HOST = "release.example";
    static final String UPDATE_BASE = "https://" + RELEASE_HOST + "/android";
    /**
     * The 100 MiB cap is enforced by copy on both the download and the session write.
     */
    private static final long MAX_APK_BYTES = 100L * 1024 * 1024;
    /**
     * Exactly 64 lowercase hex characters; fetchLatest lowercases the manifest value before this
     * test.
     */
    private static final Pattern SHA256 = Pattern.compile("[0-9a-f]{64}");
    private static final long CHECK_EVERY_MS = 6L * 60 * 60 * 1000;
    private static final long POSTPONE_MS = 24L * 60 * 60 * 1000;
    private static final String PREFS = "updates";
    static final String ACTION_STATUS = "com.welnerix.redsky.UPDATE_SESSION_STATUS";

    private UpdateChecker() {}

    /** Background check at most every 6h; shows the update bar if an update is found. */
    static void checkIfDue(Activity activity) {
        // A stored 0 means never checked, so the first call always proceeds. Example: a check 5h
        // ago gives 5h < 6h and returns early, while a check 7h ago goes ahead.
        long last = prefs(activity).getLong("checked_at", 0);
        if (System.currentTimeMillis() - last < CHECK_EVERY_MS) return;
        check(activity, false, null);
    }

    /** Fetches latest.json off the main thread, then inspects it. Callback (if any) is on main. */
    static void check(Activity activity, boolean manual, Result result) {
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            Latest latest = fetchLatest();
            if (latest != null) {
                // The timestamp is recorded only on a successful fetch, so a failed check leaves
                // checkIfDue free to retry on its next call.
                prefs(activity).edit().putLong("checked_at", System.currentTimeMillis()).apply();
            }
            // installedCode returns Integer.MAX_VALUE on error, so a failed lookup never yields
            // update=true.
            boolean update = latest != null && latest.versionCode > installedCode(activity);
            // Manual checks ignore a postponement, so the user can still get an offer they
            // dismissed earlier.
            boolean postponed = update && !manual && isPostponed(activity, latest);
            main.post(() -> {
                // The activity may have finished while the network call ran; the bar is skipped
                // then, but the callback still fires.
                if (update && !postponed && !activity.isFinishing()) {
                    UpdateBar.get(activity).offer(latest);
                }
                if (result != null) result.done(latest, update);
            });
        }, "update-check").start();
    }

    /**
     * Postponement is tied to a single versionCode, so a later release fails the equality test in
     * isPostponed and is offered at once.
     */
    static void postpone(Context context, Latest latest) {
        prefs(context).edit()
            .putInt("postponed_code", latest.versionCode)
            .putLong("postponed_at", System.currentTimeMillis())
            .apply();
    }

    /**
     * True only when the manifest's versionCode equals the stored one and less than 24h have
     * passed since postpone. Example: code 42 postponed at noon is still hidden at 10:00 the next
     * day and offered again at 13:00.
     */
    private static boolean isPostponed(Context context, Latest latest) {
        SharedPreferences prefs = prefs(context);
        return prefs.getInt("postponed_code", 0) == latest.versionCode
            && System.currentTimeMillis() - prefs.getLong("postponed_at", 0) < POSTPONE_MS;
    }

    static Latest fetchLatest() {
        try {
            // The timestamp query parameter makes each request URL distinct, so intermediate
            // caches do not serve a stale manifest.
            byte[] body = get(UPDATE_BASE + "/latest.json?t=" + System.currentTimeMillis());
            // Non-200 responses yield null, and any parse or I/O exception also yields null, which
            // callers treat as a failed check.
            if (body == null) return null;
            JSONObject object = new JSONObject(new String(body, "UTF-8"));
            Latest latest = new Latest();
            latest.versionCode = object.optInt("versionCode", 0);
            latest.versionName = object.optString("versionName", "");
            latest.url = object.optString("url", "");
            latest.sha256 = object.optString("sha256", "").trim().toLowerCase();
            latest.notes = object.optString("notes", "");
            return latest;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Absolute URLs are accepted only as https on the release host, any other scheme or
     * protocol-relative form is rejected, and relative paths go under UPDATE_BASE after any ".."
     * segment is refused. Example: "builds/x.apk" and "/builds/x.apk" both become UPDATE_BASE +
     * "/builds/x.apk".
     */
    static String downloadUrl(Latest latest) {
        String url = latest.url;
        if (url == null || url.isEmpty()) return null;
        if (url.startsWith("https://" + RELEASE_HOST + "/")) return url;
        if (url.contains("://") || url.startsWith("//")) return null;

        for (String part : url.split("/")) {
            if (part.equals("..")) return null;
        }
        // Leading slashes are stripped so the join never produces a double slash.
        return UPDATE_BASE + "/" + url.replaceFirst("^/+", "");
    }

    interface DownloadListener {
        /**
         * percent is -1 when the server sends no content length.
         */
        void onProgress(int percent); // -1 = unknown
        void onDone(File apk, String error);
    }

    /** Downloads the APK to cache and verifies the pinned hash. Callback is on a worker thread. */
    static void downloadAsync(Context context, Latest latest, DownloadListener listener) {
        new Thread(() -> {
            String url = downloadUrl(latest);
            // Refuses to download when there is no usable URL or no well-formed pinned hash, so a
            // build that cannot be verified is never fetched.
            if (url == null || !SHA256.matcher(latest.sha256).matches()) {
                listener.onDone(null, "Обновление опубликовано без проверочной суммы - не устанавливаю.");
                return;
            }
            File dir = new File(context.getCacheDir(), "updates");
            //noinspection ResultOfMethodCallIgnored
            dir.mkdirs();
            // The file name includes versionCode, so a rerun for the same release overwrites the
            // earlier partial or verified file.
            File apk = new File(dir, "redsky-" + latest.versionCode + ".apk");
            try {
                if (!getToFile(url, apk, listener)) {
                    //noinspection ResultOfMethodCallIgnored
                    apk.delete();
                    listener.onDone(null, "Загрузка не завершена.");
                    return;
                }
                // The hash covers the whole file after the stream has closed; a mismatch deletes
                // the file so it cannot reach commitSession.
                if (!latest.sha256.equals(sha256(apk))) {
                    //noinspection ResultOfMethodCallIgnored
                    apk.delete();
                    listener.onDone(null, "Загруженное обновление не совпадает с опубликованной сборкой и удалено.");
                    return;
                }
                // On success the verified file stays in the cache for commitSession, which deletes
                // it.
                listener.onDone(apk, null);
            } catch (Exception e) {
                //noinspection ResultOfMethodCallIgnored
                apk.delete();
                // Reached on any exception, including the size cap thrown by copy, after the
                // partial file has been deleted.
                listener.onDone(null, "Загрузка не завершена.");
            }
        }, "update-download").start();
    }

    /**
     * Commits the staged APK to a PackageInstaller session whose status is
     * broadcast as ACTION_STATUS to this package. The staged file is deleted
     * right after the session streams it into its own storage. Returns false
     * if the session could not be set up, written or committed; the staged
     * file is deleted in that case too.
     */
    static boolean commitSession(Context context, File apk) {
        PackageInstaller installer = context.getPackageManager().getPackageInstaller();
        int sessionId = -1;
        try {
            // A full install that targets this app's own package name, sized to the staged file.
            PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                    PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            params.setAppPackageName(context.getPackageName());
            params.setSize(apk.length());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // Ask the OS to install the update without a confirmation prompt where it permits that.
                params.setRequireUserAction(
                        PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
            }
            // sessionId stays -1 until creation succeeds, which tells the catch block whether
            // there is a session to abandon.
            sessionId = installer.createSession(params);
            PackageInstaller.Session session = installer.openSession(sessionId);
            try {
                try (OutputStream out = session.openWrite("redsky-update", 0, apk.length());
                     InputStream in = new FileInputStream(apk)) {
                    // Streams through copy with the same 100 MiB cap and no progress listener;
                    // fsync runs before the stream closes so the bytes reach storage before
                    // commit.
                    copy(in, out, MAX_APK_BYTES, null, -1);
                    session.fsync(out);
                }
                // Once the session holds the bytes the cached copy is no longer needed; the delete
                // result is ignored.
                apk.delete();

                int flags = PendingIntent.FLAG_UPDATE_CURRENT;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    flags |= PendingIntent.FLAG_MUTABLE; // the OS fills in EXTRA_STATUS
                }
                // setPackage limits the status broadcast to this app's own receivers.
                Intent status = new Intent(ACTION_STATUS).setPackage(context.getPackageName());
                // Using sessionId as the request code gives each session its own PendingIntent, so
                // FLAG_UPDATE_CURRENT does not merge the statuses of different sessions.
                PendingIntent sink = PendingIntent.getBroadcast(context, sessionId, status, flags);
                session.commit(sink.getIntentSender());
                // true only means the commit was handed off; whether the install succeeds arrives
                // asynchronously in the broadcast.
                return true;
            } finally {
                session.close();
            }
        } catch (Exception e) {
            // Abandoning discards a partly written session; cleanup errors are swallowed so the
            // method still returns false.
            if (sessionId >= 0) {
                try { installer.abandonSession(sessionId); } catch (Exception ignored) {}
            }
            apk.delete();
            return false;
        }
    }

    static int installedCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            return Integer.MAX_VALUE; // fail closed: no update offering on errors
        }
    }

    static String installedName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "";
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Small GET for the manifest: 10s connect and read timeouts, any status but HTTP 200 returns
     * null, and a body over 1 MiB makes copy throw.
     */
    private static byte[] get(String endpoint) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        HttpURLConnection connection = (HttpURLConnection) new URL(endpoint).openConnection();
        try {
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
            try (InputStream in = connection.getInputStream()) {
                copy(in, out, 1024 * 1024, null, -1);
            }
            return out.toByteArray();
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Streams the APK to target with a 3-minute read timeout and returns false on non-200 before
     * the file is opened. Content-Length, or -1 when absent, is passed on so copy can report
     * progress.
     */
    private static boolean getToFile(String endpoint, File target, DownloadListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(endpoint).openConnection();
        try {
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(180000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return false;
            long total = connection.getContentLengthLong();
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(target)) {
                copy(in, out, MAX_APK_BYTES, listener, total);
                return true;
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Copies until end of stream and throws once the running total exceeds limit, checking before
     * the chunk is written. Progress fires only when the integer percent changes, and the -2 start
     * makes the first value always reported. Example: with total 1,000,000, the first 65,536 bytes
     * give 6, reported once until it reaches 7.
     */
    private static void copy(InputStream in, OutputStream out, long limit, DownloadListener listener, long total)
            throws IOException {
        byte[] buffer = new byte[64 * 1024];
        long copied = 0;
        int percent = -2, count;
        while ((count = in.read(buffer)) >= 0) {
            copied += count;
            if (copied > limit) throw new IOException("download exceeds limit");
            out.write(buffer, 0, count);
            if (listener != null) {
                int p = total > 0 ? (int) (copied * 100 / total) : -1;
                if (p != percent) {
                    percent = p;
                    listener.onProgress(percent);
                }
            }
        }
    }

    /**
     * Reads in 64 KiB chunks and renders the digest as 64 lowercase hex digits, the form SHA256
     * demands of the manifest value.
     */
    private static String sha256(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[64 * 1024];
            int count;
            while ((count = in.read(buffer)) >= 0) digest.update(buffer, 0, count);
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : digest.digest()) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    /**
     * Uses the same API 31 threshold at which commitSession requests USER_ACTION_NOT_REQUIRED.
     */
    static boolean silentEligible() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;
    }
}
