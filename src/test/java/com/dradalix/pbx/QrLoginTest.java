/*
 * Tests login by QR code: the login screen starts BarcodeCaptureActivity for a result. Preview
 * frames are fed straight to its camera until one holds a code, the decoded map goes back to the
 * login screen, and the user ends up registered. The camera is read from the private field
 * "camera" by reflection so the shadow can deliver frames.
 */
package com.dradalix.pbx;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.widget.TextView;

import com.dradalix.pbx.ui.BarcodeCaptureActivity;
import com.dradalix.pbx.ui.LoginActivity;
import com.dradalix.pbx.ui.MainActivity;
import com.dradalix.pbx.ui.util.ActivityHelper;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.pjsip.pjsua2.FarEnd;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 3: log in by scanning a QR code. */
public class QrLoginTest extends AppTestBase {

    @Test
    public void aScannedCodeFillsTheFormAndSignsIn() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.qr_code_button).performClick();
        ShadowActivity.IntentForResult scan = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(BarcodeCaptureActivity.class.getName(), scan.intent.getComponent().getClassName());
        // The scan must be started with LoginActivity.QR_CODE_REQUEST so the result can be handed
        // back under the same request.
        assertEquals(LoginActivity.QR_CODE_REQUEST, scan.requestCode);

        BarcodeCaptureActivity capture = Robolectric.buildActivity(BarcodeCaptureActivity.class, scan.intent).setup().get();
        Field field = BarcodeCaptureActivity.class.getDeclaredField("camera");
        field.setAccessible(true);
        ShadowCamera camera = shadowOf((Camera) field.get(capture));
        // 640x480 NV21 preview frames: a blank one, then one with the code on its luminance plane.
        byte[] frame = new byte[640 * 480 * 3 / 2];
        // Every byte is the same light gray, so the first frame holds no code and the capture
        // screen must stay open.
        Arrays.fill(frame, (byte) 220);
        camera.invokePreviewCallback(frame);
        assertFalse(capture.isFinishing());

        BitMatrix code = new QRCodeWriter().encode("{\"sipUserName\":\"dave-mobile\",\"sipPassword\":\"dave-secret\","
                + "\"realm\":\"acme.pbx.test\"}", BarcodeFormat.QR_CODE, 400, 400);
        for (int y = 0; y < 400; y++) {
            for (int x = 0; x < 400; x++) {
                // Draws the 400x400 code at column 120, row 40, dark for set modules. The last
                // index, 439*640 + 519 = 281479, stays inside the 307200-byte luminance plane.
                frame[(y + 40) * 640 + x + 120] = code.get(x, y) ? 0 : (byte) 220;
            }
        }
        camera.invokePreviewCallback(frame);
        assertTrue(capture.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());
        Intent result = shadowOf(capture).getResultIntent();
        HashMap<String, String> expected = new HashMap<>();
        expected.put("sipUserName", "dave-mobile");
        expected.put("sipPassword", "dave-secret");
        expected.put("realm", "acme.pbx.test");
        // The result extra is a map of exactly the three fields encoded in the code.
        assertEquals(expected, result.getSerializableExtra("result"));

        // The scan result is handed back to the login screen by hand. The realm fills the company
        // field, and sign-in then stores the user, opens the main screen and registers.
        shadowOf(login).receiveResult(scan.intent, Activity.RESULT_OK, result);
        assertEquals("acme.pbx.test", ((TextView) login.findViewById(R.id.company)).getText().toString());
        waitFor(() -> "dave-mobile".equals(ActivityHelper.getUserName()));
        follow(MainActivity.class);
        assertTrue(FarEnd.isRegistered("dave-mobile"));
    }
}
