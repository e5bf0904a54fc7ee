/*
 * Activity that returns a barcode value to its caller, read either live from the back camera
 * through the Play services Vision BarcodeDetector or from a gallery image the user picks.
 * onCreate reads intent extras that choose which controls show and which separator joins multiple
 * codes, then opens the gallery picker or starts camera setup once the CAMERA permission is
 * granted. Permission callbacks re-enter createCameraSource or pickImageFromGallery. A picked
 * image goes from onActivityResult to detectBarcode, which tries the Vision detector first and
 * falls back to ZXing in scanQRImage. Results go back as a bundle under SCAN_RESULT and
 * SCAN_RESULT_FORMAT, while the close, logout and receive buttons send fixed marker strings in
 * both keys.
 */
package com.renvovia.plugins.barcodescanner;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.util.Base64;
import android.util.Log;
import android.util.SparseArray;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Reader;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;

import kh.com.maybank2u.m2umobile.R;

/**
 * Scans QR codes from the camera or from a gallery image; multiple codes found
 * in one image are joined with a configurable separator.
 */
public class QRScannerActivity extends Activity {
    private static final String LOG_TAG = "examplebank";

    private SurfaceView cameraView;
    private ImageButton torchButton, backButton, logoutButton;
    private TextView statusView;
    /**
     * The three request codes must differ from each other, because onRequestPermissionsResult and
     * onActivityResult pick their branch by comparing against them.
     */
    private static final int CAMERA_PERMISSION_REQUEST_CODE = 100;
    private static final int READ_STORAGE_PERMISSION_REQUEST_CODE = 200;
    private static final int GALLERY_REQUEST_CODE = 300;
    /**
     * Created in createCameraSource only when the detector is operational, so it stays null on the
     * upload path and whenever the detector is not ready; onDestroy checks for that.
     */
    private CameraSource cameraSource;
    private BarcodeDetector barcodeDetector;
    private ImageButton receiveButton;
    private RelativeLayout layoutScanReceive;
    /**
     * Keys of the intent extras the caller sets; each boolean flag defaults to false when absent.
     */
    private static final String SHOW_SCAN_RECEIVE = "showScanReceive";
    private static final String SHOW_GALLERY_BUTTON = "showGalleryBtn";
    private static final String SHOW_LOGOUT_BUTTON = "showLogoutBtn";
    private static final String SHOW_BAKONG_LOGO = "showBakongLogo";
    private static final String QR_HEADER_TXT = "headerText";
    private TextView qrHeaderTitleTextView = null;
    private RelativeLayout bakongLogo;
    private TextView bakongLogoTitle;
    private Button qrFromGallery;
    private static final String FORMATS = "formats";
    private static final String UPLOAD_QR_BUTTON = "uploadQR";

