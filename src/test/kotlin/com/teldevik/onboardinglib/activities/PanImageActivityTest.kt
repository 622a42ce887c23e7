/*
 * Checks the PAN image screen: a tap starts the camera with a FileProvider URI, the photo goes to
 * UCrop, and the cropped file is posted Base64-encoded in the file field. A cancelled crop leaves
 * nothing to send, and a crop of 2048 KB is refused. The photo URI also survives the screen being
 * recreated while the camera is open.
 */
package com.teldevik.onboardinglib.activities

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import androidx.core.content.FileProvider
import com.teldevik.onboardinglib.R
import com.yalantis.ucrop.UCrop
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PanImageActivityTest : ServerTest() {

    @Before
    fun installCamera() {
        // FileProvider keeps its roots from an earlier test's files folder: forget them.
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as MutableMap<*, *>).clear() }
        // Registers an activity for ACTION_IMAGE_CAPTURE in the default category, so the capture
        // intent resolves in the package manager the tests use.
        val camera = ComponentName("com.example.camera", "com.example.camera.Capture")
        shadowOf(app.packageManager).addActivityIfNotPresent(camera)
        shadowOf(app.packageManager).addIntentFilterForActivity(camera,
            IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE).apply { addCategory(Intent.CATEGORY_DEFAULT) })
    }

    /** Taps the image, takes a photo and hands back a crop of the given bytes. */
    private fun capture(screen: PanImageActivity, cropped: ByteArray) {
        screen.findViewById<android.view.View>(R.id.imvPanImage).performClick()
        val camera = shadowOf(screen).nextStartedActivityForResult
        // The camera writes to the EXTRA_OUTPUT URI, and the crop must take that same URI as its
        // input.
        val photo = camera.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        assertEquals("com.example.android.provider", photo.authority)
        // The camera result carries no data, so the photo is found through the URI the screen
        // kept, not through the returned intent.
        shadowOf(screen).receiveResult(camera.intent, Activity.RESULT_OK, Intent())
        val crop = shadowOf(screen).nextStartedActivityForResult
        assertEquals(photo, crop.intent.getParcelableExtra<Uri>(UCrop.EXTRA_INPUT_URI))
        val output = crop.intent.getParcelableExtra<Uri>(UCrop.EXTRA_OUTPUT_URI)!!
        // The crop output is written here, so its size and content are whatever the caller passes
        // in.
        File(output.path!!).writeBytes(cropped)
        shadowOf(screen).receiveResult(crop.intent, Activity.RESULT_OK, Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, output))
    }

    @Test
    fun sendsTheCroppedCameraImageAsBase64() {
        answer("""{"response":1,"status":true,"message":"PAN card image received"}""")
        val screen = start(PanImageActivity::class.java)
        capture(screen, jpeg())
        // A crop of normal size raises no toast.
        assertNull(ShadowToast.getLatestToast())
        proceed(screen)
        waitUntil { screen.isFinishing }
        val request = request()
        assertEquals("/api/v1/service/onboard/sdk/onboardmobileapi/panImageVerification", request.path)
        // The MIME decoder accepts line breaks in the Base64 text; the image must begin with the
        // JPEG start marker.
        val image = Base64.getMimeDecoder().decode(form(request)["file"])
        assertArrayEquals(byteArrayOf(0xFF.toByte(), 0xD8.toByte()), image.copyOf(2))
        assertResult(screen, true, 1, "PAN card image received")
    }

    @Test
    fun aCancelledCropLeavesNoImageToSend() {
        val screen = start(PanImageActivity::class.java)
        screen.findViewById<android.view.View>(R.id.imvPanImage).performClick()
        val camera = shadowOf(screen).nextStartedActivityForResult
        shadowOf(screen).receiveResult(camera.intent, Activity.RESULT_OK, Intent())
        // A cancelled crop leaves the screen without an image.
        shadowOf(screen).receiveResult(shadowOf(screen).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        proceed(screen)
        assertEquals("Please provide PAN Card Image", snack(screen))
        assertEquals(0, server.requestCount)
    }

    @Test
    fun cropsThePhotoWhenTheScreenIsRecreatedWhileTheCameraIsOpen() {
        val first = Robolectric.buildActivity(PanImageActivity::class.java, hostIntent(PanImageActivity::class.java)).setup()
        first.get().findViewById<android.view.View>(R.id.imvPanImage).performClick()
        val photo = shadowOf(first.get()).nextStartedActivityForResult.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)
        val state = Bundle()
        // Instance state is saved before destroy, as happens when an activity is recreated.
        first.saveInstanceState(state).pause().stop().destroy()
        val screen = Robolectric.buildActivity(PanImageActivity::class.java, hostIntent(PanImageActivity::class.java)).setup(state).get()
        // The result goes straight to the new instance under request code 1231. The crop input
        // must therefore come from state restored from the Bundle.
        shadowOf(screen).callOnActivityResult(1231, Activity.RESULT_OK, null)
        assertEquals(photo, shadowOf(screen).nextStartedActivityForResult.intent.getParcelableExtra<Uri>(UCrop.EXTRA_INPUT_URI))
    }

    @Test
    fun refusesAnImageOf2048KbOrMore() {
        val screen = start(PanImageActivity::class.java)
        // 2048 * 1024 = 2,097,152 bytes, exactly 2048 KB, which already counts as too large.
        capture(screen, ByteArray(2048 * 1024))
        assertEquals("Image Size is Large", ShadowToast.getTextOfLatestToast())
    }
}
