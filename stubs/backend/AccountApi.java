// Stand-in for the app's own backend: login, SMS codes, register, password change, profile, textbooks and locations.
package backend;

import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

import backend.BackendServer.Req;
import backend.BackendServer.Res;

class AccountApi {

    /** User JSON keys as module/User reads them. */
    private static final String[] USER_KEYS = {"country", "province", "city", "district", "school", "grade",
            "name", "nickName", "avatar", "gender", "mobile", "email", "birthday", "areaCode"};
    /** account/update field to user key. */
    private static final String[][] UPDATE_KEYS = {{"userNickName", "nickName"}, {"province", "province"},
            {"city", "city"}, {"district", "district"}, {"school", "school"}, {"gender", "gender"},
            {"email", "email"}, {"grade", "grade"}, {"avatar", "avatar"}, {"areaCode", "areaCode"},
            {"birthday", "birthday"}};

    private final BackendServer mServer;
    /** Mobile number to stored user (User keys plus "pwd", the MD5 hex of the password). */
    private final Map<String, JSONObject> mUsers = new HashMap<String, JSONObject>();
    /** Mobile number to {type, code} of the last SMS code issued. */
    private final Map<String, String[]> mCodes = new HashMap<String, String[]>();
    private final JSONObject mLocations = BackendServer.object("locations.json");
    private final Random mRandom = new Random();

    AccountApi(BackendServer server) {
        mServer = server;
        for (JSONObject user : BackendServer.list(BackendServer.object("users.json").optJSONArray("users"))) {
            mUsers.put(user.optString("mobile"), user);
        }
    }

    synchronized String lastCode(String number) {
        String[] code = mCodes.get(number);
        return code == null ? null : code[1];
    }

    private static Res answer(int code, String msg) throws Exception {
        return BackendServer.json(new JSONObject().put("code", code).put("msg", msg));
    }

    /** The login answer: code 1, the user without its password, and a session id. */
    private static Res loggedIn(JSONObject stored) throws Exception {
        JSONObject user = new JSONObject();
        for (String key : USER_KEYS) {
            if (stored.has(key)) user.put(key, stored.get(key));
        }
        return BackendServer.json(new JSONObject().put("code", 1).put("msg", "ok").put("user", user)
                .put("sid", UUID.randomUUID().toString()));
    }

    static String md5(String text) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(BackendServer.UTF8))) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    synchronized Res login(Req r) throws Exception {
        Map<String, String> f = r.form();
        JSONObject user = mUsers.get(f.get("number"));
        if (user == null) return answer(-1, "该号码尚未注册");
        if (!user.optString("pwd").equalsIgnoreCase(String.valueOf(f.get("pwd")))) return answer(-1, "密码错误");
        return loggedIn(user);
    }

    synchronized Res sendCode(Req r) throws Exception {
        Map<String, String> f = r.form();
        String number = String.valueOf(f.get("number"));
        String type = String.valueOf(f.get("type"));
        // sign is the MD5 of the other fields as "key=value&" in key order
        TreeMap<String, String> signed = new TreeMap<String, String>(f);
        String sign = signed.remove("sign");
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : signed.entrySet()) {
            sb.append(e.getKey()).append('=').append(e.getValue()).append('&');
        }
        if (sign == null || !sign.equalsIgnoreCase(md5(sb.toString()))) return answer(-1, "签名错误");
        if (!number.matches("1\\d{10}")) return answer(-1, "手机号码格式不正确");
        if (!type.equals("regist") && !type.equals("pas")) return answer(-1, "未知的短信类型");
        if (type.equals("pas") && !mUsers.containsKey(number)) return answer(-1, "该号码尚未注册");
        int digits = 4 + mRandom.nextInt(3);
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < digits; i++) code.append(mRandom.nextInt(10));
        mCodes.put(number, new String[]{type, code.toString()});
        System.out.println("[backend] SMS code for " + number + " (" + type + "): " + code);
        return answer(1, "验证码已发送");
    }

    /** True when code is the last one issued to number for type; a matching code is used up. */
    private boolean useCode(String number, String type, String code) {
        String[] issued = mCodes.get(number);
        if (issued == null || !issued[0].equals(type) || !issued[1].equals(code)) return false;
        mCodes.remove(number);
        return true;
    }

    /** Registers the number on first use; a known number is logged in (the SMS code proves it). */
    synchronized Res register(Req r) throws Exception {
        Map<String, String> f = r.form();
        String number = String.valueOf(f.get("number"));
        String pwd = f.get("pwd");
        if (pwd == null || pwd.isEmpty()) return answer(-1, "请输入密码");
        if (!useCode(number, "regist", f.get("code"))) return answer(-1, "验证码错误");
        JSONObject user = mUsers.get(number);
        if (user == null) {
            user = new JSONObject().put("mobile", number).put("nickName", number).put("gender", "0")
                    .put("pwd", pwd.toLowerCase());
            mUsers.put(number, user);
        }
        return loggedIn(user);
    }

    synchronized Res modifyPassword(Req r) throws Exception {
        Map<String, String> f = r.form();
        String number = String.valueOf(f.get("number"));
        String pwd = f.get("newPwd");
        JSONObject user = mUsers.get(number);
        if (user == null) return answer(-1, "该号码尚未注册");
        if (pwd == null || pwd.isEmpty()) return answer(-1, "请输入密码");
        if (!useCode(number, "pas", f.get("code"))) return answer(-1, "验证码错误");
        user.put("pwd", pwd.toLowerCase());
        return loggedIn(user);
    }

    synchronized Res update(Req r) throws Exception {
        JSONObject body = r.json();
        JSONObject user = body == null ? null : mUsers.get(body.optString("phoneNumber"));
        if (user == null) return answer(-1, "用户不存在");
        for (String[] k : UPDATE_KEYS) {
            if (body.has(k[0])) user.put(k[1], body.getString(k[0]));
        }
        return answer(1, "ok");
    }

    Res textbooks() throws Exception {
        return BackendServer.json(new JSONObject().put("code", 1)
                .put("data", BackendServer.object("textbooks.json").getJSONArray("textbooks")));
    }

    Res provinces() throws Exception {
        return BackendServer.json(new JSONObject().put("code", 1).put("data", mLocations.getJSONArray("provinces")));
    }

    /** loc/city/&lt;province&gt;, loc/area/&lt;city&gt;, loc/school/&lt;area&gt;?category= */
    Res location(String kind, String code, Req r) throws Exception {
        if (kind.equals("city") || kind.equals("area")) {
            JSONArray children = mLocations.getJSONObject(kind.equals("city") ? "cities" : "areas").optJSONArray(code);
            return BackendServer.json(new JSONObject().put("code", 1)
                    .put("data", children == null ? new JSONArray() : children));
        }
        if (!kind.equals("school")) return null;
        JSONArray data = new JSONArray();
        for (JSONObject s : BackendServer.list(mLocations.getJSONArray("schools"))) {
            if (s.getString("area").equals(code) && s.getInt("category") == r.qInt("category", 0)) {
                data.put(new JSONObject().put("name", s.getString("name")).put("pinyin", s.getString("pinyin")));
            }
        }
        if (data.length() == 0) return answer(0, "empty");
        return BackendServer.json(new JSONObject().put("code", 1).put("msg", "ok").put("data", data));
    }
}
