/*
 * Wraps the context's default SharedPreferences in typed getters and setters for the app's
 * persisted state: the auth token, profile, address history, cached server JSON, locale choice,
 * payment choices and promo tracking. Every setter funnels into one of five put helpers, each of
 * which commits at once; every getter reads through getPreferences each time. Missing values read
 * back as "" for strings, false for booleans and -1 for ints and longs unless a default is passed.
 * Many keys are a base name with an order id, a program key, or the phone number plus program key
 * appended. The per-user promo methods first call checkPhoneAndKey, which loads those two suffixes
 * into fields.
 */
package ru.zenrenix.tmtaxicaller.wrap;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.TaxiCallerApplication;
import ru.zenrenix.tmtaxicaller.utils.StringUtils;
import ru.zenrenix.tmtaxicaller.wrap.Customization.MapType;

public class SettingsProvider {
    /**
     * Stores only a language code; an empty value means no language was ever chosen, and
     * getCurrentLocale then matches the system language.
     */
    public final static String LOCALE_SETTING = "LocaleSetting";
    public final static String IS_CURRENT_LANGUAGE_FROM_SYSTEM = "IsCurrentLanguageFromSystem";

    /**
     * These strings are the literal preference keys, so renaming one makes data already saved
     * under the old text unreadable.
     */
    private final String AUTH_TOKEN_SETTING = "AuthToken";
    private final String USER_NAME_SETTING = "UserName";
    private final String PHONE_NUMBER_SETTING = "PhoneNumber";
    private final String ADDRESSES_HISTORY_SETTING = "AddressesHistory";
    private final String OFFICE_INFO_SETTING = "OfficeInfo";
    private final String CREW_GROUPS_SETTING = "CrewGroups";
    private final String CREW_SERVICES_SETTING = "CrewServices";
    private final String NEWS_SETTING = "News";
    private final String NEWS_VERSION_SETTING = "NewsVersion";
    private final String OPTIONS_SETTING = "Options";
    private final String IS_EXIT_SETTING = "ExitSetting";
    /**
     * Base names that get an order id appended, giving one entry per order.
     */
    private final String RATED_ORDERS_SETTING = "RatedOrders";
    private final String ORDER_RATING_SETTING = "OrderRating";
    private final String APP_VERSION = "AppVersion";
    private final String PUSH_REGISTRATION_ID = "PushRegistrationId";
    private final String LAST_SMS_REQUEST_TIME = "LastSmsRequestTime";
    private final String LAST_PROGRAM_KEY = "LastProgramKey";
    private final String SELECTED_CITY = "selectedCity";
    private final String APP_ID = "AppId";
    private final String LAST_MAP_TYPE = "LastMapType";
    private final String USE_BONUS_SETTING = "UseBonuses";
    private final String USE_CASHLESS_SETTING = "UseCashless";
    private final String CURRENT_PAYMENT_SYSTEM = "CurrentPaymentSystem";
    private final String CURRENT_CARD_NUMBER = "CurrentCardNumber";
    private final String CURRENT_CARD_BRAND = "CurrentCardBrand";
    private final String ORDER_PAYMENTS_JSON = "OrderPaymentsJson";
    private final String BONUS_SWITCH_CLICKED_FLAG = "BonusSwitchClickedFlag";
    private final String NUMBER_OF_CARDS = "NumberOfCards";
    private final String USE_YANDEX_METRICA = "UseYandexMetrica";
    private final String YANDEX_METRICA_API_KEY = "YandexMetricaApiKey";
    private final String YANDEX_SPRAV_DISABLE_TIME = "YandexSpravDisableTime";
    private final String PROMO_CODE = "PromoCode";
    /**
     * Base names for per-user promo data; each gets the phone number and then the program key
     * appended, so the same phone under two program keys keeps separate values.
     */
    private final String INVITE_PROMO_CODE = "InvitePromoCode";
    private final String PROMO_SHOWN = "PromoShown";
    private final String PROMO_SHOW_CHECKED_FOR_ORDER = "PromoShowCheckedForOrder";
    private final String ORDERS_COUNT = "OrdersCount";
    private final String LAST_PROMO_SHOWN_DATE = "LastPromoShownDate";
    private final String LAST_PROMO_SHARED_DATE = "LastPromoSharedDate";
    /**
     * Not suffixed, so a single value is shared across all users and program keys.
     */
    private final String LAST_PROMO_SHOWN_BY_PUSH = "LastPromoShownByPush";

