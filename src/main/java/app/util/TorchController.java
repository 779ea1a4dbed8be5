/*
 * Drives the camera flash as a torch, choosing at creation between the old Camera API before M and
 * CameraManager torch mode from M on. The final turnOn and turnOff wrap the subclass device
 * methods. Both subclasses report changes through notifyOn and notifyOff, which forward to the
 * Listener and arm or cancel an automatic turn-off backed by a partial wake lock. The handler
 * given to create receives the torch callbacks and the timeout runnable.
 */
package app.util;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;

public abstract class TorchController implements AppConstants {

    /**
     * Called on each state change the controller observes, including torch changes made outside it
     * when Camera2Torch is used.
     */
    public interface Listener {

        void onTorchOn();

        void onTorchOff();

    }

    private static class Camera2Torch extends TorchController {

        private final Context context;
        private final Handler handler;

        private CameraManager cameraManager;
        private String torchCameraId = null;
        private boolean fallbackUsed = false;
        private boolean torchOn = false;
        /**
         * Set by this class's own setTorchMode(true) call and cleared by the confirming callback.
         * This way only turn-ons this class requested arm the timeout.
         */
        private boolean expectingChange = false;

        private Camera2Torch(Handler handler, Context context, Listener listener) {
            super(handler, context, listener);

            this.context = context;
            this.handler = handler;

            findTorchCamera();
        }

        /**
         * Only a back-facing camera with a flash unit qualifies. Missing characteristics count as
         * no.
         */
        private static boolean hasFlash(CameraManager manager, String id) throws CameraAccessException {
            if (id == null) return false;

            CameraCharacteristics characteristics = manager.getCameraCharacteristics(id);

            Boolean flashAvailable = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
            Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);

            return flashAvailable != null && flashAvailable && facing != null && facing == CameraCharacteristics.LENS_FACING_BACK;
        }

        private void findTorchCamera() {
            if (cameraManager == null) {
                if ((cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE)) == null) {
                    return;
                }

                // Registered once per manager instance. The callback hears torch changes on every
                // camera, not just the chosen one.
                cameraManager.registerTorchCallback(new CameraManager.TorchCallback() {
                    @Override
                    public void onTorchModeChanged(String camId, boolean enabled) {
                        try {
                            // If no camera was chosen yet, the first camera seen switching on is
                            // adopted.
                            if (torchCameraId == null && enabled) {
                                torchCameraId = camId;
                            }
                            // Callbacks that repeat the cached state or come from another camera
                            // are ignored, so duplicates give no second notification.
                            if (torchOn != enabled && camId.equals(torchCameraId)) {
                                torchOn = enabled;
                                if (enabled) {
                                    // A turn-on by another app notifies the listener without
                                    // arming the timer, because expectingChange is false then.
                                    notifyOn(expectingChange);
                                } else {
                                    notifyOff();
                                }
                                expectingChange = false;
                            }
                        } catch (Throwable t) {
                            DebugLog.logThrowable(t);
                        }
                    }
                }, handler);
            }

            // Declared outside the try so the fallback below can still use the list if hasFlash
            // threw partway through.
            String[] ids = null;

            try {
                ids = cameraManager.getCameraIdList();

                for (String id : ids) {
                    if (id != null && hasFlash(cameraManager, id)) {
                        torchCameraId = id;
                        return;
                    }
                }
            } catch (NullPointerException e) {
                DebugLog.info(e.toString());
            } catch (Throwable t) {
                DebugLog.logThrowable(t);
            }

