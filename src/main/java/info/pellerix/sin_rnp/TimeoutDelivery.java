package info.pellerix.sin_rnp;

class TimeoutDelivery implements Runnable
{
    final RequestRunnable runnable;

    TimeoutDelivery(RequestRunnable r)
    {
        runnable = r;
    }

    @Override
    public void run()
    {
        // 600 is not an HTTP status. It marks any exception thrown during the request.
        runnable.thread.activity.deliverJsResponse("nada", 600);
    }
}
