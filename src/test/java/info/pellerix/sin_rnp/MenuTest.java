/*
 * Checks the navigation wiring by clicking buttons and reading the next started intent back from
 * the shadow activity. inicio is started as the launcher would start it, fades its welcome view
 * out after a delay and shows a menu whose buttons open three screens. The two sub-menus are
 * checked for the class they start and the accion extra they pass to the scanners. launch is
 * shared with TrasladoTest, which reaches its screen from the same menu.
 */
package info.pellerix.sin_rnp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** The start, the main menu and the two menus it opens. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    /** Starts the activity that the manifest names as launcher, as a device's launcher would. */
    static inicio launch() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("info.pellerix.sin_rnp");
        return Robolectric.buildActivity(inicio.class, launch).setup().get();
    }

    static Class<?> clickAndNext(android.app.Activity activity, int id) throws ClassNotFoundException {
        // The click runs synchronously; the method returns the class of the activity it started
        // and throws a NullPointerException if it started none.
        activity.findViewById(id).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        return Class.forName(next.getComponent().getClassName());
    }

    @Test
    public void inicioFadesToTheMenuWhoseButtonsOpenTheThreeScreens() throws Exception {
        inicio activity = launch();
        LinearLayout menu = activity.findViewById(R.id.aplicacion);
        // Advances the fake clock 2.1 s, past the welcome fade, after which the welcome view is
        // gone and the menu is visible.
        ShadowLooper.idleMainLooper(2100, TimeUnit.MILLISECONDS);
        assertEquals(View.GONE, activity.findViewById(R.id.bienvenida).getVisibility());
        assertEquals(View.VISIBLE, menu.getVisibility());
        StringBuilder shown = new StringBuilder("inicio shows:");
        for (int i = 0; i < menu.getChildCount(); i++) {
            shown.append(" [").append(((Button) menu.getChildAt(i)).getText()).append("]");
        }
        // The button labels are only printed for inspection; nothing asserts them.
        System.out.println(shown);
        assertEquals(actas_funciones.class, clickAndNext(activity, R.id.solicita_acta));
        assertEquals(opciones_de_validacion.class, clickAndNext(activity, R.id.validar_documentos));
        assertEquals(solicitar_traslado_dni_inter.class, clickAndNext(activity, R.id.sol_traslado_dni_inter));
    }

    @Test
    public void backAsksBeforeLeaving() {
        inicio activity = launch();
        // Back shows a confirmation dialog instead of finishing; its negative button keeps the
        // activity and its positive one finishes it.
        activity.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling runs the click handler and the dismissal before the check.
        ShadowLooper.idleMainLooper();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void actasAndValidationMenusOpenTheirScreens() throws Exception {
        actas_funciones actas = Robolectric.buildActivity(actas_funciones.class).setup().get();
        actas.findViewById(R.id.solicita_acta).performClick();
        Intent scan = shadowOf(actas).getNextStartedActivity();
        assertEquals(lector_qr.class.getName(), scan.getComponent().getClassName());
        // accion 1 sends lector_qr to acta requests; the validation menu below passes accion 2 to
        // the same scanner.
        assertEquals(1, scan.getIntExtra("accion", 0));
        assertEquals(mis_actas.class, clickAndNext(actas, R.id.misactas));

        opciones_de_validacion options = Robolectric.buildActivity(opciones_de_validacion.class).setup().get();
        options.findViewById(R.id.valactas).performClick();
        scan = shadowOf(options).getNextStartedActivity();
        assertEquals(lector_qr.class.getName(), scan.getComponent().getClassName());
        assertEquals(2, scan.getIntExtra("accion", 0));
        options.findViewById(R.id.valdni).performClick();
        scan = shadowOf(options).getNextStartedActivity();
        assertEquals(qr_dni.class.getName(), scan.getComponent().getClassName());
        // DNI validation opens qr_dni with no accion extra at all.
        assertFalse(scan.hasExtra("accion"));
    }
}
