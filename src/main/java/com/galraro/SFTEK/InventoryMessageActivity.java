/*
 * Shows one stored tag record, found by the "id" intent extra, and lets the user re-read its tag
 * over Bluetooth, take or delete its photo, and fill its car id from that photo by Cloud Vision. A
 * read is a broadcast round trip: the reading button sends BLETool.READ_RECEIVER_DATA and opens a
 * progress dialog, and mGattUpdateReceiver later gets the EPC and TID, turns them into a card id
 * with CoverString from readData settings, and saves all three. Photos pass from the shutter
 * through autofocus and the JPEG callback into one file per record, sftek_photo_<ID>.jpg, whose
 * folder depends on the Android version.
 */
package com.galraro.SFTEK;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.vision.v1.Vision;
import com.google.api.services.vision.v1.VisionRequest;
import com.google.api.services.vision.v1.VisionRequestInitializer;
import com.google.api.services.vision.v1.model.AnnotateImageRequest;
import com.google.api.services.vision.v1.model.AnnotateImageResponse;
import com.google.api.services.vision.v1.model.BatchAnnotateImagesRequest;
import com.google.api.services.vision.v1.model.BatchAnnotateImagesResponse;
import com.google.api.services.vision.v1.model.EntityAnnotation;
import com.google.api.services.vision.v1.model.Feature;
import com.google.api.services.vision.v1.model.Image;
import com.galraro.SFTEK.BLE.BLETool;
import com.galraro.SFTEK.database.SfTekDataHelper2;
import com.galraro.SFTEK.model.SfTekModel2;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Implements SurfaceHolder.Callback so the preview surface added by the open-camera button opens
 * and releases the camera, and Camera.AutoFocusCallback so a shutter press takes a picture only
 * after focus succeeds.
 */
public class InventoryMessageActivity extends Activity implements SurfaceHolder.Callback, Camera.AutoFocusCallback {

    /**
     * Key handed to VisionRequestInitializer; the two header names below carry the package name
     * and the signing certificate on each Vision request.
     */
    private static final String CLOUD_VISION_API_KEY = "YOUR_CLOUD_VISION_API_KEY";
    private static final String ANDROID_CERT_HEADER = "X-Android-Cert";
    private static final String ANDROID_PACKAGE_HEADER = "X-Android-Package";
    /**
     * Request code of the single combined permission request in CheckPermissions;
     * onRequestPermissionsResult also accepts MY_PERMISSIONS_REQUEST_STORAGE.
     */
    private final int MY_PERMISSIONS_REQUEST_CAMERA = 3;
    private final int MY_PERMISSIONS_REQUEST_STORAGE = 4;
    private final int REQUEST_CODE_READ_EXTERNAL_STORAGE = 5;
    /**
     * Name of the SharedPreferences file that readData loads the card-id settings from; the
     * parameters named data in onPictureTaken and onActivityResult hide this constant inside those
     * methods.
     */
    private static final String data = "DATA";
    private static final String Preferences_EPC = "Preferences_EPC";
    private static final String Preferences_Wiegand = "Preferences_Wiegand";
    private static final String Preferences_Byte = "Preferences_Byte";
    private static final String Preferences_Bit = "Preferences_Bit";
    private static final String Preferences_ABA = "Preferences_ABA";
    /**
     * Used both as the SharedPreferences file name and as the boolean key inside it; the stored
     * flag decides whether the Cloud Vision button appears next to a photo.
     */
    private static final String PassWord = "password";
    private Button btnBack, btnEdit, mIdentifyBtn, btn_confirm,btn_cancel;


