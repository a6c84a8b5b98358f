/*
 * Drives the real WebServer over HTTP. Each test builds MainActivity under Robolectric, which
 * starts the server, and destroys it afterwards, which stops it before the next test starts
 * another on the same port. Requests go through a small helper that returns status and body.
 */
package com.example.waresponder

import com.google.gson.Gson
import java.net.HttpURLConnection
import java.net.URL
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController

/** The dashboard as MainActivity serves it on localhost:8080. */
@RunWith(RobolectricTestRunner::class)
class WebServerTest {

    private lateinit var activity: ActivityController<MainActivity>

    @Before
    fun startApp() {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    @After
    fun stopApp() {
        activity.destroy()
    }

    /**
     * Returns the status code with the body text, reading errorStream for codes of 400 and up
     * because HttpURLConnection's inputStream throws on those.
     */
    private fun request(method: String, path: String, body: String? = null): Pair<Int, String> {
        val connection = URL("http://localhost:8080$path").openConnection() as HttpURLConnection
        connection.requestMethod = method
        if (body != null) {
            // doOutput must be set before the output stream is opened, and writing the body turns
            // the request into one with content.
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
        }
        val code = connection.responseCode
        val stream = if (code < 400) connection.inputStream else connection.errorStream
        return code to stream.reader(Charsets.UTF_8).use { it.readText() }
    }

    @Test
    fun getConfigAnswersTheDefaults() {
        val (code, json) = request("GET", "/api/config")
        assertEquals(200, code)
        // Robolectric starts each test with empty preferences, so the served config equals a
        // default BotConfig.
        assertEquals(BotConfig(), Gson().fromJson(json, BotConfig::class.java))
    }

    @Test
    fun postedConfigComesBackUnchanged() {
        // The non-ASCII text checks that UTF-8 survives the round trip through the server and
        // preferences.
        val changed = BotConfig(welcomeMessage = "Olá {name}", menuOptions = mutableMapOf("1" to "ação"))
        assertEquals(200 to "{\"status\":\"ok\"}", request("POST", "/api/config", Gson().toJson(changed)))
        val (_, json) = request("GET", "/api/config")
        assertEquals(changed, Gson().fromJson(json, BotConfig::class.java))
    }

    @Test
    fun badRequestsAreRefused() {
        assertEquals(400, request("POST", "/api/config", "").first)
        assertEquals(500, request("POST", "/api/config", "not json").first)
        // PUT sends no body, so the 405 comes from the method alone.
        assertEquals(405, request("PUT", "/api/config").first)
    }

    @Test
    fun otherPathsServeTheDashboard() {
        // Any path other than /api/config falls back to the dashboard HTML page.
        val (code, html) = request("GET", "/anything")
        assertEquals(200, code)
        assertTrue(html.contains("<title>WA Bot Manager Pro</title>"))
    }
}
