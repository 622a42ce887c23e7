/*
 * Checks that the PAN screen posts a well-formed number and hands back the server's outcome, and
 * that it refuses an empty or malformed number without calling the server.
 */
package com.teldevik.onboardinglib.activities

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PanActivityTest : ServerTest() {

    @Test
    fun sendsAValidPanAndHandsBackTheServersOutcome() {
        answer("""{"response":1,"status":true,"message":"PAN number verified"}""")
        val pan = start(PanActivity::class.java)
        pan.etPanNumber.setText("ABCDE1234F")
        proceed(pan)
        waitUntil { pan.isFinishing }
        val request = request()
        assertEquals("/api/v1/service/onboard/sdk/onboardmobileapi/panVerification", request.path)
        assertEquals("ABCDE1234F", form(request)["pannumber"])
        // The server's status, response and message are handed back unchanged as the screen's
        // result.
        assertResult(pan, true, 1, "PAN number verified")
    }

    @Test
    fun refusesAnEmptyAndAMalformedPan() {
        val pan = start(PanActivity::class.java)
        proceed(pan)
        assertEquals("Please provide PAN Card Number", snack(pan))
        // The same letters and digits in lower case are refused, so the format check is
        // case-sensitive.
        pan.etPanNumber.setText("abcde1234f")
        proceed(pan)
        assertEquals("Enter a valid PAN Card Number", snack(pan))
        // Neither refusal reaches the server.
        assertEquals(0, server.requestCount)
    }
}
