/*
 * Sends the taxi app's analytics events to the YandexMetrica SDK through one shared object. Each
 * public static method passes its call to a single inner instance, created on first use. That
 * instance builds an event name plus an attribute map and attaches the current city and VTM values
 * to every event. Call order matters: activate must succeed before anything is reported, and city
 * or VTM values set before activation are dropped. Until then every event call does nothing and
 * throws nothing.
 */
package ru.zenrenix.tmtaxicaller.wrap;

import android.content.Context;

import com.yandex.metrica.YandexMetrica;

import java.util.HashMap;
import java.util.Map;

import ru.zenrenix.tmtaxicaller.TaxiCallerApplication;

/**
 * Callers use only the static methods; the class holds no state of its own apart from the shared
 * inner instance.
 */
public class YandexMetricaWrapper {
    /**
     * The single inner instance. It is null until the first call to any static method, and after
     * that the same object serves every call for the life of the process.
     */
    private static YandexMetricaWrapperInternal mInstance = null;

    /**
     * Attribute keys attached to events. The strings are what the analytics backend receives, so
     * renaming a value splits the data recorded under the old key from the new one.
     */
    private static final String SOURCE_TYPE_PARAM = "type";
    private static final String OBTAINED_FROM_PARAM = "obtained_from";
    private static final String IS_TIME_NOW_PARAM = "is_time_now";
    private static final String ADDRESSES_COUNT_PARAM = "addresses_count";
    private static final String REQUIREMENTS_COUNT_PARAM = "requirements_count";
    private static final String IS_CREW_GROUP_SET_PARAM = "is_crew_group_setted";
    private static final String IS_COMMENT_SET_PARAM = "is_comment_setted";
    private static final String IS_REFERRAL_CODE_SET_PARAM = "is_referral_code_setted";
    private static final String ORDER_STATE_PARAM = "order_state";
    private static final String CITY_PARAM = "city";
    private static final String VTM_PARAM = "VTM";
    private static final String USE_BONUS_PARAM = "client_use_bonus";
    private static final String CASHLESS_PARAM = "cashless";
    private static final String CASH_SUM_PARAM = "cash_sum";
    private static final String CASHLESS_SUM_PARAM = "cashless_sum";
    private static final String BONUS_SUM_PARAM = "bonus_sum";
    private static final String BANK_CARD_SUM_PARAM = "bank_card_sum";
    private static final String STAR_COUNT_PARAM = "star_count";

