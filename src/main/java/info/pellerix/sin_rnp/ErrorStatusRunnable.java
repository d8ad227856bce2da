/*
 * Carries a non-200 status to handleResponse on the UI thread, with body "nada"; the message shown
 * depends only on the status.
 */
package info.pellerix.sin_rnp;

class ErrorStatusRunnable implements Runnable {

	ErrorStatusRunnable(PostRequestTask postRequestTask, int responseCode) {
		this.postRequestTask = postRequestTask;
		this.responseCode = responseCode;
	}

	public void run() {
		postRequestTask.consultaThread.validarDni.handleResponse("nada", responseCode);
	}

	final PostRequestTask postRequestTask;
	final int responseCode;
}
