// Stand-in for the app's own backend: tokens, uploads and stored files, splash, banners, version check and images.
package backend;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

import backend.BackendServer.Req;
import backend.BackendServer.Res;

class MediaApi {

    private final BackendServer mServer;
    private final JSONObject mApp = BackendServer.object("app.json");
    /** Qiniu upload token to the key it was issued for. */
    private final Map<String, String> mUploadTokens = new HashMap<String, String>();
    /** Stored file key to {content type, bytes}. */
    private final Map<String, Object[]> mFiles = new HashMap<String, Object[]>();
    private final Map<String, byte[]> mImages = new HashMap<String, byte[]>();

    MediaApi(BackendServer server) {
        mServer = server;
        try {
            JSONObject splash = mApp.getJSONObject("splash");
            for (int w : new int[]{480, 720, 1080}) {
                mImages.put("splash_" + w + ".png", png(w, w * 16 / 9, splash.getString("color")));
            }
            for (JSONObject banner : BackendServer.list(mApp.getJSONArray("banners"))) {
                mImages.put(banner.getString("image") + ".png", png(720, 240, banner.getString("color")));
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A solid-colour PNG, so no binary file is kept in the data folder. */
    private static byte[] png(int w, int h, String color) throws IOException {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        int[] pixels = new int[w * h];
        Arrays.fill(pixels, Integer.decode(color));
        image.setRGB(0, 0, w, h, pixels, 0, w);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static String token() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    Res ocrToken(Req r) throws Exception {
        if (r.q("id").isEmpty() || r.q("sn").isEmpty()) {
            return BackendServer.json(new JSONObject().put("code", -1).put("msg", "id and sn required"));
        }
        return BackendServer.json(new JSONObject().put("result", token()));
    }

    Res jyToken(Req r) throws Exception {
        JSONObject body = r.json();
        if (body == null || body.optString("sn").isEmpty()) {
            return BackendServer.json(new JSONObject().put("code", -1).put("msg", "sn required"));
        }
        return BackendServer.json(new JSONObject().put("result", token()));
    }

    Res qiniuToken(Req r) throws Exception {
        String key = r.q("key");
        if (key.isEmpty()) {
            return BackendServer.json(400, new JSONObject().put("code", -1).put("msg", "key required"));
        }
        String token = token();
        mUploadTokens.put(token, key);
        return BackendServer.json(new JSONObject().put("result", token)
                .put("time", System.currentTimeMillis() / 1000).put("key", key));
    }

    /** POST / as the Qiniu upload: the token must be one issued for this key. */
    Res qiniuUpload(Req r) throws Exception {
        Map<String, Object[]> parts = BackendServer.multipart(r);
        String key = BackendServer.text(parts, "key");
        String token = BackendServer.text(parts, "token");
        Object[] file = parts.get("file");
        if (file == null || key.isEmpty() || !key.equals(mUploadTokens.get(token))) {
            return BackendServer.json(401, new JSONObject().put("error", "bad token or missing file"));
        }
        mUploadTokens.remove(token);
        mFiles.put(key, new Object[]{file[1], file[2]});
        return BackendServer.json(new JSONObject().put("key", key));
    }

    Res uploadPhp(Req r) throws Exception {
        Map<String, Object[]> parts = BackendServer.multipart(r);
        Object[] file = parts.get("file");
        if (file == null || BackendServer.text(parts, "uid").isEmpty()
                || BackendServer.text(parts, "key").isEmpty()) {
            return BackendServer.json(new JSONObject().put("result", 0).put("msg", "file, uid and key required"));
        }
        String name = file[0] == null ? "" : (String) file[0];
        String key = token() + (name.lastIndexOf('.') >= 0 ? name.substring(name.lastIndexOf('.')) : "");
        mFiles.put(key, new Object[]{file[1], file[2]});
        return BackendServer.json(new JSONObject().put("result", 1).put("file", mServer.base() + key));
    }

    boolean hasFile(String key) {
        return mFiles.containsKey(key);
    }

    Res file(String key) {
        Object[] file = mFiles.get(key);
        if (file == null) return null;
        String type = (String) file[0];
        if (type == null || type.equals("application/octet-stream")) { // uploads are photos and avatars
            type = key.endsWith(".png") ? "image/png" : "image/jpeg";
        }
        return new Res(200, type, (byte[]) file[1]);
    }

    Res image(String name) {
        byte[] png = mImages.get(name);
        return png == null ? null : new Res(200, "image/png", png);
    }

    Res splash(Req r) throws Exception {
        int w = r.qInt("w", 720);
        w = w <= 480 ? 480 : w <= 720 ? 720 : 1080;
        return BackendServer.json(new JSONObject().put("result", 1)
                .put("splash", mServer.base() + "img/splash_" + w + ".png")
                .put("version", mApp.getJSONObject("splash").getInt("version")));
    }

    Res banners() throws Exception {
        JSONArray out = new JSONArray();
        for (JSONObject b : BackendServer.list(mApp.getJSONArray("banners"))) {
            String link = b.getString("linkUrl");
            out.put(new JSONObject().put("imageUrl", mServer.base() + "img/" + b.getString("image") + ".png")
                    .put("linkType", b.getInt("linkType"))
                    .put("linkUrl", link.contains("://") ? link : mServer.base() + link));
        }
        return BackendServer.json(new JSONObject().put("code", 1).put("banners", out));
    }

    Res version(Req r) throws Exception {
        JSONObject v = mApp.getJSONObject("version");
        if (!v.getString("channel").equals(r.q("channel"))) {
            return BackendServer.json(new JSONObject().put("code", -1).put("msg", "unknown channel"));
        }
        return BackendServer.json(new JSONObject().put("code", 1)
                .put("url", mServer.base() + "download/app/" + v.getString("channel") + ".apk")
                .put("version", v.getString("version")).put("info", v.getString("info")));
    }

    /** The package download: a small zip standing in for the apk. */
    Res apk() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(out);
        zip.putNextEntry(new ZipEntry("version.txt"));
        zip.write(mApp.getJSONObject("version").getString("version").getBytes(BackendServer.UTF8));
        zip.closeEntry();
        zip.close();
        return new Res(200, "application/vnd.android.package-archive", out.toByteArray());
    }
}
