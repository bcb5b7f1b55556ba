package com.velnenor.sonyselect.internal.util;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Static helpers that read fields of a Gson JsonObject and return null, rather than throwing, on
 * missing or mistyped fields.
 */
public class JsonUtils {

    @SuppressWarnings("UnusedDeclaration")
    private static final String LOG_TAG = JsonUtils.class.getCanonicalName();

    /**
     * Get a string value from a {@code jsonObject}.
     *
     * If the {@code jsonObject} is not {@code null} and has a property for {@code property},
     * and the object is a String. This method will return the String.
     *
     * If the conditions are not met {@code null} will be returned.
     */
    public static String getAsString(JsonObject jsonObject, String property) {
        // Stays null for a null object, a missing property, or a non-primitive value. For {"a":5},
        // reading "a" also gives null.
        String string = null;
        if (jsonObject != null) {
            JsonElement prop = jsonObject.get(property);

            if (prop != null && prop.isJsonPrimitive()) {
                JsonPrimitive propPrimitive = prop.getAsJsonPrimitive();
                // Numbers and booleans are JSON primitives too, but they are not converted; only
                // JSON strings yield a value.
                if (propPrimitive.isString()) {
                    string = propPrimitive.getAsString();
                }
            }
        }
        return string;
    }

    /**
     * Get a list of objects from a json element.
     *
     * 1. If the json object is null.
     * 2. If the object for passed property {@code property} is null or not an array.
     * 3. If a parsing problem occurred.
     *
     * {@code null} will be returned. Otherwise a list will be returned.
     */
    public static <T> List<T> getAsList(JsonObject jsonObject, String property, Class<T> elementType, Gson gson) {
        List<T> list = null;
        if (jsonObject != null) {
            JsonElement prop = jsonObject.get(property);
            // A property that exists but is not an array returns null, the same as a missing one,
            // so callers cannot tell the two apart.
            if (prop != null && prop.isJsonArray()) {
                try {
                    List<T> result = new ArrayList<T>();
                    for (JsonElement element : prop.getAsJsonArray()) {
                        result.add(gson.fromJson(element, elementType));
                    }
                    list = result;
                } catch (JsonSyntaxException e) {
                    android.util.Log.w(LOG_TAG, "Failed to content from json. Json-content: " + prop, e);
                }

            }
        }
        return list;
    }
}
