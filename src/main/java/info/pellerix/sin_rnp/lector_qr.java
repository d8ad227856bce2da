/*
 * Scanner screen that reads a barcode and routes it by the accion extra it was started with. Mode
 * 1 reads an identity number from a QR link or a PDF417 code, encodes it with CodeEncoder and
 * opens leer_pdf in mode 1 with the last known network position. Mode 2 accepts only QR links to
 * the expected host and opens leer_pdf in mode 3 with the link. In mode 1 a timer starts location
 * updates, which fill the latitude and longitude fields that handleResult reads. A wake lock keeps
 * the screen on between onResume and onPause, and the camera stops on pause.
 */
package info.pellerix.sin_rnp;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;
import android.view.SoundEffectConstants;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

public class lector_qr extends AppCompatActivity implements ZXingScannerView.ResultHandler {

    ZXingScannerView scanner;
    private LocationManager locationManager;
    /**
     * Copied from the accion extra; 0 when absent, which leaves the scanner on its default formats
     * and sends every result to the default branch.
     */
    int action = 0;
    /**
     * Tracks flash state for the long-press toggle; the YES button of the start dialog also sets
     * it.
     */
    boolean flashOff = true;

    protected PowerManager.WakeLock wakeLock;
    AppHelper helper = new AppHelper(this);
    Timer timer;

    /**
     * Empty until the first location fix, so a scan before then sends "loc" as "," and empty "lat"
     * and "lon".
     */
    private String latitude="";
    private String longitude="";


