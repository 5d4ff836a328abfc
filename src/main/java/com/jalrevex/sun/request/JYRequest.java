/*
 * Sends a request whose reply body is expected to be JSON and turns it into a JSONObject. Volley
 * calls parseNetworkResponse first, off the main thread, to decode the bytes. It then calls
 * deliverResponse with the parsed object, which hands it to the listener kept from construction.
 */
package com.jalrevex.sun.request;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import org.json.JSONObject;

/**
 * 约定返回数据为Json格式，统一解析
 */
public class JYRequest extends Request<JSONObject> {
    /**
     * The same object is also handed to the base constructor, so one listener serves both this
     * success path and whatever the base class reports.
     */
    private final Response.Listener<JSONObject> mListener;
    
    public JYRequest(int method, String url, Response.ResponseListener<JSONObject> listener) {
        super(method, url, listener);
        mListener = listener;
    }
    
    public JYRequest(String url, Response.ResponseListener<JSONObject> listener) {
        // Defaults to GET, which is how every location, banner and update lookup in JYVolley uses
        // this class.
        this(Method.GET, url, listener);
    }

    @Override
    protected void deliverResponse(JSONObject response) {
        mListener.onResponse(response);
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        Response<JSONObject> result = null;
        try {
            // Decodes with the charset named in the response headers, falling back to
            // HttpHeaderParser's default when none is given.
            String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            result = Response.success(new JSONObject(jsonString), HttpHeaderParser.parseCacheHeaders(response));
        } catch (Exception je) {
            // Any failure, whether a bad charset or malformed JSON, becomes a ParseError, so
            // callers see it on the error side rather than as an exception.
            result = Response.error(new ParseError(je));
        }
        return result;
    }

}
