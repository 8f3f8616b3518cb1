/*
 * Exercises the update flow end to end: release writes latest.json into RELEASE_DIR for the
 * release server, and tests drive checks through the Updates plugin, through MainActivity
 * resuming, and by tapping the update bar's buttons found by their text. The installed build is
 * versionCode 1, so a higher published code is offered. The checked_at preference in "updates" is
 * moved back by resume to make time pass.
 */
package com.welnerix.redsky;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.widget.ProgressBar;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.List;
import java.util.Random;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UpdatesTest extends AppTest {

    /** Publishes latest.json on the release stand-in; the installed build is versionCode 1. */
    void release(int code, String url, String sha256) throws Exception {
        // versionName comes from the code, so release(2, ...) is offered as 2.0.
        JSONObject latest = new JSONObject().put("versionCode", code).put("versionName", code + ".0")
                .put("url", url).put("sha256", sha256).put("notes", "");
        Files.writeString(RELEASE_DIR.resolve("latest.json"), latest.toString());
    }

    /** Publishes an APK and returns its SHA-256. */
    String apk(String name) throws Exception {
        // Random seeded with 7 gives the same 300 000 bytes on every run; the hex digest is
        // lowercase.
        byte[] bytes = new byte[300_000];
        new Random(7).nextBytes(bytes);
        Files.write(RELEASE_DIR.resolve(name), bytes);
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    @Test
    public void manualCheckResolvesAndOffersEvenWhenPostponed() throws Exception {
        start();
        release(2, "", "");
        JSONObject result = call("Updates", "check", "{}").getJSONObject("data");
        assertTrue(result.getBoolean("update"));
        assertEquals("2.0", result.getString("latest"));
        assertEquals("1.0", result.getString("version"));
        // Postponing hides the bar, yet the next manual check still reports the update and shows
        // the bar again.
        tap("Позже");
        await(() -> shown("Доступна версия") == null);

        assertTrue(call("Updates", "check", "{}").getJSONObject("data").getBoolean("update"));
        assertNotNull(shown("Доступна версия 2.0"));

        release(1, "", "");
        assertFalse(call("Updates", "check", "{}").getJSONObject("data").getBoolean("update"));
        // Without latest.json the server answers 404 and check rejects with an error instead of
        // resolving.
        Files.delete(RELEASE_DIR.resolve("latest.json"));
        JSONObject failed = call("Updates", "check", "{}");
        assertFalse(failed.getBoolean("success"));
        assertEquals("не удалось проверить обновления", failed.getJSONObject("error").getString("message"));
    }

    @Test
    public void automaticCheckOnResumeKeepsItsIntervalAndThePostponement() throws Exception {
        release(2, "", "");
        start();
        tap("Позже");
        await(() -> shown("Доступна версия") == null);

        release(3, "", "");
        // resume(0) leaves checked_at where the check on start set it, inside the 6 h interval, so
        // version 3 is not looked for.
        resume(0);
        assertNull("checked again within 6 h", shown("Доступна версия"));

        release(2, "", "");
        // Seven hours back passes the interval, so a check runs, but it finds version 2, the
        // postponed one, and keeps the bar hidden.
        resume(7);
        assertNull("postponed version offered", shown("Доступна версия"));
        release(3, "", "");
        // That successful check restarted the interval, so resuming at once does not look again.
        resume(0);
        assertNull("a successful check did not count", shown("Доступна версия"));

        Files.delete(RELEASE_DIR.resolve("latest.json"));
        // This check fails on the missing file; the next resume(0) then showing 3.0 means the
        // failed check did not restart the interval.
        resume(7);
        release(3, "", "");
        resume(0);
        assertNotNull("a failed check counted", shown("Доступна версия 3.0"));
    }

    /** Pauses and resumes the app as if the last update check was hoursAgo earlier than it was. */
    private void resume(int hoursAgo) throws Exception {
        controller.pause();
        SharedPreferences prefs = context.getSharedPreferences("updates", Context.MODE_PRIVATE);
        // hoursAgo times 3 600 000 ms in long arithmetic, e.g. 7 h is 25 200 000 ms; commit writes
        // synchronously, so resume sees the new value.
        prefs.edit().putLong("checked_at", prefs.getLong("checked_at", 0) - hoursAgo * 3_600_000L).commit();
        controller.resume();
        settle();
    }

    @Test
    public void downloadsVerifiesInstallsAndHandlesTheOutcome() throws Exception {
        // The hash is uppercased, so the download verifies only if the hex comparison ignores
        // case.
        release(2, "redsky-2.apk", apk("redsky-2.apk").toUpperCase());
        start();
        tap("Обновить");
        await(() -> shown("Версия 2.0 готова к установке") != null);
        // The bar reaches 100 when the download completes, and the file stays in the cache until
        // install.
        assertEquals(100, view(ProgressBar.class, v -> true).getProgress());
        File cached = new File(context.getCacheDir(), "updates/redsky-2.apk");
        assertTrue(cached.exists());

        tap("Установить");
        settle();
        // Once install starts the cached copy is gone and exactly one installer session exists.
        assertFalse("staged APK left in the cache", cached.exists());
        PackageInstaller installer = context.getPackageManager().getPackageInstaller();
        List<PackageInstaller.SessionInfo> sessions = installer.getAllSessions();
        assertEquals(1, sessions.size());
        int session = sessions.get(0).getSessionId();

        // The shadow reports the session as failed, which the bar shows as not installed with a
        // retry button.
        shadowOf(installer).setSessionFails(session);
        await(() -> shown("Обновление не установлено.") != null);
        assertNotNull(shown("Повторить"));

        // FLAG_NO_CREATE returns the PendingIntent the app registered with the session id as
        // request code, or null if none; FLAG_MUTABLE lets send fill in the status extras below.
        PendingIntent status = PendingIntent.getBroadcast(context, session,
                new Intent(UpdateChecker.ACTION_STATUS).setPackage(context.getPackageName()),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
        // An aborted status counts as the user's refusal, and the bar goes back to offering
        // version 2.0.
        status.send(context, 0, new Intent().putExtra(PackageInstaller.EXTRA_STATUS,
                PackageInstaller.STATUS_FAILURE_ABORTED));
        await(() -> shown("Доступна версия 2.0") != null);

        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        // Pending user action makes InstallStatusReceiver start the confirmation intent carried in
        // EXTRA_INTENT, seen as the application's next started activity.
        status.send(context, 0, new Intent().putExtra(PackageInstaller.EXTRA_STATUS,
                PackageInstaller.STATUS_PENDING_USER_ACTION).putExtra(Intent.EXTRA_INTENT, confirm));
        settle();
        assertEquals(confirm.getAction(), shadowOf((Application) context).getNextStartedActivity().getAction());
    }

    @Test
    public void refusedDownloadsEndInTheStuckBarThatOffersTheBrowser() throws Exception {
        apk("redsky-2.apk");
        // Sixty-four zeros do not match the APK's digest, so the download is refused and its
        // cached file removed.
        release(2, "redsky-2.apk", "0".repeat(64));
        start();
        tap("Обновить");
        await(() -> shown("Загруженное обновление не совпадает") != null);
        assertFalse(new File(context.getCacheDir(), "updates/redsky-2.apk").exists());
        // The browser button opens the download URL, resolved against the release folder, with
        // ACTION_VIEW.
        tap("В браузере");
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://release.example/android/redsky-2.apk", browser.getDataString());

        // With no sha256 published the download is refused with its own message and again offers
        // retry.
        release(2, "redsky-2.apk", "");
        assertTrue(call("Updates", "check", "{}").getJSONObject("data").getBoolean("update"));
        tap("Обновить");
        await(() -> shown("Обновление опубликовано без проверочной суммы") != null);
        assertNotNull(shown("Повторить"));
    }

    @Test
    public void downloadUrlKeepsToTheReleaseHost() {
        // Each pair is a url from latest.json and what downloadUrl must give: relative paths, even
        // with a leading slash, resolve under the release host's android folder; an absolute URL
        // on that host is kept; another host, a scheme-relative URL, a .. segment or an empty url
        // give null.
        String[][] cases = {
            {"builds/x.apk", "https://release.example/android/builds/x.apk"},
            {"/builds/x.apk", "https://release.example/android/builds/x.apk"},
            {"https://release.example/x.apk", "https://release.example/x.apk"},
            {"https://elsewhere.example/x.apk", null},
            {"//elsewhere.example/x.apk", null},
            {"builds/../x.apk", null},
            {"", null},
        };
        for (String[] c : cases) {
            UpdateChecker.Latest latest = new UpdateChecker.Latest();
            latest.url = c[0];
            // The url itself is the assertion message, so a failure names its case.
            assertEquals(c[0], c[1], UpdateChecker.downloadUrl(latest));
        }
    }
}
