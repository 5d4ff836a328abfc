/*
 * Counts composition-search events. These cover hot-recommendation tab visits, search clicks from
 * three places, and visits to grade, style and word-count filter options. They also cover clicks
 * per list position and per clicked article. Filter visits arrive as string keys that are matched
 * against string resources. An item click updates both a position counter in mRanks and an article
 * entry in mItems, which is keyed by id. toJson writes the scalar counters, a rank array and an
 * item array under KEY_BASE. fromJson clears and rebuilds the same state, so loading replaces
 * rather than merges.
 */
package com.jalrevex.sun.analysis.report;

import android.content.Context;
import android.util.SparseIntArray;

import com.jalrevex.sun.R;
import com.zyt.common.util.Jsons;
import com.zyt.common.util.Maps;
import com.zyt.common.util.Objects;
import com.zyt.common.util.SparseArrays;
import com.zyt.common.util.Strings;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p><pre>function: 作文搜索部分
 * 	* 热点推荐中各tab页的访问量
 * 	* 主页文章搜索框的点击量
 * 	* 搜索页文章搜索框的点击量
 * 	* 系统输入法的搜索点击量
 * 	* “不限”、“小学”、“初中”、“高中”四个tab页的访问量
 * 	* “不限”、“记叙文”、“议论文”、“说明文”、“话题作文”、“诗歌散文”、“其他”七个tab页的访问量
 * 	* “不限”、“400字以内”、“400~600字”、“600~800字”、“800~1000字”、“1000字以上”的访问量
 * 	* 题目/原文 访问量
 * 	* 各位置item的点击量
 * 	* 被点击的item
 * 	  * item_id
 * 	  * 文章题目
 * 	  * 文章字数
 * 	  * 适用年级
 * 	  * 文章风格
 * 	  * 点击量
 * </pre></p>
 */
public class CompositionReport extends Report {
    /**
     * All these keys are used by both toJson and fromJson. Changing one makes existing payloads
     * unreadable for that field.
     */
    private static final String KEY_BASE = "147";
    /**
     * Array of {index, clicks} objects built from mRanks.
     */
    private static final String KEY_POPULAR_RANK = "148";
    /**
     * Array of serialized ReportItem objects built from mItems.
     */
    private static final String KEY_POPULAR_ITEM = "149";

    private static final String KEY_HR_EXPOSITION_ACCESS = "14C";
    private static final String KEY_HR_ARGUMENTATION_ACCESS = "14D";
    private static final String KEY_HR_NARRATION_ACCESS = "14E";
    private static final String KEY_HR_TOPIC_COMPOSITION_ACCESS = "14F";
    private static final String KEY_HR_POEM_AND_PROSE_ACCESS = "150";
    private static final String KEY_HR_OTHER_ACCESS = "151";
    private static final String KEY_HOME_COMPOSITION_SEARCH_CLICKS = "152";
    private static final String KEY_SEARCH_COMPOSITION_SEARCH_CLICKS = "153";
    private static final String KEY_SYS_IMS_COMPOSITION_SEARCH_CLICKS = "154";

    private static final String KEY_GRADE_UNLIMITED_ACCESS = "155";
    private static final String KEY_GRADE_PRIMARY_ACCESS = "156";
    private static final String KEY_GRADE_JUNIOR_ACCESS = "157";
    private static final String KEY_GRADE_SENIOR_ACCESS = "158";

    private static final String KEY_STYLE_UNLIMITED_ACCESS = "159";
    private static final String KEY_STYLE_EXPOSITION_ACCESS = "15A";
    private static final String KEY_STYLE_ARGUMENTATION_ACCESS = "15B";
    private static final String KEY_STYLE_NARRATION_ACCESS = "15C";
    private static final String KEY_STYLE_TOPIC_COMPOSITION_ACCESS = "15D";
    private static final String KEY_STYLE_POEM_AND_PROSE_ACCESS = "15E";
    private static final String KEY_STYLE_OTHER_ACCESS = "15F";

