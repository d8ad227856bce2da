/*
 * Hosts a WebView that loads a bundled HTML page and exposes WebAppInterface to its JavaScript as
 * RNP. Page calls show dialogs, close the activity, or start an HTTPS POST through startRequest,
 * which spawns a RequestThread. Results come back on the UI thread. Type 1 successes and every
 * error go to deliverJsResponse, which calls the page's respuesta2. Type 2 successes go to
 * handleServerResponse, which calls respuesta. In both cases the body is Base64-encoded.
 */
package info.pellerix.sin_rnp;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

public class solicitar_traslado_dni_inter extends AppCompatActivity
{
    /**
     * Set in onCreate; every bridge method and delivery posts to it, so they all require onCreate
     * to have run.
     */
    WebView webView;
    /**
     * The activity itself, used as the context for dialogs and AppHelper.
     */
    Context context = this;

    class WebAppInterface
    {
        Context context;
        WebAppInterface(Context context)
        {
            this.context=context;
        }

        @JavascriptInterface
        public void salir()
        {
            finish();
        }

        @JavascriptInterface
        public void alerta(final String alerta)
        {
            // Posted to the UI thread because the dialog is built from the bridge thread; it can't
            // be cancelled, and its only button just dismisses it.
            webView.post(new Runnable()
            {
                public void run()
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setMessage(alerta);
                    builder.setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which) {}
                    });

