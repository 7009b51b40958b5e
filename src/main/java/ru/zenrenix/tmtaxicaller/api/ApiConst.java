/*
 * Names every key, code and fixed value shared with the taxi server API: integer error codes,
 * query parameter names, JSON field and object names, order state strings and lists of geocoder
 * kinds and precisions. All members are public static final, and some keys are built from other
 * constants, so changing one constant can change several wire names at once.
 */
package ru.zenrenix.tmtaxicaller.api;

public class ApiConst {

    // errors
    public final static int NETWORK_ERROR = -1;
    /**
     * Server error codes, compared against the integer "code" field of a response, where 0 means
     * success. NETWORK_ERROR is the only negative value, so it cannot clash with a server code;
     * the promo code service also uses it for a non-200 reply or a failed parse.
     */
    public final static int AUTH_ERROR = 100;
    public final static int INVALID_PHONE_NUMBER = 101;
    public final static int INVALID_AUTH_CODE = 102;
    public final static int TOO_OLD_AUTH_CODE = 103;
    public final static int ORDER_NOT_FOUND = 104;
    public final static int CREW_NOT_FOUND = 106;
    public final static int CLIENT_INFO_NOT_FOUND = 110;
    public final static int CREW_IS_BUSY = 112;
    public final static int ORDER_IS_ALREADY_ASSIGNED = 113;
    public final static int CREW_CANNOT_BE_ASSIGNED_FOR_PRELIMINARY_ORDER = 114;

    // requests params
    public final static String PHONE_PARAM = "phone";
    /**
     * Same text as CODE_FIELD, but used as a query parameter name, not a response key.
     */
    public final static String CODE_PARAM = "code";
    public final static String USER_NAME_PARAM = "name";
    public final static String REFERRAL_CODE_PARAM = "referral_code";
    public final static String ORDER_ID_PARAM = "order_id";
    public final static String COMMENT_PARAM = "comment";
    public final static String CREW_GROUP_PARAM = "crew_group";
    /**
     * Used with String.format when building query strings; the value becomes the parameter name.
     */
    public final static String RATING_PARAM = "rating";

