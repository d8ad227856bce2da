/*
 * Hands a 200 response body to the activity on the UI thread and picks the handler by the thread's
 * request type. Type 1 goes to deliverJsResponse and type 2 to handleServerResponse; any other
 * type is dropped.
 */
package info.pellerix.sin_rnp;

class SuccessDelivery implements Runnable
{
    final RequestRunnable runnable;
    final String body;
    final int code;

    SuccessDelivery(RequestRunnable runnable, String body, int code)
    {
        this.runnable = runnable;
        this.body     = body;
        this.code     = code;
    }

    @Override
    public void run()
    {
        if(runnable.thread.requestType == 1)
        {
            runnable.thread.activity.deliverJsResponse(body, code);
        }
        else if(runnable.thread.requestType == 2)
        {
            runnable.thread.activity.handleServerResponse(body, code);
        }
    }
}
