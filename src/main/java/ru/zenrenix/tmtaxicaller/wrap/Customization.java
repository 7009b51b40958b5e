/*
 * Keeps one lazily created instance holding a settings JSON object fetched from the server, and
 * exposes typed static getters over it. load fetches fresh data through ApiWrapper when none is
 * held, when TimeUtils reports a refresh is due, or when the program key from ServiceListProvider
 * differs from the last one seen; otherwise it reports a cache hit at once. The Rx overload turns
 * that callback into an AsyncSubject. Every getter reads mData through instance() with an opt*
 * default, so the getters other than getBoolean need a successful load first; getBoolean returns
 * false while nothing is loaded.
 */
package ru.zenrenix.tmtaxicaller.wrap;

import android.content.Context;

import com.fernandocejas.frodo.annotation.RxLogObservable;

import java.util.ArrayList;
import java.util.Currency;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.zenrenix.tmtaxicaller.api.ApiWrapper;
import ru.zenrenix.tmtaxicaller.utils.StringUtils;
import ru.zenrenix.tmtaxicaller.utils.TimeUtils;
import ru.zenrenix.tmtaxicaller.utils.ToolsLoader;

import rx.Observable;
import rx.subjects.AsyncSubject;

public class Customization {
    /**
     * Receives the outcome of load; fromCache is true when the held data was reused without a
     * request and false after a successful fetch.
     */
    public interface LoadListener {
        void onSuccess(boolean fromCache);
        void onError();
    }

