/*
 * Keeps one lazily created client for the payment server and turns each server reply into an
 * ApiResult. The constructor builds an OkHttpClient whose TLS context presents a client
 * certificate loaded from a bundled PKCS12 resource, then builds Retrofit on that client and
 * creates the PaymentGateService interface from it. Each public request method builds a JSON body
 * or path values, often from SettingsProvider. It calls one service method on the io scheduler and
 * maps the Response to ApiResultSuccess, or to an ApiResultError parsed from the error body.
 * loadUrl fetches a page with the same client and passes the HTML to a WebView on the main thread.
 */
package ru.zenrenix.tmtaxicaller.api.payment;

import android.content.Context;
import android.os.Handler;
import android.webkit.WebView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.TaxiCallerApplication;
import ru.zenrenix.tmtaxicaller.domain.Order;
import ru.zenrenix.tmtaxicaller.domain.payment.Card;
import ru.zenrenix.tmtaxicaller.domain.payment.OrderPaymentsCache;
import ru.zenrenix.tmtaxicaller.domain.payment.PaymentResult;
import ru.zenrenix.tmtaxicaller.utils.StringUtils;
import ru.zenrenix.tmtaxicaller.wrap.Customization;
import ru.zenrenix.tmtaxicaller.wrap.SettingsProvider;

import rx.Observable;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * Класс-обертка для взаимодействия с сервером оплаты.
 * Инкапсулирует методы и настройки, связанные с соединением
 */
public class PaymentGateServiceWrapper {

    /**
     * Each timeout is 60 * 1000 = 60000, applied in buildHttpsClient with TimeUnit.MILLISECONDS,
     * so one minute each for connect, write and read.
     */
    private final static int connectTimeout = 60 * 1000;
    private final static int writeTimeout = 60 * 1000;
    private final static int readTimeout = 60 * 1000;
    /**
     * The same value both opens the PKCS12 store and recovers the private key from it in
     * getKeyManagers.
     */
    private final String PAYMENT_HOST_PASSWORD = "KEYSTORE_PASSWORD";

    /**
     * Written only under the class lock in instance(), and checked once without the lock before
     * that.
     */
    private static PaymentGateServiceWrapper mInstance;
    /**
     * Shared by Retrofit and loadUrl, so both API calls and loaded pages go through the same
     * certificate-bearing TLS setup.
     */
    private OkHttpClient mOkHttpClient;
    private PaymentGateService mPaymentGateService;
    private Context mContext;
    /**
     * Kept as a field because errorJson asks it for a body converter to read error bodies.
     */
    private Retrofit retrofit;

    /**
     * The order of steps matters: mContext must be set before buildHttpsClient, because
     * getKeyManagers opens the raw resource through it, and the client must exist before Retrofit
     * is built on it. The base URL comes from a string resource.
     */
    private PaymentGateServiceWrapper() {
        mContext = TaxiCallerApplication.getContext();
        mOkHttpClient = buildHttpsClient();
        retrofit = new Retrofit.Builder()
                .baseUrl(mContext.getResources().getString(R.string.paymentServer))
                .client(mOkHttpClient)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .build();
        mPaymentGateService = retrofit.create(PaymentGateService.class);
    }

    /**
     * Calling this at startup moves keystore loading and client setup ahead of the first payment
     * request.
     */
    public static void initEagerly() {
        instance();
    }

    /**
     * Double-checked creation: the outer null check skips the lock once the instance exists, and
     * the inner check keeps two threads that both saw null from building two clients.
     */
    public static PaymentGateServiceWrapper instance() {
        if (mInstance == null) {
            synchronized (PaymentGateServiceWrapper.class) {
                if (mInstance == null) {
                    mInstance = new PaymentGateServiceWrapper();
                }
            }
        }
        return mInstance;
    }

    /**
     * Отправляет на сервер оплаты запрос авторизации карты
     */
    private Observable<ApiResult<AuthorizationResult>> authorize(JsonObject request) {
        // The network call is subscribed on the io scheduler, and the map step runs on the thread
        // that emits the response, so parsing also happens off the caller's thread.
        return mPaymentGateService.authorizeCard(request)
                .subscribeOn(Schedulers.io())
                .map(new Func1<Response<JsonObject>, ApiResult<AuthorizationResult>>() {
                    @Override
                    public ApiResult<AuthorizationResult> call(Response<JsonObject> jsonObjectResponse) {
                        return parseAuthorizationResponse(jsonObjectResponse);
                    }
                });
    }

