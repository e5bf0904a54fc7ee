/*
 * Stand-in for Google Play services' vision CameraSource (the Play services app is not on this
 * host): opens android.hardware.Camera, shows its preview on a SurfaceHolder and hands each
 * preview frame (NV21) to the detector, on the camera's callback thread.
 */
package com.google.android.gms.vision;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import java.io.IOException;

public class CameraSource {
    public static final int CAMERA_FACING_BACK = Camera.CameraInfo.CAMERA_FACING_BACK;

    private final Detector<?> detector;
    private int facing = CAMERA_FACING_BACK;
    private boolean autoFocus;
    private int requestedWidth;
    private int requestedHeight;
    private Camera camera;

    private CameraSource(Detector<?> detector) {
        this.detector = detector;
    }

    public synchronized CameraSource start(SurfaceHolder holder) throws IOException {
        if (camera != null) {
            return this;
        }
        Camera opened = openCamera();
        Camera.Parameters parameters = opened.getParameters();
        Camera.Size size = nearestPreviewSize(parameters);
        parameters.setPreviewSize(size.width, size.height);
        if (autoFocus && parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        }
        opened.setParameters(parameters);
        final int width = size.width;
        final int height = size.height;
        opened.setPreviewCallback(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera c) {
                // Each frame goes straight to the detector on the camera callback thread, with
                // only the NV21 bytes and size; the Play services CameraSource feeds the detector
                // on its own processing thread, skips frames while one is being processed and adds
                // an id, timestamp and rotation.
                detector.receiveFrame(new Frame.Builder().setNv21(data, width, height).build());
            }
        });
        opened.setPreviewDisplay(holder);
        opened.startPreview();
        camera = opened;
        return this;
    }

    private Camera openCamera() throws IOException {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
            Camera.getCameraInfo(id, info);
            if (info.facing == facing) {
                return Camera.open(id);
            }
        }
        throw new IOException("No camera facing " + facing);
    }

    private Camera.Size nearestPreviewSize(Camera.Parameters parameters) {
        Camera.Size best = parameters.getPreviewSize();
        int bestDiff = Integer.MAX_VALUE;
        for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
            int diff = Math.abs(size.width - requestedWidth) + Math.abs(size.height - requestedHeight);
            if (diff < bestDiff) {
                best = size;
                bestDiff = diff;
            }
        }
        return best;
    }

    public synchronized void stop() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    public void release() {
        stop();
    }

    public static class Builder {
        private final CameraSource source;

        public Builder(Context context, Detector<?> detector) {
            source = new CameraSource(detector);
        }

        public Builder setFacing(int facing) {
            source.facing = facing;
            return this;
        }

        public Builder setAutoFocusEnabled(boolean enabled) {
            source.autoFocus = enabled;
            return this;
        }

        public Builder setRequestedPreviewSize(int width, int height) {
            source.requestedWidth = width;
            source.requestedHeight = height;
            return this;
        }

        public CameraSource build() {
            return source;
        }
    }
}