    //Поля из настроечного файла
    private static final String PHONE_MASK = "phone_mask";
    private static final String PHONE_HINT = "phone_hint";
    private static final String MAP_LATITUDE = "map_latitude";
    private static final String MAP_LONGITUDE = "map_longitude";
    private static final String MAP_ZOOM = "map_zoom";
    private static final String GEOCODING_SOURCE = "geocoding_source";
    private static final String YANDEX_SEARCH_API_KEY = "yandex_search_api_key";
    private static final String TWOGIS_SEARCH_API_KEY = "twogis_search_api_key";
    private static final String TWOGIS_REGION_ID = "twogis_region_id";
    private static final String CUSTOM_MAP_SOURCE = "custom_map_source";
    private static final String YANDEX_LATITUDE_OFFSET = "yandex_search_lat_offset";
    private static final String YANDEX_LONGITUDE_OFFSET = "yandex_search_lon_offset";
    private static final String USE_CITY_FOR_GEOCODING = "use_city_for_geocoding";
    private static final String CURRENCY_FORMAT = "currency_format";
    private static final String FLOAT_FORMAT = "float_format";
    private static final String MIN_CHARS_FOR_SEARCH = "min_chars_for_search";
    private static final String MAX_SEARCHED_ITEMS_COUNT = "max_searched_items_count";
    private static final String MIN_SEARCHING_METERS = "min_searching_meters";
    private static final String MAX_SEARCHING_METERS = "max_searching_meters";
    private static final String MAP_TYPE = "map_type";
    private static final String PRIORITY_CITY_LIST = "priority_city_list";
    private static final String NOTIFY_SOURCE_ADDRESS_NOT_RECOGNIZED = "notify_source_address_not_recognized";
    private static final String USE_DESTINATION = "use_destination";
    private static final String DESTINATION_REQUIRED = "destination_required";
    private static final String PRELIMINARY_ORDER_DAYS_BEFORE_LIMIT = "prior_order_days_before_limit";
    private static final String USE_COST_ESTIMATION = "use_calc_order_cost";
    private static final String ESTIMATE_IS_FINAL = "estimate_is_final";
    private static final String USE_ENTRANCE = "use_entrance";
    private static final String USE_APARTMENT = "use_flat";
    private static final String USE_ORDER_COMMENT = "use_order_comment";
    private static final String USE_PRELIMINARY_ORDERS = "use_prior_orders";
    private static final String SERVICE_STATUS = "work_status";
    private static final String USE_STOPS = "use_stops";
    private static final String REQUIRED_APP_VERSION = "min_android_version";
    private static final String CAN_SELECT_CREW = "allow_choose_crew";
    private static final String PRIOR_TO_CURRENT_BEFORE_MINUTES = "prior_to_current_before_minutes";
    private static final String NEED_SHOW_USE_BONUS_HINT = "show_bonus_balance_hint";
    private static final String ALLOW_EMPTY_REQUIRED_ADDRESSES = "allow_empty_required_addresses";
    private static final String ALLOW_UNRECOGNIZED_REQUIRED_ADDRESSES = "allow_unrecognized_required_addresses";
    private static final String ALLOW_UNRECOGNIZED_OPTIONAL_ADDRESSES = "allow_unrecognized_optional_addresses";
    private static final String SHOW_ADDRESS_CLARIFICATION_SCREEN = "show_address_clarification_screen";
    private static final String PAYMENT_SERVICE = "payment_system";
    private static final String PAYMENT_COMMISSION_PERCENT = "payment_comission_percent";
    private static final String PAYMENT_CARD_REQUIRES_CONFIRMATION = "payment_card_requires_confirmation";
    private static final String PAYMENT_REGISTER_CARD_TYPE = "register_card_type";
    private static final String PAYMENT_CARD_LIMIT = "card_limit";
    private static final String PAYMENT_USE_AGREEMENT = "payment_use_agreement";
    private static final String PAYMENT_AGREEMENT_NAME = "payment_agreement_name";
    private static final String USE_REFERRAL_SYSTEM = "use_referral_system";
    private static final String REFERRAL_BONUS_SUM = "referral_bonus_sum";
    private static final String REFERRER_BONUS_SUM = "referrer_bonus_sum";
    private static final String PAYMENT_CURRENCY = "payment_currency";
    private static final String FILTER_ADDRESSES_BY_SELECTED_CITY = "filter_addresses_by_selected_city";
    private static final String REFERRAL_CODE_FORMAT = "referral_code_format";
    private static final String NOTICE_REFERRAL_CODE_OF_ORDER = "notice_referral_code_of_order";
    private static final String NOTICE_REFERRAL_CODE_OF_DAY = "notice_referral_code_of_day";
    private static final String NOTICE_REFERRAL_CODE_AFTER_SHARE_OF_DAY = "notice_referral_code_after_share_of_day";
    private static final String GEOCODE_DIRECT_TO_TM = "geocoding_direct_to_tm";
    private static final String TM_ADDRESS = "tm_address";
    /**
     * Lower and upper bounds that checkBoundsAndConvert clamps the three referral notice intervals
     * to.
     */
    private static final int SHARING_PROMO_OPERATION_DAY_MIN = 0;
    private static final int SHARING_PROMO_OPERATION_DAY_MAX = 1000;
    /**
     * Thirty seconds in milliseconds; a fixed value returned by getCrewUpdateDelay and never read
     * from the settings.
     */
    private static final long CREW_UPDATE_DELAY = 30 * 1000;

    /**
     * The integer under map_type is used as an ordinal into this enum, so the order of the
     * constants must match the server's numbering.
     */
    public enum MapType { No, Yandex, Peoples, OSM, Custom, _2Gis }
    public enum ServiceStatus { OK, TemporarilyUnavailable, Closed, Nonpayment, AbandonedApplication }

    /**
     * Program key recorded by wasProgramKeyChanged; it starts as null, so the first comparison
     * always counts as a change.
     */
    private static String mProgramKey = null;
    /**
     * Volatile so that data assigned in the load callback becomes visible to threads that call the
     * getters.
     */
    private volatile JSONObject mData;

    //Geocoding
    public static class GeoCoding {
        /**
         * The integer under geocoding_source is used as an ordinal, so the order of these
         * constants is significant.
         */
        public enum Source {
            Yandex,
            Local,
            ZenreNix,
            LocalThanYandex,
            ZenreNixThanYandex,
            LocalAndYandex,
            ZenreNixAndYandex,
            DGis
        }

