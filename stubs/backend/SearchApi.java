// Stand-in for the app's own backend: composition search, question search, result and detail pages, composition portal.
package backend;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import backend.BackendServer.Req;
import backend.BackendServer.Res;

class SearchApi {

    private final BackendServer mServer;
    private final List<JSONObject> mCompositions =
            BackendServer.list(BackendServer.object("compositions.json").optJSONArray("compositions"));
    private final List<JSONObject> mQuestions =
            BackendServer.list(BackendServer.object("questions.json").optJSONArray("questions"));

    SearchApi(BackendServer server) {
        mServer = server;
    }

    /** True when every whitespace-separated word of query occurs in one of the texts. */
    private static boolean matches(String query, String... texts) {
        for (String key : query.trim().toLowerCase(Locale.ROOT).split("\\s+")) {
            boolean found = key.isEmpty();
            for (String text : texts) {
                found |= text.toLowerCase(Locale.ROOT).contains(key);
            }
            if (!found) return false;
        }
        return true;
    }

    private List<JSONObject> questions(String keyword, int sid) {
        List<JSONObject> out = new ArrayList<JSONObject>();
        for (JSONObject q : mQuestions) {
            if ((sid <= 0 || q.optInt("Subject") == sid) && matches(keyword, q.optString("Content"))) out.add(q);
        }
        return out;
    }

    private List<JSONObject> compositions(String keyword, String genre, String grade, int low, int high) {
        List<JSONObject> out = new ArrayList<JSONObject>();
        for (JSONObject c : mCompositions) {
            int words = c.optInt("Wordcnt");
            if (matches(keyword, c.optString("Title"), c.optString("Abstract"))
                    && (genre.isEmpty() || genre.equals(c.optString("Genre")))
                    && (grade.isEmpty() || grade.equals(c.optString("Grade")))
                    && (low < 0 || words > low) && (high < 0 || words <= high)) {
                out.add(c);
            }
        }
        return out;
    }

    private static <T> List<T> page(List<T> all, int pageIndex, int pageSize) {
        int from = Math.max(0, (pageIndex - 1) * pageSize);
        return all.subList(Math.min(from, all.size()), Math.min(from + pageSize, all.size()));
    }

    /** api/search/filter: keyword in title or abstract, gr genre, gd grade, wcl &lt; words &lt;= wch, pi/ps paging. */
    Res filter(Req r) throws Exception {
        int pi = r.qInt("pi", 1);
        int ps = r.qInt("ps", 10);
        if (pi < 1 || ps < 1) {
            return BackendServer.json(new JSONObject().put("Error", new JSONObject().put("msg", 1)
                    .put("text", "bad paging")));
        }
        List<JSONObject> found = compositions(r.q("q"), r.q("gr"), r.q("gd"), r.qInt("wcl", -1), r.qInt("wch", -1));
        JSONArray data = new JSONArray();
        for (JSONObject c : page(found, pi, ps)) {
            JSONObject item = new JSONObject(c.toString()).put("Url", articleUrl(c));
            item.remove("Text");
            data.put(item);
        }
        return BackendServer.json(new JSONObject().put("Error", new JSONObject().put("msg", 0))
                .put("Count", found.size()).put("Data", data));
    }

    private String articleUrl(JSONObject c) throws Exception {
        return mServer.base() + "article/" + c.getInt("_id") + "?from=search";
    }

    Res article(String id) throws Exception {
        for (JSONObject c : mCompositions) {
            if (String.valueOf(c.getInt("_id")).equals(id)) {
                return BackendServer.html(200, page(c.getString("Title"), "<h1>" + BackendServer.esc(c.getString("Title"))
                        + "</h1><p>" + BackendServer.esc(c.getString("Text")).replace("\n", "</p><p>") + "</p>"));
            }
        }
        return BackendServer.html(404, page("Not found", "<p>No such article.</p>"));
    }

