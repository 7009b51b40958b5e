/*
 * Holds the status, title and detail of a failed payment API call; parseFromJson builds it from a
 * response's errors array.
 */
package ru.zenrenix.tmtaxicaller.api.payment;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

public class ApiResultError<T> extends ApiResult<T> {

    private long mStatusCode;
    private String mTitle;
    private String mDetailString;


    public ApiResultError(long statusCode, String title, String detailString) {
        mStatusCode = statusCode;
        mTitle = title;
        mDetailString = detailString;
    }

    public long getStatusCode() {
        return mStatusCode;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getDetailString() {
        return mDetailString;
    }

    /**
     * Reads only errors[0]. An empty array makes get(0) throw, and a missing status, title or
     * detail field throws when it is read. The int status is widened to the long stored in
     * mStatusCode.
     */
    public static <T> ApiResultError<T> parseFromJson(JsonObject jsonObject) {
        JsonArray errorsArray = jsonObject.get("errors").getAsJsonArray();
        JsonObject error = errorsArray.get(0).getAsJsonObject();
        int status = error.get("status").getAsInt();
        String title = error.get("title").getAsString();
        String detail = error.get("detail").getAsString();
        return new ApiResultError<T>(status, title ,detail);
    }
}
