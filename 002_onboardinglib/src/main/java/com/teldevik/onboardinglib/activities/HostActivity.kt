package com.teldevik.onboardinglib.activities

import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.ProgressBar
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.google.gson.JsonObject
import com.teldevik.onboardinglib.R
import com.teldevik.onboardinglib.appvitals.AppConstants
import com.teldevik.onboardinglib.interfaces.DataInterface
import com.teldevik.onboardinglib.upload.RetrofitClient

import io.reactivex.disposables.Disposable

import org.json.JSONException
import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class HostActivity : AppCompatActivity() {
    val dataInterface by lazy { dataInterfaceProvider() }
    lateinit var pId: String
    lateinit var pApiKey: String
    lateinit var mCode: String
    lateinit var mobile: String
    lateinit var lat: String
    lateinit var lng: String
    lateinit var firm: String
    lateinit var email: String
    var disposable: Disposable? = null
    lateinit var pipe: String
    var pipe_Value: String = ""
    var showmodal: String = ""
    private var TAG = "TELDEVIK_MAIN_VALIDATION"
    lateinit var progressBar: ProgressBar
    var nameShowYou3: String = ""
    var doubleBackToExitPressedOnce = false
    lateinit var refno:String
    lateinit var mobileUsr:String
    lateinit var merchantcode:String
    lateinit var status1message:String
    lateinit var status2message:String
    lateinit var bank1:String
    lateinit var bank2:String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContents()
    }

    private fun setContents() {
        setContentView(R.layout.activity_host)
        progressBar = findViewById(R.id.progressBar)
        allocateValues()
    }

    private fun allocateValues() {

        try {
            Log.e("LOG_SHOWING 0", "Running Log 0 ")
            if (intent != null) {
                // getStringExtra returns null for a missing key, and Kotlin's toString() on null
                // gives the text "null", so these fields are always assigned, never null.
                pId = intent.getStringExtra("pId").toString()
                pApiKey = intent.getStringExtra("pApiKey").toString()
                mCode = intent.getStringExtra("mCode").toString()
                mobile = intent.getStringExtra("mobile").toString()
                lat = intent.getStringExtra("lat").toString()
                lng = intent.getStringExtra("lng").toString()
                firm = intent.getStringExtra("firm").toString()
                email = intent.getStringExtra("email").toString()
                pipe = intent.getStringExtra("pipe").toString()

                try {
                    // This try only covers exceptions thrown while building and enqueuing the
                    // request; anything thrown later inside the Retrofit callbacks is not caught
                    // here.
                    validate()
                } catch (e: Exception) {
                    Toast.makeText(applicationContext, "Exception : $e", Toast.LENGTH_SHORT).show()

                }
            }

        } catch (ex: Exception) {
            Log.e("LOG_SHOWING 1", ex.toString())
            Log.e(TAG, ex.message.toString())
            // Logged and rethrown, so an exception outside validate() still ends activity
            // creation.
            throw ex
        }

    }

    private fun validate() {

        Log.e("LOG_SHOWING 2", "Running Log 2 ")

        val packageName = applicationInfo.packageName
        nameShowYou3 = packageName
        val versionName = getString(R.string.version_name)
        val progressDialog = ProgressDialog(this)
        progressDialog.setTitle("Processing")
        progressDialog.setMessage("We are processing your transaction. Please wait")
        progressDialog.show()
        // Besides the caller's extras, the host app's package name and the library's version_name
        // string go with the request; the argument order must match the api.validate declaration.
        val call = RetrofitClient.instance.api.validate(
            AppConstants.token,
            pipe,
            pId,
            pApiKey,
            mCode,
            mobile,
            lat,
            lng,
            firm,
            email,
            nameShowYou3,
            versionName
        )

        // On Android, Retrofit runs these callbacks on the main thread, so dialogs, setResult and
        // finish() are called directly.
        call.enqueue(object : Callback<JsonObject> {

            override fun onFailure(call: Call<JsonObject>, t: Throwable) {

                val intent = Intent()
                intent.putExtra("status", false)
                intent.putExtra("response", 0)
                intent.putExtra("message", t.message)
                // Failures are still returned as RESULT_OK; the caller tells them apart by status
                // false and response 0. The message is the throwable's message, which may be null.
                setResult(RESULT_OK, intent)
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                finish()
            }

            override fun onResponse(
                call: Call<JsonObject>,
                response: Response<JsonObject>
            ) {

                if (response.isSuccessful) {
                    try {


                        // The Gson body is re-parsed as org.json. A missing "response", "status"
                        // or "message" key throws JSONException, which is only printed below, so
                        // the activity then neither sets a result nor finishes.
                        val jsonObject = JSONObject(response.body().toString())
                        val responses = jsonObject.getInt("response")
                        val status = jsonObject.getBoolean("status")
                        val message = jsonObject.getString("message")


                        // A stage is routed only when response is 1 and status is true. Anything
                        // else is passed back to the caller unchanged.
                        if (responses == 1 && status) {
                            val stageId =
                                jsonObject.getString("stage")

                            // Stage "6" waits for a choice in a non-cancelable dialog whose text
                            // comes from "showmodal".
                            if (stageId == "6") {
                                pipe_Value = jsonObject.getString("is_pipe")

                                showmodal = jsonObject.getString("showmodal")
                                val alertDialog: AlertDialog? = this@HostActivity.let { activity ->
                                    val builder = AlertDialog.Builder(activity)
                                    builder.apply {

                                        setMessage(showmodal)

                                        setCancelable(false)

                                        setPositiveButton(
                                            "YES ACTIVATE"
                                        ) { dialog, id ->

                                            fragmentCaller(stageId, message, pipe_Value)
                                            // The activity finishes right after launching the next
                                            // screen, so that screen's result does not reach
                                            // onActivityResult here.
                                            finish()
                                        }
                                        setNegativeButton(
                                            "NO NEXT TIME"
                                        ) { dialog, id ->
                                            val dataobject=jsonObject.getJSONObject("data")
                                            // These fields must be set before fragmentCaller runs,
                                            // because passing "2" as pipe_Value makes stage "6"
                                            // take its non-"1" branch, and that branch reads them.
                                            mobileUsr= dataobject.getString("mobile")
                                            refno= dataobject.getString("refno")
                                            merchantcode= dataobject.getString("merchantcode")
                                            status1message= dataobject.getString("status1message")
                                            status2message= dataobject.getString("status2message")
                                            fragmentCaller(stageId, message, "2")
                                            dialog.cancel()
                                        }
                                    }
                                    builder.create()
                                }
                                alertDialog?.show()
                            } else {
                                fragmentCaller(stageId, message, "")
                            }
                        } else {

                            val intent = Intent()
                            intent.putExtra("status", status)
                            intent.putExtra("response", responses)
                            intent.putExtra("message", message)

                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                            setResult(
                                RESULT_OK,
                                intent
                            )
                            finish()

                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()

                    }
                } else {
                    val intent = Intent()
                    intent.putExtra("status", false)
                    intent.putExtra("response", 0)
                    intent.putExtra("message", response.errorBody().toString())
                    setResult(
                        RESULT_OK,
                        intent
                    )
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                    finish()
                }


            }
        })
    }


    /**
     * This maps a stage id to the next screen. Stages "1" to "6" start a child with request code
     * 999, so its result comes back to onActivityResult and triggers another validation. Stage "4"
     * relaunches this same activity with the same extras. An unknown stage id does nothing and
     * leaves the activity open.
     */
    private fun fragmentCaller(
        stageId: String,
        message: String,
        pipe_Value: String
    ) {
        Log.e("LOG_SHOWING 6", "Running Log 6")
        when (stageId) {
            "1" -> {
                val intent = Intent(applicationContext, PanActivity::class.java)
                intent.putExtra("pId", pId)
                intent.putExtra("pApiKey", pApiKey)
                intent.putExtra("mCode", mCode)
                intent.putExtra("mobile", mobile)
                intent.putExtra("lat", lat)
                intent.putExtra("lng", lng)
                intent.putExtra("firm", firm)
                intent.putExtra("email", email)
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                this.startActivityForResult(intent, 999)

            }
            "2" -> {
                val intent = Intent(applicationContext, PanImageUpload::class.java)
                intent.putExtra("pId", pId)
                intent.putExtra("pApiKey", pApiKey)
                intent.putExtra("mCode", mCode)
                intent.putExtra("mobile", mobile)
                intent.putExtra("lat", lat)
                intent.putExtra("lng", lng)
                intent.putExtra("firm", firm)
                intent.putExtra("email", email)
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                this.startActivityForResult(intent, 999)

            }
            "3" -> {
                val intent = Intent(applicationContext, AadhaarVerification::class.java)
                intent.putExtra("pId", pId)
                intent.putExtra("pApiKey", pApiKey)
                intent.putExtra("mCode", mCode)
                intent.putExtra("mobile", mobile)
                intent.putExtra("lat", lat)
                intent.putExtra("lng", lng)
                intent.putExtra("firm", firm)
                intent.putExtra("email", email)
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                this.startActivityForResult(intent, 999)
            }
            "4" -> {
                val intent = Intent(applicationContext, HostActivity::class.java)
                intent.putExtra("pId", pId)
                intent.putExtra("pApiKey", pApiKey)
                intent.putExtra("mCode", mCode)
                intent.putExtra("mobile", mobile)
                intent.putExtra("lat", lat)
                intent.putExtra("lng", lng)
                intent.putExtra("firm", firm)
                intent.putExtra("email", email)
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                this.startActivityForResult(intent, 999)
            }
            "5" -> {
                val intent = Intent(applicationContext, AddressUpdateActivity::class.java)
                intent.putExtra("pId", pId)
                intent.putExtra("pApiKey", pApiKey)
                intent.putExtra("mCode", mCode)
                intent.putExtra("mobile", mobile)
                intent.putExtra("lat", lat)
                intent.putExtra("lng", lng)
                intent.putExtra("firm", firm)
                intent.putExtra("email", email)
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                this.startActivityForResult(intent, 999)
            }
            "6" -> {
                // Only the "is_pipe" value "1" leads to AadhaarEKYCActivity. Any other value,
                // including the "2" forced by the negative button, opens DetailShowFino with the
                // fields read from "data".
                if (pipe_Value == "1") {
                    val intent = Intent(applicationContext, AadhaarEKYCActivity::class.java)
                    intent.putExtra("pId", pId)
                    intent.putExtra("pApiKey", pApiKey)
                    intent.putExtra("mCode", mCode)
                    intent.putExtra("mobile", mobile)
                    intent.putExtra("lat", lat)
                    intent.putExtra("lng", lng)
                    intent.putExtra("firm", firm)
                    intent.putExtra("email", email)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                    this.startActivityForResult(intent, 999)
                } else {
                    val intent = Intent(applicationContext, DetailShowFino::class.java)
                    intent.putExtra("ref", refno)
                    intent.putExtra("mobile", mobileUsr)
                    intent.putExtra("mcode", merchantcode)
                    intent.putExtra("status1message", status1message)
                    intent.putExtra("status2message", status2message)

                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                    this.startActivityForResult(intent, 999)
                    // The activity finishes straight after launching DetailShowFino, so that
                    // screen's result is never handled here.
                    finish()
                }
            }
            "7" -> {
                // This reuses the activity's own launch intent as the result, so the original
                // input extras go back to the caller along with status true and response 1.
                val intent = intent
                intent.putExtra("status", true)
                intent.putExtra("response", 1)
                intent.putExtra("message", message)
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                setResult(RESULT_OK, intent)
                finish()
            }
        }


    }

    /**
     * Only request code 999 with RESULT_OK is handled; a cancelled child or any other code leaves
     * this activity open as it is.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when {
            requestCode == 999 -> {
                when {
                    resultCode == RESULT_OK -> {
                        val status = data?.getBooleanExtra("status", false)
                        val responses = data?.getIntExtra("response", 0)
                        val message = data?.getStringExtra("message")
                        // Only an explicit status false from the child ends the flow, and the
                        // child's result is forwarded. A true status, or null data (where status
                        // is null), calls validate() again to fetch the next stage from the
                        // server.
                        if (status == false) {
                            val intent = intent
                            intent.putExtra("status", status)
                            intent.putExtra("response", responses)
                            intent.putExtra("message", message)
                            setResult(RESULT_OK, intent)
                            finish()
                        } else {
                            try {
                                validate()
                            } catch (e: Exception) {
                                Toast.makeText(
                                    applicationContext,
                                    "Exception : $e",
                                    Toast.LENGTH_SHORT
                                ).show()

                            }
                        }
                    }
                }
            }

        }

    }


}
