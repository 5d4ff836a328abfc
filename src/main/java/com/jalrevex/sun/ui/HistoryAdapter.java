/*
 * Loads every history row from the content provider on a background loader, groups the entries
 * into list rows of up to three items that share a day, and binds those rows into a list with a
 * date column on the left. onLoadComplete rebuilds mListRows from the loaded entities, and getView
 * then binds them, reusing per-row holders. Touching an item reports it to the
 * OnItemActionListener, and a long press opens a popup that can delete the entry or show it full
 * screen. mPopupShown is shared by these handlers to keep a long press from also counting as a
 * selection. Entries past the day window cause a background delete, and a user's delete triggers a
 * reload.
 */
package com.jalrevex.sun.ui;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.Loader.OnLoadCompleteListener;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalrevex.sun.R;
import com.jalrevex.sun.content.JYContract;
import com.jalrevex.sun.module.History;
import com.jalrevex.sun.util.DensityUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.zyt.common.util.Lists;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * One instance acts as the list's adapter, as the listener for the history loader and as the touch
 * and long-click handler for every item view it creates.
 */
public class HistoryAdapter extends BaseAdapter implements OnLoadCompleteListener<List<History>>, OnTouchListener,
        OnLongClickListener {
    /**
     * Used as the registration id for both the history loader and each delete task.
     */
    public final static int LOADER_HISTORY_ENTITIES_ID = 1;
    /**
     * Items per row; it also sizes the holder and entry arrays, so getView's three item ids must
     * match it.
     */
    public final static int SINGLE_ROW_ITEMS_LIMITES = 3;
    /**
     * How many day changes, counted in load order, are turned into rows before the rest are cut
     * off.
     */
    public final static int HISTORY_DAYS_LIMITES = 7;

    private final HistoryLoader mLoader;
    private final List<ListRowEntry> mListRows;
    private final String[] mMonths;
    /**
     * Set to the full size of the loaded list, which includes null entries and those past the day
     * window, so it can exceed the number of shown items.
     */
    private int mTotalCount;
    /**
     * When false, image items are bound with a null URI instead of their file.
     */
    private boolean mImageShown;
    private boolean mHasSetListDivider = false;
    /**
     * True from a long press until its popup or source dialog is dismissed; onTouch checks it so
     * the ACTION_UP that ends a long press does not also select the item.
     */
    private boolean mPopupShown = false;
    /**
     * Created lazily by onLoadComplete and then reused for every cleanup request.
     */
    private DeleteHistoryTask mDeleteHistoryTask;
    private final DisplayImageOptions mOptions;

    private OnItemActionListener mItemActionListener;

    /**
     * Nothing loads until forceLoad is called, and the listener is registered first so the first
     * result is not missed. The months array is indexed by Calendar.MONTH, so it needs twelve
     * entries.
     */
    public HistoryAdapter(Context context) {
        mListRows = Lists.newArrayList();
        mLoader = new HistoryLoader(context);
        mLoader.registerListener(LOADER_HISTORY_ENTITIES_ID, this);
        mMonths = context.getResources().getStringArray(R.array.chinese_months);
        // RGB_565 stores two bytes per pixel instead of four, and IN_SAMPLE_INT decodes with
        // integer subsampling, keeping the thumbnails cheap in memory.
        mOptions = new DisplayImageOptions.Builder().cloneFrom(DisplayImageOptions.createSimple())
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT).bitmapConfig(Bitmap.Config.RGB_565).build();
    }

    /**
     * Hiding images also clears the loader's memory cache; the rebind then passes null URIs. Calls
     * that do not change the state do nothing.
     */
    public void toggleImages(boolean isShow) {
        if (mImageShown != isShow) {
            if (!isShow) {
                ImageLoader.getInstance().clearMemoryCache();
            }
            mImageShown = isShow;
            notifyDataSetChanged();
        }
    }

    /**
     * Starts a background query; the result is delivered to onLoadComplete, which refreshes the
     * list.
     */
    public void forceLoad() {
        mLoader.forceLoad();
    }

    @Override
    public int getCount() {
        return mListRows.size();
    }

    public int getTotalCount() {
        return mTotalCount;
    }

    public void setTotalCount(int totalCount) {
        mTotalCount = totalCount;
    }

    @Override
    public Object getItem(int position) {
        return mListRows.get(position);
    }

    /**
     * The position is used as the id, so ids shift whenever a reload changes the rows.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Context context = parent.getContext();
        ViewHolder vh;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.home_history_row, parent, false);
            vh = new ViewHolder();
            vh.dateView = convertView.findViewById(R.id.timeline);
            vh.dayView = (TextView) convertView.findViewById(R.id.tv_day);
            vh.monthView = (TextView) convertView.findViewById(R.id.tv_month);

            // Widths are scaled from a 480-pixel reference: for a 720-pixel parent, the date
            // column is 720*98/480 = 147, dividers are 12 and items are 177 pixels. Multiplying
            // before dividing keeps the integer result exact.
            final int w = parent.getWidth();
            ViewGroup.LayoutParams lp = vh.dateView.getLayoutParams();
            lp.width = w * 98 / 480;
            vh.dateView.setLayoutParams(lp);

            final int[] dividers = {R.id.first_horizontal_divider, R.id.second_horizontal_divider};
            final int wpx = w * 8 / 480;
            // The parent is cast to ListView, so this adapter needs one; the divider height is set
            // on the first inflation only.
            if (!mHasSetListDivider) {
                ListView listView = (ListView) parent;
                listView.setDividerHeight(wpx);
                mHasSetListDivider = true;
            }
            for (int divider : dividers) {
                View v = convertView.findViewById(divider);
                lp = v.getLayoutParams();
                lp.width = wpx;
                v.setLayoutParams(lp);
            }

            final int[] items = { R.id.first_item, R.id.second_item, R.id.third_item };
            for (int i = 0; i < items.length; i++) {
                View v = convertView.findViewById(items[i]);
                lp = v.getLayoutParams();
                // Items are square, with height equal to width.
                lp.height = lp.width = w * 118 / 480;
                v.setLayoutParams(lp);
                vh.cvh[i] = new ViewHolder.ChildViewHolder();
                vh.cvh[i].view = v;
                vh.cvh[i].imageView = (ImageView) v.findViewById(R.id.iv_content);
                vh.cvh[i].textView = (TextView) v.findViewById(R.id.tv_content);

                // Touch listeners and long-click listeners are attached once per inflated row; the
                // tag set in setItemView tells them which entity the view currently shows.
                vh.cvh[i].view.setOnTouchListener(this);
                vh.cvh[i].view.setOnLongClickListener(this);
            }
            convertView.setTag(vh);
        } else {
            vh = (ViewHolder) convertView.getTag();
        }

        ListRowEntry rowEntry = (ListRowEntry) getItem(position);
        // A timeline of zero marks a row that continues the previous row's day, so its date is
        // hidden but still takes space to keep the columns aligned.
        if (rowEntry.timeline > 0) {
            Calendar date = Calendar.getInstance(Locale.CHINA);
            date.setTimeInMillis(rowEntry.timeline);
            int day = date.get(Calendar.DAY_OF_MONTH);
            vh.dayView.setText(String.format("%02d", day));
            int month = date.get(Calendar.MONTH);
            vh.monthView.setText(mMonths[month]);
            vh.dateView.setVisibility(View.VISIBLE);
        } else {
            vh.dateView.setVisibility(View.INVISIBLE);
        }

        // Slots beyond the row's count are made invisible rather than gone, so a short row keeps
        // its items in the same positions.
        for (int i = 0; i < SINGLE_ROW_ITEMS_LIMITES; i++) {
            if (i < rowEntry.count) {
                setItemView(vh.cvh[i], rowEntry.entities[i]);
                vh.cvh[i].view.setVisibility(View.VISIBLE);
            } else {
                vh.cvh[i].view.setVisibility(View.INVISIBLE);
            }
        }
        return convertView;
    }

    /**
     * The entity goes into the view's tag, which is where onTouch and onLongClick read it from.
     */
    private void setItemView(ViewHolder.ChildViewHolder cvh, History entity) {
        cvh.view.setTag(entity);
        if (History.HISTORY_TEXT_TYPE == entity.mType) {
            String text = entity.mKeyword;
            // Keywords longer than 15 characters are cut to 15 and get "..." appended, so
            // "abcdefghijklmnopq" becomes "abcdefghijklmno...".
            if (text != null && text.length() > 15) {
                text = text.substring(0, 15) + "...";
            }
            cvh.textView.setText(text);
            cvh.textView.setVisibility(View.VISIBLE);
            cvh.imageView.setVisibility(View.GONE);
        } else {
            try {
                // When images are off, a null URI is passed instead of the file's URI.
                String uri = mImageShown ? Uri.fromFile(new File(entity.mImgUrl)).toString() : null;
                ImageLoader.getInstance().displayImage(uri, cvh.imageView, mOptions);
            } catch (Throwable e) {
            }
            
            cvh.textView.setVisibility(View.GONE);
            cvh.imageView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Dims the item to half opacity while pressed and restores it on release or cancel.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                v.setAlpha(0.5f);
                break;
            }

            // Falls through to ACTION_CANCEL so the alpha is restored after a selection as well.
            case MotionEvent.ACTION_UP:
                if (!mPopupShown && mItemActionListener != null && v.getTag() != null) {
                    History entity = (History) v.getTag();
                    mItemActionListener.onItemSelected(entity);
                }
            case MotionEvent.ACTION_CANCEL: {
                v.setAlpha(1.0f);
                break;
            }

            default:
                break;
        }
        // Returning false leaves the event unconsumed, so the view's long-click detection still
        // runs.
        return false;
    }

    @Override
    public boolean onLongClick(View v) {
        // do nothing when data not ready;
        if (v.getTag() == null) {
            return false;
        }
        // Set before the popup opens so that the release ending this press is not reported as a
        // selection.
        mPopupShown = true;
        final Context context = v.getContext();
        final History history = (History) v.getTag();
        View popupView = LayoutInflater.from(context).inflate(R.layout.popup_delete, null, true);
        final PopupWindow pop = new PopupWindow(popupView, WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT, true);
        pop.setTouchable(true);
        pop.setOutsideTouchable(true);
        // A background drawable is set so that outside touches can dismiss the popup on older
        // platform versions; the dismiss listener then clears mPopupShown.
        pop.setBackgroundDrawable(new BitmapDrawable());
        pop.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                mPopupShown = false;
            }
        });

        View delPanel = popupView.findViewById(R.id.del_panel);
        delPanel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The user's delete has a task of its own, so the cleanup of old days in
                // onLoadComplete cannot cancel it, and the list reloads once the delete is done.
                DeleteHistoryTask deleteTask = new DeleteHistoryTask(context);
                deleteTask.registerListener(LOADER_HISTORY_ENTITIES_ID, new OnLoadCompleteListener<Boolean>() {
                    @Override
                    public void onLoadComplete(Loader<Boolean> loader, Boolean data) {
                        // Reloads the list only after the background delete has finished.
                        mLoader.forceLoad();
                    }
                });
                // An image entry is deleted by its path; a keyword entry, which has no path, by
                // its timeline.
                if (history.mType == History.HISTORY_TEXT_TYPE) {
                    deleteTask.deleteEntityByTimeline(history.mTimeline);
                } else {
                    deleteTask.deleteEntityByPath(history.mImgUrl);
                }
                pop.dismiss();
                // This is reported right after the delete is started, before it completes.
                if (mItemActionListener != null) {
                    mItemActionListener.onItemDeleted();
                }
            }
        });

        View srcPanel = popupView.findViewById(R.id.source_panel);
        srcPanel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                View entryView = LayoutInflater.from(context).inflate(R.layout.dialog_entry, null);
                final Dialog dialog = new Dialog(context, R.style.Theme_SourcePic);
                RelativeLayout rlLarge = (RelativeLayout) entryView.findViewById(R.id.rl_large);
                ImageView largeImg = (ImageView) entryView.findViewById(R.id.iv_large_image);
                TextView largeTxt = (TextView) entryView.findViewById(R.id.tv_large_text);

                if (history.mType == History.HISTORY_TEXT_TYPE) {
                    largeImg.setVisibility(View.GONE);
                    largeTxt.setVisibility(View.VISIBLE);
                    largeTxt.setText(history.mKeyword);
                } else {
                    largeTxt.setVisibility(View.GONE);
                    largeImg.setVisibility(View.VISIBLE);
                    // Sampled down to about the screen's size, as a camera photo can be far larger.
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(history.mImgUrl, options);
                    options.inSampleSize = AvatarFragment.findBestSampleSize(options.outWidth, options.outHeight,
                            context.getResources().getDisplayMetrics().widthPixels,
                            context.getResources().getDisplayMetrics().heightPixels);
                    options.inJustDecodeBounds = false;
                    largeImg.setImageBitmap(BitmapFactory.decodeFile(history.mImgUrl, options));
                }
                dialog.setContentView(entryView);
                dialog.show();

                // The dialog's root layout fills it, so a tap anywhere on it closes the dialog.
                rlLarge.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                // Closing the dialog also closes the popup and clears mPopupShown.
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        mPopupShown = false;
                        pop.dismiss();
                    }
                });
            }
        });

        int[] location = new int[2];
        v.getLocationOnScreen(location);

        Drawable d = context.getResources().getDrawable(R.drawable.iv_del_panel);
        int w = d.getIntrinsicWidth();
        int h = d.getIntrinsicHeight();

        // Uses the delete panel drawable's intrinsic size as the popup size, so the popup's right
        // edge lines up with the item's centre, 5dp above the item. Example: an item at x=100 with
        // width 118 and a drawable 60 wide gives x = 100 - (60 - 59) = 99.
        pop.showAtLocation(v, Gravity.NO_GRAVITY, location[0] - (w - v.getWidth() / 2),
                location[1] - h - DensityUtil.dip2px(context, 5));
        return true;
    }

    @Override
    public void onLoadComplete(Loader<List<History>> loader, List<History> entities) {
        mListRows.clear();
        mTotalCount = 0;
        if (!Lists.isEmpty(entities)) {
            mTotalCount = entities.size();
            // preDay starts at 0, which DAY_OF_YEAR (1 to 366) never returns, so the first
            // non-null entry always opens a day.
            int days = 0, totalItems = 0, day, preDay = 0;
            ListRowEntry rowEntry = null;
            Calendar cur = Calendar.getInstance(Locale.CHINA);
            for (History entity : entities) {
                if (null == entity) {
                    totalItems++;
                    continue;
                }
                cur.setTimeInMillis(entity.mTimeline);
                day = cur.get(Calendar.DAY_OF_YEAR);
                // Only the previous entry is compared, so the same day reappearing after another
                // day counts as a new day, and days with the same DAY_OF_YEAR in different years,
                // if adjacent, merge.
                if (day != preDay) {
                    if (days < HISTORY_DAYS_LIMITES) {
                        days++;
                    } else {
                        // 仅获取HISTORY_DAYS_LIMITES天内的History
                        break;
                    }
                }
                // Example: four entries on day A and then one on day B give three rows: A with
                // three items and a date, A with one item and a zero timeline, and B with one item
                // and a date.
                if (day != preDay || rowEntry == null || rowEntry.outOfRowLimits()) {
                    rowEntry = new ListRowEntry();
                    mListRows.add(rowEntry);
                }
                if (day != preDay) {
                    rowEntry.timeline = entity.mTimeline;
                    preDay = day;
                }
                rowEntry.add(entity);
                totalItems++;
            }
            // 请求删除第一条超出显示范围的History所对应时间的数据
            if (totalItems > 0 && totalItems < entities.size()) {
                // The one cleanup task is reused. cancelLoad stops any pending cleanup, so a new
                // request replaces the old one instead of running beside it.
                if (mDeleteHistoryTask != null) {
                    mDeleteHistoryTask.cancelLoad();
                } else {
                    mDeleteHistoryTask = new DeleteHistoryTask(mLoader.getContext());
                }
                // Null entries are counted in totalItems, so the loop stops only at the break;
                // index totalItems is therefore the entry that opened the first day past the
                // window.
                long last = 0;
                for (int i = totalItems; i < entities.size(); i++) {
                    if (null != entities.get(i)) {
                        last = entities.get(i).mTimeline;
                        break;
                    }
                }
                // Deletes every row whose timeline equals that entry's time. If last stays 0, the
                // task is left with no criterion and deletes nothing.
                mDeleteHistoryTask.deleteEntityByTimeline(last);
            }
            notifyDataSetChanged();
        } else {
            notifyDataSetChanged();
        }
    }

    static class ViewHolder {
        View dateView;
        TextView dayView;
        TextView monthView;

        final static class ChildViewHolder {
            View view;
            ImageView imageView;
            TextView textView;
        }

        /**
         * One holder for each item of a row; getView indexes it up to SINGLE_ROW_ITEMS_LIMITES.
         */
        final ChildViewHolder[] cvh = new ChildViewHolder[SINGLE_ROW_ITEMS_LIMITES];
    }

    public void setOnItemActionListener(OnItemActionListener l) {
        this.mItemActionListener = l;
    }

    public interface OnItemActionListener {
        void onItemSelected(History entity);
        
        void onItemDeleted();
    }

    // Helpers
    static class HistoryLoader extends AsyncTaskLoader<List<History>> {

        public HistoryLoader(Context context) {
            super(context);
        }

        @Override
        public List<History> loadInBackground() {
            final ContentResolver cr = getContext().getContentResolver();
            // Queries every column with no selection or sort order, so rows and days follow the
            // provider's default order.
            Cursor c = cr.query(JYContract.Histories.CONTENT_URI, null, null, null, null);
            List<History> entities = new ArrayList<History>();
            try {
                while (c.moveToNext()) {
                    entities.add(new History(c));
                }
            } finally {
                // The cursor is closed in finally, even if building a History from it throws.
                c.close();
            }
            return entities;
        }
    }

    // 按时间或图片路径删除历史数据
    static class DeleteHistoryTask extends AsyncTaskLoader<Boolean> {
        long timeline;
        String path;

        public DeleteHistoryTask(Context context) {
            super(context);
        }

        /**
         * Each request clears the other criterion, so a reused task only ever deletes by the most
         * recent criterion; forceLoad runs the delete in the background.
         */
        void deleteEntityByTimeline(long timeline) {
            this.timeline = timeline;
            this.path = null;
            forceLoad();
        }

        void deleteEntityByPath(String path) {
            this.path = path;
            this.timeline = 0;
            forceLoad();
        }

        @Override
        public Boolean loadInBackground() {
            // Timeline takes precedence, and zero means it is unset. The value is passed as a
            // decimal string argument to match the timeline column.
            if (0 != timeline) {
                getContext().getContentResolver().delete(JYContract.Histories.CONTENT_URI, "timeline=?", new String[] {timeline + ""});
            } else if (!TextUtils.isEmpty(path)) {
                getContext().getContentResolver().delete(JYContract.Histories.CONTENT_URI, "img_url=?", new String[] {path});
            }
            // Always returns true, so completion listeners cannot tell whether any rows were
            // deleted.
            return true;
        }
    }

    /**
     * timeline stays 0 unless onLoadComplete sets it for the first row of a day.
     */
    static class ListRowEntry {
        int count = 0;
        final History[] entities = new History[SINGLE_ROW_ITEMS_LIMITES];

        long timeline;

        /**
         * Null entities and any past the third are silently dropped, so count never exceeds
         * SINGLE_ROW_ITEMS_LIMITES.
         */
        void add(History entity) {
            if (entity != null && count < SINGLE_ROW_ITEMS_LIMITES) {
                entities[count++] = entity;
            }
        }

        boolean outOfRowLimits() {
            return count >= SINGLE_ROW_ITEMS_LIMITES;
        }
    }
}