                    builder.setCancelable(false);
                    builder.show();
                }
            });
        }

        @JavascriptInterface
        public void procesar_solicitud_traslado_ni(final String dni, final String foto, final String correo, final String pais, final String cons, final String celu)
        {
            webView.post(new Runnable()
            {
                public void run()
                {
                    AlertDialog.Builder builder  = new AlertDialog.Builder(context);
                    builder.setMessage("¿Desea proceder a enviar su solicitud?");
                    builder.setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            String correoEnviado;
                            // An empty correo is sent as "@" rather than as an empty value.
                            if(correo.length() < 1)
                            {
                               correoEnviado = "@";
                            }
                            else
                            {
                               correoEnviado = correo;
                            }

                            // Hashtable.put throws on null, so every argument passed from the page
                            // must be non-null.
                            Hashtable<String, String> params = new Hashtable<String, String>();
                                params.put("dni", dni);
                                params.put("foto", foto);
                                params.put("correo", correoEnviado);
                                params.put("pais", pais);
                                params.put("cons", cons);
                                params.put("celu", celu);

                            startRequest("https://cb.rnp.hn/SIN_RNP/App/cancilleriaTraslado/consultaDisponibilidad", params, 2);
                        }
                    });
                    builder.setNegativeButton(R.string.cancelar, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // On cancel, removes the inline style attribute from the page's divmsg
                            // element.
                            webView.loadUrl("javascript:divmsg.removeAttribute('style');");
                        }
                    });
                    builder.setCancelable(false);
                    builder.show();
                }
            });
        }

        @JavascriptInterface
        public void obtener_paises()
        {
            // Built on the bridge thread and used inside the posted runnable; the only parameter
            // is cons=true.
            Hashtable<String, String> params = new Hashtable<String, String>();
                params.put("cons", "true");

            webView.post(new Runnable()
            {
                public void run()
                {
                    // Type 1: a 200 reply comes back through deliverJsResponse as a respuesta2
                    // call.
                    startRequest("https://cb.rnp.hn/SIN_RNP/App/cancilleriaTraslado/obtenPaises", params, 1);
                }
            });
        }

        @JavascriptInterface
        public void repro()
        {
            webView.post(new Runnable()
            {
                public void run()
                {
                    // loadUrl must run on the UI thread, hence the post.
                    webView.loadUrl("javascript:repro();");
                }
            });
        }
    }

    /**
     * Reads the body only when Content-Type equals application/json exactly; a value with
     * parameters, such as application/json; charset=utf-8, gets the fixed error JSON instead.
     * Lines are joined with no separator and decoded with the platform default charset.
     */
    public String readResponseBody(InputStream in, String resContentType)
    {
        StringBuffer response = new StringBuffer();
        BufferedReader input = null;
        try
        {
            // A null content type throws NullPointerException here, which is not caught below and
            // so reaches RequestRunnable as a connection error.
            if(resContentType.equals("application/json"))
            {
                input = new BufferedReader(new InputStreamReader(in));
                String line;
                while ((line = input.readLine()) != null)
                {
                    response.append(line);
                }
            }
            else
            {
                // Non-JSON replies still reach the page as JSON: an array with one object whose
                // typ is "0" and whose msg is a fixed error text.
                response.append("[ { \"typ\" : \"0\", \"msg\" : \"Error al obtener respuesta del servidor\" } ]");
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
            // Discards any partial body, so only the exception's text is returned.
            response = new StringBuffer();
            response.append(e);
        }
        finally
        {
            if (input != null)
            {
                try
                {
                    input.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }

        return response.toString();
    }

    /**
     * Safe to call from any thread because it posts to the WebView. It Base64-encodes the body
     * with AppHelper and calls respuesta2 with the body and code as single-quoted strings, e.g. a
     * connection error becomes respuesta2 with the encoded placeholder and '600'.
     */
    public void deliverJsResponse(final String body, final int code)
    {
        webView.post(new Runnable()
        {
            public void run()
            {
                AppHelper helper = new AppHelper(context);
                String base64_body = helper.encodeBase64(body);
                webView.loadUrl("javascript:respuesta2('"+base64_body+"', '"+String.valueOf(code)+"')");
                return;
            }
        });
    }

    /**
     * Each call starts a new RequestThread, so requests run in parallel and each reports on its
     * own; tipo (1 or 2) picks the success handler in SuccessDelivery.
     */
    public void startRequest(String url, Hashtable<String, String> params, int tipo)
    {
        try
        {
            RequestThread rt = new RequestThread(this, params, url, tipo);
            rt.start();
        }
        catch (Exception e)
        {
            Log.e("ERROR =>", ""+e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * For 200, posts a respuesta call with the Base64 body. Each listed error code shows a fixed
     * message through AppHelper.showMessage on the calling thread, and 600 matches the code
     * ConnectionErrorDelivery sends. Unlisted codes do nothing.
     */
    public void handleServerResponse(final String body, int code)
    {
        if(code == 200)
        {
            webView.post(new Runnable()
            {
                public void run()
                {
                    AppHelper helper = new AppHelper(context);
                    String base64_body = helper.encodeBase64(body);
                    webView.loadUrl("javascript:respuesta('" + base64_body + "')");
                    return;
                }
            });

        }
        else if(code == 400)
        {
            AppHelper alert = new AppHelper(context);
            alert.showMessage("Petición incorrecta");
        }
        else if(code == 401)
        {
            AppHelper alert = new AppHelper(context);
            alert.showMessage("No autorizado");
        }
        else if(code == 403)
        {
            AppHelper alert = new AppHelper(context);
            alert.showMessage("Acceso restringido");
        }
        else if(code == 404)
        {
            AppHelper alert = new AppHelper(context);
            alert.showMessage("Servicio no encontrado");
        }
        else if(code == 500)
        {
            AppHelper alert = new AppHelper(context);
            alert.showMessage("Se produjo un error interno en el servidor");
        }
        else if(code == 502)
        {
            AppHelper alert = new AppHelper(context);
            alert.showMessage("Enlace de conexión no válido");
        }
        else if(code == 503)
        {
            AppHelper alert = new AppHelper(context);
            alert.showMessage("Servicio no disponible");
        }
        else if(code == 504)
        {
            AppHelper alert = new AppHelper(context);
            alert.showMessage("Tiempo de espera agotado");
        }
        else if(code == 600)
        {
            AppHelper alert = new AppHelper(context);
            alert.showMessage("Error general, por favor verifique su conexión a internet y intente nuevamente");
        }
    }

    @Override
    public void onBackPressed()
    {
        // super.onBackPressed is not called, so Back never closes the activity; it only asks the
        // page to stop the camera, and leaving is left to salir.
        webView.loadUrl("javascript:detenerCamara();");
    }

    @SuppressLint({"JavascriptInterface", "SetJavaScriptEnabled"})
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.solicitar_traslado_dni_inter);
        webView = findViewById(R.id.nave);
        webView.loadUrl("file:///android_asset/traslado_dni/traslado_dni_inter.html");
        WebSettings ws = webView.getSettings();
        ws.setJavaScriptEnabled(true);
            ws.setJavaScriptCanOpenWindowsAutomatically(true);
        // A plain WebViewClient keeps navigation inside this WebView instead of handing links to
        // another app.
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient()
        {
            @Override
            public void onPermissionRequest(PermissionRequest request)
            {
                // PermissionRequest exists from API 21; every resource the page asks for is
                // granted without prompting the user.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                {
                    request.grant(request.getResources());
                }
            }
        });
        // Page scripts reach WebAppInterface as the global RNP; the @SuppressLint above covers
        // this call and enabling JavaScript.
        webView.addJavascriptInterface(new WebAppInterface(this), "RNP");
    }
}
