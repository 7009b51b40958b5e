/*
 * Loads the group's taxi services and cities through WebPlatformApi into a lazily created
 * singleton, and decides which service key the app works with. getCurrentService queues its choice
 * while a load is running, and the load callback runs the queue. The choice takes the stored key,
 * the only service, or hands over to ListActivity, whose result comes back through selectCity,
 * selectService or cancelSelection. mSelectionListener links that delayed pick to the caller
 * waiting for it. The chosen key and name, plus the cache timestamps found in the service's JSON,
 * are written to SettingsProvider.
 */
package ru.zenrenix.tmtaxicaller.wrap;

import android.content.Context;
import android.graphics.Bitmap;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.TaxiCallerApplication;
import ru.zenrenix.tmtaxicaller.api.ApiCaller;
import ru.zenrenix.tmtaxicaller.api.ApiConst;
import ru.zenrenix.tmtaxicaller.api.ImageDownloader;
import ru.zenrenix.tmtaxicaller.api.WebPlatformApi;
import ru.zenrenix.tmtaxicaller.gui.forms.ListActivity;
import ru.zenrenix.tmtaxicaller.gui.forms.TaxiCallerActivity;
import ru.zenrenix.tmtaxicaller.utils.StringUtils;

/**
 * Taxi services and cities of the service group (get_group, sent with the X-Group-Key from
 * resources) and the chosen service, whose key goes out as X-TM-Key on every call. The choice is
 * kept in SettingsProvider, so the last key survives restarts.
 */
public class ServiceListProvider {
    /**
     * Field names in the get_group data object: the services and cities arrays, and each service's
     * key.
     */
    private static final String SERVICES_ARRAY = "services";
    private static final String CITIES_ARRAY = "cities";
    private static final String KEY_FIELD = "key";

    /**
     * ConnectionError is reported when the service list is empty at choice time, as after a failed
     * first load; ServiceNotSelected when ListActivity is left without a pick and no last service
     * is in the list.
     */
    public enum ErrorType {
        ConnectionError,
        ServiceNotSelected
    }

    /**
     * Receives the outcome of getCurrentService: a service key, or the reason there is none.
     */
    public interface ProgramKeyListener {
        void onSuccess(String serviceKey);

        void onError(ErrorType errorType);
    }

    /**
     * Called under the ServiceInfo lock once a non-null icon bitmap has arrived.
     */
    public interface LoadIconListener {
        void onLoad();
    }

    /**
     * A city of the group with its area as a latitude/longitude box.
     */
    public static class CityInfo {
        /**
         * Bounds of the city's box; a bound missing from the JSON reads as 0.
         */
        private final String mName;
        private final double mMinLatitude;
        private final double mMinLongitude;
        private final double mMaxLatitude;
        private final double mMaxLongitude;

        CityInfo(JSONObject json) {
            mName = json.optString(ApiConst.NAME_FIELD);
            mMinLatitude = json.optDouble("min_lat", 0);
            mMinLongitude = json.optDouble("min_lon", 0);
            mMaxLatitude = json.optDouble("max_lat", 0);
            mMaxLongitude = json.optDouble("max_lon", 0);
        }

        public String getName() {
            return mName;
        }

        /**
         * Inclusive on all four edges: with min_lat 55.5 and max_lat 56.0, a latitude of 56.0 is
         * inside. A city with no bounds has a 0..0 box that holds only the point 0,0.
         */
        public boolean isWithin(double latitude, double longitude) {
            return latitude >= mMinLatitude && latitude <= mMaxLatitude
                    && longitude >= mMinLongitude && longitude <= mMaxLongitude;
        }

        /**
         * Same as getName: ListActivity returns either form as the selected city.
         */
        @Override
        public String toString() {
            return mName;
        }
    }

    /**
     * A taxi service of the group. Its icon is downloaded when a listener is first set.
     */
    public static class ServiceInfo {
        /**
         * The raw service JSON, kept so storeService can read its cache timestamps later.
         */
        private final JSONObject mData;
        private final String mKey;
        private final String mName;
        /**
         * Names of the cities this service works in, matched by exact name in selectCity.
         */
        private final List<String> mCities = new ArrayList<>();
        private final String mIconUrl;
        private Bitmap mIcon;
        private LoadIconListener mListener;
        /**
         * Set before the download starts, so later setListener calls only swap the listener and
         * never start a second download.
         */
        private boolean mIconRequested = false;

