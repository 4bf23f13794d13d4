/*
 * Persists data in a local SQLite database with two tables: a JSON cache keyed by string and a
 * queue of JSON actions. Callers add actions with enqueue and read them oldest first through
 * pending. Each action then leaves the queue through complete, or is marked by fail and stays
 * eligible for pending. scheduleSync asks WorkManager to run SyncWorker once a network connection
 * exists.
 */
package kz.daltaro.mobile

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import org.json.JSONObject
import java.util.UUID

class OfflineStore(context: Context) : SQLiteOpenHelper(context, "qazan_mobile.db", null, 2) {
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE cache (cache_key TEXT PRIMARY KEY, json TEXT NOT NULL, updated_at INTEGER NOT NULL)")
        db.execSQL("""CREATE TABLE action_queue (
                id TEXT PRIMARY KEY, payload TEXT NOT NULL, state TEXT NOT NULL DEFAULT 'pending',
                attempts INTEGER NOT NULL DEFAULT 0, last_error TEXT, created_at INTEGER NOT NULL
            )""")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Databases created at version 1 gain the last_error column here; runCatching swallows any
        // error from the ALTER, such as the column already existing.
        if (oldVersion < 2) runCatching { db.execSQL("ALTER TABLE action_queue ADD COLUMN last_error TEXT") }
    }

    fun putCache(key: String, json: JSONObject) {
        // CONFLICT_REPLACE overwrites any earlier row for the same key and refreshes updated_at.
        writableDatabase.insertWithOnConflict(
            "cache", null, ContentValues().apply {
                put("cache_key", key); put("json", json.toString()); put("updated_at", System.currentTimeMillis())
            }, SQLiteDatabase.CONFLICT_REPLACE
        )
    }

    fun getCache(key: String): JSONObject? = readableDatabase.query(
        "cache", arrayOf("json"), "cache_key=?", arrayOf(key), null, null, null
    ).use { cursor -> if (cursor.moveToFirst()) runCatching { JSONObject(cursor.getString(0)) }.getOrNull() else null }

    fun enqueue(payload: JSONObject): String {
        // The payload's own operationId becomes the row id, so callers can reuse it; a missing or
        // blank value falls back to a random UUID.
        val id = payload.optString("operationId").ifBlank { UUID.randomUUID().toString() }
        if (!payload.has("operationId")) payload.put("operationId", id)
        // CONFLICT_IGNORE keeps the first row when the same id is enqueued twice, so a repeat adds
        // nothing yet still returns that id.
        writableDatabase.insertWithOnConflict(
            "action_queue", null, ContentValues().apply {
                put("id", id); put("payload", payload.toString()); put("state", "pending")
                put("created_at", System.currentTimeMillis())
            }, SQLiteDatabase.CONFLICT_IGNORE
        )
        return id
    }

    fun pending(limit: Int = 50): List<QueuedAction> = readableDatabase.query(
        "action_queue", arrayOf("id", "payload", "attempts"), "state IN ('pending','failed')", null, null, null,
        "created_at ASC, rowid ASC", limit.toString()
    ).use { cursor -> buildList {
        while (cursor.moveToNext()) {
            // Rows whose payload fails to parse are skipped here but remain in the table.
            runCatching { JSONObject(cursor.getString(1)) }.getOrNull()?.let {
                add(QueuedAction(cursor.getString(0), it, cursor.getInt(2)))
            }
        }
    } }

    fun complete(id: String) {
        writableDatabase.delete("action_queue", "id=?", arrayOf(id))
    }

    /**
     * attempts grows by one per call, and the stored error keeps at most the first 500 characters
     * of the message.
     */
    fun fail(id: String, message: String) {
        writableDatabase.execSQL(
            "UPDATE action_queue SET state='failed', attempts=attempts+1, last_error=? WHERE id=?",
            arrayOf(message.take(500), id)
        )
    }

    /**
     * Counts every row, whether pending or failed.
     */
    fun queueSize(): Int = readableDatabase.rawQuery("SELECT COUNT(*) FROM action_queue", null).use {
        if (it.moveToFirst()) it.getInt(0) else 0
    }

    companion object {
        // KEEP prevents enqueueing a second worker while an existing one is running.
        fun scheduleSync(context: Context) {
            // The CONNECTED constraint holds the worker back until a network connection is
            // available.
            val request = OneTimeWorkRequest.Builder(SyncWorker::class.java)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build()
            WorkManager.getInstance(context).enqueueUniqueWork(
                "qazan-mobile-sync", ExistingWorkPolicy.KEEP, request
            )
        }
    }
}