    /**
     * Event names as reported to the SDK. As with the attribute keys, these literal strings are
     * what gets recorded, not the constant names.
     */
    private static final String APP_START_EVENT = "App_Start";
    private static final String ADDRESS_SOURCE_EVENT = "Address_Source";
    private static final String ADDRESS_DESTINATION_EVENT = "Address_Destination";
    private static final String ORDER_DETAILS_TIME_CHANGED_EVENT = "OrderDetails_Time_Changed";
    private static final String ORDER_DETAILS_REQUIREMENTS_CHANGED_EVENT = "OrderDetails_Requirements_Changed";
    private static final String ORDER_DETAILS_STOPS_CHANGED_EVENT = "OrderDetails_Stops_Changed";
    private static final String ORDER_DETAILS_PAYMENT_METHOD_CHANGED_EVENT = "OrderDetails_Payment_Method_Changed";
    private static final String ORDER_PROCESSING_ORDER_CANCELLED_EVENT = "OrderProcessing_Order_Canceled";
    private static final String ORDER_PROCESSING_ORDER_ABORTED_EVENT = "OrderProcessing_Order_Aborted";
    private static final String ORDER_PROCESSING_ORDER_STATE_CHANGED_EVENT = "OrderProcessing_State_Changed";
    private static final String PAYMENT_DISTRIBUTE_SHOW_EVENT = "Payment_Distribute_Show";
    private static final String PAYMENT_PAY_TAPPED_EVENT = "Payment_Method";
    private static final String ORDER__FINISH_ORDER_STARRED_EVENT = "OrderFinish_Order_Starred";
    private static final String MENU_CREATE_ORDER_OPEN_EVENT = "Menu_CreateOrder_Open";
    private static final String MENU_CURRENT_ORDER_OPEN_EVENT = "Menu_CurrentOrder_Open";
    private static final String MENU_EXISTING_ORDERS_OPEN_EVENT = "Menu_ExistingOrders_Open";
    private static final String MENU_HISTORY_OPEN_EVENT = "Menu_History_Open";
    private static final String MENU_ABOUT_COMPANY_OPEN_EVENT = "Menu_AboutCompany_Open";
    private static final String MENU_BALANCE_INFO_OPEN_EVENT = "Menu_BalanceInfo_Open";
    private static final String MENU_TARIFFS_OPEN_EVENT = "Menu_Tariffs_Open";
    private static final String MENU_NEWS_OPEN_EVENT = "Menu_News_Open";
    private static final String MENU_CITY_VTM_SELECTION_OPEN_EVENT = "Menu_CityVTMSelection_Open";
    private static final String MENU_LANGUAGE_SELECTION_OPEN_EVENT = "Menu_LanguageSelection_Open";
    private static final String CREW_SELECTION_CREW_SELECT_EVENT = "CrewSelection_Crew_Select";
    private static final String CREW_SELECTION_CREW_AUTOSELECT_EVENT = "CrewSelection_Crew_Autoselect";
    private static final String ORDER_CREATE_EVENT = "Order_Create";
    private static final String ADDRESS_SEARCH_OPEN_MAP_EVENT = "AddressSearch_Map_Open";
    private static final String MENU_PAYMENT_METHODS_OPEN = "Menu_Payment_Methods_Open";
    private static final String PAYMENT_METHOD_SHOW_FROM_BILL_EVENT = "Payment_Method_Show";
    private static final String MENU_MY_REFERRAL_CODE_OPEN = "Menu_My_Referral_Code_Open";
    private static final String MY_REFERRAL_CODE_SHOW = "My_Referral_Code_Show";
    private static final String MENU_INPUT_REFERRAL_CODE_OPEN = "Menu_Input_Referral_Code_Open";
    private static final String SHARE_REFERRAL_CODE = "Share_Referral_Code";

    /**
     * Creates the instance on first use. The null check is repeated inside the class lock so that
     * two threads racing on the first call do not each build their own instance.
     */
    private static YandexMetricaWrapperInternal getInstance() {
        if (mInstance == null) {
            synchronized (YandexMetricaWrapper.class) {
                if (mInstance == null) {
                    mInstance = new YandexMetricaWrapperInternal();
                }
            }
        }

        return mInstance;
    }

    private static YandexMetricaWrapperInternal getInstance(Context applicationContext) {
        YandexMetricaWrapperInternal instance = getInstance();
        instance.setApplicationContext(applicationContext);

        return instance;
    }

    /**
     * Passes the application context rather than the given context, so an Activity context is not
     * kept alive by the singleton. That application context is later cast to
     * TaxiCallerApplication.
     */
    public static void activate(Context context, String apiKey) {
        getInstance().activate(context.getApplicationContext(), apiKey);
    }

    public static void startEvent() {
        getInstance().startEvent();
    }

    /**
     * These fixed-state variants pass a literal order_state value; orderCancelEvent below sends
     * whatever string the caller gives.
     */
    public static void orderCancelledEventNew() {
        getInstance().orderCancelledEvent("new");
    }

    public static void orderCancelledEventCrewAssigned() {
        getInstance().orderCancelledEvent("crew_assigned");
    }

    public static void orderCancelledEventCrewAtPlace() {
        getInstance().orderCancelledEvent("crew_at_place");
    }

    public static void orderCancelledEventClientInside() {
        getInstance().orderCancelledEvent("client_inside");
    }

    public static void orderCancelledEventFinished() {
        getInstance().orderCancelledEvent("finished");
    }

    public static void orderCancelledEventAborted() {
        getInstance().orderCancelledEvent("aborted");
    }

    public static void orderCancelledEventCalcCompleted() {
        getInstance().orderCancelledEvent("calc_completed");
    }

    public static void orderCancelledEventWaitingConfirm() {
        getInstance().orderCancelledEvent("waiting_confirm");
    }

    public static void orderCancelledEventDriverRefused() {
        getInstance().orderCancelledEvent("driver_refused");
    }