    /**
     * These timestamps are single global keys, while the JSON blobs below get the program key
     * appended.
     */
    private final String OPTIONS_TIMESTAMP_SETTING = "OptionsTimestampSetting";
    private final String CREW_GROUPS_TIMESTAMP_SETTING = "CrewGroupsTimestampSetting";
    private final String REQUIREMENTS_TIMESTAMP_SETTING = "RequirementsTimestampSetting";
    private final String TAXI_INFO_TIMESTAMP_SETTING = "TaxiInfoTimestampSetting";
    private final String CREW_GROUPS_JSON = "CrewGroupsJson";
    private final String REQUIREMENTS_JSON = "RequirementsJson";
    private final String TAXI_INFO_JSON = "TaxiInfoJson";

    private final String INJECTED_PLATFORM_ADDRESS = "InjectedPlatformAddress";

    private final String IGNORE_CALC_COMPLETED_STATE = "IgnoreCalcCompletedState";

	/**
	 * Used to open the preferences, to reach the application for the system locale, and to read
	 * the default-locale string resource.
	 */
	private Context mContext;

	public SettingsProvider(Context context) {
		this.mContext = context;
	}

    public final static String PAYMENT_SYSTEM_CASH = "cashPaymentSystem";
    /**
     * The argument must be non-null because equals is called on it; any value other than the cash
     * constant counts as non-cash.
     */
    public static boolean isCurrentPaymentInCash(String paymentSystem) {
        return paymentSystem.equals(PAYMENT_SYSTEM_CASH);
    }

    /**
     * -1 is the "never stored" marker from getLongSetting, so this returns null until
     * setLastSmsRequestTime has run once.
     */
    public Date getLastSmsRequestTime() {
        long requestTime = getLongSetting(LAST_SMS_REQUEST_TIME);
        return requestTime != -1 ? new Date(requestTime) : null;
    }

    public void setLastSmsRequestTime(Date date) {
        // Stores epoch milliseconds; date must be non-null.
        setLongSetting(LAST_SMS_REQUEST_TIME, date.getTime());
    }

    /**
     * True only when an API key is configured and either no disable time is stored or now is
     * strictly later than it; for example, with T+1h stored, the method returns false until that
     * hour has passed.
     */
    public boolean isYandexSpravAvailable() {
        String apiKey = Customization.getYandexSpravApiKey();
        Date dateDisabled = getYandexSpravDisabledTime();
        Date dateCurrent = new Date();
        return !StringUtils.isEmpty(apiKey) && (dateDisabled == null || dateCurrent.after(dateDisabled));
    }

    public Date getYandexSpravDisabledTime() {
        long disableTime = getLongSetting(YANDEX_SPRAV_DISABLE_TIME);
        return disableTime != -1 ? new Date(disableTime) : null;
    }

    /**
     * Stores epoch milliseconds that isYandexSpravAvailable compares against the current time.
     */
    public void setYandexSpravDisabledTime(Date date) {
        setLongSetting(YANDEX_SPRAV_DISABLE_TIME, date.getTime());
    }

    public String getAuthToken() {
		return getStringSetting(AUTH_TOKEN_SETTING);
	}
	
	/**
	 * After the token is saved, ClientProvider is flagged for refresh on every call, even when the
	 * token is unchanged.
	 */
	public void setAuthToken(String authToken) {
		setStringSetting(AUTH_TOKEN_SETTING, authToken);
		ClientProvider.instance().setNeedRefresh(true);
	}

	public String getUserName() {
		return getStringSetting(USER_NAME_SETTING);
	}
	
	public void setUserName(String userName) {
		setStringSetting(USER_NAME_SETTING, userName);
	}
	
	public String getPhoneNumber() {
		return getStringSetting(PHONE_NUMBER_SETTING);
	}

	public void setPhoneNumber(String phoneNumber) {
		setStringSetting(PHONE_NUMBER_SETTING, phoneNumber);
	}

