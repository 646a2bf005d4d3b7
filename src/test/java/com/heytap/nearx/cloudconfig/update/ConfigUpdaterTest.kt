/*
 * Runs config updates end to end against an in-process ConfigServer. Each test publishes configs,
 * runs one or more update rounds for a DirConfig, and then checks the files on disk, the stored
 * versions, and the lines and event maps that the Caller recorded. start() and stop() give each
 * test its own server, so host is valid only after start(). round() always builds a new Caller.
 * codesAreAskedAgainAfterTheRequestThrew instead keeps one Caller and its updater, and changes the
 * host between the two calls.
 */
package com.heytap.nearx.cloudconfig.update

import android.content.Context
import configserver.ConfigServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ConfigUpdaterTest {
    /**
     * Hex key that the server signs every file with, and the default signatureKey of round();
     * badFilesAreNotStored passes a different key to break the check.
     */
    private val key = "00112233445566778899aabbccddeeff"
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * The server answers only requests for product "product"; a DirConfig for "other" gets a 404,
     * which gives the refused case.
     */
    private val server = ConfigServer("product", key)
    private lateinit var host: String

    @Before
    fun start() {
        // The server binds a new port on every start, so host is set here rather than at
        // construction.
        host = server.start()
    }

    @After
    fun stop() {
        server.stop()
    }

    /**
     * Runs one update over the given codes and returns the Caller, so its lines and eventMaps can
     * be asserted.
     */
    private fun round(dirConfig: DirConfig, vararg codes: String, signatureKey: String = key): Caller {
        return Caller(host).also { it.update(context, dirConfig, signatureKey, *codes) }
    }

    @Test
    fun storesEachTypeOfConfig() {
        // Each publish gives the version and type that configFilePath is later called with;
        // Example.printStored reads type 1 as a database, 2 as a directory of files and 3 as a
        // single file.
        server.publish("db", 3, 1, zip("data.db" to database(context.cacheDir, "alpha", "beta")))
        server.publish("files", 2, 2, zip("a.txt" to "A".toByteArray(), "dir/b.txt" to "B".toByteArray()))
        server.publish("plugin", 5, 3, zip("plugin.apk" to ByteArray(300) { it.toByte() }))
        val dirConfig = DirConfig(context, "product")

        // "unknown" was never published, so the server answers version -2 for it; the test expects
        // "state unknown -2" and no event map for it.
        val caller = round(dirConfig, "db", "files", "plugin", "unknown")

        assertEquals(listOf("alpha", "beta"), readNames(dirConfig.configFilePath("db", 3, 1)))
        val files = File(dirConfig.configFilePath("files", 2, 2))
        assertEquals("B", File(files, "dir/b.txt").readText())
        assertEquals(300L, File(dirConfig.configFilePath("plugin", 5, 3)).length())
        assertEquals(listOf(3, 2, 5), listOf("db", "files", "plugin").map { dirConfig.getConfigVersion(it) })
        // After the round, no ".tmp" file is left beside the stored database.
        assertFalse(File(dirConfig.configFilePath("db", 3, 1) + ".tmp").exists())
        assertTrue(caller.lines.contains("state unknown -2"))
        assertEquals(listOf("db", "files", "plugin"), caller.eventMaps.map { it["config_id"] })
        // Every stored config reports state "2" with no error entry.
        assertTrue(caller.eventMaps.all { it["state"] == "2" && "error" !in it })
        assertTrue(caller.lines.contains("retry reset"))
    }

    @Test
    fun failedRequestsReportEachCodeAndRetryOnce() {
        // With a null host the test expects one "host unavailable on MOBILE" line and one retry,
        // then state -101 for each code in the order asked.
        val noHost = Caller(null).also { it.update(context, DirConfig(context, "product"), key, "a", "b") }
        assertEquals(listOf("host unavailable on MOBILE", "retry scheduled", "state a -101", "state b -101"), noHost.lines)

        // The 404 for another product gives a single retry and state -101, as the null host does.
        val refused = round(DirConfig(context, "other"), "a")
        assertEquals(listOf("checking a", "retry scheduled", "state a -101"), refused.lines)
    }

    @Test
    fun codesAreAskedAgainAfterTheRequestThrew() {
        server.publish("files", 1, 2, zip("a.txt" to "A".toByteArray()))
        val dirConfig = DirConfig(context, "product")
        // Under this host the check goes to a file's URL, which answers 200 with a zip, not JSON.
        val caller = Caller("$host/files/files/1")
        // The first call returns its updater; the second call reuses it once the host is valid
        // again.
        val updater = caller.update(context, dirConfig, key, "files")
        caller.host = host

        caller.update(context, dirConfig, key, "files", updater = updater)

        // lines[1] is the JSON parse failure from the first call, yet version 1 is stored
        // afterwards, so the code was asked again.
        assertTrue(caller.lines[1].startsWith("unexpected org.json.JSONException"))
        assertEquals(1, dirConfig.getConfigVersion("files"))
    }

    @Test
    fun sameVersionIsNotDownloadedAgain() {
        server.publish("files", 1, 2, zip("a.txt" to "A".toByteArray()))
        val dirConfig = DirConfig(context, "product")
        round(dirConfig, "files")

        // The second round finds version 1 already stored: "state files -5", with no download
        // line.
        val caller = round(dirConfig, "files")

        assertEquals(listOf("checking files", "state files -5", "retry reset"), caller.lines)
    }

    @Test
    fun deletedConfigIsCleanedAndDisabledOneReported() {
        server.publish("files", 1, 2, zip("a.txt" to "A".toByteArray()))
        server.publish("off", 1, 2, zip("a.txt" to "A".toByteArray()))
        val dirConfig = DirConfig(context, "product")
        round(dirConfig, "files")
        // Version -1 deletes "files" and 0 disables "off"; for these the server sends no url or
        // signature.
        server.publish("files", -1, 2)
        server.publish("off", 0, 2)

        val caller = round(dirConfig, "files", "off")

        // The deleted config's stored file is removed and its version drops back to 0, while the
        // disabled one only reports -3.
        assertFalse(File(dirConfig.configFilePath("files", 1, 2)).exists())
        assertEquals(0, dirConfig.getConfigVersion("files"))
        assertTrue(caller.lines.containsAll(listOf("cleaned files", "state off -3")))
    }

    @Test
    fun wifiOnlyItemIsSkippedOnMobile() {
        // netType 1 goes out as net_type. On MOBILE the download line still appears, then state
        // -12 and a retry.
        server.publish("big", 1, 2, zip("a.txt" to "A".toByteArray()), netType = 1)

        val caller = round(DirConfig(context, "product"), "big")
        // The same round with retryDeferred = true schedules no retry.
        val deferred = round(DirConfig(context, "product", retryDeferred = true), "big")

        assertEquals(listOf("checking big", "downloading big v1 type 2", "state big -12", "retry scheduled"), caller.lines)
        // A fresh DirConfig for the product reads 1, so the skip type outlives the instance that
        // set it.
        assertEquals(1, DirConfig(context, "product").networkSkipType())
        assertFalse(deferred.lines.contains("retry scheduled"))
        assertEquals(0, DirConfig(context, "product").getConfigVersion("big"))
    }

    @Test
    fun badFilesAreNotStored() {
        server.publish("files", 1, 2, zip("a.txt" to "A".toByteArray()))
        // 4096 bytes of 7 are not a database, which gives state -7.
        server.publish("db", 1, 1, zip("data.db" to ByteArray(4096) { 7 }))
        val dirConfig = DirConfig(context, "product")

        // A key other than the server's makes the signature check fail: state -6, one event, one
        // retry.
        val wrongKey = round(dirConfig, "files", signatureKey = "ffeeddccbbaa99887766554433221100")
        val notDatabase = round(dirConfig, "db")

        assertTrue(wrongKey.lines.containsAll(listOf("state files -6", "retry scheduled")))
        assertEquals("-6", wrongKey.eventMaps.single()["state"])
        assertTrue(notDatabase.lines.containsAll(listOf("state db -7", "retry scheduled")))
        assertEquals(listOf(0, 0), listOf("files", "db").map { dirConfig.getConfigVersion(it) })
        // Nothing is left in the database's directory after the rejected file.
        assertEquals(null, File(dirConfig.configFilePath("db", 1, 1)).parentFile?.list()?.firstOrNull())
    }
}
