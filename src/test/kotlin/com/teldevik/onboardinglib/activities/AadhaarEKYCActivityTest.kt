/*
 * Checks that the Aadhaar eKYC screen refuses an empty number and a four-digit one, each with its
 * own message, stays open, and sends nothing to the server.
 */
package com.teldevik.onboardinglib.activities

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AadhaarEKYCActivityTest : ServerTest() {

    @Test
    fun refusesAnEmptyNumberAndOneThatIsNotTwelveDigits() {
        val ekyc = start(AadhaarEKYCActivity::class.java)
        proceed(ekyc)
        assertEquals("Please provide Aadhaar Number", snack(ekyc))
        ekyc.etAadhaarNumber.setText("1234")
        proceed(ekyc)
        assertEquals("Enter a valid Aadhaar Number", snack(ekyc))
        assertFalse(ekyc.isFinishing)
        // A request count of zero shows that both refusals happen before any call is built.
        assertEquals(0, server.requestCount)
    }
}
