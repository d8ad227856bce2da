/*
 * Carries a 200 response body to handleResponse on the UI thread; the body was already read on the
 * worker thread, so this only forwards it.
 */
package info.pellerix.sin_rnp;

class ResponseRunnable implements Runnable {

	ResponseRunnable(PostRequestTask postRequestTask, String body, int responseCode) {
		this.postRequestTask = postRequestTask;
		this.body = body;
		this.responseCode = responseCode;
	}

	public void run() {
		postRequestTask.consultaThread.validarDni.handleResponse(body, responseCode);
	}

	final PostRequestTask postRequestTask;
	final String body;
	final int responseCode;
}