        ServiceInfo(JSONObject json, int iconSize) {
            mData = json;
            // A missing key or name becomes an empty string through optString; readServiceList
            // drops services whose key is empty.
            mKey = json.optString(KEY_FIELD);
            mName = json.optString(ApiConst.NAME_FIELD);
            // Without a cities array the list stays empty and the service matches no city in
            // selectCity.
            JSONArray cities = json.optJSONArray(CITIES_ARRAY);
            if (cities != null) {
                for (int i = 0; i < cities.length(); i++) {
                    mCities.add(cities.optString(i));
                }
            }
            // With no icons path mIconUrl is null, and setListener never starts a download.
            String iconsPath = json.optString(ApiConst.ICONS_PATH_FIELD);
            // The same icon file naming as the office info icon.
            mIconUrl = StringUtils.isEmpty(iconsPath) ? null : String.format("%1s/%2dx%2$d.png", iconsPath, iconSize);
        }

        public String getKey() {
            return mKey;
        }

        public String getName() {
            return mName;
        }

        public List<String> getCitiesForShow() {
            return mCities;
        }

        public Bitmap getIcon() {
            return mIcon;
        }

        /**
         * The first call with an icon URL starts the download; the listener set last is the one
         * told on arrival. A listener set after the icon has arrived is not called, so callers
         * check getIcon too.
         */
        public void setListener(LoadIconListener listener) {
            mListener = listener;
            if (!mIconRequested && mIconUrl != null) {
                mIconRequested = true;
                ImageDownloader.loadImage(mIconUrl, new ImageDownloader.ImageListener() {
                    @Override
                    public void onResult(Bitmap imageBitmap) {
                        // Under the service lock, which ListActivity holds while it checks the
                        // icon and sets its listener.
                        synchronized (ServiceInfo.this) {
                            mIcon = imageBitmap;
                            // A null bitmap from a failed download is stored but not reported.
                            if (mIcon != null && mListener != null) {
                                mListener.onLoad();
                            }
                        }
                    }
                });
            }
        }

        /**
         * Identity is the key alone, so two entries with the same key count as one service
         * whatever their names or cities.
         */
        @Override
        public boolean equals(Object o) {
            return o instanceof ServiceInfo && mKey.equals(((ServiceInfo) o).mKey);
        }

        @Override
        public int hashCode() {
            return mKey.hashCode();
        }
    }

    /**
     * Double-checked lazy singleton; volatile makes the built instance visible to threads that
     * skip the lock.
     */
    private static volatile ServiceListProvider mInstance = null;

    /**
     * Application context; null until initializeTaxiService or getCurrentService sets it, which is
     * how initializeTaxiServiceIfNeeded tells whether to load.
     */
    private Context mContext;
    /**
     * readServiceList replaces each list as a whole, so readers see either the old list or the new
     * one.
     */
    private volatile List<ServiceInfo> mServices = new ArrayList<>();
    private volatile List<CityInfo> mCities = new ArrayList<>();
    /**
     * mLoading stops a second request while one is running; mLoaded tells whether the last request
     * parsed. Both, and mWaitingForList, change only under this object's lock.
     */
    private boolean mLoading = false;
    private boolean mLoaded = false;
    /**
     * Choices queued by getCurrentService during a load; the load callback swaps in an empty list
     * and runs the old one.
     */
    private List<Runnable> mWaitingForList = new ArrayList<>();
    /**
     * Waits for the user's choice in ListActivity; the result comes back through the activity's
     * onActivityResult.
     */
    private ProgramKeyListener mSelectionListener;

    public static ServiceListProvider instance() {
        if (mInstance == null) {
            synchronized (ServiceListProvider.class) {
                if (mInstance == null) {
                    mInstance = new ServiceListProvider();
                }
            }
        }
        return mInstance;
    }

    /**
     * (Re)loads the service list; getCurrentService waits for it.
     */
    public static void initializeTaxiService(Context context) {
        ServiceListProvider provider = instance();
        // The application context, so the singleton keeps no reference to the caller's activity.
        provider.mContext = context.getApplicationContext();
        provider.loadServiceList();
    }

    public static void initializeTaxiServiceIfNeeded(Context context) {
        // Once mContext is set, by either path, nothing is loaded here and the current list stays.
        if (instance().mContext == null) {
            initializeTaxiService(context);
        }
    }

    private SettingsProvider getSettings() {
        // A new SettingsProvider on each call; falls back to the application's context before
        // mContext is set.
        return new SettingsProvider(mContext != null ? mContext : TaxiCallerApplication.getContext());
    }

    /**
     * Never null: "" while no service has been chosen.
     */
    public String getLastProgramKey() {
        return getSettings().getLastProgramKey();
    }

    public String getSelectedCity() {
        return getSettings().getSelectedCity();
    }

    public ServiceInfo getSelectedService() {
        // Null when no key is stored or the stored key is not in the current list, as before the
        // first load.
        return findService(getLastProgramKey());
    }

