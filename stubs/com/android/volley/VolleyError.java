// Stand-in for the app maker's own Volley build (a Volley fork no registry serves):
// the error handed to Response.ErrorListener.
package com.android.volley;

public class VolleyError extends Exception {

    public VolleyError() {
    }

    public VolleyError(String message) {
        super(message);
    }

    public VolleyError(Throwable cause) {
        super(cause);
    }
}