        /**
         * Only an index at or above the number of constants falls back to index 0, which is
         * Yandex; for example, 9 with eight constants gives Yandex, and a missing key also reads
         * as 0.
         */
        public static Source getSource() {
            int index = getGeoCodingSourceIndex();
            if (index >= Source.values().length)
                index = 0;
            return Source.values()[index];
        }

        /**
         * True for Local and for the two combined sources that start with Local; ZenreNix and DGis
         * alone give false here.
         */
        public static boolean useLocal() {
            Source source = GeoCoding.getSource();
            return source == Source.Local || source == Source.LocalThanYandex || source == Source.LocalAndYandex;
        }

        /**
         * Every source that names Yandex counts, whether alone, as a fallback or combined; Local,
         * ZenreNix and DGis alone give false.
         */
        public static boolean useYandex() {
            Source source = GeoCoding.getSource();
            return source == Source.Yandex || source == Source.LocalThanYandex || source == Source.ZenreNixThanYandex || source == Source.LocalAndYandex || source == Source.ZenreNixAndYandex;
        }
    }

    //Static
    private static volatile Customization mInstance;

    /**
     * The assert only runs when assertions are enabled; without them this returns null until the
     * first load has created the instance.
     */
    public static Customization instance() {
        assert mInstance != null : "Invalid Customization initialization";
        return mInstance;
    }

    private Customization() { }

    public static void load(Context context, final LoadListener listener) {
        // Double-checked locking on the volatile field, so concurrent first calls end up with a
        // single instance.
        if (mInstance == null) {
            synchronized (Customization.class) {
                if (mInstance == null) {
                    mInstance = new Customization();
                }
            }
        }
        // Because of short-circuit evaluation, the program key is only compared and recorded when
        // data is held and no refresh is due. For example, with data held, no refresh due and a
        // stored key of null, a current key of "A" counts as a change and triggers a fetch.
        if (mInstance.mData == null || TimeUtils.needRefresh() || wasProgramKeyChanged()) {
            ApiWrapper.getCustomization(context, new ApiWrapper.DataListener() {
                @Override
                public void onResult(JSONObject data) {
                    // The data is replaced only on success; on error the previous data, if any,
                    // stays in place and only onError is reported.
                    mInstance.mData = data;
                    listener.onSuccess(false);
                }

                @Override
                public void onError() {
                    listener.onError();
                }
            });
        } else {
            listener.onSuccess(true);
        }
    }

    /**
     * Rx form of load. It emits a single LoadResult and then completes, or fails with an
     * exception.
     */
    @RxLogObservable
    public static Observable<ToolsLoader.LoadResult> load(final Context context){
        // An AsyncSubject keeps its last value until completion and replays it to later
        // subscribers. That matters when the cache path calls onSuccess synchronously, before
        // anyone has subscribed.
        AsyncSubject<ToolsLoader.LoadResult> subject = AsyncSubject.create();

        load(context, new LoadListener() {
            @Override
            public void onSuccess(boolean fromCache) {
                subject.onNext(new ToolsLoader.LoadResult());
                subject.onCompleted();
            }

            @Override
            public void onError() {
                subject.onError(new Exception("Couldn't load customization"));
            }
        });

        return subject;
    }

    /**
     * Safe to call before load, unlike the other getters, because it checks both the instance and
     * its data for null.
     */
    public static boolean isLoaded() {
        return mInstance != null && mInstance.mData != null;
    }

    /**
     * Records the new key as a side effect, so it returns true only once for each new key; later
     * calls with the same key return false.
     */
    private static boolean wasProgramKeyChanged(){
        boolean changed = false;
        String newKey = ServiceListProvider.instance().getLastProgramKey();
        if (!newKey.equals(mProgramKey)){
            mProgramKey = newKey;
            changed = true;
        }
        return changed;
    }

    /**
     * Missing keys give null, so callers of the string getters must handle null.
     */
    private static String getString(String id) {
        return instance().mData.optString(id, null);
    }

