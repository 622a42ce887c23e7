/*
 * Checks the address screen, which loads what the server already holds and locks each field that
 * came back filled. It looks up city and state from a six-digit pin code and posts the details.
 * Replies are queued in the order the screen asks: the stage data, then the pin code lookup, then
 * the update. A failed lookup ends the screen with its code and message, and leaving the screen
 * disposes its request.
 */
package com.teldevik.onboardinglib.activities

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AddressUpdateActivityTest : ServerTest() {

    /**
     * Builds a stage 5 reply in which is_birth and is_pin are 1 only when dob or pincode is
     * non-empty. So known("", "", "") leaves address, dob and pin code all editable.
     */
    private fun known(address: String, dob: String, pincode: String) = """{"response":1,"status":true,"message":"Stage 5",
        "stage":"5","is_birth":${if (dob == "") 0 else 1},"is_pin":${if (pincode == "") 0 else 1},"data":{"name":"Asha Rao",
        "fathername":"Ravi Rao","firmname":"Firm","pannumber":"ABCDE1234F","address":"$address","shopaddress":"",
        "dob":"$dob","pincode":"$pincode"}}"""

    /**
     * A lookup reply shaped like PinCodeResult: code 200 with status true, and a result holding
     * the state and city that the screen copies into its fields.
     */
    private val delhi = """{"code":200,"status":true,"message":"Pin code found","result":{"state":"Delhi","city":"New Delhi","locality":"Connaught Place"}}"""

    private fun open(): AddressUpdateActivity = start(AddressUpdateActivity::class.java).also { waitForProgressToClose() }

    @Test
    fun fillsAndLocksWhatTheServerKnowsThenSendsTheDetails() {
        answer(known("12 Main Road", "01-02-1990", "110001"))
        answer(delhi)
        answer("""{"response":1,"status":true,"message":"Details updated"}""")
        val screen = open()
        waitUntil { screen.tvCity.text.toString() == "New Delhi" }
        assertEquals("Asha Rao", screen.tvName.text.toString())
        // Neither the PAN number nor the name from the stage reply may appear in any log message.
        assertFalse(ShadowLog.getLogs().any { "ABCDE1234F" in it.msg || "Asha Rao" in it.msg })
        assertEquals("Delhi", screen.tvState.text.toString())
        assertFalse(screen.tvAddress.isEnabled || screen.tvDateOfBirth.isEnabled || screen.tvPinCode.isEnabled)
        assertTrue(screen.etShopAddress.isEnabled)
        // The first request is the stage load and is dropped; the second is the lookup, started
        // from the pin code the server sent.
        request()
        assertEquals("110001", form(request())["pincode"])

        screen.etShopAddress.setText("Shop 4, Market")
        proceed(screen)
        waitUntil { screen.isFinishing }
        // The third request, after the stage load and the lookup.
        val update = request()
        assertEquals("/api/v1/service/onboard/sdk/onboardmobileapi/updateDetails", update.path)
        // The city comes from the lookup and the rest from the server data or the form. For
        // example, pincode 110001 yields city New Delhi.
        val sent = form(update)
        assertEquals(listOf("01-02-1990", "12 Main Road", "110001", "New Delhi", "Shop 4, Market"),
            listOf(sent["dob"], sent["address"], sent["pincode"], sent["city"], sent["shopaddress"]))
        assertResult(screen, true, 1, "Details updated")
    }

    @Test
    fun checksEditableFieldsInOrderFormatsTheDobAndLooksUpSixPinDigits() {
        answer(known("", "", ""))
        val screen = open()
        assertTrue(screen.tvAddress.isEnabled && screen.tvDateOfBirth.isEnabled && screen.tvPinCode.isEnabled)
        fun refusal(): String? { proceed(screen); return ShadowToast.getTextOfLatestToast() }

        assertEquals("Enter DOB", refusal())
        // Dashes are added as digits are typed, so 0102 shows as 01-02 and 01021990 as 01-02-1990.
        // The shorter one is refused as invalid.
        screen.tvDateOfBirth.setText("0102")
        assertEquals("01-02", screen.tvDateOfBirth.text.toString())
        assertEquals("Enter valid DOB", refusal())
        screen.tvDateOfBirth.setText("01021990")
        assertEquals("01-02-1990", screen.tvDateOfBirth.text.toString())
        assertEquals("Enter Pin code", refusal())
        // Five digits are refused without any lookup, so the count of one is still just the stage
        // load.
        screen.tvPinCode.setText("11000")
        assertEquals("Enter valid Pin code", refusal())
        assertEquals(1, server.requestCount)

        answer(delhi)
        // Reaching six digits starts the lookup by itself, without proceed.
        screen.tvPinCode.setText("110001")
        waitUntil { screen.tvCity.text.toString() == "New Delhi" }
        request()
        assertEquals("110001", form(request())["pincode"])
        assertEquals("Enter Address", refusal())
        screen.tvAddress.setText("12 Main Road")
        assertEquals("Enter Shop Address", refusal())
        // Only the stage load and the lookup reached the server; both refusals stopped before the
        // update.
        assertEquals(2, server.requestCount)
    }

    @Test
    fun leavingTheScreenCancelsItsRequest() {
        val controller = Robolectric.buildActivity(AddressUpdateActivity::class.java, hostIntent(AddressUpdateActivity::class.java)).setup()
        // Waiting for the stage load makes sure the screen has sent its request before it is
        // destroyed.
        request()
        controller.destroy()
        assertTrue(controller.get().disposable!!.isDisposed)
    }

    @Test
    fun aFailedPinCodeLookupEndsTheScreen() {
        // Pin 999999 gets code 404 with status false, and the screen ends with response 404 and
        // that reply's message.
        answer(known("12 Main Road", "01-02-1990", "999999"))
        answer("""{"code":404,"status":false,"message":"Unknown pin code"}""")
        val screen = start(AddressUpdateActivity::class.java)
        waitUntil { screen.isFinishing }
        assertResult(screen, false, 404, "Unknown pin code")
    }
}
