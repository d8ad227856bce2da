package info.pellerix.sin_rnp;

import android.os.Handler;
import android.os.Looper;

import java.util.Hashtable;

/**
 * Worker thread that carries the activity, parameters and URL for a single request.
 */
class ConsultaThread extends Thread {

	ConsultaThread(validar_dni validarDni, Hashtable params, String url) {
		this.validarDni = validarDni;
		this.params = params;
		this.url = url;
	}

	// Runs a looper on this thread so the request task can be posted to it; the task quits the looper.
	public void run() {
		Looper.prepare();
		Handler handler = new Handler();
		// The task is posted once with a 10 ms delay and runs on this thread's looper.
		handler.postDelayed(new PostRequestTask(this, handler), 10);
		Looper.loop();
	}
	final validar_dni validarDni;
	final Hashtable params;
	final String url;
}
