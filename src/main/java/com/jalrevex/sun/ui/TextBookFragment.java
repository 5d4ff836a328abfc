/*
 * Shows a single-choice list of textbook names fetched from the server, switching the ContentView
 * among loading, error, empty and content states as the request runs. loadTextbooks sends the
 * request, and the error view's click calls it again. mRequest holds the request in flight; both
 * response paths clear it, and onDestroyView cancels it. A tap checks the row and, after a delay,
 * asks the hosting activity through Callback to show the profile.
 */
package com.jalrevex.sun.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.jalrevex.sun.R;
import com.jalrevex.sun.request.JYVolley;
import com.jalrevex.sun.widget.ContentView;
import com.jalrevex.sun.widget.HeaderSearchView;
import com.zyt.common.BaseFragment;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lets the user pick a textbook (教材) from the server's list; the pick is marked, then the
 * profile is shown again. Nothing holds a textbook (User, the user table, account/update), so
 * the choice stops there.
 */
public class TextBookFragment extends BaseFragment implements AdapterView.OnItemClickListener,
        ContentView.ContentListener, Response.ResponseListener<JSONObject> {

    public static final String TAG = "TextBookFragment";

    /**
     * Passed to showProfileFragment as its animate argument.
     */
    public static final boolean CHECKED = true;

    private Callback mCallback;

    private ContentView mContentView;
    private ListView mListView;
    private ArrayAdapter<String> mAdapter;

    private Request mRequest;

    public static TextBookFragment newInstance() {
        return new TextBookFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast below needs the activity to implement Callback; failing here gives a clear
        // message instead of a ClassCastException.
        if (!(activity instanceof Callback)) {
            throw new IllegalArgumentException("The activity that contains TextBookFragment " +
                    "should implements TextBookFragment#Callback.");
        }
        mCallback = (Callback) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_textbook, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        HeaderSearchView header = findView(R.id.textbook_header);
        header.setListener(new HeaderSearchView.SimpleHeadViewListener() {
            @Override
            public void onLeftViewClick(TextView view, boolean searchEnabled) {
                onActivityBackPressed();
            }
        });

        mContentView = findView(R.id.content_container);
        mContentView.setContentListener(this);
        mListView = findView(R.id.content);
        // Single choice mode lets setItemChecked in onItemClick mark just the one picked row.
        mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // The adapter holds only the names; the ids in the response are not kept.
        mAdapter = new ArrayAdapter<String>(getActivityContext(), R.layout.simple_list_item_1,
                android.R.id.text1);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);

        loadTextbooks();
    }

    private void loadTextbooks() {
        // Cancelling first keeps a retry from leaving two requests whose answers could both fill
        // the list.
        if (mRequest != null) {
            mRequest.cancel();
        }
        mContentView.showLoadingView();
        mRequest = JYVolley.getInstance().getTextbookInfo(this);
        JYVolley.getInstance().getRequestQueue().add(mRequest);
    }

    @Override
    public void onErrorClick(View view) {
        loadTextbooks();
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Also called from onResponse with null when the body is unusable, so it must not read
        // error.
        mRequest = null;
        mContentView.showErrorView();
    }

    /**
     * Code 1 carries the list under "data", each entry an object with "id" and "name".
     */
    @Override
    public void onResponse(JSONObject response) {
        mRequest = null;
        JSONArray data = response.optJSONArray("data");
        // A missing code reads as 0 and fails the check; for example, code 0, or code 1 with no
        // array, both show the error view.
        if (response.optInt("code") != 1 || data == null) {
            onErrorResponse(null);
            return;
        }

        // Clearing first makes a reload replace the list; entries that are not objects are
        // skipped, and an object without name adds an empty row.
        mAdapter.clear();
        for (int i = 0; i < data.length(); i++) {
            JSONObject obj = data.optJSONObject(i);
            if (obj != null) {
                mAdapter.add(obj.optString("name"));
            }
        }

        // Empty when data was an empty array or held no objects, which shows the empty view rather
        // than a blank list.
        if (mAdapter.isEmpty()) {
            mContentView.showEmptyView();
        } else {
            mContentView.showContentView();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        mListView.setItemChecked(position, true);
        // As in GradeFragment, the choice stays visible for a moment before the profile returns.
        mUiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mCallback.showProfileFragment(CHECKED);
            }
        }, 500);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancelling keeps either callback from reaching mContentView after the view is gone, and
        // clearing lets a new view start its own request.
        if (mRequest != null) {
            mRequest.cancel();
            mRequest = null;
        }
    }

    /**
     * Implemented by the host activity, as onAttach enforces.
     */
    public interface Callback {
        void showProfileFragment(boolean animate);
    }
}
