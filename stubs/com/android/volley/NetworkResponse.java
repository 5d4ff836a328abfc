// Stand-in for the app maker's own Volley build (a Volley fork no registry serves):
// a raw HTTP response handed to Request.parseNetworkResponse.
package com.android.volley;

import java.util.Map;

public class NetworkResponse {

    public final int statusCode;

    public final byte[] data;

    /** Response headers; the map looks names up without regard to case. */
    public final Map<String, String> headers;

    public NetworkResponse(int statusCode, byte[] data, Map<String, String> headers) {
        this.statusCode = statusCode;
        this.data = data;
        this.headers = headers;
    }
}
