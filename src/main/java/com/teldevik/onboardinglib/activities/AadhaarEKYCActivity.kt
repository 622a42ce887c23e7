/*
 * Collects a twelve-digit Aadhaar number, posts it with partner and merchant fields from the
 * launching intent, and returns the server's outcome as the activity result. onCreate binds the
 * field and reads the extras. onProceedClick checks the input and only then calls activate, which
 * shows a progress dialog, runs the request off the main thread and finishes on either outcome.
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
import com.teldevik.onboardinglib.R
import com.teldevik.onboardinglib.appvitals.AppConstants
import com.teldevik.onboardinglib.interfaces.DataInterface
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

/**
 * Stage 6 bank activation: sends the merchant's Aadhaar number for eKYC and hands the outcome
 * back on the launching intent.
 */
class AadhaarEKYCActivity : AppCompatActivity() {

    private var TAG = "TELDEVIK_AADHAAR_EKYC"
    /**
     * The delegate runs its initializer on first access, which happens in activate.
     */
    val dataInterface: DataInterface by lazy(AadhaarEKYCActivityDataInterfaceInit)
    /**
     * Of these fields, only pId, pApiKey and mCode go into the request.
     */
    lateinit var pId: String
    lateinit var pApiKey: String
    lateinit var mCode: String
    lateinit var mobile: String
    lateinit var lat: String
    lateinit var lng: String
    lateinit var firm: String
    lateinit var email: String

    lateinit var etAadhaarNumber: EditText
    var disposable: Disposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_aadhaar_ekyc)
        etAadhaarNumber = findViewById(R.id.etAadhaarNumber)
        allocateValues()
    }

    private fun allocateValues() {
        try {
            if (intent != null) {
                // A missing extra becomes the text "null" instead of throwing, and is sent as
                // such.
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
        val aadhaarNumber = etAadhaarNumber.text.toString()
        // Empty input gets its own message. Otherwise the regex must match the whole text, so
        // "1234 5678 9012" or an 11-digit number is refused.
        if (aadhaarNumber == "") {
            Snackbar.make(etAadhaarNumber, "Please provide Aadhaar Number", Snackbar.LENGTH_LONG).show()
        } else if (!aadhaarNumber.matches(Regex("[0-9]{12}"))) {
            Snackbar.make(etAadhaarNumber, "Enter a valid Aadhaar Number", Snackbar.LENGTH_LONG).show()
        } else {
            activate(aadhaarNumber)
        }
    }

    private fun activate(aadhaarNumber: String) {
        val pDialog = ProgressDialog(this)
        pDialog.setTitle("Processing")
        pDialog.setMessage("We are processing your transaction. Please wait")
        pDialog.show()

        // Subscribing on io moves the request off the main thread; results are observed on the
        // main thread because both handlers touch the dialog and finish the activity.
        disposable = dataInterface.aadhaarEKYC(AppConstants.token, pId, pApiKey, mCode, aadhaarNumber)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { result ->
                    pDialog.dismiss()
                    // The launching intent is reused as the result, so HostActivity also gets back
                    // its own extras; a true status there makes it validate again for the next
                    // stage.
                    intent.putExtra("status", result.status)
                    intent.putExtra("response", result.response)
                    intent.putExtra("message", result.message)
                    setResult(Activity.RESULT_OK, intent)
                    finish()
                },
                { error ->
                    pDialog.dismiss()
                    // Network and HTTP errors still return RESULT_OK; status false ends
                    // HostActivity's flow, passing on response 0 and the error text.
                    intent.putExtra("status", false)
                    intent.putExtra("response", 0)
                    intent.putExtra("message", error.message.toString())
                    setResult(Activity.RESULT_OK, intent)
                    finish()
                }
            )
    }
}
