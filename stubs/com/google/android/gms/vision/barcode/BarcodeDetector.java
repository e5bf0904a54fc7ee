/*
 * Stand-in for Google Play services' vision BarcodeDetector (the Play services app is not on this
 * host): decodes every code of the asked formats in a frame with ZXing, in this process.
 */
package com.google.android.gms.vision.barcode;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class BarcodeDetector extends Detector<Barcode> {
    private final Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);

    private BarcodeDetector(int formats) {
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        if (formats != Barcode.ALL_FORMATS) {
            List<BarcodeFormat> possible = new ArrayList<>();
            if ((formats & Barcode.CODE_39) != 0) possible.add(BarcodeFormat.CODE_39);
            if ((formats & Barcode.DATA_MATRIX) != 0) possible.add(BarcodeFormat.DATA_MATRIX);
            if ((formats & Barcode.QR_CODE) != 0) possible.add(BarcodeFormat.QR_CODE);
            if ((formats & Barcode.PDF417) != 0) possible.add(BarcodeFormat.PDF_417);
            hints.put(DecodeHintType.POSSIBLE_FORMATS, possible);
        }
    }

    @Override
    public SparseArray<Barcode> detect(Frame frame) {
        int width = frame.getWidth();
        int height = frame.getHeight();
        LuminanceSource source;
        Bitmap bitmap = frame.getBitmap();
        if (bitmap != null) {
            int[] pixels = new int[width * height];
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
            source = new RGBLuminanceSource(width, height, pixels);
        } else {
            // NV21 starts with the full-size luminance plane.
            source = new PlanarYUVLuminanceSource(frame.getNv21(), width, height, 0, 0, width, height, false);
        }
        SparseArray<Barcode> barcodes = new SparseArray<>();
        try {
            Result[] results = new GenericMultipleBarcodeReader(new MultiFormatReader())
                    .decodeMultiple(new BinaryBitmap(new HybridBinarizer(source)), hints);
            for (int i = 0; i < results.length; i++) {
                // Each Barcode carries only the decoded text, unlike the one from Play services,
                // which also reports the format, corner points and bounding box.
                barcodes.append(i, new Barcode(results[i].getText()));
            }
        } catch (NotFoundException e) {
            // no code in this frame
        }
        return barcodes;
    }

    public static class Builder {
        private int formats = Barcode.ALL_FORMATS;

        /**
         * The context is ignored in this stub, unlike Play services, which uses it to load its
         * detector.
         */
        public Builder(Context context) {
        }

        public Builder setBarcodeFormats(int formats) {
            this.formats = formats;
            return this;
        }

        public BarcodeDetector build() {
            return new BarcodeDetector(formats);
        }
    }
}
