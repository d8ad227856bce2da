/*
 * Hosts a WebView showing a bundled HTML page and queries the server with data from the launching
 * intent. The page calls back through the object registered as "RNP": cargado starts the request
 * and mensaje shows dialogs. sendRequest hands the work to a ConsultaThread, whose PostRequestTask
 * posts the result back so handleResponse runs on the UI thread, either showing a message or
 * passing the JSON to the page's respuesta function. WebView and dialog work from the bridge is
 * posted to webView because bridge methods run off the UI thread.
 */
package info.pellerix.sin_rnp;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

public class validar_dni extends AppCompatActivity {

    /**
     * The activity itself; PostRequestTask reads resources through it and AppHelper is built with
     * it.
     */
    final Context context = this;
    WebView webView;

    @SuppressLint({"SetJavaScriptEnabled","JavascriptInterface"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.validar_dni);
        // Clears WebView databases, web storage, cookies (API 21 and up only) and the view's
        // cache, form data, history and SSL choices, so each open starts without saved web state.
        getApplicationContext().deleteDatabase("webview.db");
        getApplicationContext().deleteDatabase("webviewCache.db");
        WebStorage.getInstance().deleteAllData();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().removeAllCookies(null);

            CookieManager.getInstance().flush();
        }
        webView = findViewById(R.id.nave);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setJavaScriptEnabled(true);
        webView.clearCache(true);
        webView.clearFormData();
        webView.clearHistory();
        webView.clearSslPreferences();
        // The generated UUID as query string gives each load a distinct URL; loadUrl only starts
        // loading, so the bridge added on the next line still reaches this page.
        webView.loadUrl( "file:///android_asset/validar_dni/valida.html?"+new AppHelper(this).generateUuid());
        webView.addJavascriptInterface(new WebAppInterface(this),"RNP");
    }
    /**
     * Back does not call super: it runs the page's vis() and then finishes the activity from a
     * posted task.
     */
    @Override
    public void onBackPressed() {
        webView.loadUrl("javascript:vis();");
        webView.post(new Runnable() {
            public void run() {
                finish();
            }
        });
    }
    class WebAppInterface {
        Context context;
        WebAppInterface(Context context){
            this.context = context;
        }

        @JavascriptInterface
        public void cargado(){
            webView.post(new Runnable() {
                        public void run() {
                            Hashtable<String, String> params = new Hashtable<String, String>();
                            try{
                                // Hashtable rejects null values, so a missing "cod" or "tipo"
                                // extra throws NullPointerException here and the activity shows a
                                // toast and closes without sending.
                                Intent myIntent = getIntent();
                                params.put("corre",myIntent.getStringExtra("cod"));
                                params.put("tipo",myIntent.getStringExtra("tipo"));
                            }catch(Exception e){
                                Toast.makeText(validar_dni.this.context,"No se recibieron datos a consultar",Toast.LENGTH_SHORT).show();
                                finish();
                                return;
                            }
                            webView.loadUrl("javascript:vis();");
                            String url = "https://servicio.example/validadniplat/consulta_dni_barra_mov_vh";
                            sendRequest(url, params);
                        }
                    });
        }
        @JavascriptInterface
        public void mensaje(final String msg,final boolean finish){
            webView.post(new Runnable() {
                public void run() {
                    // context is this object's field, the activity passed in onCreate; the dialog
                    // closes only through its button, which also closes the activity when finish
                    // is true.
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setMessage(msg);
                    builder.setCancelable(false);
                    builder.setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            if (finish){
                                webView.post(new Runnable() {
                                    public void run() {
                                        finish();
                                    }
                                });
                            }
                        }
                    });
                    builder.show();
                }
            });
        }

    }
    // Non-JSON responses are replaced by an error entry in the format the caller expects.
    public String readBody(InputStream in, String contentType){

        StringBuffer response = new StringBuffer();
        BufferedReader rd = null;
        try{
            // Only the exact type "application/json" reads the stream; a type carrying parameters
            // gets the error entry, and a null type throws NullPointerException to the caller.
            if(!contentType.equals("application/json")){
                response.append("[ { \"typ\" : \"0\", \"msg\" : \"Error al obtener respuesta del servidor\" } ]");
            }else{
                rd = new BufferedReader(new InputStreamReader(in));
                String line;
                while ((line = rd.readLine()) != null) {
                    response.append(line);
                }
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            // On a read error the body becomes the exception's text, which is not JSON, so
            // handleResponse later shows its generic error.
            response = new StringBuffer();
            response.append(ex);
        }finally {
            if (rd != null) {
                try {
                    rd.close();
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }
        return response.toString();
    }
    /**
     * For 200 it walks the JSON array: typ "0" shows its msg, typ "1" sends the body to the page,
     * other typ values are skipped; e.g. [{"typ":"0","msg":"X"}] shows X. Bad JSON or a missing
     * typ or msg shows the generic error, after earlier entries were already handled.
     */
    public void handleResponse(String content, int rs) {
        String stringMessage = "";
        if(rs == 200){
            try {
                JSONArray json = new JSONArray(content);
                for (int i = 0; i < json.length(); i++) {
                    JSONObject e = json.getJSONObject(i);
                    switch(e.getString("typ")){
                        case "0":{
                            stringMessage = e.getString("msg");
                            new AppHelper(context).showMessage(stringMessage);
                            break;
                        }
                        case "1":{
                            webView.post(new Runnable() {
                                public void run() {
                                    // The whole content, not just this entry, goes to respuesta()
                                    // as AppHelper's Base64 text; two typ "1" entries send it
                                    // twice.
                                    String base = new AppHelper(context).encodeBase64(content);
                                    webView.loadUrl("javascript:respuesta('"+base+"')");
                                }
                            });
                            break;
                        }
                    }
                }

            } catch (JSONException ex) {
                new AppHelper(context).showMessage("Se produjo un error al intentar realizar su solicitud, por favor intente nuevamente");
            }
        }else if (rs == 400) {
            new AppHelper(context).showMessage("Petición incorrecta");
        } else if (rs == 401) {
            new AppHelper(context).showMessage("No autorizado");
        } else if (rs == 403) {
            new AppHelper(context).showMessage("Acceso restringido");
        } else if (rs == 404) {
            new AppHelper(context).showMessage("Servicio no encontrado");
        } else if (rs == 500) {
            new AppHelper(context).showMessage("Se produjo un error interno en el servidor");
        } else if (rs == 502) {
            new AppHelper(context).showMessage("Enlace de conexión no válido");
        } else if (rs == 503) {
            new AppHelper(context).showMessage("Servicio no disponible");
        } else if (rs == 504) {
            new AppHelper(context).showMessage("Tiempo de espera agotado");
        } else if (rs == 600) {
            new AppHelper(context).showMessage("Error general, por favor verifique su conexión a internet y intente nuevamente");
        }
    }

    /**
     * Each call starts a new ConsultaThread and returns at once; if starting it throws, the error
     * is only logged and handleResponse is never called.
     */
    public void sendRequest(String url,final Hashtable params) {

        try{
            ConsultaThread thread = new ConsultaThread(this, params, url);
            thread.start();
        }catch (Exception e){
            Log.e("ERROR =>",""+e.getMessage());
            e.printStackTrace();
        }
    }
}
