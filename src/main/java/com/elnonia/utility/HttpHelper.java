/*
 * Runs HTTP requests through Volley and waits for the text reply synchronously. stringSync maps
 * the method name with parseMethod, wraps params and headers in a StringRequest whose success and
 * error listener are the same RequestFuture, adds it to the queue made lazily by getRequestQueue,
 * and blocks until a reply, an error or the timeout. parseNetworkResponse decodes the body with
 * the response charset and records the request URL beside it. The queue lives in the static
 * mRequestQueue, so all calls share the queue built from the first Context passed in.
 */
package com.elnonia.utility;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.Volley;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * 透過Volley封裝HTTP
 * 所有RequestQueue都透過這個HttpHelper的static function新建
 */
public class HttpHelper {
    public static final int GET_IMAGE_TIMEOUT_MS = 10000;
    public static final int GET_IMAGE_MAX_RETRIES = 0;
    public static final float GET_IMAGE_BACKOFF_MULT = 2.0F;
    /**
     * Default timeout and retry count; stringSync applies DEFAULT_BACKOFF_MULT whatever timeout
     * and retries it is given.
     */
    public static final int DEFAULT_TIMEOUT_MS = 30000;
    public static final int DEFAULT_MAX_RETRIES = 0;
    public static final float DEFAULT_BACKOFF_MULT = 1.0F;


    /**
     * 從HttpHelper統一生成RequestQueue
     */
    private static synchronized RequestQueue getRequestQueue(Context context) {
        // synchronized keeps two first callers from building two queues; the Context of the first
        // call is the one the queue is built from.
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(context);
        }
        return mRequestQueue;
    }

    public interface ErrorListener {
        void onError(String err);
    }


    public static class StringObject {
        public String text;
        public String url;
    }

    private static class StringRequest extends Request<StringObject> {
        private final Response.Listener<StringObject> mListener;
        private final Map<String, String> mParams;
        private final Map<String, String> mHeaders;


        public StringRequest(int method, String url, Map<String, String> params, Map<String, String> headers,
                             Response.Listener<StringObject> listener, Response.ErrorListener errorListener) {
            super(method, url, errorListener);
            mListener = listener;
            // Params are copied, so the placeholder added below never changes the caller's map;
            // null becomes an empty map.
            mParams = params == null ? new HashMap<String, String>() : new HashMap<>(params);
            mHeaders = headers;
            // Caching is off, so each call reaches the network.
            setShouldCache(false);
            //a POST without params gets a placeholder parameter
            if (method == Request.Method.POST && mParams.size() == 0) {
                // Volley builds a body only when getParams is non-empty, so this key makes a POST
                // with no params still carry a form-encoded body.
                mParams.put("__volley_empty_key", "");
            }
        }

        @Override
        protected Map<String, String> getParams() throws AuthFailureError {
            return mParams;
        }

        @Override
        public Map<String, String> getHeaders() throws AuthFailureError {
            // Returns a copy of the given headers, empty when none were passed.
            Map<String, String> headers = new HashMap<>();
            if (mHeaders != null) {
                for (String key : mHeaders.keySet()) {
                    headers.put(key, mHeaders.get(key));
                }
            }
            return headers;
        }

        @Override
        protected void deliverResponse(StringObject response) {
            mListener.onResponse(response);
        }


        @Override
        protected Response<StringObject> parseNetworkResponse(NetworkResponse response) {
            StringObject stringObject;
            try {
                stringObject = new StringObject();
                // The charset comes from the Content-Type header, with UTF-8 when none is named;
                // an unsupported charset becomes a ParseError delivered to the error listener.
                stringObject.text = new String(response.data,
                        HttpHeaderParser.parseCharset(response.headers, "utf-8"));
                stringObject.url = this.getUrl();
            } catch (UnsupportedEncodingException e) {
                return Response.error(new ParseError(e));
            }
            return Response.success(stringObject,
                    HttpHeaderParser.parseCacheHeaders(response));

        }
    }

    /*HttpRequest text response*/
    public static StringObject stringSync(Context context, String method, String url, Map<String, String> params,
                                          Map<String, String> headers, int timeoutMS,
                                          int maxRetries) throws Exception {
        // The future is both success and error listener, so get returns the StringObject or throws
        // ExecutionException wrapping the Volley error.
        RequestFuture<StringObject> future = RequestFuture.newFuture();
        StringRequest request = new StringRequest(parseMethod(method), url, params, headers, future, future);
        request.setRetryPolicy(new DefaultRetryPolicy(timeoutMS, maxRetries, DEFAULT_BACKOFF_MULT));
        getRequestQueue(context).add(request);
        // Waiting timeoutMS times the number of attempts covers every try: 30000 ms with 0 retries
        // waits 30000 ms, with 2 retries 90000 ms. Volley delivers responses on the main thread,
        // so calling this there blocks that delivery and ends in a timeout.
        return future.get(timeoutMS * (maxRetries + 1), TimeUnit.MILLISECONDS);
    }

    private static int parseMethod(String method) {
        int httpMethod;
        // Matching is case-insensitive; any other name, such as PATCH, maps to POST, and a null
        // name throws.
        if ("GET".equals(method.toUpperCase()))
            httpMethod = Request.Method.GET;
        else if ("POST".equals(method.toUpperCase()))
            httpMethod = Request.Method.POST;
        else if ("PUT".equals(method.toUpperCase()))
            httpMethod = Request.Method.PUT;
        else if ("DELETE".equals(method.toUpperCase()))
            httpMethod = Request.Method.DELETE;
        else
            httpMethod = Request.Method.POST; //method default is Method.POST
        return httpMethod;
    }

    /**
     * Shared queue, created once by getRequestQueue and only read or set under its lock.
     */
    private static RequestQueue mRequestQueue;
}