    public Observable<ApiResult<AuthorizationResult>> authorizeWebType() {
        // All five card fields go out as empty strings, so the server gets only the owner, taxi
        // and phone attributes.
        JsonObject request = buildAuthorizationRequest("", "", "", "", "");
        return authorize(request);
    }

    public Observable<ApiResult<AuthorizationResult>> authorizePayMaster(String cardNumber, String cardHolder, String cardExpiry, String cardCVV, String email) {
        // Card values are copied unchanged into the request attributes built by
        // buildAuthorizationRequest.
        JsonObject request = buildAuthorizationRequest(cardNumber, cardHolder, cardExpiry, cardCVV, "");
        return authorize(request);
    }

    /**
     * @return результат авторизации в случае успеха или ошибку, разобранную из тела ответа сервера
     */
    private ApiResult<AuthorizationResult> parseAuthorizationResponse(Response<JsonObject> jsonResponse) {
        ApiResult<AuthorizationResult> result;
        // isSuccess is true only for a 2xx status, and only then does body() hold the parsed JSON.
        if (jsonResponse.isSuccess()) {
            result = new ApiResultSuccess<>(new AuthorizationResult(jsonResponse.body()));
        } else {
            // Error bodies are not converted by Retrofit automatically; a body that cannot be read
            // passes null to parseFromJson.
            result = ApiResultError.parseFromJson(errorJson(jsonResponse));
        }

        return result;
    }

