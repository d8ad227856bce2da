/*
 * Builds a URL-encoded form body from the RequestThread's parameters, sends it as an HTTPS POST,
 * and routes the result to the UI thread. A 200 response is read through the activity's
 * readResponseBody and wrapped in SuccessDelivery. Any other status goes out as ErrorDelivery, and
 * any exception as ConnectionErrorDelivery. It runs once on the looper that RequestThread
 * prepares, then quits that looper so the thread can end.
 */
package info.pellerix.sin_rnp;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

/**
 * Performs one HTTPS POST on RequestThread's looper. The outcome goes to the UI thread as a
 * SuccessDelivery, ErrorDelivery or ConnectionErrorDelivery.
 */
class RequestRunnable implements Runnable
{
    /**
     * Owning thread; supplies the activity, parameters, URL and request type.
     */
    final RequestThread thread;
    /**
     * Handler this runnable was posted to; used at the end to drop any pending copy of it.
     */
    final Handler handler;

    RequestRunnable(RequestThread thread, Handler handler)
    {
        this.thread = thread;
        this.handler = handler;
    }

    @Override
    public void run()
    {
        Context app = thread.activity.context;

        // Copies the parameters; the body follows the order keySet gave at copy time.
        Map<String, String> map = new LinkedHashMap<>();
        for (String key : thread.params.keySet())
        {
            map.put(key, thread.params.get(key));
        }

        StringBuilder content = new StringBuilder();
        for (Map.Entry<String, String> entry : map.entrySet())
        {
            // The separator goes before every pair except the first, e.g. dni=1&cons=true.
            if (content.length() != 0)
            {
                content.append("&");
            }

            // Key and value are encoded separately; if either throws, that part is left empty but
            // the '=' is still written.
            try
            {
                content.append(URLEncoder.encode(String.valueOf(entry.getKey()), "UTF-8"));
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            content.append("=");

            try
            {
                content.append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        // Stays empty if the UTF-8 conversion fails, so an empty body is then sent.
        byte[] postDataBytes = new byte[0];
        try
        {
            postDataBytes = content.toString().getBytes("UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }

        HttpsURLConnection urlConnection = null;
        try
        {
            // The cast requires an https URL; any other scheme throws here and is reported as a
            // connection error.
            urlConnection = (HttpsURLConnection)(new URL(thread.url)).openConnection();

            urlConnection.setRequestMethod("POST");
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            urlConnection.setUseCaches(true);
            urlConnection.setAllowUserInteraction(true);
            urlConnection.setInstanceFollowRedirects(true);
            // TLS uses a socket factory built by SslHelper from the activity context and a fixed
            // name.
            urlConnection.setSSLSocketFactory((new SslHelper()).loadSocketFactory(thread.activity.context, "cba"));
            // User-Agent is the system agent, a space, then two app string resources joined
            // directly.
            urlConnection.setRequestProperty("User-Agent", System.getProperty("http.agent") + " " + app.getResources().getString(R.string.app_sub_name) + app.getResources().getString(R.string.uagen));
            // Getting the output stream opens the connection, so the later connect() call has no
            // further effect.
            urlConnection.getOutputStream().write(postDataBytes);

            CookieManager cookieManager = new CookieManager();

            // Reading header fields sends the request and waits for the response headers; the
            // first cookie of each Set-Cookie value goes into a CookieManager local to this call.
            List<String> cookiesHeader = urlConnection.getHeaderFields().get("Set-Cookie");

            if (cookiesHeader != null)
            {
                for (String cookie : cookiesHeader)
                {
                    cookieManager.getCookieStore().add(null, HttpCookie.parse(cookie).get(0));
                }
            }

            urlConnection.connect();

            final int code = urlConnection.getResponseCode();

            Log.e("Lg", String.valueOf(code));

            // Only 200 has its body read; any other status, including other 2xx codes, is
            // delivered as a bare code.
            if(code == 200)
            {
                final String output = thread.activity.readResponseBody(urlConnection.getInputStream(), urlConnection.getContentType());
                thread.activity.runOnUiThread(new SuccessDelivery(this, output, code));
            }
            else
            {
                thread.activity.runOnUiThread(new ErrorDelivery(this, code));
            }

            urlConnection.disconnect();
        }
        catch (Exception e)
        {
            // Failures in opening, writing, reading or posting the delivery all end here and reach
            // the page as status 600.
            Log.e("TX", " error => " + e.getMessage());
            thread.activity.runOnUiThread(new ConnectionErrorDelivery(this));
            e.printStackTrace();
        }
        finally
        {
            // Runs on every path, so a connection opened before an exception is still closed.
            if (urlConnection != null)
            {
                urlConnection.disconnect();
            }
        }

        // ends the looper that RequestThread started for this request
        handler.removeCallbacks(this);
        // This runs on RequestThread's own looper, so quitting it makes Looper.loop() return and
        // the thread finish.
        Looper.myLooper().quit();
    }
}
