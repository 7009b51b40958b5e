/*
 * Watches an address input field and turns typing into debounced geocoding requests whose results
 * fill a suggestion list. Each text change is checked again after 50 ms against the address the
 * host holds through ILocationEditWatcher. A real change posts a search on a Handler, after a
 * delay chosen by the configured geocoding source. The search runs local database or ZenreNix
 * server lookups on one shared worker thread, Yandex lookups through ApiWrapper, or both, and the
 * results go to processGeoCodingResults, which updates the list and the host. Choosing a street
 * fills the field with its text plus ", " and enters house mode, where later typing filters that
 * street's stored houses instead of searching streets again.
 */
package ru.zenrenix.tmtaxicaller.gui.misc;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.api.ApiWrapper;
import ru.zenrenix.tmtaxicaller.db.DbAndTMAddresses;
import ru.zenrenix.tmtaxicaller.db.LocalDb;
import ru.zenrenix.tmtaxicaller.domain.SuggestItem;
import ru.zenrenix.tmtaxicaller.domain.SuggestItemBuilder;
import ru.zenrenix.tmtaxicaller.utils.GeoUtils;
import ru.zenrenix.tmtaxicaller.utils.ReverseGeoCodingResultsCombiner;
import ru.zenrenix.tmtaxicaller.utils.ViewUtils;
import ru.zenrenix.tmtaxicaller.wrap.Customization;

/**
 * Extends CustomTextWatcher, so afterTextChanged is where typing enters; one instance serves one
 * edit field and one suggestion list, and it keeps the host callbacks for its whole lifetime.
 */
public class LocationEditWatcher extends CustomTextWatcher {
    /**
     * Delays in milliseconds passed to Handler.postDelayed. The short one is for sources that ask
     * the local database first. The long one is for sources whose first or parallel lookup is
     * remote, and it is also the wait before the Yandex fallback.
     */
    private static final int LOCAL_GEOCODING_DELAY = 300;
    private static final int REMOTE_GEOCODING_DELAY = 2000;

    private Context mContext;
    private InstantAutoComplete mEdit;
    private ListView mSuggestListView;
    private ILocationEditWatcher mLocationRecognizer;

    /**
     * Progress of the two-step "Than" sources. Initial runs the local or server lookup;
     * FirstCalled means that lookup found nothing, so the next timer run asks Yandex; SecondCalled
     * means both steps are spent or a house list is shown. Timer runs then do nothing until
     * checkChange, immediatelySearch or setSuggestItem resets the state to Initial.
     */
    private enum GeoCodingState {Initial, FirstCalled, SecondCalled}

    /**
     * Shared by all instances and created lazily in geoCodeLocalOrZenreNix; its single thread runs
     * lookups one after another in posting order.
     */
    private static ExecutorService mExecutorService = null;
    /**
     * Bound to the looper of the thread that builds the watcher. It carries both the 50 ms text
     * checks and the search callbacks, so clearGeocodingRequests drops both kinds.
     */
    private volatile Handler mTimer = null;
    /**
     * Built on the first postSearch with enough text and reused afterwards; it is kept in a field
     * so an item click can cancel just this callback.
     */
    private volatile Runnable mTimerCallBack = null;
    /**
     * Last chosen local or server address item. Non-null means the field is in street-then-house
     * mode, and geoCodeLocalOrZenreNix filters houses instead of searching streets.
     */
    private DbAndTMAddresses.AddressItem mLastAddress = null;
    /**
     * Set by postSearch and cleared by checkChange or processGeoCodingResults; while it is set,
     * immediatelySearch does nothing.
     */
    private boolean mDisableSearch;
    private GeoCodingState mGeoCodingState = GeoCodingState.Initial;

    /**
     * Houses of the last chosen street, filtered against the typed text in checkLastSuggestion;
     * null while no house list is stored.
     */
    private List<SuggestItem> mLastHouses;
    /**
     * Delay for searches started by typing, fixed once by setupSearchDelay.
     */
    private int mTimerInterval;

    /**
     * searchString is not stored. The Handler created here takes the current thread's Looper, so
     * the constructor has to run on a thread that has one.
     */
    public LocationEditWatcher(Context context, InstantAutoComplete edit, ListView suggestListView, String searchString, ILocationEditWatcher locationRecognizer) {
        this.mContext = context;
        this.mEdit = edit;
        this.mSuggestListView = suggestListView;
        mLocationRecognizer = locationRecognizer;
        mTimer = new Handler();
        setupSearchDelay();
    }