    private static final String KEY_WORDS_UNLIMITED_ACCESS_TIMES = "160";
    private static final String KEY_WORDS_WITHIN_400_ACCESS_TIMES = "161";
    private static final String KEY_WORDS_BETWEEN400AND600_ACCESS_TIMES = "162";
    private static final String KEY_WORDS_BETWEEN600AND800_ACCESS_TIMES = "163";
    private static final String KEY_WORDS_BETWEEN800AND1000_ACCESS_TIMES = "164";
    private static final String KEY_WORDS_ABOVE_1000_ACCESS_TIMES = "165";

    private static final String KEY_TOPIC_ACCESS_TIMES = "14A";
    private static final String KEY_TOPIC_ARTICLE_ACCESS_TIMES = "14B";

    /**
     * Keys used inside each element of the rank array.
     */
    private static final String KEY_RANK_INDEX = "16C";
    private static final String KEY_RANK_CLICKS = "16D";

    /**
     * One clicked article. It holds the metadata captured on its first click plus a running click
     * count. Equality and hash use only mId, matching how mItems is keyed.
     */
    public static class ReportItem extends Report {
        private static final String KEY_ID = "166";
        private static final String KEY_TITLE = "167";
        private static final String KEY_WORDS = "168";
        private static final String KEY_GRADE = "169";
        private static final String KEY_CLICKS = "16A";
        private static final String KEY_SUBJECT = "16B";

        /**
         * Set directly by the enclosing class in onItemClick, or read back by fromJson.
         */
        private String mId;
        private String mTitle;
        private int mWords;
        private String mGrade;
        /**
         * The enclosing class increments this on each click of this id.
         */
        private int mClicks;
        private String mSubject;

        public ReportItem() {
            super(null);
        }

        @Override
        public void fromJson(JSONObject jo) {
            // A missing key gives an empty string from optString and 0 from optInt. A partial
            // object therefore loads with blank metadata instead of failing.
            mId = jo.optString(KEY_ID);
            mTitle = jo.optString(KEY_TITLE);
            mWords = jo.optInt(KEY_WORDS);
            mGrade = jo.optString(KEY_GRADE);
            mClicks = jo.optInt(KEY_CLICKS);
            mSubject = jo.optString(KEY_SUBJECT);
        }

        @Override
        public JSONObject toJson(JSONObject jo) throws JSONException {
            // org.json's put drops a null string field from the object. The matching fromJson read
            // then comes back as an empty string.
            return jo.put(KEY_ID, mId)
                    .put(KEY_TITLE, mTitle)
                    .put(KEY_WORDS, mWords)
                    .put(KEY_GRADE, mGrade)
                    .put(KEY_CLICKS, mClicks)
                    .put(KEY_SUBJECT, mSubject);
        }

        @Override
        public int hashCode() {
            // The hash depends on mId alone, consistent with equals. Two items with the same id
            // but different titles therefore hash and compare equal.
            return Objects.hashCode(mId);
        }

        @Override
        public boolean equals(Object obj) {
            // The same instance returns true at once. A non-ReportItem, including null, fails the
            // instanceof test and is unequal.
            if (this == obj) {
                return true;
            } else if (!(obj instanceof ReportItem)) {
                return false;
            }

            final ReportItem entity = (ReportItem) obj;
            // Only the id is compared. Title, words, grade, subject and clicks play no part.
            return Objects.equals(mId, entity.mId);
        }
    }

    /* 热点推荐访问 */
    private int mHRExpositionAccessTimes;
    private int mHRArgumentationAccessTimes;
    private int mHRNarrationAccessTimes;
    private int mHRTopicCompositionAccessTimes;
    private int mHRPoemAndProseAccessTimes;
    private int mHROthersAccessTimes;

    /* 搜索行为 */
    private int mHomeInputBoxClicks;
    private int mSearchInputBoxSearchClicks;
    private int mSysIMSBSearchClicks;

    /* 年级访问 */
    private int mGradeUnlimitedAccessTimes;
    private int mGradePrimaryAccessTimes;
    private int mGradeJuniorAccessTimes;
    private int mGradeSeniorAccessTimes;

    /* 风格访问*/
    private int mStyleUnlimitedAccessTimes;
    private int mStyleExpositionAccessTimes;
    private int mStyleArgumentationAccessTimes;
    private int mStyleNarrationAccessTimes;
    private int mStyleTopicCompositionAccessTimes;
    private int mStylePoemAndProseAccessTimes;
    private int mStyleOthersAccessTimes;

