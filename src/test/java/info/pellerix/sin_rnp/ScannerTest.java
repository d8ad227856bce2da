/*
 * Checks what the two scanner activities, lector_qr and qr_dni, have in common, running each check
 * on both in turn. Both ask about the flash and switch it with a long press. Both show an error
 * dialog for a code under an unknown accion. Both hold a wake lock only while resumed and stop
 * asking for the location once they close. Both handle the permission result themselves. setUp
 * registers the back camera they open, and a change to one screen's behaviour has to be matched in
 * the other for these tests to pass.
 */
package info.pellerix.sin_rnp;

import static info.pellerix.sin_rnp.Screens.await;
import static info.pellerix.sin_rnp.Screens.dialog;
import static info.pellerix.sin_rnp.Screens.dialogText;
import static info.pellerix.sin_rnp.Screens.result;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.PowerManager;

import com.google.zxing.BarcodeFormat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

/** The controls of the scanner screens lector_qr and qr_dni. */
@RunWith(RobolectricTestRunner.class)
public class ScannerTest {

    @Before
    public void setUp() {
        Screens.addCamera();
    }

    /** Waits for the camera and gives it a flash, as a phone's back camera has. */
    static void awaitCameraWithFlash(ZXingScannerView scanner) throws Exception {
        // The scanner view gains its preview child only after it has opened the camera, so before
        // then there is no camera whose flash modes could be set.
        await(() -> scanner.getChildCount() > 0);
        Camera camera = Camera.open(0);
        Camera.Parameters parameters = camera.getParameters();
        // Flash modes are offered on camera 0 with the flash starting off, so the screen's flash
        // prompt has a flash to switch on.
        shadowOf(parameters).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH);
        parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        camera.setParameters(parameters);
    }

    /**
     * Answers the latest dialog, the flash prompt here, and idles so its click handler runs.
     */
    static void answerFlash(int button) {
        dialog().getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void flashAnswerAndLongPressToggle() throws Exception {
        lector_qr reader = Robolectric.buildActivity(lector_qr.class, new Intent().putExtra("accion", 1)).setup().get();
        awaitCameraWithFlash(reader.scanner);
        // In lector_qr the positive answer turns the flash on, and a long click then turns it off
        // again.
        answerFlash(DialogInterface.BUTTON_POSITIVE);
        assertTrue(reader.scanner.getFlash());
        reader.scanner.performLongClick();
        assertFalse(reader.scanner.getFlash());

        qr_dni dni = Robolectric.buildActivity(qr_dni.class).setup().get();
        awaitCameraWithFlash(dni.scanner);
        // In qr_dni the negative answer leaves the flash off and the long click turns it on, so
        // the long press inverts whatever state the prompt left.
        answerFlash(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(dni.scanner.getFlash());
        dni.scanner.performLongClick();
        assertTrue(dni.scanner.getFlash());
    }

    /**
     * Negative dismisses the unknown-accion dialog and keeps the scanner open; only positive
     * finishes it.
     */
    static void answerUnknownAccion(Activity scanner) {
        assertEquals(scanner.getString(R.string.mensaje_error_1_escan), dialogText());
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(scanner.isFinishing());
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(scanner.isFinishing());
    }

    @Test
    public void scanWithoutAKnownAccionShowsTheScannerError() {
        // lector_qr built with no accion extra treats any code as an unknown accion.
        lector_qr reader = Robolectric.buildActivity(lector_qr.class).setup().get();
        reader.handleResult(result("https://qr.docs.example/1", BarcodeFormat.QR_CODE));
        answerUnknownAccion(reader);

        // qr_dni treats accion 2 as unknown, while lector_qr accepts it in ValidarActaTest.
        qr_dni dni = Robolectric.buildActivity(qr_dni.class, new Intent().putExtra("accion", 2)).setup().get();
        dni.handleResult(result("B3X8N1P6", BarcodeFormat.QR_CODE));
        answerUnknownAccion(dni);
    }

    @Test
    public void screenStaysOnOnlyWhileAScannerShowsAndItsLocationStopsWhenItCloses() throws Exception {
        Screens.grantPermissions();
        for (Class<? extends Activity> type : List.of(lector_qr.class, qr_dni.class)) {
            // setup resumes the screen, which takes a wake lock; pause releases it and resume
            // takes it again.
            ActivityController<? extends Activity> screen = Robolectric.buildActivity(type, new Intent().putExtra("accion", 1)).setup();
            // The screens are built one at a time, so the latest wake lock is the one this screen
            // made.
            PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
            assertTrue(lock.isHeld());
            screen.pause();
            assertFalse(lock.isHeld());
            screen.resume();
            assertTrue(lock.isHeld());
            Screens.assertLocationStopsWith(screen);
            // Destroying the screen inside assertLocationStopsWith must leave the lock released as
            // well.
            assertFalse(lock.isHeld());
        }
    }

    @Test
    public void deniedPermissionsCloseAndAGrantWithOthersMissingAsksAgain() {
        String[] asked = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};
        lector_qr reader = Robolectric.buildActivity(lector_qr.class, new Intent().putExtra("accion", 1)).setup().get();
        // Request code 1 with both permissions denied shows a toast and finishes the scanner.
        reader.onRequestPermissionsResult(1, asked, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals("Conceda los permisos para poder proceder", ShadowToast.getTextOfLatestToast());
        assertTrue(reader.isFinishing());

        qr_dni dni = Robolectric.buildActivity(qr_dni.class).setup().get();
        dni.onRequestPermissionsResult(1, asked, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        // This dialog is a platform AlertDialog, not the AndroidX one that Screens.dialog casts
        // to, so it is read through ShadowAlertDialog.
        android.app.AlertDialog check = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Debe aceptar todos los permisos para poder utilizar DOCU APP", shadowOf(check).getMessage().toString());
        // One permission granted with another denied shows this dialog, and its negative button
        // finishes the screen.
        check.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(dni.isFinishing());
    }
}
