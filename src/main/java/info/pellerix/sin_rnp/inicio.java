/*
 * Start screen that fades a welcome panel out over two seconds and then swaps in the main menu.
 * The menu's three buttons open the actas menu, the validation options and the international DNI
 * transfer request. Pressing back asks for confirmation before finishing.
 */
package info.pellerix.sin_rnp;

import android.animation.Animator;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

public class inicio extends AppCompatActivity {

    LinearLayout welcomeLayout, appLayout;
    /**
     * Built in a field initializer with this activity as its context, before onCreate runs; only
     * its tag is used here.
     */
    AppHelper helper = new AppHelper(this);
    final String logTag = helper.tag;

    @Override
    public void onBackPressed() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.consulta_salir_inicio));
        builder.setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                finish();
            }
        });
        builder.setNegativeButton(R.string.cancelar, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });
        // Non-cancelable, so the back key or an outside tap cannot dismiss it; the user must pick
        // one of the two buttons.
        builder.setCancelable(false);
        builder.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.inicio);

        welcomeLayout = findViewById(R.id.bienvenida);
        appLayout = findViewById(R.id.aplicacion);

        // Alpha is reset to fully opaque before animating to 0 over 2000 ms.
        welcomeLayout.setAlpha(1);
        welcomeLayout.animate().alpha(0).setDuration(2000).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // Only after the fade finishes is the welcome panel removed from the layout and
                // the app layout shown; a cancelled animation leaves both as they were.
                welcomeLayout.setVisibility(View.GONE);
                appLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });


        //actas_funciones
        findViewById(R.id.solicita_acta).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i;
                try{
                    i = new Intent(inicio.this,actas_funciones.class);
                    startActivity(i);
                }catch (Exception e){
                    // Any failure starting the activity is logged under the helper tag instead of
                    // ending the app.
                    Log.e(logTag,e.getMessage());
                }

            }
        });

        // Menu validar documentos personales
        findViewById(R.id.validar_documentos).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent;
                intent = new Intent(inicio.this,opciones_de_validacion.class);
                startActivity(intent);
            }
        });

        // Solicita traslado de DNI Internacional
        findViewById(R.id.sol_traslado_dni_inter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(inicio.this,solicitar_traslado_dni_inter.class);
                startActivity(intent);
            }
        });
    }
}