    /**
     * Ignored unless activation has already succeeded, so the app must call this after activate
     * for the city to appear on events.
     */
    public static void setCurrentCity(String city) {
        getInstance().setCurrentCity(city);
    }

    public static void setCurrentVTM(String vtm) {
        getInstance().setCurrentVTMName(vtm);
    }

    /**
     * isFromMap is recorded as obtained_from "map" when true and "search" when false; sourceType
     * is recorded as given.
     */
    public static void selectAddressSourceEvent(String sourceType, boolean isFromMap) {
        getInstance().selectAddressSourceEvent(sourceType, isFromMap);
    }

    public static void selectAddressDestinationEvent(String sourceType, boolean isFromMap) {
        getInstance().selectAddressDestinationEvent(sourceType, isFromMap);
    }

    /**
     * The two counts are sent as Integer values and the flags as Boolean values, one attribute
     * each, all under the Order_Create event.
     */
    public static void orderCreateEvent(boolean isTimeNow, int addressesCount, int requirementsCount, boolean isCrewGroupSet, boolean isCommentSet, boolean isReferralCodeSet) {
        getInstance().orderCreateEvent(isTimeNow, addressesCount, requirementsCount, isCrewGroupSet, isCommentSet, isReferralCodeSet);
    }

    public static void orderDetailsTimeChangedEvent() {
        getInstance().orderDetailsTimeChangedEvent();
    }

    public static void orderDetailsRequirementsChangedEvent() {
        getInstance().orderDetailsRequirementsChangedEvent();
    }

    public static void orderDetailsStopsChangedEvent() {
        getInstance().orderDetailsStopsChangedEvent();
    }

    public static void orderDetailsPaymentMethodChangedEvent() {
        getInstance().orderDetailsPaymentMethodChangedEvent();
    }

    public static void crewSelectionEvent() {
        getInstance().crewSelectionEvent();
    }

    public static void crewAutoselectionEvent() {
        getInstance().crewAutoselectEvent();
    }

    /**
     * Same Order_Canceled event as the fixed-state methods above, but the caller supplies the
     * order_state value freely.
     */
    public static void orderCancelEvent(String orderState) {
        getInstance().orderCancelledEvent(orderState);
    }

    public static void orderAbortedEvent() {
        getInstance().orderAbortedEvent();
    }

    public static void orderStateChangedEvent(String orderState) {
        getInstance().orderStateChangedEvent(orderState);
    }

    public static void paymentDistributionShowEvent() {
        getInstance().paymentDistributionShownEvent();
    }

    /**
     * Sums are sent as Double values without rounding or validation, so negative or NaN amounts
     * reach the SDK unchanged.
     */
    public static void paymentPayTappedEvent(boolean cashless, boolean useBonus, double cashSum, double cashlessSum, double bonusSum, double bankCardSum) {
        getInstance().payTappedEvent(cashless, useBonus, cashSum, cashlessSum, bonusSum, bankCardSum);
    }

    /**
     * starCount is sent as an Integer with no range check.
     */
    public static void orderStarredEvent(int starCount) {
        getInstance().orderStarredEvent(starCount);
    }

    public static void menuCreateOrderOpenEvent() {
        getInstance().menuCreateOrderEvent();
    }

    public static void menuCurrentOrderOpenEvent() {
        getInstance().menuCurrentOrderEvent();
    }

    public static void menuExistingOrdersOpenEvent() {
        getInstance().menuExistingOrdersEvent();
    }

    public static void menuHistoryOpenEvent() {
        getInstance().menuHistoryEvent();
    }

    public static void menuAboutCompanyOpenEvent() {
        getInstance().menuAboutCompanyEvent();
    }

    public static void menuBalanceInfoOpenEvent() {
        getInstance().menuBalanceInfoEvent();
    }

    public static void menuTariffsOpenEvent() {
        getInstance().menuTariffsEvent();
    }

    public static void menuNewsOpenEvent() {
        getInstance().menuNewsEvent();
    }

    public static void menuPaymentMethodsOpenEvent() {
        getInstance().menuPaymentMethodsOpenEvent();
    }

