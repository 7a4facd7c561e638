/*
 * All calls share one OkHttpClient. execute enqueues the request; then, on OkHttp's thread, the
 * response is checked, read and parsed through the callback, and closed. Only the outcome, a
 * result or an exception, is posted to the main thread.
 */
package com.quamerex.cwlib.httputil.request;

import android.os.Handler;
import android.os.Looper;

import com.quamerex.cwlib.httputil.callback.GenericsMyCallback;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Response;

/**
 * Runs a built request on OkHttp's threads and hands the answer to the callback on the main thread:
 * onResponse with the parsed body, or onError on a network failure, an HTTP error, an empty body
 * or a body that does not parse.
 */
public class RequestCall
{
    /**
     * Shared by every RequestCall, so all requests use the same client and its connection pool.
     */
    private static final OkHttpClient client = new OkHttpClient();

    private final okhttp3.Request request;
    private final int id;

    public RequestCall(okhttp3.Request request, int id)
    {
        this.request = request;
        this.id = id;
    }

    public void execute(final GenericsMyCallback callback)
    {
        // Bound to the main looper, so the callbacks run on the main thread whichever thread
        // called execute.
        final Handler handler = new Handler(Looper.getMainLooper());
        client.newCall(request).enqueue(new Callback()
        {
            @Override
            public void onFailure(final Call call, final IOException e)
            {
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        callback.onError(call, e, id);
                    }
                });
            }

            @Override
            public void onResponse(final Call call, Response response)
            {
                Object result = null;
                Exception error = null;
                try
                {
                    if (!response.isSuccessful())
                    {
                        // A non-success status becomes an exception, so it takes the same onError
                        // path as a parse failure.
                        throw new IOException("request failed, response code is " + response.code());
                    }
                    // Parsing runs here on OkHttp's thread, which keeps the Gson work off the main
                    // thread.
                    result = callback.parseNetworkResponse(response.body().string());
                    if (result == null)
                    {
                        throw new IOException("empty response");
                    }
                } catch (Exception e)
                {
                    error = e;
                } finally
                {
                    // Closing in finally releases the response whether parsing succeeded or threw.
                    response.close();
                }
                // Copied into final locals so the Runnable can capture them.
                final Object parsed = result;
                final Exception e = error;
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (e != null)
                        {
                            callback.onError(call, e, id);
                        } else
                        {
                            callback.onResponse(parsed, id);
                        }
                    }
                });
            }
        });
    }
}
