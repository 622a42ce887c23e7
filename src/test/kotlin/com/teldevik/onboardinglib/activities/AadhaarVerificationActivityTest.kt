/*
 * Drives the picker-based Aadhaar screen by handing it a photo for each side through
 * onActivityResult. It then checks that the form it posts carries both images Base64-encoded, and
 * that destroying the screen leaves its disposable disposed.
 */
package com.teldevik.onboardinglib.activities

import android.app.Activity
import android.content.Intent
import android.net.Uri
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AadhaarVerificationActivityTest : ServerTest() {

    @Test
    fun sendsBothPickedImagesAndCancelsTheRequestWhenLeft() {
        val controller = Robolectric.buildActivity(AadhaarVerificationActivity::class.java,
            hostIntent(AadhaarVerificationActivity::class.java)).setup()
        val screen = controller.get()
        for (code in listOf(screen.SELECT_PHOTO_FRONT, screen.SELECT_PHOTO_BACK)) {
            val photo = File(app.cacheDir, "$code.jpg").apply { writeBytes(jpeg()) }
            // The result goes straight to onActivityResult under the screen's own request code, so
            // no picker has to run. The data URI points at a JPEG written to the cache folder.
            shadowOf(screen).callOnActivityResult(code, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        }
        proceed(screen)
        val sent = form(request())
        for (side in listOf("front", "back")) {
            // The MIME decoder accepts line breaks in the Base64 text. Each side must decode to
            // bytes that begin with the JPEG start marker.
            assertArrayEquals(byteArrayOf(0xFF.toByte(), 0xD8.toByte()), Base64.getMimeDecoder().decode(sent[side]).copyOf(2))
        }
        controller.destroy()
        // Destroying through the controller runs the screen's teardown, which must leave its
        // disposable disposed.
        assertTrue(screen.disposable!!.isDisposed)
    }
}
