// Stand-in for WebRTC (org.webrtc.CameraVideoCapturer); the real library drives a native media engine that does
// not exist on this JVM.
package org.webrtc;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraDevice;
import android.os.Handler;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

/**
 * A camera capturer: opens and closes its camera through Camera2 on the SurfaceTextureHelper's
 * thread and tells the video source when capture starts or stops. No capture session runs, so no
 * frames are produced and the requested format is not used.
 */
public class CameraVideoCapturer {
    /** Camera events; the app passes none, so there is nothing to report to. */
    public interface CameraEventsHandler {
    }

    /** Outcome of {@link #switchCamera}. */
    public interface CameraSwitchHandler {
        void onCameraSwitchDone(boolean isFrontCamera);
        void onCameraSwitchError(String errorDescription);
    }

    private final Camera2Enumerator enumerator;
    // The fields below are used only on the capture thread.
    private String deviceName;
    private Handler handler;
    private CapturerObserver observer;
    private CameraDevice camera;
    private boolean capturing;
    private boolean switching;
    private CameraSwitchHandler switchHandler;

    CameraVideoCapturer(Camera2Enumerator enumerator, String deviceName) {
        this.enumerator = enumerator;
        this.deviceName = deviceName;
    }

    public void initialize(SurfaceTextureHelper helper, Context context, CapturerObserver observer) {
        this.handler = helper.handler;
        this.observer = observer;
    }

    public void startCapture(int width, int height, int framerate) {
        handler.post(() -> {
            if (capturing) return;
            capturing = true;
            open();
        });
    }

    /** Blocks until the camera is closed. */
    public void stopCapture() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        handler.post(() -> {
            closeCamera();
            if (capturing) {
                capturing = false;
                observer.onCapturerStopped();
            }
            done.countDown();
        });
        done.await();
    }

    /** Moves to the next camera in the enumerator's list, reopening it if capture is running. */
    public void switchCamera(CameraSwitchHandler switchHandler) {
        handler.post(() -> {
            String[] names = enumerator.getDeviceNames();
            String error = names.length < 2 ? "No camera to switch to."
                    : !capturing ? "switchCamera: camera is not running."
                    : switching ? "Camera switch already in progress." : null;
            if (error != null) {
                if (switchHandler != null) switchHandler.onCameraSwitchError(error);
                return;
            }
            switching = true;
            this.switchHandler = switchHandler;
            deviceName = names[(Arrays.asList(names).indexOf(deviceName) + 1) % names.length];
            closeCamera();
            open();
        });
    }

    /** Nothing is held once stopCapture has closed the camera. */
    public void dispose() {
    }

    private void open() {
        try {
            enumerator.manager.openCamera(deviceName, new CameraDevice.StateCallback() {
                @Override
                public void onOpened(CameraDevice device) {
                    // Stopped or switched away while this camera was opening.
                    if (!capturing || !device.getId().equals(deviceName)) {
                        device.close();
                        return;
                    }
                    camera = device;
                    if (!switching) {
                        observer.onCapturerStarted(true);
                    } else {
                        switching = false;
                        if (switchHandler != null) switchHandler.onCameraSwitchDone(enumerator.isFrontFacing(deviceName));
                    }
                }

                @Override
                public void onDisconnected(CameraDevice device) {
                    device.close();
                    if (camera == device) camera = null;
                }

                @Override
                public void onError(CameraDevice device, int error) {
                    device.close();
                    if (camera == device) camera = null;
                    failed("Camera device error " + error);
                }
            }, handler);
        } catch (CameraAccessException | SecurityException | IllegalArgumentException e) {
            failed(e.getMessage());
        }
    }

    private void failed(String message) {
        if (switching) {
            switching = false;
            if (switchHandler != null) switchHandler.onCameraSwitchError(message);
        } else {
            capturing = false;
            observer.onCapturerStarted(false);
        }
    }

    private void closeCamera() {
        if (camera != null) camera.close();
        camera = null;
    }
}
