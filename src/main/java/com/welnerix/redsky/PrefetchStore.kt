/*
 * Keeps one JSON file per request path in a private directory, plus private preferences holding
 * the token, the enabled flag and the outcome of the last run. The worker writes through save and
 * done; the plugin reads through read and the getters. forget clears both the preferences and the
 * files in one step.
 */
package com.welnerix.redsky

import android.content.Context
import android.content.SharedPreferences
import java.io.File
import java.security.MessageDigest

// Хранилище на диске: один файл = ответ сервера по пути запроса.
object PrefetchStore {

    private const val PREFS = "prefetch"

    private fun prefs(context: Context): SharedPreferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private fun dir(context: Context) = File(context.filesDir, "prefetch").apply { mkdirs() }

    private fun file(context: Context, path: String): File {
        // Each path is hashed with SHA-256 and written as hex, so any path, slashes included,
        // becomes a flat 64-character name, and the same path always maps to the same file.
        val name = MessageDigest.getInstance("SHA-256")
            .digest(path.toByteArray())
            .joinToString("") { "%02x".format(it) }
        return File(dir(context), "$name.json")
    }

    fun token(context: Context): String? = prefs(context).getString("token", null)

    fun enabled(context: Context): Boolean = prefs(context).getBoolean("enabled", true)

    fun configure(context: Context, token: String?, enabled: Boolean) {
        // apply writes to disk asynchronously, but readers in the same process see the new values
        // at once.
        prefs(context).edit()
            .putString("token", token)
            .putBoolean("enabled", enabled)
            .apply()
    }

    fun save(context: Context, path: String, json: String) {
        val out = file(context, path)
        // сначала во временный файл, потом переименование: читатель не увидит
        // наполовину записанный JSON, даже если процесс убьют посреди записи
        val tmp = File(out.path + ".tmp")
        tmp.writeText(json)
        tmp.renameTo(out)
    }

    fun read(context: Context, path: String): Entry? {
        val src = file(context, path)
        // savedAt is the file's modification time, not a separately stored value.
        return if (src.exists()) Entry(src.readText(), src.lastModified()) else null
    }

    // итог выкачки: когда, сколько ответов обновили и ошибка, если была
    fun done(context: Context, saved: Int, error: String?) {
        // A successful run passes a null error, which removes the key, so status then leaves out
        // the error field.
        prefs(context).edit()
            .putLong("lastRun", System.currentTimeMillis())
            .putInt("lastSaved", saved)
            .putString("lastError", error)
            .apply()
    }

    fun lastRun(context: Context): Long = prefs(context).getLong("lastRun", 0)

    fun lastSaved(context: Context): Int = prefs(context).getInt("lastSaved", 0)

    fun lastError(context: Context): String? = prefs(context).getString("lastError", null)

    fun forget(context: Context) {
        prefs(context).edit().clear().apply()
        // Only the top level of the directory is listed, which holds every file that save writes.
        dir(context).listFiles()?.forEach { it.delete() }
    }

    class Entry(val json: String, val savedAt: Long)
}
