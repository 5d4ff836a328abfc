/*
 * Uploads one image at a time from a local path and reports the resulting server file name to a
 * weakly held listener. startUpload cancels any earlier task, starts an ImageUploadTask and posts
 * a timeout runnable. The task asks the app server for an upload token, then posts the file either
 * to the token-based host or, without a token, to UPLOAD_URL, and reads both replies as JSON whose
 * result and file fields give the outcome. The single helper holds the current task, path, flag
 * and timeout as shared state, so a listener that registers after the upload ends can still
 * collect the result through setListener.
 */
package com.jalrevex.sun.util;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Base64;

import com.jalrevex.sun.JalrevexApplication;
import com.jalrevex.sun.analysis.DailyReporter;
import com.zyt.common.content.TrackAsyncTask;
import com.zyt.common.content.UiHandler;
import com.zyt.common.util.Strings;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.UUID;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class ImageUploadHelper {
	public static final String TAG = "ImageUploadHelper";
	/**
	 * Flag values for startUpload; any other value adds no extra query text to the token request,
	 * and upload2Qiniu also picks the host base of the returned file from the same flag.
	 */
	public static final int FORCE_UPLOAD = 1;
	public static final int UPLOAD_AVATAR = 2;
	/**
	 * Built once when the class loads, through SharedConstants.server, so the system property must
	 * be set before this class is first used.
	 */
	private static final String UPLOAD_URL =
	        SharedConstants.server("https://ocr.main-site.example/") + "upload/upload.php";
	/**
	 * Milliseconds between checks for an image file that does not exist yet; with
	 * UPLOAD_WAIT_TOTAL_TIMES of 5 the task waits at most 5 × 300 = 1500 ms and then carries on
	 * regardless.
	 */
	private static final int UPLOAD_WAIT_TIME = 300;
	private static final int UPLOAD_WAIT_TOTAL_TIMES = 5;

	/**
	 * Results of a finished task are posted through mUiHandler, onTimeout comes from the timeout
	 * runnable, and setListener calls onFailed with "canceled" directly when the current task was
	 * cancelled.
	 */
	public static interface ImageUploadListener {
		void onSuccess(String serverFile);

		void onFailed(String error);

		void onTimeout();
	}

	private static ImageUploadHelper sInstance;

	/**
	 * The second null check inside the class lock keeps two racing callers from building two
	 * instances.
	 */
	public static ImageUploadHelper getInstance() {
		if (sInstance == null) {
			synchronized (ImageUploadHelper.class) {
				if (sInstance == null) {
					sInstance = new ImageUploadHelper();
				}
			}
		}
		return sInstance;
	}

	private ImageUploadTask mTask;
	/**
	 * Held weakly, so the caller must keep its own strong reference or callbacks stop once the
	 * listener is collected.
	 */
	private WeakReference<ImageUploadListener> mListener;
	/**
	 * Path and flag of the last startUpload call; restartUpload reuses both, isUploadFinished
	 * compares the path and upload2Qiniu reads the flag.
	 */
	private String mImagePath;
	private int mFlag;
	private UiHandler mUiHandler = new UiHandler();
	/**
	 * Timeout for the current task; it is replaced on each startUpload and removed when a task
	 * produces its result.
	 */
	private Runnable mTimeoutRunnable;

	private ImageUploadHelper() {
	}

	public void unsetListener(ImageUploadListener listener) {
		// Clears the reference only when the given listener is the registered one, so an earlier
		// caller cannot drop a newer listener.
		if (mListener != null && listener == mListener.get()) {
			mListener.clear();
		}
	}

	/**
	 * set upload listener
	 * 
	 * @param listener
	 * @param imagePath
	 *            image path
	 * @return true if upload finished(but maybe fail)
	 */
	public boolean setListener(final ImageUploadListener listener,
	        String imagePath) {
		// Replays an outcome already reached and returns true: a cancelled task gives onFailed at
		// once, and a finished task for the same path has its stored serverFile posted as success
		// or failure. With no task, or a task still running, it returns false, and a running task
		// later reaches this listener through getListener; a finished task for a different path
		// reports nothing.
		boolean finished = false;
		mListener = new WeakReference<ImageUploadListener>(listener);
		if (mTask != null) {
			// Checked before the finished state, so a cancelled task counts as failed even if it
			// has also finished.
			if (mTask.isCancelled()) {
				finished = true;
				listener.onFailed("canceled");
			} else if (isUploadFinished(imagePath)) {
				finished = true;
				final String serverFile = mTask.serverFile;
				mUiHandler.post(new Runnable() {

					@Override
					public void run() {
						if (TextUtils.isEmpty(serverFile)) {
							listener.onFailed(SharedConstants.UPLOAD_FAILED);
						} else {
							listener.onSuccess(serverFile);
						}
					}
				});
			}
		}
		return finished;
	}

	public ImageUploadListener getListener() {
		return mListener != null ? mListener.get() : null;
	}

	/**
	 * Check if upload finished
	 * 
	 * @param imagePath
	 *            image path
	 * @return true if upload finished(but maybe fail)
	 */
	public boolean isUploadFinished(String imagePath) {
		// Once a task has finished, imagePath must be non-null because equals is called on it;
		// while no task exists or it is still pending or running, the result is false.
		if (mTask != null
		        && mTask.getStatus() == AsyncTask.Status.FINISHED)
			return imagePath.equals(mImagePath);

		return false;
	}

	/**
	 * Restart upload after start upload failed
	 * 
	 * @return true is restart successfully
	 */
	public boolean restartUpload() {
		// Returns false when no upload has been started; otherwise it repeats the last path and
		// flag, which cancels whatever task is current.
		boolean restarted = false;
		if (!TextUtils.isEmpty(mImagePath)) {
			restarted = true;
			startUpload(mImagePath, mFlag);
		}
		return restarted;
	}

	public void startUpload(String path, int flag) {
		if (mTask != null) {
			mTask.cancel(true);
		}

		mTask = new ImageUploadTask();
		// The flag only picks the extra query text that getQiniuToken appends to the token URL;
		// for example FORCE_UPLOAD adds &non_ques=true.
		switch (flag) {
		case FORCE_UPLOAD:
			mTask.executeParallel(path, "&non_ques=true");
			break;
		case UPLOAD_AVATAR:
			mTask.executeParallel(path, "&is_avatar=true");
			break;
		default:
			mTask.executeParallel(path, "");
			break;
		}

		mImagePath = path;
		mFlag = flag;

		// cancel the current task and notify the listener if it doesn't
		// finish in time
		mUiHandler.removeCallbacks(mTimeoutRunnable);
		// Captures this task so that a timeout left over from an earlier upload does nothing: it
		// acts only while the captured task is still mTask, not cancelled and not finished.
		mTimeoutRunnable = new Runnable() {
			final ImageUploadTask task = mTask;

			@Override
			public void run() {
				if (!task.isCancelled()
				        && task.getStatus() != AsyncTask.Status.FINISHED
				        && mTask == task) {
					task.cancel(true);

					ImageUploadListener listener = getListener();
					if (listener != null) {
						listener.onTimeout();
					}
				}
			}
		};
		// The delay is 9 s on Wi-Fi or non-2G cellular and 15 s on the 2G types TimeoutUtil lists.
		mUiHandler.postDelayed(mTimeoutRunnable, TimeoutUtil.getTimeoutMillise());
	}

	class ImageUploadTask extends TrackAsyncTask<String, Integer, String> {
		String serverFile;
		String serverKey; // image key for qinniu server

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			DailyReporter.getInstance().getBaseReport().getUploadReport()
			        .start();
		}

		@Override
		protected void onSuccess(String serverFile) {
			// Removes the latest timeout runnable so it cannot fire onTimeout after a result has
			// arrived.
			mUiHandler.removeCallbacks(mTimeoutRunnable);

			this.serverFile = serverFile;
			// A null or empty result counts as a failure both in the daily upload report and for
			// the listener.
			boolean success = !TextUtils.isEmpty(serverFile);
			DailyReporter.getInstance().getBaseReport().getUploadReport()
			        .finish(success);

			final ImageUploadListener listener = getListener();
			if (listener != null) {
				mUiHandler.post(new Runnable() {

					@Override
					public void run() {
						if (TextUtils.isEmpty(serverFile)) {
							listener.onFailed(SharedConstants.UPLOAD_FAILED);
						} else {
							listener.onSuccess(serverFile);
						}
					}
				});
			}
		}

		@Override
		protected String doInBackground(String... params) {
			String ret = null;
			String imgPath = params[0];
			String extraParam = params[1];

			// Polls every 300 ms while the image is missing; after the fifth miss, ++waitCount
			// reaches 5 and the loop ends, so the upload goes ahead even if the file never
			// appeared. An interrupt also ends the wait.
			File file = new File(imgPath);
			if (!file.exists()) {
				int waitCount = 0;
				while (true) {
					try {
						Thread.sleep(UPLOAD_WAIT_TIME);
					} catch (InterruptedException e) {
						break;
					}

					if (file.exists()
					        || ++waitCount >= UPLOAD_WAIT_TOTAL_TIMES) {
						break;
					}
				}
			}

			// Cancellation is checked between each slow step and returns null, so a replaced or
			// timed-out task does no more network work.
			if (isCancelled())
				return ret;

			// The locally generated key goes only into the token request; the upload itself uses
			// serverKey, which getQiniuToken sets from the token reply.
			String key = getKey(imgPath);
			String uptoken = getQiniuToken(key, extraParam);

			if (isCancelled())
				return ret;

			String res;
			// An empty body from a non-200 reply, or null from a failed or malformed token
			// request, sends the file to UPLOAD_URL instead.
			if (Strings.isEmpty(uptoken)) {
				res = uploadFile(UPLOAD_URL, imgPath);
			} else {
				res = upload2Qiniu(imgPath, serverKey, uptoken);
			}

			if (isCancelled())
				return ret;

			// Only a positive result field yields the file value; a null or unparsable reply lands
			// in the catch and gives null.
			try {
				JSONObject json = new JSONObject(res);
				int result = json.optInt("result");
				if (result > 0) {
					ret = json.getString("file");
				}
			} catch (Exception e) {
				return ret;
			}

			return ret;
		}

		/**
		 * Requests a token for key from APP_SERVER with extraParam appended. A 200 reply must be
		 * JSON: its result field is returned, and when it has a time field, its key field becomes
		 * serverKey. Any other status returns an empty string, and any exception, including JSON
		 * without result, returns null.
		 */
		private String getQiniuToken(String key, String extraParam) {
			String ret = "";
			StringBuilder sb = new StringBuilder();
			HttpClient httpclient = new DefaultHttpClient();
			httpclient.getParams().setParameter(
			        CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);

			sb.append(SharedConstants.APP_SERVER)
			  .append("security/7niutoken?v=1&key=").append(key)
			  .append(extraParam);
			String url = sb.toString();
			try {
				HttpGet httpget = new HttpGet(url);
				HttpResponse response = httpclient.execute(httpget);
				int code = response.getStatusLine().getStatusCode();
				if (code == HttpStatus.SC_OK) {
					HttpEntity resEntity = response.getEntity();
					if (resEntity != null) {
						ret = EntityUtils.toString(resEntity);
					}

					JSONObject json = new JSONObject(ret);
					if (json.has("time")) {
						try {
							serverKey = json.getString("key");
						} catch (Exception e) {
						}
					}
					ret = json.getString("result");
				}
			} catch (Exception e) {
				return null;
			} finally {
				// When HttpClient instance is no longer needed,
				// shut down the connection manager to ensure
				// immediate deallocation of all system resources
				httpclient.getConnectionManager().shutdown();
			}
			return ret;
		}

		/**
		 * Builds a random name that keeps the image's extension, so /sdcard/a.jpg gives a UUID
		 * string followed by .jpg; the path must contain a dot.
		 */
		private String getKey(String orgImage) {
			String uuid = UUID.randomUUID().toString(); // UUID为我自己生成的唯一标识符
			uuid += orgImage.substring(orgImage.lastIndexOf('.'));
			return uuid;
		}

		/**
		 * Posts the file with the device serial as uid and an encoded upload key, and returns the
		 * raw response body, or null when there is no body or the request fails.
		 */
		private String uploadFile(String urlServer, String imgPath) {
			String res = null;
			HttpClient httpclient = new DefaultHttpClient();
			httpclient.getParams().setParameter(
			        CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);

			HttpPost httppost = new HttpPost(urlServer);

			try {
				File file = new File(imgPath);
				MultipartEntity mpEntity = new MultipartEntity();
				ContentBody cbFile = new FileBody(file);
				mpEntity.addPart("file", cbFile);

				StringBody uidBody = new StringBody(JalrevexApplication.getInstance().getDeviceSn());
				mpEntity.addPart("uid", uidBody);
				// Base64 with DEFAULT flags ends the text with a line break; then '=', '/' and the
				// break become digits, so the bytes "ab" encode to "YWI=\n" and are sent as
				// "YWI13".
				byte[] encodedBytes = Base64.encode(JalrevexApplication
				        .getInstance().getUploadKey().getBytes(), Base64.DEFAULT);
				String keyStr = new String(encodedBytes);
				keyStr = keyStr.replace('=', '1');
				keyStr = keyStr.replace('/', '2');
				keyStr = keyStr.replace('\n', '3');
				StringBody keyBody = new StringBody(keyStr);
				mpEntity.addPart("key", keyBody);
				httppost.setEntity(mpEntity);

				HttpResponse response = httpclient.execute(httppost);
				HttpEntity resEntity = response.getEntity();
				if (resEntity != null) {
					res = EntityUtils.toString(resEntity);
				}
			} catch (Exception e) {
				return res;
			} finally {
				// When HttpClient instance is no longer needed,
				// shut down the connection manager to ensure
				// immediate deallocation of all system resources
				httpclient.getConnectionManager().shutdown();
			}
			return res;
		}

		/**
		 * Rewrites the host's reply into the shape UPLOAD_URL returns: if the reply has a key,
		 * result becomes 1 and file becomes the flag's host base plus that key; otherwise result
		 * becomes 0.
		 */
		private String upload2Qiniu(String imgPath, String key, String uptoken) {
			String urlServer = SharedConstants.server("https://upload.qiniu.com");
			HttpClient httpclient = new DefaultHttpClient();
			httpclient.getParams().setParameter(
			        CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);

			HttpPost httppost = new HttpPost(urlServer);
			String res = null;
			try {
				File file = new File(imgPath);
				MultipartEntity mpEntity = new MultipartEntity();
				ContentBody cbFile = new FileBody(file);
				mpEntity.addPart("file", cbFile);

				StringBody keyBody = new StringBody(key);
				mpEntity.addPart("key", keyBody);

				StringBody tokenBody = new StringBody(uptoken);
				mpEntity.addPart("token", tokenBody);

				httppost.setEntity(mpEntity);

				HttpResponse response = httpclient.execute(httppost);
				HttpEntity resEntity = response.getEntity();
				if (resEntity != null) {
					res = EntityUtils.toString(resEntity);
				}

				JSONObject json = new JSONObject(res);
				if (json.has("key")) {
					StringBuilder sb = new StringBuilder();

					if (mFlag == FORCE_UPLOAD) {
						sb.append(SharedConstants.FORCE_QINIU_SERVER)
						  .append(json.getString("key"));
					} else if (mFlag == UPLOAD_AVATAR) {
						sb.append(SharedConstants.UPLOAD_AVATAR_QINIU_SERVER)
						  .append(json.getString("key"));
					} else {
						sb.append(SharedConstants.QINIU_SERVER)
						  .append(json.getString("key"));
					}

					json.accumulate("result", 1);
					json.accumulate("file", sb.toString());
				} else {
					json.accumulate("result", 0);
				}
				// A reply that is not JSON throws before this point, so the raw body, possibly
				// null, is returned and doInBackground finds no positive result.
				res = json.toString();
			} catch (Exception e) {
				return res;
			} finally {
				// When HttpClient instance is no longer needed,
				// shut down the connection manager to ensure
				// immediate deallocation of all system resources
				httpclient.getConnectionManager().shutdown();
			}
			return res;
		}
	}
}
