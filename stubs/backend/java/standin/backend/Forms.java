/*
 * Part of the stand-in for the app's own backend server (see BackendServer): reads the two kinds of
 * request bodies the app sends, application/x-www-form-urlencoded (FbbApi's JSON requests and the
 * transliteration request) and multipart/form-data (okhttp uploads of templates and stickers).
 */
package standin.backend;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Forms {
    private static final Pattern NAME = Pattern.compile("name=\"([^\"]*)\"");
    private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)\"?");

    private Forms() {
    }

    /** Form fields of either kind, each as raw bytes. */
    static Map<String, byte[]> parse(String contentType, byte[] body) throws UnsupportedEncodingException {
        Map<String, byte[]> fields = new HashMap<>();
        Matcher boundary = BOUNDARY.matcher(contentType == null ? "" : contentType);
        if (contentType != null && contentType.startsWith("multipart/") && boundary.find()) {
            byte[] all = concat("\r\n".getBytes(StandardCharsets.ISO_8859_1), body);
            byte[] delimiter = ("\r\n--" + boundary.group(1)).getBytes(StandardCharsets.ISO_8859_1);
            int at = indexOf(all, delimiter, 0);
            while (at >= 0 && at + delimiter.length + 1 < all.length && all[at + delimiter.length] != '-') {
                int headersEnd = indexOf(all, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), at + delimiter.length);
                int next = indexOf(all, delimiter, headersEnd + 4);
                if (headersEnd < 0 || next < 0) {
                    break;
                }
                Matcher name = NAME.matcher(new String(all, at, headersEnd - at, StandardCharsets.UTF_8));
                if (name.find()) {
                    fields.put(name.group(1), Arrays.copyOfRange(all, headersEnd + 4, next));
                }
                at = next;
            }
        } else {
            for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    fields.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                            URLDecoder.decode(pair.substring(eq + 1), "UTF-8").getBytes(StandardCharsets.UTF_8));
                }
            }
        }
        return fields;
    }

    static String text(Map<String, byte[]> fields, String name, String fallback) {
        byte[] value = fields.get(name);
        return value == null ? fallback : new String(value, StandardCharsets.UTF_8);
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] all = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }

    private static int indexOf(byte[] haystack, byte[] needle, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= haystack.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (haystack[i + j] != needle[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