    // fields names
    public final static String FROM_ADDRESS_FIELD = "source";
    /**
     * The order time fields come in pairs: this flag says the order is for now, and
     * ORDER_TIME_FIELD holds the time in DATE_TIME_FORMAT.
     */
    public final static String ORDER_TIME_IS_NOW_FIELD = "source_time_is_now";
    public final static String ORDER_TIME_FIELD = "source_time";
    public final static String IS_ORDER_PRELIMINARY_FIELD = "is_prior";
    public final static String USE_CASHLESS_BY_DEFAULT_FIELD = "use_cashless";
    public final static String USE_BONUS_FIELD = "can_use_bonus";
    public final static String CLIENT_USE_BONUS_FIELD = "client_use_bonus";
    public final static String CLIENT_USE_CASHLESS_FIELD = "cashless";
    public final static String CLIENT_USE_CARD_FIELD = "client_use_bank_card";
    public final static String TAX_FIELD = "sum";
    public final static String TRIP_TIME_FIELD = "trip_time";
    public final static String TRIP_DISRANCE_FIELD = "trip_distance";
    public final static String CASH_TAX_FIELD = "cash_sum";
    public final static String CASHLESS_TAX_FIELD = "cashless_sum";
    /**
     * Alias: resolves to the same key "cashless" as CLIENT_USE_CASHLESS_FIELD, so both names read
     * and write one JSON field.
     */
    public final static String USE_MAX_CASHLESS_TAX_FIELD = CLIENT_USE_CASHLESS_FIELD;
    /**
     * Alias of CLIENT_USE_BONUS_FIELD; both resolve to "client_use_bonus".
     */
    public final static String USE_MAX_BONUS_TAX_FIELD = CLIENT_USE_BONUS_FIELD;
    public final static String BONUS_TAX_FIELD = "bonus_sum";
    public final static String BANK_CARD_TAX_FIELD = "bank_card_sum";
    public final static String CASHLESS_VALUE_FIELD = "balance";
    public final static String BONUS_VALUE_FIELD = "bonus_balance";
    public final static String MINIMAL_BONUS_VALUE_FOR_START_FIELD = "min_balance_for_use_bonus";
    /**
     * Built by prefixing, so the key is "use_min_balance_for_use_bonus"; the flag key changes if
     * the limit key is renamed.
     */
    public final static String USE_MINIMAL_BONUS_VALUE_FOR_START_FIELD = "use_" + MINIMAL_BONUS_VALUE_FOR_START_FIELD;
    public final static String MINIMAL_CASHLESS_VALUE_FOR_START_FIELD = "min_balance_for_use_cashless";
    /**
     * Resolves to "use_min_balance_for_use_cashless".
     */
    public final static String USE_MINIMAL_CASHLESS_VALUE_FOR_START_FIELD = "use_" + MINIMAL_CASHLESS_VALUE_FOR_START_FIELD;
    public final static String MAXIMUM_BONUS_VALUE_FOR_ORDER_FIELD = "max_bonus_sum";
    /**
     * Resolves to "use_max_bonus_sum".
     */
    public final static String USE_MAXIMUM_BONUS_VALUE_FOR_ORDER_FIELD = "use_" + MAXIMUM_BONUS_VALUE_FOR_ORDER_FIELD;
    public final static String MINIMAL_CASHLESS_VALUE_FIELD = "min_balance";
    /**
     * Resolves to "use_min_balance".
     */
    public final static String USE_MINIMAL_CASHLESS_VALUE_FIELD = "use_" + MINIMAL_CASHLESS_VALUE_FIELD;
    public final static String ORDER_STATISTICS_OBJECT = "bill";
    public final static String REFERRAL_CODE_FIELD = "referral_code";
    public final static String INVITE_REFERRAL_CODE_FIELD = "invite_referral_code";
    public final static String INVITE_REFERRAL_CODE_USED_FIELD = "invite_referral_code_used";
    /**
     * Integer result code in every response envelope; 0 is success and any other value is an error
     * code like those above.
     */
    public final static String CODE_FIELD = "code";
    /**
     * Date pattern with no separators: a four-digit year then two-digit month, day, 24-hour hour,
     * minute and second, 14 digits in all.
     */
    public final static String DATE_TIME_FORMAT = "yyyyMMddHHmmss";
    public final static String IS_DISTANCE_TO_CREW_IN_STRAIGHT_FIELD = "is_straight_distance";
    public final static String DISTANCE_TO_CREW_FIELD = "distance";
    public final static String DRIVER_NAME_FIELD = "driver_name";
    public final static String DRIVER_PHONE_FIELD = "driver_phone";
    public final static String CAR_COLOR_FIELD = "car_color";
    public final static String CAR_MARK_FIELD = "car_mark";
    public final static String CAR_MODEL_FIELD = "car_model";
    public final static String CAR_NUMBER_FIELD = "car_number";
    public final static String CREW_ID_FIELD = "crew_id";
    public final static String CREW_INFO_OBJECT = "crew_info";
    public final static String SERVER_TIME_FIELD = "server_time";
    public final static String ORDER_ID_FIELD = "order_id";
    public final static String ORDER_STATE_FIELD = "state";
    public final static String ORDER_ABORT_REASON_FIELD = "abort_reason";
    public final static String COST_FIELD = "cost";
    public final static String CREATE_TIME_FIELD = "create_time";
    /**
     * Alias: the response field and the request parameter share the key "crew_group".
     */
    public final static String CREW_GROUP_FIELD = CREW_GROUP_PARAM;
    public final static String DESCRIPTION_FIELD = "descr";
    public final static String SITE_FIELD = "url";
    public final static String RATES_FIELD = "tariffs";
    public final static String ADDRESSES_ARRAY = "addresses";
    public final static String ADDRESS_KIND_FIELD = "kind";
    public final static String ADDRESS_FIELD = "address";
    public final static String ADDRESS_POINT_FIELD = "point";
    /**
     * Same text as ADDRESS_POINT_FIELD, but this is a value of the "kind" field, while that one is
     * a key holding coordinates.
     */
    public final static String ADDRESS_KIND_POI = "point";
    public final static String ADDRESS_CITY_FIELD = "city";
    public final static String ADDRESS_STREET_FIELD = "street";
    public final static String ADDRESS_HOUSE_FIELD = "house";
    public final static String REQUIREMENTS_ARRAY = "requirements";
    public final static String CREW_PROPS_ARRAY = "crew_props";
    public final static String CREW_GROUPS_ARRAY = "crew_groups";
    /**
     * Response envelope: the payload sits under "data", next to the integer "code".
     */
    public final static String DATA_OBJECT = "data";
    public final static String SUCCESS_FIELD = "success";
    public final static String NEWS_ARRAY = "news";
    public final static String ID_FIELD = "id";
    public final static String AUTH_TOKEN_FIELD = "auth_token";
    public final static String EMAIL_FIELD = "email";
    public final static String NAME_FIELD = "name";
    public final static String PHONE_FIELD = "phone";
    public final static String CREWS_INFO_ARRAY = "crews_info";
    public final static String ICONS_PATH_FIELD = "icons_path";
    public final static String LATITUDE_FIELD = "lat";
    public final static String LONGITUDE_FIELD = "lon";
    public final static String DISTANCE_FIELD = "radius";
    public final static String BODY_FIELD = "body";
    public final static String HEADER_FIELD = "header";
    /**
     * Timestamp keys of cached reference data (requirements, options, crew groups, taxi info),
     * sent and stored per data set.
     */
    public final static String REQUEST_TIMESTAMP = "timestamp";
    public final static String REQUIREMENTS_TIMESTAMP = "requirements_timestamp";
    public final static String OPTIONS_TIMESTAMP = "options_timestamp";
    public final static String CREW_GROUPS_TIMESTAMP = "crew_groups_timestamp";
    public final static String TAXI_INFO_TIMESTAMP = "taxi_info_timestamp";
    public final static String VERSION_FIELD = "version";
    public final static String ORDERS_ARRAY = "orders";

