/*
 * Menu screen with two buttons that open the scanners: one starts lector_qr with accion 2, and the
 * other starts qr_dni with no extra, so qr_dni runs in its default mode 0.
 */
package info.pellerix.sin_rnp;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

public class opciones_de_validacion extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.opciones_de_validacion);

        findViewById(R.id.valactas).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The extra is put as an int, so the receiving screen has to read it with
                // getIntExtra.
                startActivity(new Intent(opciones_de_validacion.this, lector_qr.class).putExtra("accion", 2));
            }
        });

        findViewById(R.id.valdni).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(opciones_de_validacion.this, qr_dni.class));
            }
        });


    }
}
