/*
 * Reads a barcode with the camera and, in mode 0, passes a checked code to validar_dni, taking the
 * fourth slash-separated piece of a link or else the whole text. Any other mode answers every read
 * with an error dialog; mode 1 limits scanning to PDF_417 and CODE_39 and polls network location
 * on a timer, while mode 2 limits it to QR codes. onResume sets this activity as the scanner's
 * result handler and starts the camera, and onPause stops it; a screen wake lock is held and
 * released in step with this. After a refused code, scanning resumes once the message closes or
 * Cancelar is chosen.
 */
package info.pellerix.sin_rnp;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.SoundEffectConstants;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.BarcodeFormat;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

public class qr_dni extends AppCompatActivity implements ZXingScannerView.ResultHandler {
    ZXingScannerView scanner;
    /**
     * Read from the "accion" extra in onCreate; 0 accepts codes, 1 and 2 set the scan formats, and
     * every nonzero value makes handleResult show the error dialog.
     */
    int mode = 0;
    /**
     * Tracks the torch so that a long press can toggle it; it is set to false when the opening
     * dialog turns the flash on.
     */
    boolean flashOff=true;
    @Override
    public void handleResult(com.google.zxing.Result rawResult) {
        // Lowercasing and turning http into https let both link schemes split the same way; the
        // whole text is lowercased, so the code passed on is lowercase as well.
        String cod = rawResult.getText().toLowerCase().replaceAll("http://", "https://");
        String[] destructurado = cod.split("/");


        if (mode == 0) {

                if (!cod.isEmpty()) {
                    try {
                        String rnp = destructurado[3];//capta solo el rnp en caso de ser un qr de https
                        if (rnp.isEmpty()) {
                            helper.showMessage("El código escaneado esta vació o es inválido").setOnDismissListener(resumeScanning);
                        } else {
                            if (helper.isValidCode(rnp)) {
                                // tipo "1" marks a code taken from a link and tipo "0" a plain
                                // code; finish() closes the scanner so going back skips it.
                                startActivity(new Intent(this, validar_dni.class).putExtra("tipo", "1").putExtra("cod", rnp));
                                finish();
                            } else {
                                helper.showMessage("El código es inválido").setOnDismissListener(resumeScanning);
                            }
                        }
                    } catch (Exception e) {//si no es link solo capto el código
                        if (helper.isValidCode(cod)) {
                            startActivity(new Intent(this, validar_dni.class).putExtra("tipo", "0").putExtra("cod", cod));
                            finish();
                        } else {
                            helper.showMessage("El código es inválido").setOnDismissListener(resumeScanning);
                        }
                    }
                } else {
                    helper.showMessage("El código escaneado esta vació").setOnDismissListener(resumeScanning);
                }

        } else {
            // In any nonzero mode every read ends here, whatever the code holds.
            AlertDialog.Builder errorDialog = new AlertDialog.Builder(this);
            errorDialog.setMessage(R.string.mensaje_error_1_escan);
            errorDialog.setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogo1, int id) {
                    finish();
                }
            });
            errorDialog.setNegativeButton(R.string.cancelar, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogo1, int id) {
                    scanner.resumeCameraPreview(qr_dni.this);
                }
            });
            // Not cancelable, so the user must pick one. Aceptar closes the screen and Cancelar
            // dismisses the dialog and scans again.
            errorDialog.setCancelable(false);
            errorDialog.show();
        }
    }
    // After a refused code the scanner reads again once its message is closed.
    private final DialogInterface.OnDismissListener resumeScanning = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
            scanner.resumeCameraPreview(qr_dni.this);
        }
    };
    //****************************************************************
    //BLOQUE PARA OBTENER COORDENADAS DE LATITUD Y LONGITUD
    //****************************************************************
    private String latitude, longitude;
    private LocationManager locationManager;

    protected PowerManager.WakeLock wakeLock;
    private Timer timer;


    /**
     * Only onLocationChanged and onProviderDisabled do any work; the first keeps the latest fix as
     * text.
     */
    private LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            latitude = String.valueOf(location.getLatitude());
            longitude = String.valueOf(location.getLongitude());

        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onProviderDisabled(String provider) {
        // When the network provider is turned off, the user is sent to the system location
        // settings screen.
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        startActivity(intent);
        }
    };

    public void startLocationUpdates() {
        try {
            locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

            // Uses the network provider only, at most every 1000 ms or 1 m of movement, with
            // callbacks on the main thread; without location permission the SecurityException is
            // printed and no updates are requested.
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 1, locationListener, Looper.getMainLooper());
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    AppHelper helper = new AppHelper(this);


    @SuppressLint({"InvalidWakeLockTag", "WakelockTimeout"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "etiqueta");
        // Not reference counted, so onCreate and onResume may both acquire it and the single
        // release in onPause still frees the lock.
        wakeLock.setReferenceCounted(false);
        wakeLock.acquire(); // Se utiliza para que la pantalla no se apague durante el escaneo

        Intent intent = getIntent();
        // Defaults to 0 when the extra is missing, as when opciones_de_validacion starts this
        // screen.
        mode = intent.getIntExtra("accion", 0);


        helper.requestPermissions(this, this);

        if (mode == 1) {
            // Runs only in mode 1; the task requests location updates again every 300 ms from the
            // timer's thread until onDestroy cancels the timer.
            timer = new Timer();
            TimerTask tarea = new TimerTask() {
                @Override
                public void run() {

                    startLocationUpdates();
                }
            };

            timer.scheduleAtFixedRate(tarea, 0, 300);
        }

        scanner = new ZXingScannerView(this);
        scanner.setSoundEffectsEnabled(true);
        scanner.playSoundEffect(SoundEffectConstants.NAVIGATION_LEFT);
        List<BarcodeFormat> formats = new ArrayList<>();
        // Modes 1 and 2 narrow the decoded formats; other modes keep the scanner's own format
        // list.
        if (mode == 1) {
            formats.add(BarcodeFormat.PDF_417);
            formats.add(BarcodeFormat.CODE_39);
            scanner.setFormats(formats);
        } else if (mode == 2) {
            formats.add(BarcodeFormat.QR_CODE);
            scanner.setFormats(formats);
        }

        setContentView(scanner);

        scanner.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Switches the torch and records the new state; returning false leaves the long
                // press unconsumed.
                if(flashOff){
                    scanner.setFlash(true);
                    flashOff=false;
                } else {
                    scanner.setFlash(false);
                    flashOff=true;
                }
                return false;
            }
        });


        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("¿Desea utilizar el flash de su cámara para leer código de su documento?");
        builder.setTitle("SIN RNP LE CONSULTA");
        // SI turns the flash on and clears flashOff so the next long press turns it off; NO leaves
        // it off.
        builder.setPositiveButton("SI", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                scanner.setFlash(true);
                flashOff=false;
            }
        });
        builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.setCancelable(false);
        AlertDialog dialog = builder.create();
        dialog.show();

    }
                    //**********************************************************************************************************
                    // MANEJO DE PERMISOS
                    //**********************************************************************************************************
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        // Only request code 1 and its first result are checked; a grant moves on to the helper's
        // dialog-based request, and a refusal closes the screen.
        if (requestCode == 1) {
            if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {

                helper.requestPermissionsWithDialog(this, this);
            } else {
                Toast.makeText(getApplicationContext(), "Conceda los permisos para poder proceder", Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    }

    @Override
    public void onPause() {
        // Agregar también acá para liberar los recursos.
        super.onPause();
        // Stops the camera while the screen is paused; onResume restarts it and registers this
        // activity as result handler again.
        scanner.stopCamera();
        wakeLock.release();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The timer exists only in mode 1; location updates are removed in every mode, whether or
        // not any were requested.
        if (timer != null) {
            timer.cancel();
        }
        ((LocationManager) getSystemService(LOCATION_SERVICE)).removeUpdates(locationListener);
    }
    @Override
    @SuppressLint("WakelockTimeout")
    public void onResume() {
        super.onResume();
        // The handler is set before startCamera so that reads are delivered here;
        // resumeCameraPreview elsewhere passes this same activity.
        scanner.setResultHandler(this);
        scanner.startCamera();
        wakeLock.acquire();
    }
}
