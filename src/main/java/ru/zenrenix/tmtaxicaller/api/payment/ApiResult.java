/*
 * Common base type for success and error results of payment API calls.
 */
package ru.zenrenix.tmtaxicaller.api.payment;

public abstract class ApiResult<T> {

}
