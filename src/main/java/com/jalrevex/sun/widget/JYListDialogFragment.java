/*
 * Shows a titled single-choice list inside a dialog fragment. newInstance packs the title, the
 * strings and the checked index into the arguments bundle, and onCreateDialog reads them back,
 * fills the title view and hands the strings to an inner adapter. The adapter draws each row with
 * a radio button that is set only on the checked row. The list and the checked index are fields
 * shared by the fragment and the adapter, so the adapter sees real data only after onCreateDialog
 * has run.
 */
package com.jalrevex.sun.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.jalrevex.sun.R;
import com.zyt.common.util.Lists;

import java.util.ArrayList;

public class JYListDialogFragment extends DialogFragment {
    public static final String TAG = "JYListDialogFragment";
    private ArrayList<String> mLists = Lists.newArrayList();
    private int mCheckedPositiion;

    /**
     * Values go into the arguments bundle rather than fields so the framework can hand them back
     * when it recreates the fragment.
     */
    public static JYListDialogFragment newInstance(String title, ArrayList<String> lists,
                                                   int checkedPosition) {
        JYListDialogFragment dialogFragment = new JYListDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        bundle.putStringArrayList("lists", lists);
        // A checked position outside 0 to size minus 1 leaves every radio button unchecked; for
        // example, -1 marks no row.
        bundle.putInt("checkedPosition", checkedPosition);
        dialogFragment.setArguments(bundle);
        return dialogFragment;
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        AlertDialog dialog = builder.create();
        // Created now, so the dialog's own content is installed before this layout replaces it
        // (on show it would be installed after, over it).
        dialog.create();
        Window window = dialog.getWindow();
        // The custom layout replaces the whole window content, so the title and list are looked up
        // on the window rather than set through the builder.
        window.setContentView(R.layout.list_dialog_layout);
        TextView tvTitle = (TextView) window.findViewById(R.id.title);
        ListView listView = (ListView) window.findViewById(R.id.list_view);
        tvTitle.setText(getArguments().getString("title"));
        // mLists starts as an empty list, which gives a count of zero before this assignment; from
        // here on it is the list stored in the arguments.
        mLists = getArguments().getStringArrayList("lists");
        mCheckedPositiion = getArguments().getInt("checkedPosition");
        DialogAdapter dialogAdapter = new DialogAdapter();
        listView.setAdapter(dialogAdapter);
        return dialog;
    }

    class ViewHolder {
        TextView mTextView;
        RadioButton mRadioButton;
    }

    class DialogAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mLists.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = null;
            // A row is inflated, and its child views are cached in a ViewHolder tag, only when no
            // recycled view is offered; a recycled row gets its holder back from the tag, so
            // findViewById runs once per row view.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_list_dialog, null);
                viewHolder.mTextView = (TextView) convertView.findViewById(R.id.text);
                viewHolder.mRadioButton = (RadioButton) convertView.findViewById(R.id.radio_button);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            viewHolder.mTextView.setText(mLists.get(position));
            // The radio state is set on every bind, not only on inflate, because a recycled row
            // may still carry the check from another position.
            viewHolder.mRadioButton.setChecked(position == mCheckedPositiion);
            return convertView;
        }
    }
}
