// Stand-in for the app maker's own Volley build (a Volley fork no registry serves):
// a GET (no body) or a JSON POST whose reply is parsed as a JSONObject.
package com.android.volley.toolbox;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;

public class JsonObjectRequest extends Request<JSONObject> {

    private final Response.Listener<JSONObject> mListener;

    private final String mBody;

    public JsonObjectRequest(String url, JSONObject jsonRequest, Response.Listener<JSONObject> listener,
            Response.ErrorListener errorListener) {
        super(jsonRequest == null ? Method.GET : Method.POST, url, errorListener);
        mListener = listener;
        mBody = jsonRequest == null ? null : jsonRequest.toString();
    }

    @Override
    protected String getBodyContentType() {
        return "application/json; charset=utf-8";
    }

    @Override
    protected byte[] getBody() {
        try {
            return mBody == null ? null : mBody.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Public Volley logs this encoding failure and sends no body, but this stub throws
            // instead; UTF-8 is always present on Android, so this branch does not run.
            throw new RuntimeException(e);
        }
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            return Response.success(new JSONObject(json), HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch (JSONException e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(JSONObject response) {
        mListener.onResponse(response);
    }
}
