// Stand-in for the app maker's own Volley build (a Volley fork no registry serves):
// declared by Request.getParams(); nothing here throws it.
package com.android.volley;

public class AuthFailureError extends VolleyError {
}
