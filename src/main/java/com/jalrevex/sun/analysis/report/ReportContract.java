/*
 * Defines the string keys under which each report section and its counters are stored in JSON.
 * Each nested interface groups one section: its first constant names the section's own object, and
 * the rest name entries inside that object or inside the array elements that ResultReport writes.
 * Reading and writing both go through these constants, so a value must stay fixed once data has
 * been stored with it; a changed key makes an old counter read back as 0.
 */
package com.jalrevex.sun.analysis.report;

public class ReportContract {

    /**
     * Values within one group must differ from each other, since two constants with the same
     * string would read and write the same JSON field.
     */
    public static interface BaseReports {

        /**
         * 基本信息
         */
        String BASE = "110";

        /**
         * 定时提交时间
         */
        String DATE = "111";

        /**
         * 用户标识
         */
        String USER_ID = "112";

        /**
         * 客户端标识
         */
        String SUBSCRIBER_ID = "113";

        /**
         * 设备标识1，IMEI
         */
        String DEVICE_ID = "114";

        /**
         * 设备标识2，MAC
         */
        String MAC = "115";

        /**
         * 设备标识3，android id
         */
        String DEVICE_ID2 = "116";

        /**
         * 客户端版本号
         */
        String VERSION_NAME = "117";

        /**
         * 客户端版本标识
         */
        String VERSION_CODE = "118";

        /**
         * 设备品牌
         */
        String BRAND = "119";

        /**
         * 基本信息的搜索条目
         */
        String SEARCH = "120";

        /**
         * 记录各个时间点的列表
         */
        interface ReportItems {
            /**
             * TIME_LIST sits in its own nested interface, so callers refer to it as
             * BaseReports.ReportItems.TIME_LIST.
             */
            String TIME_LIST = "121";
        }

        /**
         * 设备型号
         */
        String MODEL = "11A";

        /**
         * 运营商标识
         */
        String OPERATOR = "11B";

        /**
         * 客户经度
         */
        String LONGITUDE = "11C";

        /**
         * 客户纬度
         */
        String LATITUDE = "11D";

        /**
         * 上传的标识（0：未上传，1：已上传）
         */
        String UPLOAD = "11E";

        /**
         * 详细信息
         */
        String DETAIL = "11F";
    }

    /**
     * 首页
     */
    public static interface HomeReports {

        /**
         * Key of the home section object in the root container; HomeReport writes the five
         * counters below inside it.
         */
        String HOME = "122";

        /**
         * banner
         */
        String BANNER_CLICKS = "123";

        /**
         * 拍题
         */
        String CAMERA_CLICKS = "124";

        /**
         * 作文
         */
        String COMPOSITION_CLICKS = "125";

        /**
         * 收藏
         */
        String FAVORITE_CLICKS = "126";

        /**
         * 历史记录
         */
        String HISTORY_CLICKS = "127";
    }

    /**
     * 抽屉
     */
    public static interface DrawerReports {
        /**
         * Key of the drawer section object; DrawerReport reads and writes the eleven counter keys
         * after it inside that object.
         */
        String DRAWER = "128";
        String MESSAGE_CLICKS = "129";
        String SHARE_CLICKS = "12A";
        String FEEDBACK_CLICKS = "12B";
        String SETTINGS_CLICKS = "12C";
        String PUSH_SWITCHER_CLICKS = "12D";
        String CLEAR_CACHE_CLICKS = "12E";
        String VERSION_CHECK_CLICKS = "12F";
        String SEARCH_GUIDE_CLICKS = "130";
        String ABOUT_APP_CLICKS = "131";
        String LOGIN_CLICKS = "132";
        String PROFILE_CLICKS = "133";
    }

    /**
     * 相机
     */
    public static interface CameraReports {
        /**
         * Key of the camera section object; the remaining keys of this group name fields inside
         * it.
         */
        String CAMERA = "134";
        String ENTRY_HOME_TIMES = "135";
        String ENTRY_RESULT_TIMES = "136";
        String ENTRY_DETAIL_TIMES = "137";
        String CAPTURE_CLICKS = "138";
        String CAPTURE_CLOSE_CLICKS = "139";
        String CAPTURE_GALLERY_CLICKS = "13A";
        String CROP_CLICKS = "13B";
        String CROP_CLOSE_CLICKS = "13C";
        String CROP_ROTATION_CLICKS = "13D";
    }

    /**
     * 搜索结果
     */
    public static interface ResultReports {
        /**
         * Key of the result section object, which holds two arrays: RANKS and ITEMS.
         */
        String RESULT = "13E";
        /**
         * Names the array of per-position entries, each carrying a Ranks.SEQUENCE and a
         * Ranks.CLICKS value.
         */
        String RANKS = "13F";
        interface Ranks {
            /**
             * Ranks and Items keys are looked up only inside array elements, so they need to
             * differ only from keys of the same element, not from section keys.
             */
            String SEQUENCE = "145";
            String CLICKS = "146";
        }
        /**
         * Names the array of per-item entries, each carrying the four Items keys.
         */
        String ITEMS = "140";
        interface Items {
            String ID = "141";
            String SUBJECT = "142";
            String SOURCE = "143";
            String CLICKS = "144";
        }
    }

    /**
     * 作文模块
     */
    public static interface CompositionReports {

        /**
         * 作文
         */
        String COMPOSITION = "147";

        /**
         * 排名
         */
        String RANKS = "148";

        /**
         * 统计单项
         */
        String ITEMS = "149";

