/*
 * Runs the two features as an app would and prints the results. updateConfigs publishes three
 * configs to a local ConfigServer and updates all codes twice, printing what is stored after each
 * round. Between the rounds the server moves files to v2 and deletes db. httpStatistics plays one
 * call through an HttpStatEventListener with the ClientPart helpers and prints each event and the
 * final CallStat.
 */
package example

import android.content.Context
import com.heytap.common.EventType
import com.heytap.common.Logger
import com.heytap.common.event.EventDispatcher
import com.heytap.common.event.TagProvider
import com.heytap.nearx.cloudconfig.update.Caller
import com.heytap.nearx.cloudconfig.update.DirConfig
import com.heytap.nearx.cloudconfig.update.database
import com.heytap.nearx.cloudconfig.update.readNames
import com.heytap.nearx.cloudconfig.update.zip
import com.heytap.nearx.okhttp3.Connection
import com.heytap.nearx.okhttp3.Protocol
import com.heytap.nearx.tap.CallStatUtils
import com.heytap.nearx.taphttp.statitics.HttpStatHelper
import com.heytap.okhttp.stat.HttpStatEventListener
import com.heytap.okhttp.stat.ROUTE
import com.heytap.okhttp.stat.connect
import com.heytap.okhttp.stat.exchange
import com.heytap.okhttp.stat.finish
import com.heytap.okhttp.stat.newCall
import configserver.ConfigServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

/**
 * The library used as an app would, under Robolectric: `mvn -q test -Dtest=Example`. It asserts
 * nothing; it prints what the library did.
 */
@RunWith(RobolectricTestRunner::class)
class Example {
    /**
     * The server signs with this key and updates check with it, so both must hold the same value.
     */
    private val key = "00112233445566778899aabbccddeeff"
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun run() {
        updateConfigs()
        httpStatistics()
    }

    private fun updateConfigs() {
        println("== Config update ==")
        // Product "demo" must match the DirConfig below, or the check gets a 404.
        val server = ConfigServer("demo", key)
        val host = server.start()
        server.publish("db", 1, 1, zip("cities.db" to database(context.cacheDir, "Paris", "Lima", "Oslo")))
        server.publish("files", 1, 2, zip("a.txt" to "first".toByteArray(), "b.txt" to "second".toByteArray()))
        server.publish("plugin", 1, 3, zip("plugin.apk" to ByteArray(2048) { it.toByte() }))
        val dirConfig = DirConfig(context, "demo")
        val caller = Caller(host, print = true)
        // The order matters: printStored pairs these codes with types 1, 2, 3 and 0 by position.
        // "missing" is never published.
        val codes = arrayOf("db", "files", "plugin", "missing")

        caller.update(context, dirConfig, key, *codes)
        printStored(dirConfig, codes)

        println("-- the server publishes files v2 and deletes db --")
        server.publish("files", 2, 2, zip("c.txt" to "third".toByteArray()))
        // Version -1 deletes db, so the second printout shows "nothing" for it.
        server.publish("db", -1, 1)
        caller.update(context, dirConfig, key, *codes)
        printStored(dirConfig, codes)
        server.stop()
    }

    private fun printStored(dirConfig: DirConfig, codes: Array<String>) {
        // zip pairs the lists by position, so adding or reordering codes means changing this list
        // too. "missing" gets type 0 and falls through to the byte count.
        listOf(1, 2, 3, 0).zip(codes).forEach { (type, code) ->
            val version = dirConfig.getConfigVersion(code)
            val file = File(dirConfig.configFilePath(code, version, type))
            val holds = when {
                !file.exists() -> "nothing"
                type == 1 -> "rows ${readNames(file.path)}"
                type == 2 -> "files ${file.list()?.sorted()}"
                else -> "${file.length()} bytes"
            }
            // substringAfter returns the whole path when "files/" is absent.
            println("stored $code: version $version at ${file.path.substringAfter("files/")}, $holds")
        }
    }

    private fun httpStatistics() {
        println("== HTTP statistics ==")
        val dispatcher = object : EventDispatcher {
            override fun dispatch(type: EventType, tags: TagProvider, vararg args: Any) {
                println("event $type tag=${tags.getTag(String::class.java)}")
            }
        }
        // The delegate is null here; only the dispatcher and the log see the call.
        val listener = HttpStatEventListener(null, dispatcher, HttpStatHelper(Logger()))
        val call = newCall("order-42")
        val connection = Connection(ROUTE, Protocol.HTTP_2)
        listener.callStart(call)
        listener.connect(call, connection)
        listener.exchange(call, 200)
        listener.finish(call, connection)
        println("CallStat: ${CallStatUtils.getCallStat(call)}")
    }
}