    // orders states
    public final static String NEW_ORDER_STATE = "new";
    /**
     * Order state strings as returned in ORDER_STATE_FIELD, listed roughly in lifecycle order from
     * "new" to the terminal "finished" and "aborted".
     */
    public final static String DRIVER_REFUSED_ORDER_STATE = "driver_refused";
    public final static String NEW_STARTED_ORDER_STATE = "new_started";
    public final static String WAITING_FOR_DRIVER_CONFIRMATION_ORDER_STATE = "waiting_confirm";
    public final static String CREW_ASSIGNED_ORDER_STATE = "crew_assigned";
    public final static String CREW_AT_PLACE_ORDER_STATE = "crew_at_place";
    public final static String CLIENT_INSIDE_ORDER_STATE = "client_inside";
    public final static String CALC_COMPLETED_ORDER_STATE = "calc_completed";
    public final static String FINISHED_ORDER_STATE = "finished";
    public final static String ABORTED_ORDER_STATE = "aborted";

    /**
     * Geocoder results are accepted only with one of these precisions and kinds; the kinds in
     * DISABLED_FOR_CITY_YANDEX_GEO_KINDS describe areas too broad for a pickup address.
     */
    public final static String[] ALLOWED_YANDEX_GEO_PRECISIONS = new String[] {"street", "exact", "other"};
    public final static String[] ALLOWED_YANDEX_GEO_KINDS = new String[] {"house", "street", "metro",
            "railway", "vegetation", "airport"};
    public final static String[] DISABLED_FOR_CITY_YANDEX_GEO_KINDS = new String[] {"locality", "area",
            "province", "country"};

}
