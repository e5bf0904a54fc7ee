/*
 * Stand-in for Google Play services' vision Barcode (the Play services app is not on this host):
 * one decoded code, and the format bits that BarcodeDetector.Builder takes.
 */
package com.google.android.gms.vision.barcode;

public class Barcode {
    /** Every format the detector knows. */
    public static final int ALL_FORMATS = 0;
    public static final int CODE_39 = 2;
    public static final int DATA_MATRIX = 16;
    public static final int QR_CODE = 256;
    public static final int PDF417 = 2048;

    /** The code's content as it was encoded. */
    public String rawValue;
    /** The content for display; for the formats above, the decoded text as well. */
    public String displayValue;

    public Barcode(String text) {
        rawValue = text;
        displayValue = text;
    }
}
