/*
 * Types that write themselves to a JSONObject and read back from one; array wraps strings as a
 * JSONArray.
 */
package com.melrelix.core;

import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An object with a JSON form.
 */
public interface JSON<T>
{
    JSONObject toJSON();

    T fromJSON(JSONObject json) throws JSONException;

    static JSONArray array(Collection<String> values)
    {
        return new JSONArray(values);
    }
}
