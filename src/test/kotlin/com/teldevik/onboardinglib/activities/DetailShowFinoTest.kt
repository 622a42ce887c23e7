/*
 * Opens the bank status details screen with its extras, then checks what it shows and what Done
 * hands back. Only b2 and b3 decide the result, and their case is ignored. Both active gives All
 * Banks are activated; one active gives a message naming that bank with status false; none keeps
 * the screen open.
 */
package com.teldevik.onboardinglib.activities

import android.content.Intent
import android.widget.TextView
import com.teldevik.onboardinglib.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DetailShowFinoTest {

    /**
     * Builds the intent directly, with a fixed reference, mobile, merchant code and status
     * messages; only the two bank states vary.
     */
    private fun details(b2: String, b3: String): DetailShowFino {
        val intent = Intent(RuntimeEnvironment.getApplication(), DetailShowFino::class.java)
            .putExtra("ref", "REF7").putExtra("mobile", "9876543210").putExtra("mcode", "M1")
            .putExtra("b2", b2).putExtra("b3", b3).putExtra("status1message", "s1")
            .putExtra("status2message", "s2").putExtra("status3message", "s3")
        return Robolectric.buildActivity(DetailShowFino::class.java, intent).setup().get()
    }

    @Test
    fun showsTheDetailsAndDoneHandsBackWhichBanksAreActive() {
        val screen = details("Active", "Active")
        // Each extra lands in its own TextView, in the order the ids are listed.
        assertEquals(listOf("REF7", "9876543210", "M1", "s1", "s2", "s3"),
            listOf(R.id.refNoTT, R.id.mobileTT, R.id.merchantCodeTT, R.id.bank1TT, R.id.bank2TT, R.id.bank3TT)
                .map { screen.findViewById<TextView>(it).text.toString() })
        screen.findViewById<TextView>(R.id.doneBtn).performClick()
        assertEquals("All Banks are activated", org.robolectric.Shadows.shadowOf(screen).resultIntent.getStringExtra("message"))
    }

    @Test
    fun doneNamesTheOneActiveBankAndWaitsWhenNoneIs() {
        // "active" and "ACTIVE" both count as active. Bank3 is named when only b3 is active, and
        // Bank2 when only b2 is.
        for ((banks, message) in mapOf(listOf("Inactive", "active") to "Bank3 is Activated", listOf("ACTIVE", "Inactive") to "Bank2 is Activated")) {
            val screen = details(banks[0], banks[1])
            screen.findViewById<TextView>(R.id.doneBtn).performClick()
            val data = org.robolectric.Shadows.shadowOf(screen).resultIntent
            assertFalse(data.getBooleanExtra("status", true))
            assertEquals(message, data.getStringExtra("message"))
        }
        val screen = details("Inactive", "Inactive")
        screen.findViewById<TextView>(R.id.doneBtn).performClick()
        // With neither bank active, Done does not finish the screen.
        assertFalse(screen.isFinishing)
    }
}
