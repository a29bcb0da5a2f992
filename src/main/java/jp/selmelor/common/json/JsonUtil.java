package jp.selmelor.common.json;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

/**
 * JSON of the stored settings, through Gson.
 */
public final class JsonUtil {

    /**
     * One Gson instance serves every call.
     */
    private static final Gson gson = new Gson();

    /**
     * Null for null, and for JSON of another shape than the type, so callers can try a set and
     * then a map.
     */
    public static <T> T fromJson(final String json, final Class<T> type) {
        if (json == null)
            return null;
        try {
            return gson.fromJson(json, type);
        } catch (JsonParseException e) {
            e.toString();
            return null;
        }
    }

    public static String toJson(final Object value) {
        // A null value becomes the text "null".
        return gson.toJson(value);
    }
}
