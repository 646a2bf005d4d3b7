/*
 * Takes a successful DownloadResult and turns the downloaded archive into the stored form of its
 * config type. Subclasses change only how the archive is unpacked or checked. handle must run
 * after ConfigDownloader has saved the file, and it leaves the reporter in STATE_STORED or
 * STATE_STORE_FAILED.
 */
package com.heytap.nearx.cloudconfig.update.download

import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import com.heytap.nearx.cloudconfig.update.DirConfig
import com.heytap.nearx.cloudconfig.update.DownloadStateReporter
import java.io.File
import java.io.IOException
import java.util.zip.ZipInputStream

/**
 * Unzips a downloaded config to where DirConfig stores its version, then removes the downloaded
 * file and the config's older versions. The reporter gets the final state, or the error.
 */
abstract class ConfigHandler(
    private val dirConfig: DirConfig,
    private val result: DownloadResult,
    private val reporter: DownloadStateReporter
) {

    fun handle() {
        val item = result.configInfo()
        val downloaded = File(result.filePath())
        val target = File(dirConfig.configFilePath(item.configId()!!, item.version()!!, item.type()!!))
        try {
            // Clears whatever an earlier attempt left at the target, so old and new content never
            // mix.
            target.deleteRecursively()
            ZipInputStream(downloaded.inputStream()).use { unpack(it, target) }
            // Runs before older versions are removed, so a file that fails the check leaves the
            // stored versions untouched.
            check(target)
            // Removes every sibling of the target: older version folders and the .tmp download.
            target.parentFile?.listFiles()?.filter { it != target }?.forEach { it.deleteRecursively() }
            reporter.setState(DownloadStateReporter.STATE_STORED)
        } catch (t: Throwable) {
            target.deleteRecursively()
            reporter.setState(DownloadStateReporter.STATE_STORE_FAILED)
            reporter.onError(t)
        } finally {
            // Runs on success and failure alike, so the .tmp download never outlives handle.
            downloaded.delete()
        }
    }

    /** Stores the archive's one file as the target file. */
    protected open fun unpack(zip: ZipInputStream, target: File) {
        // Only the first entry is read and any later entries are ignored. An archive with no
        // entries throws.
        zip.nextEntry ?: throw IOException("empty archive ${result.filePath()}")
        target.outputStream().use { zip.copyTo(it) }
    }

    protected open fun check(target: File) {}
}

/** Type 1: the archive's one SQLite database file, read once to confirm that it is one. */
class DatabaseConfigHandler(dirConfig: DirConfig, result: DownloadResult, reporter: DownloadStateReporter) :
    ConfigHandler(dirConfig, result, reporter) {

    override fun check(target: File) {
        // Opening read-only and counting sqlite_master rows throws for a file that is not a SQLite
        // database, and handle reports that as a store failure.
        SQLiteDatabase.openDatabase(target.path, null, SQLiteDatabase.OPEN_READONLY).use {
            DatabaseUtils.longForQuery(it, "SELECT count(*) FROM sqlite_master", null)
        }
    }
}

/** Type 2: a folder of the archive's files. */
class ZipConfigHandler(dirConfig: DirConfig, result: DownloadResult, reporter: DownloadStateReporter) :
    ConfigHandler(dirConfig, result, reporter) {

    override fun unpack(zip: ZipInputStream, target: File) {
        // Reads entries until nextEntry gives null. Entry names may contain folders, as in
        // a/b.txt.
        generateSequence { zip.nextEntry }.forEach { entry ->
            val file = File(target, entry.name)
            if (entry.isDirectory) {
                file.mkdirs()
            } else {
                // Creates any missing folders for a file whose folder entry is absent or comes
                // later in the archive.
                file.parentFile?.mkdirs()
                file.outputStream().use { zip.copyTo(it) }
            }
        }
    }
}

/** Type 3: the archive's one plugin package. */
class PluginConfigHandler(dirConfig: DirConfig, result: DownloadResult, reporter: DownloadStateReporter) :
    ConfigHandler(dirConfig, result, reporter)
