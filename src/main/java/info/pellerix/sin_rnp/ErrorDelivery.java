/*
 * Runs on the UI thread and hands a non-200 status with a placeholder body to the page through
 * deliverJsResponse.
 */
package info.pellerix.sin_rnp;

class ErrorDelivery implements Runnable
{
    final RequestRunnable runnable;
    final int code;

    ErrorDelivery(RequestRunnable runnable, int code)
    {
        this.runnable = runnable;
        this.code = code;
    }

    @Override
    public void run()
    {
        // The request type is not checked, so every error status goes to deliverJsResponse.
        runnable.thread.activity.deliverJsResponse("nada", code);
    }
}