    public List<ServiceInfo> getServices() {
        return mServices;
    }

    public List<CityInfo> getCities() {
        return mCities;
    }

    public Iterable<String> getCityNames() {
        List<String> names = new ArrayList<>();
        for (CityInfo city : mCities) {
            names.add(city.getName());
        }
        return names;
    }

    public boolean canSelectCity() {
        // A choice is offered only with more than one entry.
        return mCities.size() > 1;
    }

    public boolean canSelectService() {
        return mServices.size() > 1;
    }

    /**
     * Reports the service to work with: the last one when useLastKey is set and it is still in the
     * group, the only one, or the one the user picks in ListActivity started from activity.
     */
    public void getCurrentService(final TaxiCallerActivity activity, final ProgramKeyListener listener, final boolean useLastKey) {
        if (mContext == null) {
            mContext = activity.getApplicationContext();
        }
        Runnable choose = new Runnable() {
            @Override
            public void run() {
                chooseService(activity, listener, useLastKey);
            }
        };
        // The choice runs at once only when a load has succeeded and none is running. Otherwise it
        // is queued under the lock and a load is asked for; if one is already running,
        // loadServiceList returns early and that load's callback runs the queued choice.
        boolean loaded;
        synchronized (this) {
            loaded = mLoaded && !mLoading;
            if (!loaded) {
                mWaitingForList.add(choose);
            }
        }
        if (loaded) {
            choose.run();
        } else {
            loadServiceList();
        }
    }

