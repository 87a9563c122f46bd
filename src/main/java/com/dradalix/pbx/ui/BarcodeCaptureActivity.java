package com.dradalix.pbx.ui;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.dradalix.pbx.AppController;
import com.dradalix.pbx.R;
import com.dradalix.pbx.ui.util.ActivityHelper;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.HashMap;

/**
 * Scans camera preview frames for a QR code holding the login as JSON (sipUserName, sipPassword,
 * realm) and returns it as the HashMap extra "result". Frames without such a code are dropped and
 * scanning goes on. The camera is held only while the activity is resumed.
 */
public class BarcodeCaptureActivity extends Activity implements SurfaceHolder.Callback,
        Camera.PreviewCallback {
    private static final String TAG = "BarcodeCaptureActivity";

    /**
     * Null while paused. Frames arrive through its preview callback, on the main thread.
     */
    Camera camera;
    SurfaceView previewView;
    /**
     * True between surfaceCreated and surfaceDestroyed; the preview can start only then.
     */
    private boolean hasSurface = false;
    private final QRCodeReader qrCodeReader = new QRCodeReader();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_barcode_capture);

        previewView = (SurfaceView) findViewById(R.id.preview_view);
        previewView.getHolder().addCallback(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppController.getInstance().setCurrentActivity(this);

        camera = Camera.open();
        camera.setPreviewCallback(this);

        if (hasSurface) {
            startPreview(previewView.getHolder());
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        releaseCamera();
    }

    private void releaseCamera() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    private void startPreview(SurfaceHolder holder) {
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (IOException e) {
            Log.e(TAG, "Could not start the camera preview", e);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        hasSurface = true;
        if (camera != null) {
            startPreview(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        hasSurface = false;
    }

    /**
     * Frames are NV21, whose first width * height bytes are the luminance plane the decoder reads.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        Camera.Size size = camera.getParameters().getPreviewSize();
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
                0, 0, size.width, size.height, false);
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));

        String text;
        try {
            Result result = qrCodeReader.decode(bitmap);
            text = result.getText();
        } catch (ReaderException e) {
            // No code in this frame; keep scanning.
            return;
        } finally {
            qrCodeReader.reset();
        }

        HashMap<String, String> qrCodeDict = new HashMap<>();
        try {
            JSONObject json = new JSONObject(text);
            qrCodeDict.put("sipUserName", json.getString("sipUserName"));
            qrCodeDict.put("sipPassword", json.getString("sipPassword"));
            qrCodeDict.put("realm", json.getString("realm"));
        } catch (JSONException e) {
            Log.d(TAG, "QR code is not a login: " + text);
            return;
        }

        // No more frames once a login is found.
        camera.setPreviewCallback(null);

        Intent returnIntent = new Intent();
        returnIntent.putExtra("result", qrCodeDict);
        setResult(Activity.RESULT_OK, returnIntent);
        ActivityHelper.activityTransition = true;
        finish();
    }

    @Override
    public void onBackPressed() {
        setResult(Activity.RESULT_CANCELED);
        super.onBackPressed();
        ActivityHelper.activityTransition = true;
    }
}
