/*
 * Connects JavaScript to the Android prefetch code. configure stores the token and turns the
 * background schedule on or off; a missing or empty token wipes everything instead. get reads one
 * cached response by path. status and runNow answer with the shared status object built from the
 * store.
 */
package com.welnerix.redsky

import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

// Мост между JavaScript и стороной Android: JS передаёт сюда
// токен и забирает сохранённые ответы.
@CapacitorPlugin(name = "Prefetch")
class PrefetchPlugin : Plugin() {

    @PluginMethod
    fun configure(call: PluginCall) {
        val token = call.getString("token")
        // A missing enabled flag counts as true, so a call with only a token turns the schedule
        // on.
        val enabled = call.getBoolean("enabled", true) ?: true
        if (!token.isNullOrEmpty()) {
            PrefetchStore.configure(context, token, enabled)
            if (enabled) PrefetchWorker.schedule(context) else PrefetchWorker.cancel(context)
        } else {
            // No token means signed out, so both kinds of queued work are cancelled and the token,
            // run history and cached files are deleted.
            PrefetchWorker.cancel(context)
            PrefetchStore.forget(context)
        }
        call.resolve(status())
    }

    @PluginMethod
    fun get(call: PluginCall) {
        val path = call.getString("path")
        if (path.isNullOrEmpty()) { call.reject("нужен path"); return }
        val entry = PrefetchStore.read(context, path)
        // A path with nothing cached still resolves, with an empty object rather than a rejection.
        call.resolve(JSObject().apply {
            if (entry != null) {
                put("json", entry.json)
                put("savedAt", entry.savedAt)
            }
        })
    }

    @PluginMethod
    fun status(call: PluginCall) {
        call.resolve(status())
    }

    @PluginMethod
    fun runNow(call: PluginCall) {
        if (PrefetchStore.token(context) == null) {
            call.reject("войдите в аккаунт")
            return
        }
        PrefetchWorker.runNow(context)
        call.resolve(status())
    }

    private fun status(): JSObject = JSObject().apply {
        // Reports enabled only when a token exists too, so it reads false after forget even though
        // the flag's default is true.
        put("enabled", PrefetchStore.enabled(context) && PrefetchStore.token(context) != null)
        put("lastRun", PrefetchStore.lastRun(context))
        put("saved", PrefetchStore.lastSaved(context))
        PrefetchStore.lastError(context)?.let { put("error", it) }
    }
}
