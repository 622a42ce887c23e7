/*
 * Lets the user photograph a PAN card, crop it square, compress it into a Base64 JPEG and send it
 * with caller-supplied identifiers to a validation endpoint, then returns the outcome to the
 * launching screen. Tapping the image opens the camera, which writes into a FileProvider file.
 * onActivityResult then hands that photo to UCrop, and the crop result is size-checked and encoded
 * into encPanImage, which sets im1Init. onProceedClick does nothing but warn until im1Init is
 * true, and only then does validatePanImage post the request and finish. imageUri is kept in the
 * saved state so the crop step still finds the photo if the activity is recreated while the camera
 * is open.
 */
package com.teldevik.onboardinglib.activities

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.app.ProgressDialog
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.util.Base64
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.FileProvider
import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson
import com.teldevik.onboardinglib.R
import com.teldevik.onboardinglib.appvitals.AppConstants
import com.teldevik.onboardinglib.interfaces.DataInterface
import com.teldevik.onboardinglib.models.ValidationResult
import com.yalantis.ucrop.UCrop
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date

class PanImageActivity : AppCompatActivity() {
    /**
     * Content URI of the camera output file. It is set just before the camera launches and read
     * when request 1231 returns.
     */
    private var imageUri: Uri? = null
    var imageFile: File? = null
    var mCurrentPhotoPath: String? = null
    private val PERMISSION_REQUEST_CODE = 200
    lateinit var imvPanImage: ImageView
    val SELECT_PHOTO: Int = 997
    val dataInterface: DataInterface by lazy { DataInterface.create() };
    var disposable: Disposable? = null
    lateinit var imBitmap : Bitmap
    /**
     * Gate for Proceed. It is set true once an image has been accepted and cleared when a fresh
     * camera photo arrives, so an uncropped photo can't be submitted.
     */
    var im1Init: Boolean = false
    private var TAG:String = "TELDEVIK_PAN_ID_VALIDATION"
    lateinit var etPanNumber : EditText
    /**
     * Filled from the launching Intent in allocateValues. A missing extra becomes the text "null",
     * because Kotlin's toString on a null String gives that.
     */
    lateinit var pId :String;lateinit var pApiKey :String; lateinit var mCode :String; lateinit var mobile :String; lateinit var lat :String
    lateinit var lng :String;lateinit var  firm :String;lateinit var  email :String
    lateinit var encPanImage :String
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Restored before initView so a camera result delivered after recreation still has its
        // URI.
        imageUri = savedInstanceState?.getParcelable("imageUri")
        setContentView(R.layout.activity_pan_image)
        initView()

    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelable("imageUri", imageUri)
    }

    override fun onDestroy() {
        // Disposing stops the Rx callback from dismissing the dialog or calling finish on a
        // destroyed activity.
        disposable?.dispose()
        super.onDestroy()
    }

    fun onProceedClick(v: View){
        if (!im1Init) {
            imvPanImage.snack("Please provide PAN Card Image")
            return
        }
        validatePanImage()
    }

    fun View.snack(message: String, duration: Int = Snackbar.LENGTH_LONG) {
        val snackbar = Snackbar.make(this, message, duration)
        snackbar.show()
    }


    fun convert(bitmap: Bitmap): String? {
        val outputStream = ByteArrayOutputStream()
        // JPEG quality 25 trades detail for a shorter Base64 string.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 25, outputStream)
        return Base64.encodeToString(outputStream.toByteArray(), Base64.DEFAULT)
    }

    private fun validatePanImage() {
        var pDialog = ProgressDialog(this)
        pDialog.setTitle("Processing")
        pDialog.setMessage("We are processing your transaction. Please wait")
        pDialog.show()

        // The call runs on the io scheduler and its result comes back on the main thread, because
        // the callbacks touch the dialog and call setResult and finish.
        disposable = dataInterface.panImageValidate(AppConstants.token,pId,pApiKey,mCode,encPanImage)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ result: ValidationResult ->
                    pDialog.dismiss()
                    // Success needs both response == 1 and status true. Both branches still report
                    // RESULT_OK, so the caller must read the status, response and message extras
                    // to tell them apart.
                    if (result.response==1 && result.status){
                        Log.i("VALIDATION_RESPONSE",Gson().toJson(result))
                        // Reuses the launching Intent, so the extras it arrived with, such as pId
                        // and pApiKey, are returned alongside the result fields.
                        var resultIntent = intent
                        resultIntent.putExtra("status",result.status)
                        resultIntent.putExtra("response",result.response)
                        resultIntent.putExtra("message",result.message)
                        setResult(Activity.RESULT_OK, resultIntent)
                        finish()
                    }
                    else{
                        var resultIntent = intent
                        resultIntent.putExtra("status",result.status)
                        resultIntent.putExtra("response",result.response)
                        resultIntent.putExtra("message",result.message)
                        resultIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                        setResult(Activity.RESULT_OK, resultIntent)
                        finish()
                    }
                }, {
                    // Any error from the request, such as a network or parsing failure, is
                    // reported as status false and response 0, with the throwable's message.
                    pDialog.dismiss()
                    var resultIntent = intent
                    resultIntent.putExtra("status",false)
                    resultIntent.putExtra("response",0)
                    resultIntent.putExtra("message",it.message.toString())
                    resultIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                    setResult(Activity.RESULT_OK, resultIntent)
                    finish()
                })

    }

    private fun allocateValues(){
        try{
            if(intent != null) {
                pId = intent.getStringExtra("pId").toString()
                pApiKey = intent.getStringExtra("pApiKey").toString()
                mCode = intent.getStringExtra("mCode").toString()
                mobile = intent.getStringExtra("mobile").toString()
                lat = intent.getStringExtra("lat").toString()
                lng = intent.getStringExtra("lng").toString()
                firm = intent.getStringExtra("firm").toString()
                email = intent.getStringExtra("email").toString()
            }
        }
        catch (ex:Exception){
            Log.e(TAG,ex.message.toString())
            // Rethrown so onCreate fails instead of continuing with uninitialised lateinit fields.
            throw ex
        }
    }

    private fun initView() {
        imvPanImage = findViewById(R.id.imvPanImage)


        imvPanImage.setOnClickListener { openCameraImg() }

        // Runs after the click listener is set. These values are first needed only when
        // validatePanImage runs.
        allocateValues()

    }


    private fun openCameraImg() {
        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // specify the location and filename of the full-size image file:
        takePictureIntent.resolveActivity(packageManager)?.also {
            // Create the File where the photo should go
            imageFile = createImageFile()
            imageFile?.also {
                // getUriForFile throws IllegalArgumentException unless this authority matches a
                // FileProvider declared in the manifest whose paths cover the file.
                val photoURI: Uri = FileProvider.getUriForFile(this, "com.example.android.provider", it)
                // remembered so the captured photo can be cropped once the camera returns
                imageUri = photoURI
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
                startActivityForResult(takePictureIntent, 1231)
            }
        }

    }

    private fun createImageFile(): File {
        // Create an image file name
        val timeStamp: String = SimpleDateFormat("yyyyMMdd").format(Date())
        // The name prefix holds only the day, so createTempFile adds random digits to keep
        // same-day captures apart.
        val imageFileName = "PanCard" + timeStamp + "_"
        // An app-specific folder that needs no storage permission. If it is null, createTempFile
        // falls back to the system temp directory.
        val storageDir: File? = getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        return File.createTempFile(imageFileName, ".jpg",  storageDir).apply {
            mCurrentPhotoPath = absolutePath
        }
    }

    private fun pickFromGallery() {
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        Log.e(TAG, intent.toString())
        // Result code is RESULT_OK only if the user selects an Image
        if (requestCode == SELECT_PHOTO && resultCode == Activity.RESULT_OK && intent != null) {
            //data.getData returns the content URI for the selected Image
            val uri = intent.data
            useImage(uri)
            im1Init = true
        }
        if (requestCode == 1231 && resultCode == Activity.RESULT_OK) {

            // Relies on openCameraImg having set imageUri, or on onCreate restoring it.
            val selectedImage = imageUri!!
            //crop
            val destinationFileName = "pan_card.jpg"
            // Every crop writes to the same cache file, overwriting the previous result.
            val crop = UCrop.of(selectedImage, Uri.fromFile(File(cacheDir, destinationFileName)))
            crop.apply {
                // 16:16 is a 1:1, square crop.
                withAspectRatio(16f, 16f)
                start(this@PanImageActivity)
            }
            // Stays false until the crop result is encoded in Check_Size and convertToBase64.
            im1Init = false
        }

        else if (requestCode == UCrop.REQUEST_CROP) {
            // A cancelled crop leaves im1Init false, so Proceed keeps refusing.
            if (resultCode != Activity.RESULT_OK) return
            val resultUri: Uri? = UCrop.getOutput(intent!!)
            imvPanImage.setImageURI(resultUri)
            // UCrop's output is a file URI, so its path names the cropped file directly.
            imageFile = File(resultUri!!.path)
            Check_Size(resultUri)
        }
    }

    fun isStoragePermissionGranted() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // If any one of the three permissions is missing, all three are requested together.
            // Before Android M they are granted at install, so nothing is asked.
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED || checkSelfPermission(
                    Manifest.permission.READ_EXTERNAL_STORAGE
                ) != PackageManager.PERMISSION_GRANTED || checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {

                val permissions = arrayOf(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.CAMERA
                )
                ActivityCompat.requestPermissions(this, permissions, PERMISSION_REQUEST_CODE)
            }
        }
    }

    private fun Check_Size(resultUri: Uri) {
        val file = File(resultUri.path)//create path from uri
        val fileSizeInBytes = file.length()
        // Integer division. For example, 3,000,000 bytes gives 2929 KB and is rejected, while
        // 1,500,000 bytes gives 1464 KB and is accepted.
        val fileSizeInKB = fileSizeInBytes / 1024
        if (fileSizeInKB < 2048) {
            imvPanImage.setImageURI(resultUri)
            convertToBase64(resultUri)
        } else {
            // A rejected image leaves im1Init false, so the user must capture again.
            Toast.makeText(this, "Image Size is Large", Toast.LENGTH_LONG).show()
        }
    }

    private fun imageToByteArray(bitmapImage: Bitmap): ByteArray {
        val baos = ByteArrayOutputStream()
        // Re-encodes the decoded bitmap at quality 20, so the upload is usually smaller than the
        // cropped file.
        bitmapImage.compress(Bitmap.CompressFormat.JPEG, 20, baos)
        val bs = baos.toByteArray()
        return bs

    }
    private fun convertToBase64(resultUri : Uri) {
        var bitmap: Bitmap? = null
        try {
            // On an IOException the bitmap stays null, so nothing is encoded and im1Init is not
            // set.
            bitmap = MediaStore.Images.Media.getBitmap(contentResolver, resultUri)
        } catch (e: IOException) {
            e.printStackTrace()
        }
        if (bitmap != null) {
            val imageBytes = imageToByteArray(bitmap)
            // Base64.DEFAULT inserts line breaks every 76 characters, and this exact string is
            // what gets sent.
            val encodedImage = Base64.encodeToString(imageBytes, Base64.DEFAULT)
            encPanImage = encodedImage;
            im1Init = true
            Log.i("data", "encoded image length: " + encodedImage.length)
        }
    }
    fun useImage(uri: Uri?) {
        // Decodes the full-size image on the calling thread and keeps it in imBitmap as well as
        // showing it.
        val bitmap: Bitmap =
            MediaStore.Images.Media.getBitmap(this.getContentResolver(), uri)

        imBitmap = bitmap
        imvPanImage.setImageBitmap(bitmap)
    }
}
