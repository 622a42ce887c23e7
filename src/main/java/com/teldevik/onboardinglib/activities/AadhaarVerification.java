/*
 * Captures photos of the front and back of an identity card, crops and uploads each one, then
 * submits the two server-side references with a chosen state for verification. Tapping an image
 * checks permissions, writes a camera photo into a new MediaStore entry, and on return sends it to
 * the crop screen. The cropped file is size-checked, re-encoded as JPEG and uploaded. The returned
 * reference is stored for the side recorded in whoclick. The Proceed button validates everything
 * and calls the verification API, whose outcome is returned to the caller as result extras before
 * the screen finishes.
 */
package com.teldevik.onboardinglib.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;
import com.google.gson.JsonObject;
import com.teldevik.onboardinglib.R;
import com.teldevik.onboardinglib.upload.RetrofitClient;
import com.yalantis.ucrop.UCrop;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AadhaarVerification extends AppCompatActivity {
    /**
     * Previews of the two card sides; they show the cropped image once its upload succeeds and are
     * reset to the upload icon when the server answers with code 20.
     */
    ImageView imvAadhaarFront, imvAadhaarBack;
    Spinner spStates;
    /**
     * Which side the current capture is for: 0 before any tap, 1 for front, 2 for back. It is set
     * on tap and read again in onActivityResult and in the upload callback, so it always refers to
     * the most recent tap.
     */
    int whoclick = 0;
    /**
     * Set to true only in a successful upload callback for the matching side, and set back to
     * false together with the stored references when verification answers with code 20.
     */
    Boolean im1Init = false;
    Boolean im2Init = false;
    /**
     * Server references returned in the upload response's "data" field; an empty string means that
     * side has no accepted upload yet.
     */
    String aadhaarFrontImage = "", aadhaarBackImage = "";
    /**
     * Request code used by checkPermissionREAD_EXTERNAL_STORAGE and showDialog;
     * checkStoragePermission uses request code 1 instead.
     */
    public static final int MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 123;
    /**
     * Filled once in onCreate from the launching intent's extras; getStringExtra yields null for
     * any key the caller did not supply.
     */
    String pId, pApiKey, mCode, mobile, lat, lng, firm, email;
    /**
     * Content URIs of the MediaStore entries the camera writes into; they are kept in fields
     * because the camera result arrives later in onActivityResult.
     */
    Uri frontImageUri, backImageUri;
    Button btnProceed;
    CheckBox checkBox;
    /**
     * Used as the Context and Activity for the permission helpers; it is assigned in onCreate
     * before any click listener can run.
     */
    Activity activity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_aadhaar_verification);
        checkBox = findViewById(R.id.checkBox);
        spStates = findViewById(R.id.spStates);
        imvAadhaarFront = findViewById(R.id.imvAadhaarFront);
        imvAadhaarBack = findViewById(R.id.imvAadhaarBack);
        btnProceed = findViewById(R.id.btnProceed);
        Intent intent = getIntent();
        activity = this;
        pId = intent.getStringExtra("pId");
        pApiKey = intent.getStringExtra("pApiKey");
        mCode = intent.getStringExtra("mCode");
        mobile = intent.getStringExtra("mobile");
        lat = intent.getStringExtra("lat");
        lng = intent.getStringExtra("lng");
        firm = intent.getStringExtra("firm");
        email = intent.getStringExtra("email");

        // Index 0 is a placeholder that Proceed rejects. Every other label must match a case in
        // getStateId character for character, or the state id sent becomes 0.
        ArrayList<String> spinnerArray = new ArrayList<String>();
        spinnerArray.add("Select State");
        spinnerArray.add("Andaman and Nicobar Islands");
        spinnerArray.add("Andhra Pradesh");
        spinnerArray.add("Arunachal Pradesh");
        spinnerArray.add("Assam");
        spinnerArray.add("Bihar");
        spinnerArray.add("Chandigarh");
        spinnerArray.add("Chhattisgarh");
        spinnerArray.add("Dadra and Nagar Haveli");
        spinnerArray.add("Daman and Diu");
        spinnerArray.add("Delhi");
        spinnerArray.add("Goa");
        spinnerArray.add("Gujarat");
        spinnerArray.add("Haryana");
        spinnerArray.add("Himachal Pradesh");
        spinnerArray.add("Jammu and Kashmir");
        spinnerArray.add("Jharkhand");
        spinnerArray.add("Karnataka");
        spinnerArray.add("Kerala");
        spinnerArray.add("Lakshadweep Islands");
        spinnerArray.add("Madhya Pradesh");
        spinnerArray.add("Maharashtra");
        spinnerArray.add("Manipur");
        spinnerArray.add("Meghalaya");
        spinnerArray.add("Mizoram");
        spinnerArray.add("Nagaland");
        spinnerArray.add("Odisha");
        spinnerArray.add("Pondicherry");
        spinnerArray.add("Punjab");
        spinnerArray.add("Rajasthan");
        spinnerArray.add("Sikkim");
        spinnerArray.add("Tamil Nadu");
        spinnerArray.add("Telangana");
        spinnerArray.add("Tripura");
        spinnerArray.add("Uttar Pradesh");
        spinnerArray.add("Uttarakhand");
        spinnerArray.add("West Bengal");

        // Plain string adapter using the platform's stock spinner layouts, so the selected item's
        // toString() is exactly the label added above.
        ArrayAdapter aa = new ArrayAdapter(this, android.R.layout.simple_spinner_item, spinnerArray);
        aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spStates.setAdapter(aa);

        imvAadhaarFront.setOnClickListener(v -> {
            try {
                //Permission Check
                boolean external = checkStoragePermission();
                if (external) {
                    // Both checks must return true. Each may start a permission request and return
                    // false, and in that case no capture starts, so the user has to tap again
                    // after granting.
                    if (checkPermissionREAD_EXTERNAL_STORAGE(this)) {
                        whoclick = 1;
                        // Define the file-name to save photo taken by Camera activity
                        String fileName = "new_image_front.jpg";
                        // Create parameters for Intent with filename
                        ContentValues values = new ContentValues();
                        values.put(MediaStore.Images.Media.TITLE, fileName);
                        values.put(MediaStore.Images.Media.DESCRIPTION, "Image capture by camera");
                        // Kept for later use in onActivityResult
                        frontImageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                        // Create new Intent to take a picture and save it to frontImageUri
                        Intent intent1 = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        intent1.putExtra(MediaStore.EXTRA_OUTPUT, frontImageUri);
                        intent1.putExtra("android.intent.extras.CAMERA_FACING", 1);
                        // The front and back captures share request code 1231, so onActivityResult
                        // tells them apart only through whoclick.
                        startActivityForResult(intent1, 1231);
                    }


                } else {
                    Toast.makeText(activity, "Please allow Permission", Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

        // Same flow as the front image, but it records side 2 and stores the new entry's URI in
        // backImageUri.
        imvAadhaarBack.setOnClickListener(v -> {
            try {
                boolean external = checkStoragePermission();
                if (external) {
                    if (checkPermissionREAD_EXTERNAL_STORAGE(this)) {
                        whoclick = 2;
                        // Define the file-name to save photo taken by Camera activity
                        String fileName = "new_image_back.jpg";
                        // Create parameters for Intent with filename
                        ContentValues values = new ContentValues();
                        values.put(MediaStore.Images.Media.TITLE, fileName);
                        values.put(MediaStore.Images.Media.DESCRIPTION, "Image capture by camera");
                        // Kept for later use in onActivityResult
                        backImageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                        Intent intent1 = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        intent1.putExtra(MediaStore.EXTRA_OUTPUT, backImageUri);
                        intent1.putExtra("android.intent.extras.CAMERA_FACING", 1);
                        startActivityForResult(intent1, 1231);
                    }

                } else {
                    Toast.makeText(activity, "please allow Permission", Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

        // Checks run in a fixed order and only the first failing one is reported: front uploaded,
        // back uploaded, state chosen, both references present, and the policy box ticked.
        btnProceed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String statename = spStates.getSelectedItem().toString();
                if (!im1Init) {
                    Snackbar.make(findViewById(R.id.constraintLY), "Upload Aadhaar Front Copy", Snackbar.LENGTH_SHORT).show();
                } else if (!im2Init) {
                    Snackbar.make(findViewById(R.id.constraintLY), "Upload Aadhaar Back Copy", Snackbar.LENGTH_SHORT).show();
                } else if (statename.equalsIgnoreCase("Select State")) {
                    Snackbar.make(findViewById(R.id.constraintLY), "Please Select State", Snackbar.LENGTH_SHORT).show();
                } else if (aadhaarFrontImage.equalsIgnoreCase("")) {
                    Toast.makeText(AadhaarVerification.this, "Please upload aadhaar front image", Toast.LENGTH_SHORT).show();
                } else if (aadhaarBackImage.equalsIgnoreCase("")) {
                    Toast.makeText(AadhaarVerification.this, "Please upload aadhaar back image", Toast.LENGTH_SHORT).show();
                } else {
                    // The policy checkbox is checked last, so its message only appears once images
                    // and state are valid.
                    boolean privacyPolicy = checkBox.isChecked();
                    if (privacyPolicy) {
                        validateAadhaarImage();
                    } else {
                        Toast.makeText(AadhaarVerification.this, "Please accept privacy & policy", Toast.LENGTH_SHORT).show();
                    }
                }

            }
        });

    }

    /**
     * Sends the verification request and returns its outcome to the caller through setResult.
     * Every path that finishes uses RESULT_OK, so callers have to read the "status", "response"
     * and "message" extras to tell success from failure.
     */
    private void validateAadhaarImage() {
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setTitle("Processing");
        progressDialog.setMessage("We are processing your transaction. Please wait");
        progressDialog.setCancelable(false);
        progressDialog.show();
        // The spinner label is mapped through getStateId; for example, "Kerala" becomes "13". Both
        // the id and the label are sent.
        String stateId = String.valueOf(getStateId(spStates.getSelectedItem().toString()));
        // The two image arguments are the reference strings returned by the earlier uploads, not
        // image files.
        Call<JsonObject> call2 = RetrofitClient
                .getInstance().getApi()
                .getAadhaarVerification("YOUR_API_TOKEN",
                        pId, pApiKey, mCode, stateId, spStates.getSelectedItem().toString(), aadhaarFrontImage, aadhaarBackImage, "image");
        call2.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (response.isSuccessful()) {
                    try {
                        // The Gson body is turned back into text and parsed with org.json. A
                        // missing "response", "status" or "message" key throws JSONException,
                        // which is only printed, so the screen stays open.
                        JSONObject jsonObject = new JSONObject(String.valueOf(response.body()));
                        int responses = jsonObject.getInt("response");
                        boolean status = jsonObject.getBoolean("status");
                        String message = jsonObject.getString("message");
                        // Code 1 finishes the screen with the parsed values as extras.
                        if (responses == 1) {
                            Intent intent = new Intent();
                            intent.putExtra("status", status);
                            intent.putExtra("response", responses);
                            intent.putExtra("message", message);
                            setResult(Activity.RESULT_OK, intent);
                            finish();
                        } else if (responses == 20) {
                            progressDialog.dismiss();
                            AadhaarVerification.this.im2Init = false;
                            AadhaarVerification.this.im1Init =false;
                            aadhaarFrontImage = "";
                            aadhaarBackImage = "";
                            imvAadhaarBack.setImageResource(android.R.drawable.ic_menu_upload);
                            imvAadhaarFront.setImageResource(android.R.drawable.ic_menu_upload);
                            showPanMessage(message);
                            Toast.makeText(AadhaarVerification.this, "" + message, Toast.LENGTH_SHORT).show();
                        } else {
                            Intent intent = new Intent();
                            intent.putExtra("status", status);
                            intent.putExtra("response", responses);
                            intent.putExtra("message", message);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                            setResult(Activity.RESULT_OK, intent);
                            finish();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    // A non-2xx HTTP reply is reported as status false with response 0, using the
                    // error body's toString() as the message.
                    Intent intent = new Intent();
                    intent.putExtra("status", false);
                    intent.putExtra("response", 0);
                    intent.putExtra("message", response.errorBody().toString());
                    setResult(Activity.RESULT_OK, intent);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    finish();
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // A network or conversion failure is reported the same way, with the throwable's
                // text as the message.
                Intent intent = new Intent();
                intent.putExtra("status", false);
                intent.putExtra("response", 0);
                intent.putExtra("message", t.toString());
                setResult(Activity.RESULT_OK, intent);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                finish();
            }
        });
    }

    /**
     * Maps a spinner label to the numeric state id the verification API expects. The ids do not
     * follow the spinner order: "Telangana" returns 1 and "West Bengal" returns 28. The
     * placeholder or any label without a case returns 0.
     */
    private int getStateId(String statename) {
        switch (statename) {
            case "Andaman and Nicobar Islands":
                return 38;
            case "Andhra Pradesh":
                return 2;
            case "Arunachal Pradesh":
                return 29;
            case "Assam":
                return 3;
            case "Bihar":
                return 4;
            case "Chandigarh":
                return 33;
            case "Chhattisgarh":
                return 5;
            case "Dadra and Nagar Haveli":
                return 34;
            case "Daman and Diu":
                return 35;
            case "Delhi":
                return 30;
            case "Goa":
                return 6;
            case "Gujarat":
                return 7;
            case "Haryana":
                return 8;
            case "Himachal Pradesh":
                return 9;
            case "Jammu and Kashmir":
                return 10;
            case "Jharkhand":
                return 11;
            case "Karnataka":
                return 12;
            case "Kerala":
                return 13;
            case "Lakshadweep Islands":
                return 36;
            case "Madhya Pradesh":
                return 14;
            case "Maharashtra":
                return 15;
            case "Manipur":
                return 16;
            case "Meghalaya":
                return 17;
            case "Mizoram":
                return 18;
            case "Nagaland":
                return 19;
            case "Odisha":
                return 20;
            case "Pondicherry":
                return 32;
            case "Punjab":
                return 21;
            case "Rajasthan":
                return 22;
            case "Sikkim":
                return 23;
            case "Tamil Nadu":
                return 24;
            case "Telangana":
                return 1;
            case "Tripura":
                return 25;
            case "Uttar Pradesh":
                return 27;
            case "Uttarakhand":
                return 31;
            case "West Bengal":
                return 28;
            default:
                return 0;
        }
    }

    /**
     * Treats the URI as a file path, which works for the file URI that the crop step writes into
     * the cache directory. Integer division floors the size: 2,097,151 bytes gives 2047 KB and is
     * accepted, while 2,097,152 bytes gives 2048 KB and is rejected with a toast.
     */
    private void Check_Size(Uri resultUri) {
        File file = new File(resultUri.getPath());
        long fileSizeInKB = file.length() / 1024;
        if (fileSizeInKB < 2048) {
            saveAsJpegAndUpload(resultUri);
        } else {
            Toast.makeText(this, "Image Size is Large", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Decodes the cropped image into a full bitmap and re-encodes it as JPEG at quality 80. The
     * bytes are written to a new millisecond-named file in the app's own external Pictures
     * directory, and that file is passed on to be uploaded. The original URI goes along only for
     * the preview.
     */
    private void saveAsJpegAndUpload(Uri uri) {
        try {
            FileOutputStream fileOutputStream;
            String fileName = "Aadhaar" + System.currentTimeMillis() + ".jpeg";
            File file = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), fileName);
            InputStream inputStream = getContentResolver().openInputStream(uri);
            Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
            inputStream.close();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, baos);
            byte[] bytes = baos.toByteArray();
            fileOutputStream = new FileOutputStream(file);
            fileOutputStream.write(bytes);
            fileOutputStream.flush();
            fileOutputStream.close();
            baos.close();
            Toast.makeText(this, "Uploading...", Toast.LENGTH_SHORT).show();
            // The re-encoded file is what gets uploaded; the cropped URI is used only to fill the
            // ImageView once the upload succeeds.
            uploadImageGetUrl(file, uri);

        } catch (Exception e) {

        }
    }

    /**
     * Builds a multipart request with pId, mCode and an upload token as text parts and the file as
     * the "image" part. On success it stores the returned reference for the side in whoclick.
     */
    private void uploadImageGetUrl(File file, Uri uri) {
        final ProgressDialog dialog = new ProgressDialog(this);
        dialog.setTitle("Processing");
        dialog.setMessage("We are processing your transaction. Please wait");
        dialog.setCancelable(false);
        dialog.show();
        // The 14-digit timestamp is put in front of the file name, so "Aadhaar" followed by the
        // millis and ".jpeg" is sent with those 14 digits before it.
        String timeStamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        RequestBody reqFile = RequestBody.create(MediaType.parse("image/*"), file);
        RequestBody pid = RequestBody.create(MediaType.parse("text/plain"), pId);
        RequestBody mcode = RequestBody.create(MediaType.parse("text/plain"), mCode);
        RequestBody tokenT = RequestBody.create(MediaType.parse("text/plain"), "YOUR_UPLOAD_TOKEN");
        MultipartBody.Part body = MultipartBody.Part.createFormData("image", timeStamp + file.getName(), reqFile);
        // The upload goes through getApi2(), while verification goes through getApi(); both come
        // from the same RetrofitClient instance.
        Call<JsonObject> call = RetrofitClient.getInstance().getApi2().uploadImage(pid, mcode, tokenT, body);
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (response.isSuccessful()) {
                    try {
                        String jsonStr = String.valueOf(response.body());
                        JSONObject jsonObject = new JSONObject(jsonStr);
                        boolean status = jsonObject.getBoolean("status");
                        String message = jsonObject.getString("message");
                        // "data" is kept verbatim as the side's reference and sent later,
                        // unchanged, in the verification call.
                        String data = jsonObject.getString("data");
                        if (status) {
                            Snackbar.make(findViewById(R.id.constraintLY), message + "", Snackbar.LENGTH_SHORT).show();
                            // whoclick is read when the response arrives, not when the upload
                            // began, so the side updated is whichever was tapped last.
                            if (whoclick == 1) {
                                imvAadhaarFront.setImageURI(uri);
                                aadhaarFrontImage = data;
                                AadhaarVerification.this.im1Init = true;
                            } else if (whoclick == 2) {
                                imvAadhaarBack.setImageURI(uri);
                                aadhaarBackImage = data;
                                AadhaarVerification.this.im2Init = true;
                            }
                            dialog.dismiss();
                        } else {
                            // When the upload reports status false, the server message is shown in
                            // a dialog whose two buttons both just close it. The side stays unset
                            // until the user taps the image again.
                            AlertDialog.Builder alert = new AlertDialog.Builder(AadhaarVerification.this);
                            alert.setTitle("Alert!!!");
                            alert.setMessage(message);
                            alert.setCancelable(false);
                            alert.setPositiveButton("Got it!", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            alert.setNegativeButton("Try Again", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            alert.show();
                            dialog.dismiss();
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        dialog.dismiss();
                    }
                } else {
                    // A non-2xx reply leaves the side's flag and reference unchanged and asks the
                    // user to upload again.
                    dialog.dismiss();
                    Toast.makeText(AadhaarVerification.this, "Please re upload image ", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                dialog.dismiss();
                Toast.makeText(AadhaarVerification.this, "Please re upload image ", Toast.LENGTH_SHORT).show();
            }
        });

    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable @org.jetbrains.annotations.Nullable Intent data) {
        // Handles two stages in order: the camera result (1231) starts the crop screen, and the
        // crop result (UCrop.REQUEST_CROP) starts the size check and upload.
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1231) {
            // A cancelled capture stops here, so no crop or upload follows and the side keeps its
            // previous state.
            if (resultCode != RESULT_OK) return;
            if (whoclick == 1) {
                Uri selectedImage = frontImageUri;
                String timeStamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
                String destinationFileName = timeStamp+"aadhaar_front.jpg";

                // The crop output goes to a timestamped file in the app cache. The 16:12 aspect
                // ratio equals 4:3.
                UCrop uCrop = UCrop.of(selectedImage, Uri.fromFile(new File(getCacheDir(), destinationFileName)));
                uCrop.withAspectRatio(16, 12);
                uCrop.start(AadhaarVerification.this);
            } else {
                Uri selectedImage = backImageUri;
                String timeStamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
                String destinationFileName = timeStamp+"aadhaar_back.jpg";
                UCrop uCrop = UCrop.of(selectedImage, Uri.fromFile(new File(getCacheDir(), destinationFileName)));
                uCrop.withAspectRatio(16, 12);
                uCrop.start(AadhaarVerification.this);
            }
        } else if (requestCode == UCrop.REQUEST_CROP) {
            try {
                Uri resultUri = null;
                // The cropped file's URI is read from the result intent; exceptions here or in the
                // size check are only printed.
                resultUri = UCrop.getOutput(data);
                Check_Size(resultUri);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Only does anything on API 23 through 32; outside that range it returns true without
     * checking. It tests whether READ_EXTERNAL_STORAGE is granted, but the rationale dialog and
     * the request both name WRITE_EXTERNAL_STORAGE. It returns false whenever it had to ask.
     */
    public boolean checkPermissionREAD_EXTERNAL_STORAGE(
            final Context context) {
        int currentAPIVersion = Build.VERSION.SDK_INT;
        if (currentAPIVersion >= Build.VERSION_CODES.M && currentAPIVersion < Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(context,
                    Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale((Activity) context,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    showDialog("External storage", context,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE);

                } else {
                    ActivityCompat
                            .requestPermissions(
                                    (Activity) context,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);
                }
                return false;
            } else {
                return true;
            }
        } else {
            return true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            // Results for request code 123 are consumed here without further action, so a granted
            // permission does not restart the capture. Request code 1 from checkStoragePermission
            // falls to the default branch.
            case MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE: {

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                }
                return;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    /**
     * Shows "<msg> permission is necessary". Only the positive button requests the permission,
     * with code 123; because the dialog is cancelable, dismissing it requests nothing.
     */
    public void showDialog(final String msg, final Context context,
                           final String permission) {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
        alertBuilder.setCancelable(true);
        alertBuilder.setTitle("Permission necessary");
        alertBuilder.setMessage(msg + " permission is necessary");
        alertBuilder.setPositiveButton(android.R.string.yes,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityCompat.requestPermissions((Activity) context,
                                new String[]{permission},
                                MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);
                    }
                });
        AlertDialog alert = alertBuilder.create();
        alert.show();
    }

    /**
     * Displays a server message in a dialog whose single button only closes it; it is used for
     * verification response code 20.
     */
    public void showPanMessage(String message) {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        alertBuilder.setMessage(message);
        alertBuilder.setPositiveButton(android.R.string.yes,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        alertBuilder.show();
    }

    /**
     * On API 33 and up only CAMERA is needed. Below that, all three permissions are requested if
     * CAMERA is denied or both storage permissions are denied.
     */
    public boolean checkStoragePermission() {
        // Request code 1 is handled by the default branch of onRequestPermissionsResult. Returning
        // false means the tap that triggered the request does not go on to capture.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED) {
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, 1);
                return false;
            } else {
                return true;
            }
        } else {
            // Below API 33 the check passes if either storage permission is granted and CAMERA is
            // granted. For example, with READ granted, WRITE denied and CAMERA granted, it returns
            // true.
            if ((ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED && ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED)
                    || ActivityCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED) {
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, 1);
                return false;
            } else {
                return true;
            }
        }

    }
}
