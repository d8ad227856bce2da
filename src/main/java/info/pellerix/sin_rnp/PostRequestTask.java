/*
 * Runs once on the looper thread that ConsultaThread starts. It encodes the parameters as a form
 * body, POSTs it over HTTPS to the thread's URL, and hands the outcome back to the activity
 * through runOnUiThread. A 200 response is read by readBody and forwarded with ResponseRunnable,
 * any other status goes to ErrorStatusRunnable, and any exception goes to ConnectionErrorRunnable
 * as status 600. Afterwards it quits the looper, which ends the thread.
 */
package info.pellerix.sin_rnp;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

// Sends the form-encoded POST request and reports the result on the UI thread.
class PostRequestTask implements Runnable {

	PostRequestTask(ConsultaThread consultaThread, Handler handler) {
		this.consultaThread = consultaThread;
		this.handler = handler;
	}

	public void run() {
		final Context context = this.consultaThread.validarDni.context;
		final Hashtable parameters = this.consultaThread.params;
		HttpsURLConnection conn = null;
		try {
			// The pairs follow the Hashtable's key iteration order, not the order they were put; a
			// value that isn't a String throws ClassCastException and ends in the 600 path.
			Map<String, String> map = new LinkedHashMap();
			parameters.keySet().forEach(key ->
					map.put(key.toString(),
							((String) parameters.get(key))));
			// Joins key=value pairs with &, both sides URL-encoded as UTF-8; e.g. corre "a b" and
			// tipo "1" give "corre=a+b&tipo=1", pair order aside.
			StringBuilder content = new StringBuilder();
			for (Map.Entry<String, String> entry : map.entrySet()) {
				if (content.length() != 0) {
					content.append("&");
				}
				try {
					content.append(URLEncoder.encode(String.valueOf(entry.getKey()), "UTF-8"));
				} catch (Exception e) {
					e.printStackTrace();
				}
				content.append("=");
				try {
					content.append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			byte[] postData = new byte[0];
			try {
				postData = content.toString().getBytes("UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			conn = (HttpsURLConnection) new URL(this.consultaThread.url).openConnection();
			conn.setRequestMethod("POST");
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(true);
			conn.setAllowUserInteraction(true);
			conn.setInstanceFollowRedirects(true);
			// The socket factory comes from SslHelper with the activity and "cba"; anything it
			// throws lands in the 600 path.
			conn.setSSLSocketFactory(new SslHelper().loadSocketFactory(consultaThread.validarDni, "cba"));
			conn.setRequestProperty("User-Agent", System.getProperty("http.agent") + " " + context.getResources().getString(R.string.app_sub_name) + context.getResources().getString(R.string.uagen));
			OutputStream os = conn.getOutputStream();
			os.write(postData);
			CookieManager cookieManager = new CookieManager();
			List<String> cookiesHeader = conn.getHeaderFields().get("Set-Cookie");
			if (cookiesHeader != null)
				for (String cookie : cookiesHeader)
					cookieManager.getCookieStore().add(null, (HttpCookie.parse(cookie)).get(0));
			conn.connect();
			int responseCode = conn.getResponseCode();
			Log.e("Lg", String.valueOf(responseCode));
			if (responseCode == 200) {
				String body = consultaThread.validarDni.readBody(conn.getInputStream(), conn.getContentType());
				consultaThread.validarDni.runOnUiThread(new ResponseRunnable(this, body, responseCode));
			} else {
				consultaThread.validarDni.runOnUiThread(new ErrorStatusRunnable(this, responseCode));
			}
			conn.disconnect();
		} catch (Exception ex) {
			Log.e("TX", " error => " + ex.getMessage());
			consultaThread.validarDni.runOnUiThread(new ConnectionErrorRunnable(this));
			ex.printStackTrace();
		} finally {
			if (conn != null)
				conn.disconnect();
		}
		// Reached after every outcome; quitting this thread's looper makes Looper.loop() in
		// ConsultaThread.run return so the thread finishes.
		this.handler.removeCallbacks(this);
		Looper.myLooper().quit();
	}

	final ConsultaThread consultaThread;
	final Handler handler;
}
