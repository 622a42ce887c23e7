package com.teldevik.onboardinglib.activities

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.teldevik.onboardinglib.appvitals.AppConstants
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.URLDecoder
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO

/** Base of the screen tests: the servers are a MockWebServer that AppConstants points at. */
abstract class ServerTest {
    val server = MockWebServer()
    val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun startServer() {
        server.start()
        AppConstants.baseUrl = server.url("/").toString()
        AppConstants.uploadBaseUrl = server.url("/upload/").toString()
    }

    @After
    fun stopServer() = server.shutdown()

    fun answer(json: String) = server.enqueue(MockResponse().setBody(json))

    fun request(): RecordedRequest = server.takeRequest(10, TimeUnit.SECONDS)!!

    /** The nine extras of a host app's Intent. */
    fun hostIntent(screen: Class<*>): Intent = Intent(app, screen)
        .putExtra("pId", "P1").putExtra("pApiKey", "KEY1").putExtra("mCode", "M1")
        .putExtra("mobile", "9876543210").putExtra("lat", "28.61").putExtra("lng", "77.20")
        .putExtra("firm", "Firm").putExtra("email", "m@example.com").putExtra("pipe", "1")

    fun <T : Activity> start(screen: Class<T>, intent: Intent = hostIntent(screen)): T =
        Robolectric.buildActivity(screen, intent).setup().get()

    fun waitUntil(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline)
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    fun waitForProgressToClose() = waitUntil { ShadowDialog.getLatestDialog()?.isShowing == false }

    fun form(request: RecordedRequest): Map<String, String> = request.body.readUtf8().split("&")
        .associate { URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }

    fun proceed(activity: Activity) {
        views(activity.window.decorView).filterIsInstance<Button>().first { it.text == "Proceed" }.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The text of the newest Snackbar. */
    fun snack(activity: Activity): String? = views(activity.window.decorView)
        .filter { it.id == com.google.android.material.R.id.snackbar_text }
        .lastOrNull()?.let { (it as TextView).text.toString() }

    private fun views(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    fun assertResult(activity: Activity, status: Boolean, response: Int, message: String) {
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        val data = shadowOf(activity).resultIntent
        assertEquals(status, data.getBooleanExtra("status", !status))
        assertEquals(response, data.getIntExtra("response", -1))
        assertEquals(message, data.getStringExtra("message"))
    }

    fun jpeg(): ByteArray = ByteArrayOutputStream().also {
        ImageIO.write(BufferedImage(32, 24, BufferedImage.TYPE_INT_RGB), "jpg", it)
    }.toByteArray()
}