    /**
     * Missing or non-numeric values give 0.0.
     */
    private static double getDouble(String id) {
        return instance().mData.optDouble(id, 0d);
    }

    /**
     * Missing or non-numeric values give 0; several enum lookups rely on that meaning their first
     * constant.
     */
    private static int getInteger(String id) {
        return instance().mData.optInt(id, 0);
    }
    /**
     * optLong without a default gives 0 for a missing or non-numeric value.
     */
    private static long getLong(String id) {
        return instance().mData.optLong(id);
    }

    /**
     * The only accessor that checks isLoaded, so boolean settings read as false instead of failing
     * before data arrives.
     */
    private static boolean getBoolean(String id) {
        return isLoaded() && instance().mData.optBoolean(id, false);
    }

    /**
     * A missing key or a non-array value gives an empty list; each element is converted with
     * optString.
     */
    private static List<String> getStringList(String id) {
        List<String> result = new ArrayList<>();
        JSONArray listData = instance().mData.optJSONArray(id);
        if (listData != null) {
            for (int i = 0; i < listData.length(); i++) {
                result.add(listData.optString(i));
            }
        }
        return result;
    }

    //Геттеры в костюмизованном файле настроек
    public static String getPhoneMask() {
        return getString(PHONE_MASK);
    }

    public static String getPhoneHint() {
        return getString(PHONE_HINT);
    }

    public static double getMapLatitude() {
        return getDouble(MAP_LATITUDE);
    }

    public static double getMapLongitude() {
        return getDouble(MAP_LONGITUDE);
    }

    public static double getMapZoom() {
        return getDouble(MAP_ZOOM);
    }

    private static int getGeoCodingSourceIndex() {
        return getInteger(GEOCODING_SOURCE);
    }

    public static String getYandexSpravApiKey() {
        return getString(YANDEX_SEARCH_API_KEY);
    }

    public static String get2GisApiKey() {
        return getString(TWOGIS_SEARCH_API_KEY);
    }

    public static int get2GisRegionID() {
        return getInteger(TWOGIS_REGION_ID);
    }

    public static String getCustomMapSource(){
        return getString(CUSTOM_MAP_SOURCE);
    }

    public static double getYandexLatitudeOffset(){
        return getDouble(YANDEX_LATITUDE_OFFSET);
    }

    public static double getYandexLongitudeOffset(){
        return getDouble(YANDEX_LONGITUDE_OFFSET);
    }

    /**
     * Returns a boxed Boolean, although the underlying value is never null.
     */
    public static Boolean useCityForGeoCoding() {
        return getBoolean(USE_CITY_FOR_GEOCODING);
    }

    public static String getCurrencyFormat() {
        return getString(CURRENCY_FORMAT);
    }

    public static boolean isEstimateFinal() {
        return getBoolean(ESTIMATE_IS_FINAL);
    }

    public static int getMinCharsForSearch(){
        return getInteger(MIN_CHARS_FOR_SEARCH);
    }

    public static int getMaxSearchedItemsCount(){
        return getInteger(MAX_SEARCHED_ITEMS_COUNT);
    }

    /**
     * Reads the value as an integer, so any fractional part in the settings is dropped before
     * widening to double.
     */
    public static double getMinSearchingMeters(){
        return getInteger(MIN_SEARCHING_METERS);
    }

    public static double getMaxSearchingMeters(){
        return getInteger(MAX_SEARCHING_METERS);
    }

    public static boolean getAllowEmptyRequiredAddressesSetting(){
        return getBoolean(ALLOW_EMPTY_REQUIRED_ADDRESSES);
    }

    public static boolean getAllowUnrecognizedRequiredAddressesSetting(){
        return getBoolean(ALLOW_UNRECOGNIZED_REQUIRED_ADDRESSES);
    }

    public static boolean getAllowUnrecognizedOptionalAddressesSetting(){
        return getBoolean(ALLOW_UNRECOGNIZED_OPTIONAL_ADDRESSES);
    }

