/*
 * Runs QRScannerActivity on the image file named by the image system property and prints the
 * result code and both result extras. The formats default to QR_CODE, and a separator between
 * several codes is optional. READ_MEDIA_IMAGES is granted first, so the activity opens the picker
 * at startup. PickedImageProvider then answers the picker with the file's absolute path.
 */
package com.renvovia.plugins.barcodescanner;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * Start: scans an image file as an app would, with the gallery answering the picker.
 * mvn -B test -Dtest=ScanExample -Dimage=FILE [-Dformats=QR_CODE] [-Dseparator=SEP]
 */
@RunWith(RobolectricTestRunner.class)
public class ScanExample {
    @Test
    public void scanImageFile() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        Robolectric.setupContentProvider(PickedImageProvider.class, PickedImageProvider.AUTHORITY);
        Intent intent = new Intent(app, QRScannerActivity.class).putExtra("uploadQR", true)
                .putExtra("formats", System.getProperty("formats", "QR_CODE"));
        // The extra is only set when a separator is given, so the activity's own default applies
        // otherwise.
        if (System.getProperty("separator") != null) {
            intent.putExtra("multipleQRSeperator", System.getProperty("separator"));
        }
        QRScannerActivity activity = Robolectric.buildActivity(QRScannerActivity.class, intent).setup().get();

        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        // The path is made absolute because the provider hands the URI path back as the image
        // location, which must name the file whatever the working directory.
        String path = new File(System.getProperty("image")).getAbsolutePath();
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().setData(PickedImageProvider.uriOf(path)));

        // getResultIntent is null when no result intent was set, so the checks below print null
        // for each extra instead of throwing.
        Intent result = shadowOf(activity).getResultIntent();
        System.out.println("result code: "
                + (shadowOf(activity).getResultCode() == Activity.RESULT_OK ? "RESULT_OK" : "RESULT_CANCELED"));
        System.out.println("SCAN_RESULT: " + (result == null ? null : result.getStringExtra("SCAN_RESULT")));
        System.out.println("SCAN_RESULT_FORMAT: "
                + (result == null ? null : result.getStringExtra("SCAN_RESULT_FORMAT")));
    }
}