        /**
         * Counter keys of the composition section follow. Their string values are not in
         * declaration order (HOT_RECOMMEND_TOPIC_COMPOSITION_ACCESS_TIMES is declared before
         * HOT_RECOMMEND_NARRATION_ACCESS_TIMES yet has the later value), so check a new key
         * against every existing value, not only the last one.
         */
        String HOME_INPUT_BOX_CLICKS = "152";

        String TOPIC_ACCESS_TIMES = "14A";

        String TOPIC_ARTICLE_ACCESS_TIMES = "14B";

        String HOT_RECOMMEND_EXPOSITION_ACCESS_TIMES = "14C";

        String HOT_RECOMMEND_ARGUMENTATION_ACCESS_TIMES = "14D";

        String HOT_RECOMMEND_TOPIC_COMPOSITION_ACCESS_TIMES = "14F";

        String HOT_RECOMMEND_NARRATION_ACCESS_TIMES = "14E";

        String HOT_RECOMMEND_POEM_AND_PROSE_ACCESS_TIMES = "150";

        String HOT_RECOMMEND_OTHERS_ACCESS_TIMES = "151";

        /**
         * 搜索点击
         */
        String SEARCH_INPUT_BOX_SEARCH_CLICKS = "153";

        /**
         * 搜索点击
         */
        String SYS_IMS_SEARCH_CLICKS = "154";

        /**
         * 不限
         */
        String GRADE_UNLIMITED_ACCESS_TIMES = "155";

        String GRADE_PRIMARY_ACCESS_TIMES = "156";

        String GRADE_JUNIOR_ACCESS_TIMES = "157";

        String GRADE_SENIOR_ACCESS_Times = "158";

        /**
         * 不限
         */
        String STYLE_UNLIMITED_ACCESS_TIMES = "159";

        String STYLE_EXPOSITION_ACCESS_TIMES = "15A";

        String STYLE_ARGUMENT_ACCESS_TIMES = "15B";

        String STYLE_TOPIC_COMPOSITION_ACCESS_TIMES = "15D";

        String STYLE_NARRATION_ACCESS_TIMES = "15C";

        String STYLE_POEM_AND_PROSE_ACCESS_TIMES = "15E";

        String STYLE_OTHER_ACCESS_TIMES = "15F";

        /**
         * 不限
         */
        String WORDS_UNLIMITED_ACCESS_TIMES = "160";

        String WORDS_WITHIN_400_ACCESS_TIMES = "161";

        String WORDS_BETWEEN_400_AND_600_ACCESS_TIMES = "162";

        String WORDS_BETWEEN_600_AND_800_ACCESS_TIMES = "163";

        String WORDS_BETWEEN_800_AND_1000_ACCESS_TIMES = "164";

        String WORDS_ABOVE_1000_ACCESS_TIMES = "165";


        /**
         * Fields of one composition entry object, with ID identifying the entry.
         */
        interface Items {

            /**
             * 作文ID
             */
            String ID = "166";

            /**
             * 标题
             */
            String TITLE = "167";

            /**
             * 作文字数
             */
            String WORDS = "168";

            /**
             * 年级
             */
            String GRADE = "169";

            /**
             * 题目
             */
            String SUBJECT = "16B";

            /**
             * 统计点击
             */
            String CLICKS = "16A";
        }

        /**
         * Fields of one ranking entry: its position and its click count at that position.
         */
        interface Ranks {

            /**
             * 标识当前条目的排序
             */
            String SEQUENCE = "16C";

            /**
             * 排名列表下当前条目的点击量
             */
            String CLICKS = "16D";
        }
    }

    /**
     * 作文内容
     */
    public static interface DetailReports {

        /**
         * Key of the detail section object; the counter keys after it, including one per subject,
         * name fields inside it.
         */
        String DETAIL = "16E";

        String CAMERA_CLICKS = "16F";

        String TEXT_CLICKS = "170";

        /**
         * 分享点击
         */
        String SHARE_CLICKS = "171";

        /**
         * 收藏点击
         */
        String FAVORITE_CLICKS = "172";

        /**
         * The subject keys are not in declaration order either: for example, ENGLISH_ACCESS_TIMES
         * comes before PHYSICS_ACCESS_TIMES yet has a later value.
         */
        String MATH_ACCESS_TIMES = "173";

        String ENGLISH_ACCESS_TIMES = "179";

        String COMPOSITION_ACCESS_TIMES = "178";

        String PHYSICS_ACCESS_TIMES = "174";

        String CHEMISTRY_ACCESS_TIMES = "175";

        String BIOLOGY_ACCESS_TIMES = "176";

        String GEOGRAPHY_ACCESS_TIMES = "177";

        String CHINESE_ACCESS_TIMES = "17C";

        String HISTORY_ACCESS_TIMES = "17B";

        String POLITICS_ACCESS_TIMES = "17A";
    }

    /**
     * 用户
     */
    public static interface UserReports {

        /**
         * 用户
         */
        String USER = "17D";

        /**
         * 验证码获取点击
         */
        String VERIFY_CODE_GET_CLICKS = "17E";

        /**
         * 验证码验证点击
         */
        String VERIFY_CODE_CHECK_CLICKS = "17F";

        /**
         * NICK_NAME_CLICKS through LOGOUT_CLICKS are the fields UserReport reads and writes inside
         * the USER object, next to the two verify-code counters.
         */
        String NICK_NAME_CLICKS = "180";

        String SCHOOL_CLICKS    = "181";

        String GRADE_CLICKS     = "182";

        String GENDER_CLICKS    = "183";

        String MOBILE_CHANGE_CLICKS = "184";

        String LOGOUT_CLICKS    = "185";
    }
}
