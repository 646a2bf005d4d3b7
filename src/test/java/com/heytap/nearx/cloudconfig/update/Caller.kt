/*
 * Gives tests one object that plays every caller-side role and keeps an ordered trace of what the
 * library told it. update makes a round look synchronous to the test by queuing a marker task
 * behind the work. zip, database and readNames build and read config payloads.
 */
package com.heytap.nearx.cloudconfig.update

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import com.heytap.common.Logger
import com.heytap.nearx.cloudconfig.api.AreaHostProvider
import com.heytap.nearx.cloudconfig.api.ConfigStateListener
import com.heytap.nearx.cloudconfig.executor.TaskExecutor
import com.heytap.nearx.cloudconfig.retry.RetryPolicy
import com.heytap.nearx.http.HttpClient
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * The library caller's part, for the tests and the example: a host provider, listener, retry
 * policy and update logic in one, recording each callback as a line (and printing it when asked).
 */
class Caller(@Volatile var host: String?, private val print: Boolean = false) :
    AreaHostProvider, ConfigStateListener, RetryPolicy, UpdateLogic {

    /**
     * Copy-on-write lists take appends from the task thread while the test thread reads them.
     */
    val lines = CopyOnWriteArrayList<String>()
    val eventMaps = CopyOnWriteArrayList<Map<String, String>>()

    /**
     * When printing, the detail is added in brackets, but lines keeps the line alone, so
     * assertions need not match paths or messages.
     */
    private fun record(line: String, detail: String? = null) {
        lines.add(line)
        if (print) println(line + (detail?.let { " ($it)" } ?: ""))
    }

    override fun host(): String? = host

    override fun onConfigChecking(configId: String) = record("checking $configId")
    override fun onHostUnavailable(networkType: String) = record("host unavailable on $networkType")
    override fun onConfigDownloading(type: Int, configId: String, version: Int) =
        record("downloading $configId v$version type $type")
    override fun onConfigFileCleaned(type: Int, configId: String, version: Int, path: String) =
        record("cleaned $configId", path)
    override fun onConfigStateChanged(type: Int, configId: String, state: Int, throwable: Throwable) =
        record("state $configId $state", throwable.message)

    override fun reset() = record("retry reset")
    override fun scheduleRetry(time: String) = record("retry scheduled")
    /**
     * Fixed at 1 for every round.
     */
    override fun retryTime(): Long = 1

    override fun onUnexpectedException(message: String, throwable: Throwable) = record("unexpected $throwable")
    override fun recordCustomEvent(context: Context, category: String, event: String, map: Map<String, String>) {
        eventMaps.add(map)
        record("event $category/$event $map")
    }

    /** Runs one round of updates to its end, on the given updater or one made as an app would. */
    fun update(
        context: Context, dirConfig: DirConfig, signatureKey: String, vararg codes: String,
        updater: ConfigUpdater = ConfigUpdater(dirConfig, Logger(), this, HttpClient(), this, this,
            CheckUpdateRequest(HttpClient()), signatureKey, this)
    ): ConfigUpdater {
        updater.updateConfigs(context, codes.toList())
        val done = CountDownLatch(1)
        // The single executor thread runs tasks in order, so the latch opens only after every task
        // queued before this one has run.
        TaskExecutor.TaskExecutorHolder.execute { done.countDown() }
        // Returns after at most 30 seconds, even if the latch is still closed.
        done.await(30, TimeUnit.SECONDS)
        return updater
    }
}

/**
 * Builds an in-memory archive with the entries in the given order. The first entry is the one the
 * base ConfigHandler stores.
 */
fun zip(vararg files: Pair<String, ByteArray>): ByteArray {
    val out = ByteArrayOutputStream()
    ZipOutputStream(out).use { zip ->
        files.forEach { (name, bytes) ->
            zip.putNextEntry(ZipEntry(name))
            zip.write(bytes)
        }
    }
    return out.toByteArray()
}

/** A SQLite database file holding the given names in table items. */
fun database(dir: File, vararg names: String): ByteArray {
    // Deleting first keeps a leftover file from an earlier call from already holding an items
    // table.
    val file = File(dir, "source.db").apply { delete() }
    SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
        db.execSQL("CREATE TABLE items (name TEXT)")
        names.forEach { db.execSQL("INSERT INTO items (name) VALUES (?)", arrayOf(it)) }
    }
    // Returns the bytes and removes the scratch file, so dir is left as it was.
    return file.readBytes().also { file.delete() }
}

/**
 * Reads every name in table items in query order, one list element per row.
 */
fun readNames(path: String): List<String> =
    SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY).use { db ->
        db.rawQuery("SELECT name FROM items", null).use { c -> List(c.count) { c.moveToNext(); c.getString(0) } }
    }