    public static void menuCityVtmSelectionOpenEvent() {
        getInstance().menuCityVTMSelectionEvent();
    }

    public static void menuLanguageSelectionOpenEvent() {
        getInstance().menuLanguageSelectionEvent();
    }

    public static void menuMyReferralCodeOpenEvent() {
        getInstance().menuMyReferralCodeOpenEvent();
    }

    public static void menuInputReferralCodeOpenEvent() {
        getInstance().menuInputReferralCodeOpenEvent();
    }

    public static void addressSearchOpenFromMapEvent() {
        getInstance().addressSearchOpenFromMapEvent();
    }

    public static void paymentMethodShowFromBillEvent() {
        getInstance().paymentMethodShowFromBillEvent();
    }

    public static void myReferralCodeShowEvent() {
        getInstance().myReferralCodeShowEvent();
    }

    public static void shareReferralCodeEvent() {
        getInstance().shareReferralCodeEvent();
    }

    /**
     * Holds activation state and the shared default attributes. Every event goes through one of
     * the two reportEvent overloads, which do nothing while isActivated is false.
     */
    private static class YandexMetricaWrapperInternal {
        private String mApiKey;
        private Context mApplicationContext;
        /**
         * Becomes true only at the very end of a successful activate. Every report and every city
         * or VTM update checks this flag.
         */
        private boolean isActivated = false;
        /**
         * Null until activate runs. It always holds the city and VTM keys, and their values may be
         * null. Each reportEvent call either sends this map or merges it into the event's own map.
         */
        private Map<String, Object> defaultAttributes;

        /**
         * Cached so that a later activate can rebuild the default map with the last city and VTM
         * set while activated.
         */
        private String currentCity;
        private String currentVTMName;

        private void setApplicationContext(Context applicationContext) {
            mApplicationContext = applicationContext;
        }

        private Context getApplicationContext() {
            return mApplicationContext;
        }

        private String getApiKey() {
            return mApiKey;
        }

        private void setApiKey(String apiKey) {
            mApiKey = apiKey;
        }

        /**
         * Updates both the cached value and the live default map, so the next event carries the
         * new city. While not activated the value is not stored at all.
         */
        public void setCurrentCity(String city) {
            if (isActivated) {
                currentCity = city;
                defaultAttributes.put(CITY_PARAM, currentCity);
            }
        }

        public void setCurrentVTMName(String vtmName) {
            if (isActivated) {
                currentVTMName = vtmName;
                defaultAttributes.put(VTM_PARAM, currentVTMName);
            }
        }

        /**
         * May be called again; each call replaces the context, key and default map. If a repeat
         * activation fails, isActivated turns false and events stop until a later activation
         * succeeds.
         */
        public void activate(Context applicationContext, String apiKey) {
            setApplicationContext(applicationContext);
            setApiKey(apiKey);

            // Seeded from the cached fields. On a first activation both are still null, because
            // the setters refuse to store anything before activation.
            defaultAttributes = new HashMap<>();
            defaultAttributes.put(CITY_PARAM, currentCity);
            defaultAttributes.put(VTM_PARAM, currentVTMName);

            // Only IllegalArgumentException is caught here; any other exception from the SDK
            // propagates to the caller of activate, and isActivated keeps its previous value.
            try {
                YandexMetrica.activate(getApplicationContext(), getApiKey());
            }
            catch (IllegalArgumentException e) {
                // On a rejected key or context, reporting is switched off and auto-tracking is not
                // enabled.
                isActivated = false;
                return;
            }

            // The application context must be the TaxiCallerApplication instance, or this cast
            // throws ClassCastException after the SDK has already been activated. In that case
            // isActivated stays unchanged.
            YandexMetrica.enableActivityAutoTracking((TaxiCallerApplication)getApplicationContext());

            // Set last, so no event is reported with partially set-up state.
            isActivated = true;
        }

        /**
         * Sends the shared default map itself as the event's attributes. An event such as
         * Menu_News_Open therefore carries only the city and VTM values.
         */
        private void reportEvent(String event) {
            if (isActivated) {
                YandexMetrica.reportEvent(event, defaultAttributes);
            }
        }

