package info.pellerix.sin_rnp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.graphics.Rect;
import android.hardware.Camera;
import android.location.LocationManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.Result;
import com.google.zxing.common.BitMatrix;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import me.dm7.barcodescanner.zxing.ZXingScannerView;
import registry.RegistryServer;

/** What the screens' tests share: the server, the camera, scanned codes and dialogs. */
class Screens {

    static void startServer() throws Exception {
        RegistryServer.start();
    }

    /** A back camera like a phone's, mounted at 90 degrees; the scanner opens it on resume. */
    /** The user has granted what the app asks for. */
    static void grantPermissions() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    static void addCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
    }

    /** Idles the main looper, letting the app's own threads run, until the condition holds. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1500 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Calls the page's bridge as a WebView does, on a thread of its own, then lets the UI run. */
    static void fromBridge(Runnable call) throws InterruptedException {
        Thread bridge = new Thread(call);
        bridge.start();
        bridge.join();
        ShadowLooper.idleMainLooper();
    }

    /** The screen's timer keeps asking for the location; once the screen is gone nothing asks. */
    static void assertLocationStopsWith(ActivityController<? extends Activity> screen) throws InterruptedException {
        LocationManager locations = (LocationManager) screen.get().getSystemService(Activity.LOCATION_SERVICE);
        await(() -> !shadowOf(locations).getLocationUpdateListeners().isEmpty());
        screen.pause().stop().destroy();
        Thread.sleep(1000);
        assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
    }

    static Result result(String text, BarcodeFormat format) {
        return new Result(text, null, null, format);
    }

    /**
     * Shows the code to the camera: a 640x480 NV21 frame whose luminance holds the code inside the
     * scanner's framing box, turned as the camera sees it in portrait.
     */
    static void showToCamera(ZXingScannerView scanner, String text, BarcodeFormat format) throws Exception {
        await(() -> scanner.getChildCount() > 0);
        Camera camera = Camera.open(0);
        int width = 640, height = 480;
        // the size the scanner's framing box was worked out for; a resumed preview may pick another
        Camera.Parameters parameters = camera.getParameters();
        parameters.setPreviewSize(width, height);
        camera.setParameters(parameters);
        Rect box = scanner.getFramingRectInPreview(height, width);
        BitMatrix code = new MultiFormatWriter().encode(text, format, box.width() * 3 / 4, box.height() * 3 / 4);
        byte[] frame = new byte[width * height * 3 / 2];
        Arrays.fill(frame, (byte) 255);
        Arrays.fill(frame, width * height, frame.length, (byte) 128);
        int left = box.left + (box.width() - code.getWidth()) / 2, top = box.top + (box.height() - code.getHeight()) / 2;
        for (int row = 0; row < code.getHeight(); row++) {
            for (int col = 0; col < code.getWidth(); col++) {
                if (code.get(col, row)) {
                    // the scanner turns the frame clockwise: its pixel (c, r) comes from (r, height - 1 - c)
                    frame[(top + row) + (height - 1 - (left + col)) * width] = 0;
                }
            }
        }
        scanner.onPreviewFrame(frame, camera);
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static String dialogText() {
        TextView message = dialog().findViewById(android.R.id.message);
        return message.getText().toString();
    }
}
