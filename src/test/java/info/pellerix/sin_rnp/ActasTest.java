/*
 * Drives the acta screens against the local registry server that setUp starts, with no real
 * camera. scan hands lector_qr a decoded code and returns the intent it starts. requestScreen
 * checks that intent, feeds it to leer_pdf and stops at the first dialog. The tests answer the
 * dialogs, then awaitShown waits until the acta is on screen. Saved PDFs go to the shared
 * folder(), and each request test expects its first acta under the name DOC_APP_acta_nac_1.pdf.
 */
package info.pellerix.sin_rnp;

import static info.pellerix.sin_rnp.Screens.await;
import static info.pellerix.sin_rnp.Screens.dialog;
import static info.pellerix.sin_rnp.Screens.dialogText;
import static info.pellerix.sin_rnp.Screens.result;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.function.Predicate;

/** Request an acta from a scanned DNI, list my actas, show and share one. */
@RunWith(RobolectricTestRunner.class)
public class ActasTest {

    /**
     * leer_pdf saves actas in this folder and mis_actas lists them, so both the request tests and
     * the listing test read it.
     */
    static File folder() {
        return new File(Environment.getExternalStorageDirectory(), "rnpDes");
    }

    /**
     * Every screen here needs the server, a back camera, the granted permissions and an enabled
     * network provider so its location timer can register listeners; the beep resource is
     * registered with ShadowMediaPlayer, 200 ms long and ready at once, so the app can play it.
     */
    @Before
    public void setUp() throws Exception {
        Screens.startServer();
        Screens.addCamera();
        Screens.grantPermissions();
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://info.pellerix.sin_rnp/" + R.raw.beep),
                new ShadowMediaPlayer.MediaInfo(200, 0));
    }

    /** Scans the code in lector_qr accion 1, which closes, and gives the screen it opens, or null. */
    static Intent scan(String text, BarcodeFormat format) {
        // accion 1 is the acta request mode; setup runs create, start and resume, and handleResult
        // then gets a built Result instead of a camera frame.
        ActivityController<lector_qr> screen = Robolectric.buildActivity(lector_qr.class, new Intent().putExtra("accion", 1)).setup();
        lector_qr scanner = screen.get();
        scanner.handleResult(result(text, format));
        // Every scan here, accepted or refused, must finish the scanner; a refused one starts
        // nothing, so getNextStartedActivity gives null.
        assertTrue(scanner.isFinishing());
        // Pausing, stopping and destroying the scanner releases the wake lock it holds while
        // resumed (see ScannerTest) before the test builds the next screen.
        screen.pause().stop().destroy();
        return shadowOf(scanner).getNextStartedActivity();
    }

    static ActivityController<leer_pdf> requestScreen(String dniCode) {
        // The address is all upper case, so the scanner must accept it written that way; a
        // different path is refused in pdf417CardOpensTheRequestAndOtherCodesAreRefused.
        Intent intent = scan("HTTPS://QR.REGISTRY.EXAMPLE/VALIDA/" + dniCode, BarcodeFormat.QR_CODE);
        // modo 1 is leer_pdf's request mode; the dni extra has 17 characters while the scanned
        // code has 13, so the scanner reshapes the code before passing it on.
        assertEquals(1, intent.getIntExtra("modo", 0));
        assertEquals(17, intent.getStringExtra("dni").length());
        ActivityController<leer_pdf> screen = Robolectric.buildActivity(leer_pdf.class, intent).setup();
        // The negative answer requests the scanned person's own acta; the positive one opens a
        // second dialog with a number field.
        assertEquals("¿Para quién es el acta?", dialogText());
        return screen;
    }

    static leer_pdf requestFor(String dniCode) {
        return requestScreen(dniCode).get();
    }

    /**
     * The fab becomes visible once the PDF is shown; idling once more runs what the screen posted
     * with it before the test reads the title.
     */
    static void awaitShown(leer_pdf activity) throws Exception {
        View fab = activity.findViewById(R.id.fab);
        await(() -> fab.getVisibility() == View.VISIBLE);
        ShadowLooper.idleMainLooper();
    }

    /**
     * PDFBox counts the saved file's pages so the title can be compared with " 1 / n".
     */
    static int pages(File pdf) throws Exception {
        try (PDDocument doc = Loader.loadPDF(pdf)) {
            return doc.getNumberOfPages();
        }
    }

    /** The first view in the latest dialog that matches. */
    static View find(View view, Predicate<View> match) {
        // Depth first, the view before its children and the children in index order, so the first
        // match in layout order wins; for a view that is not a ViewGroup the loop ends at once.
        if (match.test(view)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), match);
            if (found != null) {
                return found;
            }
        }
        // null when nothing in the tree matches; callers here use the result directly, so a
        // missing view fails with a NullPointerException.
        return null;
    }

    static EditText field() {
        // The number field of the descendant dialog is the first EditText under the latest
        // dialog's decor view.
        return (EditText) find(dialog().getWindow().getDecorView(), v -> v instanceof EditText);
    }

    @Test
    public void personalActaIsSavedAndShownAndItsLocationStopsWhenItCloses() throws Exception {
        ActivityController<leer_pdf> screen = requestScreen("0801198500123");
        leer_pdf activity = screen.get();
        // Negative means the acta is for the scanned DNI itself, so it is requested, saved and
        // shown.
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        awaitShown(activity);
        File saved = new File(folder(), "DOC_APP_acta_nac_1.pdf");
        assertTrue(saved.isFile());
        // The title is the current page over the page count, with a leading space, and the screen
        // opens on page 1.
        assertEquals(" 1 / " + pages(saved), activity.getTitle().toString());
        // Closing the screen must remove every location listener its timer registered.
        Screens.assertLocationStopsWith(screen);
    }

    @Test
    public void descendienteGetsTheChildsActaOrClosesOnAWrongNumber() throws Exception {
        leer_pdf activity = requestFor("0801198500123");
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the number dialog show before field() searches the latest dialog for it.
        ShadowLooper.idleMainLooper();
        field().setText("0501201000321");
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitShown(activity);
        // The saved acta names the person whose number was typed, not the scanned DNI.
        try (PDDocument doc = Loader.loadPDF(new File(folder(), "DOC_APP_acta_nac_1.pdf"))) {
            assertTrue(new PDFTextStripper().getText(doc).contains("Luis Fernando Torres Torres"));
        }

        activity = requestFor("0801198500123");
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Nine digits are refused: a toast appears and the screen finishes.
        field().setText("050120100");
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Numero de identidad incorrecto", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void unknownDniShowsTheServersMessageWithAnXThatCloses() throws Exception {
        leer_pdf activity = requestFor("0000000000000");
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Server text is shown in the dialog and matched only by its start.
        await(() -> dialogText().startsWith("No se encontró"));
        // The message alone leaves the screen open; only the X in the dialog's own layout closes
        // it.
        assertFalse(activity.isFinishing());
        find(dialog().getWindow().getDecorView(), v -> v instanceof TextView && "X".equals(((TextView) v).getText().toString()))
                .performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pdf417CardOpensTheRequestAndOtherCodesAreRefused() {
        // A PDF417 card opens leer_pdf in request mode directly, with no validation address.
        Intent intent = scan("PA,HND,0801198500123,TORRES,DIAZ,MARIA ELENA,F,19850312", BarcodeFormat.PDF_417);
        assertEquals(leer_pdf.class.getName(), intent.getComponent().getClassName());
        assertEquals(1, intent.getIntExtra("modo", 0));

        // Refused codes start nothing and leave a dialog: a QR with another path counts as not a
        // DNI, and this PDF417 line as having no identity number.
        assertNull(scan("https://qr.registry.example/otra/0801198500123", BarcodeFormat.QR_CODE));
        assertEquals("El documento escaneado es provable que no se un documento DNI", dialogText());
        assertNull(scan("PA,HND,08011985,TORRES,DIAZ,MARIA,F,1985", BarcodeFormat.PDF_417));
        assertEquals("El documento seleccionado no contiene un numero de identidad", dialogText());
    }

    @Test
    public void misActasListsTheFolderAndSharesTheChosenOne() throws Exception {
        // A two page PDF written straight into the folder gives the list exactly one entry.
        folder().mkdirs();
        try (PDDocument doc = new PDDocument()) {
            doc.addPage(new PDPage());
            doc.addPage(new PDPage());
            doc.save(new File(folder(), "acta.pdf"));
        }
        mis_actas list = Robolectric.buildActivity(mis_actas.class).setup().get();
        // The header shows how many files the list found.
        assertEquals("Mis Actas (1)", ((TextView) list.findViewById(R.id.ti_misactas)).getText().toString());
        ((LinearLayout) list.findViewById(R.id.actas)).getChildAt(0).performClick();
        Intent open = shadowOf(list).getNextStartedActivity();
        // modo 2 opens a saved acta instead of requesting one.
        assertEquals(2, open.getIntExtra("modo", 0));

        leer_pdf activity = Robolectric.buildActivity(leer_pdf.class, open).setup().get();
        awaitShown(activity);
        assertEquals(" 1 / 2", activity.getTitle().toString());
        // In modo 2 the fab shares the file as a chooser around ACTION_SEND, with the PDF exposed
        // through the app's FileProvider under the rnpDes path.
        activity.findViewById(R.id.fab).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/pdf", send.getType());
        assertEquals(Uri.parse("content://info.pellerix.sin_rnp.fileprovider/rnpDes/acta.pdf"),
                send.getParcelableExtra(Intent.EXTRA_STREAM));
    }
}
