/*
 * Stand-in for Google Play services' vision Frame (the Play services app is not on this host):
 * an image handed to a Detector, either a Bitmap or a camera preview buffer in NV21.
 */
package com.google.android.gms.vision;

import android.graphics.Bitmap;

public class Frame {
    public static final int ROTATION_0 = 0;
    public static final int ROTATION_90 = 1;
    public static final int ROTATION_180 = 2;
    public static final int ROTATION_270 = 3;

    private Bitmap bitmap;
    private byte[] nv21;
    private int width;
    private int height;

    private Frame() {
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    /** NV21 preview bytes from CameraSource, or null for a bitmap frame. */
    public byte[] getNv21() {
        return nv21;
    }

    public int getWidth() {
        return bitmap != null ? bitmap.getWidth() : width;
    }

    public int getHeight() {
        return bitmap != null ? bitmap.getHeight() : height;
    }

    public static class Builder {
        private final Frame frame = new Frame();

        public Builder setBitmap(Bitmap bitmap) {
            frame.bitmap = bitmap;
            return this;
        }

        Builder setNv21(byte[] data, int width, int height) {
            frame.nv21 = data;
            frame.width = width;
            frame.height = height;
            return this;
        }

        /**
         * One of the ROTATION_ constants; any other value is refused. The codes are found at any
         * orientation, so a valid rotation changes nothing.
         */
        public Builder setRotation(int rotation) {
            if (rotation < ROTATION_0 || rotation > ROTATION_270) {
                throw new IllegalArgumentException("Unsupported rotation: " + rotation);
            }
            return this;
        }

        public Frame build() {
            return frame;
        }
    }
}
