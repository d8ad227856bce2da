/*
 * Drives the DNI check end to end under Robolectric. A code shown to the qr_dni scanner either
 * brings up a refusal dialog or finishes that screen and starts the next one with tipo and cod
 * extras. validar_dni, built from such an intent, loads its asset page. Once the page's RNP bridge
 * reports cargado, the activity answers with a javascript:respuesta call carrying Base64 text, or
 * with a dialog. The page helper joins the two screens, so one test follows a scan all the way to
 * the decoded reply.
 */
package info.pellerix.sin_rnp;

import static info.pellerix.sin_rnp.Screens.await;
import static info.pellerix.sin_rnp.Screens.dialog;
import static info.pellerix.sin_rnp.Screens.dialogText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;

import com.google.zxing.BarcodeFormat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Hashtable;
import java.util.Map;

/** A DNI card's code scanned in qr_dni and checked by validar_dni against the server. */
@RunWith(RobolectricTestRunner.class)
public class ValidarDniTest {

    @Before
    public void setUp() throws Exception {
        // Runs before each test, so every activity below is built after the server, camera and
        // permissions are set up.
        Screens.startServer();
        Screens.addCamera();
        Screens.grantPermissions();
    }

    static qr_dni scanner() {
        // setup() takes qr_dni through create, start and resume, so its scanner field is ready for
        // showToCamera.
        return Robolectric.buildActivity(qr_dni.class).setup().get();
    }

    static ShadowWebView page(Intent intent) throws Exception {
        validar_dni activity = Robolectric.buildActivity(validar_dni.class, intent).setup().get();
        WebView web = activity.findViewById(R.id.nave);
        ShadowWebView shadow = shadowOf(web);
        // The first load must be the local asset page with a query string appended.
        assertTrue(shadow.getLastLoadedUrl().startsWith("file:///android_asset/validar_dni/valida.html?"));
        // Dialogs are compared by identity, so a dialog already showing before the call, even with
        // the same text, doesn't end the wait.
        Dialog before = ShadowDialog.getLatestDialog();
        ((validar_dni.WebAppInterface) shadow.getJavascriptInterface("RNP")).cargado();
        // The wait ends on either outcome, a respuesta call or a new dialog, so tests that expect
        // an error return here too.
        await(() -> shadow.getLastLoadedUrl().startsWith("javascript:respuesta(")
                || ShadowDialog.getLatestDialog() != before);
        return shadow;
    }

    @Test
    public void scannedCardLinkShowsItsHolderFromTheServer() throws Exception {
        qr_dni scan = scanner();
        Screens.showToCamera(scan.scanner, "https://qr.registry.example/A7K2M9Q4", BarcodeFormat.QR_CODE);
        // Waiting for the scan screen to finish is what makes the next started activity available
        // to read.
        await(scan::isFinishing);
        Intent next = shadowOf(scan).getNextStartedActivity();
        assertEquals("1", next.getStringExtra("tipo"));
        // Only the last path segment of the link is kept, lower-cased, and the link form gives
        // tipo 1.
        assertEquals("a7k2m9q4", next.getStringExtra("cod"));
        String url = page(next).getLastLoadedUrl();
        // Cuts the javascript:respuesta(' prefix and the closing two characters, the quote and
        // parenthesis, leaving only the Base64 argument.
        String b64 = url.substring("javascript:respuesta('".length(), url.length() - 2);
        assertEquals("[{\"typ\":\"1\",\"dni\":\"0801198500123\",\"nombres\":\"María Elena\",\"apellidos\":\"Torres Díaz\","
                        + "\"nacimiento\":\"1985-03-12\",\"lugar\":\"Distrito Central, Francisco Morazán\",\"estado\":\"Vigente\"}]",
                new String(Base64.getMimeDecoder().decode(b64), StandardCharsets.UTF_8));
    }

    @Test
    public void anInvalidCodeIsRefusedAndTheNextPlainOneIsSentAsTipoZero() throws Exception {
        qr_dni scan = scanner();
        Screens.showToCamera(scan.scanner, "B3X8-N1P6", BarcodeFormat.QR_CODE);
        await(() -> dialogText().equals("El código es inválido"));
        assertNull(shadowOf(scan).getNextStartedActivity());
        // Confirming and then idling the main looper lets the queued dismissal run, so the same
        // scanner takes the next code.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        // Same characters without the hyphen are accepted and sent as tipo 0, unlike the link in
        // the first test.
        Screens.showToCamera(scan.scanner, "B3X8N1P6", BarcodeFormat.QR_CODE);
        await(scan::isFinishing);
        Intent next = shadowOf(scan).getNextStartedActivity();
        assertEquals("0", next.getStringExtra("tipo"));
        assertEquals("b3x8n1p6", next.getStringExtra("cod"));
    }

    @Test
    public void unknownCodeShowsTheServersMessageAndThePagesOwnMessageCloses() throws Exception {
        // An unknown code makes page() return on the server's dialog rather than a respuesta call.
        ShadowWebView page = page(new Intent().putExtra("tipo", "0").putExtra("cod", "zzzz0000"));
        assertEquals("El código consultado no corresponde a ningún DNI registrado", dialogText());

        validar_dni.WebAppInterface rnp = (validar_dni.WebAppInterface) page.getJavascriptInterface("RNP");
        // The call is made the way the page's JavaScript would make it; the true flag is what
        // makes confirming the dialog close the activity, as checked below.
        Screens.fromBridge(() -> rnp.mensaje("No se pudo leer la respuesta del servidor", true));
        assertEquals("No se pudo leer la respuesta del servidor", dialogText());
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(((validar_dni) rnp.context).isFinishing());
    }

    @Test
    public void httpErrorsAndFailedConnectionsShowTheirTexts() throws Exception {
        validar_dni activity = Robolectric.buildActivity(validar_dni.class,
                new Intent().putExtra("tipo", "0").putExtra("cod", "x")).setup().get();
        // A 404 shows its own text whatever the body is.
        activity.handleResponse("nada", 404);
        assertEquals("Servicio no encontrado", dialogText());
        // Names under .invalid never resolve, so the connection fails and the general error text
        // is shown.
        activity.sendRequest("https://nohost.invalid/consulta", new Hashtable<>(Map.of("corre", "x")));
        await(() -> dialogText().startsWith("Error general"));
    }
}