    /**
     * On a non-success response body() is null in Retrofit, so the error JSON is read from the
     * error body through the same converter; null if it cannot be read.
     */
    private JsonObject errorJson(Response<JsonObject> jsonResponse) {
        try {
            // The annotation array is only what Retrofit's converter lookup requires; with
            // GsonConverterFactory registered, this returns the Gson converter for JsonObject.
            return (JsonObject) retrofit.responseBodyConverter(JsonObject.class, JsonObject.class.getAnnotations()).convert(jsonResponse.errorBody());
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }


    /**
     * Builds a document of the form {"data":{"type":"cards","attributes":{...}}}. The owner id is
     * the app id from settings, the owner type is always client and the taxi id is the last
     * program key. The phone number is cleaned by StringUtils; every other value is added as
     * passed.
     */
    private JsonObject buildAuthorizationRequest(String cardNumber, String cardHolder, String cardExpiry, String cardCVV, String email) {
        // A new SettingsProvider on each call means the ids and phone are read when the request is
        // built, not when the wrapper was created.
        SettingsProvider settingsProvider = new SettingsProvider(mContext);
        JsonObject result = new JsonObject();
        JsonObject resultData = new JsonObject();
        JsonObject dataAttributes = new JsonObject();
        dataAttributes.addProperty("owner_id", settingsProvider.getAppId());
        dataAttributes.addProperty("owner_type", "client");
        dataAttributes.addProperty("taxi_id", settingsProvider.getLastProgramKey());
        dataAttributes.addProperty("card_number", cardNumber);
        dataAttributes.addProperty("card_holder", cardHolder);
        dataAttributes.addProperty("card_expiry", cardExpiry);
        dataAttributes.addProperty("card_cvv", cardCVV);
        dataAttributes.addProperty("email", email);
        dataAttributes.addProperty("phone", StringUtils.cleanPhoneNumberWithoutPlus(settingsProvider.getPhoneNumber()));
        resultData.addProperty("type", "cards");
        resultData.add("attributes", dataAttributes);
        result.add("data", resultData);
        return result;
    }

    /**
     * Возвращает список сохраненных карт пользователя
     */
    public Observable<ApiResult<List<Card>>> getCards() {
        SettingsProvider settingsProvider = new SettingsProvider(mContext);
        // The app id and program key are read when the Observable is created, before anyone
        // subscribes to it.
        return mPaymentGateService.getCards(settingsProvider.getAppId(), settingsProvider.getLastProgramKey())
                .subscribeOn(Schedulers.io())
                .map(new Func1<Response<JsonObject>, ApiResult<List<Card>>>() {
                    @Override
                    public ApiResult<List<Card>> call(Response<JsonObject> jsonObjectResponse) {
                        return jsonObjectResponse.isSuccess() ?
                                new ApiResultSuccess<>(parseCardList(jsonObjectResponse.body()))
                                : ApiResultError.parseFromJson(errorJson(jsonObjectResponse));
                    }
                });
    }

    private List<Card> parseCardList(JsonObject json) {
        // Expects "data" to be a JSON array of objects. An empty array yields an empty list, and
        // the cards keep the server's order because elements are added one by one.
        JsonArray cardsJsonArray = json.get("data").getAsJsonArray();
        List<Card> result = new ArrayList<>();
        for (JsonElement element : cardsJsonArray) {
            result.add(Card.createFromJson(element.getAsJsonObject()));
        }
        return result;
    }

    /**
     * The authorization id is used twice: as the call argument and again as the id inside the
     * request document.
     */
    public Observable<ApiResult<AuthorizationResult>> finishAuthorizationAmount(String authorizationId, String amount) {
        JsonObject confirmAuthorizationParam = buildConfirmAuthorizationParam(authorizationId, amount);
        return mPaymentGateService.finishAuthorizationWithCode(authorizationId, confirmAuthorizationParam)
                .subscribeOn(Schedulers.io())
                .map(new Func1<Response<JsonObject>, ApiResult<AuthorizationResult>>() {
                    @Override
                    public ApiResult<AuthorizationResult> call(Response<JsonObject> jsonObjectResponse) {
                        // Same mapping as parseAuthorizationResponse, written inline.
                        return jsonObjectResponse.isSuccess() ? new ApiResultSuccess<AuthorizationResult>(new AuthorizationResult(jsonObjectResponse.body())) :
                                ApiResultError.parseFromJson(errorJson(jsonObjectResponse));
                    }
                });

    }

    /**
     * Производит оплату заказа.
     *
     * @param cardId идентификатор карты
     */
    public Observable<ApiResult<PaymentResult>> payForOrder(String cardId, String amount, String currency, String description, String orderId) {
        // The body carries only amount, currency, description and order id; the card and app id go
        // separately to the service call.
        JsonObject requestJson = createPaymentRequestJson(amount, currency, description, orderId);
        SettingsProvider settingsProvider = new SettingsProvider(mContext);
        return mPaymentGateService.payForOrder(cardId, settingsProvider.getAppId(), requestJson)
                .subscribeOn(Schedulers.io())
                .map(new Func1<Response<JsonObject>, ApiResult<PaymentResult>>() {
                    @Override
                    public ApiResult<PaymentResult> call(Response<JsonObject> jsonObjectResponse) {
                        return jsonObjectResponse.isSuccess()
                                ? new ApiResultSuccess<>(PaymentResult.parseFromJson(jsonObjectResponse.body()))
                                : ApiResultError.parseFromJson(errorJson(jsonObjectResponse));
                    }
                });
    }

    /**
     * Example: amount "150.0", currency "RUB", description "", order id "42" give
     * {"data":{"type":"order_payments","attributes":{"amount":"150.0","currency":"RUB","description":"","order_id":"42"}}},
     * with every value as a JSON string.
     */
    private JsonObject createPaymentRequestJson(String amount, String currency, String description, String orderId) {
        JsonObject result = new JsonObject();
        JsonObject resultData = new JsonObject();
        JsonObject dataAttributes = new JsonObject();
        dataAttributes.addProperty("amount", amount);
        dataAttributes.addProperty("currency", currency);
        dataAttributes.addProperty("description", description);
        dataAttributes.addProperty("order_id", orderId);
        resultData.addProperty("type", "order_payments");
        resultData.add("attributes", dataAttributes);
        result.add("data", resultData);
        return result;
    }

    /**
     * The second argument is written as the confirm_code attribute, and the id sits at data level
     * next to type "authorizations".
     */
    private JsonObject buildConfirmAuthorizationParam(String authorizationId, String amount) {
        JsonObject result = new JsonObject();
        JsonObject resultData = new JsonObject();
        JsonObject dataAttributes = new JsonObject();
        dataAttributes.addProperty("confirm_code", amount);
        resultData.addProperty("type", "authorizations");
        resultData.addProperty("id", authorizationId);
        resultData.add("attributes", dataAttributes);
        result.add("data", resultData);
        return result;
    }

    /**
     * Удаляет карту из списка сохраненных пользователя
     */
    public Observable<ApiResult<Void>> deleteCard(String cardId) {
        SettingsProvider settingsProvider = new SettingsProvider(mContext);
        // The card is identified by the app id together with the card id.
        return mPaymentGateService.deleteCard(settingsProvider.getAppId(), cardId)
                .subscribeOn(Schedulers.io())
                .map(new Func1<Response<JsonObject>, ApiResult<Void>>() {
                    @Override
                    public ApiResult<Void> call(Response<JsonObject> jsonObjectResponse) {
                        // Success carries a null payload, so callers can test only whether the
                        // result is a success, not read data from it.
                        return jsonObjectResponse.isSuccess() ?
                                new ApiResultSuccess<Void>(null)
                                : ApiResultError.parseFromJson(errorJson(jsonObjectResponse));
                    }
                });
    }

    public Observable<ApiResult<PaymentResult>> checkPayment(String paymentId) {
        SettingsProvider settingsProvider = new SettingsProvider(mContext);
        // Fetches one payment by id for the current app id and parses it like payForOrder's reply.
        return mPaymentGateService.getOrderPaymentById(settingsProvider.getAppId(), paymentId)
                .subscribeOn(Schedulers.io())
                .map(new Func1<Response<JsonObject>, ApiResult<PaymentResult>>() {
                    @Override
                    public ApiResult<PaymentResult> call(Response<JsonObject> jsonObjectResponse) {
                        return jsonObjectResponse.isSuccess() ?
                                new ApiResultSuccess<>(PaymentResult.parseFromJson(jsonObjectResponse.body()))
                                : ApiResultError.parseFromJson(errorJson(jsonObjectResponse));
                    }
                });
    }

    /**
     * Two routes give the commission. If OrderPaymentsCache has no payment id for the order, a
     * test payment is sent for the order's cash amount; otherwise the cached payment is fetched.
     * On either route a non-2xx reply emits null, not an ApiResultError.
     */
    public Observable<String> getCommissionForCard(final String cardId, final Order order) {
        final SettingsProvider settingsProvider = new SettingsProvider(mContext);
        final String paymentId = OrderPaymentsCache.getOrderPaymentId(order.getId());
        if (paymentId == null) {
            // The amount is Double.toString of the cash total, so 250 becomes "250.0". The
            // description is empty and the currency comes from Customization.
            return mPaymentGateService.testPayForOrder(cardId, settingsProvider.getAppId(),
                    createPaymentRequestJson(Double.toString(order.getStatistics().getTaxDetails().getCash()), Customization.getCurrencyString(), "", order.getId()))
                    .subscribeOn(Schedulers.io())
                    .map(new Func1<Response<JsonObject>, String>() {
                        @Override
                        public String call(Response<JsonObject> jsonObjectResponse) {
                            // Subscribers must treat a null emission as "no commission available",
                            // since the error body is not parsed here.
                            return jsonObjectResponse.isSuccess() ?
                                    PaymentResult.parseFromJson(jsonObjectResponse.body()).getCommission()
                                    : null;
                        }
                    });
        }
        // Reached only when the cache holds a payment id for this order.
        return mPaymentGateService.getOrderPaymentById(settingsProvider.getAppId(), paymentId)
                .subscribeOn(Schedulers.io())
                .map(new Func1<Response<JsonObject>, String>() {
                    @Override
                    public String call(Response<JsonObject> jsonObjectResponse) {
                        return jsonObjectResponse.isSuccess() ?
                                PaymentResult.parseFromJson(jsonObjectResponse.body()).getCommission()
                                : null;
                    }
                });

    }

    public Observable<ApiResult<PaymentResult>> confirmPayment(String paymentId, String confirmationCode) {
        JsonObject confirmPaymentBody = buildConfirmPaymentParam(confirmationCode);
        // The payment id goes to the service call and the confirmation code goes in the body.
        return mPaymentGateService.confirmOrderPayment(paymentId, confirmPaymentBody)
                .subscribeOn(Schedulers.io())
                .map(new Func1<Response<JsonObject>, ApiResult<PaymentResult>>() {
                    @Override
                    public ApiResult<PaymentResult> call(Response<JsonObject> jsonObjectResponse) {
                        return jsonObjectResponse.isSuccess() ?
                                new ApiResultSuccess<>(PaymentResult.parseFromJson(jsonObjectResponse.body()))
                                : ApiResultError.parseFromJson(errorJson(jsonObjectResponse));
                    }
                });
    }

    /**
     * Unlike the other bodies, this one has no data section; the code sits under "meta", e.g.
     * {"meta":{"confirm_code":"1234"}}.
     */
    private JsonObject buildConfirmPaymentParam(String confirmationCode) {
        JsonObject result = new JsonObject();
        JsonObject metaData = new JsonObject();
        metaData.addProperty("confirm_code", confirmationCode);
        result.add("meta", metaData);
        return result;
    }

    public Observable<ApiResult<Void>> discardPayment(String paymentId) {
        SettingsProvider settingsProvider = new SettingsProvider(mContext);
        // Like deleteCard, success carries a null payload.
        return mPaymentGateService.discardPayment(settingsProvider.getAppId(), paymentId)
                .subscribeOn(Schedulers.io())
                .map(new Func1<Response<JsonObject>, ApiResult<Void>>() {
                    @Override
                    public ApiResult<Void> call(Response<JsonObject> jsonObjectResponse) {
                        return jsonObjectResponse.isSuccess() ?
                                new ApiResultSuccess<Void>(null)
                                : ApiResultError.parseFromJson(errorJson(jsonObjectResponse));
                    }
                });
    }

    public Observable<ApiResult<String>> getAgreementText() {
        final SettingsProvider settingsProvider = new SettingsProvider(mContext);
        // The owner type "client" and the program key match the values sent in authorization
        // requests.
        return mPaymentGateService.getAgreement(settingsProvider.getAppId(), "client", settingsProvider.getLastProgramKey())
                .subscribeOn(Schedulers.io())
                .map(new Func1<Response<JsonObject>, ApiResult<String>>() {
                    @Override
                    public ApiResult<String> call(final Response<JsonObject> jsonObjectResponse) {
                        return jsonObjectResponse.isSuccess() ? new ApiResultSuccess<>(convertJsonToAgreement(jsonObjectResponse.body()))
                                : ApiResultError.parseFromJson(errorJson(jsonObjectResponse));
                    }
                });
    }

    private String convertJsonToAgreement(JsonObject jsonObject){
        // A reply without meta or text makes get return null and the next call throw, which
        // RxJava's map passes to the subscriber's onError.
        return jsonObject.get("meta").getAsJsonObject().get("text").getAsString();
    }

    private OkHttpClient buildHttpsClient() {
        OkHttpClient result = null;
        try {
            // Passing null trust managers makes init use the platform defaults, so the server is
            // checked against system-trusted CAs. The key managers supply the client certificate.
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(getKeyManagers(), null, null);
            HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
            // BASIC logs only request and response lines, not headers or bodies.
            logging.setLevel(HttpLoggingInterceptor.Level.BASIC);

            result = new OkHttpClient.Builder()
                    .sslSocketFactory(sslContext.getSocketFactory())
                    .connectTimeout(connectTimeout, TimeUnit.MILLISECONDS)
                    .writeTimeout(writeTimeout, TimeUnit.MILLISECONDS)
                    .readTimeout(readTimeout, TimeUnit.MILLISECONDS)
                    .addInterceptor(logging)
                    .build();
        } catch (KeyStoreException | IOException | NoSuchAlgorithmException | CertificateException | UnrecoverableKeyException | KeyManagementException e) {
            // If any of these exceptions is thrown, the stack trace is printed and the method
            // returns null.
            e.printStackTrace();
        }
        return result;
    }

    private KeyManager[] getKeyManagers()
            throws KeyStoreException, NoSuchAlgorithmException,
            IOException, CertificateException, UnrecoverableKeyException {
        // The bundled client certificate and its key are read as PKCS12.
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        InputStream in = mContext.getResources().openRawResource(R.raw.pay_gate_client_production);
        try {
            keyStore.load(in, PAYMENT_HOST_PASSWORD.toCharArray());
        } finally {
            // Closing in finally releases the resource stream even when load throws on a bad
            // password or format.
            in.close();
        }

        // The platform's default algorithm builds key managers from the loaded store, and init
        // needs the same password to unlock the private key.
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, PAYMENT_HOST_PASSWORD.toCharArray());
        return kmf.getKeyManagers();
    }

    /**
     * Загружает страницу через клиент с сертификатом сервера оплаты и показывает её в WebView
     */
    public void loadUrl(final WebView webView, final String url) {
        Request request = new Request.Builder().url(url).build();

        // A Handler on the main looper is needed because OkHttp delivers callbacks on its own
        // threads, while the WebView may only be touched on the UI thread.
        final Handler handler = new Handler(mContext.getMainLooper());

        // enqueue runs the call asynchronously, so loadUrl returns at once and the page appears
        // later.
        mOkHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, final okhttp3.Response response) throws IOException {
                // The body is read here on OkHttp's thread, before the post; with a null base URL,
                // relative links on the page do not resolve against the original address.
                final String page = response.body().string();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The HTML is given as text/html in utf-8 with no history URL.
                        webView.loadDataWithBaseURL(null, page, "text/html", "utf-8", null);
                    }
                });
            }
        });
    }
}
