package com.pelvalin.integratech;

import static org.junit.Assert.assertTrue;

import android.hardware.Camera;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.pelvalin.integratech.fragment.ScanFragment;
import com.pelvalin.integratech.host.HomeStart;
import com.pelvalin.integratech.host.Host;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

/**
 * The QR scanner of the started app against the stand-ins of this machine (stubs/start.sh), with Robolectric's
 * camera standing in for the device's.
 */
public class ScanTest extends AppTest {

    @Test
    public void aScannedCodeNamingAViewOpensIt() throws Exception {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        try {
            Home home = HomeStart.signIn("anna@home.test", "anna-pass");
            Shadows.shadowOf(home).clickMenuItem(R.id.overflow_menu_scan);
            ShadowLooper.idleMainLooper();
            ScanFragment scan = (ScanFragment) FragmentStateManager.getInstance().getCurrentFragment();
            ZXingScannerView scanner = (ZXingScannerView) scan.getView();
            // Its camera starts on a thread of its own.
            Host.runUntil(() -> false, 500);

            // The camera sees a code that holds the id of the "Security" view.
            Camera camera = Camera.open(0);
            Camera.Size size = camera.getParameters().getPreviewSize();
            // The scanner reads the part of the frame inside the square that it shows.
            android.graphics.Rect framed = scanner.getFramingRectInPreview(size.width, size.height);
            scanner.onPreviewFrame(frame(size.width, size.height, framed.centerX(), framed.centerY(),
                    Math.min(framed.width(), framed.height()) * 3 / 4, "3"), camera);
            assertTrue(Host.runUntil(() -> home.adapterCard != null && home.adapterCard.getBundles().size() == 5
                    && FragmentStateManager.getInstance().isState(FragmentStateManager.FragmentState.HOME), 20000));
        } finally {
            Host.stopServices();
        }
    }

    /**
     * A preview frame (NV21) of a white scene with the QR code of the text, of the given side, centred at (x, y).
     */
    private static byte[] frame(int width, int height, int x0, int y0, int side, String text) throws Exception {
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
        byte[] frame = new byte[width * height * 3 / 2];
        Arrays.fill(frame, (byte) 128);
        Arrays.fill(frame, 0, width * height, (byte) 235);
        int left = x0 - side / 2;
        int top = y0 - side / 2;
        for (int y = 0; y < side; y++) {
            for (int x = 0; x < side; x++) {
                if (code.get(x, y)) {
                    frame[(top + y) * width + left + x] = 16;
                }
            }
        }
        return frame;
    }
}