    /**
     * Picks the typing delay from the source asked first: 300 ms when the local database answers
     * first, 2000 ms otherwise. LocalAndYandex gets the long delay because every street search
     * also calls Yandex.
     */
    private void setupSearchDelay() {
        switch (Customization.GeoCoding.getSource()) {
            case Yandex:
                mTimerInterval = REMOTE_GEOCODING_DELAY;
                break;
            case Local:
                mTimerInterval = LOCAL_GEOCODING_DELAY;
                break;
            case ZenreNix:
                mTimerInterval = REMOTE_GEOCODING_DELAY;
                break;

            case LocalThanYandex:
                mTimerInterval = LOCAL_GEOCODING_DELAY;
                break;

            case ZenreNixThanYandex:
                mTimerInterval = REMOTE_GEOCODING_DELAY;
                break;

            case LocalAndYandex:
                mTimerInterval = REMOTE_GEOCODING_DELAY;
                break;

            case ZenreNixAndYandex:
                mTimerInterval = REMOTE_GEOCODING_DELAY;
                break;
        }
    }

    /**
     * Defers the work by 50 ms on mTimer instead of acting inside the callback, and checkChange
     * then reads the field's current text rather than s. Each keystroke posts its own check, and a
     * later clearGeocodingRequests removes any check still pending.
     */
    @Override
    public void afterTextChanged(final Editable s) {
        mTimer.postDelayed(new Runnable() {
            @Override
            public void run() {
                checkChange(s);
            }
        }, 50);
    }

    private void checkChange(Editable s) {
        // Any earlier "unknown address" error goes away as soon as the text changes.
        mEdit.setError(null);

        if (mEdit.isFocused()) {
            mEdit.showClearButton();
        }

        // Only text that differs from the address the host holds starts a search, so an edit made
        // after the host was updated causes no new search.
        String newAddress = mEdit.getEditableText().toString();
        String oldAddress = mLocationRecognizer.onGetAddress();
        if (!newAddress.equals(oldAddress)) {
            // Changed text invalidates the shown location: the icon goes back to search, the state
            // restarts and pending searches are dropped before the new delayed search is posted.
            setIcon(null);
            mDisableSearch = false;
            clearGeocodingRequests();
            mGeoCodingState = GeoCodingState.Initial;
            postSearch(mTimerInterval, newAddress);
        }
    }

