/*
 * Shows the user's past searches as a list. Rows are grouped by calendar day, with up to three
 * entries per row and up to seven distinct days. Each resume starts a background load from the
 * history content provider. The loaded entries are bucketed into ListRowEntry objects in
 * mListRows, which HistoryAdapter renders. HistoryDeleteTask removes either all history or the
 * rows matching a timeline, an image path or a keyword, and its success callback starts a new
 * load. Tapping an entry reruns its search in another activity. Long-pressing an entry opens a
 * popup to delete it or view it full size.
 */
package com.jalrevex.sun.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalrevex.sun.JalrevexApplication;
import com.jalrevex.sun.R;
import com.jalrevex.sun.content.JYContract;
import com.jalrevex.sun.external.MathSearcher;
import com.jalrevex.sun.module.History;
import com.jalrevex.sun.util.DensityUtil;
import com.jalrevex.sun.util.SharedConstants;
import com.jalrevex.sun.widget.ContentView;
import com.jalrevex.sun.widget.HeaderSearchView;
import com.jalrevex.sun.widget.MessageBox;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.zyt.common.BaseFragment;
import com.zyt.common.content.TrackAsyncTask;
import com.zyt.common.util.Lists;

import java.io.File;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class HistoryFragment extends BaseFragment {

  public static final String TAG = "HistoryFragment";
  /**
   * Maximum number of distinct days kept; the load loop stops at the first entry that would start
   * an eighth day.
   */
  public static final int HISTORY_DAYS_LIMITES = 7;
  /**
   * Entries per list row; it sizes the ListRowEntry and ViewHolder arrays and the adapter's
   * binding loop, and matches the three item ids looked up in the row layout.
   */
  public static final int SINGLE_ROW_ITEMS_LIMITES = 3;

  /**
   * Filled by HistoryLoadTask.onSuccess and read by the adapter; it is cleared and refilled in
   * place, so the adapter always reads the same list object.
   */
  private final List<ListRowEntry> mListRows = Lists.newArrayList();
  private ContentView mContentView;
  private HistoryAdapter mAdapter;
  private HistoryLoadTask mLoadTask;
  private HistoryDeleteTask mDeleteTask;

  /**
   * Lets the list divider height be set only from the first row view inflated.
   */
  private boolean mHasSetListDivider = false;
  /**
   * True while a long-press popup or its source dialog is open; onTouch checks it so that lifting
   * the finger after a long press does not also open the entry.
   */
  private boolean mPopupShown = false;

  /**
   * Indexed directly by Calendar.MONTH (0 to 11), so the array needs twelve entries.
   */
  private String[] mMonths;
  private DisplayImageOptions mOptions;


  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
      @Nullable Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_history, container, false);
  }

  @Override
  public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    mContentView = (ContentView) findView(R.id.content_container);

    ListView listView = (ListView) findView(R.id.content);
    mAdapter = new HistoryAdapter();
    listView.setAdapter(mAdapter);

    HeaderSearchView headerView = (HeaderSearchView) findView(R.id.header);
    headerView.setListener(new HeaderSearchView.SimpleHeadViewListener() {
      @Override
      public void onLeftViewClick(TextView view, boolean searchEnabled) {
        getActivity().onBackPressed();
      }

      @Override
      public void onRightViewClick(TextView view, boolean searchEnabled) {
        // On confirm, any pending delete is cancelled and a delete with no parameters runs, which
        // HistoryDeleteTask treats as "delete every row".
        MessageBox messageBox = new MessageBox(getActivityContext(),
            MessageBox.ButtonStyle.OK_CANCEL, getString(R.string.tips),
            getString(R.string.sure_clear_history), new MessageBox.OnButtonClickListener() {
          @Override
          public void positiveClicked() {
            if (mDeleteTask != null) {
              mDeleteTask.cancel(true);
            }
            mDeleteTask = new HistoryDeleteTask();
            mDeleteTask.executeParallel();
          }

          @Override
          public void negativeClicked() {

          }
        });
        messageBox.setPositive(R.string.delete);
        messageBox.setNegative(R.string.remain);
        messageBox.show();
      }
    });

    // Thumbnail options start from the library's simple defaults, subsample by an integer factor
    // and decode to the ALPHA_8 bitmap config.
    mOptions = new DisplayImageOptions.Builder()
        .cloneFrom(DisplayImageOptions.createSimple())
        .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
        .bitmapConfig(Bitmap.Config.ALPHA_8)
        .build();

    mMonths = getResources().getStringArray(R.array.chinese_months);
  }

  @Override
  public void onFragmentResume() {
    super.onFragmentResume();
    // Reloading on every resume picks up searches recorded while another screen was in front.
    forceLoad();
  }

  /**
   * Cancelling the previous load means only the newest task rebuilds mListRows; this is also
   * called after each successful delete.
   */
  public void forceLoad() {
    if (mLoadTask != null) {
      mLoadTask.cancel(true);
    }
    mLoadTask = new HistoryLoadTask();
    mLoadTask.executeParallel();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    if (mLoadTask != null) {
      mLoadTask.cancel(true);
      mLoadTask = null;
    }
  }

  class HistoryLoadTask extends TrackAsyncTask<Void, Void, List<History>> {

    @Override
    protected List<History> doInBackground(Void... params) {
      // Rows come newest first by _id; the grouping loop depends on this order, because it only
      // compares each entry's day with the one before it.
      Cursor c = getActivityContext().getContentResolver().query(
          JYContract.Histories.CONTENT_URI, null, null, null, "_id DESC");
      List<History> entities = Lists.newArrayList();
      if (c != null) {
        while (c.moveToNext()) {
          entities.add(new History(c));
        }
        c.close();
        return entities;
      }
      // A null cursor yields null, which onSuccess handles the same as an empty result.
      return null;
    }

    @Override
    protected void onSuccess(List<History> entities) {
      mListRows.clear();
      if (!Lists.isEmpty(entities)) {
        int historyDays = 0;
        int preDayOfYear = 0;
        Calendar cur = Calendar.getInstance(Locale.CHINA);
        ListRowEntry rowEntry = null;
        int totalDisplayEntities = 0;
        for (History entity : entities) {
          // A null entry still counts as displayed, so the counter keeps matching list indexes for
          // the cutoff search below.
          if (entity == null) {
            totalDisplayEntities++;
            continue;
          }
          cur.setTimeInMillis(entity.mTimeline);
          int dayOfYear = cur.get(Calendar.DAY_OF_YEAR);
          // preDayOfYear starts at 0 and DAY_OF_YEAR is at least 1, so the first entry always
          // opens a day; the eighth new day breaks out, leaving the counter at the index of the
          // first dropped entry.
          if (dayOfYear != preDayOfYear) {
            if (historyDays >= HISTORY_DAYS_LIMITES) {
              break;
            }
            historyDays++;
          }

          // A new row starts on a day change or when the current row is full. For example, four
          // entries on one day give rows of three and one entry.
          if (dayOfYear != preDayOfYear || rowEntry == null || rowEntry.outOfRowLimits()) {
            rowEntry = new ListRowEntry();
            mListRows.add(rowEntry);
          }

          // Only a day's first row gets a timeline; continuation rows keep 0 and the adapter hides
          // their date.
          if (dayOfYear != preDayOfYear) {
            rowEntry.timeline = entity.mTimeline;
            preDayOfYear = dayOfYear;
          }

          rowEntry.add(entity);
          totalDisplayEntities++;
        }

        // When the loop stopped early, the first non-null dropped entry is found and every row
        // with exactly its timeline is deleted. For example, 20 entries with a break at index 15
        // delete the rows matching entries[15]. The delete's reload then repeats this for the next
        // dropped timeline. If every remaining entry is null, deleteTimeline stays 0.
        if (totalDisplayEntities > 0 && totalDisplayEntities < entities.size()) {
          long deleteTimeline = 0L;
          for (; totalDisplayEntities < entities.size(); totalDisplayEntities++) {
            if (entities.get(totalDisplayEntities) != null) {
              deleteTimeline = entities.get(totalDisplayEntities).mTimeline;
              break;
            }
          }

          if (mDeleteTask != null) {
            mDeleteTask.cancel(true);
          }
          mDeleteTask = new HistoryDeleteTask();
          mDeleteTask.executeParallel(deleteTimeline);
        }

        mAdapter.notifyDataSetChanged();
        mContentView.showContentView();
      } else {
        mAdapter.notifyDataSetChanged();
        mContentView.showEmptyView();
      }
    }
  }

  /**
   * Parameters are positional: none means delete all; otherwise [timeline, image path, keyword],
   * and each non-null value runs its own delete.
   */
  class HistoryDeleteTask extends TrackAsyncTask<Object, Void, Boolean> {

    @Override
    protected Boolean doInBackground(Object... params) {
      // The application context is used rather than the fragment's, so the delete does not depend
      // on the fragment still being attached.
      Context appContext = JalrevexApplication.getInstance().getApplicationContext();
      int count;
      if (params == null || params.length == 0) {
        count = appContext.getContentResolver().delete(JYContract.Histories.CONTENT_URI, null, null);
        return count > 0;
      }

      boolean res = false;

      Object timeline = params[0];
      if (timeline != null) {
        // The timeline value is bound as its decimal string.
        count = appContext.getContentResolver().delete(JYContract.Histories.CONTENT_URI,
            "timeline=?", new String[] { String.valueOf(timeline) });
        res = count > 0;
      }

      Object path = null;
      if (params.length > 1) {
        path = params[1];
      }
      if (path != null) {
        count = appContext.getContentResolver().delete(JYContract.Histories.CONTENT_URI,
            "img_url=?", new String[] { String.valueOf(path) });
        res = count > 0;
      }

      Object keyword = null;
      if (params.length > 2) {
        keyword = params[2];
      }
      if (keyword != null) {
        count = appContext.getContentResolver().delete(JYContract.Histories.CONTENT_URI,
            "keyword=?", new String[] { String.valueOf(keyword) });
        res = count > 0;
      }

      // Each executed delete overwrites res, so the result reflects the last delete that ran.
      return res;
    }

    @Override
    protected void onSuccess(Boolean aBoolean) {
      super.onSuccess(aBoolean);
      // Reloads the list after a successful delete so it matches the provider.
      forceLoad();
    }
  }

  /**
   * One rendered list row. timeline is non-zero only on the first row of each day.
   */
  static class ListRowEntry {
    long timeline;
    int count = 0;
    final History[] entities = new History[SINGLE_ROW_ITEMS_LIMITES];

    /**
     * Null entries are ignored and entries beyond capacity are dropped; callers start a new row
     * once outOfRowLimits reports full.
     */
    void add(History entity) {
      if (entity == null) {
        return;
      }

      if (count >= entities.length) {
        return;
      }

      entities[count++] = entity;
    }

    boolean outOfRowLimits() {
      return count >= entities.length;
    }
  }

  /**
   * Cached in the row view's tag, so recycled rows skip the findViewById lookups.
   */
  static class ViewHolder {
    View dateView;
    TextView dayView;
    TextView monthView;
    final ChildViewHolder[] cvh = new ChildViewHolder[SINGLE_ROW_ITEMS_LIMITES];
  }

  static class ChildViewHolder {
    View view;
    TextView textView;
    ImageView imageView;
  }

  /**
   * Each list position is one ListRowEntry. All item views share this adapter as their touch and
   * long-click listener, and find their History through the view tag.
   */
  class HistoryAdapter extends BaseAdapter implements View.OnTouchListener, View.OnLongClickListener {

    @Override
    public int getCount() {
      return mListRows.size();
    }

    @Override
    public Object getItem(int position) {
      return mListRows.get(position);
    }

    @Override
    public long getItemId(int position) {
      return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      ViewHolder vh;
      Context context = parent.getContext();
      // Sizing happens only on inflation, so recycled rows keep the sizes computed for the parent
      // width at that time.
      if (convertView == null) {
        convertView = LayoutInflater.from(context).inflate(R.layout.home_history_row, parent, false);
        vh = new ViewHolder();
        vh.dateView = convertView.findViewById(R.id.timeline);
        vh.dayView = ((TextView) convertView.findViewById(R.id.tv_day));
        vh.monthView = ((TextView) convertView.findViewById(R.id.tv_month));

        // sizes are scaled relative to a 480px-wide design
        int width = parent.getWidth();
        ViewGroup.LayoutParams params = vh.dateView.getLayoutParams();
        // Multiplying before dividing keeps integer precision. For example, width 720 gives a 147
        // px date column, 12 px dividers and 177 px square items.
        params.width = width * 98 / 480;
        vh.dateView.setLayoutParams(params);

        int[] dividers = new int[] {R.id.first_horizontal_divider, R.id.second_horizontal_divider};
        int dividerSize = width * 8 / 480;
        // The parent passed to getView is cast to ListView; the divider height comes from the
        // first inflated row only.
        if (!mHasSetListDivider) {
          ListView listView = (ListView) parent;
          listView.setDividerHeight(dividerSize);
          mHasSetListDivider = true;
        }

        for (int divider : dividers) {
          View v = convertView.findViewById(divider);
          params = v.getLayoutParams();
          params.width = dividerSize;
          v.setLayoutParams(params);
        }

        int[] items = new int[] {R.id.first_item, R.id.second_item, R.id.third_item};
        // cvh[i] is bound to the i-th item id, the order in which row entries fill their slots.
        for (int i = 0; i < items.length; i++) {
          View v = convertView.findViewById(items[i]);
          params = v.getLayoutParams();
          params.height = params.width = width * 118 / 480;
          v.setLayoutParams(params);

          vh.cvh[i] = new ChildViewHolder();
          vh.cvh[i].view = v;
          vh.cvh[i].imageView = ((ImageView) v.findViewById(R.id.iv_content));
          vh.cvh[i].textView = ((TextView) v.findViewById(R.id.tv_content));

          vh.cvh[i].view.setOnTouchListener(this);
          vh.cvh[i].view.setOnLongClickListener(this);
        }

        convertView.setTag(vh);
      } else {
        vh = (ViewHolder) convertView.getTag();
      }

      ListRowEntry rowEntry = (ListRowEntry) getItem(position);
      // INVISIBLE rather than GONE keeps the date column's width, so continuation rows stay
      // aligned.
      if (rowEntry.timeline > 0) {
        Calendar date = Calendar.getInstance(Locale.CHINA);
        date.setTimeInMillis(rowEntry.timeline);

        int dayOfMonth = date.get(Calendar.DAY_OF_MONTH);
        // Zero-padded, for example day 5 shows "05".
        vh.dayView.setText(String.format("%02d", dayOfMonth));
        int month = date.get(Calendar.MONTH);
        vh.monthView.setText(mMonths[month]);

        vh.dateView.setVisibility(View.VISIBLE);
      } else {
        vh.dateView.setVisibility(View.INVISIBLE);
      }

      // Slots past count are hidden with INVISIBLE so the remaining items keep their positions.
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

    private void setItemView(ChildViewHolder cvh, History entity) {
      // The tag is what onTouch and onLongClick read to know which entry was pressed.
      cvh.view.setTag(entity);

      if (History.HISTORY_TEXT_TYPE == entity.mType) {
        String text = entity.mKeyword;
        // Keywords longer than 15 characters show their first 15 followed by "...". For example, a
        // 20-character keyword loses its last five.
        if (text != null && text.length() > 15) {
          text = text.substring(0, 15) + "...";
        }
        cvh.textView.setText(text);
        cvh.textView.setVisibility(View.VISIBLE);
        cvh.imageView.setVisibility(View.GONE);
      } else {
        try {
          // A local file at mImgUrl is shown through a file URI; otherwise mImgRawUrl is passed to
          // the loader. Any throwable is swallowed, and the visibility switch below still runs.
          File file = new File(entity.mImgUrl);
          String uri;
          if (file.exists()) {
            uri = Uri.fromFile(file).toString();
          } else {
            uri = entity.mImgRawUrl;
          }
          ImageLoader.getInstance().displayImage(uri, cvh.imageView, mOptions);
        } catch (Throwable ignored) {
        }
        cvh.textView.setVisibility(View.GONE);
        cvh.imageView.setVisibility(View.VISIBLE);
      }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
      // A press dims the item; release opens it unless a popup is showing. Returning false lets
      // the long-click listener still fire.
      switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
          v.setAlpha(0.5f);
          break;
        case MotionEvent.ACTION_UP:
          if (!mPopupShown && v.getTag() != null) {
            History entity = (History) v.getTag();
            onItemSelected(entity);
          }
          // falls through to restore the alpha
        case MotionEvent.ACTION_CANCEL:
          v.setAlpha(1f);
          break;
      }
      return false;
    }

    @Override
    public boolean onLongClick(View v) {
      // Without a tag there is no entry to act on, so the long press is not consumed.
      if (v.getTag() == null) {
        return false;
      }

      // Set before anything else so the ACTION_UP that ends this long press is ignored by onTouch.
      mPopupShown = true;
      final Context context = v.getContext();
      final History history = (History) v.getTag();
      final View popupView = View.inflate(context, R.layout.popup_delete, null);
      // The popup is focusable; with a background drawable and outside touches enabled, touching
      // outside it dismisses it, which clears mPopupShown.
      final PopupWindow pop = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT,
          ViewGroup.LayoutParams.WRAP_CONTENT, true);
      pop.setTouchable(true);
      pop.setOutsideTouchable(true);
      pop.setBackgroundDrawable(new BitmapDrawable());
      pop.setOnDismissListener(new PopupWindow.OnDismissListener() {

        @Override
        public void onDismiss() {
          mPopupShown = false;
        }
      });

      View delPanel = popupView.findViewById(R.id.del_panel);
      delPanel.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          if (mDeleteTask != null) {
            mDeleteTask.cancel(true);
          }
          mDeleteTask = new HistoryDeleteTask();
          // The null first argument skips the timeline delete. Text entries, which have no image
          // path, are deleted by keyword; other entries are deleted by image path.
          if (TextUtils.isEmpty(history.mImgUrl)) {
            mDeleteTask.executeParallel(null, null, history.mKeyword);
          } else {
            mDeleteTask.executeParallel(null, history.mImgUrl, null);
          }
          pop.dismiss();
        }
      });

      View srcPanel = popupView.findViewById(R.id.source_panel);
      srcPanel.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // Opens a full-screen dialog showing the whole keyword, or the image decoded from
          // mImgUrl.
          final View entryView = View.inflate(context, R.layout.dialog_entry, null);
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
            largeImg.setImageBitmap(BitmapFactory.decodeFile(history.mImgUrl));
          }
          dialog.setContentView(entryView);
          dialog.show();

          rlLarge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              dialog.dismiss();
            }
          });

          // Closing the dialog also closes the popup and re-enables tap navigation.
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
      // Places the popup above the item: left = item x − (drawable width − item width / 2), top =
      // item y − drawable height − 5dp. For example, an item at x 200 and 177 px wide with a 100
      // px drawable gives 200 − (100 − 88) = 188.
      pop.showAtLocation(v, Gravity.NO_GRAVITY, location[0] - (w - v.getWidth() / 2),
          location[1] - h - DensityUtil.dip2px(context, 5));

      // Consuming the long click keeps the normal click handling from firing.
      return true;
    }
  }

  /**
   * Reruns a past search. Text entries go to CompositionActivity for the composition subject and
   * to ResultActivity otherwise. Image entries go to ResultActivity with OCR flags and both image
   * paths.
   */
  protected void onItemSelected(History entity) {
    if (History.HISTORY_TEXT_TYPE == entity.mType) {
      // for keyword search again.
      Intent intent;
      if (entity.mSubject == SharedConstants.COMPOSITION_SUBJECT) {
        intent = new Intent(getActivityContext(), CompositionActivity.class);
      } else {
        intent = new Intent(getActivityContext(), ResultActivity.class);
      }

      intent.putExtra("subjectID", entity.mSubject);
      intent.putExtra("search_key", entity.mKeyword);
      // With CLEAR_TOP, an existing instance of the target activity in the task has the activities
      // above it removed.
      intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      intent.setAction(Intent.ACTION_SEND);

      startActivity(intent);
      getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    } else {
      // for ocr search again.
      Intent intent = new Intent(getActivityContext(), ResultActivity.class);
      intent.putExtra("subjectID", entity.mSubject);
      intent.putExtra("search_key", entity.mKeyword);
      intent.putExtra("ocr_result", true);
      // Marks the search data as an image, using MathSearcher's constant, together with the
      // ocr_result and isHistory flags.
      intent.putExtra("search_data_type", MathSearcher.DT_IMAGE);
      intent.putExtra("args-image-path", entity.mImgUrl);
      intent.putExtra("args-raw-image-path", entity.mImgRawUrl);
      intent.putExtra("isHistory", true);
      intent.setAction(Intent.ACTION_SEND);
      intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      intent.putExtra("language", entity.mLanguage);

      startActivity(intent);
      getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }
  }

}
