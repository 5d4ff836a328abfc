/*
 * Backs a list of composition search results. setItems either replaces or extends the held list
 * and stores the keyword, then getView binds each row's title, abstract and word count. Rows reuse
 * inflated views through a holder kept in the view's tag. Every keyword occurrence in the title
 * and abstract gets an orange foreground span.
 */
package com.jalrevex.sun.ui;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalrevex.sun.R;
import com.jalrevex.sun.module.Composition;

import java.util.ArrayList;
import java.util.List;

/**
 * Composition search results: title and abstract, with the searched keyword highlighted, and the
 * word count.
 */
public class CompositionAdapter extends BaseAdapter {

    private final List<Composition> mItems = new ArrayList<Composition>();
    /**
     * Replaced on each setItems call, even when appending, so all rows, old and new, highlight the
     * latest keyword.
     */
    private String mKeyword;

    /**
     * @param keyword the keyword to highlight; null or empty highlights nothing
     * @param append  true adds the items after the current ones, false replaces them
     */
    public void setItems(List<Composition> items, String keyword, boolean append) {
        if (!append) {
            mItems.clear();
        }
        mItems.addAll(items);
        mKeyword = keyword;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions serve as ids, so an id points at a different item once the list is replaced.
        return position;
    }

    static class ViewHolder {
        TextView title;
        TextView extract;
        TextView words;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Context context = parent.getContext();
        ViewHolder vh;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_composition, parent,
                    false);
            vh = new ViewHolder();
            vh.title = (TextView) convertView.findViewById(R.id.title);
            vh.extract = (TextView) convertView.findViewById(R.id.extract);
            vh.words = (TextView) convertView.findViewById(R.id.words);
            convertView.setTag(vh);
        } else {
            vh = (ViewHolder) convertView.getTag();
        }

        Composition comp = mItems.get(position);
        int color = context.getResources().getColor(R.color.text_orange);
        vh.title.setText(highlight(comp.mTitle, color));
        vh.extract.setText(highlight(comp.mExtract, color));
        // The word count fills the placeholder in the composition_words format string.
        vh.words.setText(context.getString(R.string.composition_words, comp.mWords));
        return convertView;
    }

    private CharSequence highlight(String text, int color) {
        if (TextUtils.isEmpty(text) || TextUtils.isEmpty(mKeyword)) {
            // Empty text or an empty keyword returns the text unchanged, possibly null, which a
            // TextView shows as empty.
            return text;
        }
        SpannableString span = new SpannableString(text);
        // Matching is case-sensitive, and each search resumes at the previous match's end, so
        // matches never overlap: the keyword "aa" in "aaaa" marks 0–2 and 2–4, not 1–3.
        int start = text.indexOf(mKeyword);
        while (start >= 0) {
            int end = start + mKeyword.length();
            span.setSpan(new ForegroundColorSpan(color), start, end,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            start = text.indexOf(mKeyword, end);
        }
        return span;
    }
}
