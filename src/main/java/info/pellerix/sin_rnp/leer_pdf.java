/*
 * Fetches an identity document as a PDF, shows it page by page and lets the user share it, in one
 * of three modes read from the "modo" intent extra. Mode 1 asks who the document is for, collects
 * a child's identity number when needed, and POSTs dni, location and other form fields through
 * RequestTask; a JSON reply either shows a message or carries a Base64 PDF that is written into
 * the rnpDes folder on external storage and displayed. Mode 2 opens a file already saved in that
 * folder, and mode 3 GETs a URL from the intent, streams the body into the external cache
 * directory and shows it without the share button. The fields mode, latitude, longitude, dialog,
 * downloadedFileName, responseCode and contentType carry state between onCreate, the location
 * callbacks, the background task and onPostExecute. showMessage must run before a RequestTask
 * starts, because onPostExecute changes or dismisses the dialog it creates.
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
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.github.barteksc.pdfviewer.scroll.DefaultScrollHandle;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.shockwave.pdfium.PdfDocument;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

/**
 * The PDF viewer reports back through the two listener interfaces: openPdf registers this activity
 * with onPageChange and onLoad, so onPageChanged and loadComplete run for every document it loads.
 */
public class leer_pdf extends AppCompatActivity implements OnPageChangeListener, OnLoadCompleteListener{
    /**
     * helper supplies the storage folder, the permission requests, the log tag and the encoded
     * endpoint string used by the mode 1 requests.
     */
    private PDFView pdfView; AppHelper helper=new AppHelper(this);
    /**
     * Last page reported by onPageChanged; each load passes it as defaultPage, so a reload opens
     * on the page the user was viewing.
     */
    private Integer pageIndex = 0;
    /**
     * title is the prefix of the page counter set in onPageChanged and is never changed, so the
     * counter reads like " 2 / 5".
     */
    private String title = "";  FloatingActionButton fab;
    AlertDialog.Builder dialogBuilder; AlertDialog dialog;
    /**
     * downloadedFileName is set by doInBackground in mode 3 and by onPostExecute in the other
     * modes; defaultFileName is the template that gets a running number inserted before ".pdf".
     */
    private String downloadedFileName = ""; private String defaultFileName="DOC_APP_acta_nac_.pdf";
    /**
     * mode 0, the default when the extra is absent, matches no branch in onCreate, so nothing is
     * requested or loaded.
     */
    int mode=0;String dni="",childId="";
    private FusedLocationProviderClient locationClient; private LocationManager locationManager;
    /**
     * latitude and longitude stay empty strings until a location fix arrives; downloadName is the
     * fixed cache file name used for every mode 3 download.
     */
    private String latitude="",longitude="";String downloadName="acta_val.pdf";
    /**
     * Created only in mode 1, so onDestroy uses a non-null timer as the sign that location updates
     * were registered.
     */
    private Timer timer;

