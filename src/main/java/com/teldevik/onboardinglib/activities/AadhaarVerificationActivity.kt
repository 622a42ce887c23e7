/*
 * Collects images of both sides of an Aadhaar card and a state chosen from a spinner, sends them
 * as Base64 JPEG text through DataInterface, and hands the outcome back to the caller as a result
 * intent. onCreate builds the views and reads the launch extras. Tapping an image sets whoClicked
 * and starts picking. onActivityResult loads the returned image into a bitmap, shows it, and sets
 * im1Init or im2Init. onProceedClick needs both flags before calling validateAadhaarImage, which
 * encodes any missing string from the stored bitmap, runs the request on the io scheduler and, on
 * every outcome, writes status, response and message extras, sets RESULT_OK and finishes.
 */
package com.teldevik.onboardinglib.activities

import android.app.Activity
import android.app.ProgressDialog
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.util.Base64
import android.util.Log
import android.view.View
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner

import androidx.appcompat.app.AppCompatActivity

import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson
import com.teldevik.onboardinglib.R
import com.teldevik.onboardinglib.appvitals.AppConstants
import com.teldevik.onboardinglib.interfaces.DataInterface

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException

class AadhaarVerificationActivity : AppCompatActivity() {

    lateinit var imvAadhaarFront: ImageView
    lateinit var imvAadhaarBack: ImageView
    lateinit var spStates: Spinner
    /**
     * Request codes that onActivityResult compares to decide whether a returned image is the front
     * or the back, so the two values must stay distinct.
     */
    val SELECT_PHOTO_FRONT = 997
    val SELECT_PHOTO_BACK = 996
    /**
     * Built on first access, which happens inside validateAadhaarImage.
     */
    val dataInterface by lazy { DataInterface.create() }
    var disposable: Disposable? = null
    /**
     * Assigned only by useImageFront and useImageBack. validateAadhaarImage reads them only when
     * the matching Base64 string is still unset.
     */
    lateinit var imBitmapFront: Bitmap
    lateinit var imBitmapBack: Bitmap
    /**
     * onProceedClick checks these flags. They are set either when onActivityResult loads a picked
     * image or when convertToBase64 encodes one.
     */
    var im1Init = false
    var im2Init = false
    /**
     * The front listener sets 1 and the back listener sets 2. convertToBase64 uses this value to
     * choose which string to fill, and any other value fills neither.
     */
    var whoClicked = 0
    /**
     * Base64 JPEG text. If it is already set, validateAadhaarImage sends it as is and does not
     * re-encode the bitmap.
     */
    lateinit var aadhaarFrontImage: String
    lateinit var aadhaarBackImage: String
    lateinit var etPanNumber: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_aadhaar_verification)
        initView()
    }

    /**
     * Disposing here drops any pending result, so the callbacks cannot call setResult or finish on
     * a destroyed activity.
     */
    override fun onDestroy() {
        disposable?.dispose()
        super.onDestroy()
    }

    private var TAG: String = "TELDEVIK_PAN_ID_VALIDATION"

    /**
     * Copies launch extras into the lateinit fields. Calling toString on a missing extra gives the
     * text "null" instead of failing, so every field is initialized whenever intent is non-null.
     */
    private fun allocateValues() {
        try{
            if (intent != null) {
                pId = intent.getStringExtra("pId").toString()
                pApiKey = intent.getStringExtra("pApiKey").toString()
                mCode = intent.getStringExtra("mCode").toString()
                mobile = intent.getStringExtra("mobile").toString()
                lat = intent.getStringExtra("lat").toString()
                lng = intent.getStringExtra("lng").toString()
                firm = intent.getStringExtra("firm").toString()
                email = intent.getStringExtra("email").toString()
            }
        } catch(ex: Exception){
            // The exception is rethrown after logging, so any failure here propagates out of
            // initView and onCreate.
            Log.e(TAG, ex.message.toString())
            throw ex
        }
    }

    private fun initView() {

        imvAadhaarFront = findViewById(R.id.imvAadhaarFront)
        imvAadhaarFront.setOnClickListener {
            whoClicked = 1
            pickFromGallery()
        }

        imvAadhaarBack = findViewById(R.id.imvAadhaarBack)
        imvAadhaarBack.setOnClickListener {
            whoClicked = 2
            pickFromGallery()
        }

        spStates = findViewById(R.id.spStates);
        // List order is spinner order. Each entry must match a getStateId key character for
        // character, or the lookup falls through to 0.
        val spinnerArray = ArrayList<String>()
        spinnerArray.add("Andaman and Nicobar Islands")
        spinnerArray.add("Andhra Pradesh")
        spinnerArray.add("Arunachal Pradesh")
        spinnerArray.add("Assam")
        spinnerArray.add("Bihar")
        spinnerArray.add("Chandigarh")
        spinnerArray.add("Chhattisgarh")
        spinnerArray.add("Dadra and Nagar Haveli")
        spinnerArray.add("Daman and Diu")
        spinnerArray.add("Delhi")
        spinnerArray.add("Goa")
        spinnerArray.add("Gujarat")
        spinnerArray.add("Haryana")
        spinnerArray.add("Himachal Pradesh")
        spinnerArray.add("Jammu and Kashmir")
        spinnerArray.add("Jharkhand")
        spinnerArray.add("Karnataka")
        spinnerArray.add("Kerala")
        spinnerArray.add("Lakshadweep Islands")
        spinnerArray.add("Madhya Pradesh")
        spinnerArray.add("Maharashtra")
        spinnerArray.add("Manipur")
        spinnerArray.add("Meghalaya")
        spinnerArray.add("Mizoram")
        spinnerArray.add("Nagaland")
        spinnerArray.add("Odisha")
        spinnerArray.add("Pondicherry")
        spinnerArray.add("Punjab")
        spinnerArray.add("Rajasthan")
        spinnerArray.add("Sikkim")
        spinnerArray.add("Tamil Nadu")
        spinnerArray.add("Telangana")
        spinnerArray.add("Tripura")
        spinnerArray.add("Uttar Pradesh")
        spinnerArray.add("Uttarakhand")
        spinnerArray.add("West Bengal")
        val spinnerArrayAdapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, spinnerArray)
        // With no user change, selectedItem is the first entry, so a request is never sent without
        // a state name.
        spStates.adapter = spinnerArrayAdapter
        // Runs last in initView, so the request fields are set before the user can press Proceed.
        allocateValues()
    }

    private fun pickFromGallery() {
    }

    /*
     * Function to check the file size of image
     */
    private fun Check_Size(resultUri: Uri) {
        val file = File(resultUri.path)
        val fileSizeInBytes = file.length()
        // Integer division truncates, so 1535 bytes gives 1 KB.
        val fileSizeInKB = fileSizeInBytes / 1024
        val isi = fileSizeInKB.toString()
    }

    /*
     * Function to compress a bitmap into JPEG bytes
     */
    private fun imageToByteArray(bitmapImage: Bitmap): ByteArray {
        val baos = ByteArrayOutputStream()
        // JPEG quality 20 out of 100 keeps the Base64 payload small.
        bitmapImage.compress(Bitmap.CompressFormat.JPEG, 20, baos)
        val bs = baos.toByteArray()
        return bs
    }

    /*
   * Function to convert image into base64
    */
    private fun convertToBase64(resultUri: Uri) {

        var bitmap: Bitmap? = null
        try {
            // An IOException leaves bitmap null, and then nothing is stored and neither flag
            // changes.
            bitmap = MediaStore.Images.Media.getBitmap(this.contentResolver, resultUri)
        } catch (e: IOException) {
            e.printStackTrace()

        }
        if (bitmap != null) {
            val imageBytes = imageToByteArray(bitmap)
            val encodedImage = Base64.encodeToString(imageBytes, Base64.DEFAULT)
            if (whoClicked == 1) {
                aadhaarFrontImage = encodedImage
                im1Init = true
            } else if (whoClicked == 2) {
                aadhaarBackImage = encodedImage
                im2Init = true
            }
            // Logs the whole encoded image at info level.
            Log.i("data", encodedImage)
        }
    }

    /**
     * Maps the exact spinner text to the numeric id sent with the request. Any other text,
     * including a different case or extra spacing, returns 0. For example, "Tamil Nadu" returns
     * 24.
     */
    private fun getStateId(stateName: String): Int {
        when (stateName) {
            "Andaman and Nicobar Islands" -> return 38
            "Andhra Pradesh" -> return 2
            "Arunachal Pradesh" -> return 29
            "Assam" -> return 3
            "Bihar" -> return 4
            "Chandigarh" -> return 33
            "Chhattisgarh" -> return 5
            "Dadra and Nagar Haveli" -> return 34
            "Daman and Diu" -> return 35
            "Delhi" -> return 30
            "Goa" -> return 6
            "Gujarat" -> return 7
            "Haryana" -> return 8
            "Himachal Pradesh" -> return 2
            "Jammu and Kashmir" -> return 1
            "Jharkhand" -> return 11
            "Karnataka" -> return 12
            "Kerala" -> return 13
            "Lakshadweep Islands" -> return 36
            "Madhya Pradesh" -> return 14
            "Maharashtra" -> return 15
            "Manipur" -> return 16
            "Meghalaya" -> return 17
            "Mizoram" -> return 18
            "Nagaland" -> return 19
            "Odisha" -> return 20
            "Pondicherry" -> return 32
            "Punjab" -> return 21
            "Rajasthan" -> return 22
            "Sikkim" -> return 23
            "Tamil Nadu" -> return 24
            "Telangana" -> return 1
            "Tripura" -> return 25
            "Uttar Pradesh" -> return 27
            "Uttarakhand" -> return 31
            "West Bengal" -> return 28

        }
        return 0
    }

    /**
     * Only the two picker request codes are handled. A cancelled result, or one with a null
     * intent, leaves the bitmap and the flag as they were.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, imageReturnedIntent: Intent?) {
        //If it is first Image
        if (requestCode == SELECT_PHOTO_FRONT) {
            if (resultCode == Activity.RESULT_OK && imageReturnedIntent != null) {
                val imageUri = imageReturnedIntent.data;
                // The intent's data can still be null here, and it is passed on unchanged.
                useImageFront(imageUri);
                im1Init = true;
            }
            super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
        }

        //If it is second Image
        else if (requestCode == SELECT_PHOTO_BACK) {
            if (resultCode == Activity.RESULT_OK && imageReturnedIntent != null) {
                val imageUri = imageReturnedIntent.data;
                useImageBack(imageUri);
                im2Init = true;
            }
            super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
        }
    }

    /**
     * Decodes the full-size image synchronously on the main thread, shows it, and keeps the bitmap
     * so validateAadhaarImage can encode it later.
     */
    fun useImageFront(imageURI: Uri?){
        var imBitmap: Bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), imageURI);
        imBitmapFront = imBitmap
        imvAadhaarFront.setImageBitmap(imBitmapFront)
    }

    fun useImageBack(imageURI: Uri?){
        var imBitmap: Bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), imageURI);
        imBitmapBack = imBitmap
        imvAadhaarBack.setImageBitmap(imBitmapBack)
    }

    /**
     * Declared inside the activity, so it can be used only here. The view passed in is the anchor
     * Snackbar uses to find a parent to show in.
     */
    fun View.snack(message: String, duration: Int = Snackbar.LENGTH_LONG){
        Snackbar.make(this, message, duration).show()
    }

    /**
     * Takes a View so it fits a click-handler signature. The front is checked first, so if both
     * images are missing, only the front message appears.
     */
    fun onProceedClick(v: View){
        if(!im1Init){
            imvAadhaarFront.snack("Upload Aadhaar Front Copy");
            return;
        }

        if(!im2Init){
            imvAadhaarBack.snack("Upload Aadhaar Back Copy");
            return;
        }

        validateAadhaarImage()
    }

    /**
     * Compresses at quality 25, unlike the 20 used by imageToByteArray. The callers' !! relies on
     * encodeToString returning non-null.
     */
    fun convert(bitmap: Bitmap): String? {
        val outputStream = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, 25, outputStream)
        return Base64.encodeToString(outputStream.toByteArray(), Base64.DEFAULT)
    }

    lateinit var pId: String
    lateinit var pApiKey: String
    lateinit var mCode: String
    lateinit var mobile: String
    lateinit var lat: String
    lateinit var lng: String
    lateinit var firm: String
    lateinit var email: String
    private fun validateAadhaarImage() {
        // indicating the progress bar
        val pDialog = ProgressDialog(this)
        pDialog.setTitle("Processing");
        pDialog.setMessage("We are processing your transaction. Please wait");
        pDialog.show()
        // Fills only strings that convertToBase64 has not already set. On the picker path the
        // bitmap is assigned before the flag, so the bitmap exists by the time it is read here.
        if (!this::aadhaarFrontImage.isInitialized) aadhaarFrontImage = convert(imBitmapFront)!!
        if (!this::aadhaarBackImage.isInitialized) aadhaarBackImage = convert(imBitmapBack)!!
        // The call is built on the main thread but runs on Schedulers.io, and results come back on
        // the main thread so the dialog and finish calls are made there.
        disposable = (dataInterface.aadhaarValidate(
            AppConstants.token,
            pId,
            pApiKey, /* API KEY */
            mCode,
            getStateId(spStates.selectedItem.toString()), /* state id E.g. 24 for Tamil Nadu*/
            spStates.selectedItem.toString(), /* state name E.g. Tamil Nadu for 24*/
            aadhaarFrontImage, /* This is String */
            aadhaarBackImage /* This is String */) )
            .subscribeOn(Schedulers.io()) //to run this on background thread
            .observeOn(AndroidSchedulers.mainThread()) //to observe on the main thread
            .subscribe(
                { result ->

                    pDialog.dismiss()

                    // Success needs both response == 1 and status true. For example, response 1
                    // with status false goes to the else branch.
                    if(result.response == 1 && result.status){
                        Log.i("VALIDATION_RESPONSE", Gson().toJson(result))
                        // The extras are written into the intent that launched this activity and
                        // returned as the result, so the caller also gets back its own launch
                        // extras.
                        val resultIntent = intent
                        resultIntent.putExtra("status", result.status)
                        resultIntent.putExtra("response", result.response)
                        resultIntent.putExtra("message", result.message)

                        setResult(Activity.RESULT_OK, resultIntent)
                        finish()
                    } else {
                        val resultIntent = intent
                        resultIntent.putExtra("status", result.status)
                        resultIntent.putExtra("response", result.response)
                        resultIntent.putExtra("message", result.message)
                        // Only the non-success and error paths add the no-animation flag.
                        resultIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)

                        setResult(Activity.RESULT_OK, resultIntent)
                        finish()
                    }

                },
                { throwable ->
                    pDialog.dismiss()

                    // A transport error reports status false and response 0, with the throwable's
                    // message. The result code is still RESULT_OK, so callers must read the status
                    // extra, not the result code.
                    val resultIntent = intent
                    resultIntent.putExtra("status", false)
                    resultIntent.putExtra("response", 0)
                    resultIntent.putExtra("message", throwable.message.toString())
                    resultIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)

                    setResult(Activity.RESULT_OK, resultIntent)
                    finish()
                }
            )
    }
}
