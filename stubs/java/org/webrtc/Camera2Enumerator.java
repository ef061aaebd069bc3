// Stand-in for WebRTC (org.webrtc.Camera2Enumerator); the real library drives a native media engine that does
// not exist on this JVM.
package org.webrtc;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;

/** Lists the device's cameras through Camera2 and makes capturers for them. */
public class Camera2Enumerator {
    final CameraManager manager;

    public Camera2Enumerator(Context context) {
        manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
    }

    /** Camera ids; empty when the camera service cannot be reached. */
    public String[] getDeviceNames() {
        try {
            return manager.getCameraIdList();
        } catch (CameraAccessException e) {
            return new String[0];
        }
    }

    public boolean isFrontFacing(String deviceName) {
        try {
            Integer facing = manager.getCameraCharacteristics(deviceName).get(CameraCharacteristics.LENS_FACING);
            return facing != null && facing == CameraMetadata.LENS_FACING_FRONT;
        } catch (CameraAccessException e) {
            return false;
        }
    }

    public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        return new CameraVideoCapturer(this, deviceName);
    }
}