        /**
         * The caller's map gets the defaults added in place before sending. Every caller here
         * passes a fresh HashMap, so nothing shared is changed.
         */
        private void reportEvent(String event, Map<String, Object> params) {
            if (isActivated) {
                // Defaults are merged after the event's own keys, so a city or VTM key in params
                // would be overwritten. For example, orderStarredEvent(5) after
                // setCurrentCity("Kazan") sends {star_count=5, city=Kazan, VTM=null} when no VTM
                // was set.
                params.putAll(defaultAttributes);
                YandexMetrica.reportEvent(event, params);
            }
        }

        public void startEvent() {
            reportEvent(APP_START_EVENT);
        }

        /**
         * Builds only the two attributes here. City and VTM are added later in reportEvent, and
         * the map is still built when reporting is off.
         */
        private void selectAddressSourceEvent(String sourceType, boolean isFromMap) {
            Map<String, Object> attributes = new HashMap<>();
            attributes.put(OBTAINED_FROM_PARAM, isFromMap ? "map" : "search");
            attributes.put(SOURCE_TYPE_PARAM, sourceType);

            reportEvent(ADDRESS_SOURCE_EVENT, attributes);
        }

        /**
         * Same attributes as the source event, reported under Address_Destination instead.
         */
        private void selectAddressDestinationEvent(String sourceType, boolean isFromMap) {
            Map<String, Object> attributes = new HashMap<>();
            attributes.put(OBTAINED_FROM_PARAM, isFromMap ? "map" : "search");
            attributes.put(SOURCE_TYPE_PARAM, sourceType);

            reportEvent(ADDRESS_DESTINATION_EVENT, attributes);
        }

        public void orderDetailsTimeChangedEvent() {
            reportEvent(ORDER_DETAILS_TIME_CHANGED_EVENT);
        }

        public void orderDetailsRequirementsChangedEvent() {
            reportEvent(ORDER_DETAILS_REQUIREMENTS_CHANGED_EVENT);
        }

        public void orderDetailsStopsChangedEvent() {
            reportEvent(ORDER_DETAILS_STOPS_CHANGED_EVENT);
        }

        public void orderDetailsPaymentMethodChangedEvent() {
            reportEvent(ORDER_DETAILS_PAYMENT_METHOD_CHANGED_EVENT);
        }

        public void crewSelectionEvent() {
            reportEvent(CREW_SELECTION_CREW_SELECT_EVENT);
        }

        public void crewAutoselectEvent() {
            reportEvent(CREW_SELECTION_CREW_AUTOSELECT_EVENT);
        }

        /**
         * Shared by all the cancellation variants in the outer class; only the order_state value
         * differs between them.
         */
        public void orderCancelledEvent(String orderState) {
            Map<String, Object> attributes = new HashMap<>();
            attributes.put(ORDER_STATE_PARAM, orderState);

            reportEvent(ORDER_PROCESSING_ORDER_CANCELLED_EVENT, attributes);
        }

        public void orderAbortedEvent() {
            reportEvent(ORDER_PROCESSING_ORDER_ABORTED_EVENT);
        }

        /**
         * Uses the same order_state key as cancellation but a different event name, so state
         * changes and cancellations are counted apart.
         */
        public void orderStateChangedEvent(String orderState) {
            Map<String, Object> attributes = new HashMap<>();
            attributes.put(ORDER_STATE_PARAM, orderState);

            reportEvent(ORDER_PROCESSING_ORDER_STATE_CHANGED_EVENT, attributes);
        }

        public void paymentDistributionShownEvent() {
            reportEvent(PAYMENT_DISTRIBUTE_SHOW_EVENT);
        }

        /**
         * Six attributes plus the two defaults gives eight attributes on a Payment_Method event.
         */
        public void payTappedEvent(boolean cashless, boolean useBonus, double cashSum, double cashlessSum, double bonusSum, double bankCardSum) {
            Map<String, Object> attributes = new HashMap<>();
            attributes.put(CASHLESS_PARAM, cashless);
            attributes.put(USE_BONUS_PARAM, useBonus);
            attributes.put(CASH_SUM_PARAM, cashSum);
            attributes.put(CASHLESS_SUM_PARAM, cashlessSum);
            attributes.put(BONUS_SUM_PARAM, bonusSum);
            attributes.put(BANK_CARD_SUM_PARAM, bankCardSum);

            reportEvent(PAYMENT_PAY_TAPPED_EVENT, attributes);
        }

