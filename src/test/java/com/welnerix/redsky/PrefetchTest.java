/*
 * Drives the Prefetch plugin through the bridge against the API server on API, whose answers are
 * the files serve writes under API_DIR, and checks both the plugin's replies and the WorkManager
 * work it leaves. Tests configure a token, run the worker once with runNow, then read status and
 * cached entries back through get. The server answers 401 to any bearer token other than TOKEN, so
 * passing another token makes a run unauthorised.
 */
package com.welnerix.redsky;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PrefetchTest extends AppTest {
    /**
     * Only list 1 has auto_refresh true, and of its items 10 and 12 carry a forecast time while 11
     * does not; lists 2 and 3 have it false or absent, and the run test expects items 20 and 30 to
     * stay out of the cache.
     */
    private static final String LISTS = "[{\"id\": 1, \"auto_refresh\": true, \"items\": ["
            + "{\"id\": 10, \"forecast_at\": \"09:00\"}, {\"id\": 11, \"forecast_at\": null},"
            + " {\"id\": 12, \"forecast_at\": \"10:00\"}]},"
            + " {\"id\": 2, \"auto_refresh\": false, \"items\": [{\"id\": 20, \"forecast_at\": \"09:00\"}]},"
            + " {\"id\": 3, \"items\": [{\"id\": 30, \"forecast_at\": \"09:00\"}]}]";

    /** The account on the API stand-in: item 12's forecast is missing there (404). */
    void serve() throws Exception {
        serve("me", "{\"name\": \"Ира\"}");
        serve("favourites/lists", LISTS);
        // Item 12 gets no file, so its forecast request ends in 404, yet the run test still
        // expects no error and a saved count of 3: me, the lists and forecast 10.
        for (String id : List.of("10", "11", "20", "30")) serve("favourites/" + id + "/forecast", "{\"id\": " + id + "}");
    }

    void serve(String path, String json) throws Exception {
        // The request path becomes a file path under API_DIR, which the server sends with 200, or
        // 404 when it is absent.
        Path file = API_DIR.resolve(path);
        Files.createDirectories(file.getParent());
        Files.writeString(file, json);
    }

    /** Prefetch.configure with that token (empty signs out) and the enabled flag; returns its status. */
    JSONObject configure(String token, boolean enabled) throws Exception {
        return call("Prefetch", "configure", new JSONObject().put("token", token).put("enabled", enabled).toString())
                .getJSONObject("data");
    }

    JSONObject status() throws Exception {
        return call("Prefetch", "status", "{}").getJSONObject("data");
    }

    JSONObject get(String path) throws Exception {
        return call("Prefetch", "get", new JSONObject().put("path", path).toString()).getJSONObject("data");
    }

    /** The latest work enqueued under that unique name. */
    WorkInfo work(String name) throws Exception {
        List<WorkInfo> infos = WorkManager.getInstance(context).getWorkInfosForUniqueWork(name).get();
        // Takes the last entry, so at least one work must be enqueued under that name; an empty
        // list throws.
        return infos.get(infos.size() - 1);
    }

    /** Prefetch.runNow, then waits for WorkManager to have run PrefetchWorker once. */
    void runNow() throws Exception {
        assertTrue(call("Prefetch", "runNow", "{}").getBoolean("success"));
        await(() -> {
            WorkInfo info = work("redsky-prefetch-now");
            // && binds before ||, so this is done once the work has finished, or once it has been
            // attempted and is no longer running, which covers a failed run left enqueued.
            return info.getState().isFinished() || info.getRunAttemptCount() > 0 && info.getState() != WorkInfo.State.RUNNING;
        });
    }

    @Test
    public void configureSchedulesAndCancelsThePeriodicWork() throws Exception {
        start();
        assertTrue(configure(TOKEN, true).getBoolean("enabled"));
        assertEquals(WorkInfo.State.ENQUEUED, work("redsky-prefetch").getState());
        assertFalse(configure(TOKEN, false).getBoolean("enabled"));
        assertEquals(WorkInfo.State.CANCELLED, work("redsky-prefetch").getState());
    }

    @Test
    public void runFetchesTheAccountIntoTheCacheAndSignOutWipesIt() throws Exception {
        serve();
        start();
        // Before any configure there is no token, so runNow is rejected with an error.
        JSONObject refused = call("Prefetch", "runNow", "{}");
        assertEquals("войдите в аккаунт", refused.getJSONObject("error").getString("message"));
        assertEquals("нужен path", call("Prefetch", "get", "{}").getJSONObject("error").getString("message"));

        configure(TOKEN, true);
        runNow();
        JSONObject status = status();
        assertEquals(3, status.getInt("saved"));
        assertTrue(status.getLong("lastRun") > 0);
        assertFalse(status.has("error"));
        JSONObject me = get("/me");
        assertEquals(Files.readString(API_DIR.resolve("me")), me.getString("json"));
        assertTrue(me.getLong("savedAt") > 0);
        assertTrue(get("/favourites/lists").has("json"));
        assertTrue(get("/favourites/10/forecast").has("json"));
        for (String skipped : List.of("/favourites/11/forecast", "/favourites/12/forecast",
                "/favourites/20/forecast", "/favourites/30/forecast")) {
            assertEquals(skipped, 0, get(skipped).length());
        }

        // An empty token signs out even though enabled is passed as true: status reports disabled,
        // cached entries are gone and the periodic work is cancelled.
        assertFalse(configure("", true).getBoolean("enabled"));
        assertEquals(0, get("/me").length());
        assertEquals(WorkInfo.State.CANCELLED, work("redsky-prefetch").getState());
    }

    @Test
    public void unauthorisedRunWipesTheSession() throws Exception {
        serve();
        start();
        configure(TOKEN, true);
        runNow();
        // The server answers 401 to this token, and that run is expected to disable prefetch,
        // empty the cache and cancel the periodic work.
        configure("expired", true);
        runNow();
        assertFalse(status().getBoolean("enabled"));
        assertEquals(0, get("/me").length());
        assertEquals(WorkInfo.State.CANCELLED, work("redsky-prefetch").getState());
    }

    @Test
    public void failedRunsRecordTheirError() throws Exception {
        start();
        configure(TOKEN, true);
        runNow();
        // Nothing is served in this test, so the run's requests get 404.
        assertEquals("сервер ответил 404", status().getString("error"));
        assertEquals(WorkInfo.State.ENQUEUED, work("redsky-prefetch-now").getState());

        // With the API server stopped the connection fails, giving a different error; setUpPhone
        // starts it again for later tests because it checks whether the address answers.
        stopStandIn(API);
        runNow();
        assertEquals("нет связи с сервером", status().getString("error"));
    }
}
