/*
 * Runs one request on its own background thread. It prepares a looper, posts a RequestRunnable to
 * it with a 10 ms delay, then loops until that runnable quits the looper. RequestRunnable and
 * SuccessDelivery read the activity, parameters, URL and request type from this thread.
 */
package info.pellerix.sin_rnp;

import android.os.Handler;
import android.os.Looper;

import java.util.Hashtable;

class RequestThread extends Thread
{
    final solicitar_traslado_dni_inter activity;
    final Hashtable<String, String> params;
    final String url;
    final int requestType;

    RequestThread(solicitar_traslado_dni_inter activity, Hashtable<String, String> params, String url, int requestType)
    {
        this.activity    = activity;
        this.params      = params;
        this.url         = url;
        this.requestType = requestType;
    }

    @Override
    public void run()
    {
        Looper.prepare();

        Handler mHandler = new Handler();
        // The Handler binds to the looper prepared just above, so the request runs on this thread.
        mHandler.postDelayed(new RequestRunnable(this, mHandler), 10);

        Looper.loop();
    }
}
