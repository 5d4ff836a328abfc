/*
 * Shows a feedback conversation in a list topped by a fixed greeting header, and lets the user
 * send a message or clear the shown messages. onCreate reads two saved preference values to decide
 * whether the header and the empty view apply, then calls sync(false) to pull replies. The commit
 * button adds the user's text to the conversation and calls sync(true). The sync listener refills
 * the adapter from the conversation's full reply list. The clear dialog empties the list and saves
 * the cleared state that the next onCreate reads.
 */
package com.jalrevex.sun.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrevex.sun.R;
import com.jalrevex.sun.external.SIMCardInfo;
import com.jalrevex.sun.widget.JYToast;
import com.jalrevex.sun.widget.MessageBox;
import com.umeng.analytics.MobclickAgent;
import com.umeng.fb.FeedbackAgent;
import com.umeng.fb.model.Conversation;
import com.umeng.fb.model.DevReply;
import com.umeng.fb.model.Reply;
import com.umeng.fb.model.UserInfo;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class FeedbackActivity extends SwipableActivity implements View.OnClickListener {

	FeedbackAgent mAgent;
	private Conversation mConversation;

	private UMFeedbackListAdapter mAdapter;
	private List<Reply> mReplyList;

	private EditText mFeedbackTxt;

	private View btnCommit;
	private View mEmptyView;
	private View mListHeader;

	private ListView mMsgList;
	private ImageButton mBtnClear;

	/**
	 * Created on the first clear request and reused for every later one.
	 */
	private MessageBox mMessageBox = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedback);
		super.initGestures();
		super.initHeader();

		mAgent = new FeedbackAgent(this);
		mConversation = mAgent.getDefaultConversation();

		btnCommit = findViewById(R.id.btn_commit);
		mEmptyView = findViewById(R.id.iv_empty);
		mMsgList = (ListView) findViewById(R.id.msg_list);

		mBtnClear = (ImageButton) findViewById(R.id.btn_clear);
		mBtnClear.setOnClickListener(this);
		/*add listHeader*/
		initListHeader();
		// A saved clearing time above zero means the user has cleared before, so an empty list
		// then shows the empty view; otherwise no empty view is set.
		if (getSharedPreferences("com.jalrevex.sun", Context.MODE_PRIVATE).getLong("Clearing_time", 0) > 0) {
			mMsgList.setEmptyView(mEmptyView);
		}
		mMsgList.addHeaderView(mListHeader);
		// After a clear, the greeting header stays removed on every later visit.
		if (getSharedPreferences("com.jalrevex.sun", Context.MODE_PRIVATE).getBoolean("hasClearedFeedback", false)) {
			mMsgList.removeHeaderView(mListHeader);
		}
		mAdapter = new UMFeedbackListAdapter(this);
		mMsgList.setAdapter(mAdapter);
		mFeedbackTxt = (EditText) findViewById(R.id.feedback);
		btnCommit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(FeedbackActivity.this, "common_click", "提交反馈");
				String content = mFeedbackTxt.getText().toString();
				// Text that is blank after trimming is rejected with a toast, and nothing is sent.
				if (content == null || "".equals(content.trim())) {
					JYToast.makeText(getApplicationContext(), "反馈内容不能为空！", Toast.LENGTH_LONG).show();
					return;
				}
				SIMCardInfo siminfo = new SIMCardInfo(FeedbackActivity.this);
				UserInfo info = mAgent.getUserInfo();
				if (info == null) {
					info = new UserInfo();
				}

				Map<String, String> contact = info.getContact();
				if (contact == null) {
					contact = new HashMap<>();
				}
				String phoneNumber = siminfo.getNativePhoneNumber();
				// The SIM phone number goes under the "plain" key of the contact map, replacing
				// any earlier value there, before the user info is handed back to the agent.
				contact.put("plain", phoneNumber);
				info.setContact(contact);
				info.setContact(contact);
				mAgent.setUserInfo(info);
				// The reply is added to the conversation first; sync(true) then sends it, and on
				// success clears the input and shows the thank-you toast.
				mConversation.addUserReply(content);
				sync(true);

			}
		});
		// Opening this screen resets the "feedback_new" flag in the store returned by
		// getPreferences().
		getPreferences().edit().putBoolean("feedback_new", false).apply();
		sync(false);
	}

	@Override
	protected void onResume() {
		// The clear button is hidden only when there is nothing to clear: no header and no replies
		// in the adapter.
		if (mMsgList.getHeaderViewsCount() == 0 && mAdapter.getCount() == 0) {
			mBtnClear.setVisibility(View.INVISIBLE);
		} else mBtnClear.setVisibility(View.VISIBLE);
		super.onResume();
	}

	private void initListHeader() {
		mListHeader = View.inflate(this, R.layout.feedback_from_item, null);
		TextView headerContent = (TextView) mListHeader.findViewById(R.id.tv_message_content);
		TextView headerTime = (TextView) mListHeader.findViewById(R.id.tv_message_time);
		headerContent.setText(R.string.feedback_default_msg);
		long time = 0;
		if (!getPreferences().contains("feedback_default_time")) {
			// The first open stamps the greeting with its own time.
			getPreferences().edit().putString("feedback_default_time",
					new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(System.currentTimeMillis())).apply();
		}
		try {
			// The stored time has no year, so the parsed instant falls in 1970; if the value is
			// unparsable, time stays 0, which is also the epoch.
			time = new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).parse(getPreferences().getString("feedback_default_time", "")).getTime();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		// Pattern "D" is the day of the year, so only day numbers are compared and the year is
		// ignored; for example, day 64 against today's day 64 shows HH:mm, and any other day shows
		// month and day.
		SimpleDateFormat sdf = new SimpleDateFormat("D", Locale.CHINA);
		SimpleDateFormat shownFormat;
		if (Integer.parseInt(sdf.format(time)) != Integer.parseInt(sdf.format(System.currentTimeMillis()))) {
			shownFormat = new SimpleDateFormat("M月d日", Locale.CHINA);
		} else {
			shownFormat = new SimpleDateFormat("HH:mm", Locale.CHINA);
		}
		headerTime.setText(shownFormat.format(time));
	}

	/**
	 * sendingReply decides whether a successful send resets the input box and shows the toast; the
	 * sync run on open passes false.
	 */
	void sync(final boolean sendingReply) {
		Conversation.SyncListener listener = new Conversation.SyncListener() {

			@Override
			public void onSendUserReply(List<Reply> replyList) {
				if (sendingReply) {
					mFeedbackTxt.setText("");
					mBtnClear.setVisibility(View.VISIBLE);
					JYToast.makeText(getApplicationContext(), "反馈已发送成功，感谢支持！", Toast.LENGTH_LONG).show();
				}
			}

			@Override
			public void onReceiveDevReply(List<DevReply> replyList) {

				// The whole reply list is re-read from the conversation instead of merging in the
				// developer replies passed to this callback.
				mReplyList = mConversation.getReplyList();
				mAdapter.setList(mReplyList);
				// With more than one reply, the list jumps to its last row; with one header and
				// three replies that is position 1 + 3 - 1 = 3.
				if (mAdapter.getCount() > 1) {
					mMsgList.setSelection(mMsgList.getHeaderViewsCount() + mAdapter.getCount() - 1);
					mBtnClear.setVisibility(View.VISIBLE);
				}
			}

		};
		mConversation.sync(listener);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_clear:
				// Returns at once when the adapter is empty and no header remains, so the dialog
				// opens only when there is something to delete.
				if (!(mAdapter != null && !mAdapter.isEmpty() || mMsgList != null && mMsgList.getHeaderViewsCount() > 0)) {
					return;
				}
				if (mMessageBox == null) {
					mMessageBox = new MessageBox(FeedbackActivity.this, MessageBox.ButtonStyle.OK_CANCEL, "提示", "确认要删除所有消息？", new MessageBox.OnButtonClickListener() {
						@Override
						public void positiveClicked() {
							mAdapter.clear();
							mMsgList.removeHeaderView(mListHeader);
							mMsgList.setEmptyView(mEmptyView);
							mBtnClear.setVisibility(View.INVISIBLE);
							// Both values are saved so that the next onCreate sets the empty view
							// and leaves the header out.
							long clearingTime = new Date().getTime();
							SharedPreferences sp = getSharedPreferences("com.jalrevex.sun",Context.MODE_PRIVATE);
							sp.edit().putLong("Clearing_time", clearingTime).putBoolean("hasClearedFeedback",true).apply();
						}

						@Override
						public void negativeClicked() {
						}
					});
				}

				mMessageBox.setPositive(R.string.delete);
				mMessageBox.setNegative(R.string.remain);
				mMessageBox.show();
				break;
		}
	}
}