    /*
    * Recibe el resultado escaneado
    * */
    @Override
    public void handleResult(Result rawResult) {

        // Formatea lo leido a string en minusculas
        String result = rawResult.getText().toLowerCase();
        // Normalizamos la url para la busqueda sean consistentes
        result = result.replaceAll("http\\:\\/\\/","https\\:\\/\\/");

        // Apagamos el flash si se encuentra encendido
        scanner.setFlash(false);

        // Maneja la accion del escaner
        switch (action){
            // Se ejecuta cuando es activado por el menu de solicitud de certicados
            case 1:
                // Any exception inside, such as NumberFormatException from CodeEncoder or from the
                // numeric check, falls to the catch, which logs it and shows the
                // no-identity-number message.
                try {
                    // The comma split serves the PDF417 data; it is computed before the format
                    // check but only used when the code is not a QR code.
                    String[] fields = result.split(",");


                    if (rawResult.getBarcodeFormat() == BarcodeFormat.QR_CODE){
                        String[] dniArray = result.split("valida/");

                        if(dniArray.length > 1){
                            Intent intent;
                            intent = new Intent(lector_qr.this, leer_pdf.class);
                            intent = intent.putExtra("modo", 1);
                            // Only the encoded form of the number is passed on, built from the
                            // lowercased text; the type extra "dniN" is set on this QR path and
                            // not on the PDF417 path.
                            intent = intent.putExtra("dni", (new CodeEncoder()).encodeText(dniArray[1]));
                            intent = intent.putExtra("loc", latitude + "," + longitude);
                            intent = intent.putExtra("lat", latitude);
                            intent = intent.putExtra("lon", longitude);
                            intent = intent.putExtra("tipo", "dniN");

                            startActivity(intent);
                        }else{
                            helper.showMessage("El documento escaneado es provable que no se un documento DNI");
                        }

                        // The scanner closes after this branch whether or not a number was found.
                        finish();
                        break;
                    }

                    // Verificamos el numero de identidad
                    if (fields.length > 6){

                        // Needs at least seven fields. parseDouble is only a numeric check whose
                        // value is discarded; non-numeric text throws into the catch. A third
                        // field like "1234567890123" passes both this and the 13-character test
                        // below, which matches CodeEncoder's 13 table rows.
                        Double.parseDouble(fields[2]);

                        if( fields[2].length() == 13 ) {

                            Intent intent;
                            intent = new Intent(lector_qr.this, leer_pdf.class);
                            intent = intent.putExtra("modo", 1);
                            intent = intent.putExtra("dni", (new CodeEncoder()).encodeText(fields[2]));
                            intent = intent.putExtra("loc", latitude + "," + longitude);
                            intent = intent.putExtra("lat", latitude);
                            intent = intent.putExtra("lon", longitude);

                            startActivity(intent);

                        } else {
                            helper.showMessage("El documento seleccionado no contiene un numero de identidad");
                        }

                    } else {
                        helper.showMessage("El documento seleccionado no contiene un numero de identidad");
                    }
                } catch (Exception e){
                    Log.e(helper.tag, e.getMessage());
                    helper.showMessage("El documento seleccionado no contiene un numero de identidad");
                }
                // Reached after the PDF417 handling and after the catch; the QR path has already
                // finished and broken out above.
                finish();
                break;

            // Se ejecuta cuando es activado por el menu de consulta de documento
            case 2:

                // Verificar si el QR proviene de la URL esperada
                if (result.startsWith("https://qr.docs.example/") == false) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(R.string.error_no_url_rnp_qr);
                    builder.setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            finish();
                        }
                    });
                    builder.setCancelable(false);
                    builder.show();

                } else {

                    Intent intent;
                    intent = new Intent(this,leer_pdf.class);
                    intent = intent.putExtra("modo",3);
                    // The original scanned text is passed, not the lowercased and rewritten copy
                    // used for the check.
                    intent = intent.putExtra("url",rawResult.getText());
                    startActivity(intent);
                }
                break;

            // En caso no pueda determinar el modo de uso llegara a este punto
            default:
                // Accept closes the scanner. Cancel resumes the camera preview, which stops after
                // each delivered result, so another code can be read.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(R.string.mensaje_error_1_escan);
                builder.setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        finish();
                    }
                });
                builder.setNegativeButton(R.string.cancelar, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        scanner.resumeCameraPreview(lector_qr.this);
                    }
                });
                builder.setCancelable(false);
                builder.show();
                break;
        }
    }

    // Gps OnLocationListener metodos para el obtento de la posicion del usuario
    private LocationListener locationListener = new LocationListener() {
        @Override public void onLocationChanged(Location location) {
            // Stored as strings because they are only concatenated into intent extras.
            latitude = String.valueOf(location.getLatitude());
            longitude = String.valueOf(location.getLongitude());
        }

        @Override public void onProviderDisabled(String provider) {
            // When the network location provider is turned off, the system location settings
            // screen opens.
            Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            startActivity(intent);
        }

        @Override public void onStatusChanged(String provider, int status, Bundle extras) {}

        @Override public void onProviderEnabled(String provider) {}
    };

    // Metodo para la solicitud de ubicacion del usuario
    public void startLocationUpdates() {
        try {

            locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
            // Updates come at most every 1000 ms and 1 m and are delivered on the main looper,
            // because this is called from the timer thread. A SecurityException while location
            // permission is not yet granted is caught, and the timer's next tick tries again.
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                    1000,
                    1,
                    locationListener,
                    Looper.getMainLooper());
        } catch (SecurityException ex) {

            ex.printStackTrace();
        }
    }

    @SuppressLint({"InvalidWakeLockTag", "WakelockTimeout"})
    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);

        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        // SCREEN_DIM_WAKE_LOCK keeps the screen on while scanning. It is not reference counted, so
        // the acquire here and the one in onResume are both undone by the single release in
        // onPause.
        wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "etiqueta");
        wakeLock.setReferenceCounted(false);

        wakeLock.acquire();

        // Reads the mode before anything that depends on it: the location timer, the barcode
        // formats and handleResult's switch.
        action = getIntent().getIntExtra("accion", 0 );

        // solicitar permisos
        helper.requestPermissions(this,this);

        if(action == 1){
            // Solicitud de la ubicacion
            timer = new Timer();
            // Only mode 1 sends coordinates, so only it polls: startLocationUpdates runs at once
            // and then every 300 ms until onDestroy cancels the timer.
            TimerTask mainTask = new TimerTask() {
                public void run() {
                    startLocationUpdates();
                }
            };
            timer.scheduleAtFixedRate(mainTask, 0, 300);
        }

        scanner = new ZXingScannerView(this);
        scanner.setSoundEffectsEnabled(true);
        scanner.playSoundEffect(SoundEffectConstants.NAVIGATION_LEFT);


        List<BarcodeFormat> list = new ArrayList<BarcodeFormat>();

        // Restricting formats keeps mode 2 from reacting to PDF417 codes; other modes keep the
        // library's default formats.
        switch (action){
            case 1:
                list.add(BarcodeFormat.PDF_417);
                list.add(BarcodeFormat.QR_CODE);
                scanner.setFormats(list);
                break;

            case 2:
                list.add(BarcodeFormat.QR_CODE);
                scanner.setFormats(list);
                break;
        }

        setContentView(scanner);

        scanner.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {

                if (flashOff){
                    scanner.setFlash(true);
                    flashOff = false;
                }else {

                    scanner.setFlash(false);
                    flashOff = true;
                }
                // Returning false leaves the long click unconsumed.
                return false;
            }
        });

        // Asks once at start whether to light the flash; the dialog cannot be dismissed without an
        // answer, and NO leaves the flash off.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage("\u00BFDesea utilizar el flash de su c\u00E1mara para leer c\u00F3digo de su documento?");
        builder.setTitle("DOCU APP LE CONSULTA");

        // add a button
        builder.setPositiveButton("SI", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int j) {
                scanner.setFlash(true);
                flashOff = false;
            }
        });

        builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int j) {

            }
        });

        builder.setCancelable(false);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    @Override
    public void onPause() {
        super.onPause();
        scanner.stopCamera();
        // One release undoes any number of acquires because the lock is not reference counted.
        wakeLock.release();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // timer exists only in mode 1.
        if (timer != null) {
            timer.cancel();
        }
        ((LocationManager) getSystemService(LOCATION_SERVICE)).removeUpdates(locationListener);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Only request code 1, the code AppHelper uses, is handled, and only the first result, the
        // storage permission, decides. If it is granted, requestPermissionsWithDialog checks all
        // four again and shows its dialog if any is still missing; if it is denied, the scanner
        // closes.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    helper.requestPermissionsWithDialog(this,this);
                } else {
                    Toast.makeText(getApplicationContext(),"Conceda los permisos para poder proceder",Toast.LENGTH_SHORT).show();
                    finish();
                }
                return;
            }
        }
    }
    @SuppressLint("WakelockTimeout")
    @Override
    public void onResume() {
        super.onResume();
        // The handler is set before the camera starts so that the first decoded result reaches
        // handleResult.
        scanner.setResultHandler(this);
        scanner.startCamera();

        wakeLock.acquire();
    }
}
