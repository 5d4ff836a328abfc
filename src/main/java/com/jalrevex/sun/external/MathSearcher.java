/*
 * Calls a remote search service over HTTP and turns its JSON replies into ExamEntry objects.
 * search builds a GET query from keywords, page, page size, user, token and data type, and returns
 * the raw body. getExamEntries, getFilteredExamEntries, getResultCount and getTotalPage each parse
 * such a body. getFilteredExamEntries keeps only some entries and, when too few remain, calls
 * search itself for the next page. getEntryByID fetches one entry by ID, and every path turns a
 * JSON entry into an ExamEntry through getEntryFromJson.
 */
package com.jalrevex.sun.external;

import com.jalrevex.sun.module.ExamEntry;
import com.jalrevex.sun.util.SharedConstants;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MathSearcher {
	private static MathSearcher sInstance;
	private MathSearcher() {}
	
	/**
	 * Creates the one instance on the first call and returns that same instance afterwards.
	 */
	public static MathSearcher getInstance() {
		if (sInstance == null)
			sInstance = new MathSearcher();
		return sInstance;
	}
	
	/**
	 * Maps each element of the body's "Data" array through getEntryFromJson. A JSONException is
	 * printed, not thrown. So a malformed body or a missing "Data" gives an empty list, and a bad
	 * element midway gives the entries read before it.
	 */
	public List<ExamEntry> getExamEntries(String resultStr) {
		List<ExamEntry> result = new ArrayList<ExamEntry>();
		
		try {
			JSONObject json = new JSONObject(resultStr);
			JSONArray entriesArray = json.getJSONArray("Data");

			for (int i = 0; i < entriesArray.length(); i++) {
				JSONObject obj = entriesArray.getJSONObject(i);
				ExamEntry entry = getEntryFromJson(obj);
				
				result.add(entry);
			}
		} catch (JSONException ex) {
			ex.printStackTrace();
		} 
		
		return result;
	}

    /**
     * Keeps only entries that pass the VIP and subject test, then tops the list up from the
     * following page when fewer than "PageSize" were kept. The next page is requested with the
     * reply's "Keys", "PageIndex" plus one and the same page size. Only one extra page is fetched,
     * so the list can still end up shorter than PageSize. Any exception, including a failed search
     * call, is printed and the entries gathered so far are returned.
     */
    public List<ExamEntry> getFilteredExamEntries(String resultStr, String userID, String token, int dataType) {
        List<ExamEntry> result = new ArrayList<ExamEntry>();

        try {
                JSONObject json = new JSONObject(resultStr);
                JSONArray entriesArray = json.getJSONArray("Data");
                for (int i = 0; i < entriesArray.length(); i++) {
                        JSONObject obj = entriesArray.getJSONObject(i);
                        ExamEntry entry = getEntryFromJson(obj);

                        // An entry is kept only with a VIP level of 0 or below and a subject ID
                        // divisible by 10. VIP 0 with subject 30 is kept, while VIP 0 with subject
                        // 31, or VIP 1 with subject 30, is dropped.
                        if (entry.getVipLevel() <= 0 && (entry.getSubjectID() % 10 == 0)) {
                                result.add(entry);
                        }
                }

                int pageSize = json.getInt("PageSize");
                if (result.size() < pageSize) {
                        int page = json.getInt("PageIndex");
                        // have no enough entries, get next page
                        String key = "";
                        // Rebuilds the query by appending each keyword plus a space, so keys
                        // ["a","b"] give "a b " with a trailing space.
                        JSONArray keysArray = json.getJSONArray("Keys");
                        for (int i = 0; i < keysArray.length(); i++) {
                                key += (keysArray.getString(i) + " ");
                        }
                        String buffer = search(key, page + 1, pageSize, userID, token, dataType);

                        JSONArray nextArray = new JSONObject(buffer).getJSONArray("Data");
                        for (int i = 0; i < nextArray.length(); i++) {
                                JSONObject obj = nextArray.getJSONObject(i);
                                ExamEntry entry = getEntryFromJson(obj);

                                if (entry.getVipLevel() <= 0 && (entry.getSubjectID() % 10 == 0)) {
                                        result.add(entry);
                                        // Stops at the page size: with PageSize 10 and 7 kept from
                                        // the first page, at most 3 are taken from the next.
                                        if (result.size() >= pageSize)
                                                break;
                                }
                        }
                }
        } catch (Exception ex) {
        	ex.printStackTrace();
        }

        return result;
    }

	/**
	 * Returns the reply's "Count", or -1 when the body is not JSON or has no integer "Count".
	 */
	public int getResultCount(String resultStr) {
		int count = -1;
		try {
			JSONObject json = new JSONObject(resultStr);
			count = json.getInt("Count");
		} catch (Exception ex) {
			ex.printStackTrace();
		} 
		
		return count;
	}
	
	/**
	 * Works like getResultCount but reads "TotalPage"; -1 again means the body could not be read.
	 */
	public int getTotalPage(String resultStr) {
		int pages = -1;
		try {
			JSONObject json = new JSONObject(resultStr);
			pages = json.getInt("TotalPage");
		} catch (Exception ex) {
			ex.printStackTrace();
		} 
		
		return pages;
	}
	
	
    /**
     * URL-encodes the key, user ID and token as UTF-8 and adds a fixed v=30. Sends a GET to
     * api/search under the address SharedConstants.server yields for the given default. Returns
     * the body on HTTP 200; any other status throws an Exception carrying the response body.
     * Protocol and I/O errors are rethrown wrapped in a plain Exception, and connect and read
     * timeouts are both 6000 ms.
     */
    public String search(final String key, int page, int size, String userID, String token, int dataType) throws Exception {
        HttpParams params = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(params, 6000);
        HttpConnectionParams.setSoTimeout(params, 6000);
        HttpClient client = new DefaultHttpClient(params);
        
        String paraStr = String.format(Locale.CHINA, "?q=%s&pi=%d&ps=%d&user=%s&dt=%d&token=%s&v=30", URLEncoder.encode(key, "UTF-8"), 
                page, size, URLEncoder.encode(userID, "UTF-8"), dataType, URLEncoder.encode(token, "UTF-8"));
        URI uri = new URI(SharedConstants.server("https://www.searchsvc.example/") + "api/search" + paraStr);
        HttpGet get = new HttpGet(uri);
        get.addHeader("Accept", "application/json");
        // Asks the server for an uncompressed body, which is then read as text as-is.
        get.addHeader("Accept-Encoding", "identity");

        try {
            HttpResponse response = client.execute(get);
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                return EntityUtils.toString(response.getEntity());
            } else {
                String err = EntityUtils.toString(response.getEntity());
                throw new Exception("发送失败:" + err);
            }
        } catch (ClientProtocolException ex) {
            ex.printStackTrace();
            throw new Exception("客户端协议异常" + ex);
        } catch (IOException ex) {
            ex.printStackTrace();
            throw new Exception("I/O异常" + ex);
        } finally {
            // Each call builds its own client, and shutting down its connection manager here runs
            // on success and failure alike.
            client.getConnectionManager().shutdown();
        }
    }
	
	/**
	 * Fetches api/entry/<entryID> with the subject ID and the URL-encoded token as query
	 * parameters; entryID itself is inserted without encoding. On HTTP 200 the whole body is
	 * parsed as one entry object, and on any other status the method returns null. Every failure,
	 * including JSON and URI errors, is rethrown as a plain Exception, and unlike search this
	 * client sets no explicit timeouts.
	 */
	public ExamEntry getEntryByID(int subjectID, String entryID, String token) throws Exception {
		ExamEntry entry = null;
		HttpClient client = new DefaultHttpClient();
		try {
			final StringBuilder error = new StringBuilder();
			String paraStr = String.format(Locale.CHINA, "?sid=%d&token=%s", subjectID, URLEncoder.encode(token, "utf-8"));
			URI uri = new URI(SharedConstants.server("https://www.searchsvc.example/") + "api/entry/" + entryID + paraStr);
			HttpGet get = new HttpGet(uri);
			get.addHeader("Accept", "application/json");
			get.addHeader("Accept-Encoding", "identity");
			
			HttpResponse response = client.execute(get);
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				String entryStr = EntityUtils.toString(response.getEntity());
				JSONObject json = new JSONObject(entryStr);
				entry = this.getEntryFromJson(json);
			} else {
				error.append(EntityUtils.toString(response.getEntity()));
			}	
        } catch (ClientProtocolException ex) {
                ex.printStackTrace();
                throw new Exception("客户端协议异常" + ex);
        } catch (IOException ex) {
                ex.printStackTrace();
                throw new Exception("I/O异常" + ex);
        } catch (Exception ex) {
                ex.printStackTrace();
                throw new Exception("创建连接失败: " + ex);
        } finally {
                client.getConnectionManager().shutdown();
        }
		
		
		return entry;
	}
	
	/**
	 * Copies each known key into a new ExamEntry only when the key is present. Missing text fields
	 * Method, Analyse, Discuss, Label, CateName, Teacher and Star are set to "". Missing numbers,
	 * ID, Content and the lists keep whatever ExamEntry starts with. A present key of the wrong
	 * type throws JSONException to the caller.
	 */
	public ExamEntry getEntryFromJson(JSONObject obj) throws JSONException {
		ExamEntry entry = new ExamEntry();
		if (obj.has("ID"))
			entry.setID(obj.getString("ID"));
		if (obj.has("Content"))
			entry.setContent(obj.getString("Content"));
		if (obj.has("Method"))
			entry.setMethod(obj.getString("Method"));
		else
			entry.setMethod("");
		if (obj.has("Analyse"))
			entry.setAnalysis(obj.getString("Analyse"));
		else
			entry.setAnalysis("");
		if (obj.has("Discuss"))
			entry.setDiscuss(obj.getString("Discuss"));
		else
			entry.setDiscuss("");
		if (obj.has("Degree"))
			entry.setDegree(obj.getDouble("Degree"));
		if (obj.has("Cate"))
			entry.setCate(obj.getInt("Cate"));
		if (obj.has("Label"))
			entry.setLabel(obj.getString("Label"));
		else 
			entry.setLabel("");
		if (obj.has("VIP"))
			entry.setVipLevel(obj.getInt("VIP"));
		if (obj.has("Subject"))
			entry.setSubjectID(obj.getInt("Subject"));
		if (obj.has("Seq"))
			entry.setSeq(obj.getInt("Seq"));
		if (obj.has("Score"))
			entry.setScore(obj.getDouble("Score"));
		if (obj.has("CateName"))
			entry.setCateName(obj.getString("CateName"));
		else 
			entry.setCateName("");
		if (obj.has("Teacher"))
			entry.setTeacher(obj.getString("Teacher"));
		else
			entry.setTeacher("");
		// Points and Topics are arrays of {"Key","Value"} objects collected into a Hashtable. A
		// repeated key keeps its last value, so k1→v1 followed by k1→v2 gives k1→v2.
		if (obj.has("Points")) {
			JSONArray array = obj.getJSONArray("Points");
			Hashtable<String,String> map = new Hashtable<String, String>();
			
			for (int j = 0; j < array.length(); j++) {
				JSONObject point = array.getJSONObject(j);
				String key = point.getString("Key");
				String value = point.getString("Value");
				map.put(key, value);
			}
			
			entry.setPointsMap(map);
		}
		if (obj.has("Topics")) {
			Hashtable<String,String> map = new Hashtable<String, String>();
			JSONArray array = obj.getJSONArray("Topics");
            for (int j = 0; j < array.length(); j++) {
                JSONObject topic = array.getJSONObject(j);
				String key = topic.getString("Key");
				String value = topic.getString("Value");
				map.put(key, value);
			}
			
			entry.setTopicsMap(map);
		}
		if (obj.has("Options")) {
			JSONArray array = obj.getJSONArray("Options");
			List<String> options = new ArrayList<String>();
			for (int j = 0; j < array.length(); j++) {
				String option = array.getString(j);
				options.add(option);
			}
			
			entry.setOptions(options);
		}
		if (obj.has("Answers")) {
			JSONArray array = obj.getJSONArray("Answers");
			List<String> answers = new ArrayList<String>();
			for (int j = 0; j < array.length(); j++) {
				String answer = array.getString(j);
				answers.add(answer);
			}
			
			entry.setAnswers(answers);
		}
		if (obj.has("Star"))
			entry.setStar(obj.getString("Star"));
		else
			entry.setStar("");
		
		if (obj.has("Point")) {
		    entry.setPoint(obj.getInt("Point"));
		}
		return entry;
	}
	
	/**
	 * Values for search's dataType argument, which is sent as its dt parameter.
	 */
	public static final int DT_PLAIN_TEXT = 1;				// 普通文本
    public static final int DT_SPEECH = 2;
    public static final int DT_IMAGE = 3;					// 图像
}
