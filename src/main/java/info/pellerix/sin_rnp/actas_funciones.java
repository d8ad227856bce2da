/*
 * Menu screen with two entries: one opens the lector_qr scanner with accion 1, the
 * identity-document mode that also records location, and the other opens the mis_actas list of
 * saved files.
 */
package info.pellerix.sin_rnp;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

public class actas_funciones extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.actas_funciones);


        findViewById(R.id.solicita_acta).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent;
                intent = new Intent(actas_funciones.this,lector_qr.class);
                // lector_qr reads this extra at start; 1 selects the PDF417 and QR formats and the
                // identity-number handling in handleResult.
                intent = intent.putExtra("accion",1);
                startActivity(intent);
            }
        });

        findViewById(R.id.misactas).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent;
                intent = new Intent(actas_funciones.this,mis_actas.class);
                startActivity(intent);

            }
        });

    }
}
