/*
 * Wraps the value returned by a successful payment API call.
 */
package ru.zenrenix.tmtaxicaller.api.payment;

public class ApiResultSuccess<T> extends ApiResult<T> {

    private T mResult;

    public ApiResultSuccess(T result) {
        mResult = result;
    }

    public T getResult() {
        return mResult;
    }
}
