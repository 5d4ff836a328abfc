// Stand-in for the app maker's own Volley build (a Volley fork no registry serves):
// a response body that could not be parsed.
package com.android.volley;

public class ParseError extends VolleyError {

    public ParseError(Throwable cause) {
        super(cause);
    }
}
