package com.alvolor.boilerplate.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.alvolor.testsupport.BackendStandIn;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's backend calls, through FbbApi, against the backend stand-in the test application starts. */
@RunWith(RobolectricTestRunner.class)
public class FbbApiBackendTest {
    private Context context;
    private UserRegistrationManager registration;
    private String deviceId;

    @BeforeClass
    public static void backend() {
        BackendStandIn.use();
    }

    @Before
    public void waitForStartUpRegistration() {
        context = RuntimeEnvironment.getApplication();
        registration = UserRegistrationManager.getInstance(context);
        for (int i = 0; !registration.isUserRegistered() && i < 1500; i++) {
            idle();
        }
        deviceId = registration.getDeviceUniqueId();
        assertFalse("registered at start-up", deviceId.isEmpty());
    }

    @Test
    public void aWrongSecretGetsNoProfileAndFeedbackIsTaken() throws Exception {
        JSONObject trending = new JSONObject().put("pageIndex", 1).put("pageSize", 10).put("orderByType", "FAVORITES_FIRST")
                .put("filterDateRange", "ALL_TIME").put("hashtags", "").put("deviceUniqueId", deviceId)
                .put("deviceSecret", "wrong").put("deviceRegistrationCode", String.valueOf(registration.getUserId()))
                .put("getLatestProfileData", true);
        assertFalse(call(FbbApi.ApiEndpoints.GET_TRENDING_WORKS, trending).has("profileData"));
        assertEquals(0, call(FbbApi.ApiEndpoints.SUBMIT_FEEDBACK, new JSONObject().put("message", "More memes")
                .put("feedbackType", "Request Meme").put("deviceRegistrationCode", registration.getUserId())).length());
    }

    @Test
    public void cataloguesByVersionAndTheirFiles() throws Exception {
        String[][] catalogues = {{"GET_ALL_QUOTES_DATA", "data"}, {"GET_WATERMARKS", "watermarks"}, {"GET_ALL_TAGGED_IMAGE_TAGS", "persons"}};
        for (String[] catalogue : catalogues) {
            FbbApi.ApiEndpoints endpoint = FbbApi.ApiEndpoints.valueOf(catalogue[0]);
            JSONObject fresh = call(endpoint, versionConfig(1));
            assertTrue(catalogue[0], fresh.getJSONArray(catalogue[1]).length() > 0);
            assertEquals(catalogue[0], 0, call(endpoint, versionConfig(fresh.getLong("version"))).getJSONArray(catalogue[1]).length());
        }

        JSONObject clipArts = call(FbbApi.ApiEndpoints.GET_ALL_CLIP_ARTS_DATA, versionConfig(1)).getJSONArray("clipArtCategories").getJSONObject(0);
        File archive = download(FbbApi.ERP_TRIMMED_ROOT + clipArts.getString("archiveToDownloadUrl"));
        assertEquals(clipArts.getLong("sizeInBytes"), archive.length());
        Map<String, String> entries = unzip(archive);
        assertTrue(entries.containsKey("icon.png"));
        assertEquals(clipArts.getInt("numberOfItems") + 1, entries.size());

        JSONObject logo = call(FbbApi.ApiEndpoints.GET_WATERMARKS, versionConfig(1)).getJSONArray("watermarks").getJSONObject(0).getJSONObject("logoImage");
        File logoFile = File.createTempFile("logo", ".png");
        assertTrue(new JSONObject(FbbApi.downloadFileFromNetworkSync(FbbApi.ERP_TRIMMED_ROOT + logo.getString("url"), logoFile.getPath())).has("success"));
        ByteBuffer png = ByteBuffer.wrap(Files.readAllBytes(logoFile.toPath()));
        assertEquals(logo.getInt("width") + "x" + logo.getInt("height"), png.getInt(16) + "x" + png.getInt(20));
        assertTrue(download(FbbApi.ERP_TRIMMED_ROOT + "/mtm_default_watermark_4800_plus.png").length() > 0);
        assertNull(download(FbbApi.ERP_TRIMMED_ROOT + "/no_such_file.png"));

        JSONObject english = call(FbbApi.ApiEndpoints.GET_ALL_CUSTOM_FONTS_DATA, new JSONObject().put("deviceUniqueId", deviceId))
                .getJSONObject("customFonts").getJSONArray("english").getJSONObject(0);
        assertEquals(english.getLong("sizeInBytes"), download(FbbApi.ERP_TRIMMED_ROOT + english.getString("fileToDownloadUrl")).length());

        JSONObject page = call(FbbApi.ApiEndpoints.GET_TAGGED_IMAGES, new JSONObject().put("deviceUniqueId", deviceId)
                .put("pageSize", 1).put("pageNumber", 2).put("getRelatedCategories", "1").put("persons", "2"));
        assertEquals(2, page.getJSONObject("pager").getInt("numberOfRows"));
        JSONObject second = page.getJSONArray("taggedImages").getJSONObject(0);
        assertEquals("ti_3 2 portrait", second.getString("uniqueId") + " " + second.getJSONObject("person").getLong("id")
                + " " + second.getJSONObject("originalImage").getString("orientation"));
        assertEquals(2, page.getJSONArray("relatedCategories").length());
        assertEquals("ti_1", call(FbbApi.ApiEndpoints.GET_TAGGED_IMAGES, new JSONObject().put("pageSize", 50).put("pageNumber", 1)
                .put("keywords", "smile")).getJSONArray("taggedImages").getJSONObject(0).getString("uniqueId"));

        assertFalse(call(FbbApi.ApiEndpoints.GET_LATEST_ERP_UPDATE, new JSONObject().put("localVersion", 1000001)
                .put("appVersionCode", 7017)).has("erpUpdate"));
    }

