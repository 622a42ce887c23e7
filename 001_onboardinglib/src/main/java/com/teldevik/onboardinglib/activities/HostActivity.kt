package com.teldevik.onboardinglib.activities

import android.app.Activity
import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.ProgressBar

import androidx.appcompat.app.AppCompatActivity

import com.google.gson.Gson
import com.teldevik.onboardinglib.R
import com.teldevik.onboardinglib.appvitals.AppConstants
import com.teldevik.onboardinglib.interfaces.DataInterface

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class HostActivity : AppCompatActivity() {

    private var TAG : String = "TELDEVIK_MAIN_VALIDATION"


    val dataInterface by lazy { DataInterface.create() }

    var disposable: Disposable? = null
    lateinit var pId: String
    lateinit var pApiKey: String
    lateinit var mCode: String
    lateinit var mobile: String
    lateinit var lat: String
    lateinit var lng: String
    lateinit var firm: String
    lateinit var email: String
    var nameShowYou3 = ""

    lateinit var progressBar: ProgressBar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
           setContents()
    }

    private fun setContents() {
        setContentView(R.layout.activity_host)
        progressBar = findViewById<ProgressBar>(R.id.progressBar)
        allocateValues()
    }

    private fun allocateValues() {
      try {
          if (intent != null) {
              // A missing extra turns into the literal string "null" because of toString(), not a
              // null or an error, so validation still runs with that text.
              pId = intent.getStringExtra("pId").toString()
              pApiKey = intent.getStringExtra("pApiKey").toString()
              mCode = intent.getStringExtra("mCode").toString()
              mobile = intent.getStringExtra("mobile").toString()
              lat = intent.getStringExtra("lat").toString()
              lng = intent.getStringExtra("lng").toString()
              firm = intent.getStringExtra("firm").toString()
              email = intent.getStringExtra("email").toString()
              validate()
          }

      } catch (ex : Exception){
          Log.e(TAG, ex.message.toString())
          // Rethrown after logging, so a failure here ends onCreate instead of leaving a
          // half-filled screen.
          throw  ex
      }
    }

    private fun validate() {
        // The package name of the app hosting this library goes into the validation request.
        nameShowYou3 = applicationInfo.packageName
        val versionName = getString(R.string.version_name)

        val pDialog = ProgressDialog(this)
        pDialog.setTitle("Processing")
        pDialog.setMessage("We are processing your transaction. Please wait")
        pDialog.show()

        // The request runs on the IO scheduler and its result is handled on the main thread, where
        // the dialog and activity results can be touched.
        disposable = dataInterface.validate(AppConstants.token, pId, pApiKey, mCode, mobile, lat, lng, firm, email, nameShowYou3, versionName)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ validationResult ->
                pDialog.dismiss()
                // Moving on to a stage needs both response 1 and status true. Any other mix passes
                // the server's status, response and message back to the caller.
                if (validationResult.response == 1 && validationResult.status) {
                    Log.i("VALIDATION_RESPONSE", Gson().toJson(validationResult))

                    fragmentCaller(validationResult.stage)
                } else {
                    // This is the same intent that started this screen, so the caller gets back
                    // its own extras plus the result fields.
                    val resultIntent = intent
                    resultIntent.putExtra("status", validationResult.status)
                    resultIntent.putExtra("response", validationResult.response)
                    resultIntent.putExtra("message", validationResult.message)
                    resultIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                    setResult(Activity.RESULT_OK, resultIntent)
                    finish()
                }
            },
                {
                    // Network or parse errors are also reported as RESULT_OK, with status false,
                    // response 0 and the error message.
                    pDialog.dismiss()
                    val resultIntent = intent
                    resultIntent.putExtra("status", false)
                    resultIntent.putExtra("response", 0)
                    resultIntent.putExtra("message", it.message.toString())
                    resultIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                    setResult(Activity.RESULT_OK, resultIntent)
                    finish()
                })
    }

    // Opens the onboarding step for the given stage; stage "7" means the account is active
    private fun fragmentCaller(stageId: String) {


        // The stage comes as a string from the server. Any value not listed here starts nothing
        // and leaves this screen open.
        when (stageId) {
            "1" -> {
                val i = Intent(applicationContext, PanActivity::class.java)
                i.putExtra("pId", pId)
                i.putExtra("pApiKey", pApiKey)
                i.putExtra("mCode", mCode)
                i.putExtra("mobile", mobile)
                i.putExtra("lat", lat)
                i.putExtra("lng", lng)
                i.putExtra("firm", firm)
                i.putExtra("email", email)
                i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                // Every step uses request code 999, which onActivityResult checks. Each step gets
                // the same eight extras this screen received.
                startActivityForResult(i, 999)
            }

            "2" -> {
                val i = Intent(applicationContext, PanImageUpload::class.java)
                i.putExtra("pId", pId)
                i.putExtra("pApiKey", pApiKey)
                i.putExtra("mCode", mCode)
                i.putExtra("mobile", mobile)
                i.putExtra("lat", lat)
                i.putExtra("lng", lng)
                i.putExtra("firm", firm)
                i.putExtra("email", email)
                i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                startActivityForResult(i, 999)
            }

            "3" -> {
                val i = Intent(applicationContext, AadhaarVerification::class.java)
                i.putExtra("pId", pId)
                i.putExtra("pApiKey", pApiKey)
                i.putExtra("mCode", mCode)
                i.putExtra("mobile", mobile)
                i.putExtra("lat", lat)
                i.putExtra("lng", lng)
                i.putExtra("firm", firm)
                i.putExtra("email", email)
                i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                startActivityForResult(i, 999)
            }

            "4" -> {
                val i = Intent(applicationContext, HostActivity::class.java)
                i.putExtra("pId", pId)
                i.putExtra("pApiKey", pApiKey)
                i.putExtra("mCode", mCode)
                i.putExtra("mobile", mobile)
                i.putExtra("lat", lat)
                i.putExtra("lng", lng)
                i.putExtra("firm", firm)
                i.putExtra("email", email)
                i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                startActivityForResult(i, 999)
            }

            "5" -> {
                val i = Intent(applicationContext, AddressUpdateActivity::class.java)
                i.putExtra("pId", pId)
                i.putExtra("pApiKey", pApiKey)
                i.putExtra("mCode", mCode)
                i.putExtra("mobile", mobile)
                i.putExtra("lat", lat)
                i.putExtra("lng", lng)
                i.putExtra("firm", firm)
                i.putExtra("email", email)
                i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                startActivityForResult(i, 999)
            }

            "6" -> {
                val i = Intent(applicationContext, AadhaarEKYCActivity::class.java)
                i.putExtra("pId", pId)
                i.putExtra("pApiKey", pApiKey)
                i.putExtra("mCode", mCode)
                i.putExtra("mobile", mobile)
                i.putExtra("lat", lat)
                i.putExtra("lng", lng)
                i.putExtra("firm", firm)
                i.putExtra("email", email)
                i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                startActivityForResult(i, 999)
            }

            "7" -> {
                // Stage "7" is the only path that reports success to the caller without opening
                // another step.
                val resultIntent = intent
                resultIntent.putExtra("status", true)
                resultIntent.putExtra("response", 1)
                resultIntent.putExtra("message", "Account is activated")
                resultIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                setResult(Activity.RESULT_OK, resultIntent)
                finish()
            }



            else -> {
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // A step that ends with any other result code, such as a back press, is ignored and this
        // screen stays open.
        if (requestCode == 999 && resultCode == RESULT_OK) {
            val status = data?.getBooleanExtra("status", false)
            val response = data?.getIntExtra("response", 0)
            val message = data?.getStringExtra("message")
            // A null data intent gives a null status here, which leads to revalidation. A data
            // intent without a status extra reads as false and ends the flow.
            if (status == false){
                val resultIntent = intent
                resultIntent.putExtra("status", status)
                resultIntent.putExtra("response", response)
                resultIntent.putExtra("message", message)
                setResult(Activity.RESULT_OK, resultIntent)
                finish()
            }
            else{
                // After a step succeeds, the server is asked again, so the next stage comes from
                // the server and not from a fixed local order.
                validate()
            }
        }
    }

}
