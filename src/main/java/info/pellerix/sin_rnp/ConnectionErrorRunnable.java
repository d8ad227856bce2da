/*
 * Posted to the UI thread when the request throws; passes status 600 and body "nada" to
 * handleResponse.
 */
package info.pellerix.sin_rnp;

class ConnectionErrorRunnable implements Runnable {

	ConnectionErrorRunnable(PostRequestTask postRequestTask) {
		this.postRequestTask = postRequestTask;
	}

	public void run() {
		postRequestTask.consultaThread.validarDni.handleResponse("nada", 600);
	}

	final PostRequestTask postRequestTask;
}