	/**
	 * Never returns null: an empty stored string or one that fails to parse both yield a new empty
	 * array.
	 */
	public JSONArray getHistory() {
		String addressesHistoryString = getStringSetting(ADDRESSES_HISTORY_SETTING);
		JSONArray addressesHistory = null;
		try {
			if (addressesHistoryString == null || addressesHistoryString.length() == 0) {
				addressesHistory = new JSONArray();
			} else {
				addressesHistory = new JSONArray(addressesHistoryString);
			}
		} catch (JSONException e) {
			e.printStackTrace();
            addressesHistory = new JSONArray();
		}
		return addressesHistory;
	}

	public void setHistory(JSONArray lastHistory) {
		// A null history is stored as "", which getHistory reads back as an empty array.
		setStringSetting(ADDRESSES_HISTORY_SETTING, lastHistory == null ? "" : lastHistory.toString());
	}

    /**
     * Unlike getHistory, this returns null both when nothing is stored and when the text does not
     * parse.
     */
    private JSONObject getJsonObject(String settingsName) {
        String jsonObjectString = getStringSetting(settingsName);
        JSONObject result = null;
        try {
            if (jsonObjectString != null && jsonObjectString.length() != 0) {
                result = new JSONObject(jsonObjectString);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    public JSONObject getOfficeInfo() {
		return getJsonObject(OFFICE_INFO_SETTING);
	}
	
	/**
	 * A null object is saved as "", so a later getJsonObject returns null and the round trip
	 * holds.
	 */
	private void setJsonObject(String settingsName, JSONObject jsonObject) {
		setStringSetting(settingsName, jsonObject == null ? "" : jsonObject.toString());
	}
	
	public void setOfficeInfo(JSONObject officeInfo) {
		setJsonObject(OFFICE_INFO_SETTING, officeInfo);
	}
	
	public JSONArray getCrewGroups() {
		return getCrewData(CREW_GROUPS_SETTING);
	}
	
	public JSONArray getCrewServices() {
		return getCrewData(CREW_SERVICES_SETTING);
	}	
	
	/**
	 * Returns null for an empty or unparseable value, so callers of getCrewGroups and
	 * getCrewServices must handle null.
	 */
	private JSONArray getCrewData(String crewDataSettingName) {
		String crewDataString = getStringSetting(crewDataSettingName);
		JSONArray crewData = null;
		try {
			if (crewDataString != null && crewDataString.length() != 0) {
				crewData = new JSONArray(crewDataString);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return crewData;
	}
	
	private void setCrewData(String crewDataSettingName, JSONArray data) {
		setStringSetting(crewDataSettingName, data == null ? "" : data.toString());
	}
	
	public void setCrewGroups(JSONArray data) { 
		setCrewData(CREW_GROUPS_SETTING, data);
	}
	
	public void setCrewServices(JSONArray data) { 
		setCrewData(CREW_SERVICES_SETTING, data);
	}

	
	/**
	 * Same null-on-empty or null-on-bad-JSON rule as getCrewData.
	 */
	public JSONArray getNews() {
		String newsString = getStringSetting(NEWS_SETTING);
		JSONArray news = null;
		try {
			if (newsString != null && newsString.length() != 0) {
				news = new JSONArray(newsString);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return news;
	}
	
	public void setNews(JSONArray value) {
		// Unlike the other JSON setters there is no null branch; value.toString() needs a non-null
		// array.
		setStringSetting(NEWS_SETTING, value.toString());
	}
	
	public int getNewsVersion() {
		// Reads -1 before any version has been saved.
		return getIntSetting(NEWS_VERSION_SETTING);
	}
	
	public void setNewsVersion(int value) {
		setIntSetting(NEWS_VERSION_SETTING, value);
	}
	
	/**
	 * Returns "" for a key that was never written; public so callers can read keys not covered by
	 * the typed methods.
	 */
	public String getStringSetting(String key) {
		SharedPreferences settingsPrefs = getPreferences();
		return settingsPrefs.getString(key, "");
	}
	
	private int getIntSetting(String key) {
		SharedPreferences settingsPrefs = getPreferences();
		return settingsPrefs.getInt(key, -1);
	}

	private int getIntSetting(String key, int defaultValue) {
		SharedPreferences settingsPrefs = getPreferences();
		return settingsPrefs.getInt(key, defaultValue);
	}

	private long getLongSetting(String key) {
		SharedPreferences settingsPrefs = getPreferences();
		return settingsPrefs.getLong(key, -1);
	}

	private long getLongSetting(String key, long defaultValue) {
		SharedPreferences settingsPrefs = getPreferences();
		return settingsPrefs.getLong(key, defaultValue);
	}

	/**
	 * The value is stored as a float and widened on read, so precision is lost: 0.1 saved with
	 * setFloatSetting reads back as 0.10000000149011612.
	 */
	public double getDoubleSetting(String key, double defValue) {
		SharedPreferences settingsPrefs = getPreferences();
		return settingsPrefs.getFloat(key, (float) defValue);
	}

	public boolean getBooleanSetting(String key) {
		SharedPreferences settingsPrefs = getPreferences();
		return settingsPrefs.getBoolean(key, false);
	}

	public boolean getBooleanSetting(String key, boolean defaultValue) {
		SharedPreferences settingsPrefs = getPreferences();
		return settingsPrefs.getBoolean(key, defaultValue);
	}

	/**
	 * commit writes synchronously on the calling thread; its boolean result is ignored, so a
	 * failed write goes unnoticed.
	 */
	private void setStringSetting(String key, String value) {
		Editor editor = getPreferences().edit();
		editor.putString(key, value);
		editor.commit();
	}

	private void setIntSetting(String key, int value) {
		Editor editor = getPreferences().edit();
		editor.putInt(key, value);
		editor.commit();
	}

	private void setLongSetting(String key, long value) {
		Editor editor = getPreferences().edit();
		editor.putLong(key, value);
		editor.commit();
	}

	public void setFloatSetting(String key, float value) {
		Editor editor = getPreferences().edit();
		editor.putFloat(key, value);
		editor.commit();
	}

    public void setBooleanSetting(String key, boolean value) {
        Editor editor = getPreferences().edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    /**
     * All keys in this class share the default preferences file.
     */
    public SharedPreferences getPreferences() {
		return PreferenceManager.getDefaultSharedPreferences(mContext);
	}

	/**
	 * The program key is appended to the base name; for example, programKey "abc" reads the key
	 * "Optionsabc".
	 */
	public JSONObject getOptions(String programKey) {
		return getJsonObject(OPTIONS_SETTING + programKey);
	}
	
	public void setOptions(JSONObject options, String programKey) {
		setJsonObject(OPTIONS_SETTING + programKey, options);
	}
	
	public void setExitSetting(boolean isExit) {
		setBooleanSetting(IS_EXIT_SETTING, isExit);
	}
	
	public boolean getExitSetting() {
		// false when the flag was never stored.
		return getBooleanSetting(IS_EXIT_SETTING);
	}
	
	/**
	 * For example, orderId "42" reads "RatedOrders42", which is false until setIsOrderRated stores
	 * true.
	 */
	public boolean isOrderRated(String orderId) {
		return getBooleanSetting(RATED_ORDERS_SETTING + orderId);
	}
	
	public void setIsOrderRated(String orderId, boolean isOrderRated) {
		setBooleanSetting(RATED_ORDERS_SETTING + orderId, isOrderRated);
	}
	
	/**
	 * -1 when no rating has been saved for that order.
	 */
	public int getOrderRating(String orderId) {
		return getIntSetting(ORDER_RATING_SETTING + orderId);
	}
	
	public void setOrderRating(String orderId, int orderRating) {
		setIntSetting(ORDER_RATING_SETTING + orderId, orderRating);
	}
	
	public int getAppVersion() {
		// -1 until setAppVersion has stored a value.
		return getIntSetting(APP_VERSION);
	}
	
	public void setAppVersion(int appVersion) {
		setIntSetting(APP_VERSION, appVersion);
	}
	
	public String getPushRegistrationId() {
		return getStringSetting(PUSH_REGISTRATION_ID);
	}
	
	public void setPushRegistrationId(String pushRegistrationId) {
		setStringSetting(PUSH_REGISTRATION_ID, pushRegistrationId);
	}
	
	public String getLastProgramKey() {
		return getStringSetting(LAST_PROGRAM_KEY);
	}
	
	public void setLastProgramKey(String programKey) {
		setStringSetting(LAST_PROGRAM_KEY, programKey);
	}

	public String getSelectedCity() {
		return getStringSetting(SELECTED_CITY);
	}
	
	public void setSelectedCity(String city) {
		setStringSetting(SELECTED_CITY, city);
	}
	
	public String getAppId() {
		return getStringSetting(APP_ID);
	}
	
	public void setAppId(String appId) {
		setStringSetting(APP_ID, appId);
	}
	
	/**
	 * Indexes MapType.values() with the stored ordinal written by setLastMapType.
	 */
	public MapType getLastMapType() {
		return MapType.values()[getIntSetting(LAST_MAP_TYPE)];
	}
	
	public void setLastMapType(MapType mapType) {
		// Persists the ordinal, so reordering the MapType constants changes which type a
		// previously stored number maps to.
		setIntSetting(LAST_MAP_TYPE, mapType.ordinal());
	}

    /**
     * Resolution examples: nothing stored and system "de" returns Locale("de") and sets the
     * from-system flag; nothing stored and system "fr" returns the resource default; stored "en"
     * with the flag set and system "ru" returns the default; stored "en" without the flag returns
     * Locale("en").
     */
    public Locale getCurrentLocale() {
        String language = getStringSetting(LOCALE_SETTING);
        Locale systemLocale = ((TaxiCallerApplication)mContext.getApplicationContext()).getSystemLocale();

        // In this branch the matched language is not written to LOCALE_SETTING; only the
        // from-system flag is saved.
        if ("".equals(language)) {
            List<Locale> allLocales = getAvailableLocales();
            for (Locale locale : allLocales) {
                if (locale.getLanguage().equals(systemLocale.getLanguage())){
                    setIsCurrentLanguageFromSystem(true);
                    return locale;
                }
            }
            return getDefaultLocale();
        }

        Locale locale;
        // A language recorded as coming from the system no longer applies once the system language
        // differs, so the default is used instead.
        if (getIsCurrentLanguageFromSystem() && !language.equals(systemLocale.getLanguage())){
             locale = getDefaultLocale();
        }
        else{
            locale = new Locale(language);
        }

        return locale;
    }

    /**
     * Saves only the language part, so any country or variant on the argument is dropped; the
     * from-system flag is left as it was.
     */
    public void setCurrentLocale(Locale locale) {
        String language = locale.getLanguage();
        setStringSetting(LOCALE_SETTING, language);
    }

    /**
     * Builds a new list on each call, so callers may change it without affecting later calls.
     */
    public List<Locale> getAvailableLocales(){
        List<Locale> list = new ArrayList<Locale>();
        list.add(new Locale("ru"));
        list.add(new Locale("en"));
        list.add(new Locale("uk"));
        list.add(new Locale("de"));
        return list;
    }

    public Locale getDefaultLocale(){
        // The language code comes from the defaultLocale string resource.
        return new Locale(mContext.getString(R.string.defaultLocale));
    }

    /**
     * Uses the same language match as the empty-setting branch of getCurrentLocale, but without
     * saving the flag.
     */
    public boolean isSystemLanguageEnabled(){
        Locale systemLocale = ((TaxiCallerApplication)mContext.getApplicationContext()).getSystemLocale();
        List<Locale> allLocales = getAvailableLocales();
        for (Locale locale : allLocales) {
            if (locale.getLanguage().equals(systemLocale.getLanguage())){
                return true;
            }
        }
        return false;
    }

    public boolean getIsCurrentLanguageFromSystem(){
        return getBooleanSetting(IS_CURRENT_LANGUAGE_FROM_SYSTEM);
    }

    public void setIsCurrentLanguageFromSystem(boolean isCurrentLanguageFromSystem) {
        setBooleanSetting(IS_CURRENT_LANGUAGE_FROM_SYSTEM, isCurrentLanguageFromSystem);
    }

	public boolean useBonus() {
		return getBooleanSetting(USE_BONUS_SETTING);
	}
	
	public void setUseBonus(boolean isOn) {
		setBooleanSetting(USE_BONUS_SETTING, isOn);
	}

	public boolean useCashless() {
		// ClientCache.canUseCashless() applies only while nothing has been stored; once
		// setUseCashless runs, the stored value wins.
		return getBooleanSetting(USE_CASHLESS_SETTING, ClientCache.canUseCashless());
	}
	
	public void setUseCashless(boolean isOn) {
		setBooleanSetting(USE_CASHLESS_SETTING, isOn);
	}
	
	public String getCurrentPaymentSystem() {
		// An empty stored value falls back to the cash system, so before any choice is made
		// isCurrentPaymentInCash returns true.
		String currentPaymentSystem = getStringSetting(CURRENT_PAYMENT_SYSTEM);
		if (StringUtils.isEmpty(currentPaymentSystem)) currentPaymentSystem = PAYMENT_SYSTEM_CASH;
		return currentPaymentSystem;
	}
	
	public void setCurrentPaymentSystem(String paymentSystem) {
		setStringSetting(CURRENT_PAYMENT_SYSTEM, paymentSystem);
	}

    public boolean isCurrentPaymentInCash() {
        return getCurrentPaymentSystem().equals(PAYMENT_SYSTEM_CASH);
    }

	public String getCurrentCardNumber() {
		return getStringSetting(CURRENT_CARD_NUMBER);
	}
	
	public void setCurrentCardNumber(String cardNumber) {
		setStringSetting(CURRENT_CARD_NUMBER, cardNumber);
	}
	
	public String getCurrentCardBrand() {
		return getStringSetting(CURRENT_CARD_BRAND);
	}
	
	public void setCurrentCardBrand(String cardBrand) {
		setStringSetting(CURRENT_CARD_BRAND, cardBrand);
	}
	
	public String getOrderPaymentsJsonString() {
		// Raw JSON text, stored and returned without parsing; "" when absent.
		return getStringSetting(ORDER_PAYMENTS_JSON);
	}
	
	public void setOrderPaymentsJsonString(String jsonString) {
		setStringSetting(ORDER_PAYMENTS_JSON, jsonString);
	}

	//////////////////// Cash/Bonus payment ///////////////////
	public void setBonusSwitchClickedFlagIfNeeded() {
        // Reads first so that a commit happens only when the flag actually changes to true.
        boolean bonusSwitchClickedFlag = getBooleanSetting(BONUS_SWITCH_CLICKED_FLAG);
        if (!bonusSwitchClickedFlag) setBooleanSetting(BONUS_SWITCH_CLICKED_FLAG, true);
    }

	public void clearBonusSwitchClickedFlagIfNeeded() {
		// Writes only when the flag is currently true.
		boolean bonusSwitchClickedFlag = getBooleanSetting(BONUS_SWITCH_CLICKED_FLAG);
		if (bonusSwitchClickedFlag) setBooleanSetting(BONUS_SWITCH_CLICKED_FLAG, false);
	}
	
	public boolean getBonusSwitchClickedFlag() {
		return getBooleanSetting(BONUS_SWITCH_CLICKED_FLAG);
	}

	/**
	 * Pairs with getNumberOfCards, which returns -1 until a count has been saved.
	 */
	public void setCardsNumber(int numberOfCards) {
		setIntSetting(NUMBER_OF_CARDS, numberOfCards);
	}

	public int getNumberOfCards() {
		return getIntSetting(NUMBER_OF_CARDS);
	}

	public void setUseYandexMetrica(boolean useYandexMetrica) {
		setBooleanSetting(USE_YANDEX_METRICA, useYandexMetrica);
	}

	public boolean getUseYandexMetrica() {
		return getBooleanSetting(USE_YANDEX_METRICA);
	}
	
	public void setYandexMetricaKey(String yandexMetricaKey) {
		setStringSetting(YANDEX_METRICA_API_KEY, yandexMetricaKey);
	}

	public String getYandexMetricaKey() {
		return getStringSetting(YANDEX_METRICA_API_KEY);
	}
	
	/**
	 * Declared static, unlike the other keys; this has no effect on the key text.
	 */
	private static final String LAST_SERVICE_NAME = "LastServiceName";
    public void setLastServiceName(String serviceName) {
        setStringSetting(LAST_SERVICE_NAME, serviceName);
    }

    public String getLastServiceName() {
        return getStringSetting(LAST_SERVICE_NAME);
    }

    /**
     * The stored value is the auth token followed by the code. With token "t1" and stored "t1XYZ"
     * the result is "XYZ"; after the token changes to "t2" the result is null. replace removes
     * every occurrence of the token, not just the prefix, and with an empty token the whole stored
     * string is returned.
     */
    public String getPromoCode() {
        String authToken = getAuthToken();
        String promoCode = getStringSetting(PROMO_CODE);
        if (promoCode.indexOf(authToken) == 0) {
            return promoCode.replace(authToken, "");
        } else {
            return null;
        }
    }

    /**
     * Nothing is saved without a token, so each saved code is bound to the token present when it
     * was set.
     */
    public void setPromoCode(String promoCode) {
        String authToken = getAuthToken();
        if (StringUtils.isEmpty(authToken)) return;
        setStringSetting(PROMO_CODE, authToken + promoCode);
    }

    /**
     * The key is the base name plus phone plus program key; for example, phone "P" and key "K"
     * give "InvitePromoCodePK". The result is "" when either suffix is empty.
     */
    public String getInvitePromoCode() {
        String result = "";
        if (checkPhoneAndKey()) {
            result = getStringSetting(INVITE_PROMO_CODE + currentPhoneNum + currentProgramKey);
        }
        return result;
    }

    public void setInvitePromoCode(String promoCode) {
        if (checkPhoneAndKey()) {
            setStringSetting(INVITE_PROMO_CODE + currentPhoneNum + currentProgramKey, promoCode);
        }
    }

    public boolean isInvitePromoCodePresent(){
        String invitePromoCode = getInvitePromoCode();
        return !StringUtils.isEmpty(invitePromoCode);
    }

    /**
     * false both when nothing is stored and when the phone number or program key is missing.
     */
    public boolean isPromoShown() {
        boolean result = false;
        if (checkPhoneAndKey()) {
            result = getBooleanSetting(PROMO_SHOWN + currentPhoneNum + currentProgramKey, false);
        }
        return result;
    }

    public void setPromoShown(boolean promoShown) {
        // Silently does nothing when the phone number or program key is empty.
        if (checkPhoneAndKey()) setBooleanSetting(PROMO_SHOWN + currentPhoneNum + currentProgramKey, promoShown);
    }

    /**
     * Returns "" when nothing is stored or the user suffixes are missing.
     */
    public String getPromoShowCheckedForOrder() {
        String result = "";
        if (checkPhoneAndKey()) {
            result = getStringSetting(PROMO_SHOW_CHECKED_FOR_ORDER + currentPhoneNum + currentProgramKey);
        }
        return result;
    }

    public void setPromoShowCheckedForOrder(String orderId) {
        if (checkPhoneAndKey()) {
            setStringSetting(PROMO_SHOW_CHECKED_FOR_ORDER + currentPhoneNum + currentProgramKey, orderId);
        }
    }

    /**
     * 0 when absent or when the phone number or program key is empty.
     */
    public int getOrdersCount() {
        int ordersCount = 0;
        if (checkPhoneAndKey()) {
            ordersCount = getIntSetting(ORDERS_COUNT + currentPhoneNum + currentProgramKey, 0);
        }
        return ordersCount;
    }

    /**
     * Read-modify-write: getOrdersCount reloads the same suffixes, then the count is incremented
     * by one (for example 3 becomes 4). Two callers interleaving could both write the same value.
     */
    public void increaseOrdersCount() {
        if (checkPhoneAndKey()) {
            int ordersCount = getOrdersCount();
            setIntSetting(ORDERS_COUNT + currentPhoneNum + currentProgramKey, ordersCount + 1);
        }
    }

    public void setOrdersCount(int count) {
        if (checkPhoneAndKey()) {
            setIntSetting(ORDERS_COUNT + currentPhoneNum + currentProgramKey, count);
        }
    }

    /**
     * 0 when absent or when the user suffixes are missing.
     */
    public long getLastPromoShownDate() {
        long lastDate = 0l;
        if (checkPhoneAndKey()) {
            lastDate = getLongSetting(LAST_PROMO_SHOWN_DATE + currentPhoneNum + currentProgramKey, 0);
        }
        return lastDate;
    }

    public void setLastPromoShownDate(long lastDate) {
        if (checkPhoneAndKey()) {
            setLongSetting(LAST_PROMO_SHOWN_DATE + currentPhoneNum + currentProgramKey, lastDate);
        }
    }

    /**
     * 0 when absent or when the user suffixes are missing.
     */
    public long getLastPromoSharedDate() {
        long lastDate = 0l;
        if (checkPhoneAndKey()) {
            lastDate = getLongSetting(LAST_PROMO_SHARED_DATE + currentPhoneNum + currentProgramKey, 0);
        }
        return lastDate;
    }

    public void setLastPromoSharedDate(long lastDate) {
        if (checkPhoneAndKey()) {
            setLongSetting(LAST_PROMO_SHARED_DATE + currentPhoneNum + currentProgramKey, lastDate);
        }
    }

    /**
     * One global flag, not keyed by phone number or program key.
     */
    public boolean isLastPromoShownByPush() {
        return getBooleanSetting(LAST_PROMO_SHOWN_BY_PUSH, false);
    }

    public void setLastPromoShownByPush(boolean wasSet) {
        setBooleanSetting(LAST_PROMO_SHOWN_BY_PUSH, wasSet);
    }

    /**
     * Written by checkPhoneAndKey and read right after it to build per-user keys; the values are
     * meaningful only after that call returns true.
     */
    private String currentPhoneNum;
    private String currentProgramKey;
    // Loads the current phone number and program key; true when both are set
    private boolean checkPhoneAndKey() {
        currentPhoneNum = getPhoneNumber();
        currentProgramKey = getLastProgramKey();
        return !StringUtils.isEmpty(currentPhoneNum) && !StringUtils.isEmpty(currentProgramKey);
    }

    /**
     * These timestamps are global, not per program key, and each getter returns -1 until its
     * setter has run.
     */
    public void setOptionsTimestamp(long timestamp) {
        setLongSetting(OPTIONS_TIMESTAMP_SETTING, timestamp);
    }

    public void setCrewGroupsTimestamp(long timestamp) {
        setLongSetting(CREW_GROUPS_TIMESTAMP_SETTING, timestamp);
    }

    public void setRequirementsTimestamp(long timestamp) {
        setLongSetting(REQUIREMENTS_TIMESTAMP_SETTING, timestamp);
    }

    public void setTaxiInfoTimestamp(long timestamp) {
        setLongSetting(TAXI_INFO_TIMESTAMP_SETTING, timestamp);
    }

    public long getOptionsTimestamp() {
        return getLongSetting(OPTIONS_TIMESTAMP_SETTING);
    }

    public long getCrewGroupsTimestamp() {
        return getLongSetting(CREW_GROUPS_TIMESTAMP_SETTING);
    }

    public long getRequirementsTimestamp() {
        return getLongSetting(REQUIREMENTS_TIMESTAMP_SETTING);
    }

    public long getTaxiInfoTimestamp() {
        return getLongSetting(TAXI_INFO_TIMESTAMP_SETTING);
    }

    /**
     * Stored per program key; a null object is saved as "", so the matching getter returns null
     * for it and for unparseable text.
     */
    public void setCrewGroupsJson(JSONObject jsonObject, String programKey) {
        setJsonObject(CREW_GROUPS_JSON + programKey, jsonObject);
    }

    public JSONObject getCrewGroupsJson(String programKey) {
        return getJsonObject(CREW_GROUPS_JSON + programKey);
    }

    public void setRequirementsJson(JSONObject jsonObject, String programKey) {
        setJsonObject(REQUIREMENTS_JSON + programKey, jsonObject);
    }

    public JSONObject getRequirementsJson(String programKey) {
        return getJsonObject(REQUIREMENTS_JSON + programKey);
    }

    public void setTaxiInfoJson(JSONObject jsonObject, String programKey) {
        setJsonObject(TAXI_INFO_JSON + programKey, jsonObject);
    }

    public JSONObject getTaxiInfoJson(String programKey) {
        return getJsonObject(TAXI_INFO_JSON + programKey);
    }

    /**
     * Stored as given; getInjectedPlatformAddress returns "" when nothing was set.
     */
    public void setInjectedPlatformAddress(String ip) {
        setStringSetting(INJECTED_PLATFORM_ADDRESS, ip);
    }

    public String getInjectedPlatformAddress() {
        return getStringSetting(INJECTED_PLATFORM_ADDRESS);
    }

    /**
     * Defaults to false when nothing has been stored.
     */
    public boolean isNeedToIgnoreCalcCompletedState() {
        return getBooleanSetting(IGNORE_CALC_COMPLETED_STATE, false);
    }

    public void setNeedToIgnoreCalcCompletedState(boolean needToIgnore) {
        setBooleanSetting(IGNORE_CALC_COMPLETED_STATE, needToIgnore);
    }

}