    /* 字数访问 */
    private int mWordsUnlimitedAccessTimes;
    private int mWordsWithin400AccessTimes;
    private int mWordsBetween400And600AccessTimes;
    private int mWordsBetween600And800AccessTimes;
    private int mWordsBetween800And1000AccessTimes;
    private int mWordsAbove1000AccessTimes;

    /*　主题访问　*/
    private int mTopicAccessTimes;
    private int mTopicArticleAccessTimes;

    /* 条目点击 */
    private final Map<String, ReportItem> mItems = Maps.newHashMap();
    /**
     * Clicks per list position, keyed by the pos passed to onItemClick; positions never clicked
     * read as 0. Together with mItems, which holds one ReportItem per article id, this is the
     * item-click state.
     */
    private final SparseIntArray mRanks = SparseArrays.newSparseIntArray();

    public CompositionReport(Report parent) {
        super(parent);
    }

    /**
     * Compares grade with four resource strings in turn and adds one to the first match. A value
     * matching none of them changes nothing. Example: a grade equal to the filter_grade_junior_key
     * string bumps only mGradeJuniorAccessTimes.
     */
    public void onGradeAccess(Context context, String grade) {
        // Resource strings are looked up on every call, so the passed Context must be able to
        // resolve them. The report keeps no Context of its own.
        if (Strings.equals(grade, context.getString(R.string.filter_grade_unlimited_key))) {
            ++mGradeUnlimitedAccessTimes;
        } else if (Strings.equals(grade, context.getString(R.string.filter_grade_primary_key))) {
            ++mGradePrimaryAccessTimes;
        } else if (Strings.equals(grade, context.getString(R.string.filter_grade_junior_key))) {
            ++mGradeJuniorAccessTimes;
        } else if (Strings.equals(grade, context.getString(R.string.filter_grade_senior_key))) {
            ++mGradeSeniorAccessTimes;
        }
    }

    /**
     * Same first-match pattern over seven options. The counters are named Style, while the method
     * and resource keys say subject.
     */
    public void onSubjectAccess(Context context, String subject) {
        if (Strings.equals(subject, context.getString(R.string.filter_subject_unlimited_key))) {
            ++mStyleUnlimitedAccessTimes;
        } else if (Strings.equals(subject, context.getString(R.string.filter_subject_exposition_key))) {
            ++mStyleExpositionAccessTimes;
        } else if (Strings.equals(subject, context.getString(R.string.filter_subject_argumentation_key))) {
            ++mStyleArgumentationAccessTimes;
        } else if (Strings.equals(subject, context.getString(R.string.filter_subject_narration_key))) {
            ++mStyleNarrationAccessTimes;
        } else if (Strings.equals(subject, context.getString(R.string.filter_subject_topic_composition_key))) {
            ++mStyleTopicCompositionAccessTimes;
        } else if (Strings.equals(subject, context.getString(R.string.filter_subject_poem_and_prose_key))) {
            ++mStylePoemAndProseAccessTimes;
        } else if (Strings.equals(subject, context.getString(R.string.filter_subject_other_key))) {
            ++mStyleOthersAccessTimes;
        }
    }

    /**
     * Same first-match pattern over six word-count options. Unmatched values are ignored.
     */
    public void onWordsAccess(Context context, String words) {
        if (Strings.equals(words, context.getString(R.string.words_no_limit_key))) {
            ++mWordsUnlimitedAccessTimes;
        } else if (Strings.equals(words, context.getString(R.string.words_within_400_key))) {
            ++mWordsWithin400AccessTimes;
        } else if (Strings.equals(words, context.getString(R.string.words_between_400_and_600_key))) {
            ++mWordsBetween400And600AccessTimes;
        } else if (Strings.equals(words, context.getString(R.string.words_between_600_and_800_key))) {
            ++mWordsBetween600And800AccessTimes;
        } else if (Strings.equals(words, context.getString(R.string.words_between_800_and_1000_key))) {
            ++mWordsBetween800And1000AccessTimes;
        } else if (Strings.equals(words, context.getString(R.string.words_above_1000_key))) {
            ++mWordsAbove1000AccessTimes;
        }
    }

