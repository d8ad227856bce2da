/*
 * Shared helper for the app's activities. It converts text to and from Base64 and asks for the
 * storage, camera and location permissions under request code 1. It also checks number and code
 * input, shows a one-button message dialog, creates the rnpDes folder on external storage and
 * makes random UUIDs. Activities build it with themselves as the context, which showMessage needs
 * to build its dialog. lector_qr handles the answer to the permission request and calls
 * requestPermissionsWithDialog from there, and mis_actas reads the folder that createStorageFolder
 * makes.
 */
package info.pellerix.sin_rnp;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.UUID;

public class AppHelper extends AppCompatActivity {

    /**
     * Log tag that other activities read through their helper, for example inicio and lector_qr.
     */
    String tag = "DOCU_APP";
    String encodedString = "YUhSMGNITTZMeTlqWWk1eWJuQXVhRzR2VTBsT1gxSk9VQzluWlc1alpYSnVZV05xY3pJPQ==";

    Context context;
    /**
     * The passed context is kept for showMessage; the permission methods take their own context
     * and activity arguments instead.
     */
    AppHelper(Context _context){
        this.context = _context;
    }

    // decodifica un string en base64 a UTF-8
    public static String decodeBase64(String base64String) {
        String decodedString = null;
        byte[] base64Bytes = null;
        // Base64.decode throws IllegalArgumentException when the input is not valid Base64; only
        // the charset step below is caught, and it leaves a null result if it fails.
        base64Bytes = Base64.decode(base64String, Base64.DEFAULT);

        try
        {
            decodedString = new String(base64Bytes, "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }
        return decodedString;
    }

    // Codificar un string en  base64 a UTF-8
    public String encodeBase64(String plainString)
    {
        String encodedString = null;
        byte[] byteArray = null;

        try
        {
            byteArray = plainString.getBytes("UTF-8");
            // With Base64.DEFAULT the output is wrapped into lines and ends with a newline, so a
            // caller comparing it with a one-line string must trim it.
            encodedString = Base64.encodeToString(byteArray, Base64.DEFAULT);
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }
        return encodedString ;
    }

    /**
     * Below Android 6.0 nothing happens, since those versions grant permissions at install time.
     * If any of the four permissions is missing, all four are requested together under request
     * code 1, which lector_qr.onRequestPermissionsResult matches; otherwise a toast confirms that
     * everything is granted.
     */
    public void requestPermissions(Context context, Activity activity){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { // Marshmallow+
            //Estamos en una version marshmallow o superior

            if (activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                    || activity.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                    || activity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    || activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED){

                    // Solicita los permisos requeridos por el App
                    ActivityCompat.requestPermissions(activity,new String[]{
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.CAMERA,
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                            Manifest.permission.ACCESS_FINE_LOCATION},
                            1);
            }else {
                Toast.makeText(context, "Puede proceder usted tiene todos los permisos para manejar el App", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Same check as requestPermissions, but when something is missing it first explains why in a
     * dialog. Accepting requests all four permissions again with request code 1; cancelling shows
     * a toast and finishes the given activity.
     */
    public void requestPermissionsWithDialog(final Context context, final Activity activity){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { // Marshmallow+
            //Estamos en una version marshmallow o superior

            if (activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                    || activity.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                    || activity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    || activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED){


                final AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Permisos desactivados");
                builder.setMessage("Debe aceptar todos los permisos para poder utilizar DOCU APP");
                builder.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Solicita los permisos requeridos por el App
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            ActivityCompat.requestPermissions(activity,new String[]{
                                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                            Manifest.permission.CAMERA,
                                            Manifest.permission.ACCESS_COARSE_LOCATION,
                                            Manifest.permission.ACCESS_FINE_LOCATION},
                                    1);

                        }
                    }
                });
                builder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Toast.makeText(context, "El App se cerro devido a la no autorizaci\u00f3n", Toast.LENGTH_SHORT).show();
                        activity.finish();
                    }
                });
                builder.show();

            }else {
                Toast.makeText(context, "Ahora usted puede proceder, usted tiene todos los permisos para manejar el App", Toast.LENGTH_SHORT).show();
            }
        }
    }

    // Este metodo verifica si un String se puede convertir en flotante
    public boolean isFloat(String val){
        try{
            // parseFloat trims surrounding whitespace and also accepts forms such as "1e3",
            // "2.5f", "NaN" and "Infinity"; a null argument throws NullPointerException, which is
            // not caught here.
            Float.parseFloat(val);
            return true;
        }catch(NumberFormatException ex){
            Log.e("DOCU",ex.getMessage());
            return false;
        }
    }

    // Un codigo valido no esta vacio y solo tiene letras y digitos
    public boolean isValidCode(String code){
        // matches tests the whole string, so "AB12" passes while "AB-12" and the empty string
        // fail; a null code throws NullPointerException.
        return code.matches("[A-Za-z0-9]+");
    }

    public androidx.appcompat.app.AlertDialog showMessage(String message){
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(context);
        builder.setMessage(message);
        // The button has an empty handler because pressing it already dismisses the dialog; with
        // setCancelable(false) it is the only way to close it.
        builder.setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });
        builder.setCancelable(false);
        // Returns the shown dialog so a caller can dismiss it itself.
        return builder.show();
    }

    // Creacion de carpeta interna para App
    public void createStorageFolder(){
        // Folder under the external storage root; mis_actas lists the same path. Creating it needs
        // the storage permission, and the boolean from mkdirs is ignored, so a failure goes
        // unnoticed.
        File myDir = new File(Environment.getExternalStorageDirectory(),"/rnpDes");
        if ( !myDir.exists() ) {
            myDir.mkdirs();
        }
    }

    // Genera un uuid internamente
    public String generateUuid(){
        // Random version 4 UUID in its 36-character text form.
        return UUID.randomUUID().toString();
    }
}
