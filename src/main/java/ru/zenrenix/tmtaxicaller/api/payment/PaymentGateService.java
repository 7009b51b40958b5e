/*
 * Declares the payment gateway's endpoints for Retrofit: card authorization, card removal, balance
 * top-ups, order payments, payment lookup and discard, the card list and the agreement. Each call
 * returns an RxJava Observable of the raw Retrofit Response. Non-2xx statuses therefore arrive as
 * a Response to inspect rather than as an error, and callers parse the JsonObject body themselves.
 * Paths are relative and are resolved against the base URL of the Retrofit instance that creates
 * the service.
 */
package ru.zenrenix.tmtaxicaller.api.payment;

import com.google.gson.JsonObject;

import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

import rx.Observable;

public interface PaymentGateService {

    @POST("authorization")
    Observable<Response<JsonObject>> authorizeCard(@Body JsonObject json);

    /**
     * The two finish calls differ only in their last path segment, code or web, and both take the
     * authorization id as a path value, which Retrofit URL-encodes.
     */
    @POST("authorization/{authorization_id}/finish/code")
    Observable<Response<JsonObject>> finishAuthorizationWithCode(@Path("authorization_id") String authorizationId, @Body JsonObject json);

    @POST("authorization/{authorization_id}/finish/web")
    Observable<Response<JsonObject>> finishAuthorizationWithWeb(@Path("authorization_id") String authorizationId, @Body JsonObject json);

    /**
     * Only methods with an X-Access-Token parameter send that header; the value passed becomes the
     * header value.
     */
    @DELETE("cards/{card_id}")
    Observable<Response<JsonObject>> deleteCard(@Header("X-Access-Token") String token, @Path("card_id") String cardId);

    @POST("cards/{card_id}/payments/balance")
    Observable<Response<JsonObject>> addFunds(@Path("card_id") String cardId, @Body JsonObject json);

    /**
     * The check variants post to the same path as their counterparts with /check appended, and
     * take the same arguments.
     */
    @POST("cards/{card_id}/payments/balance/check")
    Observable<Response<JsonObject>> testAddFunds(@Path("card_id") String cardId, @Body JsonObject json);

    @GET("payments/balance/{payment_id}")
    Observable<Response<JsonObject>> getBalancePaymentById(@Path("payment_id") String paymentId);

    @POST("payments/balance/{payment_id}/confirm")
    Observable<Response<JsonObject>> confirmBalancePayment(@Path("payment_id") String paymentId, @Body JsonObject json);

    @POST("cards/{card_id}/payments/order")
    Observable<Response<JsonObject>> payForOrder(@Path("card_id") String cardId, @Header("X-Access-Token") String token, @Body JsonObject json);

    @POST("cards/{card_id}/payments/order/check")
    Observable<Response<JsonObject>> testPayForOrder(@Path("card_id") String cardId, @Header("X-Access-Token") String token, @Body JsonObject json);

    @GET("payments/order/{payment_id}")
    Observable<Response<JsonObject>> getOrderPaymentById(@Header("X-Access-Token") String token, @Path("payment_id") String paymentId);

    @POST("payments/order/{payment_id}/confirm")
    Observable<Response<JsonObject>> confirmOrderPayment(@Path("payment_id") String paymentId, @Body JsonObject json);

    @DELETE("payments/{payment_id}")
    Observable<Response<JsonObject>> discardPayment(@Header("X-Access-Token") String token, @Path("payment_id") String paymentId);

    /**
     * taxi_id becomes a query parameter, and a null value leaves it out of the URL.
     */
    @GET("cards")
    Observable<Response<JsonObject>> getCards(@Header("X-Access-Token") String userToken, @Query("taxi_id") String taxiId);

    @GET("settings/agreement")
    Observable<Response<JsonObject>> getAgreement(@Header("X-Access-Token") String userToken, @Query("type") String agreementType, @Query("taxi_id") String taxiId);
}
