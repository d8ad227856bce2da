/*
 * Reports a failed request to the page by sending a placeholder body with status 600 through
 * deliverJsResponse.
 */
package info.pellerix.sin_rnp;

class ConnectionErrorDelivery implements Runnable
{
    final RequestRunnable runnable;

    ConnectionErrorDelivery(RequestRunnable runnable)
    {
        this.runnable = runnable;
    }

    @Override
    public void run()
    {
        runnable.thread.activity.deliverJsResponse("nada", 600);
    }
}
