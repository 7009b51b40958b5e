/*
 * Reads the integer "code" field of an API response, giving -1 when the response is null or the
 * field is missing or cannot be read as an int.
 */
package ru.zenrenix.tmtaxicaller.utils;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {
    public static int getApiCode(JSONObject result)
    {
        int errorCode = -1;
        if(null != result)
        {
            try {
                errorCode = result.getInt("code");
            } catch (JSONException e) {}
        }

        return errorCode;
    }
}
