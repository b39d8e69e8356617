package com.bralevex.app.camera;

import android.graphics.Canvas;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.media.Image;
import android.os.Handler;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.reflect.Array;
import java.nio.ByteBuffer;

/**
 * The camera hardware behind Robolectric's camera2 shadows (ShadowCameraManager, ShadowCameraDeviceImpl,
 * ShadowCameraCaptureSessionImpl), which open a camera and a session but deliver no frames: here a
 * still capture delivers the scene in front of the lens, as the JPEG the test gives, to the
 * ImageReader the request targets. Use with
 * {@code @Config(shadows = {ShadowImageReader.class, Session.class, JpegImage.class})}:
 * ShadowImageReader (the legacy graphics mode's, chosen here in any mode) lets a frame be posted
 * to the reader's surface.
 */
public final class Camera2Hardware {
    /** What the lens sees: a JPEG. */
    static volatile byte[] scene;
    /** Whether a session runs the repeating (preview) request. */
    static volatile boolean previewRunning;
    private static volatile byte[] lastFrame;

    private Camera2Hardware() {}

    static void reset() {
        scene = null;
        lastFrame = null;
        previewRunning = false;
    }

    /** A capture session: the repeating request is the preview; a capture fills its targets with the scene. */
    @Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl", isInAndroidSdk = false)
    public static class Session extends ShadowCameraCaptureSessionImpl {
        @Override
        @Implementation
        protected int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback callback,
                                          Handler handler) {
            previewRunning = true;
            return 1;
        }

        @Override
        @Implementation
        protected int capture(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
            lastFrame = scene.clone();
            for (Surface target : request.getTargets()) {
                // posting a buffer to the reader's surface makes an image available to the reader
                Canvas canvas = target.lockCanvas(null);
                target.unlockCanvasAndPost(canvas);
            }
            return 1;
        }
    }

    /** An image of the reader: one plane holding the JPEG of the last capture. */
    @Implements(className = "android.media.ImageReader$SurfaceImage")
    public static class JpegImage extends ShadowImageReader.ShadowSurfaceImage {
        @RealObject
        Image image;

        @Implementation
        protected Object nativeCreatePlanes(int numPlanes, int format, long usage) {
            Class<?> planeClass = ReflectionHelpers.loadClass(image.getClass().getClassLoader(),
                    "android.media.ImageReader$SurfaceImage$SurfacePlane");
            Object plane = ReflectionHelpers.callConstructor(planeClass,
                    ClassParameter.from(image.getClass(), image),
                    ClassParameter.from(int.class, 0),
                    ClassParameter.from(int.class, 0),
                    ClassParameter.from(ByteBuffer.class, ByteBuffer.wrap(lastFrame)));
            Object planes = Array.newInstance(planeClass, 1);
            Array.set(planes, 0, plane);
            return planes;
        }
    }
}