    /**
     * true adds to mTopicAccessTimes and false adds to mTopicArticleAccessTimes. Exactly one of
     * the two moves per call.
     */
    public CompositionReport onTopicAccess(boolean topic) {
        if (topic) {
            ++mTopicAccessTimes;
        } else {
            ++mTopicArticleAccessTimes;
        }
        return this;
    }

    /**
     * Records one click at list position pos on article id. Example: two clicks on id "a" at pos 0
     * and one on id "b" at pos 3 leave mRanks {0:2, 3:1}. mItems then holds "a" with 2 clicks and
     * "b" with 1.
     */
    public CompositionReport onItemClick(int pos, String id, String title, int words,
                                         String grade, String subject) {
        // SparseIntArray.get returns 0 for an absent key, so the first click at a position stores
        // 1.
        mRanks.put(pos, mRanks.get(pos) + 1);
        ReportItem item = mItems.get(id);
        // Metadata is taken only on the first click of an id. Later calls with the same id but a
        // different title, words, grade or subject keep the stored values.
        if (item == null) {
            item = new ReportItem();
            item.mId = id;
            item.mTitle = title;
            item.mWords = words;
            item.mGrade = grade;
            item.mSubject = subject;
            mItems.put(id, item);
        }
        // Runs for new and existing entries alike, so a new entry starts at 1.
        ++item.mClicks;
        return this;
    }

    /**
     * The hot-recommend and search-click methods below each add one to a single counter and return
     * this for chaining.
     */
    public CompositionReport onHotRecommendExpositionAccessTimes() {
        ++mHRExpositionAccessTimes;
        return this;
    }

    public CompositionReport onHotRecommendArgumentationAccessTimes() {
        ++mHRArgumentationAccessTimes;
        return this;
    }

    public CompositionReport onHotRecommendNarrationAccessTimes() {
        ++mHRNarrationAccessTimes;
        return this;
    }

    public CompositionReport onHotRecommendTopicCompositionAccessTimes() {
        ++mHRTopicCompositionAccessTimes;
        return this;
    }

    public CompositionReport onHotRecommendPoemAndProseAccessTimes() {
        ++mHRPoemAndProseAccessTimes;
        return this;
    }

    public CompositionReport onHotRecommendOthersAccessTimes() {
        ++mHROthersAccessTimes;
        return this;
    }

    public CompositionReport onHomeInputBoxClick() {
        ++mHomeInputBoxClicks;
        return this;
    }

    public CompositionReport onSearchInputBoxSearchClick() {
        ++mSearchInputBoxSearchClicks;
        return this;
    }

    public CompositionReport onSysIMSSearchClick() {
        ++mSysIMSBSearchClicks;
        return this;
    }

