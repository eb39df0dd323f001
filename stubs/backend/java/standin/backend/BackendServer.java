/*
 * Stands in for the app's own backend server, the one behind FbbApi.WEB_ROOT, WEB_API_ROOT and
 * ERP_TRIMMED_ROOT, which can't be had. Written from the app's callers of FbbApi: JSON endpoints
 * under /whatsAppStatusMakerAppApiV1/<endpoint> (form field source = {"config":{...}}, reply
 * {"success":true,"result":{...}} or {"error":true,"errorMessage":...}), files under
 * /stickerMaker/<path>, sticker-to-WebP conversion on both roots (Debian's cwebp) and the
 * transliteration the profile data points the app at (ICU4J). Devices, their records and uploads
 * live in memory and a temp dir; catalogues, pictures and fonts are read from stubs/backend/data.
 * It grants no paid entitlement. Run alone: see main().
 */
package standin.backend;

import com.ibm.icu.text.Transliterator;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackendServer {
    static final String API = "/whatsAppStatusMakerAppApiV1/", FILES = "/stickerMaker/";
    static final int STICKER_SIZE = 512, MAX_WEBP_BYTES = 100 * 1024;

    final File data, files, work;
    final HttpServer server;
    final JSONObject devices = new JSONObject();          // deviceUniqueId -> device record
    final JSONArray uploadedTemplates = new JSONArray();   // {categoryId, key, configuration}; thumbnails in work/templates
    final LinkedHashSet<String> templateAdmins = new LinkedHashSet<>(); // Android ids of devices granted template admin
    int publishedVersionCode; // the latest app release, when set; else profile.json's latestAppVersion.versionCode
    final SecureRandom random = new SecureRandom();
    long lastUserId = 1000;

    /** Starts on 127.0.0.1:port (0 = a free port) with the data in stubs/backend/data. */
    public static BackendServer start(int port) throws IOException {
        return new BackendServer(port, new File("stubs/backend/data"));
    }

    /** java standin.backend.BackendServer [port] */
    public static void main(String[] args) throws IOException {
        BackendServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Backend stand-in on http://127.0.0.1:" + server.getPort()
                + "  (WEB_ROOT; ERP_TRIMMED_ROOT = WEB_ROOT + /stickerMaker)");
    }

    BackendServer(int port, File data) throws IOException {
        System.setProperty("java.awt.headless", "true");
        this.data = data.getAbsoluteFile();
        this.files = new File(this.data, "files");
        if (!new File(this.data, "profile.json").isFile()) {
            throw new FileNotFoundException("No stand-in data in " + this.data);
        }
        this.work = Files.createTempDirectory("backend-standin").toFile();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "backend-standin");
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    // region HTTP

    void handle(HttpExchange exchange) {
        try {
            String path = exchange.getRequestURI().getPath();
            boolean api = path.startsWith(API);
            String rest = api ? path.substring(API.length()) : path.startsWith(FILES) ? path.substring(FILES.length()) : null;
            byte[] body = readAll(exchange.getRequestBody());
            if (rest == null || Arrays.asList(rest.split("/")).contains("..")) {
                send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            } else if (!"POST".equals(exchange.getRequestMethod())) {
                File file = rest.startsWith("converted/") ? new File(work, rest) : api ? null : new File(files, rest);
                byte[] content = file != null && file.isFile() ? Files.readAllBytes(file.toPath())
                        : !api && rest.endsWith(".zip") ? archive(rest.substring(0, rest.length() - 4)) : null;
                if (content == null) {
                    send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(exchange, 200, contentType(rest), content);
                }
            } else {
                Map<String, byte[]> form = Forms.parse(exchange.getRequestHeaders().getFirst("Content-Type"), body);
                String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
                if (api && rest.equals("transliterate")) {
                    send(exchange, 200, "application/json; charset=utf-8", transliterate(form).getBytes(StandardCharsets.UTF_8));
                    return;
                }
                JSONObject reply;
                try {
                    JSONObject result = api || rest.equals("convertStickerToWebp") ? endpoint(rest, form, base) : null;
                    reply = result == null ? null : new JSONObject().put("success", true).put("result", result);
                } catch (Refusal refusal) {
                    reply = new JSONObject().put("error", true).put("errorMessage", refusal.getMessage());
                }
                if (reply == null) {
                    send(exchange, 404, "text/plain", "Unknown endpoint".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(exchange, 200, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
        } catch (Throwable e) {
            try {
                send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            } catch (IOException ignored) {
            }
        } finally {
            exchange.close();
        }
    }

    static void send(HttpExchange exchange, int code, String type, byte[] content) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, content.length == 0 ? -1 : content.length);
        exchange.getResponseBody().write(content);
    }

    static String contentType(String path) {
        String extension = path.substring(path.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        switch (extension) {
            case "png": return "image/png";
            case "jpg": return "image/jpeg";
            case "webp": return "image/webp";
            case "ttf": return "font/ttf";
            case "zip": return "application/zip";
            case "json": return "application/json";
            default: return "application/octet-stream";
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** An answer of {"error":true,"errorMessage":...}. */
    static class Refusal extends RuntimeException {
        Refusal(String message) {
            super(message);
        }
    }

    // endregion

    // region Endpoints

    /** The result object of an endpoint, or null for an unknown one (a 404). */
    synchronized JSONObject endpoint(String name, Map<String, byte[]> form, String base) throws Exception {
        if (name.equals("uploadTemplate")) {
            return uploadTemplate(form);
        }
        if (name.equals("convertStickerToWebp")) {
            return convertStickerToWebp(form);
        }
        JSONObject source = new JSONObject(Forms.text(form, "source", "{}"));
        JSONObject config = source.optJSONObject("config") != null ? source.getJSONObject("config") : new JSONObject();
        JSONObject device = device(config.optString("deviceUniqueId", config.optString("_deviceUniqueId")));
        JSONObject result = new JSONObject();
        switch (name) {
            case "registerDevice":
                return register(config);
            case "updateCurrentAppVersionInErp":
            case "reportAppCrash":
            case "updateLastSeenOfDevice":
            case "updateFacebookLoginInformation":
            case "submitFeedback":
                record(device, name, config);
                return result;
            case "insertWatermarkRemovalHistory":
                // Stands where a licence server would: the purchase is recorded, never granted.
                record(device, name, config);
                return result.put("isConsumptionSuccessful", false)
                        .put("isWatermarkRemoved", false).put("isInterstitialRemoved", false);
            case "getTrendingWorks":
                return trendingWorks(device, config, base);
            case "getLatestErpUpdate":
            case "getLatestErpUpdateForDailyNotification":
                return erpUpdate(config, name.endsWith("Notification"));
            case "getAllBackgroundFramesData":
                return versioned(config, "backgroundFrameCategories", categories("backgroundFrames"), json("backgroundFrames").getLong("version"));
            case "getAllClipArtsData":
                return versioned(config, "clipArtCategories", categories("clipArts"), json("clipArts").getLong("version"));
            case "getAllTemplatesData":
                return versioned(config, "templateCategories", categories("templates"),
                        json("templates").getLong("version") + uploadedTemplates.length());
            case "getAllPatternsData":
            case "getAllQuotesData":
                JSONObject catalogue = json(name.equals("getAllPatternsData") ? "patterns" : "quotes");
                return versioned(config, "data", catalogue.getJSONArray("data"), catalogue.getLong("version"));
            case "getWatermarks":
                return versioned(config, "watermarks", watermarks(), json("watermarks").getLong("version"));
            case "getAllTaggedImageTags":
                return taggedImageTags(config);
            case "getTaggedImages":
                return taggedImages(config);
            case "getAllCustomFontsData":
                return result.put("customFonts", customFonts());
            default:
                return null;
        }
    }

    JSONObject device(String deviceUniqueId) throws JSONException {
        return devices.optJSONObject(deviceUniqueId);
    }

    /** Mints and stores a device id, secret and user id, with the device's own copy of the profile data. */
    JSONObject register(JSONObject config) throws Exception {
        JSONObject profile = json("profile");
        JSONObject device = profile.getJSONObject("registration")
                .put("isTemplateAdmin", templateAdmins.contains(config.optString("androidId")))
                .put("deviceUniqueId", token(16))
                .put("deviceSecret", token(24))
                .put("userId", ++lastUserId)
                .put("profileData", profile.getJSONObject("profileData")
                        .put("isWatermarkRemoved", false).put("isInterstitialRemoved", false))
                .put("records", new JSONObject());
        devices.put(device.getString("deviceUniqueId"), device);
        record(device, "registerDevice", config);
        JSONObject result = new JSONObject(device.toString());
        result.remove("profileData");
        result.remove("records");
        return result.put("isWatermarkRemoved", false).put("isInterstitialRemoved", false);
    }

    /**
     * Template admin rights (not a paid entitlement) for the device with this Android id
     * (Settings.Secure.ANDROID_ID, which the app sends when it registers): the app learns its admin
     * rights only from its registration answer, so the grant applies to the device's registration.
     */
    public synchronized void grantTemplateAdmin(String androidId) {
        templateAdmins.add(androidId);
    }

    /** Publishes a release of the app (its versionCode); 0 goes back to the profile data's latestAppVersion. */
    public synchronized void publishAppVersion(int versionCode) {
        publishedVersionCode = versionCode;
    }

    String token(int bytes) {
        byte[] raw = new byte[bytes];
        random.nextBytes(raw);
        StringBuilder hex = new StringBuilder();
        for (byte b : raw) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /** What the device's calls to the endpoint sent, as kept by record() (a copy; empty when none). */
    public synchronized JSONArray records(String deviceUniqueId, String endpoint) throws JSONException {
        JSONObject device = devices.optJSONObject(deviceUniqueId);
        JSONArray records = device == null ? null : device.getJSONObject("records").optJSONArray(endpoint);
        return new JSONArray(records == null ? "[]" : records.toString());
    }

    /** Keeps what a call sent under the device it came from; a call of no registered device is not kept. */
    void record(JSONObject device, String endpoint, JSONObject config) throws JSONException {
        if (device == null) {
            return;
        }
        JSONObject records = device.getJSONObject("records");
        if (!records.has(endpoint)) {
            records.put(endpoint, new JSONArray());
        }
        records.getJSONArray(endpoint).put(config);
    }

    JSONObject trendingWorks(JSONObject device, JSONObject config, String base) throws Exception {
        // No trending works are kept (nothing in the app adds one), so the pager counts none.
        JSONObject result = new JSONObject().put("pager", new JSONObject().put("totalNumberOfRows", 0).put("totalNumberOfPages", 0));
        if (device == null || !device.getString("deviceSecret").equals(config.optString("deviceSecret"))
                || !config.optBoolean("getLatestProfileData")) {
            return result;
        }
        record(device, "getTrendingWorks", config);
        JSONObject profile = json("profile");
        JSONObject profileData = new JSONObject(device.getJSONObject("profileData").toString())
                .put("transliterationRequestUrl", base + API + "transliterate");
        JSONArray shortcut = new JSONArray();
        JSONArray ids = profile.getJSONArray("taggedImagesToShowInShortcut");
        for (int i = 0; i < ids.length(); i++) {
            shortcut.put(taggedImage(ids.getLong(i)));
        }
        JSONObject latest = profile.getJSONObject("latestAppVersion");
        boolean newer = (publishedVersionCode > 0 ? publishedVersionCode : latest.getInt("versionCode")) > config.optInt("_appVersionCode");
        latest.remove("versionCode");
        return result.put("profileData", profileData)
                .put("taggedImagesToShowInShortcut", shortcut.toString())
                .put("latestAppVersionDetails", newer ? latest.put("hasVersionChanged", true) : JSONObject.NULL);
    }

    /** The newest update for the app's version: past localVersion, or of the asked daily timing. */
    JSONObject erpUpdate(JSONObject config, boolean daily) throws Exception {
        JSONArray updates = json("erpUpdates").getJSONArray(daily ? "daily" : "latest");
        int appVersion = config.optInt("appVersionCode", config.optInt("_appVersionCode"));
        JSONObject best = null;
        for (int i = 0; i < updates.length(); i++) {
            JSONObject update = updates.getJSONObject(i);
            boolean wanted = daily ? update.optString("timingMethod").equals(config.optString("timingMethod"))
                    : update.getLong("id") > config.optLong("localVersion");
            if (wanted && appVersion >= update.getInt("minimumAppVersionCode") && appVersion <= update.getInt("maximumAppVersionCode")
                    && update.getLong("maxDateInUtcMilliseconds") > System.currentTimeMillis()
                    && (best == null || update.getLong("id") > best.getLong("id"))) {
                best = update;
            }
        }
        return best == null ? new JSONObject() : new JSONObject().put("erpUpdate", best);
    }

    /** The full list when the app's currentVersion is older than the catalogue's, else an empty one. */
    static JSONObject versioned(JSONObject config, String key, Object items, long version) throws JSONException {
        boolean upToDate = config.optLong("currentVersion") >= version;
        return new JSONObject().put(key, upToDate ? new JSONArray() : items).put("version", version);
    }

    // endregion

    // region Catalogues

    JSONObject json(String name) throws IOException, JSONException {
        return new JSONObject(new String(Files.readAllBytes(new File(data, name + ".json").toPath()), StandardCharsets.UTF_8));
    }

    /** Frame, clip-art or template categories, with counts, sizes and URLs taken from their data folders. */
    JSONArray categories(String kind) throws Exception {
        JSONArray categories = json(kind).getJSONArray("categories");
        JSONArray result = new JSONArray();
        for (int i = 0; i < categories.length(); i++) {
            result.put(category(kind, categories.getJSONObject(i)));
        }
        return result;
    }

    JSONObject category(String kind, JSONObject data) throws Exception {
        JSONObject category = new JSONObject(data.toString());
        String folder = (String) category.remove("folder");
        byte[] archive = archive(folder);
        int items = 0;
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(archive))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                items += entry.getName().equals("icon.png") || entry.getName().equals("configuration.json") ? 0 : 1;
            }
        }
        category.put("numberOfItems", items).put("sizeInBytes", archive.length)
                .put("thumbnailImageUrl", "/" + folder + "/icon.png").put("archiveToDownloadUrl", "/" + folder + ".zip");
        if (kind.equals("templates")) {
            category.put("clipArtCategories", new JSONArray().put(categoryById("clipArts", category.remove("clipArtCategoryId"))));
            category.put("backgroundFrameCategories", new JSONArray().put(categoryById("backgroundFrames", category.remove("backgroundFrameCategoryId"))));
        }
        return category;
    }

    JSONObject categoryById(String kind, Object id) throws Exception {
        JSONArray categories = json(kind).getJSONArray("categories");
        for (int i = 0; i < categories.length(); i++) {
            if (String.valueOf(categories.getJSONObject(i).get("id")).equals(String.valueOf(id))) {
                return category(kind, categories.getJSONObject(i));
            }
        }
        throw new Refusal("No " + kind + " category " + id);
    }

    /** A flat zip of a data folder; a template folder also gets the templates uploaded to its category. */
    byte[] archive(String folder) throws Exception {
        File dir = new File(files, folder);
        String[] names = dir.list();
        if (names == null) {
            return null;
        }
        Arrays.sort(names);
        long templateCategory = -1;
        JSONArray templates = json("templates").getJSONArray("categories");
        for (int i = 0; i < templates.length(); i++) {
            if (templates.getJSONObject(i).getString("folder").equals(folder)) {
                templateCategory = templates.getJSONObject(i).getLong("id");
            }
        }
        JSONObject configuration = new File(dir, "configuration.json").isFile() ? new JSONObject(
                new String(Files.readAllBytes(new File(dir, "configuration.json").toPath()), StandardCharsets.UTF_8)) : null;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (String name : names) {
                if (new File(dir, name).isFile() && !name.equals("configuration.json")) {
                    zip.putNextEntry(new ZipEntry(name));
                    zip.write(Files.readAllBytes(new File(dir, name).toPath()));
                }
            }
            for (int i = 0; i < uploadedTemplates.length(); i++) {
                JSONObject upload = uploadedTemplates.getJSONObject(i);
                if (upload.getLong("categoryId") == templateCategory) {
                    configuration.put(upload.getString("key"), upload.getJSONObject("configuration"));
                    zip.putNextEntry(new ZipEntry(upload.getString("key") + ".jpg"));
                    zip.write(Files.readAllBytes(new File(work, "templates/" + upload.getString("key") + ".jpg").toPath()));
                }
            }
            if (configuration != null) {
                zip.putNextEntry(new ZipEntry("configuration.json"));
                zip.write(configuration.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        return bytes.toByteArray();
    }

    /** {url, size, width, height, orientation} of a picture under data/files. */
    JSONObject picture(String path) throws IOException, JSONException {
        File file = new File(files, path);
        BufferedImage image = ImageIO.read(file);
        return new JSONObject().put("url", "/" + path).put("size", file.length())
                .put("width", image.getWidth()).put("height", image.getHeight())
                .put("orientation", image.getWidth() > image.getHeight() ? "landscape" : "portrait");
    }

    JSONArray watermarks() throws Exception {
        JSONArray watermarks = json("watermarks").getJSONArray("watermarks");
        for (int i = 0; i < watermarks.length(); i++) {
            JSONObject watermark = watermarks.getJSONObject(i);
            JSONObject logo = picture((String) watermark.remove("file"));
            logo.remove("orientation");
            watermark.put("logoImage", logo);
        }
        return watermarks;
    }

    JSONObject customFonts() throws Exception {
        JSONObject fonts = json("customFonts");
        for (String language : new String[]{"hindi", "english"}) {
            JSONArray list = fonts.getJSONArray(language);
            for (int i = 0; i < list.length(); i++) {
                JSONObject font = list.getJSONObject(i);
                font.put("fileToDownloadUrl", "/fonts/" + font.getString("filename"))
                        .put("thumbnailImageUrl", "/fonts/" + font.getString("id") + ".png")
                        .put("sizeInBytes", new File(files, "fonts/" + font.getString("filename")).length());
            }
        }
        return fonts;
    }

    JSONObject taggedImageTags(JSONObject config) throws Exception {
        JSONObject catalogue = json("taggedImages");
        long version = catalogue.getLong("version");
        boolean upToDate = config.optLong("currentVersion") >= version;
        LinkedHashSet<String> keywords = new LinkedHashSet<>();
        JSONArray images = catalogue.getJSONArray("images");
        for (int i = 0; i < images.length(); i++) {
            keywords.addAll(Arrays.asList(images.getJSONObject(i).getString("keywords").split(",")));
        }
        return new JSONObject().put("version", version)
                .put("categories", upToDate ? new JSONArray() : catalogue.getJSONArray("categories"))
                .put("persons", upToDate ? new JSONArray() : catalogue.getJSONArray("persons"))
                .put("keywords", upToDate ? "" : String.join(",", keywords));
    }

    /** One page of the tagged images matching every given filter (persons, categories, any keyword). */
    JSONObject taggedImages(JSONObject config) throws Exception {
        List<String> persons = csv(config.optString("persons")), categories = csv(config.optString("categories")),
                keywords = csv(config.optString("keywords").toLowerCase(Locale.ROOT));
        JSONArray images = json("taggedImages").getJSONArray("images");
        JSONArray matching = new JSONArray();
        LinkedHashSet<Long> related = new LinkedHashSet<>();
        for (int i = 0; i < images.length(); i++) {
            JSONObject image = images.getJSONObject(i);
            List<String> own = csv(image.getString("keywords").toLowerCase(Locale.ROOT));
            boolean anyKeyword = keywords.isEmpty();
            for (String keyword : keywords) {
                anyKeyword |= own.contains(keyword);
            }
            if ((persons.isEmpty() || persons.contains(image.getString("personId")))
                    && (categories.isEmpty() || categories.contains(image.getString("categoryId"))) && anyKeyword) {
                matching.put(image.getLong("id"));
                related.add(image.getLong("categoryId"));
            }
        }
        int pageSize = Math.max(1, config.optInt("pageSize", 50)), page = Math.max(1, config.optInt("pageNumber", 1));
        JSONArray pageImages = new JSONArray();
        for (int i = (page - 1) * pageSize; i < Math.min(matching.length(), page * pageSize); i++) {
            pageImages.put(taggedImage(matching.getLong(i)));
        }
        JSONObject result = new JSONObject().put("taggedImages", pageImages)
                .put("pager", new JSONObject().put("numberOfRows", matching.length()));
        return "1".equals(config.optString("getRelatedCategories")) ? result.put("relatedCategories", new JSONArray(related)) : result;
    }

    static List<String> csv(String value) {
        List<String> list = new ArrayList<>();
        for (String item : value.split(",")) {
            if (!item.trim().isEmpty()) {
                list.add(item.trim());
            }
        }
        return list;
    }

    JSONObject taggedImage(long id) throws Exception {
        JSONObject catalogue = json("taggedImages");
        JSONArray images = catalogue.getJSONArray("images");
        for (int i = 0; i < images.length(); i++) {
            JSONObject image = images.getJSONObject(i);
            if (image.getLong("id") == id) {
                JSONObject original = picture(image.getString("file"));
                return new JSONObject().put("id", id).put("uniqueId", image.getString("uniqueId"))
                        .put("category", byId(catalogue.getJSONArray("categories"), image.getLong("categoryId")))
                        .put("person", byId(catalogue.getJSONArray("persons"), image.getLong("personId")))
                        .put("keywords", image.getString("keywords"))
                        .put("originalImage", original)
                        .put("thumbnailImage", new JSONObject().put("url", original.getString("url")));
            }
        }
        throw new IOException("No tagged image " + id);
    }

    static JSONObject byId(JSONArray list, long id) throws JSONException {
        for (int i = 0; i < list.length(); i++) {
            if (list.getJSONObject(i).getLong("id") == id) {
                return list.getJSONObject(i);
            }
        }
        throw new JSONException("No entry " + id);
    }

    // endregion

    // region Uploads

    /** Keeps a template admin's upload, so the category's next list and archive hold it. */
    JSONObject uploadTemplate(Map<String, byte[]> form) throws Exception {
        JSONObject device = device(Forms.text(form, "deviceUniqueId", ""));
        if (device == null || !device.getString("deviceSecret").equals(Forms.text(form, "deviceSecret", ""))
                || !device.optBoolean("isTemplateAdmin")) {
            throw new Refusal("Only a registered template admin can upload templates");
        }
        long categoryId = Long.parseLong(Forms.text(form, "templateCategoryId", ""));
        categoryById("templates", categoryId);
        if (ImageIO.read(new ByteArrayInputStream(form.get("file"))) == null) {
            throw new Refusal("The template thumbnail is not an image");
        }
        JSONObject configuration = new JSONObject(Forms.text(form, "templateConfiguration", "{}"))
                .put("displayName", Forms.text(form, "templateDisplayName", ""));
        String key = "upload_" + (uploadedTemplates.length() + 1);
        new File(work, "templates").mkdirs();
        Files.write(new File(work, "templates/" + key + ".jpg").toPath(), form.get("file"));
        uploadedTemplates.put(new JSONObject().put("categoryId", categoryId).put("key", key).put("configuration", configuration));
        record(device, "uploadTemplate", new JSONObject().put("templateCategoryId", categoryId).put("key", key));
        return new JSONObject().put("key", key);
    }

    /** Stores the uploaded PNG fitted on a 512x512 canvas and turns it into a static WebP of at most 100 KB. */
    JSONObject convertStickerToWebp(Map<String, byte[]> form) throws Exception {
        long pack = Long.parseLong(Forms.text(form, "stickerPackId", "")), item = Long.parseLong(Forms.text(form, "stickerItemId", ""));
        BufferedImage upload = form.get("file") == null ? null : ImageIO.read(new ByteArrayInputStream(form.get("file")));
        if (upload == null) {
            throw new Refusal("The uploaded sticker is not a PNG image");
        }
        BufferedImage canvas = new BufferedImage(STICKER_SIZE, STICKER_SIZE, BufferedImage.TYPE_INT_ARGB);
        double scale = Math.min(STICKER_SIZE * 1d / upload.getWidth(), STICKER_SIZE * 1d / upload.getHeight());
        int width = (int) Math.round(upload.getWidth() * scale), height = (int) Math.round(upload.getHeight() * scale);
        Graphics2D g = canvas.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(upload, (STICKER_SIZE - width) / 2, (STICKER_SIZE - height) / 2, width, height, null);
        g.dispose();
        File dir = new File(work, "converted/" + pack);
        dir.mkdirs();
        File png = new File(dir, item + ".png"), webp = new File(dir, item + ".webp");
        ImageIO.write(canvas, "png", png);
        webp.delete(); // an earlier upload's WebP of the same item is not this sticker
        for (int quality = 95; quality > 0 && (!webp.isFile() || webp.length() > MAX_WEBP_BYTES); quality -= 10) {
            Process cwebp = new ProcessBuilder("cwebp", "-quiet", "-q", String.valueOf(quality), "-m", "6",
                    png.getPath(), "-o", webp.getPath()).redirectErrorStream(true).start();
            String output = new String(readAll(cwebp.getInputStream()), StandardCharsets.UTF_8);
            if (cwebp.waitFor() != 0) {
                throw new Refusal("cwebp failed: " + output);
            }
        }
        if (webp.length() > MAX_WEBP_BYTES) {
            throw new Refusal("The sticker does not fit in " + MAX_WEBP_BYTES + " bytes as WebP");
        }
        record(device(Forms.text(form, "deviceUniqueId", "")), "convertStickerToWebp",
                new JSONObject().put("stickerPackId", pack).put("stickerItemId", item).put("webpBytes", webp.length()));
        return new JSONObject().put("accessUrl", "/converted/" + pack + "/" + item + ".webp");
    }

    // endregion

    /**
     * Google-Input-Tools-shaped answer ["SUCCESS",[[text,[candidates...],[],{}]]] from ICU4J's
     * Latin-to-script transliterators; for Indic scripts, typed double vowels (aa, ee, oo ...) and
     * the long e/o most people mean are tried first.
     */
    static String transliterate(Map<String, byte[]> form) throws JSONException {
        String text = Forms.text(form, "text", "");
        String script;
        switch (Forms.text(form, "itc", "").split("-")[0]) {
            case "hi": script = "Devanagari"; break;
            case "ml": script = "Malayalam"; break;
            case "ta": script = "Tamil"; break;
            case "te": script = "Telugu"; break;
            case "kn": script = "Kannada"; break;
            case "bn": script = "Bengali"; break;
            case "ru": script = "Cyrillic"; break;
            case "ar": script = "Arabic"; break;
            default:
                return new JSONObject().put("error", true).put("errorMessage", "Unsupported input tool").toString();
        }
        Transliterator transliterator = Transliterator.getInstance("Latin-" + script);
        String word = text.toLowerCase(Locale.ROOT);
        LinkedHashSet<String> candidates = new LinkedHashSet<>();
        if (!script.equals("Cyrillic") && !script.equals("Arabic")) {
            String vowels = word.replace("aa", "ā").replace("ii", "ī").replace("ee", "ī").replace("uu", "ū").replace("oo", "ū");
            candidates.add(transliterator.transliterate(vowels.replace("e", "ē").replace("o", "ō")));
            candidates.add(transliterator.transliterate(vowels));
        }
        candidates.add(transliterator.transliterate(word));
        List<String> suggestions = new ArrayList<>(candidates).subList(0,
                Math.min(candidates.size(), Math.max(1, Integer.parseInt(Forms.text(form, "num", "3")))));
        return new JSONArray().put("SUCCESS").put(new JSONArray().put(new JSONArray()
                .put(text).put(new JSONArray(suggestions)).put(new JSONArray()).put(new JSONObject()))).toString();
    }
}
