/*
 * Walks the user through five still photos for the code passed in the "code" extra, using a
 * camera2 preview on a TextureView and a JPEG ImageReader. onCreate checks the camera permission,
 * and initViews starts a background handler thread and listens for the texture.
 * onSurfaceTextureAvailable then creates the reader and opens camera "0", and createPreviewSession
 * builds a session over both surfaces. takePhoto captures into the reader, onImageAvailable keeps
 * and shows the bytes, and savePhoto writes them out and calls advanceStep. After the fifth save,
 * ConfirmActivity either ends the flow with RESULT_OK or causes the directory to be emptied and
 * the flow to restart at step 1. Errors are appended to a log file.
 */
package com.bralevex.phototaker;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.util.Size;
import android.util.SparseIntArray;
import android.view.Display;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import android.support.v7.app.AppCompatActivity;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

public class CameraActivity extends AppCompatActivity
        implements TextureView.SurfaceTextureListener, ImageReader.OnImageAvailableListener {
    static public final String TAG = CameraActivity.class.getSimpleName();
    /**
     * Maps Display.getRotation() values 0–3 (ROTATION_0 to ROTATION_270) to JPEG_ORIENTATION
     * degrees; for example, rotation 1 gives 0 and rotation 0 gives 90.
     */
    static private final SparseIntArray ORIENTATION_MAP = new SparseIntArray();

    static {
        ORIENTATION_MAP.append(0, 90);
        ORIENTATION_MAP.append(1, 0);
        ORIENTATION_MAP.append(2, 270);
        ORIENTATION_MAP.append(3, 180);
    }

    Button takePhotoButton;
    CaptureRequest.Builder previewRequestBuilder;
    CameraCaptureSession captureSession;
    Handler backgroundHandler;
    private HandlerThread backgroundThread;
    private TextureView textureView;
    private ImageReader imageReader;
    /**
     * Built at field initialisation with this activity, so it exists before any openCamera call
     * uses it.
     */
    private CameraDevice.StateCallback deviceStateCallback = new DeviceStateCallback(this);

    private View photoContainer;
    private ImageView imageView;
    private Button saveButton;
    private TextView tipView;
    /**
     * 1-based step counter used in the button label, in the tip text and in saved file names; 1 to
     * 5 are shooting steps, and reaching 6 opens the confirm screen.
     */
    private int stepIndex = 1;
    /**
     * JPEG bytes of the last capture; null means there is nothing to save, and savePhoto returns
     * early in that case.
     */
    private byte[] photoData;
    private String photoCode;

    /**
     * Stays null if the log file could not be opened; logError checks for this before writing.
     */
    private FileWriter logWriter;

    private CameraCaptureSession.StateCallback sessionStateCallback = new SessionStateCallback(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(LayoutIds.layout_camera_activity);

        // The code names both the photo directory and each file prefix, so it must not change
        // during the activity.
        photoCode = getIntent().getStringExtra("code");

        try {
            // The true flag opens in append mode, so entries from earlier sessions are kept.
            logWriter = new FileWriter("/sdcard/PhotoTaker/log.txt", true);
        } catch (IOException e) {
            e.printStackTrace();
            if (logWriter != null) {
                try {
                    logWriter.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
            logWriter = null;
        }

        // Without the permission the views and thread are never set up; onRequestPermissionsResult
        // recreates the activity on grant, so this check passes on the second onCreate.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 0);
        } else {
            initViews();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (logWriter != null) {
            try {
                logWriter.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            logWriter = null;
        }

        // quitSafely lets already-queued camera callbacks run, and join waits for them before the
        // handler references are cleared; if interrupted, the references stay set.
        if (backgroundThread != null) {
            backgroundThread.quitSafely();
            try {
                backgroundThread.join();
                backgroundThread = null;
                backgroundHandler = null;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onImageAvailable(ImageReader reader) {
        // Runs on the main looper, because of the Handler passed in onSurfaceTextureAvailable, so
        // touching views here is allowed.
        takePhotoButton.setVisibility(View.GONE);
        photoContainer.setVisibility(View.VISIBLE);
        saveButton.requestFocusFromTouch();

        // The reader holds at most one image, so this image must be closed before another capture
        // can be delivered.
        Image image = reader.acquireLatestImage();
        Log.i(TAG, "photo width = " + image.getWidth());
        Log.i(TAG, "photo height = " + image.getHeight());
        Log.i(TAG, "photo format = " + image.getFormat());
        // A JPEG Image has one plane holding the compressed file bytes; they are copied out
        // because the buffer is invalid after close().
        ByteBuffer buffer = image.getPlanes()[0].getBuffer();
        photoData = new byte[buffer.remaining()];
        buffer.get(photoData);

        // The bitmap is only a preview; savePhoto writes the raw photoData, not this bitmap.
        Bitmap bitmap = BitmapFactory.decodeByteArray(photoData, 0, photoData.length);
        imageView.setImageBitmap(bitmap);
        image.close();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // recreate() reruns onCreate, which now finds the permission granted and calls initViews.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            recreate();
        } else {
            Toast.makeText(this, "请赋予应用相机权限!", Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        Log.i(TAG, "[onSurfaceTextureAvailable]");

        // Fixed 1440x1080 JPEG output with maxImages 1, whatever sizes the loop below reports.
        imageReader = ImageReader.newInstance(1440, 1080, ImageFormat.JPEG, 1);
        imageReader.setOnImageAvailableListener(this, new Handler(getMainLooper()));

        CameraManager cameraManager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
        try {
            String cameraId = String.valueOf(0);
            CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraId);
            StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            // The supported sizes are only logged; they do not affect the reader size chosen
            // above.
            Size[] outputSizes = map.getOutputSizes(ImageFormat.JPEG);
            Log.i(TAG, "支持的分辨率：");
            for (Size size : outputSizes) {
                Log.i(TAG, String.format("%d x %d", size.getWidth(), size.getHeight()));
            }
            // Device state callbacks arrive on the background thread, not the main thread.
            cameraManager.openCamera(cameraId, deviceStateCallback, backgroundHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
            logError(e.toString());
        } catch (SecurityException e) {
            e.printStackTrace();
            logError(e.toString());
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        Log.i(TAG, "[onSurfaceTextureDestroyed]");
        // Closing the device through the session ends the capture session too; returning true lets
        // the TextureView release the SurfaceTexture.
        if (captureSession != null) {
            captureSession.getDevice().close();
        }
        imageReader.close();
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }

    /**
     * Clears any pending photo and shows the shutter button labelled with the current step, e.g.
     * "拍照3"; advanceStep and onActivityResult call it with a null view.
     */
    public void retakePhoto(View view) {
        photoData = null;
        photoContainer.setVisibility(View.GONE);
        takePhotoButton.setText("拍照" + stepIndex);
        takePhotoButton.setVisibility(View.VISIBLE);
        takePhotoButton.requestFocusFromTouch();
    }

    public void savePhoto(View view) {
        if (photoData == null) {
            return;
        }

        // FF D8 is the JPEG start-of-image marker; a mismatch is only logged and the bytes are
        // still written.
        if (photoData[0] != (byte) 0xFF || photoData[1] != (byte) 0xD8) {
            logError("invalid jpg format");
        }

        FileOutputStream outImage = null;
        try {
            // The path is the resolved directory followed by code-step.jpg; for example, code "A1"
            // at step 2 gives the directory string plus "A1-2.jpg".
            outImage = new FileOutputStream(
                    PhotoPathResolver.resolve(photoCode) + photoCode + "-" + stepIndex + ".jpg");
            outImage.write(photoData);
            // The step only advances after a successful write; on IOException stepIndex stays, so
            // the same step can be saved again.
            advanceStep();
            Toast.makeText(this, "保存照片成功", Toast.LENGTH_SHORT).show();
        } catch (IOException e) {
            e.printStackTrace();
            logError(e.toString());
        } finally {
            try {
                if (outImage != null) {
                    outImage.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Increments first, then chooses by the new value: 2 to 5 set the next tip and reset for
     * capture, 6 opens ConfirmActivity with the code, and any other value only resets.
     */
    private void advanceStep() {
        stepIndex++;
        switch (stepIndex) {
            case 2:
                tipView.setText("2. 造型图");
                retakePhoto(null);
                break;
            case 3:
                tipView.setText("3. 带尺子的图");
                retakePhoto(null);
                break;
            case 4:
                tipView.setText("4. 原图");
                retakePhoto(null);
                break;
            case 5:
                tipView.setText("5. 细节图");
                retakePhoto(null);
                break;
            case 6:
                Intent intent = new Intent(this, ConfirmActivity.class);
                intent.putExtra("code", photoCode);
                startActivityForResult(intent, 0);
                break;
            default:
                retakePhoto(null);
                break;
        }
    }

    public void takePhoto(View view) {
        try {
            // Relies on captureSession already being set; the request is built from that session's
            // device.
            CameraCaptureSession session = captureSession;
            CameraDevice camera = session.getDevice();
            CaptureRequest.Builder requestBuilder = camera.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            // Only the reader surface is targeted, so the still result reaches onImageAvailable
            // and not the preview.
            requestBuilder.addTarget(imageReader.getSurface());
            requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            requestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
            requestBuilder.set(CaptureRequest.JPEG_QUALITY, (byte) 100);
            Display display = getWindowManager().getDefaultDisplay();
            int rotation = display.getRotation();
            // The JPEG orientation follows the display rotation at press time, through
            // ORIENTATION_MAP.
            requestBuilder.set(CaptureRequest.JPEG_ORIENTATION, ORIENTATION_MAP.get(rotation));
            // No capture callback is passed; the outcome is observed only through the ImageReader.
            session.capture(requestBuilder.build(), null, backgroundHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
            logError(e.toString());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // RESULT_OK from ConfirmActivity is passed up to the caller. RESULT_CANCELED deletes every
        // file in the code's directory and returns to step 1. Other result codes change nothing.
        if (resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        } else if (resultCode == RESULT_CANCELED) {
            File photoDir = new File(PhotoPathResolver.resolve(photoCode));
            for (File file : photoDir.listFiles()) {
                file.delete();
            }

            stepIndex = 1;
            tipView.setText("1. 随意拍一张");
            retakePhoto(null);
        }
    }

    private void initViews() {
        // The thread and handler are created before the texture listener is set, so
        // backgroundHandler exists when onSurfaceTextureAvailable opens the camera.
        backgroundThread = new HandlerThread("CAMERA2");
        backgroundThread.start();
        backgroundHandler = new Handler(backgroundThread.getLooper());

        textureView = (TextureView) findViewById(ViewIds.texture_view);
        textureView.setSurfaceTextureListener(this);
        photoContainer = findViewById(ViewIds.photo_container);
        imageView = (ImageView) findViewById(ViewIds.image_view);

        takePhotoButton = (Button) findViewById(ViewIds.take_photo_button);
        takePhotoButton.postDelayed(new TakePhotoRunnable(this), 50);

        saveButton = (Button) findViewById(ViewIds.save_photo_button);

        tipView = (TextView) findViewById(ViewIds.tip);
        tipView.setText("1. 随意拍一张");
    }

    /**
     * Sizes the preview buffer to the view. The session must list both the preview and the reader
     * surfaces, because camera2 only accepts capture targets that were declared at session
     * creation. Failure to build the preview request is logged and rethrown to the caller.
     */
    void createPreviewSession(CameraDevice camera) throws CameraAccessException {
        SurfaceTexture surfaceTexture = textureView.getSurfaceTexture();
        surfaceTexture.setDefaultBufferSize(textureView.getWidth(), textureView.getHeight());
        Surface previewSurface = new Surface(surfaceTexture);

        try {
            previewRequestBuilder = camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
        } catch (CameraAccessException e) {
            e.printStackTrace();
            logError(e.toString());
            throw e;
        }
        previewRequestBuilder.addTarget(previewSurface);

        camera.createCaptureSession(Arrays.asList(previewSurface, imageReader.getSurface()), sessionStateCallback, backgroundHandler);
    }

    CameraCaptureSession.CaptureCallback captureCallback = new CaptureCallback(this);

    /**
     * Each line holds the local date-time, code, current step and message, e.g. "… : code = A1
     * index = 2 error = …"; nothing is written when logWriter is null.
     */
    private void logError(String error) {
        String text = String.format("%s : code = %s index = %d error = %s\n",
                SimpleDateFormat.getDateTimeInstance().format(new Date()), photoCode, stepIndex, error);
        try {
            if (logWriter != null) {
                logWriter.write(text);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