    @Override
    public void fromJson(JSONObject jo) {
        // Superclass fields are restored first.
        super.fromJson(jo);

        // Everything below reads from the nested object that toJson writes under KEY_BASE.
        JSONObject jsonBase = Jsons.opt(jo, KEY_BASE);

        // Each scalar counter is overwritten. optInt gives 0 when a key is missing.
        mHomeInputBoxClicks = jsonBase.optInt(KEY_HOME_COMPOSITION_SEARCH_CLICKS);
        mSysIMSBSearchClicks = jsonBase.optInt(KEY_SYS_IMS_COMPOSITION_SEARCH_CLICKS);
        mSearchInputBoxSearchClicks = jsonBase.optInt(KEY_SEARCH_COMPOSITION_SEARCH_CLICKS);

        mHRExpositionAccessTimes = jsonBase.optInt(KEY_HR_EXPOSITION_ACCESS);
        mHRArgumentationAccessTimes = jsonBase.optInt(KEY_HR_ARGUMENTATION_ACCESS);
        mHRNarrationAccessTimes = jsonBase.optInt(KEY_HR_NARRATION_ACCESS);
        mHRTopicCompositionAccessTimes = jsonBase.optInt(KEY_HR_TOPIC_COMPOSITION_ACCESS);
        mHRPoemAndProseAccessTimes = jsonBase.optInt(KEY_HR_POEM_AND_PROSE_ACCESS);
        mHROthersAccessTimes = jsonBase.optInt(KEY_HR_OTHER_ACCESS);

        mGradeUnlimitedAccessTimes = jsonBase.optInt(KEY_GRADE_UNLIMITED_ACCESS);
        mGradePrimaryAccessTimes = jsonBase.optInt(KEY_GRADE_PRIMARY_ACCESS);
        mGradeJuniorAccessTimes = jsonBase.optInt(KEY_GRADE_JUNIOR_ACCESS);
        mGradeSeniorAccessTimes = jsonBase.optInt(KEY_GRADE_SENIOR_ACCESS);

        mStyleUnlimitedAccessTimes = jsonBase.optInt(KEY_STYLE_UNLIMITED_ACCESS);
        mStyleExpositionAccessTimes = jsonBase.optInt(KEY_STYLE_EXPOSITION_ACCESS);
        mStyleArgumentationAccessTimes = jsonBase.optInt(KEY_STYLE_ARGUMENTATION_ACCESS);
        mStyleNarrationAccessTimes = jsonBase.optInt(KEY_STYLE_NARRATION_ACCESS);
        mStyleTopicCompositionAccessTimes = jsonBase.optInt(KEY_STYLE_TOPIC_COMPOSITION_ACCESS);
        mStylePoemAndProseAccessTimes = jsonBase.optInt(KEY_STYLE_POEM_AND_PROSE_ACCESS);
        mStyleOthersAccessTimes = jsonBase.optInt(KEY_STYLE_OTHER_ACCESS);

        mWordsUnlimitedAccessTimes = jsonBase.optInt(KEY_WORDS_UNLIMITED_ACCESS_TIMES);
        mWordsWithin400AccessTimes = jsonBase.optInt(KEY_WORDS_WITHIN_400_ACCESS_TIMES);
        mWordsBetween400And600AccessTimes = jsonBase.optInt(KEY_WORDS_BETWEEN400AND600_ACCESS_TIMES);
        mWordsBetween600And800AccessTimes = jsonBase.optInt(KEY_WORDS_BETWEEN600AND800_ACCESS_TIMES);
        mWordsBetween800And1000AccessTimes = jsonBase.optInt(KEY_WORDS_BETWEEN800AND1000_ACCESS_TIMES);
        mWordsAbove1000AccessTimes = jsonBase.optInt(KEY_WORDS_ABOVE_1000_ACCESS_TIMES);

        mTopicAccessTimes = jsonBase.optInt(KEY_TOPIC_ACCESS_TIMES);
        mTopicArticleAccessTimes = jsonBase.optInt(KEY_TOPIC_ARTICLE_ACCESS_TIMES);

        // Cleared before loading so stale positions do not survive. If the array is missing, the
        // map stays empty.
        mRanks.clear();
        JSONArray jsonRanks = jsonBase.optJSONArray(KEY_POPULAR_RANK);
        if (jsonRanks != null) {
            JSONObject jsonRank;
            for (int i = 0; i < jsonRanks.length(); ++i) {
                // Array entries that are not JSON objects are skipped.
                jsonRank = jsonRanks.optJSONObject(i);
                if (jsonRank != null) {
                    // An element without an index falls back to its array position i. A later
                    // element with the same pos overwrites an earlier one.
                    final int pos = jsonRank.optInt(KEY_RANK_INDEX, i);
                    final int clicks = jsonRank.optInt(KEY_RANK_CLICKS);
                    mRanks.put(pos, clicks);
                }
            }
        }

        // Cleared and rebuilt the same way. When two items share an id, the later one wins.
        mItems.clear();
        JSONArray jsonItems = jsonBase.optJSONArray(KEY_POPULAR_ITEM);
        if (jsonItems != null) {
            JSONObject jsonItem;
            for (int i = 0; i < jsonItems.length(); ++i) {
                jsonItem = jsonItems.optJSONObject(i);
                if (jsonItem != null) {
                    ReportItem item = new ReportItem();
                    item.fromJson(jsonItem);
                    mItems.put(item.mId, item);
                }
            }
        }
    }