    @Test
    public void stickersBecomeWebpOnBothRoots() throws Exception {
        byte[] png = Files.readAllBytes(Paths.get("stubs/backend/data/files/uploads/taggedImages/1.png"));
        for (long stickerItemId = 1001; stickerItemId <= 1002; stickerItemId++) {
            boolean even = stickerItemId % 2 == 0;
            String accessUrl = upload(even ? FbbApi.ApiEndpoints.CONVERT_STICKER_TO_WEBP_PORT_80 : FbbApi.ApiEndpoints.CONVERT_STICKER_TO_WEBP,
                    form("image.png", "image/png", png, "stickerItemId", String.valueOf(stickerItemId), "stickerPackId", "1000")).getString("accessUrl");
            byte[] bytes = Files.readAllBytes(download((even ? FbbApi.ERP_TRIMMED_ROOT : FbbApi.WEB_API_ROOT) + accessUrl).toPath());
            ByteBuffer webp = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
            String header = new String(bytes, 0, 16, StandardCharsets.ISO_8859_1);
            assertEquals("RIFF WEBPVP8X " + (bytes.length - 8), header.substring(0, 4) + " " + header.substring(8) + " " + webp.getInt(4));
            assertEquals("512x512", ((webp.getInt(24) & 0xFFFFFF) + 1) + "x" + ((webp.getInt(27) & 0xFFFFFF) + 1));
            assertTrue(bytes.length <= 100 * 1024);
        }
    }

    private JSONObject versionConfig(long currentVersion) throws Exception {
        return new JSONObject().put("deviceUniqueId", deviceId).put("currentVersion", currentVersion);
    }

    /** A multipart form as the app's uploads build it: the given fields, the device's credentials and the file. */
    private RequestBody form(String fileName, String type, byte[] file, String... fields) {
        MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM);
        for (int i = 0; i < fields.length; i += 2) {
            body.addFormDataPart(fields[i], fields[i + 1]);
        }
        return body.addFormDataPart("deviceUniqueId", deviceId).addFormDataPart("deviceSecret", registration.getDeviceSecret())
                .addFormDataPart("deviceRegistrationCode", registration.getUserId() + "")
                .addFormDataPart("file", fileName, RequestBody.create(MediaType.parse(type), file)).build();
    }

    private static JSONObject call(final FbbApi.ApiEndpoints endpoint, final JSONObject config) {
        final Object[] reply = new Object[1];
        FbbApi.executeApiRequest(new FbbApi.SimpleApiRequestExpectingObjectListener() {
            public FbbApi.ApiEndpoints getApiRequestEndPoint() {
                return endpoint;
            }

            public JSONObject getApiRequestPayloadConfig() {
                return config;
            }

            public void onApiRequestDone(JSONObject result) {
                reply[0] = result;
            }

            public void onApiRequestError(String errorMessage) {
                reply[0] = "error: " + errorMessage;
            }

            public void onApiRequestAlways(String result) {
            }
        });
        waitFor(reply);
        assertTrue(endpoint + " " + reply[0], reply[0] instanceof JSONObject);
        return (JSONObject) reply[0];
    }

    private static JSONObject upload(final FbbApi.ApiEndpoints endpoint, final RequestBody body) {
        final Object[] reply = new Object[1];
        FbbApi.executeMultipartApiRequest(new FbbApi.SimpleMultipartApiRequestExpectingObjectListener() {
            public FbbApi.ApiEndpoints getApiRequestEndPoint() {
                return endpoint;
            }

            public RequestBody getApiRequestPayloadBody() {
                return body;
            }

            public void onApiRequestProgress(int percentage) {
            }

            public void onApiRequestDone(JSONObject result) {
                reply[0] = result;
            }

            public void onApiRequestError(String errorMessage) {
                reply[0] = errorMessage;
            }

            public void onApiRequestAlways(String result) {
            }
        });
        waitFor(reply);
        assertTrue(endpoint + " " + reply[0], reply[0] instanceof JSONObject);
        return (JSONObject) reply[0];
    }

    /** The downloaded file, or null when the download failed. */
    private static File download(final String url) throws Exception {
        final File file = File.createTempFile("download", null);
        final Object[] outcome = new Object[1];
        FbbApi.downloadFileFromNetwork(new FbbApi.DownloadFileListener() {
            public void onBeforeStart() {
            }

            public String getFilePathToSave() {
                return file.getPath();
            }

            public String getDownloadUrl() {
                return url;
            }

            public int getFileLengthInBytes() {
                return 0;
            }

            public void onDownloadProgress(int percentage) {
            }

            public void onDownloadSuccessful() {
                outcome[0] = file;
            }

            public void onDownloadFailed(String errorMessage) {
                outcome[0] = errorMessage;
            }

            public void onDownloadAlways(String result) {
            }
        });
        waitFor(outcome);
        return outcome[0] instanceof File ? file : null;
    }

    /** Entry name to content of a downloaded archive. */
    private static Map<String, String> unzip(File archive) throws Exception {
        Map<String, String> entries = new HashMap<>();
        try (ZipFile zip = new ZipFile(archive)) {
            for (ZipEntry entry : Collections.list(zip.entries())) {
                entries.put(entry.getName(), new String(zip.getInputStream(entry).readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        return entries;
    }

    private static void waitFor(Object[] box) {
        for (int i = 0; box[0] == null && i < 1500; i++) {
            idle();
        }
        assertTrue("no answer", box[0] != null);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