        /**
         * Reported under the OrderFinish_Order_Starred event name.
         */
        public void orderStarredEvent(int starCount) {
            Map<String, Object> attributes = new HashMap<>();
            attributes.put(STAR_COUNT_PARAM, starCount);

            reportEvent(ORDER__FINISH_ORDER_STARRED_EVENT, attributes);
        }

        /**
         * The menu-open methods take no arguments, so each of those events carries only the
         * default city and VTM attributes.
         */
        public void menuCreateOrderEvent() {
            reportEvent(MENU_CREATE_ORDER_OPEN_EVENT);
        }

        public void menuCurrentOrderEvent() {
            reportEvent(MENU_CURRENT_ORDER_OPEN_EVENT);
        }

        public void menuExistingOrdersEvent() {
            reportEvent(MENU_EXISTING_ORDERS_OPEN_EVENT);
        }

        public void menuHistoryEvent() {
            reportEvent(MENU_HISTORY_OPEN_EVENT);
        }

        public void menuAboutCompanyEvent() {
            reportEvent(MENU_ABOUT_COMPANY_OPEN_EVENT);
        }

        public void menuBalanceInfoEvent() {
            reportEvent(MENU_BALANCE_INFO_OPEN_EVENT);
        }

        public void menuTariffsEvent() {
            reportEvent(MENU_TARIFFS_OPEN_EVENT);
        }

        public void menuNewsEvent() {
            reportEvent(MENU_NEWS_OPEN_EVENT);
        }

        public void menuCityVTMSelectionEvent() {
            reportEvent(MENU_CITY_VTM_SELECTION_OPEN_EVENT);
        }

        public void menuLanguageSelectionEvent() {
            reportEvent(MENU_LANGUAGE_SELECTION_OPEN_EVENT);
        }

        /**
         * Like the other no-argument events, these five send the shared default map as their
         * attribute map.
         */
        public void menuPaymentMethodsOpenEvent() { reportEvent(MENU_PAYMENT_METHODS_OPEN); }

        public void menuMyReferralCodeOpenEvent() { reportEvent(MENU_MY_REFERRAL_CODE_OPEN); }

        public void menuInputReferralCodeOpenEvent() { reportEvent(MENU_INPUT_REFERRAL_CODE_OPEN); }

        public void myReferralCodeShowEvent() { reportEvent(MY_REFERRAL_CODE_SHOW); }

        public void shareReferralCodeEvent() { reportEvent(SHARE_REFERRAL_CODE); }

        /**
         * With the two defaults, an Order_Create event carries eight attributes.
         */
        public void orderCreateEvent(boolean isTimeNow,
                                     int addressesCount,
                                     int requirementsCount,
                                     boolean isCrewGroupSet,
                                     boolean isCommentSet,
                                     boolean isReferralCodeSet) {
            Map<String, Object> attributes = new HashMap<>();
            attributes.put(IS_TIME_NOW_PARAM, isTimeNow);
            attributes.put(ADDRESSES_COUNT_PARAM, addressesCount);
            attributes.put(REQUIREMENTS_COUNT_PARAM, requirementsCount);
            attributes.put(IS_CREW_GROUP_SET_PARAM, isCrewGroupSet);
            attributes.put(IS_COMMENT_SET_PARAM, isCommentSet);
            attributes.put(IS_REFERRAL_CODE_SET_PARAM, isReferralCodeSet);

            reportEvent(ORDER_CREATE_EVENT, attributes);
        }

        /**
         * No attributes of its own; only the default city and VTM values are sent.
         */
        public void addressSearchOpenFromMapEvent() {
            reportEvent(ADDRESS_SEARCH_OPEN_MAP_EVENT);
        }

        /**
         * Reported under the Payment_Method_Show name, which differs from the Payment_Method name
         * used by payTappedEvent.
         */
        public void paymentMethodShowFromBillEvent() {
            reportEvent(PAYMENT_METHOD_SHOW_FROM_BILL_EVENT);
        }
    }
}
