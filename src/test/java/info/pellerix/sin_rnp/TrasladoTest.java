/*
 * Tests the international DNI transfer screen, an HTML page in a WebView. The page calls the
 * activity through the JavaScript interface registered as RNP, and the activity answers by loading
 * javascript: URLs into the same WebView. setUp reaches the screen through inicio's button and
 * keeps the shadow WebView and the bridge object. awaitCall polls the last loaded URL for an
 * answer and decodes its Base64 argument. Accepted requests are appended to
 * RegistryServer.transfers, so the tests read its size before sending and find the new entry at
 * that index.
 */
package info.pellerix.sin_rnp;

import static info.pellerix.sin_rnp.Screens.await;
import static info.pellerix.sin_rnp.Screens.dialog;
import static info.pellerix.sin_rnp.Screens.dialogText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Hashtable;
import java.util.Map;

import registry.RegistryServer;

/** The transfer of an international DNI, from inicio's button to the server's answer. */
@RunWith(RobolectricTestRunner.class)
public class TrasladoTest {

    /**
     * Rebuilt by setUp before each test, as are page and rnp.
     */
    solicitar_traslado_dni_inter activity;
    ShadowWebView page;
    solicitar_traslado_dni_inter.WebAppInterface rnp;

    @Before
    public void setUp() throws Exception {
        Screens.startServer();
        inicio menu = MenuTest.launch();
        menu.findViewById(R.id.sol_traslado_dni_inter).performClick();
        Intent intent = shadowOf(menu).getNextStartedActivity();
        activity = Robolectric.buildActivity(solicitar_traslado_dni_inter.class, intent).setup().get();
        page = shadowOf((WebView) activity.findViewById(R.id.nave));
        // The object the page sees as RNP; the tests call its methods as the page's script would.
        rnp = (solicitar_traslado_dni_inter.WebAppInterface) page.getJavascriptInterface("RNP");
    }

    /** Waits for the page call that starts with the prefix and gives its first argument, decoded. */
    String awaitCall(String prefix) throws Exception {
        // Answers arrive after the request thread finishes, so this polls until a URL with the
        // response function's prefix is the last one loaded.
        await(() -> page.getLastLoadedUrl().startsWith(prefix));
        String url = page.getLastLoadedUrl();
        // The argument runs from just after the prefix to the next single quote; for
        // javascript:respuesta2('abc', '600') it is abc, and the MIME decoder ignores any line
        // breaks inside it.
        String b64 = url.substring(prefix.length(), url.indexOf('\'', prefix.length()));
        return new String(Base64.getMimeDecoder().decode(b64), StandardCharsets.UTF_8);
    }

    void send(String correo) {
        // A complete request as the page would send it; the activity asks for confirmation before
        // it contacts the server.
        rnp.procesar_solicitud_traslado_ni("0801198500123", "data:image/jpeg;base64,AAAA", correo, "España",
                "Consulado en Madrid", "+34 600 000 000");
        ShadowLooper.idleMainLooper();
        assertEquals("¿Desea proceder a enviar su solicitud?", dialogText());
    }

    @Test
    public void countriesLoadAndTheAcceptedRequestGetsItsNumber() throws Exception {
        assertEquals("file:///android_asset/traslado_dni/traslado_dni_inter.html", page.getLastLoadedUrl());
        rnp.obtener_paises();
        String countries = awaitCall("javascript:respuesta2('");
        // The second argument is the status, 200 when the country list was served.
        assertTrue(page.getLastLoadedUrl().endsWith("', '200')"));
        assertTrue(countries.startsWith("[{\"typ\":\"1\",\"paises\":[{\"pais\":\"Estados Unidos\",\"consulados\":"));
        assertTrue(countries.contains("{\"pais\":\"España\",\"consulados\":[\"Consulado en Madrid\",\"Consulado en Barcelona\"]}"));

        int before = RegistryServer.transfers.size();
        send("maria@example.org");
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        String answer = awaitCall("javascript:respuesta('");
        // The server numbers each transfer by its position in transfers, so the new one is before
        // + 1.
        assertEquals("[{\"typ\":\"1\",\"msg\":\"Su solicitud de traslado fue registrada con el número " + (before + 1)
                + "\"}]", answer);
        assertEquals(Map.of("dni", "0801198500123", "foto", "data:image/jpeg;base64,AAAA", "correo", "maria@example.org",
                "pais", "España", "cons", "Consulado en Madrid", "celu", "+34 600 000 000"), RegistryServer.transfers.get(before));
    }

    @Test
    public void cancelHidesTheNoticeAndAnEmptyEmailIsSentAsAt() throws Exception {
        send("");
        // Negative removes the style attribute of the page's divmsg element.
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("javascript:divmsg.removeAttribute('style');", page.getLastLoadedUrl());

        int before = RegistryServer.transfers.size();
        send("");
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitCall("javascript:respuesta('");
        // An empty email reaches the server as "@".
        assertEquals("@", RegistryServer.transfers.get(before).get("correo"));
    }

    @Test
    public void failuresReachThePageOrAnAlert() throws Exception {
        // A 503 from the server becomes an alert, not a page call.
        activity.handleServerResponse("nada", 503);
        assertEquals("Servicio no disponible", dialogText());
        // The host cannot be resolved, so the request throws and ConnectionErrorDelivery answers
        // the page with nada and 600; mode 2 routes the answer to respuesta2, the function that
        // receives the countries.
        activity.startRequest("https://nohost.invalid/obtenPaises", new Hashtable<>(Map.of("cons", "true")), 2);
        assertEquals("nada", awaitCall("javascript:respuesta2('"));
        assertTrue(page.getLastLoadedUrl().endsWith("', '600')"));
    }

    @Test
    public void pageControlsReachTheActivity() throws Exception {
        activity.onBackPressed();
        // Back first makes the page stop its camera through detenerCamara instead of leaving the
        // screen.
        assertEquals("javascript:detenerCamara();", page.getLastLoadedUrl());
        rnp.repro();
        ShadowLooper.idleMainLooper();
        assertEquals("javascript:repro();", page.getLastLoadedUrl());
        // alerta is called from a thread of its own, as the WebView's bridge thread would call it;
        // the dialog shows only after the main looper runs what it posted.
        Screens.fromBridge(() -> rnp.alerta("Debe tomar su fotografía"));
        assertEquals("Debe tomar su fotografía", dialogText());
        rnp.salir();
        // salir finishes the activity at once, with no idling needed.
        assertTrue(activity.isFinishing());
    }
}