    /** The composition portal: a search box, topic links (a topic is a tag) and article links, all src=zyt. */
    Res portal(Req r) throws Exception {
        String q = r.q("q");
        String topic = r.q("tag");
        String base = mServer.base();
        StringBuilder sb = new StringBuilder();
        sb.append("<form action=\"").append(base).append("portal\" method=\"get\">")
          .append("<input type=\"text\" name=\"q\" value=\"").append(BackendServer.esc(q)).append("\"/>")
          .append("<input type=\"submit\" value=\"搜索\"/></form>");
        if (q.isEmpty() && topic.isEmpty()) {
            List<String> tags = new ArrayList<String>();
            for (JSONObject c : mCompositions) {
                String tag = c.getJSONArray("Tags").getString(0);
                if (!tags.contains(tag)) tags.add(tag);
            }
            sb.append("<h2>专题</h2><ul>");
            for (String tag : tags) {
                String url = base + "portal?src=zyt&key=artical&title=" + BackendServer.enc(tag)
                        + "&cont=" + BackendServer.enc(tag) + "&tag=" + BackendServer.enc(tag);
                sb.append("<li><a href=\"").append(BackendServer.esc(url)).append("\">")
                  .append(BackendServer.esc(tag)).append("</a></li>");
            }
            sb.append("</ul>");
        }
        sb.append("<h2>作文</h2><ul>");
        for (JSONObject c : compositions(q, "", "", -1, -1)) {
            if (!topic.isEmpty() && !hasTag(c, topic)) continue;
            String url = base + "article/" + c.getInt("_id") + "?src=zyt&key=article&title="
                    + BackendServer.enc(c.getString("Title")) + "&cont=" + BackendServer.enc(c.getString("Abstract"));
            sb.append("<li><a href=\"").append(BackendServer.esc(url)).append("\">")
              .append(BackendServer.esc(c.getString("Title"))).append("</a></li>");
        }
        sb.append("</ul>");
        return BackendServer.html(200, page("作文", sb.toString()));
    }

    private static boolean hasTag(JSONObject c, String tag) throws Exception {
        JSONArray tags = c.getJSONArray("Tags");
        for (int i = 0; i < tags.length(); i++) {
            if (tags.getString(i).equals(tag)) return true;
        }
        return false;
    }

    /** api/search: every word of q in the question text; Data, PageSize, PageIndex, Keys, Count, TotalPage. */
    Res search(Req r) throws Exception {
        String q = r.q("q").trim();
        int pi = Math.max(1, r.qInt("pi", 1));
        int ps = Math.max(1, r.qInt("ps", 10));
        List<JSONObject> found = questions(q, 0);
        JSONArray keys = new JSONArray();
        for (String key : q.split("\\s+")) {
            if (!key.isEmpty()) keys.put(key);
        }
        return BackendServer.json(new JSONObject().put("Data", new JSONArray(page(found, pi, ps)))
                .put("PageSize", ps).put("PageIndex", pi).put("Keys", keys).put("Count", found.size())
                .put("TotalPage", (found.size() + ps - 1) / ps));
    }

    Res entry(String id) throws Exception {
        JSONObject q = question(id);
        return q != null ? BackendServer.json(q)
                : BackendServer.json(404, new JSONObject().put("code", -1).put("msg", "no such entry"));
    }

    private JSONObject question(String id) {
        for (JSONObject q : mQuestions) {
            if (q.optString("ID").equals(id)) return q;
        }
        return null;
    }

    /** The text search result page (homework-search list); subject 99 lists compositions. */
    Res list(Req r) throws Exception {
        String keyword = r.q("keyword");
        int sid = r.qInt("sid", 0);
        if (sid != 99) return BackendServer.html(200, results(keyword, questions(keyword, sid)));
        List<String[]> links = new ArrayList<String[]>();
        for (JSONObject c : compositions(keyword, "", "", -1, -1)) {
            links.add(new String[] {mServer.base() + "article/" + c.getInt("_id") + "?sid=99&n=" + (links.size() + 1),
                    c.getString("Title")});
        }
        return BackendServer.html(200, results(keyword, sid, links));
    }

