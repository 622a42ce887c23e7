/*
 * Loads a user's onboarding record through a remote validate call, fills the form, and locks any
 * field the server already holds, looking up city and state when the pin code comes locked.
 * Control runs onCreate → initView → allocateValues → validate, and validate may go on to
 * fetchPinCodeDetails. onProceedClick checks the form and sends updateDetails. Every outcome sets
 * RESULT_OK with "status", "response" and "message" extras on the launching intent and then
 * finishes. The single disposable field holds whichever subscription was started last, and
 * onDestroy disposes it.
 */
package com.teldevik.onboardinglib.activities

import android.annotation.SuppressLint
import android.app.Activity
import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.google.gson.Gson
import com.teldevik.onboardinglib.R
import com.teldevik.onboardinglib.appvitals.AppConstants
import com.teldevik.onboardinglib.interfaces.DataInterface

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class AddressUpdateActivity : AppCompatActivity() {

    /**
     * Created lazily on first use, which is the validate call made during onCreate.
     */
    val dataInterface: DataInterface by lazy { DataInterface.create() }
    /**
     * Overwritten by each network call, so it only ever points at the most recent subscription.
     */
    var disposable: Disposable? = null
    private var TAG = "TELDEVIK_ADDRESS_VALIDATION"

    lateinit var tvName: TextView
    lateinit var tvPanNumber: TextView
    lateinit var etPanNumber: EditText
    lateinit var tvFatherName: TextView
    lateinit var tvDateOfBirth: EditText
    lateinit var tvAddress: EditText
    lateinit var tvState: TextView
    lateinit var tvCity: TextView
    lateinit var tvPinCode: EditText
    lateinit var tvFirmName: TextView
    lateinit var etShopAddress: EditText
    /**
     * These lateinit fields are assigned only in allocateValues, which must run before validate or
     * onProceedClick reads them.
     */
    lateinit var pId : String
    lateinit var pApiKey : String
    lateinit var mCode : String
    lateinit var mobile: String
    lateinit var lat: String
    lateinit var lng: String
    lateinit var firm: String
    lateinit var email: String
    /**
     * Filled in validate from applicationInfo and sent with the validate request.
     */
    var appPackageName = ""


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_address_update)

        // initView binds the views and then starts the whole load chain, so the screen begins the
        // network call as soon as it is created.
        initView()
    }

    override fun onDestroy() {
        // Disposing before super stops a pending callback from touching views or calling finish on
        // a destroyed activity.
        disposable?.dispose()
        super.onDestroy()
    }


    private fun initView() {
        tvName = findViewById(R.id.tvName)
        tvPanNumber = findViewById(R.id.tvPanNumber)
        tvFatherName = findViewById(R.id.tvFatherName)
        tvDateOfBirth = findViewById(R.id.tvDateOfBirth)
        tvAddress = findViewById(R.id.tvAddress)
        tvState = findViewById(R.id.tvState)
        tvCity = findViewById(R.id.tvCity)
        tvPinCode = findViewById(R.id.tvPinCode)
        tvFirmName = findViewById(R.id.tvFirmName)
        etShopAddress = findViewById(R.id.etShopAddress)

        // Values are allocated only after every view used by the validate callbacks is bound,
        // because those callbacks write to the lateinit views.
        allocateValues()
    }

    @SuppressLint("LongLogTag")
    private fun allocateValues() {
        try {
            if (intent != null){
                // The string template turns a missing extra into the four-character text "null",
                // not an empty string, and that text is what gets sent to the server.
                pId = "${intent.getStringExtra("pId")}"
                pApiKey = "${intent.getStringExtra("pApiKey")}"
                mCode = "${intent.getStringExtra("mCode")}"
                mobile = "${intent.getStringExtra("mobile")}"
                lat = "${intent.getStringExtra("lat")}"
                lng = "${intent.getStringExtra("lng")}"
                firm = "${intent.getStringExtra("firm")}"
                email = "${intent.getStringExtra("email")}"
            }
            // validate runs even when intent is null, and it then reads unassigned lateinit
            // fields, which throws into the catch below.
            validate()
        }catch (ex:Exception){
            // The exception is logged under TAG and then rethrown, so the failure still reaches
            // the caller of onCreate.
            Log.e(TAG,"${ex.message}")
            throw ex
        }

    }

    @SuppressLint("CheckResult", "LongLogTag")
    private fun validate(){
        appPackageName = applicationInfo.packageName
        // The version name comes from a string resource and is sent together with the package
        // name.
        val ver  = getString(R.string.version_name)
        // The dialog is shown before subscribing, and both the success and error callbacks dismiss
        // it.
        val pDialog = ProgressDialog(this)
        pDialog.setTitle("Processing")
        pDialog.setMessage("We are processing your transaction. Please wait")
        pDialog.show()
        disposable =
                dataInterface.validate(AppConstants.token,pId,pApiKey,mCode,mobile,lat, lng,firm, email,appPackageName,ver)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe( { result ->
                            pDialog.dismiss()
                            // Success needs both response == 1 and status true. Any other
                            // combination goes to the else branch, which reports the result and
                            // finishes.
                            if (result.response == 1 && result.status!!){
                                Log.i("VALIDATION_RESPONSE","response ${result.response}, stage ${result.stage}")
                                tvName.text = result.data!!.name
                                tvFatherName.text = result.data!!.fathername
                                tvFirmName.text = result.data!!.firmname
                                tvPanNumber.text = result.data!!.pannumber
                                // The shop address field is prefilled with the personal address
                                // first. If the server's shopaddress is empty or "null", this text
                                // stays in the field but the field remains editable.
                                etShopAddress.setText(result.data!!.address)

                                val address = result.data!!.address
                                val shop_address = result.data!!.shopaddress
                                // An address is treated as present unless it is empty or the
                                // literal text "null". Present values are locked by using
                                // TYPE_NULL and disabling the field.
                                if (address != "null" && address != ""){
                                    tvAddress.inputType = InputType.TYPE_NULL
                                    tvAddress.isEnabled = false
                                    tvAddress.setText(result.data!!.address)
                                }else{
                                    tvAddress.isEnabled = true
                                }
                                if (shop_address != "null" && shop_address != ""){
                                    etShopAddress.inputType = InputType.TYPE_NULL
                                    etShopAddress.isEnabled = false
                                    etShopAddress.setText(result.data!!.shopaddress)
                                }else{
                                    etShopAddress.isEnabled = true
                                }

                                val isBirthCheck = result.is_birth
                                val isPinCheck = result.is_pin

                                // An is_birth of 0 leaves the date editable and attaches
                                // dobTextWatcher. Any other value locks the field and shows the
                                // server's dob.
                                if (isBirthCheck == 0){
                                    tvDateOfBirth.isEnabled = true
                                    try {
                                        tvDateOfBirth.addTextChangedListener(dobTextWatcher(this@AddressUpdateActivity, tvDateOfBirth))
                                    }catch (e:Exception ){
                                        e.printStackTrace()
                                    }

                                }else{
                                    tvDateOfBirth.inputType = InputType.TYPE_NULL
                                    tvDateOfBirth.isEnabled = false
                                    tvDateOfBirth.setText(result.data!!.dob)

                                }

                                // The pin code follows the same rule using is_pin. Only a locked
                                // pin triggers the city and state lookup here.
                                if (isPinCheck == 0){
                                    tvPinCode.isEnabled = true
                                    try {
                                        tvPinCode.addTextChangedListener(pinTextWatcher(this@AddressUpdateActivity, tvPinCode))
                                    }catch (e:Exception ){
                                        e.printStackTrace()
                                    }

                                }else{
                                    tvPinCode.inputType = InputType.TYPE_NULL
                                    tvPinCode.isEnabled = false
                                    tvPinCode.setText(result.data!!.pincode)
                                    // This call replaces disposable with the pin lookup's
                                    // subscription, so onDestroy disposes that one from now on.
                                    fetchPinCodeDetails(result.data!!.pincode)
                                }


                            }else{
                                // The launching intent itself is reused as the result data.
                                // Callers get RESULT_OK even on failure and must read the "status"
                                // and "response" extras to tell what happened.
                                val resultIntent = intent
                                resultIntent.putExtra("status", result.status)
                                resultIntent.putExtra("response", result.response)
                                resultIntent.putExtra("message", result.message)
                                resultIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                                setResult(Activity.RESULT_OK, resultIntent)
                                finish()
                            }
                        },{
                            pDialog.dismiss()
                            val resultIntent = intent
                            resultIntent.putExtra("status", false)
                            resultIntent.putExtra("response", 0)
                            resultIntent.putExtra("message", "${it.message}")
                            resultIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                            setResult(Activity.RESULT_OK, resultIntent)
                            finish()
                        })
    }

    @SuppressLint("CheckResult")
    internal fun fetchPinCodeDetails(pinCode : String){
        val pDialog = ProgressDialog(this)
        pDialog.setTitle("Processing")
        pDialog.setMessage("We are processing your transaction. Please wait")
        pDialog.show()
        disposable =
                dataInterface.getPinCodeData(AppConstants.token,pinCode)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({ result ->
                            pDialog.dismiss()
                            // Success here is code == 200 with status true, a different convention
                            // from the response == 1 used by validate and update.
                            if (result.code == 200 && result.status !!){
                                Log.i("VALIDATION_RESPONSE", Gson().toJson(result))
                                tvCity.text = result.result!!.city
                                tvState.text = result.result!!.state
                            }else{
                                val resultIntent = intent
                                resultIntent.putExtra("status", result.status)
                                // The lookup's code is passed back under the "response" key, so a
                                // caller may see HTTP-like values there instead of the 0/1 used by
                                // the other calls.
                                resultIntent.putExtra("response", result.code)
                                resultIntent.putExtra("message", result.message)
                                resultIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                                setResult(Activity.RESULT_OK, resultIntent)
                                finish()
                            }
                        },{
                            pDialog.dismiss()
                            val resultIntent = intent
                            resultIntent.putExtra("status", false)
                            resultIntent.putExtra("response", 0)
                            resultIntent.putExtra("message", "${it.message}")
                            resultIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                            setResult(Activity.RESULT_OK, resultIntent)
                            finish()
                        })


    }

    /**
     * Handles the Proceed button. It checks the fields in a fixed order and shows a toast only for
     * the first one that fails; the update is sent only when every check passes.
     */
    fun onProceedClick(v: View){
        val dobStr = tvDateOfBirth.text.toString()
        val pincodeStr = tvPinCode.text.toString()
        val address = tvAddress.text.toString()
        val shopAddress = etShopAddress.text.toString()
        if (dobStr == ""){
            Toast.makeText(applicationContext,"Enter DOB",Toast.LENGTH_SHORT).show()
        }else if(dobStr.count() < 10) {
            Toast.makeText(applicationContext,"Enter valid DOB",Toast.LENGTH_SHORT).show()
        }else if (pincodeStr == "" ){
            Toast.makeText(applicationContext,"Enter Pin code",Toast.LENGTH_SHORT).show()
        }else if(pincodeStr.count() < 6){
            Toast.makeText(applicationContext,"Enter valid Pin code",Toast.LENGTH_SHORT).show()
        }else if(address == "" || address == "null"){
            Toast.makeText(applicationContext,"Enter Address",Toast.LENGTH_SHORT).show()
        }else if(shopAddress == "" || shopAddress == "null"){
            Toast.makeText(applicationContext,"Enter Shop Address",Toast.LENGTH_SHORT).show()
        }else{
            @SuppressLint("CheckResult")
            val pDialog = ProgressDialog(this)
            pDialog.setTitle("Processing")
            pDialog.setMessage("We are processing your transaction. Please wait")
            pDialog.show()
            // The current field text is sent. tvCity may be blank if no pin lookup ever filled it,
            // since that is not checked above.
            disposable =
                    dataInterface.updateDetails(AppConstants.token, pId,pApiKey,mCode,tvDateOfBirth.text.toString(),tvAddress.text.toString(),tvPinCode.text.toString(),tvCity.text.toString(),email,tvFirmName.text.toString(),etShopAddress.text.toString())
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe({ result ->
                                pDialog.dismiss()
                                // The success branch returns without FLAG_ACTIVITY_NO_ANIMATION,
                                // while the failure branches add it. Both branches report
                                // RESULT_OK.
                                if (result.response == 1 && result.status!!){
                                    Log.i("VALIDATION_RESPONSE",Gson().toJson(result))
                                    val resultIntent = intent
                                    resultIntent.putExtra("status", result.status)
                                    resultIntent.putExtra("response", result.response)
                                    resultIntent.putExtra("message", result.message)
                                    setResult(Activity.RESULT_OK, resultIntent)
                                    finish()
                                }else{
                                    val resultIntent = intent
                                    resultIntent.putExtra("status", result.status)
                                    resultIntent.putExtra("response", result.response)
                                    resultIntent.putExtra("message", result.message)
                                    resultIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                                    setResult(Activity.RESULT_OK, resultIntent)
                                    finish()
                                }
                            },{
                                // Transport errors are reported in the same way as in validate:
                                // status false, response 0, and the error message.
                                pDialog.dismiss()
                                val resultIntent = intent
                                resultIntent.putExtra("status", false)
                                resultIntent.putExtra("response", 0)
                                resultIntent.putExtra("message", "${it.message}")
                                resultIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                                setResult(Activity.RESULT_OK, resultIntent)
                                finish()
                            })
        }
    }
}