    @Override
    @SuppressLint("RestrictedApi")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.leer_pdf);
        pdfView = findViewById(R.id.pdfView);    fab=findViewById(R.id.fab);
        // The storage folder and the permission requests come before any branch, so they run in
        // every mode.
        helper.createStorageFolder();   helper.requestPermissions(this,this);
        try {
             mode=this.getIntent().getIntExtra("modo",0);
             if(mode==1){
                 // The fused client exists only in mode 1, the only mode that calls
                 // startLocationUpdates.
                 locationClient = LocationServices.getFusedLocationProviderClient(this);
                 startLocationUpdates();
                 timer = new Timer();
                 // The timer starts with no delay and fires every 300 ms on its own thread,
                 // calling startLocationUpdates again each time so latitude and longitude keep
                 // following fresh fixes.
                 timer.scheduleAtFixedRate(new TimerTask() {
                     @Override
                     public void run() {
                         startLocationUpdates();
                     }

                 }, 0, 300);
                 dni= getIntent().getStringExtra("dni");
                 // This local builder shadows the dialogBuilder field. Its three buttons are
                 // cancel, which closes the activity; personal, which requests the user's own
                 // document; and descendant, which first asks for a child's number.
                 AlertDialog.Builder dialogBuilder= new AlertDialog.Builder(this);
                 dialogBuilder.setMessage(R.string.para_quien_es_el_acta);
                 dialogBuilder.setNeutralButton(R.string.cancelar,new DialogInterface.OnClickListener() {
                     @Override
                     public void onClick(DialogInterface dialog, int which) {
                         finish();
                     }
                 });

                 dialogBuilder.setNegativeButton(R.string.personal, new DialogInterface.OnClickListener() {
                     @Override
                     public void onClick(DialogInterface dialog, int which) {
                         // showMessage stores the waiting dialog in the dialog field;
                         // onPostExecute later replaces its message or dismisses it.
                         showMessage("Buscando documento");
                         Hashtable params = new Hashtable();
                         params.put("dni",dni);
                         startLocationUpdates();
                         // A live fix wins if either coordinate is non-empty; otherwise the lat
                         // and lon intent extras are used. For example, with no fix and extras
                         // "14.1" and "-87.2", loc becomes "14.1,-87.2". If both sources are
                         // empty, loc is left out.
                         if(!latitude.isEmpty()||!longitude.isEmpty()) {
                             params.put("loc",latitude+","+ longitude);
                         }else{
                             if(!getIntent().getStringExtra("lat").isEmpty()||!getIntent().getStringExtra("lon").isEmpty()){
                                 params.put("loc",getIntent().getStringExtra("lat")+","+ getIntent().getStringExtra("lon"));
                             }
                         }
                         // In this path the descendant dialog has not set childId, so hijo goes
                         // out empty, and tipo is fixed to dniN.
                         params.put("hijo",childId);
                         params.put("tipo","dniN");
                         params.put("sistema","Android");
                         // The endpoint is helper.encodedString passed through
                         // AppHelper.decodeBase64 twice. The task's constructor then overwrites
                         // sistema with its own value.
                         new RequestTask(leer_pdf.this, AppHelper.decodeBase64(AppHelper.decodeBase64(helper.encodedString)), params).execute();

                     }
                 });
                 dialogBuilder.setPositiveButton(R.string.descendiente, new DialogInterface.OnClickListener() {
                     @Override
                     public void onClick(DialogInterface dialog, int which) {
                         final AlertDialog.Builder childIdDialog = new AlertDialog.Builder(leer_pdf.this);

                         childIdDialog.setTitle("Ingrese el número de identidad de su hijo(a)");

                         // The text field is built in code and becomes the whole body of the
                         // child-number dialog.
                         final EditText editText = new EditText(leer_pdf.this);
                         editText.setHint("EJ: 010219900000");
                         editText.setInputType(InputType.TYPE_CLASS_NUMBER);

                         LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                                 LinearLayout.LayoutParams.MATCH_PARENT,
                                 LinearLayout.LayoutParams.WRAP_CONTENT
                         );

                         editText.setLayoutParams(lp);
                         editText.setPadding(10, 10, 10, 10);

                         // Two filters apply together: alphanumericFilter rejects any insert
                         // containing a character that is not a letter or digit, and LengthFilter
                         // caps the text at 13 characters.
                         editText.setFilters(new InputFilter[] { alphanumericFilter, new InputFilter.LengthFilter(13) });
                         childIdDialog.setView(editText);

                         childIdDialog.setCancelable(false);


                         childIdDialog.setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
                             @Override
                             public void onClick(DialogInterface dialog, int whichButton) {
                                 childId =editText.getText().toString();
                                 // Only exactly 13 characters are accepted. A 12-digit entry
                                 // clears childId, shows a toast and closes the activity, so no
                                 // request is sent.
                                 if(childId.length()!=13){
                                     childId= "";
                                     Toast.makeText(leer_pdf.this,"Numero de identidad incorrecto",Toast.LENGTH_SHORT).show();
                                     finish();
                                 }else {
                                     showMessage("Buscando documento");
                                     // Unlike the personal path, hijo is passed through
                                     // CodeEncoder, tpac is set to gen, and no tipo is added here
                                     // unless the tipo intent extra supplies it in doInBackground.
                                     Hashtable params = new Hashtable();      CodeEncoder encoder = new CodeEncoder();
                                     params.put("dni", dni);
                                     params.put("hijo",encoder.encodeText(childId));
                                     params.put("tpac","gen");
                                     params.put("sistema", "Android");
                                     startLocationUpdates();
                                     if(!latitude.isEmpty()||!longitude.isEmpty()) {
                                         params.put("loc",latitude+","+ longitude);
                                     }else{
                                         if(!getIntent().getStringExtra("lat").isEmpty()||!getIntent().getStringExtra("lon").isEmpty()){
                                             params.put("loc",getIntent().getStringExtra("lat")+","+ getIntent().getStringExtra("lon"));
                                         }
                                     }
                                     new RequestTask(leer_pdf.this, AppHelper.decodeBase64(AppHelper.decodeBase64(helper.encodedString)), params).execute();

                                 }
                             }
                         });

                         childIdDialog.setNegativeButton(R.string.cancelar, new DialogInterface.OnClickListener() {
                             @Override
                             public void onClick(DialogInterface dialog, int whichButton) {

                                 finish();
                             }
                         });

                         childIdDialog.show();

                     }
                 });

                 // Neither dialog can be dismissed by back or an outside tap, so the user must
                 // pick a button, and each button either sends a request or finishes the activity.
                 dialogBuilder.setCancelable(false);

                 dialogBuilder.show();
            }else if(mode==2){
                 // docnom is a bare file name, which openPdf resolves inside the rnpDes folder.
                 openPdf(getIntent().getStringExtra("docnom"));
            }else if(mode==3){
                 // The waiting dialog must exist before the task runs, because onPostExecute
                 // dismisses it in mode 3.
                 showMessage("Esperando documento de validación");
                 Hashtable params = new Hashtable();
                 params.put("tpac","val");
                 // The URL from the intent has its upper-case HTTP or HTTPS scheme and host prefix
                 // rewritten to the lower-case https form; the rest of the URL is kept unchanged.
                 new RequestTask(this, getIntent().getStringExtra("url").replace("HTTPS://QR.REGISTRY.EXAMPLE","https://qr.registry.example").replace("HTTP://QR.REGISTRY.EXAMPLE","https://qr.registry.example"),params).execute();
                 // Sharing is not offered for mode 3 downloads; onPostExecute and loadComplete
                 // both keep the button hidden in this mode.
                 fab.setVisibility(View.GONE);

            }
        } catch (Exception e) {
            // Any exception during setup is only logged, so the activity stays open with an empty
            // viewer.
            Log.e(helper.tag,e.getMessage());
        }

    }

    @Override
    public void onPageChanged(int page, int pageCount) {
        // page is zero-based; for the first of three pages the title becomes " 1 / 3", with a
        // leading space from the empty title.
        pageIndex=page;
        setTitle(String.format("%s %s / %s", title, page + 1, pageCount));
    }

    /**
     * Shares a file from the rnpDes folder through a chooser. The folder is created if missing,
     * but the file itself is not checked before sharing.
     */
    public void shareFile(String fileName){
        File directory = new File(Environment.getExternalStorageDirectory(), "/rnpDes");

        if (!directory.exists()) {
            directory.mkdir();

        }
        final File pdfFile = new File(directory,fileName);
        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.setType("application/pdf");
            // getUriForFile needs a FileProvider declared with this authority that covers the
            // file's path; otherwise it throws, and the catch below turns that into a toast.
            Uri uri = FileProvider.getUriForFile(this, this.getPackageName() + ".fileprovider", pdfFile);
            // The grant flags let the receiving app open the content URI without storage
            // permission of its own.
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.putExtra(Intent.EXTRA_TEXT,"Acta DOC APP");
            intent.putExtra(Intent.EXTRA_SUBJECT,"Escriba un asunto");
            startActivity(Intent.createChooser(intent, "Compartir con:")); } catch (Exception e) {
                    Log.e(helper.tag,e.getMessage());
            Toast.makeText(leer_pdf.this, "Esta acción no se pudo completar "+e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Walks the bookmark tree depth first, descending into every bookmark that has children and
     * passing a prefix one dash longer at each level.
     */
    public void addBookmarks(List<PdfDocument.Bookmark> bookmarks, String space){
        for(PdfDocument.Bookmark b: bookmarks){
            if(b.hasChildren())
                addBookmarks(b.getChildren(),space+"-");
        }
    }

    @SuppressLint("RestrictedApi")
    @Override
    public void loadComplete(int i) {
        // Fires once a document finishes loading, so the share button appears only when there is
        // something to share, and never in mode 3.
        if(mode!=3){ fab.setVisibility(View.VISIBLE);}
        pdfView.getDocumentMeta();

        addBookmarks(pdfView.getTableOfContents(),"-");
    }

    /**
     * Runs one HTTP exchange off the UI thread: in mode 1 a form POST whose JSON body becomes the
     * result, and in the other modes a GET whose body is streamed into the cache file.
     * responseCode and contentType are left on the task for onPostExecute to use.
     */
    class RequestTask extends AsyncTask<Void, Integer, String> {
        Context context;
        int responseCode = 0;
        String url,contentType="";
        Hashtable params;
            RequestTask(Context context, String url, Hashtable params) {
            this.context=context;
            this.url=url;
            this.params= params;
            // Hashtable.put replaces the existing entry, so the "Android" value put by callers is
            // sent as "android".
            params.put("sistema","android");

        }

        @SuppressLint("SSLCertificateSocketFactoryGetInsecure")
        @Override
        protected String doInBackground(Void... ignored) {
            String htmlResponse="";
            // Copies the parameters into an ordered map; the request keeps the Hashtable's
            // iteration order, not the order the callers put them in. Every key and value must be
            // a String, or the casts throw.
            Map<String, String> data = new LinkedHashMap<>();
            Set set = params.keySet();
            Iterator iterator = set.iterator();
            while (iterator.hasNext()) {
                Object entry = iterator.next();
                String key = (String) entry,value = (String) params.get(key);
                data.put(key, value);
            }
            try {
                // If the tipo extra is absent, getStringExtra returns null and isEmpty throws; the
                // catch only logs, so a missing extra just means no tipo field is added.
                String type = leer_pdf.this.getIntent().getStringExtra("tipo");
                if (!type.isEmpty()) {
                    if (type.equals("dniN")) {
                        data.put("tipo", "dniN");
                    }
                }
            }catch (Exception e){
                Log.e("DOC_APP","No es DNI Nueva");
            }
            // Builds an application/x-www-form-urlencoded body: each pair is URL-encoded in UTF-8
            // and the pairs are joined with "&". For example, dni=123 and loc=1.5,-2 become
            // "dni=123&loc=1.5%2C-2".
            StringBuilder stringBuilder = new StringBuilder();
            for (Map.Entry<String, String> entry : data.entrySet())
            {
                if (stringBuilder.length() != 0)
                    stringBuilder.append("&");
                try {
                    stringBuilder.append(URLEncoder.encode(String.valueOf(entry.getKey()), "UTF-8"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                stringBuilder.append("=");
                try {
                    stringBuilder.append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Starts as an empty array so the variable is always assigned, even if UTF-8 were
            // unavailable.
            byte[] urlParameters = new byte[0];
            try {
                urlParameters = stringBuilder.toString().getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            try {
                HttpsURLConnection conn;
                // Only mode 1 sends a POST with the form body; the other branch uses the default
                // GET.
                if(mode==1){
                    conn = (HttpsURLConnection) new URL(url).openConnection();
                    conn.setRequestMethod("POST");
                    conn.setDoInput(true);
                    conn.setDoOutput(true);
                    conn.setUseCaches(true);
                    conn.setAllowUserInteraction(true);
                    conn.setInstanceFollowRedirects(true);
                    conn.setSSLSocketFactory(new SslHelper().loadSocketFactory(context,"cba"));
                    // The User-Agent is the platform's http.agent property, a space, then two
                    // string resources joined with no separator.
                    conn.setRequestProperty ("User-Agent",
                            System.getProperty("http.agent") + " " +
                                    context.getResources().getString(R.string.app_sub_name) + context.getResources().getString(R.string.uagen));

                    // Opening the output stream already connects, so the later connect call has no
                    // effect; the body must be written before any response data is read.
                    OutputStream os = conn.getOutputStream();
                    os.write(urlParameters);

                    CookieManager manager = new CookieManager();

                    //obtenemos las cabeceras devueltas por el server de la peticion y que contienen las cookie
                    List<String> headerFields = conn.getHeaderFields().get("Set-Cookie");

                    if (headerFields != null) {
                        for (String cookie : headerFields) {
                            manager.getCookieStore().add(null, HttpCookie.parse(cookie).get(0));
                        }
                    }
                    conn.connect();
                    // Only a 200 response has its body read; any other status leaves the result
                    // empty, and onPostExecute decides from responseCode alone.
                    responseCode = conn.getResponseCode();

                    conn.getContentLength();

                    contentType = conn.getContentType();
                    if(responseCode==200){
                        InputStream is = conn.getInputStream();
                        htmlResponse = readResponse(is,conn.getContentType());
                    }
                }
             else {
                    new SslHelper().loadSocketFactory(context,"cba");
                    new SslHelper().configureSslChecks();
                    conn = (HttpsURLConnection) new URL(url).openConnection();

                    conn.setDoInput(true);
                    conn.setUseCaches(true);
                    conn.setAllowUserInteraction(true);
                    conn.setInstanceFollowRedirects(true);

                    conn.setRequestProperty ("User-Agent",
                            System.getProperty("http.agent") + " " +
                                    context.getResources().getString(R.string.app_sub_name) + context.getResources().getString(R.string.uagen));

                    CookieManager manager = new CookieManager();

                    //obtenemos las cabeceras devueltas por el server de la peticion y que contienen las cookie
                    List<String> headerFields = conn.getHeaderFields().get("Set-Cookie");

                    if (headerFields != null) {
                        for (String cookie : headerFields) {
                            manager.getCookieStore().add(null, HttpCookie.parse(cookie).get(0));
                        }
                    }
                    conn.connect();
                    conn.getContentLength(); //Toma el tamaño del archivo a descargar

                    responseCode = conn.getResponseCode();
                    contentType = conn.getContentType();
                    if(conn.getResponseCode()==HttpURLConnection.HTTP_OK){
                    // Tamaño esperado fijo, usado para el buffer y el cálculo del progreso
                    int size = 250000;
                    Log.e("DOCAPP",String.valueOf(size));
                    // Set here so that onPostExecute in mode 3 opens the same cache file this loop
                    // writes.
                    downloadedFileName=downloadName;
                    InputStream is = new BufferedInputStream(conn.getInputStream(), size);

                    // Each mode 3 download overwrites the same cache file, which deleteTempFile
                    // removes later.
                    OutputStream os = new FileOutputStream(context.getExternalCacheDir().getPath() + "/" + downloadName);

                    byte buffer[] = new byte[1024]; //Tamaño del buffer para la lectura (descarga)
                    long total = 0; //Descarga total (con 0 realmente hasta que se lea la primera porción)
                    int count; //Bytes leídos en cada lectura

                    // Copies the body in 1024-byte reads until read returns -1 at end of stream,
                    // publishing the running percentage after each read.
                    while ((count = is.read(buffer)) != -1) {
                        total += count;

                            int progress = (int) ((total * 100) / size);

                            publishProgress(progress);

                        os.write(buffer, 0, count);

                    }
                    os.flush(); //Limpia los datos residuales de procesos de escritura/lectura
                        //Se cierra el OutputStream y el InputStream
                        os.close(); is.close();
                }

                }
                conn.disconnect();
            } catch (ProtocolException e1) {
                e1.printStackTrace();
            } catch (MalformedURLException e) {
                htmlResponse = "err1 "+e.getMessage();
            } catch (Exception e) {
                htmlResponse = "err2 "+e.getMessage();
            }
            return (htmlResponse );
        }
        /**
         * Reads the body only when the content type is exactly "application/json". A value such as
         * "application/json; charset=utf-8" gets the fixed one-element JSON array with typ "0"
         * instead. A null type throws outside the IOException catch and ends up as an err2 result
         * in doInBackground.
         */
        public String readResponse(InputStream is,String type) {
            StringBuffer response=new StringBuffer();
            BufferedReader reader = null;
            try {
                String line;
                if(type.equals("application/json")) {
                    // No charset is given, so the reader uses the platform default to decode the
                    // bytes.
                    reader = new BufferedReader(new InputStreamReader(is));
                    while ((line = reader.readLine()) != null) {
                        response.append(line);

                    }
                }else{
                    response.append("[ { \"typ\" : \"0\", \"msg\" : \"Error al obtener respuesta del servidor\" } ]");
                }

            } catch (IOException e) {
                e.printStackTrace();
                // On a read error the partial text is dropped and replaced by the exception's
                // text, which is not JSON.
                response=new StringBuffer();
                response.append(e);
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return response.toString();
        }
        @SuppressLint("RestrictedApi")
        @Override
        protected void onPostExecute(String result) {
            // Runs on the UI thread. The beep plays for every result, including errors.
            super.onPostExecute(result);
            playBeep();
            if(mode!=3){

                    // The next file name is one past the number of files already in rnpDes: with
                    // two files, nfiles ends at 3 and the name becomes "DOC_APP_acta_nac_3.pdf".
                    File folder = new File(Environment.getExternalStorageDirectory(), "/rnpDes");
                    File[] allFiles = folder.listFiles();
                    int nfiles=1;
                for (int i = 0; i < allFiles.length; i++) {
                    nfiles++;
                }

                    downloadedFileName=defaultFileName.replace(".pdf",String.valueOf(nfiles)+".pdf");

                    // Decides in order: status 200 with a PDF type opens the numbered file, status
                    // 200 with a JSON type handles each array item, and every other combination
                    // shows the busy-server message with a close control.
                    if(responseCode==HttpURLConnection.HTTP_OK){
                        // contentType must equal the bare type after lowercasing; any parameter
                        // after it falls through to the error branch.
                        if(contentType.toLowerCase().equals("application/pdf")){
                            openPdf(downloadedFileName);
                            dialog.dismiss();
                        }
                        else if(contentType.toLowerCase().equals("application/json")){
                            try {
                                JSONArray json=new JSONArray(result);
                                for (int i=0;i<json.length(); i++){
                                    JSONObject data = json.getJSONObject(i);
                                    // Each item is chosen by its typ value: "1" shows the server's
                                    // msg, "2" carries the PDF in Base64, and any other value
                                    // matches no case and leaves the dialog as it is.
                                    switch (data.getString("typ")){
                                        case "1":

                                            // The same waiting dialog is reused, so the message
                                            // replaces "Buscando documento".
                                            dialog.setMessage(data.getString("msg"));

                                            final LinearLayout lm= new LinearLayout(leer_pdf.this);
                                            LinearLayout.LayoutParams par= new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);

                                            par.setMargins(0,50,0,10);
                                            lm.setLayoutParams(par);

                                            lm.setGravity(Gravity.RIGHT);
                                            TextView Close = new TextView(leer_pdf.this);
                                            Close.setText(R.string.x);
                                            Close.setPadding(15,15,15,15);

                                            // Tapping the X closes both the dialog and the
                                            // activity, the only way out of this non-cancelable
                                            // dialog.
                                            Close.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View view) {
                                                    dialog.dismiss();
                                                    finish();
                                                }
                                            });

                                            lm.addView(Close);
                                            // addContentView adds the close row on top of the
                                            // dialog's existing content, so the message stays
                                            // visible.
                                            dialog.addContentView(lm,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
                                            break;
                                        case "2":
                                            try {
                                                // Decodes the Base64 pdf field without line wrapping
                                                // and writes the bytes into rnpDes under the
                                                // numbered name chosen above.
                                                FileOutputStream fos = new FileOutputStream(new File(Environment.getExternalStorageDirectory(), "/rnpDes/"+downloadedFileName));
                                                fos.write(Base64.decode(data.getString("pdf"), Base64.NO_WRAP));
                                                fos.close();
                                                // The share button is bound to the same numbered
                                                // name, so sharing sends the file that was just
                                                // written.
                                                fab.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View view) {
                                                        shareFile(downloadedFileName);
                                                    }

                                                });


                                                // Loads through a file URI with the same settings as
                                                // openPdf; loadComplete then shows the share button.
                                                PDFView.Configurator configurator = pdfView.fromUri(Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "/rnpDes/"+downloadedFileName)));
                                                configurator.defaultPage(pageIndex);
                                                configurator.enableSwipe(true);
                                                configurator.swipeHorizontal(false);
                                                configurator.onPageChange(leer_pdf.this);
                                                configurator.enableAnnotationRendering(true);
                                                configurator.onLoad(leer_pdf.this);
                                                DefaultScrollHandle pdfScroll = new DefaultScrollHandle(leer_pdf.this);
                                                configurator.scrollHandle(pdfScroll);
                                                configurator.load();
                                                // The dialog is dismissed only after the write and
                                                // the load call succeed; file errors below just
                                                // print and leave the dialog showing.
                                                dialog.dismiss();
                                            } catch (FileNotFoundException e) {
                                                e.printStackTrace();
                                            } catch (IOException e) {
                                                e.printStackTrace();
                                            }
                                            break;
                                    }
                                }
                            } catch (JSONException ex) {
                                // Reached for any result that is not a JSON array, such as an
                                // "err2" text or the text of a read error.
                                dialog.setMessage("Se produjo un error en la respuesta, es posible que el servidor se encuentre ocupado");
                                final LinearLayout lm= new LinearLayout(leer_pdf.this);
                                LinearLayout.LayoutParams par= new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
                                par.setMargins(0,50,0,10);
                                lm.setLayoutParams(par);
                                lm.setGravity(Gravity.CENTER);
                                TextView Close = new TextView(leer_pdf.this);
                                Close.setText(R.string.x);
                                Close.setPadding(15,15,15,15);

                                Close.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        dialog.dismiss();
                                        finish();
                                    }
                                });

                                lm.addView(Close);
                                dialog.addContentView(lm,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
                            }
                        }else{
                            // Status 200 with a content type that is neither PDF nor JSON.
                            dialog.setMessage("Se produjo un error en la respuesta, es posible que el servidor se encuentre ocupado");
                            final LinearLayout lm= new LinearLayout(leer_pdf.this);
                            LinearLayout.LayoutParams par= new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
                            par.setMargins(0,50,0,10);
                            lm.setLayoutParams(par);
                            lm.setGravity(Gravity.CENTER);
                            TextView Close = new TextView(leer_pdf.this);
                            Close.setText(R.string.x);
                            Close.setPadding(15,15,15,15);

                            Close.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    dialog.dismiss();
                                    finish();
                                }
                            });

                            lm.addView(Close);
                            dialog.addContentView(lm,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
                        }
                    }else{
                        // Any non-200 status, including 0 when the connection failed before a
                        // status was read.
                        dialog.setMessage("Se produjo un error en la respuesta, es posible que el servidor se encuentre ocupado");
                        final LinearLayout lm= new LinearLayout(leer_pdf.this);
                        LinearLayout.LayoutParams par= new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
                        par.setMargins(0,50,0,10);
                        lm.setLayoutParams(par);
                        lm.setGravity(Gravity.CENTER);
                        TextView Close = new TextView(leer_pdf.this);
                        Close.setText(R.string.x);
                        Close.setPadding(15,15,15,15);

                        Close.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialog.dismiss();
                                finish();
                            }
                        });

                        lm.addView(Close);
                        dialog.addContentView(lm,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
                    }
            }else{
                // Mode 3 does not look at the status: it opens whatever the download loop left in
                // the cache file.
                fab.setVisibility(View.GONE);
                openPdf(downloadedFileName);
                dialog.dismiss();
            }
        }
        @Override
        protected void onProgressUpdate(Integer... values) {
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

    }

    public void showMessage(String msg){
        // Each call builds a new non-cancelable dialog and stores it in dialog; a dialog from an
        // earlier call is not dismissed here.
        dialogBuilder= new AlertDialog.Builder(this);
        dialog=dialogBuilder.create();
        dialog.setMessage(msg);dialog.setCancelable(false);
        dialog.show();
    }
    /**
     * Binds the share button to fileName, then loads it into the viewer. Mode 3 reads it from the
     * external cache directory, and the other modes read it from rnpDes. Both use vertical
     * scrolling, annotation rendering, the last page index, and this activity as page and load
     * listener.
     */
    public void openPdf(String fileName){
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareFile(fileName);
            }

        });
        File directory = new File(Environment.getExternalStorageDirectory(), "/rnpDes");
        if (!directory.exists()) {
            // mkdir creates only the last directory level, which is enough because the external
            // storage root already exists.
            directory.mkdir();

        }
        PDFView.Configurator configurator ; DefaultScrollHandle pdfScroll;
        if(mode==3){
            configurator = pdfView.fromUri(Uri.fromFile(new File(getExternalCacheDir().getPath()+"/"+fileName)));
            configurator.defaultPage(pageIndex);
            configurator.enableSwipe(true);
            configurator.swipeHorizontal(false);
            configurator.onPageChange(this);
            configurator.enableAnnotationRendering(true);
            configurator.onLoad(this);
            pdfScroll = new DefaultScrollHandle(this);
        }else {
            configurator = pdfView.fromFile(new File(directory, fileName));
            configurator.defaultPage(pageIndex);
            configurator.enableSwipe(true);
            configurator.swipeHorizontal(false);
            configurator.onPageChange(this);
            configurator.enableAnnotationRendering(true);
            configurator.onLoad(this);
            // The scroll handle gets the application context here, while mode 3 gives it the
            // activity.
            pdfScroll = new DefaultScrollHandle(getApplicationContext());
        }
        configurator.scrollHandle(pdfScroll);

        configurator.load();

    }

    /**
     * Only the mode 3 cache file is removed. Files in rnpDes from the other modes are kept, so the
     * running number in the file name keeps growing.
     */
    public void deleteTempFile(){
        if(mode==3) {
            File file = new File(getExternalCacheDir().getPath() + "/" + downloadedFileName);
            if (file.exists()) {
                file.delete();
            }

        }
    }
    /**
     * Registers network-provider updates (at least 1000 ms and 1 m apart, delivered on the main
     * looper) and asks the fused client for the last known fix; both write latitude and longitude.
     * Without location permission the SecurityException is only printed and the coordinates keep
     * their old values.
     */
    public void startLocationUpdates() {

        try {
            locationManager=(LocationManager)
                    this.getSystemService(Context.LOCATION_SERVICE);
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                    1000,1,locationListener , Looper.getMainLooper());
            // The last location can be null when no fix has been cached, and the check below then
            // leaves the coordinates unchanged.
            locationClient.getLastLocation()
                    .addOnSuccessListener(this,
                            new OnSuccessListener<Location>() {

                                @Override
                                public void onSuccess(Location location) {
                                    if (location != null) {
                                        latitude= String.valueOf(location.getLatitude());
                                        longitude= String.valueOf(location.getLongitude());
                                    }
                                }
                            });
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }
    private LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // Every network fix overwrites both coordinates, so each request sends the most recent
            // one.
            latitude= String.valueOf(location.getLatitude());
            longitude= String.valueOf(location.getLongitude());
        }
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
            // When the network provider is turned off, the system location settings screen opens
            // over this activity.
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            startActivity(intent);
        }
    };
    // Accepts only letters and digits
    InputFilter alphanumericFilter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // Each inserted character is tested on its own. One rejected character makes the
            // filter return "", which drops the whole insert, so pasting "12-34" adds nothing;
            // returning null keeps the input as typed.
            for (int i = start; i < end; i++) {
                if (!Pattern.compile("[ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz1234567890]*").matcher(String.valueOf(source.charAt(i))).matches()) {
                    return "";
                }
            }
            return null;
        }
    };
    public void playBeep() {
        // The player is created from the raw beep resource and released when playback ends, so
        // each call cleans up after itself.
        MediaPlayer mp = MediaPlayer.create(this, R.raw.beep);
        mp.setOnCompletionListener(MediaPlayer::release);
        mp.start();
    }

    @Override
    public void onBackPressed() {
        // The super call finishes the activity; the temporary file is deleted afterwards, and
        // onDestroy tries the same deletion again.
        super.onBackPressed();
        deleteTempFile();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        deleteTempFile();
        // timer is non-null only in mode 1, which is also the only mode that set locationManager
        // and registered the listener, so the null check guards both calls.
        if (timer != null) {
            timer.cancel();
            locationManager.removeUpdates(locationListener);
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 1 is handled, and only its first grant result is checked. Granting it
        // leads to the helper's dialog-based request; a denial closes the activity.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    helper.requestPermissionsWithDialog(this, this);
                } else {
                    Toast.makeText(getApplicationContext(), "Conceda los permisos para poder proceder", Toast.LENGTH_SHORT).show();
                    finish();
                }
            }
        }
    }

}