            // No camera qualified, so the first id is used. fallbackUsed lets a failed turn-on
            // discard this guess.
            if (ids != null && ids.length > 0) {
                torchCameraId = ids[0];
                fallbackUsed = true;
            }
        }

        @Override
        public boolean isOn() {
            return torchOn;
        }

        @Override
        protected void turnOffDevice() {
            if (torchCameraId == null) {
                // No torch camera found
                return;
            }

            try {
                expectingChange = false;
                cameraManager.setTorchMode(torchCameraId, false);
            } catch (Throwable ignored) {}
        }

        @Override
        protected boolean turnOnDevice() {
            if (torchCameraId == null) {
                findTorchCamera();
            }
            if (torchCameraId != null) {
                try {
                    expectingChange = true;
                    cameraManager.setTorchMode(torchCameraId, true);

                    // True only means the request was accepted. The listener hears about it later,
                    // from the callback.
                    return true;
                } catch (Throwable ignored) {
                    if (fallbackUsed) {
                        // Clearing the guess makes the next turnOn rescan through findTorchCamera.
                        torchCameraId = null;
                    }
                }
            }

            return false;
        }

    }

    private static class LegacyCameraTorch extends TorchController {

        private Camera camera = null;

        private LegacyCameraTorch(Handler handler, Context context, Listener listener) {
            super(handler, context, listener);
        }

        @Override
        public boolean isOn() {
            // Here "on" simply means the camera is held open.
            return camera != null;
        }

        @Override
        protected void turnOffDevice() {
            if (camera == null) {
                return;
            }

            try {
                Camera.Parameters parameters = camera.getParameters();
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                camera.setParameters(parameters);
                camera.stopPreview();

                notifyOff();
            } catch (Throwable t) {
                DebugLog.logThrowable(t);
            }

            // Released even if switching the flash off failed, so the camera is never left held.
            camera.release();
            camera = null;
        }

        @Override
        protected boolean turnOnDevice() {
            if (camera == null) {
                try {
                    camera = Camera.open();
                    Camera.Parameters parameters = camera.getParameters();
                    parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                    camera.setParameters(parameters);
                    // Preview needs a target, so an offscreen texture is supplied in place of a
                    // visible surface.
                    camera.setPreviewTexture(new SurfaceTexture(0));
                    camera.startPreview();

                    // Always arms the timer, since this API reports no outside changes to tell
                    // apart.
                    notifyOn(true);
                } catch (Throwable t) {
                    DebugLog.logThrowable(t);
                    if (camera != null) {
                        camera.release();
                        camera = null;
                    }

                    return false;
                }
            }

            return true;
        }

    }

    /**
     * Non-static so run() reaches the enclosing controller's turnOff.
     */
    private class TorchTimeout implements Runnable {

        protected final Handler handler;
        private final PowerManager.WakeLock wakeLock;

        TorchTimeout(Context context, Handler handler) {
            this.handler = handler;
            wakeLock = ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, APP_NAME + ":torch");
            // Not reference-counted, so one release drops the lock however many times arm
            // re-acquired it.
            wakeLock.setReferenceCounted(false);
        }

        // Turns the torch off automatically after 20 minutes.
        void arm() {
            try {
                handler.removeCallbacks(this);
                handler.postDelayed(this, 1200000L);

                // Acquired with the same timeout, so the lock also expires by itself if run never
                // executes.
                wakeLock.acquire(1200000L);
            } catch (Throwable t) {
                DebugLog.logThrowable(t);
            }
        }

        void cancel() {
            try {
                handler.removeCallbacks(this);
                wakeLock.release();
            } catch (Throwable t) {
                DebugLog.logThrowable(t);
            }
        }

        @Override
        public void run() {
            turnOff();
        }

    }

    public static TorchController create(Handler handler, Context context, Listener listener) {
        // Torch mode and torch callbacks in CameraManager need API 23, so older devices use the
        // legacy camera.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ? new LegacyCameraTorch(handler, context, listener) : new Camera2Torch(handler, context, listener);
    }

    private final TorchTimeout timeout;
    private final Listener listener;

    /**
     * The private constructor limits subclasses to the two nested ones.
     */
    private TorchController(Handler handler, Context context, Listener listener) {
        timeout = new TorchTimeout(context, handler);
        this.listener = listener;
    }

    public abstract boolean isOn();

    public final boolean turnOn() {
        if (isOn()) {
            // Already on: re-arming restarts the full timeout period instead of failing.
            timeout.arm();
            return true;
        }

        try {
            return turnOnDevice();
        } catch (Throwable t) {
            DebugLog.logThrowable(t);
            // turnOff releases any partly acquired device state when isOn already reports true,
            // and always cancels the timeout.
            turnOff();
            return false;
        }
    }

    protected abstract boolean turnOnDevice();

    public final void turnOff() {
        if (isOn()) {
            try {
                turnOffDevice();
            } catch (Throwable t) {
                DebugLog.logThrowable(t);
            }
        }

        // Runs even when isOn was already false, so a stale timer or wake lock is dropped.
        timeout.cancel();
    }

    protected abstract void turnOffDevice();

    void notifyOn(boolean timerNeeded) {
        if (timerNeeded) {
            timeout.arm();
        }

        if (listener != null) {
            listener.onTorchOn();
        }
    }

    void notifyOff() {
        timeout.cancel();

        if (listener != null) {
            listener.onTorchOff();
        }
    }

}
