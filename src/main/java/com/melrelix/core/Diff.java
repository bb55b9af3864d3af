package com.melrelix.core;

import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The difference between two values, as a JSON array [before, after].
 */
public class Diff
{
    /**
     * @return An empty array when the values are equal, else [before, after], a null value as
     *         JSON null.
     */
    public static JSONArray diff(String before, String after)
    {
        JSONArray diff = new JSONArray();

        if (!Objects.equals(before, after))
        {
            diff.put(before != null ? before : JSONObject.NULL);
            diff.put(after != null ? after : JSONObject.NULL);
        }
        return diff;
    }
}
