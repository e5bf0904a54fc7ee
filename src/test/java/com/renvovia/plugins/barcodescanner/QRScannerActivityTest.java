/*
 * Drives QRScannerActivity under Robolectric through its three inputs: live camera frames, images
 * picked from the gallery, and buttons. It checks the result intent, the permission requests and
 * which screen parts the launch extras show. Camera tests grant CAMERA, create the preview surface
 * by hand and push a synthetic NV21 frame through ShadowCamera into the CameraSource's detector.
 * Gallery tests answer the picker with a content URI that PickedImageProvider resolves to a PNG in
 * the cache. Outcomes are read from the SCAN_RESULT and SCAN_RESULT_FORMAT extras together with
 * the result code.
 */
package com.renvovia.plugins.barcodescanner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.util.Base64;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.vision.CameraSource;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;

import kh.com.maybank2u.m2umobile.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class QRScannerActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void backCamera() {
        // CameraSource opens the first camera facing back and throws when there is none, so one is
        // registered before every test; the provider is registered here too because pick depends
        // on it.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        Robolectric.setupContentProvider(PickedImageProvider.class, PickedImageProvider.AUTHORITY);
    }

    private Intent scan() {
        return new Intent(app, QRScannerActivity.class).putExtra("formats", "QR_CODE");
    }

    private QRScannerActivity start(Intent intent) {
        // setup() takes the activity through create, start and resume, so any permission request
        // or picker launch made at startup has happened by the time it returns.
        return Robolectric.buildActivity(QRScannerActivity.class, intent).setup().get();
    }

    private QRScannerActivity startWithCamera(Intent intent) {
        // The grant comes before start, so the activity finds the permission already held and asks
        // for nothing.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        return start(intent);
    }

    /** Creates the preview surface, as the window would, and gives back the camera it started. */
    private Camera surfaceCreated(QRScannerActivity activity) throws Exception {
        // The fake holder never calls its callbacks on its own; invoking surfaceCreated on each
        // one is what makes the activity start its CameraSource.
        ShadowSurfaceView.FakeSurfaceHolder holder =
                shadowOf((SurfaceView) activity.findViewById(R.id.camera_view)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        // The camera is private to CameraSource, so the activity's static getCamera helper is
        // called by reflection on its cameraSource field.
        Field source = QRScannerActivity.class.getDeclaredField("cameraSource");
        source.setAccessible(true);
        Method getCamera = QRScannerActivity.class.getDeclaredMethod("getCamera", CameraSource.class);
        getCamera.setAccessible(true);
        return (Camera) getCamera.invoke(null, source.get(activity));
    }

    private static Bitmap qrImage(String... texts) throws Exception {
        // Each text becomes a 240-pixel square code placed side by side, black on white; two texts
        // give a 480 x 240 bitmap.
        int side = 240;
        Bitmap bitmap = Bitmap.createBitmap(side * texts.length, side, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        for (int i = 0; i < texts.length; i++) {
            BitMatrix modules = new QRCodeWriter().encode(texts[i], BarcodeFormat.QR_CODE, side, side);
            for (int y = 0; y < side; y++) {
                for (int x = 0; x < side; x++) {
                    if (modules.get(x, y)) bitmap.setPixel(i * side + x, y, Color.BLACK);
                }
            }
        }
        return bitmap;
    }

    private static byte[] previewFrame(Camera camera, String text) throws Exception {
        Camera.Size size = camera.getParameters().getPreviewSize();
        // NV21 holds width*height luma bytes followed by half as many interleaved chroma bytes; a
        // 640 x 480 preview gives 307200 + 153600 = 460800 bytes.
        byte[] nv21 = new byte[size.width * size.height * 3 / 2];
        // Luma 255 with neutral chroma 128 makes a white frame.
        Arrays.fill(nv21, 0, size.width * size.height, (byte) 255);
        Arrays.fill(nv21, size.width * size.height, nv21.length, (byte) 128);
        // The code fills the largest square in the top-left corner; luma rows are width bytes
        // long, so a dark module sets byte y*width + x to 0.
        int side = Math.min(size.width, size.height);
        BitMatrix modules = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
        for (int y = 0; y < side; y++) {
            for (int x = 0; x < side; x++) {
                if (modules.get(x, y)) nv21[y * size.width + x] = 0;
            }
        }
        return nv21;
    }

    private File png(Bitmap bitmap) throws Exception {
        // The fixed name means each call overwrites the previous image.
        File file = new File(app.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** Starts the screen, which opens the picker, and answers the picker with the image. */
    private QRScannerActivity pick(Intent intent, File image) {
        QRScannerActivity activity = start(intent);
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, picker.intent.getAction());
        // The reply is sent against the picker's own intent, so the activity sees the request code
        // it asked with.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().setData(PickedImageProvider.uriOf(image.getPath())));
        return activity;
    }

    private static void assertResult(Activity activity, String value, String format) {
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(value, shadowOf(activity).getResultIntent().getStringExtra("SCAN_RESULT"));
        assertEquals(format, shadowOf(activity).getResultIntent().getStringExtra("SCAN_RESULT_FORMAT"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cameraFrameAnswersItsCode() throws Exception {
        // invokePreviewCallback runs CameraSource's preview callback, which hands the frame to the
        // detector on the spot, so the result can be checked right away.
        QRScannerActivity activity = startWithCamera(scan());
        Camera camera = surfaceCreated(activity);
        shadowOf(camera).invokePreviewCallback(previewFrame(camera, "PAY-42"));
        assertResult(activity, "PAY-42", "QR_CODE");
    }

    @Test
    public void cameraPermissionAskedThenRefusedOrGranted() {
        QRScannerActivity activity = start(scan());
        // Without CAMERA granted, startup asks for it with request code 100.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(100, request.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.CAMERA}, request.requestedPermissions);

        // A denial shows a toast and registers no surface callback, so no camera starts.
        activity.onRequestPermissionsResult(100, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("Camera permission is required to use QRPAY feature", ShadowToast.getTextOfLatestToast());
        SurfaceView view = activity.findViewById(R.id.camera_view);
        assertTrue(shadowOf(view).getFakeSurfaceHolder().getCallbacks().isEmpty());

        // The grant has to be made in the application as well as reported in the callback; only
        // then does the activity register its surface callback.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        activity.onRequestPermissionsResult(100, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertFalse(shadowOf(view).getFakeSurfaceHolder().getCallbacks().isEmpty());
    }

    @Test
    public void galleryImageCodesJoinedAndScaledCopyWritten() throws Exception {
        // With READ_MEDIA_IMAGES already held and uploadQR set, the picker opens at startup
        // without a request 200.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        File image = png(qrImage("A-1", "B-2"));

        QRScannerActivity activity = pick(scan().putExtra("uploadQR", true), image);
        String joined = shadowOf(activity).getResultIntent().getStringExtra("SCAN_RESULT");
        // The order of the two codes is not fixed, and the default separator is "||".
        assertTrue(joined, joined.equals("A-1||B-2") || joined.equals("B-2||A-1"));
        assertNotNull(((ImageView) activity.findViewById(R.id.qr_image_id)).getDrawable());
        // The scaled copy keeps the aspect ratio: the 480 x 240 pick is written as 400 x 200.
        Bitmap copy = BitmapFactory.decodeFile(new File(activity.getExternalCacheDir(), "image.jpg").getPath());
        assertEquals(400, copy.getWidth());
        assertEquals(200, copy.getHeight());

        // A multipleQRSeperator extra replaces "||" between the codes.
        activity = pick(scan().putExtra("uploadQR", true).putExtra("multipleQRSeperator", " ; "), image);
        assertResult(activity, joined.replace("||", " ; "), "QR_CODE");
    }

    @Test
    public void galleryPickerBackedOutOrImageWithoutCode() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        QRScannerActivity activity = start(scan().putExtra("uploadQR", true));
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        // Backing out of the picker ends the screen with RESULT_CANCELED.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());

        Bitmap blank = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
        blank.eraseColor(Color.WHITE);
        // An image with no code still gives RESULT_OK and the QR_CODE format, but a null
        // SCAN_RESULT.
        assertResult(pick(scan().putExtra("uploadQR", true), png(blank)), null, "QR_CODE");
    }

    @Test
    public void storagePermissionAskedBeforeGalleryButtonOpensPicker() {
        // CAMERA is held but storage is not, so the gallery button asks for READ_MEDIA_IMAGES with
        // code 200 instead of opening the picker.
        QRScannerActivity activity = startWithCamera(scan().putExtra("showGalleryBtn", true));
        activity.findViewById(R.id.qr_from_gallery).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(200, request.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.READ_MEDIA_IMAGES}, request.requestedPermissions);
        assertFalse(Intent.ACTION_PICK.equals(shadowOf(activity).getNextStartedActivityForResult().intent.getAction()));

        activity.onRequestPermissionsResult(200, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("Storage permission is required to read QR image from gallery",
                ShadowToast.getTextOfLatestToast());

        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        activity.onRequestPermissionsResult(200, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(300, picker.requestCode);
        assertEquals("image/*", picker.intent.getType());
    }

    @Test
    public void closeLogoutAndReceiveAnswerSentinels() {
        // Each click finishes the screen, so every button gets a new activity, and it answers its
        // sentinel as both value and format.
        int[] buttons = {R.id.close_qrpay, R.id.logout_qrpay, R.id.qr_receive_button_id};
        String[] sentinels = {"QR_CLOSE", "QR_LOGOUT", "QR_RECEIVE"};
        for (int i = 0; i < buttons.length; i++) {
            QRScannerActivity activity = start(scan().putExtra("showLogoutBtn", true));
            activity.findViewById(buttons[i]).performClick();
            assertResult(activity, sentinels[i], sentinels[i]);
        }
    }

    @Test
    public void extrasShowOrHideTheScreenParts() {
        int[] parts = {R.id.scan_receive_layout, R.id.logo_layout, R.id.qrpay_support, R.id.qr_from_gallery,
                R.id.logout_qrpay, R.id.torch_button};
        // Every display extra is switched on, so each part must be visible and the header and
        // prompt texts must be shown as given.
        QRScannerActivity shown = startWithCamera(scan().putExtra("headerText", "Pay")
                .putExtra("PROMPT_MESSAGE", "Aim at the code").putExtra("showScanReceive", true)
                .putExtra("showBakongLogo", true).putExtra("showGalleryBtn", true)
                .putExtra("showLogoutBtn", true).putExtra("SHOW_TORCH_BUTTON", true));
        assertEquals("Pay", ((TextView) shown.findViewById(R.id.qrHeaderTitle)).getText().toString());
        assertEquals("Aim at the code", ((TextView) shown.findViewById(R.id.status_view)).getText().toString());
        for (int part : parts) {
            assertEquals(View.VISIBLE, shown.findViewById(part).getVisibility());
        }

        // Without the extras each part is GONE; here no camera permission is held either.
        QRScannerActivity hidden = start(scan());
        for (int part : parts) {
            assertEquals(View.GONE, hidden.findViewById(part).getVisibility());
        }
        // Without PROMPT_MESSAGE, the status line shows the default string resource.
        QRScannerActivity plain = startWithCamera(scan());
        assertEquals(app.getString(R.string.msg_default_status),
                ((TextView) plain.findViewById(R.id.status_view)).getText().toString());
    }

    @Test
    public void torchTapTogglesFlashAndIcon() throws Exception {
        // The flash feature is declared so that the torch button works.
        FeatureInfo flash = new FeatureInfo();
        flash.name = PackageManager.FEATURE_CAMERA_FLASH;
        shadowOf(app.getPackageManager()).addSystemAvailableFeature(flash);
        QRScannerActivity activity = startWithCamera(scan().putExtra("SHOW_TORCH_BUTTON", true));
        Camera camera = surfaceCreated(activity);
        ImageButton torch = activity.findViewById(R.id.torch_button);

        // The first tap turns the torch on, and the icon switches to the off image, which shows
        // what the next tap will do.
        torch.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        assertEquals(R.drawable.off, shadowOf(torch.getDrawable()).getCreatedFromResId());
        torch.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
        assertEquals(R.drawable.on, shadowOf(torch.getDrawable()).getCreatedFromResId());

        // With SCAN_CAMERA_ID 1 the torch button gets no click listener.
        QRScannerActivity front = startWithCamera(scan().putExtra("SHOW_TORCH_BUTTON", true)
                .putExtra("SCAN_CAMERA_ID", 1));
        assertFalse(front.findViewById(R.id.torch_button).hasOnClickListeners());
    }

    @Test
    public void publicHelpers() throws Exception {
        Bitmap code = qrImage("HELLO");
        assertEquals("HELLO", QRScannerActivity.scanQRImage(code));
        Bitmap blank = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        blank.eraseColor(Color.WHITE);
        // scanQRImage returns null, not an exception, for an image without a code.
        assertNull(QRScannerActivity.scanQRImage(blank));

        // bitmapToString gives Base64-encoded PNG bytes; decoding them keeps the size and the
        // readable code.
        byte[] png = Base64.decode(QRScannerActivity.bitmapToString(code), Base64.DEFAULT);
        Bitmap decoded = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertEquals(code.getWidth(), decoded.getWidth());
        assertEquals("HELLO", QRScannerActivity.scanQRImage(decoded));

        assertTrue(start(scan()).checkBarcodeDetector());
    }
}
