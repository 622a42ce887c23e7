/*
 * Walks the camera-based Aadhaar screen through taking, cropping and uploading each side, then
 * checks the verification form it posts. Each upload goes to uploadImage_pan, and the reference it
 * returns, not the image, is what the final form sends. Checks run in a fixed order: front, back,
 * state, then consent. A response of 20 makes the screen forget both sides.
 */
package com.teldevik.onboardinglib.activities

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.widget.ImageView
import com.yalantis.ucrop.UCrop
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AadhaarVerificationTest : ServerTest() {

    /**
     * Every test taps a side and expects the camera to start, so the permission is granted before
     * each one.
     */
    @Before
    fun grantCamera() = shadowOf(app).grantPermissions(Manifest.permission.CAMERA)

    /** Tap, photo, crop, and the upload server's reference for that side. */
    private fun upload(screen: AadhaarVerification, side: ImageView, reference: String) {
        side.performClick()
        val camera = shadowOf(screen).nextStartedActivityForResult
        shadowOf(screen).receiveResult(camera.intent, Activity.RESULT_OK, null)
        val crop = shadowOf(screen).nextStartedActivityForResult
        // The crop writes to the output URI the screen chose, so the JPEG is put in that file
        // before the crop result is returned.
        val output = crop.intent.getParcelableExtra<Uri>(UCrop.EXTRA_OUTPUT_URI)!!
        File(output.path!!).writeBytes(jpeg())
        // The reply is queued before the crop result because delivering that result is what starts
        // the upload.
        answer("""{"status":true,"message":"Image uploaded","data":"$reference"}""")
        shadowOf(screen).receiveResult(crop.intent, Activity.RESULT_OK, Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, output))
        val request = request()
        assertEquals("/upload/uploadImage_pan", request.path)
        // The image travels as a multipart part named image that carries a filename.
        assertTrue(request.body.readUtf8().contains("name=\"image\"; filename="))
        waitForProgressToClose()
    }

    /** Both sides uploaded, a state chosen and consent given. */
    private fun ready(): AadhaarVerification {
        val screen = start(AadhaarVerification::class.java)
        upload(screen, screen.imvAadhaarFront, "F1")
        upload(screen, screen.imvAadhaarBack, "B1")
        // Position 10 is the state that the form later sends as id 30 with the name Delhi.
        screen.spStates.setSelection(10)
        screen.checkBox.isChecked = true
        return screen
    }

    @Test
    fun sendsBothUploadReferencesWithTheStateAndConsent() {
        val screen = ready()
        answer("""{"response":1,"status":true,"message":"Aadhaar card verified"}""")
        proceed(screen)
        waitUntil { screen.isFinishing }
        val call = form(request())
        // The stored upload references F1 and B1 go out as front and back, and position 10 becomes
        // state 30 with the name Delhi.
        assertEquals(listOf("F1", "B1", "30", "Delhi"), listOf(call["front"], call["back"], call["state"], call["state_name"]))
        assertResult(screen, true, 1, "Aadhaar card verified")
    }

    @Test
    fun everyStateHasItsOwnId() {
        val screen = start(AadhaarVerification::class.java)
        // getStateId is private, so it is reached by reflection. Position 0 is skipped because it
        // is the default selection, which the screen refuses with Please Select State.
        val stateId = AadhaarVerification::class.java.getDeclaredMethod("getStateId", String::class.java).apply { isAccessible = true }
        val ids = (1 until screen.spStates.count).map { stateId.invoke(screen, screen.spStates.getItemAtPosition(it)) }
        // Equal sizes mean that no two states map to the same id.
        assertEquals(ids.size, ids.toSet().size)
    }

    @Test
    fun checksFrontBackStateThenConsent() {
        val screen = start(AadhaarVerification::class.java)
        proceed(screen)
        assertEquals("Upload Aadhaar Front Copy", snack(screen))
        upload(screen, screen.imvAadhaarFront, "F1")
        proceed(screen)
        assertEquals("Upload Aadhaar Back Copy", snack(screen))
        upload(screen, screen.imvAadhaarBack, "B1")
        proceed(screen)
        assertEquals("Please Select State", snack(screen))
        screen.spStates.setSelection(10)
        proceed(screen)
        // Missing consent is reported through a toast, unlike the earlier refusals, which are read
        // through snack.
        assertEquals("Please accept privacy & policy", ShadowToast.getTextOfLatestToast())
        // Only the two image uploads reached the server; none of the refusals sent the form.
        assertEquals(2, server.requestCount)
    }

    @Test
    fun response20ClearsBothSides() {
        val screen = ready()
        answer("""{"response":20,"status":false,"message":"Upload both sides again"}""")
        proceed(screen)
        waitUntil { ShadowToast.getTextOfLatestToast() == "Upload both sides again" }
        assertFalse(screen.isFinishing)
        // Both references are emptied and im2Init is cleared, so the next attempt asks for the
        // front again.
        assertEquals(listOf("", ""), listOf(screen.aadhaarFrontImage, screen.aadhaarBackImage))
        assertFalse(screen.im2Init)
        proceed(screen)
        assertEquals("Upload Aadhaar Front Copy", snack(screen))
    }
}