    /**
     * Unlike GeoCoding.getSource, an out-of-range index falls back to Yandex; a missing key reads
     * as 0, which is No, and so disables the map.
     */
    public static MapType getMapType() {
        int index = getInteger(MAP_TYPE);
        if (index >= MapType.values().length)
            index = MapType.Yandex.ordinal();
        return MapType.values()[index];
    }

    public static boolean isMapEnabled(){
        return getMapType() != MapType.No;
    }

    public static List<String> getPriorityCityList() {
        return getStringList(PRIORITY_CITY_LIST);
    }

    public static boolean needNotifySourceAddressNotRecognized() {
        return getBoolean(NOTIFY_SOURCE_ADDRESS_NOT_RECOGNIZED);
    }

    public static boolean canUseDestination() {
        return getBoolean(USE_DESTINATION);
    }

    public static boolean isDestinationRequired() {
        return getBoolean(DESTINATION_REQUIRED);
    }

    public static int getPreliminaryOrderDaysBeforeLimit() {
        return getInteger(PRELIMINARY_ORDER_DAYS_BEFORE_LIMIT);
    }

    public static boolean needUseCostEstimation() {
        return getBoolean(USE_COST_ESTIMATION);
    }

    public static boolean canUseApartment() {
        return getBoolean(USE_APARTMENT);
    }

    public static boolean canUseEntrance() {
        return getBoolean(USE_ENTRANCE);
    }

    public static boolean canUseOrderComment() {
        return getBoolean(USE_ORDER_COMMENT);
    }

    /**
     * True when at least one of apartment, entrance or comment input is enabled.
     */
    public static boolean canUseAddressDetails() {
        return canUseApartment() || canUseEntrance() || canUseOrderComment();
    }

    public static boolean canUsePreliminaryOrders() {
        return getBoolean(USE_PRELIMINARY_ORDERS);
    }

    public static boolean canUseStops() {
        return getBoolean(USE_STOPS);
    }

    /**
     * The CrewCache check runs last and, because of short-circuiting, only when every configured
     * wish feature is off.
     */
    public static boolean areAllOrderWishesHidden(Context context) {
        return !canUseStops() && !canUseDestination() && !canUseAddressDetails() && !canUsePreliminaryOrders() && !needUseCostEstimation() && CrewCache.instance(context).isAllHidden();
    }

    public static ServiceStatus getServiceStatus() {
        // The integer is used directly as an ordinal. A missing key reads as 0, which is OK; an
        // unknown status index counts as TemporarilyUnavailable.
        int index = getInteger(SERVICE_STATUS);
        if (index >= ServiceStatus.values().length)
            return ServiceStatus.TemporarilyUnavailable;
        return ServiceStatus.values()[index];
    }

    public static int getRequiredAppVersion() {
        return getInteger(REQUIRED_APP_VERSION);
    }

    public static boolean canSelectCrew() {
        return getBoolean(CAN_SELECT_CREW);
    }

    public static int getPriorToCurrentBeforeMinutes(){
        return getInteger(PRIOR_TO_CURRENT_BEFORE_MINUTES);
    }

    public static boolean needShowUseBonusHint() {
        return getBoolean(NEED_SHOW_USE_BONUS_HINT);
    }

    /**
     * Needs the setting itself and at least one address detail field; without any fields the
     * screen is never requested.
     */
    public static boolean needShowAddressClarificationScreen() {
        return getBoolean(SHOW_ADDRESS_CLARIFICATION_SCREEN) && canUseAddressDetails();
    }

    public static String getFloatFormat() {
        return getString(FLOAT_FORMAT);
    }

    public static String getCardPaymentService(){
        return getString(PAYMENT_SERVICE);
    }

    public static double getCommissionPercent(){
        return getDouble(PAYMENT_COMMISSION_PERCENT);
    }

    public static String getCurrencyString() {
        return getString(PAYMENT_CURRENCY);
    }

