// Stand-in for the app maker's own Volley build (a Volley fork no registry serves):
// a parsed result or an error, and the listener types (with the fork's ResponseListener).
package com.android.volley;

public class Response<T> {

    public interface Listener<T> {
        void onResponse(T response);
    }

    public interface ErrorListener {
        void onErrorResponse(VolleyError error);
    }

    /** One object that takes both the result and the error. */
    public interface ResponseListener<T> extends Listener<T>, ErrorListener {
    }

    /** A ResponseListener that ignores both; subclasses override what they need. */
    public static class SimpleResponseListener<T> implements ResponseListener<T> {
        @Override
        public void onResponse(T response) {
        }

        @Override
        public void onErrorResponse(VolleyError error) {
        }
    }

    final T result;

    final VolleyError error;

    private Response(T result, VolleyError error) {
        this.result = result;
        this.error = error;
    }

    /**
     * cacheEntry is ignored in this stub; Volley keeps it for its response cache.
     */
    public static <T> Response<T> success(T result, Cache.Entry cacheEntry) {
        return new Response<T>(result, null);
    }

    public static <T> Response<T> error(VolleyError error) {
        return new Response<T>(null, error);
    }
}
