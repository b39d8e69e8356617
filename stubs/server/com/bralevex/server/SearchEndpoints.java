// Test/start stand-in for the app's backend (stubs/server): webservice/search/SearchApi endpoints.
package com.bralevex.server;

import com.bralevex.server.Model.Feed;
import com.bralevex.server.Model.User;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import static com.bralevex.server.StubServer.API;

/**
 * Text, advanced and range searches over the feeds, image search, and the collection upload.
 * Text matching is case-insensitive by substring. Image search compares a 4x4 grid of mean colours
 * of the uploaded picture with the same grid of each feed picture the server holds; a feed's
 * score is its best picture's similarity (0..1) and feeds under {@link #MIN_SIMILARITY} are left
 * out, best first. Its state (the collection uploads, the picture grids) lives here, guarded by
 * the State lock as every request is.
 */
public final class SearchEndpoints {
    static final int GRID = 4;
    static final float MIN_SIMILARITY = 0.9f;
    /** Servers the image search knows; "" chooses one itself. */
    static final Set<String> IMAGE_SERVERS = new HashSet<>(Arrays.asList("", "auto", "primary", "backup"));

    private static final Map<State, SearchEndpoints> BY_STATE = new WeakHashMap<>();

    /** An image added to the collection through POST v1/collection/image/upload. */
    public static class Upload {
        public final long uid;
        public final String code;        // null when sent without one
        public final String file;        // served under /files/
        public final byte[] bytes;

        Upload(long uid, String code, String file, byte[] bytes) {
            this.uid = uid;
            this.code = code;
            this.file = file;
            this.bytes = bytes;
        }
    }

    public final List<Upload> uploads = new ArrayList<>();
    /** Server chosen by the last image search ("" when the app left it to the server). */
    public String lastImageServer;
    private final Map<String, float[]> gridsByFile = new HashMap<>();

    private SearchEndpoints() {}

    /** This server's search state; read it under the State lock (synchronized (state)). */
    public static SearchEndpoints of(State state) {
        synchronized (BY_STATE) {
            return BY_STATE.computeIfAbsent(state, s -> new SearchEndpoints());
        }
    }

    static void register(StubServer s) {
        s.get(API + "v1/search/text", r -> text(r, null));
        s.post(API + "v1/search/text/range", r -> text(r, range(r)));
        s.get(API + "v1/search/advanced/text", r -> advanced(r, null));
        s.post(API + "v1/search/advanced/text/range", r -> advanced(r, range(r)));
        s.post(API + "v1/search/image", r -> of(r.state).image(r));
        s.post(API + "v1/collection/image/upload", r -> of(r.state).addToCollection(r));
    }

    /** RangeSearchBody: {"items":[fid,...]}. */
    static class Range {
        List<Long> items;
    }

    private static Set<Long> range(Request r) throws ApiError {
        Range range = r.body(Range.class);
        return range.items == null ? Collections.emptySet() : new HashSet<>(range.items);
    }

    /** GET v1/search/text?q: feeds whose title, code, category, technique or composition holds q. */
    private static Object text(Request r, Set<Long> range) throws ApiError {
        String q = r.queryRequired("q").trim();
        User viewer = r.optionalUser();
        List<Feed> found = new ArrayList<>();
        for (Feed f : FeedEndpoints.newestFirst(r.state, -1)) {
            if ((range == null || range.contains(f.fid))
                    && (holds(f.title, q) || holds(f.code, q) || holds(f.category, q)
                    || holds(f.technique, q) || holds(f.composition, q))) {
                found.add(f.forViewer(viewer));
            }
        }
        return found;
    }

    /** title, technique, composition: each one given (non-empty) must be held by that field. */
    private static Object advanced(Request r, Set<Long> range) throws ApiError {
        String title = r.query("title");
        String technique = r.query("technique");
        String composition = r.query("composition");
        if (empty(title) && empty(technique) && empty(composition)) {
            throw new ApiError(ApiError.BAD_REQUEST, "no condition");
        }
        User viewer = r.optionalUser();
        List<Feed> found = new ArrayList<>();
        for (Feed f : FeedEndpoints.newestFirst(r.state, -1)) {
            if ((range == null || range.contains(f.fid))
                    && (empty(title) || holds(f.title, title.trim()))
                    && (empty(technique) || holds(f.technique, technique.trim()))
                    && (empty(composition) || holds(f.composition, composition.trim()))) {
                found.add(f.forViewer(viewer));
            }
        }
        return found;
    }

