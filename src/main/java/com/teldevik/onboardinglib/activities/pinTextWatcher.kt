package com.teldevik.onboardinglib.activities

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

/**
 * Once six digits are typed, looks the pin code up through the AddressUpdateActivity it belongs
 * to.
 */
class pinTextWatcher(private val context: Context, private val editText: EditText) : TextWatcher {

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(s: Editable) {
        val pinCode = editText.text.toString()
        if (pinCode.length == 6 && pinCode.all { it.isDigit() }) {
            (context as AddressUpdateActivity).fetchPinCodeDetails(pinCode)
        }
    }
}
