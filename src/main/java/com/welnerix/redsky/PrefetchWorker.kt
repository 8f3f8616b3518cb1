/*
 * Fetches account data, favourite lists and forecasts from the server in the background and stores
 * each response with PrefetchStore. A run first saves the two base paths, then reads the saved
 * lists back to pick forecasts, and ends by recording a count or an error through done. An
 * unauthorised reply anywhere ends the session by wiping the store and cancelling work. The
 * companion object queues work under two unique names: a periodic name and a one-off name, which
 * cancel removes together.
 */
package com.welnerix.redsky

import android.content.Context
import android.util.Log
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.TimeUnit

// Фоновая выкачка свежих данных в кэш на диске.
class PrefetchWorker(context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params) {

    /**
     * Runs on the IO dispatcher because get blocks on the network. With no stored token the run
     * counts as a success, so WorkManager does not retry it.
     */
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        val token = PrefetchStore.token(applicationContext)
            ?: return@withContext Result.success()
        try {
            var saved = 0

            // 1. данные аккаунта и списки избранного
            for (path in listOf(ME, LISTS)) {
                // Any failure on these two paths, whether HTTP or network, ends the whole run
                // through the outer handlers.
                PrefetchStore.save(applicationContext, path, get(path, token))
                saved++
            }

            // 2. прогнозы только по спискам, где включено автообновление
            val lists = JSONArray(PrefetchStore.read(applicationContext, LISTS)?.json ?: "[]")
            // The lists come back from the file just saved, so the forecast step uses the fresh
            // copy. A missing file gives an empty array.
            for (i in 0 until lists.length()) {
                val list = lists.getJSONObject(i)
                // optBoolean gives false when the key is absent, so lists without the flag are
                // skipped.
                if (!list.optBoolean("auto_refresh")) continue
                val items = list.optJSONArray("items") ?: continue
                for (j in 0 until items.length()) {
                    val item = items.getJSONObject(j)
                    // пункт без forecast_at пропускаем
                    if (item.isNull("forecast_at")) continue
                    // For example, an item with id 42 becomes /favourites/42/forecast and is
                    // stored under the hash of that path.
                    val path = "/favourites/${item.getString("id")}/forecast"
                    try {
                        PrefetchStore.save(applicationContext, path, get(path, token))
                        saved++
                    } catch (e: HttpError) {
                        if (e.code == HttpURLConnection.HTTP_UNAUTHORIZED) throw e // токен умер — не штурмуем дальше
                        // Other HTTP errors skip only this item. A plain IOException is not caught
                        // here and ends the run.
                        Log.w(TAG, "skip $path: ${e.code}")
                    }
                }
            }
            // saved counts every stored response: the 2 base paths plus, say, 3 forecasts gives 5.
            PrefetchStore.done(applicationContext, saved, null)
            Log.i(TAG, "prefetched $saved responses")
            Result.success()
        } catch (e: HttpError) {
            // Records 0 even when some responses were already written, and those files stay on
            // disk.
            PrefetchStore.done(applicationContext, 0, "сервер ответил ${e.code}")
            if (e.code == HttpURLConnection.HTTP_UNAUTHORIZED) {
                // сессия сгорела целиком — ни одна выкачка больше не пройдёт,
                // пока пользователь не зайдёт в аккаунт заново
                PrefetchStore.forget(applicationContext)
                // Cancelling both unique names stops the schedule until configure is called again
                // with a token.
                PrefetchWorker.cancel(applicationContext)
                Result.failure()
            } else {
                Result.retry() // просто не вышло сейчас — повтор позже
            }
        } catch (e: IOException) {
            // HttpError is itself an IOException, so the catch order matters. This branch sees
            // only other I/O failures, such as timeouts.
            PrefetchStore.done(applicationContext, 0, "нет связи с сервером")
            Result.retry()
        }
    }

    private fun get(path: String, token: String): String {
        val conn = URL("$SERVER$path").openConnection() as HttpURLConnection
        return try {
            conn.connectTimeout = 15_000
            conn.readTimeout = 30_000
            conn.setRequestProperty("Authorization", "Bearer $token")
            conn.setRequestProperty("X-Client", "app")
            conn.setRequestProperty("Accept", "application/json")
            // Any status other than 200, including redirects, becomes an HttpError before the body
            // is read.
            if (conn.responseCode != HttpURLConnection.HTTP_OK) throw HttpError(conn.responseCode)
            val body = conn.inputStream.bufferedReader().use { it.readText() }
            // A sign-out during the blocking calls above has wiped the cache: the run ends before
            // it saves anything of that session again.
            if (PrefetchStore.token(applicationContext) != token) throw CancellationException("signed out")
            body
        } finally {
            // Runs on every exit path, including the throws above.
            conn.disconnect()
        }
    }

    /**
     * Extends IOException so that it passes through get's signature like any network error, while
     * still carrying the status code.
     */
    private class HttpError(val code: Int) : IOException("HTTP $code")

    companion object {
        private const val TAG = "RedSkyPrefetch"
        private const val NAME = "redsky-prefetch"
        private const val NOW = "redsky-prefetch-now"
        const val SERVER = "https://prefetch-server.example"
        const val ME = "/me"
        const val LISTS = "/favourites/lists"
        private const val EVERY_HOURS = 3L

        /**
         * Periodic runs also wait for an unmetered network and a battery that is not low.
         */
        private fun wifi() = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.UNMETERED) // только Wi-Fi
            .setRequiresBatteryNotLow(true)
            .build()

        fun schedule(context: Context) {
            // WorkManager's minimum periodic interval is 15 minutes, so 3 hours is accepted as
            // given.
            val periodic = PeriodicWorkRequestBuilder<PrefetchWorker>(
                EVERY_HOURS, TimeUnit.HOURS,
            ).setConstraints(wifi()).build()
            // KEEP: повторный вход в аккаунт не плодит второе расписание
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                NAME, ExistingPeriodicWorkPolicy.KEEP, periodic,
            )
        }

        // разовая выкачка сразу, при любой сети
        fun runNow(context: Context) {
            val once = OneTimeWorkRequestBuilder<PrefetchWorker>()
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build(),
                ).build()
            // REPLACE means a repeated request cancels a pending one-off run and queues a fresh
            // one, unlike the periodic KEEP.
            WorkManager.getInstance(context)
                .enqueueUniqueWork(NOW, ExistingWorkPolicy.REPLACE, once)
        }

        fun cancel(context: Context) {
            // The periodic and one-off work are queued under separate names, so both must be
            // cancelled.
            WorkManager.getInstance(context).cancelUniqueWork(NAME)
            WorkManager.getInstance(context).cancelUniqueWork(NOW)
        }
    }
}