    private static boolean empty(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static boolean holds(String field, String part) {
        return field != null && field.toLowerCase(Locale.ROOT).contains(part.toLowerCase(Locale.ROOT));
    }

    /** POST v1/search/image?server, body the picture (multipart "file" or raw): feeds by likeness. */
    private Object image(Request r) throws ApiError {
        String server = r.query("server") == null ? "" : r.query("server").trim();
        if (!IMAGE_SERVERS.contains(server.toLowerCase(Locale.ROOT))) {
            throw new ApiError(ApiError.BAD_REQUEST, "no image search server " + server);
        }
        User viewer = r.user();
        float[] wanted = grid(decode(uploadedFile(r)));
        if (wanted == null) {
            throw new ApiError(ApiError.BAD_REQUEST, "not an image");
        }
        lastImageServer = server;
        List<Feed> found = new ArrayList<>();
        for (Feed f : r.state.feeds.values()) {
            float best = -1;
            for (String url : f.picUrls) {
                float[] g = feedGrid(r.state, url);
                if (g != null) {
                    best = Math.max(best, similarity(wanted, g));
                }
            }
            if (best >= MIN_SIMILARITY) {
                Feed copy = f.forViewer(viewer);
                copy.score = best;
                found.add(copy);
            }
        }
        found.sort((a, b) -> Float.compare(b.score, a.score));
        return found;
    }

    /** POST v1/collection/image/upload?code: keeps the picture (served under /files/collection/). */
    private Object addToCollection(Request r) throws ApiError {
        User user = r.user();
        byte[] bytes = uploadedFile(r);
        if (decode(bytes) == null) {
            throw new ApiError(ApiError.BAD_REQUEST, "not an image");
        }
        String code = empty(r.query("code")) ? null : r.query("code").trim();
        String file = "collection/" + (uploads.size() + 1) + ".jpg";
        r.state.files.put(file, bytes);
        uploads.add(new Upload(user.uid(), code, file, bytes));
        return null;
    }

    private float[] feedGrid(State state, String url) {
        String prefix = state.root + "files/";
        if (url == null || !url.startsWith(prefix)) {
            return null;
        }
        String file = url.substring(prefix.length());
        if (!gridsByFile.containsKey(file)) {
            byte[] bytes = state.files.get(file);
            gridsByFile.put(file, bytes == null ? null : grid(decode(bytes)));
        }
        return gridsByFile.get(file);
    }

    /** Mean R, G, B (0..255) of each cell of a GRID x GRID split, row by row; null for no image. */
    static float[] grid(BufferedImage img) {
        if (img == null || img.getWidth() < 1 || img.getHeight() < 1) {
            return null;
        }
        float[] g = new float[GRID * GRID * 3];
        for (int cy = 0; cy < GRID; cy++) {
            for (int cx = 0; cx < GRID; cx++) {
                int x0 = cx * img.getWidth() / GRID, x1 = Math.max(x0 + 1, (cx + 1) * img.getWidth() / GRID);
                int y0 = cy * img.getHeight() / GRID, y1 = Math.max(y0 + 1, (cy + 1) * img.getHeight() / GRID);
                long r = 0, gr = 0, b = 0, n = 0;
                for (int y = y0; y < Math.min(y1, img.getHeight()); y++) {
                    for (int x = x0; x < Math.min(x1, img.getWidth()); x++) {
                        int rgb = img.getRGB(x, y);
                        r += (rgb >> 16) & 0xff;
                        gr += (rgb >> 8) & 0xff;
                        b += rgb & 0xff;
                        n++;
                    }
                }
                int i = (cy * GRID + cx) * 3;
                g[i] = (float) r / n;
                g[i + 1] = (float) gr / n;
                g[i + 2] = (float) b / n;
            }
        }
        return g;
    }

    /** 1 - mean colour distance of the cells / the largest possible distance (255 * sqrt 3). */
    static float similarity(float[] a, float[] b) {
        double total = 0;
        for (int i = 0; i < a.length; i += 3) {
            double dr = a[i] - b[i], dg = a[i + 1] - b[i + 1], db = a[i + 2] - b[i + 2];
            total += Math.sqrt(dr * dr + dg * dg + db * db);
        }
        return (float) (1 - total / (a.length / 3) / (255 * Math.sqrt(3)));
    }

    static BufferedImage decode(byte[] bytes) {
        try {
            return bytes == null ? null : ImageIO.read(new ByteArrayInputStream(bytes));
        } catch (IOException e) {
            return null;
        }
    }

    /** The uploaded file: the first part of a multipart/form-data body, or the whole body. */
    static byte[] uploadedFile(Request r) throws ApiError {
        byte[] body = r.bytes();
        String type = r.contentType();
        int at = type == null ? -1 : type.indexOf("boundary=");
        if (at < 0) {
            if (body.length == 0) {
                throw new ApiError(ApiError.BAD_REQUEST, "missing image");
            }
            return body;
        }
        String boundary = type.substring(at + "boundary=".length()).split(";")[0].trim().replace("\"", "");
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        if (start >= 0) {
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int end = headersEnd < 0 ? -1 : indexOf(body, ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1), headersEnd);
            if (end > headersEnd) {
                return Arrays.copyOfRange(body, headersEnd + 4, end);
            }
        }
        throw new ApiError(ApiError.BAD_REQUEST, "missing image");
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