    @Override
    public JSONObject toJson(JSONObject jo) throws JSONException {
        // Superclass data goes into jo first.
        super.toJson(jo);

        JSONObject jsonBase = new JSONObject();
        // Attached before it is filled. org.json keeps the object by reference, so the puts that
        // follow still appear in jo.
        jo.put(KEY_BASE, jsonBase);

        jsonBase.put(KEY_HR_EXPOSITION_ACCESS, mHRExpositionAccessTimes)
                .put(KEY_HR_ARGUMENTATION_ACCESS, mHRArgumentationAccessTimes)
                .put(KEY_HR_NARRATION_ACCESS, mHRNarrationAccessTimes)
                .put(KEY_HR_TOPIC_COMPOSITION_ACCESS, mHRTopicCompositionAccessTimes)
                .put(KEY_HR_POEM_AND_PROSE_ACCESS, mHRPoemAndProseAccessTimes)
                .put(KEY_HR_OTHER_ACCESS, mHROthersAccessTimes)
                .put(KEY_HOME_COMPOSITION_SEARCH_CLICKS, mHomeInputBoxClicks)
                .put(KEY_SEARCH_COMPOSITION_SEARCH_CLICKS, mSearchInputBoxSearchClicks)
                .put(KEY_SYS_IMS_COMPOSITION_SEARCH_CLICKS, mSysIMSBSearchClicks)

                .put(KEY_GRADE_UNLIMITED_ACCESS, mGradeUnlimitedAccessTimes)
                .put(KEY_GRADE_PRIMARY_ACCESS, mGradePrimaryAccessTimes)
                .put(KEY_GRADE_JUNIOR_ACCESS, mGradeJuniorAccessTimes)
                .put(KEY_GRADE_SENIOR_ACCESS, mGradeSeniorAccessTimes)

                .put(KEY_STYLE_UNLIMITED_ACCESS, mStyleUnlimitedAccessTimes)
                .put(KEY_STYLE_EXPOSITION_ACCESS, mStyleExpositionAccessTimes)
                .put(KEY_STYLE_ARGUMENTATION_ACCESS, mStyleArgumentationAccessTimes)
                .put(KEY_STYLE_NARRATION_ACCESS, mStyleNarrationAccessTimes)
                .put(KEY_STYLE_TOPIC_COMPOSITION_ACCESS, mStyleTopicCompositionAccessTimes)
                .put(KEY_STYLE_POEM_AND_PROSE_ACCESS, mStylePoemAndProseAccessTimes)
                .put(KEY_STYLE_OTHER_ACCESS, mStyleOthersAccessTimes)

                .put(KEY_WORDS_UNLIMITED_ACCESS_TIMES, mWordsUnlimitedAccessTimes)
                .put(KEY_WORDS_WITHIN_400_ACCESS_TIMES, mWordsWithin400AccessTimes)
                .put(KEY_WORDS_BETWEEN400AND600_ACCESS_TIMES, mWordsBetween400And600AccessTimes)
                .put(KEY_WORDS_BETWEEN600AND800_ACCESS_TIMES, mWordsBetween600And800AccessTimes)
                .put(KEY_WORDS_BETWEEN800AND1000_ACCESS_TIMES, mWordsBetween800And1000AccessTimes)
                .put(KEY_WORDS_ABOVE_1000_ACCESS_TIMES, mWordsAbove1000AccessTimes)

                .put(KEY_TOPIC_ACCESS_TIMES, mTopicAccessTimes)
                .put(KEY_TOPIC_ARTICLE_ACCESS_TIMES, mTopicArticleAccessTimes);

        // SparseIntArray iterates keys in ascending order, so the array is sorted by position.
        // Example: positions 3 and 0 are written as 0, then 3.
        final JSONArray jsonRanks = new JSONArray();
        for (int i = 0; i < mRanks.size(); ++i) {
            jsonRanks.put(
                    new JSONObject()
                            .put(KEY_RANK_INDEX, mRanks.keyAt(i))
                            .put(KEY_RANK_CLICKS, mRanks.valueAt(i))
            );
        }
        jsonBase.put(KEY_POPULAR_RANK, jsonRanks);

        // HashMap iteration order is unspecified, so item order in the array can vary. fromJson
        // re-keys items by id and does not depend on that order.
        final JSONArray jsonItems = new JSONArray();
        for (Map.Entry<String, ReportItem> itemEntry : mItems.entrySet()) {
            jsonItems.put(itemEntry.getValue().toJson(new JSONObject()));
        }
        jsonBase.put(KEY_POPULAR_ITEM, jsonItems);

        // Returns the caller's object, not jsonBase.
        return jo;
    }


}