    /**
     * When true, mIdentifyBtn is shown whenever a photo is on screen; when false it is kept out of
     * the layout.
     */
    private boolean password;
    /**
     * Card-id conversion settings read by readData and consumed by CoverString.
     */
    private int EPC_value, Wiegand_value, Byte_value, Bit_value, ABA_value;
    private TextView tvCardId, tvEPC, tvTID;
    private EditText tvCarId, tvName, tvVisaId, tvEmployee;
    private TextView TextCardId, TextEPC, TextTID, TextCarId, TextName, TextVisaId, TextEmployee, TextPhoto;
    private TextView TextPhotoPath;
    private TextView AlertTitle, AlertText;
    /**
     * id is the record key from the intent; ID is the id of the loaded record as a string, used in
     * photo file names; tid and epc hold the latest values the reader broadcast and are the input
     * of CoverString.
     */
    private String id, ID,tid,epc;
    boolean isBluetooth;
    private LinearLayout linearLayout,Take_Layout;
    private ImageView preview_Pic;
    private Button onButton, mOpenTake, mCloseTake, mTaskPicture;
    /**
     * Request code for the edit screen; onActivityResult refreshes on RESULT_OK without checking
     * it.
     */
    private int Edit = 0;
    /**
     * Bitmap shown in preview_Pic and sent to Cloud Vision; set from the stored file in onCreate
     * and replaced by each new capture.
     */
    private Bitmap picture;
    protected SharedPreferences settings, member;
    private SurfaceHolder mSurfaceHolder;
    private SurfaceView mSurfaceView;
    /**
     * Open only between surfaceCreated and surfaceDestroyed; null otherwise, and also when opening
     * the camera or binding the preview fails.
     */
    private Camera camera = null;
    /**
     * Progress dialog of the current tag read, dismissed by mGattUpdateReceiver on a result or a
     * timeout.
     */
    private ProgressDialog dialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The permission result arrives later in onRequestPermissionsResult, so camera access can
        // still be missing when the preview surface first opens.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            CheckPermissions();
        }
        setContentView(R.layout.inventory_message2);
        // Registered before any read can start and unregistered in onDestroy; not exported, so
        // other apps cannot send to it.
        ContextCompat.registerReceiver(this, mGattUpdateReceiver, makeGattUpdateIntentFilter(), ContextCompat.RECEIVER_NOT_EXPORTED);
        getWindow().setFormat(PixelFormat.TRANSLUCENT);//相機預覽的像素格式
        //Get the password
        member = getSharedPreferences(PassWord, MODE_PRIVATE);
        // Defaults to false when the flag was never stored.
        password = member.getBoolean(PassWord, false);
        // Get id from intent
        id = getIntent().getStringExtra("id");

        if (TextUtils.isEmpty(id))
            finish();

        // findViewsById must run before initView and the photo block: initView resizes onButton,
        // and the photo block edits Take_Layout and preview_Pic.
        findViewsById();

        // Each database access opens a helper and closes it through safeReleaseDatabase right
        // after use.
        SfTekDataHelper2 mySfTekDataHelper = new SfTekDataHelper2(this);
        SfTekModel2 SfTekModel = mySfTekDataHelper.getSfTekModelById(id);
        safeReleaseDatabase(mySfTekDataHelper);

        // initView binds the value fields only for an existing record.
        if (SfTekModel.getId() != null) {
            initView();
            // String form of the stored id, used in every photo file name, e.g. id 7 gives
            // sftek_photo_7.jpg.
            ID = "" + SfTekModel.getId();
            tvEPC.setText(SfTekModel.getEpc());
            tvTID.setText(SfTekModel.getTid());
            tvCardId.setText(SfTekModel.getCardId());
            tvCarId.setText(SfTekModel.getCarId());
            tvName.setText(SfTekModel.getName());
            tvVisaId.setText(SfTekModel.getVisaId());
            tvEmployee.setText(SfTekModel.getEmpId());
        } else {
            finish();
        }
        // Settings must be loaded before the first GET_RECEIVER_DATA broadcast, since CoverString
        // reads them.
        readData();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The same SDK split picks the path in onPictureTaken, the close-camera button and the
            // delete dialog, so a photo is always looked for where it was saved.
            picture = getBitmapFromgetfiledir();//Android 10後不能使用getExternalStorage
        } else {
            picture = getBitmapFromSDCard("/sdcard/.blerfid/" + "sftek_photo_" + ID + ".jpg");
        }
        // Without a photo neither the preview nor the Cloud Vision button stays in the layout;
        // with one, the button stays only when password is true.
        if (picture == null) {
            Take_Layout.removeView(preview_Pic);
            Take_Layout.removeView(mIdentifyBtn);
        } else {
            preview_Pic.setImageBitmap(picture);
            TextPhotoPath.setText("sftek_photo_" + ID + ".jpg");
            if (!password) {
                Take_Layout.removeView(mIdentifyBtn);
            }
        }
        setOnClickListener();

    }

    /**
     * Loads the five conversion settings; defaults are EPC 1 (use the TID), Wiegand 2, Byte 0, Bit
     * 1 and ABA 0, so an unconfigured device converts the TID through the 10-hex-digit branch of
     * CoverString.
     */
    public void readData() {
        settings = getSharedPreferences(data, MODE_PRIVATE);
        //EPC
        EPC_value = settings.getInt(Preferences_EPC, 1);
        //Wiegand
        Wiegand_value = settings.getInt(Preferences_Wiegand, 2);
        //Byte
        Byte_value = settings.getInt(Preferences_Byte, 0);
        //Bit
        Bit_value = settings.getInt(Preferences_Bit, 1);
        //ABA
        ABA_value = settings.getInt(Preferences_ABA, 0);

    }

    /**
     * Binds the fixed buttons and layouts and builds the two views that camera mode swaps in,
     * mSurfaceView and the shutter button mTaskPicture, which are created here in code.
     */
    private void findViewsById() {
        btnBack = (Button) findViewById(R.id.back_btn);
        btnEdit = (Button) findViewById(R.id.edit_btn);
        onButton = (Button) findViewById(R.id.onButton);
        mOpenTake = (Button) findViewById(R.id.open_take);
        mCloseTake = (Button) findViewById(R.id.close_take);
        linearLayout = (LinearLayout) findViewById(R.id.linearLayout);
        Take_Layout = (LinearLayout) findViewById(R.id.layout_take);
        preview_Pic = (ImageView) findViewById(R.id.preview_pic);
        mIdentifyBtn = (Button) findViewById(R.id.IdentifyBtn);
        // Both the preview surface and the photo get a height equal to the screen width in pixels,
        // e.g. 1080 on a 1080-pixel-wide screen.
        DisplayMetrics outMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(outMetrics);

        FrameLayout.LayoutParams frameparams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, outMetrics.widthPixels, Gravity.TOP);

        // The third argument is a layout weight of 48 inside Take_Layout.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, outMetrics.widthPixels, 48.0F);
        mSurfaceView = new SurfaceView(this);
        mTaskPicture = new Button(this);
        mSurfaceView.setLayoutParams(frameparams);
        preview_Pic.setLayoutParams(params);

        LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params1.setMargins(5,5,5,5);
        mTaskPicture.setLayoutParams(params1);
        mTaskPicture.setBackground(getResources().getDrawable(R.drawable.button_blue));
        mTaskPicture.setText(getResources().getString(R.string.invenroty_shutter));
        mTaskPicture.setTextColor(getResources().getColor(R.color.white));

    }

    /**
     * Returns null when the file is missing or cannot be decoded, since decodeFile reports both by
     * returning null; the catch covers anything thrown.
     */
    private static Bitmap getBitmapFromSDCard(String localFile) {
        Bitmap bitmap = null;
        try {
            bitmap = BitmapFactory.decodeFile(localFile);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Looks up sftek_photo_<ID>.jpg in the internal files directory; ID must already be set, and a
     * missing file gives null without a decode attempt.
     */
    private Bitmap getBitmapFromgetfiledir() {
        Bitmap bitmap = null;
        try {
            File file = getFilesDir();
            String imgname = "sftek_photo_" + ID + ".jpg";
            File f = new File(file,imgname);
            if(f.exists()) {
                bitmap = BitmapFactory.decodeFile(f.getAbsolutePath());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    @Override//自動對焦後拍照
    public void onAutoFocus(boolean success, Camera camera) {
        // A failed focus takes no picture; the user must press the shutter again.
        if (success) {
            camera.takePicture(null, null, jpeg);
        }
    }

    /**
     * Receives the JPEG bytes of a capture; data here is this parameter, not the DATA preferences
     * constant.
     */
    Camera.PictureCallback jpeg = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            if (data != null) {
                // Stops the preview before the layout swap; removing mSurfaceView below then
                // triggers surfaceDestroyed, which releases the camera.
                camera.stopPreview();
                picture = BitmapFactory.decodeByteArray(data, 0, data.length);
                // Turned 90 degrees to match the preview orientation set in surfaceCreated, which
                // does not affect the captured JPEG.
                picture = rotationBitmap(picture);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    saveImageToInternalStorage(picture);//Android 10 不能使用getExternalStorage
                } else {
                    saveBitmap(picture);
                }
                mCloseTake.setVisibility(View.INVISIBLE);
                mOpenTake.setVisibility(View.VISIBLE);
                mCloseTake.setVisibility(View.INVISIBLE);
                // Restores the reading button that the open-camera click removed with
                // removeAllViews.
                linearLayout.addView(onButton);
                Take_Layout.removeView(mSurfaceView);
                Take_Layout.removeView(mTaskPicture);
                // preview_Pic was detached by the open-camera click, so adding it again is
                // allowed; addView on a view that still has a parent throws.
                Take_Layout.addView(preview_Pic);
                preview_Pic.setImageBitmap(picture);
                if (password) {
                    Take_Layout.addView(mIdentifyBtn);
                }
                TextPhotoPath.setText("sftek_photo_" + ID + ".jpg");

            }
        }
    };

    /**
     * The missing permissions are asked for in one request, since the system drops a request made
     * while another is pending.
     */
    private void CheckPermissions() {
        // 打開相機
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ArrayList<String> missing = new ArrayList<String>();
            //相機權限判斷
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                missing.add(Manifest.permission.CAMERA);
            }
            // Storage permissions are only requested below Android 11; from Android 10 on photos
            // live in the app files directory, which needs none.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                //讀取權限判斷
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    missing.add(Manifest.permission.READ_EXTERNAL_STORAGE);
                }
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    missing.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                }
            }
            if (!missing.isEmpty()) {
                ActivityCompat.requestPermissions(this, missing.toArray(new String[0]), MY_PERMISSIONS_REQUEST_CAMERA);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only grantResults[0] is checked, which is the camera result when CAMERA was among the
        // missing permissions; an empty result array, as after a cancelled request, shows nothing.
        if (requestCode == MY_PERMISSIONS_REQUEST_CAMERA || MY_PERMISSIONS_REQUEST_STORAGE == requestCode) {
            if ((grantResults.length > 0) && (grantResults[0] != PackageManager.PERMISSION_GRANTED)) {
                Toast.makeText(this, "\u6c92\u6709\u6b0a\u9650", Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Opens the default back camera when the surface appears. Without the camera permission
        // it throws; the preview then stays empty.
        try {
            camera = Camera.open();
        } catch (RuntimeException e) {
            Toast.makeText(this, "\u6c92\u6709\u6b0a\u9650", Toast.LENGTH_LONG).show();
            return;
        }
        // Turns the preview 90 degrees on API 18 and later; captured pictures keep the sensor
        // orientation, which is why rotationBitmap turns them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            camera.setDisplayOrientation(90); // API 18 ：90°
        }
        try {
            // If binding the surface fails the camera is released and left null, so surfaceChanged
            // and surfaceDestroyed return early.
            camera.setPreviewDisplay(holder);
        } catch (IOException e) {
            camera.release();
            camera = null;
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (camera == null) {
            return;
        }
        // Prefers 640x480 for both preview and picture, but each only when the device lists that
        // size; otherwise the camera keeps its current size. Every listed size is logged.
        Camera.Parameters parameters = camera.getParameters();
        List<Camera.Size> supportedPreviewSizes = parameters.getSupportedPreviewSizes();
        boolean getsupported = false;
        boolean getsupportedpicture = false;

        for (int i = 0; i < supportedPreviewSizes.size(); i++) {
            Log.v("getSupported",String.valueOf(supportedPreviewSizes.get(i).width) +  "X" + String.valueOf(supportedPreviewSizes.get(i).height));
            if (supportedPreviewSizes.get(i).width == 640 && supportedPreviewSizes.get(i).height == 480)
                getsupported = true;
        }

        List<Camera.Size> supportedPictureSizes = parameters.getSupportedPictureSizes();

        for (int i = 0; i < supportedPictureSizes.size(); i++) {
            Log.v("getSupported",String.valueOf(supportedPictureSizes.get(i).width) +  "X" + String.valueOf(supportedPictureSizes.get(i).height));
            if (supportedPictureSizes.get(i).width == 640 && supportedPictureSizes.get(i).height == 480)
                getsupportedpicture = true;
        }

        if (getsupported) {
            parameters.setPreviewSize(640, 480);
        }
        if (getsupportedpicture) {
            parameters.setPictureSize(640, 480);
        }
        parameters.setPictureFormat(ImageFormat.JPEG);
        // Parameters are applied before startPreview; a later surface resize runs this again and
        // restarts with the same settings.
        camera.setParameters(parameters);
        camera.startPreview();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (camera == null) {
            return;
        }
        // Stopped and released so the camera is free for other apps and for the next open-camera
        // click.
        camera.stopPreview();
        camera.release();
        camera = null;
    }

    /**
     * Writes the capture as JPEG quality 95 to /sdcard/.blerfid/sftek_photo_<ID>.jpg, creating the
     * folder first and replacing any earlier photo of the record; open and write failures are only
     * printed.
     */
    public void saveBitmap(Bitmap bm) {
        try {
            File f = new File("/sdcard/.blerfid/");
            if (!f.exists()) {
                try {
                    // mkdir creates only the last folder and returns false rather than throwing,
                    // so a failure surfaces as FileNotFoundException when the file is opened
                    // below.
                    f.mkdir();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            String bmpPath = "/sdcard/.blerfid/" + "sftek_photo_" + ID + ".jpg";
            FileOutputStream out = new FileOutputStream(bmpPath);
            bm.compress(Bitmap.CompressFormat.JPEG, 95, out);
            try {
                out.flush();
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same file name and quality as saveBitmap, in the internal files directory used from Android
     * 10; overwrites the record's earlier photo.
     */
    private void saveImageToInternalStorage(Bitmap bitmap) {
        String filename = "sftek_photo_" + ID + ".jpg";
        File file = new File(getFilesDir(), filename);

        try {
            FileOutputStream stream = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, stream);
            stream.flush();
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }




    /**
     * Scaling to the original size yields a bitmap of equal dimensions; the rotated result swaps
     * width and height, e.g. a 640x480 capture becomes 480x640.
     */
    public Bitmap rotationBitmap(Bitmap bm) {
        Matrix matrix = new Matrix();
        matrix.postRotate(90);
        bm = Bitmap.createScaledBitmap(bm, bm.getWidth(), bm.getHeight(), true);
        Bitmap bmpRotate = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
        return bmpRotate;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any request returning RESULT_OK reloads the record, so values saved on the edit screen
        // show here; a record no longer found closes this screen.
        if (resultCode == RESULT_OK) {
            SfTekDataHelper2 mySfTekDataHelper = new SfTekDataHelper2(this);
            SfTekModel2 SfTekModel = mySfTekDataHelper.getSfTekModelById(id);
            safeReleaseDatabase(mySfTekDataHelper);

            if (SfTekModel.getId() != null) {
                tvEPC.setText(SfTekModel.getEpc());
                tvTID.setText(SfTekModel.getTid());
                tvCardId.setText(SfTekModel.getCardId());
                tvCarId.setText(SfTekModel.getCarId());
                tvName.setText(SfTekModel.getName());
                tvVisaId.setText(SfTekModel.getVisaId());
                tvEmployee.setText(SfTekModel.getEmpId());
            } else {
                finish();
            }
        }
    }

    /**
     * Wires every button and the photo long press; called at the end of onCreate once all views
     * are bound.
     */
    private void setOnClickListener() {

        btnEdit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(InventoryMessageActivity.this, InventoryMessageEditActivity.class);
                intent.putExtra("id", id);
                startActivityForResult(intent, Edit);

            }
        });

        btnBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        //Reading button
        onButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Fragment1.isConnect is read as the Bluetooth link state; when it is false a
                // non-cancelable dialog offers only a confirm button, which leaves this screen.
                if (!Fragment1.isConnect) {

                    final View view = LayoutInflater.from(InventoryMessageActivity.this).inflate(R.layout.alertdialog3, null);
                    final Dialog dg = new Dialog(InventoryMessageActivity.this, R.style.theme_dialog);
                    final TextView AlertTitle = (TextView) view.findViewById(R.id.text_title);
                    final Button btnConfirm = (Button) view.findViewById(R.id.btn_confirm);
                    AlertTitle.setText(getResources().getString(R.string.device_disconnect));
                    dg.setContentView(view);
                    dg.show();
                    dg.setCancelable(false);
                    btnConfirm.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            onBackPressed();
                            dg.cancel();
                        }
                    });

                } else {

                    // The result comes back asynchronously as GET_RECEIVER_DATA or
                    // LOAD_RECEIVER_TIMEOUT, and mGattUpdateReceiver dismisses this dialog.
                    Intent intent = new Intent(BLETool.READ_RECEIVER_DATA);
                    InventoryMessageActivity.this.sendBroadcast(intent);
                    dialog = ProgressDialog.show(InventoryMessageActivity.this, "", getString(R.string.reading_tag), true);

                }
            }
        });

        mOpenTake.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mOpenTake.setVisibility(View.INVISIBLE);
                mCloseTake.setVisibility(View.VISIBLE);
                // Clearing linearLayout removes the reading button, so no tag read starts while
                // the camera runs.
                linearLayout.removeAllViews();
                Take_Layout.removeView(preview_Pic);
                Take_Layout.removeView(mIdentifyBtn);
                Take_Layout.addView(mSurfaceView);
                Take_Layout.addView(mTaskPicture);

                // Adding the callback makes surfaceCreated open the camera once mSurfaceView gets
                // its surface; SURFACE_TYPE_PUSH_BUFFERS is ignored on current Android versions,
                // which set the type themselves.
                mSurfaceHolder = mSurfaceView.getHolder();
                mSurfaceHolder.addCallback(InventoryMessageActivity.this);
                mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
                mTaskPicture.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        try {
                            // camera is null when opening it failed; the resulting exception is
                            // caught and printed, so the press does nothing.
                            camera.autoFocus(InventoryMessageActivity.this);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        });

        mCloseTake.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaves camera mode without a capture; removing mSurfaceView releases the camera
                // through surfaceDestroyed, and the photo is read from disk again so only a stored
                // file is shown.
                mCloseTake.setVisibility(View.INVISIBLE);
                mOpenTake.setVisibility(View.VISIBLE);
                mCloseTake.setVisibility(View.INVISIBLE);
                linearLayout.addView(onButton);
                Take_Layout.removeView(mSurfaceView);
                Take_Layout.removeView(mTaskPicture);
                Bitmap pic = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    pic = getBitmapFromgetfiledir();//Android 10後不能使用getExternalStorage
                } else {
                    pic = getBitmapFromSDCard("/sdcard/.blerfid/" + "sftek_photo_" + ID + ".jpg");
                }
                if (pic != null) {
                    Take_Layout.addView(preview_Pic);
                    preview_Pic.setImageBitmap(pic);
                    if (password) {
                        Take_Layout.addView(mIdentifyBtn);
                    }

                }
            }
        });

        // Sends the picture field, not the file on disk, to Cloud Vision, and only when
        // isConnected reports an active network.
        mIdentifyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isConnected()) {
                    try {
                        callCloudVision(picture);
                    } catch (IOException e) {
                        Log.d("ContentValues", "Image picking failed because " + e.getMessage());
                    }
                } else {
                    Toast.makeText(InventoryMessageActivity.this, "\u8acb\u6aa2\u67e5\u7db2\u8def\u662f\u5426\u9023\u7dda", Toast.LENGTH_LONG).show();
                }
            }
        });

        // Long press asks before deleting; the file is chosen by the same SDK rule used for
        // saving, and the on-screen photo and Cloud Vision button are removed with it.
        preview_Pic.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                final View view = LayoutInflater.from(InventoryMessageActivity.this).inflate(R.layout.alertdialog, null);
                final Dialog dg = new Dialog(InventoryMessageActivity.this, R.style.theme_dialog);
                AlertText = (TextView) view.findViewById(R.id.alert_text);
                AlertTitle = (TextView) view.findViewById(R.id.text_title);
                btn_confirm = (Button) view.findViewById(R.id.btn_confirm);
                btn_cancel = (Button) view.findViewById(R.id.btn_cancel);
                AlertTitle.setText(getResources().getString(R.string.ALERT_DELETE));
                AlertText.setText(getResources().getString(R.string.ALERT_DELETE_PHOTO));
                dg.setContentView(view);
                dg.show();

                btn_cancel.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        dg.cancel();
                    }
                });

                btn_confirm.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        File picturedelet;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            picturedelet = new File(getFilesDir(), "sftek_photo_" + ID + ".jpg");
                        } else {
                            picturedelet = new File("/sdcard/.blerfid/" + "sftek_photo_" + ID + ".jpg");
                        }

                        if (picturedelet.exists()) {
                            picturedelet.delete();
                        }

                        Take_Layout.removeView(preview_Pic);
                        Take_Layout.removeView(mIdentifyBtn);
                        TextPhotoPath.setText("");

                        dg.cancel();
                    }
                });
                // Returning false leaves the long click unconsumed.
                return false;
            }
        });
    }

    /**
     * Blocks the calling thread for 7 seconds; an interrupt ends the wait early and is only
     * printed.
     */
    private void threadSleep() {
        try {
            Thread.sleep(7000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as threadSleep with a 1-second wait.
     */
    private void threadSleep1s() {
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Binds the record fields and scales their text and the reading button to the physical screen
     * size.
     */
    void initView() {
        tvEPC = (TextView) findViewById(R.id.EPCValueTextView);
        tvTID = (TextView) findViewById(R.id.TIDValueTextView);
        tvCardId = (TextView) findViewById(R.id.CardIdValueTextView);
        tvCarId = (EditText) findViewById(R.id.CarIdValueTextView);
        tvName = (EditText) findViewById(R.id.NameValueTextView);
        tvVisaId = (EditText) findViewById(R.id.VisaIdValueTextView);
        tvEmployee = (EditText) findViewById(R.id.EmployeeValueTextView);
        TextCardId = (TextView) findViewById(R.id.CardIdTextView);
        TextEPC = (TextView) findViewById(R.id.EPCTextView);
        TextTID = (TextView) findViewById(R.id.TIDTextView);
        TextCarId = (TextView) findViewById(R.id.CarIdTextView);
        TextName = (TextView) findViewById(R.id.NameTextView);
        TextVisaId = (TextView) findViewById(R.id.VisaIdTextView);
        TextEmployee = (TextView) findViewById(R.id.EmployeeTextView);
        TextPhoto = (TextView) findViewById(R.id.PhotoTextView);
        TextPhotoPath = (TextView) findViewById(R.id.photo_path);

        DisplayMetrics display = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(display);
        // Pixels divided by dots per inch give the size in inches, e.g. 1080 pixels at 400 dpi is
        // 2.7 inches.
        float width = display.widthPixels / display.xdpi; // x軸(float)
        float height = display.heightPixels / display.ydpi; //y軸(float)

        Fragment3.ScreenSize size = new Fragment3.ScreenSize();
        size.setWidth(width);//寬
        size.setHeight(height);//長

        // INCH comes from the two inch values through Fragment3.ScreenSize; above 6 labels and
        // values grow to 20 and the reading button to 300x300, below 4 the button shrinks to
        // 150x150, and in between the layout sizes stay.
        Double INCH = size.getInch();//螢幕尺寸
        //當螢幕大於6寸時
        if (INCH > 6) {
            TextCardId.setTextSize(20);
            TextEPC.setTextSize(20);
            TextTID.setTextSize(20);
            TextCarId.setTextSize(20);
            TextName.setTextSize(20);
            TextVisaId.setTextSize(20);
            TextEmployee.setTextSize(20);
            TextPhoto.setTextSize(20);
            tvEPC.setTextSize(20);
            tvTID.setTextSize(20);

            tvCardId.setTextSize(20);
            tvCarId.setTextSize(20);
            tvName.setTextSize(20);
            tvVisaId.setTextSize(20);
            tvEmployee.setTextSize(20);
            onButton.setWidth(300);
            onButton.setHeight(300);

        } else if (INCH < 4) {
            onButton.setWidth(150);//閱讀按鈕寬度
            onButton.setHeight(150);//閱讀按鈕高度
        }

        Log.d("Inch", "Inch= " + Double.toString(size.getInch()));

    }

    /**
     * Closes the helper; callers open a new helper for each operation, so this must follow every
     * use.
     */
    private void safeReleaseDatabase(SfTekDataHelper2 mySfTekDataHelper) {
        //--close table..
        mySfTekDataHelper.close();
    }

    /**
     * The three actions the receiver handles: a dropped link, a read timeout and a read result.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BLETool.ACTION_GATT_DISCONNECTED);
        intentFilter.addAction(BLETool.LOAD_RECEIVER_TIMEOUT);
        intentFilter.addAction(BLETool.GET_RECEIVER_DATA);
        return intentFilter;
    }

    /**
     * Builds the displayed card id from the EPC or TID hex string; Wiegand_value 0 to 4 picks the
     * layout and ABA_value picks colon-joined decimals (0) or one decimal (1). byte_value counts
     * trailing hex digits to skip and Bit_value is a right shift in bits. The substrings reach
     * index 24, so the source needs at least 24 hex digits; an unknown Wiegand_value gives an
     * empty string.
     */
    private String CoverString() {
        String DEC_CardId = "";
        String ICODE_CardId = "";
        String EM_VALUE = "";
        String EM_ABA_D = "";
        int byte_value,wiegand_value;
        String epc;

        Log.d("w66","VALUE: EPC="+EPC_value+",Wiegand="+Wiegand_value+",Byte="+Byte_value+",Bit="+Bit_value+",ABA="+ABA_value);
        //EPC
        if (EPC_value == 0) {
            epc = this.epc;
        } else {//TID
            epc = this.tid;
        }

        // Two hex digits per byte, e.g. Byte_value 2 skips the last 4 digits.
        byte_value = Byte_value * 2;
        wiegand_value = Wiegand_value;

        // Takes the 8 hex digits that end byte_value digits before the end, or everything from the
        // start when more than 16 are skipped, and shifts them right by Bit_value. E.g. Byte 0,
        // Bit 1 and last digits 00250002 give 0x00250002 >> 1 = 128001, padded to 00128001.
        if (wiegand_value == 0) {
            // 1. 取出並移位

            if (byte_value > 16) {
                EM_VALUE = epc.substring(0, 24 - byte_value);
                EM_VALUE = Long.toHexString(Long.parseLong(EM_VALUE, 16) >> Bit_value);
            } else {
                EM_VALUE = epc.substring(16 - byte_value, 24 - byte_value);
                EM_VALUE = Long.toHexString(Long.parseLong(EM_VALUE, 16) >> Bit_value);
            }

            //定義為8位數
            EM_VALUE = CheckStringLength(EM_VALUE, 8);
            // ABA 0 decodes digits 2-3 and 4-7 separately, each padded to 5: 00128001 gives 12 =
            // 18 and 8001 = 32769, so 00018:32769.
            if (ABA_value == 0) {
                //2.前兩個位數換成十進位(轉成十進位) 後四個位數換成十進位(轉成十進位))
                DEC_CardId = Integer.toString(Integer.parseInt(EM_VALUE.substring(2, 4), 16));
                EM_ABA_D = Integer.toString(Integer.parseInt((EM_VALUE.substring(4, 6) + EM_VALUE.substring(6, 8)), 16));
                DEC_CardId = CheckStringLength(DEC_CardId, 5);
                EM_ABA_D = CheckStringLength(EM_ABA_D, 5);
                DEC_CardId = (DEC_CardId + ":" + EM_ABA_D);

            } else if (ABA_value == 1) {
                //ABA
                try {
                    // ABA 1 decodes digits 2-7 as one number, e.g. 128001 = 1212417, padded to
                    // 01212417; non-hex input becomes FALSE.
                    DEC_CardId = "" + Long.parseLong(EM_VALUE.substring(2, 8), 16);
                    DEC_CardId = CheckStringLength(DEC_CardId, 8);
                } catch (NumberFormatException ex) {
                    DEC_CardId = "FALSE";
                }
            }

        } else if (wiegand_value == 1) {
            // 1. 補足24位HEX
            EM_VALUE = CheckStringLength(epc.substring(0, 24 - byte_value), 24);
            // The kept digits are left-padded to 24 and split into two 12-digit (48-bit) halves,
            // because a 96-bit value does not fit a long.
            String CARD_LINE1 = EM_VALUE.substring(0, 12);
            String CARD_LINE2 = EM_VALUE.substring(12, 24);

            // Each half becomes a 48-character binary string so bits can be moved between halves
            // by substring.
            String CARD_BIN1 = CheckStringLength(Long.toBinaryString(Long.parseLong(CARD_LINE1, 16)), 48);
            String CARD_BIN2 = CheckStringLength(Long.toBinaryString(Long.parseLong(CARD_LINE2, 16)), 48);
            //前段移位後留下的位元
            String CARD_HIGH = CARD_BIN1.substring(0, 48 - Bit_value);
            // Right shift by Bit_value across the 96 bits: the high half keeps its first 48 -
            // Bit_value bits, its last Bit_value bits start the new low half, and the old low half
            // drops its last Bit_value bits. With Bit_value 0 nothing moves; Bit_value must stay
            // within 0 to 48 for these substrings.
            CARD_BIN1 = CARD_BIN1.substring(48 - Bit_value, 48);
            CARD_BIN2 = CARD_BIN2.substring(0, 48 - Bit_value);

            String SUM_CARD_LINE = CARD_BIN1 + CARD_BIN2;

            //補完位數
            String SUM_CARD_LINE1 = CARD_HIGH;
            // Padding the kept high bits back to 48 puts Bit_value zero bits in front, completing
            // the shift.
            SUM_CARD_LINE1 = CheckStringLength(SUM_CARD_LINE1, 48);

            SUM_CARD_LINE = CheckStringLength(SUM_CARD_LINE1 + SUM_CARD_LINE, 96);
            // Back to hex; the low half is padded to 12 digits so high plus low keeps all 24
            // digits after the final pad.
            CARD_LINE1 = Long.toHexString(Long.parseLong(SUM_CARD_LINE.substring(0, 48), 2));
            CARD_LINE2 = Long.toHexString(Long.parseLong(SUM_CARD_LINE.substring(48, 96), 2));

            CARD_LINE2 = CheckStringLength(CARD_LINE2, 12);

            CARD_LINE1 = CARD_LINE1 + CARD_LINE2;

            CARD_LINE1 = CheckStringLength(CARD_LINE1, 24);

            // Drops the first byte_value digits, which are zeros from the left pad above, so the
            // id keeps 24 - byte_value digits.
            if (byte_value != 0) {
                CARD_LINE1 = (CARD_LINE1.substring(byte_value,24));//運算最後顯示結果
            }

            //crc計算
            CommandManager commandManager = new CommandManager();
            // The value getCRC_0XFFFF_Short returns is padded to 4 hex digits, its two bytes
            // swapped and read as decimal, e.g. 1A2B becomes 2B1A = 11034.
            String CRC = commandManager.getCRC_0XFFFF_Short(CARD_LINE1);
            CRC = CheckStringLength(CRC, 4);
            String CRC2 = CRC.substring(2, 4);//調換HEX順序
            String CRC1 = CRC.substring(0, 2);

            CRC = CRC2 + CRC1;
            String CRC_NO = Long.toString(Long.parseLong(CRC, 16));//把CRC轉十進位

            // 統計所有byte
            Long SUM = 0L;
            // Padding back to 24 digits lets the loop always read 12 bytes; the leading zeros add
            // nothing to the sum.
            CARD_LINE1 = CheckStringLength(CARD_LINE1, 24);

            for (int i = 0; i < 24; i += 2) {
                SUM += Long.parseLong(CARD_LINE1.substring(i, i + 2), 16);
            }

            // Only the low byte of the sum is kept: the hex sum is padded to 3 digits and its last
            // 2 are read. BODY is 256 minus that byte, or 0 when it is 0, so the bytes plus BODY
            // sum to a multiple of 256; e.g. sum 0x1F3 gives F3 = 243 and BODY 13.
            CARD_LINE1 = Long.toHexString(SUM);
            CARD_LINE1 = CheckStringLength(CARD_LINE1, 3);

            EM_VALUE = CARD_LINE1.substring(CARD_LINE1.length() - 2, CARD_LINE1.length());
            Long BODY = Long.parseLong(EM_VALUE, 16);

            SUM = 256 - BODY;
            if (BODY == 0) {
                SUM = BODY;
            }

            BODY = SUM;

            String BODY_NO = CheckStringLength(Long.toString(BODY), 5);//算完BODY後轉10進位
            CRC_NO = CheckStringLength(CRC_NO, 5);

            String Checknub = Long.toHexString(BODY);//轉成HEX
            String Decnub = CheckStringLength(CRC2 + CRC1, 4);

            // With BODY 13 and swapped CRC 2B1A, ABA 0 gives 00013:11034; ABA 1 joins BODY in hex,
            // unpadded, with the 4 CRC digits, d2b1a = 863002, shown as 00863002.
            if (ABA_value == 0) {
                DEC_CardId = (BODY_NO + ":" + CRC_NO);
            } else if (ABA_value == 1) {
                try {
                    DEC_CardId = Checknub + Decnub;
                    DEC_CardId = Long.toString(Long.parseLong(DEC_CardId, 16));
                    DEC_CardId = CheckStringLength(DEC_CardId, 8);
                } catch (NumberFormatException ex) {
                    DEC_CardId = "FALSE";
                }

            }
        } else if (wiegand_value == 2) {
            // 1. 取出並移位
            if (byte_value > 14) {
                // When more than 14 digits are skipped, all digits from the start are taken;
                // otherwise the 10 digits ending before the skipped ones, shifted right by
                // Bit_value and padded to 10.
                EM_VALUE = epc.substring(0, 24 - byte_value);
                EM_VALUE = Long.toHexString(Long.parseLong(EM_VALUE, 16) >> Bit_value);
            } else {
                EM_VALUE = epc.substring(14 - byte_value, 24 - byte_value);
                EM_VALUE = Long.toHexString(Long.parseLong(EM_VALUE, 16) >> Bit_value);
            }

            //定義為10位數
            EM_VALUE = CheckStringLength(EM_VALUE, 10);
            // E.g. Byte 0, Bit 0 and last digits 0012345678: ABA 0 decodes 1234 = 4660 and 5678 =
            // 22136 into 04660:22136, and ABA 1 decodes 12345678 = 305419896, padded to
            // 0305419896.
            if (ABA_value == 0) {
                //2.前四個位數換成十進位(轉成十進位) 後四個位數換成十進位(轉成十進位))
                DEC_CardId = Integer.toString(Integer.parseInt((EM_VALUE.substring(2, 4) + EM_VALUE.substring(4, 6)), 16));
                EM_ABA_D = Integer.toString(Integer.parseInt((EM_VALUE.substring(6, 8) + EM_VALUE.substring(8, 10)), 16));
                DEC_CardId = CheckStringLength(DEC_CardId, 5);
                EM_ABA_D = CheckStringLength(EM_ABA_D, 5);
                DEC_CardId = (DEC_CardId + ":" + EM_ABA_D);

            } else if (ABA_value == 1) {
                try {
                    DEC_CardId = "" + Long.parseLong(EM_VALUE.substring(2, 10), 16);
                    DEC_CardId = CheckStringLength(DEC_CardId, 10);
                } catch (NumberFormatException ex) {
                    DEC_CardId = "FALSE";
                }
            }
        } else if (wiegand_value == 3) {
            String CARD_LINE1;

            // More than 7 skipped digits shows the first 16 source digits unchanged.
            if (byte_value > 7) {
                CARD_LINE1 = epc.substring(0, 16);
                DEC_CardId = CARD_LINE1;

            } else {
                // 1. 組合二進位
                CARD_LINE1 = Long.toBinaryString(Long.parseLong(epc.substring(6 - byte_value, 10 - byte_value), 16));
                // A 4-digit field is written in binary without padding and the following 14 digits
                // (56 bits), shifted right by Bit_value and padded to 56 - Bit_value bits, are
                // appended. The last 64 bits are split into two 32-bit halves shown in hex, the
                // low half as 8 digits, and the pair is padded to 16.
                EM_VALUE = Long.toBinaryString(Long.parseLong(epc.substring(10 - byte_value, 24 - byte_value), 16) >> Bit_value);
                EM_VALUE = CheckStringLength(EM_VALUE, 56 - Bit_value);
                CARD_LINE1 = CARD_LINE1 + EM_VALUE;

                CARD_LINE1 = CheckStringLength(CARD_LINE1, 64);
                EM_VALUE = CARD_LINE1.substring(CARD_LINE1.length() - 64, CARD_LINE1.length());
                ICODE_CardId = EM_VALUE.substring(0, 32);
                EM_VALUE = Long.toHexString(Long.parseLong(EM_VALUE.substring(32, 64), 2));

                EM_VALUE = CheckStringLength(EM_VALUE, 8);
                ICODE_CardId = Long.toHexString(Long.parseLong(ICODE_CardId, 2));

                DEC_CardId = ICODE_CardId + EM_VALUE;
                DEC_CardId = CheckStringLength(DEC_CardId, 16);
            }
        } else if (wiegand_value == 4) {
            //原始值
            DEC_CardId = epc;
        }

        // Upper-cases the result of every branch, including the lowercase hex from
        // Long.toHexString.
        return DEC_CardId.toUpperCase();
    }


    /**
     * Left-pads STR with zeros to len characters, e.g. ("1f3", 5) gives "001f3"; a string already
     * len or longer comes back unchanged, never cut.
     */
    private String CheckStringLength(String STR, int len) {
        int Length = STR.length();
        String NEW_STR = "";

        for (int i = Length; i < len; i++) {
            NEW_STR = NEW_STR + "0";
        }

        return NEW_STR + STR;
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Re-enables the reading button each time the screen returns to the foreground.
        onButton.setEnabled(true);
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    /**
     * Runs the Cloud Vision text request on an AsyncTask worker thread and handles the reply on
     * the main thread in onPostExecute; network errors are caught in doInBackground, so the
     * declared IOException does not come from this body.
     */
    private void callCloudVision(final Bitmap bitmap) throws IOException {
        // Do the real work in an async task, because we need to use the network anyway
        new AsyncTask<Object, Void, String>() {
            @Override
            protected String doInBackground(Object... params) {
                try {
                    // A new client is built for every request.
                    HttpTransport httpTransport = AndroidHttp.newCompatibleTransport();
                    GsonFactory jsonFactory = GsonFactory.getDefaultInstance();

                    VisionRequestInitializer requestInitializer =
                            new VisionRequestInitializer(CLOUD_VISION_API_KEY) {
                                /**
                                 * Adds the package name and signing certificate to the request headers.
                                 */
                                @Override
                                protected void initializeVisionRequest(VisionRequest<?> visionRequest)
                                        throws IOException {
                                    super.initializeVisionRequest(visionRequest);

                                    String packageName = getPackageName();
                                    visionRequest.getRequestHeaders().set(ANDROID_PACKAGE_HEADER, packageName);

                                    // The header value is what PackageManagerUtils.getSignature
                                    // returns for this package.
                                    String sig = PackageManagerUtils.getSignature(getPackageManager(), packageName);

                                    visionRequest.getRequestHeaders().set(ANDROID_CERT_HEADER, sig);
                                }
                            };

                    Vision.Builder builder = new Vision.Builder(httpTransport, jsonFactory, null);
                    // The root_url entry of the vision preferences overrides the endpoint; the
                    // library default is used otherwise.
                    builder.setRootUrl(getSharedPreferences("vision", MODE_PRIVATE).getString("root_url", Vision.DEFAULT_ROOT_URL));
                    builder.setVisionRequestInitializer(requestInitializer);

                    Vision vision = builder.build();

                    BatchAnnotateImagesRequest batchAnnotateImagesRequest =
                            new BatchAnnotateImagesRequest();
                    // The list is filled in an anonymous ArrayList initializer and holds one image
                    // request.
                    batchAnnotateImagesRequest.setRequests(new ArrayList<AnnotateImageRequest>() {
                        {
                            AnnotateImageRequest annotateImageRequest = new AnnotateImageRequest();

                            // Add the image
                            Image base64EncodedImage = new Image();
                            // Convert the bitmap to a JPEG
                            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                            // The bitmap is re-encoded as JPEG quality 90 for upload.
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, byteArrayOutputStream);
                            byte[] imageBytes = byteArrayOutputStream.toByteArray();

                            // Base64 encode the JPEG
                            base64EncodedImage.encodeContent(imageBytes);
                            annotateImageRequest.setImage(base64EncodedImage);

                            // add the features we want
                            annotateImageRequest.setFeatures(new ArrayList<Feature>() {
                                {
                                    Feature textDetection = new Feature();
                                    textDetection.setType("TEXT_DETECTION");
                                    // At most one text result is asked for.
                                    textDetection.setMaxResults(1);
                                    add(textDetection);
                                }
                            });

                            // Add the list of one thing to the request
                            add(annotateImageRequest);
                        }
                    });

                    Vision.Images.Annotate annotateRequest =
                            vision.images().annotate(batchAnnotateImagesRequest);
                    // The upload is sent without GZip compression.
                    annotateRequest.setDisableGZipContent(true);
                    Log.d("ContentValues", "created Cloud Vision request object, sending request");

                    // Blocks this worker thread until the reply arrives.
                    BatchAnnotateImagesResponse response = annotateRequest.execute();
                    return convertResponseToString(response);

                } catch (GoogleJsonResponseException e) {
                    Log.d("ContentValues", "failed to make API request because " + e.getContent());
                } catch (IOException e) {
                    Log.d("ContentValues", "failed to make API request because of other IOException " +
                            e.getMessage());
                }
                // This failure text also goes to onPostExecute, which shows it.
                return "Cloud Vision API request failed. Check logs for details.";
            }

            @Override
            protected void onPostExecute(String result) {
                // Recognised text keeps no spaces (convertResponseToString), so a result with a
                // space is the failure or no-text message: it is shown, and the car id is kept.
                if (result.contains(" ")) {
                    Toast.makeText(InventoryMessageActivity.this, result, Toast.LENGTH_LONG).show();
                    return;
                }
                // Keeps the text after the first colon, which drops the locale prefix, e.g.
                // en:ABC-123-4 gives ABC-123-4; it is shown and saved as the record's car id.
                result = result.trim().replace(" ", "-");
                String CarId = result.substring(result.indexOf(":") + 1, result.length());

                tvCarId.setText(CarId.trim());

                SfTekDataHelper2 mySfTekDataHelper = new SfTekDataHelper2(InventoryMessageActivity.this);
                mySfTekDataHelper.updateCarIdCode(InventoryMessageActivity.this.id, CarId.trim());//車牌
                safeReleaseDatabase(mySfTekDataHelper);
            }
        }.execute();
    }


    /**
     * Reads only the first image response and its first text annotation, which holds the whole
     * detected text, and formats it as locale, colon, space, text before filtering.
     */
    private String convertResponseToString(BatchAnnotateImagesResponse response) {

        String message;
        List<EntityAnnotation> Texts = null;
        AnnotateImageResponse responseImage = response.getResponses().get(0);
        Texts = responseImage.getTextAnnotations();
        if (Texts != null) {//確認是否有辨識到文字
            EntityAnnotation text = Texts.get(0);
            message = String.format(Locale.getDefault(), "%s: %s",
                    text.getLocale(), text.getDescription());
            Log.d("message", "EntityAnnotation=" + message);

            message = message.replaceAll("\n", "");//清除\n
            message = message.replace("_", "-");//清除_
            message = message.replace(".", "-");
            // Runs last, after underscores and dots became hyphens, and also drops the space after
            // the colon, e.g. en: ABC_123.4 with a newline ends as en:ABC-123-4.
            message = message.replaceAll("[^0-9a-zA-Z-:]+", "");//只保留英文數字和: -
            Log.d("message", "EntityAnnotation=" + message);
        } else {
            // This message contains spaces, which onPostExecute takes as the no-text case and
            // shows as a toast.
            message = "I found these things:\n\n";
            message = message + "nothing";
        }

        return message;
    }

    /**
     * True only when an active network exists and reports connected; no active network counts as
     * offline.
     */
    private boolean isConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate.
        unregisterReceiver(mGattUpdateReceiver);
    }

    /**
     * Handles reader results on the main thread; each branch that changes data opens and closes
     * its own database helper.
     */
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // A timeout clears EPC, TID and card id on screen and in the stored record, so an
            // unread tag keeps no old values.
            if (BLETool.LOAD_RECEIVER_TIMEOUT.equals(action)) {

                Log.i("BLETool", "LOAD_RECEIVER_TIMEOUT");
                tvEPC.setText("");
                tvTID.setText("");
                tvCardId.setText("");

                SfTekDataHelper2 mySfTekDataHelper = new SfTekDataHelper2(InventoryMessageActivity.this);
                mySfTekDataHelper.updateEPCCode(id, "");//更新epc
                mySfTekDataHelper.updateTIDCode(id, "");//更新tid
                mySfTekDataHelper.updateCardIdCode(id, "");//更新cardid
                safeReleaseDatabase(mySfTekDataHelper);

                // dialog is the progress dialog the reading button opened.
                dialog.dismiss();
                final View view = LayoutInflater.from(InventoryMessageActivity.this).inflate(R.layout.alertdialog3, null);
                final Dialog dg = new Dialog(InventoryMessageActivity.this, R.style.theme_dialog);
                final TextView AlertTitle = (TextView) view.findViewById(R.id.text_title);
                final Button btnConfirm = (Button) view.findViewById(R.id.btn_confirm);
                AlertTitle.setText(getResources().getString(R.string.DIALOG_NOREAD));
                dg.setContentView(view);
                dg.show();
                dg.setCancelable(false);
                btnConfirm.setOnClickListener(new View.OnClickListener() {


                    public void onClick(View v) {

                        dg.cancel();

                    }
                });


            } else if (BLETool.GET_RECEIVER_DATA.equals(action)) {

                Log.i("BLETool", "GET_RECEIVER_DATA");


                // Stored in fields first, because CoverString reads epc and tid from there.
                epc = intent.getStringExtra("GET_DATA_EPC");
                tid = intent.getStringExtra("GET_DATA_TID");
                String newcardid = CoverString();

                tvEPC.setText(epc);//顯示epc
                tvTID.setText(tid);//顯示tid
                tvCardId.setText(newcardid);//顯示cardid


                SfTekDataHelper2 mySfTekDataHelper = new SfTekDataHelper2(InventoryMessageActivity.this);
                mySfTekDataHelper.updateEPCCode(id, epc);//更新epc
                mySfTekDataHelper.updateTIDCode(id, tid);//更新tid
                mySfTekDataHelper.updateCardIdCode(id, newcardid);//更新cardid
                safeReleaseDatabase(mySfTekDataHelper);

                dialog.dismiss();
                final View view = LayoutInflater.from(InventoryMessageActivity.this).inflate(R.layout.alertdialog3, null);
                final Dialog dg = new Dialog(InventoryMessageActivity.this, R.style.theme_dialog);
                final TextView AlertTitle = (TextView) view.findViewById(R.id.text_title);
                final Button btnConfirm = (Button) view.findViewById(R.id.btn_confirm);
                AlertTitle.setText(getResources().getString(R.string.DIALOG_READOK));
                dg.setContentView(view);
                dg.show();
                dg.setCancelable(false);
                btnConfirm.setOnClickListener(new View.OnClickListener() {


                    public void onClick(View v) {

                        dg.cancel();

                    }
                });


            } else if (BLETool.ACTION_GATT_DISCONNECTED.equals(action)) {
                // Losing the Bluetooth link closes this screen.
                finish();
            }
        }
    };

}