    /**
     * Currency.getInstance expects an ISO 4217 code and throws for an unknown or missing value,
     * unlike getCurrencyString, which returns the raw string or null.
     */
    public static Currency getCurrency(){
        return Currency.getInstance(getString(PAYMENT_CURRENCY));
    }

    public static boolean isCardPaymentRequiresConfirmation (){
        return getBoolean(PAYMENT_CARD_REQUIRES_CONFIRMATION);
    }

    public static String getRegisterCardType(){
        return getString(PAYMENT_REGISTER_CARD_TYPE);
    }

    public static int getCardLimit(){
        return getInteger(PAYMENT_CARD_LIMIT);
    }

    public static boolean isUsingAgreement(){
        return getBoolean(PAYMENT_USE_AGREEMENT);
    }

    public static String getAgreementName(){
        return getString(PAYMENT_AGREEMENT_NAME);
    }

    public static boolean useReferralSystem() {
        return getBoolean(USE_REFERRAL_SYSTEM);
    }

    public static double referrerBonusSum() {
        return getDouble(REFERRER_BONUS_SUM);
    }

    public static double referralBonusSum() {
        return getDouble(REFERRAL_BONUS_SUM);
    }

    public static boolean filterAddressesBySelectedCity() { return getBoolean(FILTER_ADDRESSES_BY_SELECTED_CITY); }

    public static String getReferralCodeFormat() { return getString(REFERRAL_CODE_FORMAT); }
    /**
     * Replaces every occurrence of both placeholders. For example, "Code %code gives %bonus" with
     * code AB12 becomes "Code AB12 gives " followed by the referral bonus formatted by
     * StringUtils.
     */
    public static String getReferralCodeFormatInterpolated(String code) {
        String formatted = getReferralCodeFormat().replace("%code", code);
        formatted = formatted.replace("%bonus", StringUtils.formatBonusForPromoCode(referralBonusSum()));
        return formatted;
    }

    /**
     * Interval in orders between referral code notices, clamped to 0..1000; a missing key gives 0.
     */
    public static long noticeReferralCodeOfOrder() {
        long ordersInterval = getLong(NOTICE_REFERRAL_CODE_OF_ORDER);
        return checkBoundsAndConvert(ordersInterval);
    }

    /**
     * Interval in days between referral code notices, clamped in the same way.
     */
    public static long noticeReferralCodeOfDay() {
        long daysInterval = getLong(NOTICE_REFERRAL_CODE_OF_DAY);
        return checkBoundsAndConvert(daysInterval);
    }

    /**
     * Interval in days between notices after a share, clamped in the same way.
     */
    public static long noticeReferralCodeAfterShareOfDay() {
        long sharingTimesInterval = getLong(NOTICE_REFERRAL_CODE_AFTER_SHARE_OF_DAY);
        return checkBoundsAndConvert(sharingTimesInterval);
    }

    /**
     * Clamps to the promo bounds: -5 becomes 0, 2000 becomes 1000, and 30 stays 30.
     */
    private static long checkBoundsAndConvert(long interval){
        if (interval < getMinSharingPromoInterval()){
            interval = getMinSharingPromoInterval();
        }
        if (interval > getMaxSharingPromoInterval()){
            interval = getMaxSharingPromoInterval();
        }
        return interval;
    }

    public static long getMinSharingPromoInterval(){ return SHARING_PROMO_OPERATION_DAY_MIN; }
    public static long getMaxSharingPromoInterval(){ return SHARING_PROMO_OPERATION_DAY_MAX; }

    public static boolean geoCodeDirectToTM () {
        return getBoolean(GEOCODE_DIRECT_TO_TM);
    }

    public static String getTmAddress() {
        return getString(TM_ADDRESS);
    }

    /**
     * Fixed at thirty seconds, independent of the loaded settings and of whether any data is
     * loaded.
     */
    public static long getCrewUpdateDelay() {
        return CREW_UPDATE_DELAY;
    }
}
