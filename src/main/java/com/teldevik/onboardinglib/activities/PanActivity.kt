/*
 * Collects a PAN number, checks its format locally, then sends it with values taken from the
 * launching intent to a remote validation call and returns the outcome to the caller. onCreate
 * inflates the layout, binds the input field and copies the intent extras into the lateinit fields
 * that validatePan later reads. onProceedClick allows the network call only after the empty and
 * pattern checks pass. Every outcome of the call ends the activity with RESULT_OK and status,
 * response and message extras on the intent that started it.
 */
package com.teldevik.onboardinglib.activities

import android.app.Activity
import android.app.ProgressDialog
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson
import com.teldevik.onboardinglib.R
import com.teldevik.onboardinglib.appvitals.AppConstants
import com.teldevik.onboardinglib.interfaces.DataInterface
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.util.regex.Pattern

class PanActivity : AppCompatActivity() {

    var doubleBackToExitPressedOnce = false
    private var TAG = "TELDEVIK_PAN_ID_VALIDATION"
    val dataInterface: DataInterface by lazy { DataInterface.create() }
    lateinit var pId: String
    lateinit var pApiKey: String
    lateinit var mCode: String
    lateinit var mobile: String
    lateinit var lat: String
    lateinit var lng: String
    lateinit var firm: String
    lateinit var email: String

    lateinit var etPanNumber: EditText
    var disposable: Disposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pan)
        initView()
    }

    private fun initView() {
        etPanNumber = findViewById(R.id.etPanNumber)
        allocateValues()
    }

    private fun allocateValues() {

        try {
            if (intent != null) {
                // A missing extra becomes the text "null" rather than an exception, because
                // toString on a null String? returns "null".
                pId = intent.getStringExtra("pId").toString()
                pApiKey = intent.getStringExtra("pApiKey").toString()
                mCode = intent.getStringExtra("mCode").toString()
                mobile = intent.getStringExtra("mobile").toString()
                lat = intent.getStringExtra("lat").toString()
                lng = intent.getStringExtra("lng").toString()
                firm = intent.getStringExtra("firm").toString()
                email = intent.getStringExtra("email").toString()
            }

        } catch (ex: Exception) {
            Log.e(TAG, ex.message.toString())
            throw ex
        }
    }

    fun onProceedClick(v: View) {
        // The empty check comes first so blank input gets its own message. Whitespace-only input
        // falls through to the pattern check and fails there.
        if (etPanNumber.text.toString() == "") {
            snack(etPanNumber, "Please provide PAN Card Number")
        } else if (!isValidPanCardNo(etPanNumber.text.toString())) {
            snack(etPanNumber, "Enter a valid PAN Card Number")
        } else {
            validatePan()
        }
    }

    private fun validatePan() {
        val pDialog = ProgressDialog(this)
        pDialog.setTitle("Processing")
        pDialog.setMessage("We are processing your transaction. Please wait")
        pDialog.show()

        // The request runs on the io scheduler, and both callbacks run on the main thread, so
        // dismissing the dialog and finishing happen on the UI thread.
        disposable = dataInterface.panIdValidate(
            AppConstants.token,
            pId,
            pApiKey,
            mCode,
            etPanNumber.text.toString()
        )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { result ->
                    pDialog.dismiss()
                    Log.i("VALIDATION_RESPONSE", Gson().toJson(result))
                    // Response 1 together with status true is the success case. Both branches put
                    // identical extras and RESULT_OK, so the caller must read the status and
                    // response extras to tell success from rejection.
                    if (result.response == 1 && result.status) {
                        Log.i("VALIDATION_RESPONSE", Gson().toJson(result))
                        intent.apply {
                            putExtra("status", result.status)
                            putExtra("response", result.response)
                            putExtra("message", result.message)

                            setResult(Activity.RESULT_OK, this)
                        }
                        finish()
                    } else {
                        intent.apply {
                            putExtra("status", result.status)
                            putExtra("response", result.response)
                            putExtra("message", result.message)

                            setResult(Activity.RESULT_OK, this)
                        }
                        finish()
                    }
                },
                { error ->
                    pDialog.dismiss()
                    // Transport or parsing failures are reported as status false and response 0,
                    // with the error's message.
                    intent.apply {
                        putExtra("status", false)
                        putExtra("response", 0)
                        putExtra("message", error.message.toString())

                        setResult(Activity.RESULT_OK, this)
                    }
                    finish()
                }
            )
    }

    fun isValidPanCardNo(panCardNo: String?): Boolean {
        // The pattern is five uppercase letters, four digits, then one uppercase letter; for
        // example, "ABCDE1234F" passes and "abcde1234f" fails. Because matches() must cover the
        // whole string, any extra character also fails.
        val regex = "[A-Z]{5}[0-9]{4}[A-Z]{1}"
        val p = Pattern.compile(regex)
        if (panCardNo == null) {
            return false
        }
        val m = p.matcher(panCardNo)
        return m.matches()
    }

    /**
     * The default duration is LENGTH_LONG, which the private snack wrapper below relies on.
     */
    fun View.snack(message: String, duration: Int = Snackbar.LENGTH_LONG) {
        Snackbar.make(this, message, duration).show()
    }

    private fun snack(view: View, message: String) {
        view.snack(message)
    }
}
