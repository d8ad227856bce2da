/*
 * Checks lector_qr's validation mode. The first test issues an acta through ActasTest's helpers,
 * reads the validation address printed in that PDF and hands it to lector_qr under accion 2. The
 * scanner then starts leer_pdf in modo 3, which downloads the acta into the external cache and
 * shows it without the share button. Any other address is refused with an error dialog whose
 * Aceptar closes the scanner.
 */
package info.pellerix.sin_rnp;

import static info.pellerix.sin_rnp.Screens.dialog;
import static info.pellerix.sin_rnp.Screens.dialogText;
import static info.pellerix.sin_rnp.Screens.result;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import com.google.zxing.BarcodeFormat;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** An acta's validation QR, scanned in lector_qr accion 2, downloads and shows that acta. */
@RunWith(RobolectricTestRunner.class)
public class ValidarActaTest {

    @Before
    public void setUp() throws Exception {
        // ActasTest's setup brings the server, camera, permissions, location provider and beep
        // that the issue and download steps need.
        new ActasTest().setUp();
    }

    static lector_qr validationScanner() {
        return Robolectric.buildActivity(lector_qr.class, new Intent().putExtra("accion", 2)).setup().get();
    }

    @Test
    public void validationQrOfAnIssuedActaShowsTheDownloadedActa() throws Exception {
        leer_pdf request = ActasTest.requestFor("0801195800789");
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ActasTest.awaitShown(request);
        File issued = new File(ActasTest.folder(), "DOC_APP_acta_nac_1.pdf");
        String address;
        try (PDDocument doc = Loader.loadPDF(issued)) {
            // The issued PDF carries its validation address as text, and the first match is the
            // one scanned.
            Matcher m = Pattern.compile("https://qr\\.docs\\.example/\\d+").matcher(new PDFTextStripper().getText(doc));
            assertTrue(m.find());
            address = m.group();
        }

        lector_qr scanner = validationScanner();
        scanner.handleResult(result(address, BarcodeFormat.QR_CODE));
        Intent open = shadowOf(scanner).getNextStartedActivity();
        assertEquals(3, open.getIntExtra("modo", 0));
        leer_pdf activity = Robolectric.buildActivity(leer_pdf.class, open).setup().get();
        // The title " 1 / 1" appears once the download is done and the one page acta is shown.
        Screens.await(() -> activity.getTitle().toString().equals(" 1 / 1"));
        File downloaded = new File(activity.getExternalCacheDir(), "acta_val.pdf");
        // The file downloaded for validation must match the issued acta byte for byte.
        assertArrayEquals(Files.readAllBytes(issued.toPath()), Files.readAllBytes(downloaded.toPath()));
        // Validated actas cannot be shared, so the fab stays gone.
        assertEquals(View.GONE, activity.findViewById(R.id.fab).getVisibility());
    }

    @Test
    public void anyOtherQrShowsTheErrorWhoseAceptarClosesTheScanner() {
        lector_qr scanner = validationScanner();
        // An address that only holds a valid one inside its query is still refused, so containing
        // a valid address somewhere is not enough.
        scanner.handleResult(result("https://otro.example/ver?acta=https://qr.docs.example/1", BarcodeFormat.QR_CODE));
        assertNull(shadowOf(scanner).getNextStartedActivity());
        assertEquals(scanner.getString(R.string.error_no_url_rnp_qr), dialogText());
        // The error leaves the scanner open until its positive button, Aceptar, is pressed.
        assertFalse(scanner.isFinishing());
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(scanner.isFinishing());
    }
}
