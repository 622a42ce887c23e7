/*
 * Checks the host screen, which posts validate, opens the screen for the stage the server names,
 * and validates again when that screen succeeds. Stages 1 to 5 open the PAN, PAN image, Aadhaar,
 * host and address screens. Stage 7 ends the flow with success. Stage 6 shows a dialog that leads
 * to Aadhaar eKYC or to the bank details. Rejections, HTTP errors and dropped connections end the
 * flow with status false and response 0.
 */
package com.teldevik.onboardinglib.activities

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.SocketPolicy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowActivity.IntentForResult

@RunWith(RobolectricTestRunner::class)
class HostActivityTest : ServerTest() {

    /**
     * The smallest validate reply: a success that names only a stage.
     */
    private fun stage(stage: String) = """{"response":1,"status":true,"message":"Stage $stage","stage":"$stage"}"""

    /**
     * A stage 6 reply: is_pipe decides whether Yes opens eKYC, is_finish 0 gives the dialog an
     * Onboarding Completed button, and data carries what the details screen receives, including
     * each bank's state.
     */
    private fun stage6(pipe: String, isFinish: String) = """{"response":1,"status":true,"message":"Stage 6","stage":"6",
        "is_pipe":"$pipe","showmodal":"Activate?","is_finish":"$isFinish","data":{"mobile":"9876543210","refno":"REF7",
        "merchantcode":"M1","status1message":"s1","status2message":"s2","status3message":"s3",
        "bank":{"Bank1":"Inactive","Bank2":"Active","Bank3":"Inactive"}}}"""

    /**
     * Screens are opened only after validate answers, so the helper waits until one has been
     * started before taking it.
     */
    private fun opened(host: HostActivity): IntentForResult {
        waitUntil { shadowOf(host).peekNextStartedActivityForResult() != null }
        return shadowOf(host).nextStartedActivityForResult
    }

    /**
     * Shaped like a stage screen's result: status, a response of 1 or 0 to match it, and a
     * message.
     */
    private fun stageResult(status: Boolean, message: String) =
        Intent().putExtra("status", status).putExtra("response", if (status) 1 else 0).putExtra("message", message)

    @Test
    fun opensTheStageScreenThenValidatesAgainAndHandsBackSuccessAtStage7() {
        answer(stage("1"))
        answer(stage("7"))
        val host = start(HostActivity::class.java)
        val pan = opened(host)
        assertEquals(PanActivity::class.java.name, pan.intent.component!!.className)
        // The host passes its merchant code on to the stage screen as mCode.
        assertEquals("M1", pan.intent.getStringExtra("mCode"))
        val request = request()
        assertEquals("/api/v1/service/onboard/sdk/onboardmobileapi/index", request.path)
        // The first validate call carries pipe 1.
        assertEquals("1", form(request)["pipe"])

        // A success result makes the host validate again, and the queued stage 7 reply then
        // finishes it with that reply's message.
        shadowOf(host).receiveResult(pan.intent, Activity.RESULT_OK, stageResult(true, "PAN number verified"))
        waitUntil { host.isFinishing }
        assertResult(host, true, 1, "Stage 7")
    }

    @Test
    fun opensEachStagesScreen() {
        mapOf("2" to PanImageActivity::class.java, "3" to AadhaarVerification::class.java,
            "4" to HostActivity::class.java, "5" to AddressUpdateActivity::class.java).forEach { (id, screen) ->
            answer(stage(id))
            // Stage 4 opens another HostActivity.
            assertEquals(screen.name, opened(start(HostActivity::class.java)).intent.component!!.className)
        }
    }

    @Test
    fun aStageScreensFailureEndsTheFlow() {
        answer(stage("1"))
        val host = start(HostActivity::class.java)
        // A failed stage result is handed back as it came, with response 0 and the stage screen's
        // message.
        shadowOf(host).receiveResult(opened(host).intent, Activity.RESULT_OK, stageResult(false, "Invalid PAN number"))
        assertResult(host, false, 0, "Invalid PAN number")
        // After a failure the host does not validate again.
        assertEquals(1, server.requestCount)
    }

    @Test
    fun handsBackARejectionAnHttpErrorAndANetworkFailure() {
        answer("""{"response":0,"status":false,"message":"partnerid is missing"}""")
        var host = start(HostActivity::class.java)
        waitUntil { host.isFinishing }
        assertResult(host, false, 0, "partnerid is missing")

        // A 500 reply and a connection dropped at the start both end with status false and
        // response 0; the message is not checked.
        for (failure in listOf(MockResponse().setResponseCode(500), MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START))) {
            server.enqueue(failure)
            host = start(HostActivity::class.java)
            waitUntil { host.isFinishing }
            val data = shadowOf(host).resultIntent
            assertFalse(data.getBooleanExtra("status", true))
            assertEquals(0, data.getIntExtra("response", -1))
        }
    }

    @Test
    fun yesActivateOpensTheEKYCScreenWhoseSuccessLeadsToTheOnboardingDetails() {
        // Replies in call order: stage 6 with pipe 1 and finish 1 for the host, then the eKYC
        // answer, then stage 6 with finish 0 for the validate that follows eKYC.
        answer(stage6("1", "1"))
        answer("""{"response":1,"status":true,"message":"Bank accounts activated"}""")
        answer(stage6("1", "0"))
        val host = start(HostActivity::class.java)
        waitUntil { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        // With is_pipe 1, Yes opens the eKYC screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        val ekycStart = opened(host)
        assertEquals(AadhaarEKYCActivity::class.java.name, ekycStart.intent.component!!.className)

        // The eKYC screen is started from the intent the host built, so it gets the same extras.
        val ekyc = start(AadhaarEKYCActivity::class.java, ekycStart.intent)
        ekyc.etAadhaarNumber.setText("123412341234")
        proceed(ekyc)
        waitUntil { ekyc.isFinishing }
        // The first request was the host's validate; the second is the eKYC call.
        request()
        val call = request()
        assertEquals("/api/v1/service/onboard/sdk/onboardmobileapi/aadhaarEKYC", call.path)
        assertEquals("123412341234", form(call)["aadhaarnumber"])
        assertResult(ekyc, true, 1, "Bank accounts activated")

        // The eKYC outcome is handed back to the host unchanged, which makes the host validate
        // again.
        shadowOf(host).receiveResult(ekycStart.intent, shadowOf(ekyc).resultCode, shadowOf(ekyc).resultIntent)
        // With is_finish 0, the negative button reads Onboarding Completed.
        waitUntil { ShadowAlertDialog.getLatestAlertDialog()?.getButton(AlertDialog.BUTTON_NEGATIVE)?.text == "Onboarding Completed" }
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        val details = opened(host).intent
        assertEquals(DetailShowFino::class.java.name, details.component!!.className)
        // Bank3's state and its message pass from the stage data into the details intent.
        assertEquals("Inactive", details.getStringExtra("b3"))
        assertEquals("s3", details.getStringExtra("status3message"))
    }

    @Test
    fun okAndYesActivateWithoutPipeOneOpenTheDetailsWithTheServersData() {
        // When is_pipe is not 1, both the negative button and Yes go straight to the details.
        for (button in listOf(AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE)) {
            answer(stage6("2", "1"))
            val host = start(HostActivity::class.java)
            waitUntil { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
            ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick()
            val details = opened(host).intent
            assertEquals(DetailShowFino::class.java.name, details.component!!.className)
            assertEquals("REF7", details.getStringExtra("ref"))
            assertEquals("Active", details.getStringExtra("b2"))
        }
    }
}