    /**
     * The photo search result page. Nothing reads text from the image: the page lists the questions of
     * the requested subject for a picture this server stores, and gives the first one's text as keyword.
     */
    Res union(Req r) throws Exception {
        String pic = r.q("picUrl");
        int host = pic.indexOf("://");
        String key = host < 0 ? pic : pic.substring(Math.max(pic.indexOf('/', host + 3), host + 3));
        key = key.replaceAll("^/+", "").replaceAll("[?#].*$", "");
        if (!mServer.mMedia.hasFile(key)) {
            return BackendServer.html(404, page("Not found",
                    "<div id=\"client_data\" style=\"display:none\">&&&1</div><p>Picture not found.</p>"));
        }
        List<JSONObject> found = questions("", r.qInt("sid", 0));
        String keyword = found.isEmpty() ? "" : found.get(0).getString("Content");
        return BackendServer.html(200, results(keyword, found));
    }

    /** A result list: the client_data div ("keyword&&&language", 2 for English) and links to detail pages. */
    private String results(String keyword, List<JSONObject> found) throws Exception {
        List<String[]> links = new ArrayList<String[]>();
        for (int i = 0; i < found.size(); i++) {
            JSONObject q = found.get(i);
            links.add(new String[] {mServer.base() + "detail/" + q.getString("ID") + "?sid=" + q.getInt("Subject")
                    + "&n=" + (i + 1), q.getString("Content")});
        }
        return results(keyword, found.isEmpty() ? 0 : found.get(0).getInt("Subject"), links);
    }

    /** links: each a detail page's URL and its text. */
    private String results(String keyword, int subject, List<String[]> links) {
        StringBuilder sb = new StringBuilder();
        sb.append("<div id=\"client_data\" style=\"display:none\">").append(BackendServer.esc(keyword))
          .append("&&&").append(subject % 10 == 6 ? 2 : 1).append("</div>");
        if (links.isEmpty()) {
            sb.append("<p>没有找到相关题目</p>");
        }
        sb.append("<ul>");
        for (String[] link : links) {
            sb.append("<li><a href=\"").append(BackendServer.esc(link[0])).append("\">")
              .append(BackendServer.esc(link[1])).append("</a></li>");
        }
        sb.append("</ul>");
        return page("搜索结果", sb.toString());
    }

    /** A question's detail page; its question div is what the app cuts out for favourites. */
    Res detail(String id) throws Exception {
        JSONObject q = question(id);
        if (q == null) return BackendServer.html(404, page("Not found", "<p>No such question.</p>"));
        StringBuilder sb = new StringBuilder();
        sb.append("<div class=\"question\" id=\"question\"><p>").append(BackendServer.esc(q.getString("Content"))).append("</p>");
        JSONArray options = q.optJSONArray("Options");
        for (int i = 0; options != null && i < options.length(); i++) {
            sb.append("<p>").append(BackendServer.esc(options.getString(i))).append("</p>");
        }
        sb.append("</div><div class=\"answer\"><h3>答案</h3>");
        JSONArray answers = q.optJSONArray("Answers");
        for (int i = 0; answers != null && i < answers.length(); i++) {
            sb.append("<p>").append(BackendServer.esc(answers.getString(i))).append("</p>");
        }
        sb.append("</div><div class=\"method\"><h3>方法</h3><p>").append(BackendServer.esc(q.optString("Method")))
          .append("</p></div><div class=\"analyse\"><h3>分析</h3><p>").append(BackendServer.esc(q.optString("Analyse")))
          .append("</p></div>");
        return BackendServer.html(200, page(q.optString("CateName"), sb.toString()));
    }

    private static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + BackendServer.esc(title)
                + "</title></head><body>" + body + "</body></html>";
    }
}
