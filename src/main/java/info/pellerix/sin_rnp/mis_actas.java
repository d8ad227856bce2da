/*
 * Lists the files saved in the rnpDes folder on external storage, one tappable line per file, and
 * shows their count in the title. Tapping a name opens leer_pdf in mode 2 with that file name.
 */
package info.pellerix.sin_rnp;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;

public class mis_actas extends AppCompatActivity {

    LinearLayout actsLayout;
    TextView titleView;
    AppHelper helper = new AppHelper(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mis_actas);

        titleView = findViewById(R.id.ti_misactas);

        actsLayout = findViewById(R.id.actas);

        // Makes sure the folder exists before it is listed.
        helper.createStorageFolder();

        File folder_rnp = new File(Environment.getExternalStorageDirectory(),"/rnpDes");

        int count = 0;

        File[] files = folder_rnp.listFiles();
        // La carpeta puede no ser legible si no se concedieron permisos
        if (files == null) {
            // An empty array lets the loop run zero times, so the title shows a count of 0.
            files = new File[0];
        }

        for(File f: files) {
            // Subfolders are skipped and not counted.
            if(f.isFile()){

                TextView myTextView = new TextView(this);
                myTextView.setText(f.getName());
                myTextView.setPadding(10,10,10,10);
                myTextView.setTextSize(16);
                myTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i;
                        i = new Intent(mis_actas.this,leer_pdf.class);
                        i = i.putExtra("modo", 2);
                        // Only the name is passed, not the path; leer_pdf gets the text of the
                        // tapped view.
                        i = i.putExtra("docnom", myTextView.getText());
                        startActivity(i);
                    }

                });

                actsLayout.addView(myTextView);
                count++;
            }
        }

        // For example, three files give "Mis Actas (3)".
        titleView.setText("Mis Actas (" + String.valueOf(count) + ")");

    }



}