    /**
     * Removes every pending callback on mTimer, both queued text checks and search runs.
     */
    public void clearGeocodingRequests() {
        if (mTimer != null) {
            mTimer.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Runs the lookup on the shared worker thread, not on the calling thread. The list and the
     * error are then set through runOnUiThread inside the methods it reaches.
     */
    private void geoCodeLocalOrZenreNix(final String searchAddress) {
        // Double-checked creation under a lock on the class object, so two watchers cannot each
        // create an executor.
        if (mExecutorService == null) {
            synchronized (getClass()) {
                if (mExecutorService == null) {
                    mExecutorService = Executors.newFixedThreadPool(1);
                }
            }
        }
        mExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // With no chosen address the text is a street or POI query, and any stored
                    // houses are discarded.
                    if (mLastAddress == null) {
                        suggestStreetsAndPOIs(searchAddress);
                        mLastHouses = null;
                    } else {// уже была условная связка - улица-дом
                        // When containedIn rejects the chosen house but accepts its parent street,
                        // the user is retyping the house number, so the stored houses are filtered
                        // again. When even the street is rejected, house mode ends and a new
                        // street search runs.
                        if (!mLastAddress.containedIn(searchAddress)) { // если надо выбрать другую улицу
                            if (mLastAddress.getType() == DbAndTMAddresses.AddressType.House && mLastAddress.getParent().containedIn(searchAddress)) { // если исправляем номер дома
                                hideProgress();
                                checkLastSuggestion();
                            } else {
                                setLastAddress(null);
                                suggestStreetsAndPOIs(searchAddress);
                                mLastHouses = null;
                            }
                        } else { // продолжаем работу с номером дома
                            hideProgress();
                            checkLastSuggestion();
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Called from the worker thread. Narrows the stored houses to those whose contains accepts the
     * current text and shows them. An empty result shows the unknown-address error only when
     * Yandex is off, since Yandex may still add houses.
     */
    protected void checkLastSuggestion() {
        ListAdapter adapter = mSuggestListView.getAdapter();
        if (adapter != null) {
            final String testText = mEdit.getEditableText().toString();// чтобы потом удалять объекты, не проходящие по маске
            // Stored houses exist only after a street was chosen from a local or server source.
            // Without them, a Yandex-only lookup runs, but only when Yandex is enabled and the
            // current list is empty.
            if (mLastHouses != null) {
                // Set when any house's text equals the input ignoring case, even one that contains
                // rejected; it decides whether a Than source asks Yandex.
                boolean hasExactMatch = false;
                final ArrayList<SuggestItem> filteredHouses = new ArrayList<>();
                for (SuggestItem house : mLastHouses) {
                    if (house instanceof DbAndTMAddresses.House) {
                        if (((DbAndTMAddresses.House) house).contains(testText)) {
                            filteredHouses.add(house);
                        }
                        if (house.toString().equalsIgnoreCase(testText)) {
                            hasExactMatch = true;
                        }
                    }
                }

                processGeoCodingResults(filteredHouses, !Customization.GeoCoding.useYandex(), false);

                // The local or server houses are already shown at this point; the Yandex answer
                // later replaces them with the merged list.
                if (needAdditionalYandexGeoCodingForHouse(hasExactMatch)) {
                    // additional Yandex geocoding
                    // добавляем и геокодируем с яндеком
                    ApiWrapper.geoCodeWithYandexProxyMethod(mContext, testText, new GeoUtils.SuggestItemListener<SuggestItem>() {
                        @Override
                        public void onResult(List<SuggestItem> geoInfoList) {
                            if (geoInfoList != null) {
                                // Duplicates are found by text ignoring case: a Yandex item
                                // "lenina, 5" is dropped when "Lenina, 5" is already listed.
                                for (SuggestItem newItem : geoInfoList) {
                                    boolean alreadyExists = false;
                                    for (SuggestItem oldItem : filteredHouses) {
                                        if (oldItem.toString().equalsIgnoreCase(newItem.toString())) {
                                            alreadyExists = true;
                                            break;
                                        }
                                    }
                                    if (!alreadyExists) {
                                        filteredHouses.add(newItem);
                                    }
                                }
                            }
                            // The merged list is sorted, then handed to processGeoCodingResults on
                            // the UI thread.
                            GeoUtils.sortGeoInfoList(filteredHouses);
                            ((Activity) mContext).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    processGeoCodingResults(filteredHouses);
                                }
                            });
                        }
                    });
                }
            } else if (Customization.GeoCoding.useYandex() && adapter.getCount() == 0) {
                // пытаемся только геокодировать адрес в Яндексе
                geoCodeWithYandex(testText);
            }
        }
    }

    /**
     * Decides whether house suggestions also come from Yandex. "And" sources always merge in
     * Yandex results. "Then" sources ask Yandex only when no local or server house matched the
     * text exactly. ZenreNix and Local sources never ask Yandex.
     */
    private boolean needAdditionalYandexGeoCodingForHouse(boolean hasExactAddressMatch) {
        boolean retValue;
        switch (Customization.GeoCoding.getSource()) {
            // The plain Yandex source also returns true.
            case Yandex:
            case LocalAndYandex:
            case ZenreNixAndYandex:
                retValue = true;
                break;

            case LocalThanYandex:
            case ZenreNixThanYandex:
                // Example: input "Lenina, 5" with a stored house of the same text gives
                // hasExactMatch true, so Yandex is not asked; for "Lenina, 5a" with no such house
                // it is asked.
                retValue = !hasExactAddressMatch;
                break;

            case ZenreNix: // номера домов и так приходят с сервера такси
            case Local: // для локальной БД не пытаемся дополнительно геокодировать
            default:
                retValue = false;
                break;
        }
        return retValue;
    }

    /**
     * Local sources read the houses synchronously from LocalDb, show them and store them; ZenreNix
     * sources request them from the server. Than sources act only in the Initial state and then
     * move straight to SecondCalled, so timer runs stay idle until the state is reset.
     */
    protected void suggestHouses(DbAndTMAddresses.Street street) throws IOException {
        // Cleared first, so the previous street's houses are not filtered while a server request
        // is still pending.
        mLastHouses = null;

        final List<SuggestItem> objects;

        Customization.GeoCoding.Source geoCodingSource = Customization.GeoCoding.getSource();
        switch (geoCodingSource) {
            case LocalThanYandex:
                switch (mGeoCodingState) {
                    case Initial:
                        objects = SuggestItemBuilder.toSuggestItemList(LocalDb.instance(mContext).getHouses(street));
                        processGeoCodingResults(objects);
                        storeHouses(objects);
                        mGeoCodingState = GeoCodingState.SecondCalled;
                        break;
                }
                break;

            case ZenreNixThanYandex:
                switch (mGeoCodingState) {
                    case Initial:
                        geoCodeHousesWithZenreNix(street);
                        mGeoCodingState = GeoCodingState.SecondCalled;
                        break;
                }
                break;

            case Local:
                objects = SuggestItemBuilder.toSuggestItemList(LocalDb.instance(mContext).getHouses(street));
                processGeoCodingResults(objects);
                storeHouses(objects);
                break;

            case LocalAndYandex:
                objects = SuggestItemBuilder.toSuggestItemList(LocalDb.instance(mContext).getHouses(street));
                processGeoCodingResults(objects);
                storeHouses(objects);
                break;

            case ZenreNix:
                geoCodeHousesWithZenreNix(street);
                break;

            case ZenreNixAndYandex:
                geoCodeHousesWithZenreNix(street);
                break;
        }
    }

    private void storeHouses(List<SuggestItem> objects) {
        mLastHouses = objects;
    }

    /**
     * Asks the server for houses by street name and city. Only a non-null reply is shown, stored
     * for later filtering and used to hide the progress indicator.
     */
    private void geoCodeHousesWithZenreNix(final DbAndTMAddresses.Street street) {
        showProgress();
        ApiWrapper.getHousesFromTM(mContext, street.getName(), null, street.getCity(), new GeoUtils.SuggestItemListener<DbAndTMAddresses.AddressItem>() {
            @Override
            public void onResult(List<DbAndTMAddresses.AddressItem> geoInfoList) {
                if (geoInfoList != null) {
                    final List<SuggestItem> convertedObjects = SuggestItemBuilder.toSuggestItemList(geoInfoList);
                    processGeoCodingResults(convertedObjects);
                    storeHouses(convertedObjects);
                    hideProgress();
                }
            }
        });
    }

    /**
     * Local queries are limited to Customization.getMaxSearchedItemsCount() items. Results reach
     * processGeoCodingResults directly, through a listener or through a combiner. In a Than
     * source, an empty first lookup reposts the search instead.
     */
    private void suggestStreetsAndPOIs(final String searchAddress) throws IOException {
        List<SuggestItem> objects;

        int maxObjectsCount = Customization.getMaxSearchedItemsCount();
        Customization.GeoCoding.Source geoCodingSource = Customization.GeoCoding.getSource();
        switch (geoCodingSource) {
            case LocalThanYandex:
                switch (mGeoCodingState) {
                    case Initial:
                        // A local database failure counts as no result, which leads to the Yandex
                        // fallback.
                        try {
                            objects = SuggestItemBuilder.toSuggestItemList(LocalDb.instance(mContext).getStreetsAndPOIs(mContext, searchAddress, maxObjectsCount));
                        } catch (Exception ex) {
                            objects = new ArrayList<>();
                        }
                        // Trace: "Lenin" finds nothing locally, so the state becomes FirstCalled
                        // and the search is posted again with the 2000 ms delay. When it fires,
                        // the timer callback sees FirstCalled, calls Yandex and sets SecondCalled.
                        mGeoCodingState = GeoCodingState.FirstCalled;
                        if (objects.size() > 0) {
                            processGeoCodingResults(objects);
                        } else {
                            postSearch(REMOTE_GEOCODING_DELAY, searchAddress);
                        }
                        break;
                }
                break;

            case ZenreNixThanYandex:
                switch (mGeoCodingState) {
                    case Initial:
                        getCodeStreetsAndPoisWithZenreNix(searchAddress, new GeoCodeResultsListener() {
                            @Override
                            public void onResult(List<SuggestItem> objects) {
                                // Same fallback as the local branch, but decided inside the server
                                // callback; a null server reply is not forwarded, so this listener
                                // does not run for it.
                                mGeoCodingState = GeoCodingState.FirstCalled;
                                if (objects.size() > 0) {
                                    processGeoCodingResults(objects);
                                } else {
                                    postSearch(REMOTE_GEOCODING_DELAY, searchAddress);
                                }
                            }
                        });
                        break;
                }
                break;

            case Local:
                objects = SuggestItemBuilder.toSuggestItemList(LocalDb.instance(mContext).getStreetsAndPOIs(mContext, searchAddress, maxObjectsCount));
                processGeoCodingResults(objects);
                break;

            case LocalAndYandex:
                // The combiner gets the local items as its first list and the Yandex items as its
                // second; whatever it passes to its listener is shown.
                final ReverseGeoCodingResultsCombiner localAndYandexCombiner = new ReverseGeoCodingResultsCombiner(new ReverseGeoCodingResultsCombiner.FinishCombineListener() {
                    @Override
                    public void onResult(List<SuggestItem> suggestItems) {
                        processGeoCodingResults(suggestItems);
                    }
                });

                List<SuggestItem> localObjects = SuggestItemBuilder.toSuggestItemList(LocalDb.instance(mContext).getStreetsAndPOIs(mContext, searchAddress, maxObjectsCount));
                // Local items are added synchronously, before the Yandex request starts.
                localAndYandexCombiner.addAddressItems1(localObjects);
                ApiWrapper.geoCodeWithYandexProxyMethod(mContext, searchAddress, new GeoUtils.SuggestItemListener<SuggestItem>() {
                    @Override
                    public void onResult(List<SuggestItem> geoInfoList) {
                        localAndYandexCombiner.addAddressItems2(geoInfoList);
                    }
                });
                break;

            case ZenreNix:
                getCodeStreetsAndPoisWithZenreNix(searchAddress, new GeoCodeResultsListener() {
                    @Override
                    public void onResult(List<SuggestItem> objects) {
                        processGeoCodingResults(objects);
                    }
                });
                break;

            case ZenreNixAndYandex:
                final ReverseGeoCodingResultsCombiner zenreNixAndYandexCombiner = new ReverseGeoCodingResultsCombiner(new ReverseGeoCodingResultsCombiner.FinishCombineListener() {
                    @Override
                    public void onResult(List<SuggestItem> suggestItems) {
                        processGeoCodingResults(suggestItems);
                    }
                });
                // Both requests start at once; the combiner gets server items, which arrive only
                // when the reply is non-null, as its first list and Yandex items as its second.
                getCodeStreetsAndPoisWithZenreNix(searchAddress, new GeoCodeResultsListener() {
                    @Override
                    public void onResult(List<SuggestItem> objects) {
                        zenreNixAndYandexCombiner.addAddressItems1(objects);
                    }
                });
                ApiWrapper.geoCodeWithYandexProxyMethod(mContext, searchAddress, new GeoUtils.SuggestItemListener<SuggestItem>() {
                    @Override
                    public void onResult(List<SuggestItem> geoInfoList) {
                        zenreNixAndYandexCombiner.addAddressItems2(geoInfoList);
                    }
                });
                break;
        }
    }

    /**
     * Converts the server's address items to suggest items and forwards them; a null reply is
     * dropped.
     */
    private void getCodeStreetsAndPoisWithZenreNix(String searchAddress, final GeoCodeResultsListener resultsListener) {
        ApiWrapper.getStreetsAndPOIFromTM(mContext, searchAddress, new GeoUtils.SuggestItemListener<DbAndTMAddresses.AddressItem>() {
            @Override
            public void onResult(List<DbAndTMAddresses.AddressItem> geoInfoList) {
                if (geoInfoList != null) {
                    final List<SuggestItem> convertedObjects = SuggestItemBuilder.toSuggestItemList(geoInfoList);
                    resultsListener.onResult(convertedObjects);
                }
            }
        });
    }

    /**
     * Replaces the suggestion list on the UI thread and then checks the shown items for an
     * automatic selection. With needClearEdit, the text is emptied only after the new adapter is
     * in place.
     */
    public void setSuggestList(final List<SuggestItem> objects, final boolean needClearEdit) {
        Activity a = (Activity) mEdit.getContext();
        a.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                BaseAdapter objectsAdapter = getStandardAdapter(mContext, objects);
                mSuggestListView.setAdapter(objectsAdapter);
                objectsAdapter.notifyDataSetChanged();

                if (needClearEdit) {
                    // сначала обновляем список выбора (адаптер), а потом уже чистим текст
                    mEdit.setText("");
                }

                checkForAutoSelectItem(objects);

                hideProgress();

                mSuggestListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Only mTimerCallBack is removed; queued 50 ms text checks stay.
                        if (mTimer != null) {
                            if (mTimerCallBack != null) {
                                // убрали задачу, чтобы она не выполнилась
                                mTimer.removeCallbacks(mTimerCallBack);
                            }
                        }
                        // The row position matches the index in objects because getStandardAdapter
                        // keeps their order.
                        SuggestItem clickedSuggestItem = objects.get(position);
                        selectItem(clickedSuggestItem);
                    }

                });
            }
        });
    }

    /**
     * Если введенный адрес точно совпал с единственным элементом списка (и это не улица),
     * то этот элемент выбирается автоматически.
     */
    private void checkForAutoSelectItem(List<SuggestItem> objects) {
        // Example: text "lenina, 5" with items "Lenina, 5" (a house) and "Lenina, 50" gives one
        // match, so the house is selected. Two matches, or a single street match, select nothing.
        // Null items are skipped.
        int matchedItemCount = 0;
        SuggestItem matchedItem = null;
        for (SuggestItem testItem : objects) {
            if (testItem != null && testItem.toString().equalsIgnoreCase(mEdit.getText().toString())) {
                matchedItemCount++;
                matchedItem = testItem;
            }
        }

        if (matchedItemCount == 1) {
            // Улицы автоматически не выбираем
            if (!(matchedItem instanceof DbAndTMAddresses.Street)) {
                selectItem(matchedItem);
            }
        }
    }

    /**
     * Local and server address items go through setLastAddress and setSuggestItem, which may
     * switch to house mode. Any other item is reported to the host as the final location at once.
     */
    private void selectItem(SuggestItem item) {
        if (item instanceof DbAndTMAddresses.AddressItem) {
            setLastAddress((DbAndTMAddresses.AddressItem) item);
            setSuggestItem();
        } else {
            mLocationRecognizer.onSetAddress(item.toString());
            mLocationRecognizer.onLocationDefined(item);
            mLocationRecognizer.onFinishGeocoding();
            setIcon(item);
        }
    }

    /**
     * Builds one row per item, mapping its icon resource to R.id.icon1 and its text to text1 of
     * list_item_address. Types other than House, Street and POI get resource 0. A null list gives
     * an empty adapter, which processGeoCodingResults uses to clear the list.
     */
    public static BaseAdapter getStandardAdapter(Context context, List<SuggestItem> objects) {
        final String ATTRIBUTE_NAME_ICON = "icon";
        final String ATTRIBUTE_NAME_TITLE = "title";
        String[] from = {ATTRIBUTE_NAME_ICON, ATTRIBUTE_NAME_TITLE};
        int[] to = {R.id.icon1, android.R.id.text1};

// массив данных
        List<Map<String, Object>> data = new ArrayList<>();
        if (objects != null) {
            for (SuggestItem o : objects) {
                Map<String, Object> m;
                m = new HashMap<>();

                int iconId = 0;
                switch (o.getType()) {
                    case House:
                        iconId = R.drawable.ic_house2;
                        break;
                    case Street:
                        iconId = R.drawable.ic_street;
                        break;
                    case POI:
                        iconId = R.drawable.ic_poi;
                        break;
                }

                m.put(ATTRIBUTE_NAME_ICON, iconId);
                m.put(ATTRIBUTE_NAME_TITLE, o.toString());
                data.add(m);
            }
        }

        return new SimpleAdapter(context, data, R.layout.list_item_address, from, to);
    }

    private void geoCodeWithYandex(String searchAddress) {
        ApiWrapper.geoCodeWithYandexProxyMethod(mContext, searchAddress, new GeoUtils.SuggestItemListener<SuggestItem>() {
            @Override
            public void onResult(List<SuggestItem> geoInfoList) {
                // единственный результат выбирается автоматически, только если источник - Yandex
                processGeoCodingResults(geoInfoList, true, Customization.GeoCoding.getSource() == Customization.GeoCoding.Source.Yandex);
            }
        });
    }

    /**
     * Default handling: an empty result shows the error, and a single result is taken only if it
     * matches the text.
     */
    public void processGeoCodingResults(List<SuggestItem> geoInfoList) {
        processGeoCodingResults(geoInfoList, true, false);
    }

    /**
     * The common end point of every lookup. A null list only hides the progress indicator; it
     * leaves mDisableSearch and the host unchanged. An empty list clears the suggestions and, when
     * asked, shows the error. A single item that equals the trimmed text ignoring case, or any
     * single item when autoSelectSingleResult is set, becomes the defined location, fills the
     * field and is listed. Otherwise the items are only listed.
     */
    public void processGeoCodingResults(final List<SuggestItem> geoInfoList, final boolean showErrorForEmptyList, boolean autoSelectSingleResult) {
        if (geoInfoList == null) {
            hideProgress();
        } else {
            switch (geoInfoList.size()) {
                case 0:
                    ((Activity) mEdit.getContext()).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mSuggestListView.setAdapter(getStandardAdapter(mContext, null));
                            if (showErrorForEmptyList) {
                                mEdit.setErrorColor(ContextCompat.getColor(mContext, R.color.secondary_text));
                                mEdit.setError(mContext.getString(R.string.unknownAddressErrorMessage));
                            }
                        }
                    });
                    break;
                case 1:
                    SuggestItem newAddress = geoInfoList.get(0);
                    // Example: field "  lenina, 5 " trims to "lenina, 5", which matches "Lenina,
                    // 5" ignoring case.
                    if (newAddress.toString().equalsIgnoreCase(mEdit.getEditableText().toString().trim()) || autoSelectSingleResult) {
                        mLocationRecognizer.onLocationDefined(geoInfoList.get(0));

                        ViewUtils.setViewText((Activity) mEdit.getContext(), mEdit, newAddress.toString());

                        setSuggestList(geoInfoList, false);
                    } else {
                        setSuggestList(SuggestItemBuilder.toSuggestItemList(geoInfoList), false);
                    }

                    break;
                default:
                    setSuggestList(SuggestItemBuilder.toSuggestItemList(geoInfoList), false);
                    break;
            }

            // Allows immediatelySearch again now that this search has an answer.
            mDisableSearch = false;

            mLocationRecognizer.onFinishGeocoding();
            hideProgress();
        }
    }

    /**
     * Switches to the UI thread because its callers include the worker thread in
     * geoCodeLocalOrZenreNix.
     */
    private void hideProgress() {
        Activity activity = (Activity) mEdit.getContext();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mLocationRecognizer.onGetAddressProgress().setVisibility(View.INVISIBLE);
                mLocationRecognizer.onGetHiddingIcon().setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Passing null ends house mode, so the next lookup searches streets and POIs.
     */
    public void setLastAddress(DbAndTMAddresses.AddressItem addressItem) {
        mLastAddress = addressItem;
    }

    /**
     * Needs mLastAddress set. A house or POI completes geocoding. A street fills the field with
     * its text plus ", " ("Lenina" becomes "Lenina, ") and starts house suggestion. The icon
     * follows the chosen type in every case.
     */
    private void setSuggestItem() {
        if (mLocationRecognizer != null) {
            mLocationRecognizer.onSetAddress(mLastAddress.toString());
        }
        DbAndTMAddresses.AddressType addressType = mLastAddress.getType();
        switch (addressType) {
            case House:
                if (mLocationRecognizer != null) {
                    mLocationRecognizer.onSetAddress(mLastAddress.toString());

                    mLocationRecognizer.onLocationDefined(mLastAddress);
                    mLocationRecognizer.onFinishGeocoding();
                }
                break;
            case Street:
                // The host gets the new text before setText, so the checkChange that setText
                // triggers sees equal texts and starts no street search.
                final String text = mLastAddress.toString() + ", ";
                if (mLocationRecognizer != null) {
                    mLocationRecognizer.onSetAddress(text);
                }
                mEdit.setText(text);
                // The cursor goes to the end, so the house number is typed after ", ".
                mEdit.setSelection(mEdit.getText().length());

                // дома улицы предлагаем отдельной задачей в очереди главного потока
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Reset to Initial because the Than branches of suggestHouses act only
                            // in that state.
                            mGeoCodingState = GeoCodingState.Initial;
                            suggestHouses((DbAndTMAddresses.Street) mLastAddress);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                });
                break;
            case POI:
                if (mLocationRecognizer != null) {
                    mLocationRecognizer.onSetAddress(mLastAddress.toString());

                    mLocationRecognizer.onLocationDefined(mLastAddress);
                    mLocationRecognizer.onFinishGeocoding();
                }
                break;
        }

        setIcon(mLastAddress);
    }

    /**
     * Shows the search icon for no item, no type, or a street whose geo point GeoUtils.isEmpty
     * reports as empty; otherwise the house, street or POI icon. Other types leave resource 0.
     */
    private void setIcon(SuggestItem suggestItem) {
        int icon = 0;
        if (suggestItem == null) {
            icon = R.drawable.ic_search;
        } else {
            DbAndTMAddresses.AddressType addressType = suggestItem.getType();
            if (addressType == null) {
                icon = R.drawable.ic_search;
            } else {
                switch (addressType) {
                    case House:
                        icon = R.drawable.ic_house2;
                        break;
                    case Street:
                        if (GeoUtils.isEmpty(suggestItem.getGeoPoint())) {
                            // для улицы без координат - значок поиска
                            icon = R.drawable.ic_search;
                        } else {
                            icon = R.drawable.ic_street;
                        }
                        break;
                    case POI:
                        icon = R.drawable.ic_poi;
                        break;
                }
            }
        }
        mLocationRecognizer.onGetHiddingIcon().setImageResource(icon);
    }

    /**
     * Searches without the typing delay, unless a search was posted and has not been answered yet.
     * postSearch first stores this text in the host, which the callback then reads.
     */
    public void immediatelySearch() {
        if (!mDisableSearch) {
            mGeoCodingState = GeoCodingState.Initial;
            clearGeocodingRequests();
            postSearch(0, mEdit.getEditableText().toString());
        }
    }

    /**
     * Marks a search as pending, clears the host's location and stores the new text there, even
     * when the text is too short. Only text whose trimmed length reaches
     * Customization.getMinCharsForSearch() posts the callback. With a minimum of 3, " ab " trims
     * to 2 characters, so nothing is posted and mDisableSearch stays set.
     */
    private void postSearch(int timerInterval, final String newAddress) {
        mDisableSearch = true;

        mLocationRecognizer.onFirstChanged();

        mLocationRecognizer.onLocationDefined(null);

        mLocationRecognizer.onSetAddress(newAddress);

        if (newAddress.trim().length() >= Customization.getMinCharsForSearch()) {
            final Customization.GeoCoding.Source geoCodingSource = Customization.GeoCoding.getSource();
            // Built only once, so the source captured here is the one read at the first posting.
            // Each run reads the address from the host at run time, so it searches the latest
            // stored text.
            if (mTimerCallBack == null) {
                mTimerCallBack = new Runnable() {
                    @Override
                    public void run() {
                        final String address = mLocationRecognizer.onGetAddress();
                        // An empty host address skips both the progress indicator and the search.
                        if (!(address == null || address.length() == 0)) {
                            showProgress();

                            switch (geoCodingSource) {
                                case Yandex:
                                    geoCodeWithYandex(address);
                                    break;

                                case Local:
                                case ZenreNix:
                                    geoCodeLocalOrZenreNix(address);
                                    break;

                                // Initial runs the local or server lookup. FirstCalled, set after
                                // that lookup found nothing, asks Yandex once. SecondCalled
                                // matches no case and does nothing.
                                case LocalThanYandex:
                                    switch (mGeoCodingState) {
                                        case Initial:
                                            geoCodeLocalOrZenreNix(address);
                                            Log.d("GEOCODING", "Showing local results for address:" + address);
                                            break;

                                        case FirstCalled:
                                            geoCodeWithYandex(address);
                                            Log.d("GEOCODING", "Showing yandex results for address:" + address);
                                            mGeoCodingState = GeoCodingState.SecondCalled;
                                            break;
                                    }
                                    break;

                                case ZenreNixThanYandex:
                                    switch (mGeoCodingState) {
                                        case Initial:
                                            geoCodeLocalOrZenreNix(address);
                                            break;

                                        case FirstCalled:
                                            geoCodeWithYandex(address);
                                            mGeoCodingState = GeoCodingState.SecondCalled;
                                            break;
                                    }
                                    break;

                                // The combined sources also start in geoCodeLocalOrZenreNix; the
                                // Yandex part is added in suggestStreetsAndPOIs or
                                // checkLastSuggestion.
                                case LocalAndYandex:
                                    geoCodeLocalOrZenreNix(address);
                                    break;

                                case ZenreNixAndYandex:
                                    geoCodeLocalOrZenreNix(address);
                                    break;
                            }
                        }
                    }
                };
            }

            // Drops any earlier pending run before posting again, so a burst of changes yields one
            // search.
            clearGeocodingRequests();

            if (timerInterval > 0) {
                mTimer.postDelayed(mTimerCallBack, timerInterval);
            } else {
                mTimer.post(mTimerCallBack);
            }
        }
    }

    private void geoCodeLocalAndYandex(String address) {
    }

    /**
     * Unlike hideProgress, this changes the views on the calling thread.
     */
    private void showProgress() {
        mLocationRecognizer.onGetHiddingIcon().setVisibility(View.INVISIBLE);
        mLocationRecognizer.onGetAddressProgress().setVisibility(View.VISIBLE);
    }

    /**
     * Callbacks the host implements. The host keeps the current address text through onGetAddress
     * and onSetAddress, receives the defined location or null, hears when geocoding ends, and
     * supplies the icon and progress views that this class toggles.
     */
    public interface ILocationEditWatcher {
        void returnAddressToMap();

        void onFinishGeocoding();

        String onGetAddress();

        void onFirstChanged();

        void onSetAddress(String address);

        void onLocationDefined(SuggestItem suggestItem);

        ImageView onGetHiddingIcon();

        View onGetAddressProgress();
    }

    /**
     * Receives the converted, non-null server results from getCodeStreetsAndPoisWithZenreNix.
     */
    private interface GeoCodeResultsListener {
        void onResult(List<SuggestItem> objects);
    }

}
