/*
 * Runs a server-driven onboarding loop. The activity reads the request fields from its launching
 * intent and posts them, with the host app's package name and a version string, to a validate
 * endpoint. The returned stage id picks the next screen. Each step screen is started for result
 * with request code 999, and a result whose status is not false triggers another validate call.
 * The loop ends when the server reports stage "7", the server declines the request, or a step
 * reports failure. Every result this class sets uses RESULT_OK, with the outcome carried in the
 * "status", "response" and "message" extras.
 */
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
    val dataInterface: DataInterface by lazy { DataInterface.create() }
    var disposable: Disposable? = null
    private var TAG = "TELDEVIK_MAIN_VALIDATION"

    /**
     * The request fields are filled once from the launching intent in allocateValues and reused
     * for every validate call and every step launch. They are lateinit, so reading one before
     * allocateValues has run throws.
     */
    lateinit var pId: String
    lateinit var pApiKey: String
    lateinit var mCode: String
    lateinit var mobile: String
    lateinit var lat: String
    lateinit var lng: String
    lateinit var firm: String
    lateinit var b2: String
    lateinit var b3: String
    lateinit var email: String
    lateinit var pipe: String
    /**
     * Assigned only while parsing a stage "6" response, so it stays empty until one arrives.
     */
    var pipe_Value: String = ""
    var showmodal: String = ""
    var isFinish: String = ""

    lateinit var progressBar: ProgressBar
    var appPackageName: String = ""
    var doubleBackToExitPressedOnce: Boolean = false
    /**
     * These fields, like b2 and b3, are assigned only while parsing a stage "6" response. Only the
     * details branch of fragmentCaller reads them, and reading them before such a response would
     * throw UninitializedPropertyAccessException.
     */
    lateinit var refno: String
    lateinit var mobileUsr: String
    lateinit var merchantcode: String
    lateinit var status1message: String
    lateinit var status2message: String
    lateinit var status3message: String
    lateinit var bank1: String
    lateinit var bank2: String

    /**
     * Creation always starts a validate request, so a recreated activity, for example after
     * rotation, sends a fresh request rather than resuming the old one.
     */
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
        //Retrieve pId, pApiKey
        try {
            Log.e("LOG_SHOWING 0", "Running Log 0 ")
            if (intent != null) {
                // A missing extra returns null, and calling toString() on null yields the text
                // "null". The field is therefore never a Kotlin null, and that text is what gets
                // sent and forwarded.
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
                    // Only exceptions thrown while building and enqueuing the request land in this
                    // catch. Errors raised later inside the asynchronous callbacks are outside it.
                    validate()
                } catch (e: Exception) {
                    Toast.makeText(applicationContext, "Exception : $e", Toast.LENGTH_SHORT).show()
                }
            } else {
                finish()
            }
        } catch (ex: Exception) {
            Log.e("LOG_SHOWING 1", ex.toString())
            Log.e(TAG, ex.message.toString())
            // The exception is rethrown after logging, so an error while reading the extras is not
            // swallowed here.
            throw ex
        }
    }

    private fun validate() {
        Log.e("LOG_SHOWING 2", "Running Log 2 ")
        // Validate the request and start the flow
        // The package name of the app hosting this library goes into the validation request.
        appPackageName = applicationInfo.packageName
        // The version string comes from a string resource and is sent alongside the package name.
        val versionName = getString(R.string.version_name)

        val progressDialog = ProgressDialog(this)
        progressDialog.setTitle("Processing")
        progressDialog.setMessage("We are processing your transaction. Please wait")
        progressDialog.show()
        // The arguments are positional, so their order must match the parameter order of validate
        // in the API interface.
        val call = RetrofitClient.getInstance().getApi().validate(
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
            appPackageName,
            versionName
        )
        // enqueue returns at once, and the callbacks below run only when the call completes or
        // fails.
        call.enqueue(object : Callback<JsonObject?> {
            override fun onResponse(call: Call<JsonObject?>, response: Response<JsonObject?>) {
                if (response.isSuccessful) {
                    try {
                        // The Gson body is turned back into text and reparsed with org.json. Any
                        // missing key makes getInt, getBoolean or getString throw JSONException,
                        // which lands in the catch below.
                        val jsonObject = JSONObject(response.body().toString())
                        val responses = jsonObject.getInt("response")
                        val status = jsonObject.getBoolean("status")
                        val message = jsonObject.getString("message")

                        // The stage flow continues only when both response is 1 and status is
                        // true. Any other combination goes back to the caller with the server's
                        // own values.
                        if (responses == 1 && status) {
                            progressDialog.dismiss()
                            val stageId = jsonObject.getString("stage")
                            // The stage is compared as text. org.json's getString also converts a
                            // numeric 6 to "6", so either form from the server matches.
                            if (stageId == "6") {
                                pipe_Value = jsonObject.getString("is_pipe")
                                showmodal = jsonObject.getString("showmodal")
                                isFinish = jsonObject.getString("is_finish")
                                val detail = jsonObject.getJSONObject("data")
                                val bank = detail.getJSONObject("bank")
                                b2 = bank.getString("Bank2")
                                b3 = bank.getString("Bank3")
                                mobileUsr = detail.getString("mobile")
                                refno = detail.getString("refno")
                                merchantcode = detail.getString("merchantcode")
                                status1message = detail.getString("status1message")
                                status2message = detail.getString("status2message")
                                status3message = detail.getString("status3message")
                                // Show the server's message before moving on
                                val builder = AlertDialog.Builder(this@HostActivity)
                                // The dialog shows the server's showmodal text. Because it is not
                                // cancelable, the user has to pick a button before anything else
                                // happens.
                                builder.setMessage(showmodal)
                                builder.setCancelable(false)

                                // Worked example with stage "6": when is_finish is "0", the only
                                // button passes "2", which opens the details screen. When
                                // is_finish is "1" and is_pipe is "1", YES ACTIVATE passes "1" and
                                // opens AadhaarEKYCActivity, while OK still passes "2".
                                if (isFinish == "0") {
                                    builder.setNegativeButton("Onboarding Completed") { dialog, _ ->
                                        fragmentCaller(stageId, message, "2")
                                        dialog.cancel()
                                    }
                                } else {
                                    // With "is_pipe" "1" this opens the eKYC screen, whose result
                                    // comes back to onActivityResult like any stage screen's.
                                    builder.setPositiveButton(
                                        "YES ACTIVATE"
                                    ) { dialog, id ->
                                        fragmentCaller(stageId, message, pipe_Value)
                                    }
                                    // OK forces "2", so it always leads to the details screen
                                    // whatever is_pipe held.
                                    builder.setNegativeButton("OK") { dialog, _ ->
                                        fragmentCaller(stageId, message, "2")
                                        dialog.cancel()
                                    }
                                }
                                val alertDialog = builder.create()
                                alertDialog.show()
                            } else {
                                // Every other stage is dispatched directly with an empty pipe
                                // value. Only stage "6" reads that value, and stage "6" never
                                // takes this path.
                                fragmentCaller(stageId, message, "")
                            }
                        } else {
                            // The caller receives RESULT_OK even for a declined request, so it
                            // must read the "status" extra to tell success from failure.
                            val returnIntent = Intent()
                            returnIntent.putExtra("status", status)
                            returnIntent.putExtra("response", responses)
                            returnIntent.putExtra("message", message)
                            returnIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                            setResult(RESULT_OK, returnIntent)
                            finish()
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                } else {
                    // An HTTP error status is reported as status false with response 0.
                    val returnIntent = Intent()
                    returnIntent.putExtra("status", false)
                    returnIntent.putExtra("response", 0)
                    returnIntent.putExtra("message", response.errorBody().toString())
                    setResult(RESULT_OK, returnIntent)
                    returnIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                    finish()
                }
            }

            // This path covers a call that fails before producing any response, and the result
            // takes the same shape as an HTTP error, carrying the throwable's message.
            override fun onFailure(call: Call<JsonObject?>, t: Throwable) {
                val returnIntent = Intent()
                returnIntent.putExtra("status", false)
                returnIntent.putExtra("response", 0)
                returnIntent.putExtra("message", t.message)
                setResult(RESULT_OK, returnIntent)
                returnIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                finish()
            }
        })
    }

    /**
     * The pipe_Value parameter shadows the field of the same name, and the "6" branch tests the
     * parameter. Stage screens get the eight request fields but not pipe. A stage id not listed
     * here does nothing, and the activity stays open.
     *
     * This maps a stage id to the next screen. Stages "1" to "6" start a child with request code
     * 999, so its result comes back to onActivityResult and triggers another validation. Stage "4"
     * relaunches this same activity with the same extras.
     */
    fun fragmentCaller(stageId: String, message: String, pipe_Value: String) {
        // The request fields passed to each step are the ones read in allocateValues, not values
        // from the latest validate response.
        Log.e("LOG_SHOWING 6", "Running Log 6")
        // Opens the onboarding step for the given stage; stage "7" means the account is active
        when (stageId) {
            "1" -> {
                val panIntent = Intent(applicationContext, PanActivity::class.java)
                panIntent.putExtra("pId", pId)
                panIntent.putExtra("pApiKey", pApiKey)
                panIntent.putExtra("mCode", mCode)
                panIntent.putExtra("mobile", mobile)
                panIntent.putExtra("lat", lat)
                panIntent.putExtra("lng", lng)
                panIntent.putExtra("firm", firm)
                panIntent.putExtra("email", email)
                panIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                startActivityForResult(panIntent, 999)
            }
            "2" -> {
                val panImage = Intent(applicationContext, PanImageActivity::class.java)
                panImage.putExtra("pId", pId)
                panImage.putExtra("pApiKey", pApiKey)
                panImage.putExtra("mCode", mCode)
                panImage.putExtra("mobile", mobile)
                panImage.putExtra("lat", lat)
                panImage.putExtra("lng", lng)
                panImage.putExtra("firm", firm)
                panImage.putExtra("email", email)
                panImage.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                startActivityForResult(panImage, 999)
            }
            "3" -> {
                val aadhaarVerification = Intent(applicationContext, AadhaarVerification::class.java)
                aadhaarVerification.putExtra("pId", pId)
                aadhaarVerification.putExtra("pApiKey", pApiKey)
                aadhaarVerification.putExtra("mCode", mCode)
                aadhaarVerification.putExtra("mobile", mobile)
                aadhaarVerification.putExtra("lat", lat)
                aadhaarVerification.putExtra("lng", lng)
                aadhaarVerification.putExtra("firm", firm)
                aadhaarVerification.putExtra("email", email)
                aadhaarVerification.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                startActivityForResult(aadhaarVerification, 999)
            }
            "4" -> {
                // The new instance runs its own allocateValues and validate. When it finishes with
                // a result, onActivityResult in this instance decides whether to validate again.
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
                startActivityForResult(intent, 999)
            }
            "5" -> {
                val addressUpdate = Intent(applicationContext, AddressUpdateActivity::class.java)
                addressUpdate.putExtra("pId", pId)
                addressUpdate.putExtra("pApiKey", pApiKey)
                addressUpdate.putExtra("mCode", mCode)
                addressUpdate.putExtra("mobile", mobile)
                addressUpdate.putExtra("lat", lat)
                addressUpdate.putExtra("lng", lng)
                addressUpdate.putExtra("firm", firm)
                addressUpdate.putExtra("email", email)
                addressUpdate.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                startActivityForResult(addressUpdate, 999)
            }
            "6" ->
                if (pipe_Value == "1") {
                    val aadhaarEKYC = Intent(applicationContext, AadhaarEKYCActivity::class.java)
                    aadhaarEKYC.putExtra("pId", pId)
                    aadhaarEKYC.putExtra("pApiKey", pApiKey)
                    aadhaarEKYC.putExtra("mCode", mCode)
                    aadhaarEKYC.putExtra("mobile", mobile)
                    aadhaarEKYC.putExtra("lat", lat)
                    aadhaarEKYC.putExtra("lng", lng)
                    aadhaarEKYC.putExtra("firm", firm)
                    aadhaarEKYC.putExtra("email", email)
                    aadhaarEKYC.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                    startActivityForResult(aadhaarEKYC, 999)
                } else {
                    //Show Details Activity
                    val detailsShowFino = Intent(applicationContext, DetailShowFino::class.java)
                    // The details screen uses its own extra keys ("ref", "mcode", "b2" and so on),
                    // filled from the stage "6" response fields rather than from the request
                    // fields.
                    detailsShowFino.putExtra("ref", refno)
                    detailsShowFino.putExtra("mobile", mobileUsr)
                    detailsShowFino.putExtra("mcode", merchantcode)
                    detailsShowFino.putExtra("b2", b2)
                    detailsShowFino.putExtra("b3", b3)
                    detailsShowFino.putExtra("status1message", status1message)
                    detailsShowFino.putExtra("status2message", status2message)
                    detailsShowFino.putExtra("status3message", status3message)
                    detailsShowFino.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                    startActivityForResult(detailsShowFino, 999)
                }
            "7" -> {
                // Stage "7" is the only path that reports success to the caller without opening
                // another step.
                // The launching intent is reused as the result, so the caller also gets back the
                // extras it originally sent.
                val returnIntent = intent
                // putExtra replaces any same-named extras that the caller originally sent, so
                // these three keys always hold the final outcome.
                returnIntent.putExtra("status", true)
                returnIntent.putExtra("response", 1)
                returnIntent.putExtra("message", message)
                returnIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                setResult(RESULT_OK, returnIntent)
                finish()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only requests started by fragmentCaller use 999. A step that ends without RESULT_OK,
        // such as when the user backs out, leaves this activity open with no new request.
        if (requestCode == 999) {
            if (resultCode == RESULT_OK) {
                // If data is null, status is null rather than false. So a step that returns
                // RESULT_OK with no intent leads to another validate call, not to finishing.
                val status = data?.getBooleanExtra("status", false)
                val resp = data?.getIntExtra("response", 0)
                val msg = data?.getStringExtra("message")
                if (status == false) {
                    // As with stage "7", the launching intent is reused, so the caller gets its
                    // own extras back with the step's status, response and message written over
                    // them.
                    val returnIntent = intent
                    returnIntent.putExtra("status", status)
                    returnIntent.putExtra("response", resp)
                    returnIntent.putExtra("message", msg)
                    setResult(RESULT_OK, returnIntent)
                    finish()
                } else {
                    try {
                        // A step that did not report failure sends the same request fields again.
                        // The server's new stage then picks the next screen, which is what moves
                        // the loop forward.
                        validate()
                    } catch (ex: Exception) {
                        Toast.makeText(applicationContext, "Exception : $ex", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }
    }

    /**
     * Only the base behaviour runs here, and returning to this activity does not start a new
     * request by itself.
     */
    override fun onRestart() {
        super.onRestart()
    }
}
