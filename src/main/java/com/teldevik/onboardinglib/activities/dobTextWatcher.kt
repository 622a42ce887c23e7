package com.teldevik.onboardinglib.activities

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

/**
 * Formats the typed date of birth as DD-MM-YYYY: the first eight digits, with a dash after the
 * day and after the month.
 */
class dobTextWatcher(context: Context, private val editText: EditText) : TextWatcher {

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(s: Editable) {
        // setText below runs this again with the formatted text, which then stays as it is.
        val formatted = StringBuilder()
        s.filter { it.isDigit() }.take(8).forEachIndexed { i, digit ->
            if (i == 2 || i == 4) formatted.append('-')
            formatted.append(digit)
        }
        if (formatted.toString() != s.toString()) {
            editText.setText(formatted)
            editText.setSelection(formatted.length)
        }
    }
}
