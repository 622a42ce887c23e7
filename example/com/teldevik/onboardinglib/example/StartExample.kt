/*
 * Drives HostActivity from a plain JVM run. It builds the launching intent, creates the activity,
 * then polls the main looper until the activity opens a stage screen, shows a question dialog,
 * finishes, or ten seconds pass, and prints which of these happened.
 */
package com.teldevik.onboardinglib.example

import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Intent
import android.os.Looper
import com.teldevik.onboardinglib.activities.HostActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * The start's example (run by start.sh, not a test): does a host app's part under Robolectric
 * against the stand-in server of stubs/. It starts HostActivity with the nine extras, then prints
 * the screen that HostActivity opens, or the status, response and message it hands back.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test
    fun start() {
        // pId and mCode come from JVM system properties; if one is unset its extra is null, which
        // HostActivity reads as the text "null".
        val intent = Intent(RuntimeEnvironment.getApplication(), HostActivity::class.java)
            .putExtra("pId", System.getProperty("pId"))
            .putExtra("pApiKey", "KEY-1")
            .putExtra("mCode", System.getProperty("mCode"))
            .putExtra("mobile", "9876543210")
            .putExtra("lat", "28.6139")
            .putExtra("lng", "77.2090")
            .putExtra("firm", "Example Stores")
            .putExtra("email", "merchant@example.com")
            .putExtra("pipe", "1")
        // setup() runs onCreate, so the validation request is already enqueued when this returns.
        val host = Robolectric.buildActivity(HostActivity::class.java, intent).setup().get()
        val deadline = System.currentTimeMillis() + 10_000
        while (true) {
            // The sleep gives the network thread time to answer; idle() then runs whatever
            // callbacks it posted to the main looper.
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
            val opened = shadowOf(host).peekNextStartedActivityForResult()
            val dialog = ShadowDialog.getLatestDialog()
            if (opened != null) {
                println("HostActivity opened ${opened.intent.component?.shortClassName}")
            } else if (dialog is AlertDialog && dialog !is ProgressDialog && dialog.isShowing) {
                println("HostActivity asks: " + shadowOf(dialog).message)
            } else if (host.isFinishing) {
                val result = shadowOf(host).resultIntent
                println("HostActivity handed back status=${result.getBooleanExtra("status", false)}" +
                        " response=${result.getIntExtra("response", -1)} message=${result.getStringExtra("message")}")
            } else if (System.currentTimeMillis() < deadline) {
                // Only this branch keeps polling; each other branch prints once and falls through
                // to the return.
                continue
            } else {
                println("HostActivity had no answer from the server")
            }
            return
        }
    }
}