    /**
     * Order of checks: useLastKey false with three services goes to ListActivity even when a key
     * is stored; useLastKey true with a stored key missing from the list falls through to the
     * count checks.
     */
    private void chooseService(final TaxiCallerActivity activity, ProgramKeyListener listener, boolean useLastKey) {
        ServiceInfo lastService = getSelectedService();
        List<ServiceInfo> services = mServices;
        if (useLastKey && lastService != null) {
            // Storing the same service again refreshes its timestamps in the settings.
            storeService(lastService.getKey(), lastService.getName());
            listener.onSuccess(lastService.getKey());
        } else if (services.size() == 1) {
            storeService(services.get(0).getKey(), services.get(0).getName());
            listener.onSuccess(services.get(0).getKey());
        } else if (services.isEmpty()) {
            listener.onError(ErrorType.ConnectionError);
        } else {
            // Kept until selectService or cancelSelection; selectOffice is posted to the UI thread
            // because chooseService can also run from the load callback.
            mSelectionListener = listener;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.selectOffice();
                }
            });
        }
    }

    /**
     * A city chosen in ListActivity (request 9): its only service is taken at once, otherwise the
     * user picks one of its services.
     */
    public void selectCity(TaxiCallerActivity activity, String city) {
        // The city is stored and reported even when no service lists it.
        getSettings().setSelectedCity(city);
        YandexMetricaWrapper.setCurrentCity(city);

        List<ServiceInfo> services = new ArrayList<>();
        for (ServiceInfo service : mServices) {
            if (service.getCitiesForShow().contains(city)) {
                services.add(service);
            }
        }
        if (services.size() == 1) {
            selectService(activity, services.get(0).getKey(), services.get(0).getName());
        } else {
            // With no service for the city the full list is offered; with two or more, only the
            // city's services.
            ListActivity.selectServices(activity, services.isEmpty() ? mServices : services);
        }
    }

    /**
     * A service chosen in ListActivity (request 10). Without a waiting start-up the app goes home,
     * where the systems are loaded again for the new key.
     */
    public void selectService(TaxiCallerActivity activity, String key, String name) {
        // Compared before storing, since storeService overwrites the last key.
        boolean changed = !key.equals(getLastProgramKey());
        storeService(key, name);

        ProgramKeyListener listener = mSelectionListener;
        // Cleared before notifying, so a waiting start-up is answered for one pick only.
        mSelectionListener = null;
        if (listener != null) {
            listener.onSuccess(key);
        } else if (changed) {
            OfficeInfoCache.instance(activity).clear();
            activity.startExistingOrdersActivityWithoutDialog();
        }
    }

    /**
     * The choice was left without a result: a waiting start-up keeps the last service if there is
     * one.
     */
    public void cancelSelection() {
        ProgramKeyListener listener = mSelectionListener;
        mSelectionListener = null;
        // Leaving the list without a pick still answers the waiting start-up, so it does not hang.
        if (listener != null) {
            ServiceInfo lastService = getSelectedService();
            if (lastService != null) {
                listener.onSuccess(lastService.getKey());
            } else {
                listener.onError(ErrorType.ServiceNotSelected);
            }
        }
    }

    /**
     * Linear search of the current list by key; null when the key is absent.
     */
    private ServiceInfo findService(String key) {
        for (ServiceInfo service : mServices) {
            if (service.getKey().equals(key)) {
                return service;
            }
        }
        return null;
    }

    /**
     * Keeps the key and name, and the cache timestamps of get_group when it has them.
     */
    private void storeService(String key, String name) {
        SettingsProvider settings = getSettings();
        settings.setLastProgramKey(key);
        settings.setLastServiceName(name);
        YandexMetricaWrapper.setCurrentVTM(name);

        // Timestamps come only from a service found in the loaded list; for any other key just the
        // key and name are stored.
        ServiceInfo service = findService(key);
        if (service != null) {
            JSONObject data = service.mData;
            // A field missing from the JSON leaves the stored timestamp as it was.
            if (data.has(ApiConst.OPTIONS_TIMESTAMP)) {
                settings.setOptionsTimestamp(data.optLong(ApiConst.OPTIONS_TIMESTAMP));
            }
            if (data.has(ApiConst.CREW_GROUPS_TIMESTAMP)) {
                settings.setCrewGroupsTimestamp(data.optLong(ApiConst.CREW_GROUPS_TIMESTAMP));
            }
            if (data.has(ApiConst.REQUIREMENTS_TIMESTAMP)) {
                settings.setRequirementsTimestamp(data.optLong(ApiConst.REQUIREMENTS_TIMESTAMP));
            }
            if (data.has(ApiConst.TAXI_INFO_TIMESTAMP)) {
                settings.setTaxiInfoTimestamp(data.optLong(ApiConst.TAXI_INFO_TIMESTAMP));
            }
        }
    }

    private void loadServiceList() {
        // One request at a time: a call during a load returns without queuing anything, so callers
        // queue their work before calling.
        synchronized (this) {
            if (mLoading) {
                return;
            }
            mLoading = true;
        }
        // Needs mContext to be set; the whole request and its callback use this one context.
        final Context context = mContext;
        // Sent with the group key from resources and the check-connection timeout from an integer
        // resource.
        WebPlatformApi.getVirtualServiceList(context, context.getString(R.string.service_list_key),
                context.getResources().getInteger(R.integer.check_connection_timeout), new ApiCaller.ResultListener() {
                    @Override
                    public void onResult(int resultCode, JSONObject result) {
                        // resultCode is the HTTP status here.
                        boolean loaded = resultCode == HttpURLConnection.HTTP_OK && result != null
                                && readServiceList(context, result.optJSONObject(ApiConst.DATA_OBJECT));
                        List<Runnable> waiting;
                        // Flags and queue change under the lock, but the queued choices run after
                        // it is released.
                        synchronized (ServiceListProvider.this) {
                            mLoading = false;
                            mLoaded = loaded;
                            waiting = mWaitingForList;
                            mWaitingForList = new ArrayList<>();
                        }
                        // A refresh brings new timestamps for the service in use.
                        ServiceInfo lastService = getSelectedService();
                        if (lastService != null) {
                            storeService(lastService.getKey(), lastService.getName());
                        }
                        // Queued choices run even after a failed load; they then see the previous
                        // list, which is empty before the first success and so gives
                        // ConnectionError.
                        for (Runnable runnable : waiting) {
                            runnable.run();
                        }
                    }
                });
    }

    private boolean readServiceList(Context context, JSONObject data) {
        // False only when data or its services array is missing; a services array with no usable
        // entries still counts as loaded.
        JSONArray services = data == null ? null : data.optJSONArray(SERVICES_ARRAY);
        if (services == null) {
            return false;
        }
        // Icon size in pixels, put into each service's icon URL.
        int iconSize = context.getResources().getInteger(R.integer.company_icon_size);
        List<ServiceInfo> serviceList = new ArrayList<>();
        for (int i = 0; i < services.length(); i++) {
            JSONObject service = services.optJSONObject(i);
            if (service != null && !StringUtils.isEmpty(service.optString(KEY_FIELD))) {
                serviceList.add(new ServiceInfo(service, iconSize));
            }
        }
        List<CityInfo> cityList = new ArrayList<>();
        JSONArray cities = data.optJSONArray(CITIES_ARRAY);
        if (cities != null) {
            for (int i = 0; i < cities.length(); i++) {
                JSONObject city = cities.optJSONObject(i);
                if (city != null) {
                    cityList.add(new CityInfo(city));
                }
            }
        }
        // Both lists are built locally and assigned at the end, so no reader sees a half-filled
        // list.
        mServices = serviceList;
        mCities = cityList;
        return true;
    }
}