    private static final String MULTIPLE_QR_SEPERATOR = "multipleQRSeperator";
    /**
     * Filled in onCreate and used only by barcodesToString to join several codes found in one
     * gallery image.
     */
    String qrSeperator="";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Clears full-screen mode so the status bar stays visible over the scanner layout.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_scan);
        Log.d(LOG_TAG, "onCreate QRPAY View.");

        cameraView = findViewById(R.id.camera_view);
        torchButton = findViewById(R.id.torch_button);
        statusView = findViewById(R.id.status_view);
        backButton = findViewById(R.id.close_qrpay);
        logoutButton = findViewById(R.id.logout_qrpay);


        // Closing reports RESULT_OK with the marker "QR_CLOSE" rather than RESULT_CANCELED, so the
        // caller has to inspect SCAN_RESULT to tell a close from a real scan.
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Log.d(LOG_TAG , "Capture Activity close Button");
                Intent resultIntent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putString("SCAN_RESULT", "QR_CLOSE");
                bundle.putString("SCAN_RESULT_FORMAT", "QR_CLOSE");
                resultIntent.putExtras(bundle);
                setResult(RESULT_OK, resultIntent);
                finish();
            }
        });


        // The handler is attached and the button shown only when the flag is true; otherwise the
        // logout button keeps the layout's own visibility and has no click handler.
        boolean isLogoutButton = getIntent().getBooleanExtra(SHOW_LOGOUT_BUTTON, false);
        Log.i(LOG_TAG, "isLogoutButton: " + isLogoutButton);
        if(isLogoutButton){
            logoutButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    Log.d(LOG_TAG, "Capture Activity Logout Button");
                    Intent resultIntent = new Intent();
                    Bundle bundle = new Bundle();
                    bundle.putString("SCAN_RESULT", "QR_LOGOUT");
                    bundle.putString("SCAN_RESULT_FORMAT", "QR_LOGOUT");
                    resultIntent.putExtras(bundle);
                    setResult(RESULT_OK, resultIntent);
                    finish();
                }
            });
            logoutButton.setVisibility(View.VISIBLE);
        }

        receiveButton = findViewById(R.id.qr_receive_button_id);

        qrHeaderTitleTextView = findViewById(R.id.qrHeaderTitle);
        String qrTitle = getIntent().getStringExtra(QR_HEADER_TXT);
        String terms = getIntent().getStringExtra("PROMPT_MESSAGE");
        Log.i(LOG_TAG, "QR Header Title : " + qrTitle);
        Log.i(LOG_TAG, "Scan Tips Msg: " + terms);
        // If loading the font throws, the remaining setText calls in this block are skipped, and
        // the exception is only printed.
        try {
            statusView.setTypeface(ResourcesCompat.getFont(this, R.font.lato_regular));
            statusView.setText(terms);
            qrHeaderTitleTextView.setTypeface(ResourcesCompat.getFont(this, R.font.lato_regular));
            qrHeaderTitleTextView.setText(qrTitle);
        } catch (Exception e) {
            e.printStackTrace();
        }
        //Show the receive layout only when requested by the caller.
        boolean isShowScanReceive = getIntent().getBooleanExtra(SHOW_SCAN_RECEIVE, false);
        layoutScanReceive = findViewById(R.id.scan_receive_layout);
        if (isShowScanReceive) {
            layoutScanReceive.setVisibility(View.VISIBLE);
        } else {
            layoutScanReceive.setVisibility(View.GONE);
        }

        //Show the Bakong logo only when requested by the caller.
        bakongLogo = findViewById(R.id.logo_layout);
        bakongLogoTitle = findViewById(R.id.qrpay_support);
        boolean isShowBakongLogo = getIntent().getBooleanExtra(SHOW_BAKONG_LOGO, false);
        if (isShowBakongLogo) {
            bakongLogo.setVisibility(View.VISIBLE);
            bakongLogoTitle.setVisibility(View.VISIBLE);
        } else {
            bakongLogo.setVisibility(View.GONE);
            bakongLogoTitle.setVisibility(View.GONE);
        }

        qrFromGallery = findViewById(R.id.qr_from_gallery);
        boolean isShowGalleryButton = getIntent().getBooleanExtra(SHOW_GALLERY_BUTTON, false);
        if (isShowGalleryButton) {
            qrFromGallery.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    pickImageFromGallery();
                }
            });
            qrFromGallery.setVisibility(View.VISIBLE);
        } else {
            qrFromGallery.setVisibility(View.GONE);
        }

        //Receive button onclick functionality
        receiveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent resultIntent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putString("SCAN_RESULT", "QR_RECEIVE");
                bundle.putString("SCAN_RESULT_FORMAT", "QR_RECEIVE");
                resultIntent.putExtras(bundle);
                setResult(RESULT_OK, resultIntent);
                finish();
            }
        });

        // A missing or empty extra falls back to "||", so two codes "A" and "B" become "A||B".
        qrSeperator = getIntent().getStringExtra(MULTIPLE_QR_SEPERATOR);
        if(qrSeperator == null || qrSeperator.length() == 0 ) {
            qrSeperator = "||";
        }

        // With uploadQR set, the camera is never created and the activity goes straight to the
        // gallery picker.
        boolean isUploadQRButton = getIntent().getBooleanExtra(UPLOAD_QR_BUTTON, false);
        Log.i(LOG_TAG, "isUploadQRButton: " + isUploadQRButton);
        if(isUploadQRButton){
            pickImageFromGallery();
        } else {
            // When the permission is missing, setup waits for onRequestPermissionsResult, which
            // calls createCameraSource on a grant.
            int rc = ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
            if (rc == PackageManager.PERMISSION_GRANTED) {
                createCameraSource();
            } else {
                requestCameraPermission();
            }
        }

    }


    /**
     * Builds a live detector for one barcode format and binds a CameraSource to the preview
     * surface. The camera starts only once the surface exists, and the processor ends the activity
     * on the first usable detection. Any exception during setup is logged and swallowed, leaving
     * the preview empty.
     */
    public void createCameraSource() {
        try {
            Log.i(LOG_TAG,"createCameraSource++++" );
            String barcodeTxt = getIntent().getStringExtra(FORMATS);
            Log.i(LOG_TAG , "Barcode Type : " + barcodeTxt);
            int format = Barcode.QR_CODE;
            // Only "CODE_39" changes the format; any other string keeps QR_CODE, so "EAN_13" still
            // scans QR codes.
            if (barcodeTxt.equals("QR_CODE")) {
                format = Barcode.QR_CODE;
            } else if(barcodeTxt.equals("CODE_39")) {
                format = Barcode.CODE_39;
            }

            barcodeDetector = new BarcodeDetector.Builder(this)
                    .setBarcodeFormats(format)
                    .build();

            // When the detector is not operational, no camera source is built and only a log line
            // records it.
            if (barcodeDetector.isOperational()) {
                Log.i(LOG_TAG,"createCameraSource isOperational true++++" );
                // Asks for the back camera with autofocus and a requested preview size of 1600 by
                // 1024.
                cameraSource = new CameraSource.Builder(this, barcodeDetector)
                        .setFacing(CameraSource.CAMERA_FACING_BACK)
                        .setAutoFocusEnabled(true)
                        .setRequestedPreviewSize(1600, 1024)
                        .build();

                // CameraSource.start needs a holder whose surface exists, so starting is deferred
                // to surfaceCreated instead of happening here.
                cameraView.getHolder().addCallback(new SurfaceHolder.Callback() {
                    @Override
                    public void surfaceCreated(SurfaceHolder holder) {
                        try {
                            // Rechecks the permission because the surface can be created after it
                            // was revoked; in that case it returns without starting, and the
                            // preview stays blank.
                            if (ActivityCompat.checkSelfPermission(QRScannerActivity.this, Manifest.permission.CAMERA)
                                    != PackageManager.PERMISSION_GRANTED) {
                                return;
                            }
                            cameraSource.start(cameraView.getHolder());
                        } catch (IOException ie) {
                            Log.e("CAMERA SOURCE", ie.getMessage());
                        }
                    }

                    @Override
                    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                    }

                    @Override
                    public void surfaceDestroyed(SurfaceHolder holder) { cameraSource.stop(); }
                });

                // The processor receives the detections for every processed frame.
                barcodeDetector.setProcessor(new Detector.Processor<Barcode>() {
                    @Override
                    public void release() {
                    }

                    @Override
                    public void receiveDetections(Detector.Detections<Barcode> detections) {
                        final SparseArray<Barcode> barcodes = detections.getDetectedItems();
                        // Uses only the item at index zero and ignores empty frames or items
                        // without a displayValue.
                        if (barcodes.size() != 0 && barcodes.valueAt(0) != null && barcodes.valueAt(0).displayValue != null ) {
                            // Only the first detection returns a result
                            if (!isBarCodeDetected) {
                                // The flag is set before finishing because frames keep arriving
                                // until the camera stops; without it, later frames would repeat
                                // setResult and finish.
                                isBarCodeDetected = true;
                                Intent resultIntent = new Intent();
                                Bundle bundle = new Bundle();
                                bundle.putString("SCAN_RESULT", barcodes.valueAt(0).displayValue);
                                // Echoes the requested FORMATS string, not the format of the code
                                // actually found.
                                bundle.putString("SCAN_RESULT_FORMAT", barcodeTxt);
                                resultIntent.putExtras(bundle);
                                Log.d(LOG_TAG , "receiveDetections++++++" + barcodes.valueAt(0).displayValue);
                                setResult(RESULT_OK, resultIntent);
                                finish();
                        }
                        }
                    }
                });

                // Sets the status text again: PROMPT_MESSAGE wins when present, otherwise the
                // default string resource is shown.
                String promptMsg = getIntent().getStringExtra("PROMPT_MESSAGE");
                if (promptMsg != null) {
                    statusView.setText(promptMsg);
                } else {
                    statusView.setText(R.string.msg_default_status);
                }
                // The torch button becomes visible when requested, but it gets a click handler
                // only if SCAN_CAMERA_ID is not 1 and the device lists the camera flash feature;
                // otherwise it stays visible and does nothing.
                boolean enableFlash = getIntent().getBooleanExtra("SHOW_TORCH_BUTTON", false);
                if (enableFlash) {
                    torchButton.setVisibility(View.VISIBLE);
                    if (getIntent().getIntExtra("SCAN_CAMERA_ID", -1) != 1) {
                        FeatureInfo[] features = this.getPackageManager().getSystemAvailableFeatures();

                        for (FeatureInfo f : features) {
                            if (PackageManager.FEATURE_CAMERA_FLASH.equalsIgnoreCase(f.name)) {
                                torchButton.setOnClickListener(new View.OnClickListener() {
                                    public void onClick(View v) {
                                        Log.d(LOG_TAG, "Flash onClick");
                                        flashOnOffButton();
                                    }
                                });

                                break;
                            }
                        }
                    }
                }
            } else {
                Log.i(LOG_TAG,"createCameraSource isOperational false++++" );
            }
        } catch (Exception e) {
            Log.w(LOG_TAG,"createCameraSource Exception++++" );
            e.printStackTrace();
        }
    }

    /**
     * The answer arrives in onRequestPermissionsResult under CAMERA_PERMISSION_REQUEST_CODE.
     */
    private void requestCameraPermission() {
        Log.w(LOG_TAG, "Camera permission is not granted. Requesting permission");
        final String[] permissions = new String[]{Manifest.permission.CAMERA};
        ActivityCompat.requestPermissions(this, permissions, CAMERA_PERMISSION_REQUEST_CODE);
    }


    /**
     * API levels up to S_V2 (32) ask for READ_EXTERNAL_STORAGE, and newer ones ask for
     * READ_MEDIA_IMAGES. This split must match the check in pickImageFromGallery, or a grant would
     * never satisfy it.
     */
    private void requestReadStoragePermission() {
        Log.w(LOG_TAG, "Read Storage permission is not granted. Requesting permission");
        final String[] permissions;
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2) {
             permissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
             Log.d("QR IMAGE < 32", "Read Storage permission");
        }else {
            permissions = new String[]{Manifest.permission.READ_MEDIA_IMAGES};
            Log.d("QR IMAGE > 32", "Read Storage permission");
        }
        ActivityCompat.requestPermissions(this, permissions, READ_STORAGE_PERMISSION_REQUEST_CODE);
        Log.d("QR IMAGE", "Read Storage permission");
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == CAMERA_PERMISSION_REQUEST_CODE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                createCameraSource();
            } else {
                Toast.makeText(this, "Camera permission is required to use QRPAY feature", Toast.LENGTH_LONG).show();
            }
        } else if(requestCode == READ_STORAGE_PERMISSION_REQUEST_CODE){
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                pickImageFromGallery();
            } else {
                Toast.makeText(this, "Storage permission is required to read QR image from gallery", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Tracks whether the torch is on; it flips only after the new parameters have been applied
     * without an exception.
     */
    boolean flashmode = false;
    private Camera camera = null;

    public boolean isBarCodeDetected = false;

    /**
     * Looks up the Camera on each click through getCamera. With flashmode false, the mode becomes
     * TORCH, the icon becomes R.drawable.off and flashmode becomes true; the next click sets OFF
     * and R.drawable.on. Without a camera instance the click does nothing.
     */
    private void flashOnOffButton() {
        camera = getCamera(cameraSource);
        if (camera != null) {
            try {
                Camera.Parameters param = camera.getParameters();
                param.setFlashMode(flashmode ? Camera.Parameters.FLASH_MODE_OFF : Camera.Parameters.FLASH_MODE_TORCH);
                camera.setParameters(param);
                int buttonImage = flashmode ? R.drawable.on : R.drawable.off;
                torchButton.setImageResource(buttonImage);
                flashmode = !flashmode;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // CameraSource does not expose its Camera, so read the field reflectively
    @Nullable
    private static Camera getCamera(@NonNull CameraSource cameraSource) {
        // Takes the first declared field of type Camera and returns its current value, or null
        // when no such field exists or reading it fails.
        Field[] declaredFields = CameraSource.class.getDeclaredFields();

        for (Field field : declaredFields) {
            if (field.getType() == Camera.class) {
                // The field is not public, so access must be enabled before field.get can read it.
                field.setAccessible(true);
                try {
                    return (Camera) field.get(cameraSource);
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
                break;
            }
        }
        return null;
    }

    /**
     * Without the storage permission, it requests it and returns, and a grant re-enters this
     * method from onRequestPermissionsResult. Otherwise it opens an ACTION_PICK chooser for
     * images, narrowed to JPEG and PNG through EXTRA_MIME_TYPES, and the result comes back in
     * onActivityResult with GALLERY_REQUEST_CODE.
     */
    private void pickImageFromGallery(){
        int storage_rc;
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2) {
            storage_rc = ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
        }else {
            storage_rc = ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_IMAGES);
        }
        if(storage_rc != PackageManager.PERMISSION_GRANTED){
            requestReadStoragePermission();
            return;
        }
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        String[] type = new String[] {"image/jpeg", "image/png"};
        intent.putExtra(Intent.EXTRA_MIME_TYPES, type);
        startActivityForResult(intent, GALLERY_REQUEST_CODE);


    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any non-OK result, for example when the user backs out of the picker, goes to
        // detectBarcode(null), which finishes with RESULT_CANCELED.
        if (resultCode == RESULT_OK) {
            Log.i(LOG_TAG , "QR onActivityResult RESULT_OK");
            if (requestCode == GALLERY_REQUEST_CODE) {
                Bitmap bm = null;
                try {
                    // Resolves the picked content URI to a file path through the MediaStore DATA
                    // column, then decodes the bitmap from that path.
                    Uri selectedImage = data.getData();
                    String[] filePathColumn = {MediaStore.Images.Media.DATA};

                    Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
                    String picturePath;
                    try {
                        cursor.moveToFirst();
                        int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                        picturePath = cursor.getString(columnIndex);
                    } finally {
                        cursor.close();
                    }
                    bm = BitmapFactory.decodeFile(picturePath);

                    // Scales with preserved aspect ratio into 400x300 for landscape or square
                    // images and 300x400 for portrait ones. For example, 4000x2000 uses min(0.1,
                    // 0.15) = 0.1 and becomes 400x200, while 1500x3000 uses min(0.2, 0.133) and
                    // becomes 200x400.
                    Matrix mx = new Matrix();
                    int SCREEN_WIDTH = 400;
                    int SCREEN_HEIGHT = 300;
                    Bitmap out;
                    if (bm.getWidth() >= bm.getHeight()) {
                        RectF rf1 = new RectF(0, 0,bm.getWidth(),bm.getHeight());
                        RectF rf2 = new RectF(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                        mx.setRectToRect(rf1, rf2, Matrix.ScaleToFit.CENTER);
                        out = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), mx, true);
                    } else {
                        RectF rf1 = new RectF(0, 0,bm.getWidth(),bm.getHeight());
                        RectF rf2 = new RectF(0, 0, SCREEN_HEIGHT, SCREEN_WIDTH);
                        mx.setRectToRect(rf1, rf2, Matrix.ScaleToFit.CENTER);
                        out = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), mx, true);
                    }
                    // The scaled copy overwrites image.jpg in the external cache directory on each
                    // pick, at JPEG quality 100.
                    final File file = new File(getExternalCacheDir(), "image.jpg");

                    try (FileOutputStream originalImageOutStream = new FileOutputStream(file)) {
                        out.compress(Bitmap.CompressFormat.JPEG, 100, originalImageOutStream);
                        originalImageOutStream.flush();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }catch (Exception e){
                    e.printStackTrace();
                }
                 Log.i(LOG_TAG , "QR DATA SIZE" + (bm != null ? bm.getRowBytes() : 0));
                // Passes the full-size decoded bitmap, not the scaled copy; bm is still null if
                // the path lookup or decoding failed, which leads to RESULT_CANCELED.
                detectBarcode(bm);
            }
        } else {
            Log.i(LOG_TAG , "QR onActivityResult Fail with resultCode:" + resultCode);
            detectBarcode(null);
        }
    }

    /**
     * PNG keeps the pixels lossless, and Base64.DEFAULT wraps the encoded text into lines.
     */
    public static String bitmapToString(Bitmap bitmap){
        ByteArrayOutputStream byteArrayBitmapStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayBitmapStream);
        byte[] b = byteArrayBitmapStream.toByteArray();
        return Base64.encodeToString(b, Base64.DEFAULT);
    }

    /**
     * Shows the image, runs a one-off Vision detector on it, and falls back to ZXing when that
     * yields nothing. It then finishes with the joined result, or with RESULT_CANCELED for a null
     * bitmap or any exception.
     */
    private void detectBarcode(final Bitmap bmp) {
        try {
            Log.i(LOG_TAG , "QR detectBarcode++++");
            if (bmp != null) {
                Log.i(LOG_TAG , "QR detectBarcode Image bitmap++++");
                ((ImageView)findViewById(R.id.qr_image_id)).setImageBitmap(bmp);
                String result = "";
                String barcodeTxt = getIntent().getStringExtra(FORMATS);
                Log.i(LOG_TAG , "Barcode Type : " + barcodeTxt);
                int format = Barcode.ALL_FORMATS;
                // Unlike the camera path, "QR_CODE" maps to ALL_FORMATS here; only "CODE_39"
                // restricts detection.
                if (barcodeTxt.equals("QR_CODE")) {
                    format = Barcode.ALL_FORMATS;
                } else if(barcodeTxt.equals("CODE_39")) {
                    format = Barcode.CODE_39;
                }
                    BarcodeDetector detector = new BarcodeDetector.Builder(this)
                            .setBarcodeFormats(format)
                            .build();

                    if (detector.isOperational()) {
                        // ROTATION_0 means the bitmap is scanned as stored, with no rotation
                        // applied.
                        Frame frame = new Frame.Builder().setBitmap(bmp).setRotation(Frame.ROTATION_0).build();
                        final SparseArray<Barcode> barcodes = detector.detect(frame);
                        Log.d(LOG_TAG , "receivedDetections from Image++++++" );
                        Log.d(LOG_TAG , "QR detectBarcode barcodes.size()++++++" + barcodes.size());

                        if (barcodes.size() != 0) {
                            result = barcodesToString(barcodes);
                        }
                    } else {
                        Log.i(LOG_TAG , "Could not set up the detector!++++");
                    }
                    // Releases the detector built for this single image.
                    if (detector != null) detector.release();
                Log.i(LOG_TAG, "QR SCAN :: " + result);
                // Covers both a non-operational detector and an image where nothing was found.
                // scanQRImage may return null, in which case SCAN_RESULT is null.
                if(result == null || result.isEmpty()){
                    result = QRScannerActivity.scanQRImage(bmp);
                    Log.i(LOG_TAG, "QR SCAN2 :: " + result);
                }
                Intent resultIntent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putString("SCAN_RESULT", result);
                bundle.putString("SCAN_RESULT_FORMAT", barcodeTxt);
                resultIntent.putExtras(bundle);
                setResult(RESULT_OK, resultIntent);
                finish();
            } else {
                Log.i(LOG_TAG , "QR detectBarcode Image null++++");
                setResult(RESULT_CANCELED, null);
                finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
            setResult(RESULT_CANCELED, null);
            finish();
        }
    }

    /**
     * Copies the ARGB pixels into an int array of width times height entries (a 400x300 image
     * needs 120000 ints). RGBLuminanceSource turns them into luminance, HybridBinarizer thresholds
     * the image in local blocks, and MultiFormatReader decodes a single code. It returns that
     * code's text, or null when decoding throws.
     */
    public static String scanQRImage(Bitmap bMap) {
        String contents = null;
        int[] intArray = new int[bMap.getWidth()*bMap.getHeight()];
        //copy pixel data from the Bitmap into the 'intArray' array
        bMap.getPixels(intArray, 0, bMap.getWidth(), 0, 0, bMap.getWidth(), bMap.getHeight());
        LuminanceSource source = new RGBLuminanceSource(bMap.getWidth(), bMap.getHeight(), intArray);
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
        Reader reader = new MultiFormatReader();
        try {
            Result result = reader.decode(bitmap);
            contents = result.getText();
        }
        catch (Exception e) {
            Log.e("QrTest", "Error decoding barcode", e);
        }
        return contents;
    }

    /**
     * Joins each item's rawValue, unlike the camera path, which uses displayValue. Items follow
     * the array's key order, with qrSeperator only between them, so "A", "B" and "C" give
     * "A||B||C" by default. A null array gives an empty string.
     */
    private String barcodesToString(SparseArray<Barcode> barcodes) {
        StringBuilder concatenatedQRCodes = new StringBuilder();

        if (barcodes != null) {
            for (int index = 0; index < barcodes.size(); index++) {

                if (index != 0) {
                    concatenatedQRCodes.append(qrSeperator);
                }

                Barcode item = barcodes.get(barcodes.keyAt(index));
                Log.i(LOG_TAG , "QRCode: " + item.rawValue);

                concatenatedQRCodes.append(item.rawValue);
            }
        }
        return concatenatedQRCodes.toString();
    }

    /**
     * Builds a DATA_MATRIX or PDF417 detector only to ask whether it is operational, and reports
     * that as a boolean.
     */
    public boolean checkBarcodeDetector() {
        BarcodeDetector barcodeDetector =  new BarcodeDetector.Builder(this)
                .setBarcodeFormats(Barcode.DATA_MATRIX|Barcode.PDF417).build();
        if (barcodeDetector != null && barcodeDetector.isOperational()) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (cameraSource != null)
            cameraSource.release();
        if (barcodeDetector != null)
            barcodeDetector.release();
    }
}
