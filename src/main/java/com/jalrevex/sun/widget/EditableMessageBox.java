/*
 * Shows a MessageBox dialog with a title, an editable text field and positive and negative
 * buttons, using its own layout in place of the superclass's once the superclass constructor has
 * run. One click listener serves both buttons and the field. It hides the soft keyboard before
 * dismissing, and when an OnEditableMessageBoxListener is set it reports each click to it.
 * Cancelling the dialog also reports to that listener, with the callback chosen from the button
 * style.
 */
package com.jalrevex.sun.widget;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.jalrevex.sun.R;

public class EditableMessageBox extends MessageBox {
    private EditText mEditText;
    private OnEditableMessageBoxListener onEditableMessageBoxListener;
    private TextView mTvPositive;
    private TextView mTvNegative;
    private TextView mTvTitle;

    /**
     * The listener is stored only after the other constructor has finished, which works because it
     * is read only while handling clicks and cancel.
     */
    public EditableMessageBox(Context context, ButtonStyle style, String title, String edit_message, OnEditableMessageBoxListener l) {
        this(context, style, title, edit_message);
        onEditableMessageBoxListener = l;
    }

    public EditableMessageBox(Context context, ButtonStyle style, String title, String edit_message) {
        super(context, style, title, edit_message);
        // The views looked up below come from this layout, so the lookups must follow this call.
        setContentView(R.layout.editable_message_box_layout);

        mTvTitle = (TextView) findViewById(R.id.title);
        mEditText = (EditText) findViewById(R.id.edit_text);
        mTvPositive = (TextView) findViewById(R.id.tv_positive);
        mTvNegative = (TextView) findViewById(R.id.tv_negative);

        mEditText.setText(edit_message);
        mTvTitle.setText(title);

        initListener(context);
    }

    public void setTitleName(String name) {
        mTvTitle.setText(name);
    }

    private void initListener(final Context context) {
        View.OnClickListener l = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener set, both buttons just close the dialog.
                if (onEditableMessageBoxListener != null) {
                    if (v == mTvPositive) {
                        // The dialog closes only when positiveClicked returns true, which lets the
                        // listener keep it open, for example while the text is not acceptable.
                        if (onEditableMessageBoxListener.positiveClicked()) {
                            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                            // The keyboard is hidden through the clicked view's window token
                            // before the dialog is dismissed.
                            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                            dismiss();
                        }
                    } else if (v == mTvNegative) {
                        // The negative button always closes the dialog, whatever the listener
                        // does.
                        onEditableMessageBoxListener.negativeClicked();
                        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                        dismiss();
                    } else if (v == mEditText) {
                        onEditableMessageBoxListener.editorClicked();

                        mEditText.requestFocus();
                        String editText = mEditText.getText().toString();
                        // Puts the cursor after the last character: for the text abc the selection
                        // is 3, and for empty text it is 0.
                        mEditText.setSelection(TextUtils.isEmpty(editText) ? 0 : editText.length());
                    }
                } else if (v == mTvPositive || v == mTvNegative) {
                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    dismiss();
                }
            }
        };
        mTvPositive.setOnClickListener(l);
        mTvNegative.setOnClickListener(l);
        mEditText.setOnClickListener(l);
    }

    public void setEditText(String text) {
        mEditText.setText(text);
    }

    public String getEditText() {
        return mEditText.getText().toString();
    }

    public interface OnEditableMessageBoxListener {
        boolean positiveClicked();

        void negativeClicked();

        void editorClicked();
    }

    /**
     * Cancel reports as the button that dismisses in that style: negativeClicked for CANCEL_OK,
     * positiveClicked for every other style. The return value of positiveClicked is ignored here,
     * since the dialog is already cancelled.
     */
    @Override
    public void cancel() {
        super.cancel();
        if (onEditableMessageBoxListener != null) {
            if (mStyle == ButtonStyle.CANCEL_OK) {
                onEditableMessageBoxListener.negativeClicked();
            } else {
                onEditableMessageBoxListener.positiveClicked();
            }
        }
    }
}
