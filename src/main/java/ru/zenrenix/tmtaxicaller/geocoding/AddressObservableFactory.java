/*
 * Turns what the user types or picks on an address screen into lists of address suggestions and
 * renders them in a list view. Typed text is debounced, compared with the address already held,
 * checked against a minimum length and sent through a geocoding transformer chosen by the
 * configured source. Picking a street pushes it into a house lookup, and picking a house or POI
 * filters the list already shown. startObserving makes the one subscription that renders each
 * list, wires item clicks and may auto-select an item or return to the map. The last picked
 * address, the loaded houses and the adapter's items are instance state shared by the click
 * handlers and the lookup methods, so earlier picks decide which lookup geoCodeLocalOrZenreNix
 * runs next.
 */
package ru.zenrenix.tmtaxicaller.geocoding;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.fernandocejas.frodo.annotation.RxLogObservable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.api.ApiWrapper;
import ru.zenrenix.tmtaxicaller.db.DbAndTMAddresses;
import ru.zenrenix.tmtaxicaller.db.LocalDb;
import ru.zenrenix.tmtaxicaller.domain.SuggestItem;
import ru.zenrenix.tmtaxicaller.domain.SuggestItemBuilder;
import ru.zenrenix.tmtaxicaller.geocoding.transformers.GeoCodingTransformer;
import ru.zenrenix.tmtaxicaller.geocoding.transformers.LocalGeoCodingTransformer;
import ru.zenrenix.tmtaxicaller.geocoding.transformers.LocalPlusYandexTransformer;
import ru.zenrenix.tmtaxicaller.geocoding.transformers.LocalThenYandexTransformer;
import ru.zenrenix.tmtaxicaller.geocoding.transformers.ZenreNixGeoCodingTransformer;
import ru.zenrenix.tmtaxicaller.geocoding.transformers.ZenreNixPlusYandexTransformer;
import ru.zenrenix.tmtaxicaller.geocoding.transformers.ZenreNixThenYandexTransformer;
import ru.zenrenix.tmtaxicaller.geocoding.transformers.TwoGisGeocodingTransformer;
import ru.zenrenix.tmtaxicaller.geocoding.transformers.YandexGeoCodingTransformer;
import ru.zenrenix.tmtaxicaller.gui.forms.SelectAddressActivity;
import ru.zenrenix.tmtaxicaller.gui.misc.InstantAutoComplete;
import ru.zenrenix.tmtaxicaller.gui.misc.LocationEditWatcher;
import ru.zenrenix.tmtaxicaller.utils.AnimationUtils;
import ru.zenrenix.tmtaxicaller.utils.GeoUtils;
import ru.zenrenix.tmtaxicaller.utils.InputTokenizer;
import ru.zenrenix.tmtaxicaller.utils.RxEvents;
import ru.zenrenix.tmtaxicaller.utils.StringUtils;
import ru.zenrenix.tmtaxicaller.wrap.Customization;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.functions.Func2;
import rx.schedulers.Schedulers;
import rx.subjects.BehaviorSubject;
import rx.subjects.PublishSubject;

/**
 * Construct it with a context that is a SelectAddressActivity, then call startObserving. Each call
 * to startObserving builds and subscribes a fresh pipeline.
 */
public class AddressObservableFactory {

    /**
     * Debounce window in milliseconds for sources that search the local database first.
     */
    private static final int LOCAL_GEOCODING_DELAY = 500;
    /**
     * Debounce window in milliseconds for sources that start with a remote request. It is longer
     * so that fewer requests go out while the user is still typing.
     */
    private static final int REMOTE_GEOCODING_DELAY = 1500;
    /**
     * Static, so all instances share it. It caches the street picked in setSuggestItem, and the
     * text pipeline drops that cache once the input no longer begins with that street and city.
     */
    public static GeocodingStreetData mGeocodingStreetData = new GeocodingStreetData();
    private Context mContext;
    private InstantAutoComplete mAddressEdit;
    private ListView mSuggestListView;
    private LocationEditWatcher.ILocationEditWatcher mLocationRecognizer;
    private Observable<String> mSearchClickObservable;
    private PublishSubject<DbAndTMAddresses.Street> mStreetHousesObservable;
    private Customization.GeoCoding.Source mGeoCodingSource;
    private PublishSubject<String> mSelectFromListObservable;
    private PublishSubject<String> mSelectFromListAndRunSearchObservable;
    /**
     * Address item picked last through selectItem or setLastAddress. While it is null,
     * geoCodeLocalOrZenreNix searches streets and POIs. geoCodeLocalOrZenreNix clears it when the
     * input no longer mentions it or its street.
     */
    private DbAndTMAddresses.AddressItem mLastAddress = null;
    /**
     * Set on each list click and read by the next emission in startObserving, which may then
     * return to the map. The constructor sets it to false before any list is shown.
     */
    private boolean  mListClicked = true;
    /**
     * Item from the previous list click, compared with the text in the field to spot a second
     * click on the same street's houses.
     */
    private SuggestItem mLastClickedSuggestItem = null;
    /**
     * Number of transformer lookups started and not yet answered. It goes up before each lookup
     * and down for each list that comes back, and the progress spinner hides only at zero.
     */
    private int mRequestsCount;
    /**
     * Debounce window passed to addressObservable by startObserving, set from the source in
     * setupSearchDelay.
     */
    private int mTimerInterval;
    /**
     * Houses loaded for the current street, or null when none are loaded. Each suggestHouses call
     * sets it to null, and storeHouses fills it. checkLastSuggestion filters this list when it is
     * present.
     */
    private List<SuggestItem> mLastHouses;
    /**
     * List last handed to the adapter. filterSuggestion searches it, so it has to be set by a
     * rendered emission before a house or POI can be picked.
     */
    private List<SuggestItem> mCurrentAdapterObjects;
    /**
     * Single-thread executor created on first use in geoCodeLocalOrZenreNix, so that lookups made
     * through it are subscribed one at a time in call order.
     */
    private ExecutorService mExecutorService;


    /**
     * The geocoding source is read once here and fixed for this instance. The subjects are created
     * before anything subscribes, so emissions from the click handlers have a stream to land in.
     */
    public AddressObservableFactory(Context context, InstantAutoComplete addressEdit, ListView suggestListView, LocationEditWatcher.ILocationEditWatcher locationRecognizer,
                                    Observable<String> searchClickObservable) {
        mContext = context;
        mAddressEdit = addressEdit;
        mSuggestListView = suggestListView;
        mLocationRecognizer = locationRecognizer;
        mSearchClickObservable = searchClickObservable;
        mGeoCodingSource = Customization.GeoCoding.getSource();
        // Starts false so the first rendered list cannot send the user back to the map.
        mListClicked = false;
        mSelectFromListObservable = PublishSubject.create();
        mSelectFromListAndRunSearchObservable = PublishSubject.create();
        mStreetHousesObservable = PublishSubject.create();
        setupSearchDelay();
    }


    /**
     * Local and LocalThanYandex get 500 ms and every other listed source gets 1500 ms. A source
     * not listed leaves the field at 0, which turns the debounce into a zero-length wait.
     */
    private void setupSearchDelay() {
         switch (Customization.GeoCoding.getSource()){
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
             case DGis:
                 mTimerInterval = REMOTE_GEOCODING_DELAY;
                 break;
             }
    }

    /**
     * Merges four inputs into one stream of suggestion lists. Picked streets become house lookups.
     * Typed text and search clicks become transformer lookups. Picked houses or POIs become a
     * filter over the list already shown, with no request. Other picked items are sent straight
     * through a new transformer.
     */
    @RxLogObservable
    public Observable<List<SuggestItem>> addressObservable(int debounceTime) {

        // flatMap runs one house lookup per street pushed by setSuggestItem, and each result
        // enters the merged stream as it arrives.
        return mStreetHousesObservable.flatMap(new Func1<DbAndTMAddresses.Street, Observable<List<SuggestItem>>>() {
            @Override
            public Observable<List<SuggestItem>> call(DbAndTMAddresses.Street street) {
                return downloadAndCheckSuggestion(street);
            }
        }).mergeWith(
                RxEvents.text(mAddressEdit)
                        .distinctUntilChanged()
                        .doOnNext(new Action1<String>() {
                            @Override
                            public void call(String s) {
                                // Runs on every distinct edit, before the debounce window, so the
                                // fade starts as soon as typing resumes.
                                if (mSuggestListView.getAlpha() != 1) {
                                    AnimationUtils.getPartialFadeOutAnimation(mSuggestListView).start();
                                }
                            }
                        })
                        .debounce(debounceTime, TimeUnit.MILLISECONDS)
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnNext(new Action1<String>() {
                            @Override
                            public void call(String s) {
                                // The clear button is shown only while the field has focus, so
                                // programmatic text changes made elsewhere do not reveal it.
                                if (mAddressEdit.isFocused()) {
                                    mAddressEdit.showClearButton();
                                }
                            }
                        }).filter(new Func1<String, Boolean>() {
                            @Override
                            public Boolean call(String s) {
                                // Drops text equal to the address the recognizer already holds.
                                // This is the case when setSuggestItem or selectItem calls
                                // onSetAddress before changing the field, so picking an item does
                                // not start a new search of its own text.
                                return !s.equals(mLocationRecognizer.onGetAddress());
                            }
                        }).doOnNext(
                                new Action1<String>() {
                                    @Override
                                    public void call(String s) {
                                        // New text makes the earlier pick stale. The address is
                                        // replaced, the error and icon are reset and the defined
                                        // location is cleared until the user picks again.
                                        mLocationRecognizer.onSetAddress(s);
                                        mAddressEdit.setError(null);
                                        setIcon(null);
                                        mLocationRecognizer.onLocationDefined(null);
                                        // clear cache
                                        final SuggestItem suggestItem = mGeocodingStreetData.getSuggestItem();
                                        if(suggestItem != null) {
                                            // Input shorter than the minimum drops the cached
                                            // street at once, before any token checking.
                                            if (s.trim().length() < Customization.getMinCharsForSearch()) {
                                                mGeocodingStreetData.setSuggestItem(null);
                                            }
                                            else {
                                                // Compares the input tokens with the street-and-city
                                                // tokens of the cached item's address. House tokens
                                                // are left out, so adding a house number after a
                                                // picked street keeps the cache.
                                                InputTokenizer tokenizer = new InputTokenizer();
                                                final List<String> inputTokens = tokenizer.tokenize(s);
                                                final InputTokenizer.SplitResult splitResult =
                                                        tokenizer.splitToStreetWithCityAndHouseTokens(suggestItem.getAddressWithCity(true));
                                                List<String> filteredCityAndStreetNameTokens = splitResult.getStreetAndCityTokens();
                                                if(!GeoUtils.isAllTokensContainingByStartPositionInStringList(
                                                            filteredCityAndStreetNameTokens,
                                                            inputTokens)) {
                                                    // The GeoUtils check rejected the input, so the
                                                    // cached street is dropped.
                                                    mGeocodingStreetData.setSuggestItem(null);
                                                }
                                            }
                                        }

                                    }
                                }
                        )
                        .filter(new Func1<String, Boolean>() {
                                    @Override
                                    public Boolean call(String string) {
                                        // Text shorter than the minimum stops here. It has already
                                        // updated the recognizer above but starts no search. With
                                        // a minimum of 3, "Le" clears the state and "Len"
                                        // searches.
                                        return string.trim().length() >= Customization.getMinCharsForSearch();
                                    }
                                }
                        )

                        .mergeWith(mSearchClickObservable)
                        .doOnNext(new Action1<String>() {
                            @Override
                            public void call(String s) {
                                // showProgress touches views. Text items get here on the main
                                // thread because of the earlier observeOn.
                                showProgress();
                            }
                        })
                        .observeOn(Schedulers.io())
                        .doOnNext(new Action1<String>() {
                            @Override
                            public void call(String s) {
                                mRequestsCount++;
                            }
                        })
                        .compose(getTransformer())
                        .doOnNext(new Action1<List<SuggestItem>>() {
                            @Override
                            public void call(List<SuggestItem> suggestItems) {
                                // Decrements once for each list the transformer emits and matches
                                // the increment above when one query yields one list.
                                mRequestsCount--;
                            }
                        })
        )
        .mergeWith(
            mSelectFromListObservable.map(new Func1<String, List<SuggestItem>>() {
                @Override
                public List<SuggestItem> call(String string) {
                    mLocationRecognizer.onSetAddress(string);
                    return filterSuggestion(string);
                }
            })
        )
                .mergeWith(
                        mSelectFromListAndRunSearchObservable.compose(getTransformer())
                );

    }

    /**
     * Maps each source to its GeoCodingTransformer. A value not listed falls back to the Yandex
     * transformer. Each call returns a new instance bound to mContext.
     */
    @NonNull
    private Observable.Transformer<String, List<SuggestItem>> getTransformer() {
        GeoCodingTransformer transformer;
        switch (mGeoCodingSource){
            case Yandex:
                    transformer = new YandexGeoCodingTransformer(mContext);
                break;
            case Local:
                    transformer = new LocalGeoCodingTransformer(mContext);
                break;
            case ZenreNix:
                transformer = new ZenreNixGeoCodingTransformer(mContext);
                break;
            case LocalThanYandex:
                    transformer = new LocalThenYandexTransformer(mContext);
                break;
            case ZenreNixThanYandex:
                    transformer = new ZenreNixThenYandexTransformer(mContext);
                break;
            case LocalAndYandex:
                transformer = new LocalPlusYandexTransformer(mContext);
                break;
            case ZenreNixAndYandex:
                transformer = new ZenreNixPlusYandexTransformer(mContext);
                break;
            case DGis:
                transformer = new TwoGisGeocodingTransformer(mContext);
                break;
            default:
                transformer = new YandexGeoCodingTransformer(mContext);
        }
        return transformer;
    }


    /**
     * Bridges the callback API to a PublishSubject that gets one list, empty when the callback
     * passes null, and is never completed here. A PublishSubject delivers only to subscribers
     * already present when onResult runs, so callers subscribe to the returned value right away.
     */
    public Observable<List<SuggestItem>> geoCodeWithYandex(String searchAddress) {
        final PublishSubject<List<SuggestItem>> subject = PublishSubject.create();
        ApiWrapper.geoCodeWithYandexProxyMethod(mContext, searchAddress, new GeoUtils.SuggestItemListener<SuggestItem>() {
            @Override
            public void onResult(List<SuggestItem> geoInfoList) {
                if (geoInfoList != null) {
                    subject.onNext(geoInfoList);
                }
                else {
                    subject.onNext(new ArrayList<SuggestItem>());
                }

            }});
        return subject;
    }


    /**
     * Queries the local database synchronously on the calling thread, capped at the configured
     * maximum item count. Any exception becomes an empty list. A BehaviorSubject replays its
     * latest value, so subscribers that arrive after this method returns still get the result.
     */
    public Observable<List<SuggestItem>> getStreetsAndPOIsLocal(String searchAddress) {
        final int maxObjectsCount = Customization.getMaxSearchedItemsCount();
        BehaviorSubject<List<SuggestItem>> subject = BehaviorSubject.create();
        List<SuggestItem> objects;
        try {
            objects = SuggestItemBuilder.toSuggestItemList(LocalDb.instance(mContext).getStreetsAndPOIs(mContext, searchAddress, maxObjectsCount));
        } catch (Exception e) {
            objects = new ArrayList<>();
        }
        subject.onNext(objects);
        return subject;
    }


    /**
     * Same callback bridge as geoCodeWithYandex. Address items are converted to suggestion items,
     * and a null reply becomes an empty list.
     */
    public Observable<List<SuggestItem>> getStreetsAndPOIsTM(String searchAddress) {
        final PublishSubject<List<SuggestItem>> subject = PublishSubject.create();
        ApiWrapper.getStreetsAndPOIFromTM(mContext, searchAddress, new GeoUtils.SuggestItemListener<DbAndTMAddresses.AddressItem>() {
            @Override
            public void onResult(List<DbAndTMAddresses.AddressItem> geoInfoList) {
                if (geoInfoList != null) {
                    List<SuggestItem> convertedObjects = SuggestItemBuilder.toSuggestItemList(geoInfoList);
                    subject.onNext(convertedObjects);
                }
                else {
                    subject.onNext(new ArrayList<SuggestItem>());
                }

            } });
        return subject;
    }

    /**
     * The three Local sources search the local database and the three ZenreNix sources search
     * through ApiWrapper.getStreetsAndPOIFromTM. The result is then passed to
     * addYandexStreetsIfNeeded, which may add Yandex results depending on the source.
     */
    public Observable<List<SuggestItem>> suggestStreetsAndPOIs(String searchAddress) {

        Observable<List<SuggestItem>> result = null;
        switch (mGeoCodingSource){
            case  Local:
                result = getStreetsAndPOIsLocal(searchAddress);
                break;
            case  LocalThanYandex:
                result = getStreetsAndPOIsLocal(searchAddress);
                break;
            case  LocalAndYandex:
                result = getStreetsAndPOIsLocal(searchAddress);
                break;
            case  ZenreNix:
                result = getStreetsAndPOIsTM(searchAddress);
                break;
            case  ZenreNixThanYandex:
                result = getStreetsAndPOIsTM(searchAddress);
                 break;
            case ZenreNixAndYandex:
                result = getStreetsAndPOIsTM(searchAddress);
                break;
        }

        result = addYandexStreetsIfNeeded(result, searchAddress);
        return result;
    }

    /**
     * The two "Than" sources fall back to Yandex only when the first list is empty: 0 local items
     * gives the Yandex list, 3 local items gives those 3. The two "And" sources join both lists,
     * first source first, so 2 local and 4 Yandex items make 6. Other sources pass through
     * unchanged.
     */
    public Observable<List<SuggestItem>> addYandexStreetsIfNeeded(Observable<List<SuggestItem>> streets, final String searchAddress) {
        switch (mGeoCodingSource){

            case LocalThanYandex :
                streets = streets.flatMap(new Func1<List<SuggestItem>, Observable<List<SuggestItem>>>() {
                    @Override
                    public Observable<List<SuggestItem>> call(List<SuggestItem> suggestItems) {
                        // The Yandex request starts only inside flatMap, so it is never sent when
                        // the first source found something.
                        return (suggestItems.size() > 0) ? Observable.just(suggestItems) : geoCodeWithYandex(searchAddress);
                    }
                });
                break;
            case ZenreNixThanYandex :
                streets = streets.flatMap(new Func1<List<SuggestItem>, Observable<List<SuggestItem>>>() {
                    @Override
                    public Observable<List<SuggestItem>> call(List<SuggestItem> suggestItems) {
                        return (suggestItems.size() > 0) ? Observable.just(suggestItems) : geoCodeWithYandex(searchAddress);
                    }
                });
                break;
            case LocalAndYandex :
                // geoCodeWithYandex is called while the zip is being built, so the Yandex request
                // starts at once and runs in parallel with the first source. zipWith emits only
                // after both have produced a list.
                streets = streets.zipWith(geoCodeWithYandex(searchAddress), new Func2<List<SuggestItem>, List<SuggestItem>, List<SuggestItem>>() {
                    @Override
                    public List<SuggestItem> call(List<SuggestItem> suggestItems, List<SuggestItem> suggestItems2) {
                        List<SuggestItem> result = new ArrayList<SuggestItem>();
                        result.addAll(suggestItems);
                        result.addAll(suggestItems2);
                        return result;
                    }
                });
                break;
            case ZenreNixAndYandex :
                streets = streets.zipWith(geoCodeWithYandex(searchAddress), new Func2<List<SuggestItem>, List<SuggestItem>, List<SuggestItem>>() {
                    @Override
                    public List<SuggestItem> call(List<SuggestItem> suggestItems, List<SuggestItem> suggestItems2) {
                        List<SuggestItem> result = new ArrayList<SuggestItem>();
                        result.addAll(suggestItems);
                        result.addAll(suggestItems2);
                        return result;
                    }
                });
                break;
        }

        return streets;
    }


    /**
     * suggestHouses is called right away, so work it does synchronously runs on the caller's
     * thread. The Observable it returns is subscribed on io and delivers on the main thread.
     */
    public Observable<List<SuggestItem>> downloadAndCheckSuggestion(DbAndTMAddresses.Street street) {
        Observable<List<SuggestItem>>  result = null;
        try {
            result = suggestHouses(street)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread());
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }



    /**
     * Case-sensitive substring match on each item's text, unlike the case-insensitive checks
     * elsewhere in this class. Input "Lenina 5" keeps "Lenina 5" and "Lenina 5a" but not "lenina
     * 5".
     */
    public List<SuggestItem> filterSuggestion(String inputString) {
        List<SuggestItem> result = new ArrayList<SuggestItem>();
            for (SuggestItem item : mCurrentAdapterObjects) {
                if (item.toString().contains(inputString)) {
                    result.add(item);
                }
            }
        return result;
    }


    /**
     * Returns a filtered list when there is no adapter yet. With houses loaded, it keeps the House
     * items for which House.contains accepts the field text and notes any exact match ignoring
     * case. It may then add Yandex results for the text. With no houses loaded, it asks Yandex
     * only when Yandex is in use and the shown list is empty.
     */
    public Observable<List<SuggestItem>> checkLastSuggestion(){
        final ListAdapter adapter = mSuggestListView.getAdapter();
        final List<SuggestItem> filteredHouses = new ArrayList<>();
        if (adapter != null) {
            final String testText = mAddressEdit.getEditableText().toString();
            if (mLastHouses != null) {
                boolean hasExactMatch = false;
                for ( SuggestItem houseItem : mLastHouses) {
                    if  (((houseItem != null) && (houseItem instanceof DbAndTMAddresses.House))) {
                        DbAndTMAddresses.House house = ((DbAndTMAddresses.House) houseItem);
                        if (house.contains(testText)) {
                            filteredHouses.add(house);
                        }
                        if (houseItem.toString().equalsIgnoreCase(testText)) {
                            hasExactMatch = true;
                        }
                    }
               }
                // Field text "lenina 5" equals the loaded house "Lenina 5" ignoring case, so there
                // is an exact match and no Yandex request is made for any source.
                if (needAdditionalYandexGeoCodingForHouse(hasExactMatch)) {
                    return geoCodeWithYandex(testText).map(new Func1<List<SuggestItem>, List<SuggestItem>>() {
                        @Override
                        public List<SuggestItem> call(List<SuggestItem> suggestItems) {
                            // Adds only Yandex items whose text, ignoring case, is not already in
                            // the list, then sorts. The same list captured from the enclosing
                            // method is changed and returned.
                            for (SuggestItem newItem : suggestItems) {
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
                            GeoUtils.sortGeoInfoList(filteredHouses);
                            return filteredHouses;
                        }
                    });
                }

            } else {
                // No houses loaded: only an empty shown list and Yandex being in use lead to a
                // Yandex lookup. Otherwise the empty filteredHouses list is returned.
                if ((Customization.GeoCoding.useYandex()) && (adapter.getCount() == 0)) {
                    return geoCodeWithYandex(testText);
                }
            }
        }
        return Observable.just(filteredHouses);
    }


    /**
     * Chooses between a street or POI search and house handling, based on mLastAddress and whether
     * the input still contains it or its street.
     */
    public Observable<List<SuggestItem>>  geoCodeLocalOrZenreNix(String searchAddress) {
        Observable<List<SuggestItem>> result = null;

        // Checks again inside the lock so that two callers that both see null create only one
        // executor.
        if (mExecutorService == null) {
            synchronized (getClass()) {
                if (mExecutorService == null) {
                    mExecutorService = Executors.newFixedThreadPool(1);
                }
            }
        }


        // No address picked yet: search streets and POIs and forget any loaded houses.
        if (mLastAddress == null) {
            result = suggestStreetsAndPOIs(searchAddress);
            mLastHouses = null;
        }
        else {
            if (!mLastAddress.containedIn(searchAddress)) {
                // The picked address is gone from the input but was a house whose street is still
                // there, for example "Lenina 5" edited to "Lenina 7". The houses of that street
                // are loaded if needed, otherwise the loaded ones are filtered.
                if((mLastAddress.getType() == DbAndTMAddresses.AddressType.House) && (mLastAddress.
                        getParent().containedIn(searchAddress))) {
                    if (mLastHouses == null) {
                        result = downloadAndCheckSuggestion((DbAndTMAddresses.Street) mLastAddress.getParent());
                    }
                    else {
                        result = checkLastSuggestion();
                    }
                }
                else {
                    // The input has moved away from the picked address and its street, for example
                    // to "Mira". The state is reset and streets are searched again.
                    mLastAddress = null;
                    result = suggestStreetsAndPOIs(searchAddress);
                    mLastHouses = null;
                }
            }
            else {
                // The picked address is still in the input. A house with no loaded houses reloads
                // its street's houses, and every other case filters what is loaded.
                if((mLastHouses == null) &&  (mLastAddress.getType() == DbAndTMAddresses.AddressType.House) && (mLastAddress.
                        getParent().containedIn(searchAddress))) {
                    result = downloadAndCheckSuggestion((DbAndTMAddresses.Street) mLastAddress.getParent());
                }
                else {
                    result = checkLastSuggestion();
                }
            }
        }

        // Only the subscription moves to the executor. Any work the branches did while building
        // result has already run on the caller's thread. The subscribeOn(io) set in
        // downloadAndCheckSuggestion is nearer the source, so the house lookup itself still runs
        // on io.
        result = result.subscribeOn(Schedulers.from(mExecutorService));

        return  result;

    }



    /**
     * Records the list as the adapter's items for filterSuggestion. The cast requires mContext to
     * be a SelectAddressActivity.
     */
    private BaseAdapter getStandardAdapter(List<SuggestItem> objects) {
        mCurrentAdapterObjects = objects;
        return ((SelectAddressActivity) mContext).getStandardAdapter(objects);

    }

    public void  startObserving() {
        addressObservable(mTimerInterval)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<List<SuggestItem>>() {
                    @Override
                    public void call(final List<SuggestItem> suggestItems) {
                        // Lookups that are still running keep the spinner visible.
                        if (mRequestsCount == 0) {
                            hideProgress();
                        }
                        // An empty result shows the unknown-address error and clears the location.
                        // The empty adapter is still set below, so the old list disappears.
                        if (suggestItems.size() == 0) {
                            showEmptyListError();
                            mLocationRecognizer.onLocationDefined(null);
                        }
                        BaseAdapter adapter = getStandardAdapter(suggestItems);
                        // Runs before the adapter is replaced, so an exact single match may define
                        // the location from this list.
                        checkForAutoSelectItem(suggestItems);
                        if (mSuggestListView.getAlpha() != 1) {
                            AnimationUtils.getPartialFadeOutAnimation(mSuggestListView).start();
                        }



                        mSuggestListView.setAdapter(adapter);






                      // A new listener is set on each emission and captures this emission's list,
                      // so position indexes the list that is on screen.
                      mSuggestListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                           mListClicked = true;
                            // The clicked item is read from the captured list by position.
                            SuggestItem clickedSuggestItem = suggestItems.get(position);

                            //после поиска единственного дома имя дома в поле поиска кликаем на нем,подтверждая, и возвращаемся на карту
                           if ((suggestItems.size() == 1) && (mAddressEdit.getText().toString().trim().equals(clickedSuggestItem.toString()))) {
                               mLocationRecognizer.onSetAddress(clickedSuggestItem.toString());
                               mLocationRecognizer.onLocationDefined(clickedSuggestItem);
                               mLocationRecognizer.returnAddressToMap();
                           }
                           else {
                              //после первого нажатия по улице в списке поле поиска заполняется ее именем, по которому мы через elseif снова кликаем, если
                              //нужно ввести номер дома и вернуться на карту
                              if ((mLastClickedSuggestItem != null) &&
                                      (clickedSuggestItem.getType() == DbAndTMAddresses.AddressType.House) &&
                                      (mAddressEdit.getText().toString().trim().equalsIgnoreCase(mLastClickedSuggestItem.toString()))) {
                                  mLocationRecognizer.onSetAddress(clickedSuggestItem.toString());
                                  mLocationRecognizer.onLocationDefined(clickedSuggestItem);
                                  mLocationRecognizer.returnAddressToMap();
                              }
                            else {
                                  // Any other click goes through selectItem, which either narrows
                                  // the list, loads houses or starts a new search.
                                  selectItem(clickedSuggestItem);
                           }
                        }
                            // Saved for the second-click rule above, on the next click.
                            mLastClickedSuggestItem = clickedSuggestItem;
                          }
                    });

                        // The emission that follows a click returns to the map when it holds
                        // exactly one House. For example, clicking a house makes setSuggestItem
                        // filter the list to that house. A single POI or street stays on this
                        // screen.
                        if(mListClicked)
                        {
                            if(suggestItems.size() == 1)
                            {
                                switch (suggestItems.get(0).getType())
                                {
                                    case House: mLocationRecognizer.returnAddressToMap();
                                        break;
                                }
                            }
                            // Cleared after one emission so later typing cannot trigger the
                            // return.
                            mListClicked = false;
                        }
                    }
                });

    }





    /**
     * Swaps the icon for the progress spinner and requests a layout so the change shows at once.
     */
    private void showProgress() {
        mLocationRecognizer.onGetHiddingIcon().setVisibility(View.INVISIBLE);
        mLocationRecognizer.onGetAddressProgress().setVisibility(View.VISIBLE);
        mLocationRecognizer.onGetAddressProgress().bringToFront();
        mLocationRecognizer.onGetAddressProgress().getParent().requestLayout();
    }

    /**
     * Reverses showProgress: the spinner is hidden and the icon is shown on top.
     */
    private void hideProgress() {
        mLocationRecognizer.onGetAddressProgress().setVisibility(View.INVISIBLE);
        mLocationRecognizer.onGetHiddingIcon().setVisibility(View.VISIBLE);
        mLocationRecognizer.onGetHiddingIcon().bringToFront();
        mLocationRecognizer.onGetHiddingIcon().getParent().requestLayout();
    }

    /**
     * Auto-selects only when exactly one item equals the field text and exactly one item starts
     * with it, both ignoring case. "Lenina 5" with "Lenina 5" and "Lenina 5a" shown gives 1 and 2,
     * so nothing is selected. With only "Lenina 5" shown, it is selected. Streets are never
     * auto-selected, so the user can still add a house number.
     */
    private void checkForAutoSelectItem(List<SuggestItem> objects) {

        int matchedItemCount = 0;
        int containedItemCount = 0;
        SuggestItem matchedItem = null;
        for (SuggestItem testItem : objects) {
            if ((testItem != null) && (testItem.toString().equalsIgnoreCase(mAddressEdit.getText().toString()))) {
                matchedItemCount += 1;
                matchedItem = testItem;
            }
            if ((testItem != null) && StringUtils.startsWithIgnoreCase(testItem.toString(),mAddressEdit.getText().toString())) {
                containedItemCount += 1;
            }
        }

        if ((matchedItemCount == 1) && (containedItemCount == 1)) {
            if (!(matchedItem instanceof DbAndTMAddresses.Street)) {
                mLocationRecognizer.onSetAddress(matchedItem.toString());
                mLocationRecognizer.onLocationDefined(matchedItem);
                mLocationRecognizer.onFinishGeocoding();
            }
        }

    }







    /**
     * Address items update mLastAddress and go through setSuggestItem. Other items define the
     * location directly and run a new transformer lookup on their text.
     */
    public void selectItem(SuggestItem item) {
        if (item instanceof DbAndTMAddresses.AddressItem ) {
            setLastAddress((DbAndTMAddresses.AddressItem )item);
            setSuggestItem();
        } else {
            String text = item.toString();
            if (item.getType() == DbAndTMAddresses.AddressType.Street) {
                // ", " after a street leaves the cursor ready for a house number and is part of
                // the text searched next.
                text = text + ", ";
            }
            mLocationRecognizer.onSetAddress(text);
            mLocationRecognizer.onLocationDefined(item);
            mLocationRecognizer.onFinishGeocoding();
            setIcon(item);
            mSelectFromListAndRunSearchObservable.onNext(text);
        }
    }

    /**
     * Sets the state that decides the next lookup in geoCodeLocalOrZenreNix without touching the
     * UI.
     */
    public void setLastAddress(DbAndTMAddresses.AddressItem  addressItem) {
         mLastAddress = addressItem;
    }

    /**
     * mLastAddress must be non-null here. Houses and POIs define the location, finish geocoding
     * and narrow the shown list. Streets put "street, " into the field and start loading the
     * street's houses.
     */
    private void setSuggestItem() {
        if(mLocationRecognizer != null) {
            mLocationRecognizer.onSetAddress(mLastAddress.toString());
        }
        switch (mLastAddress.getType()) {
            case House:
            case POI:
                if(mLocationRecognizer != null) {
                    mLocationRecognizer.onLocationDefined(mLastAddress);
                    mLocationRecognizer.onFinishGeocoding();
                    mSelectFromListObservable.onNext(mLastAddress.toString());

                }
                break;
            case Street:
                String text = mLastAddress.toString() + ", ";
                if(mLocationRecognizer != null) {
                    mLocationRecognizer.onSetAddress(text);
                }
                // The recognizer already holds this text, so the text pipeline's equality filter
                // drops this change and no street search starts.
                mAddressEdit.setText(text);
                mAddressEdit.setSelection(mAddressEdit.getText().length());
                // Pushes the street into the house-lookup branch of addressObservable.
                mStreetHousesObservable.onNext((DbAndTMAddresses.Street) mLastAddress);
                // Cached so that later edits can be checked against this street's tokens.
                mGeocodingStreetData.setSuggestItem(mLastAddress);
                break;
        }
        setIcon(mLastAddress);
    }

    /**
     * No item or no type gives the search icon. House and POI get their own icons. A street gets
     * the street icon only when its geo point is not empty according to GeoUtils.isEmpty. Any
     * other type leaves the resource id at 0.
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
                    case POI:
                        icon = R.drawable.ic_poi;
                        break;
                    case Street:
                        if (GeoUtils.isEmpty(suggestItem.getGeoPoint())) {
                            icon = R.drawable.ic_search;
                        } else {
                            icon = R.drawable.ic_street;
                        }
                        break;
                }
            }
        }
        mLocationRecognizer.onGetHiddingIcon().setImageResource(icon);
    }

    /**
     * Clears the loaded houses first, so a lookup that fails or is still running leaves none
     * loaded. Local sources read the database synchronously on the calling thread. Yandex and DGis
     * emit an empty list, and ZenreNix sources use the remote lookup.
     */
    protected Observable<List<SuggestItem>> suggestHouses(DbAndTMAddresses.Street street) throws IOException  {
        mLastHouses = null;
        List<SuggestItem> objects = new ArrayList<>();
            Observable<List<SuggestItem>> result;
            switch (Customization.GeoCoding.getSource()) {
                case Local:
                case LocalThanYandex:
                case LocalAndYandex:
                    objects =  SuggestItemBuilder.toSuggestItemList(LocalDb.instance(mContext).getHouses(street));
                    storeHouses(objects);
                    // falls through to emit the loaded houses
                case Yandex:
                case DGis:
                    result = Observable.just(objects);
                    break;
                case ZenreNix:
                case ZenreNixThanYandex:
                case ZenreNixAndYandex:
                    result = geoCodeHousesWithZenreNix(street);
                    break;
                default:
                    result = Observable.just(objects);
            }

        return result;


    }

    /**
     * The only place mLastHouses is set to a list. Both local and ZenreNix house loads come here.
     */
    private void storeHouses(List<SuggestItem> objects) {
             mLastHouses = objects;
    }

    /**
     * Asks for all houses of the street by name and city, with null as the third argument. A
     * non-null reply is stored for checkLastSuggestion before it is emitted. A null reply emits an
     * empty list and leaves the houses unloaded, so the next edit tries to load them again.
     */
    private Observable<List<SuggestItem>> geoCodeHousesWithZenreNix(DbAndTMAddresses.Street street) {
        final PublishSubject<List<SuggestItem>> subject = PublishSubject.create();

        ApiWrapper.getHousesFromTM(mContext, street.getName(), null, street.getCity(), new GeoUtils.SuggestItemListener<DbAndTMAddresses.AddressItem>() {
            @Override
            public void onResult(List<DbAndTMAddresses.AddressItem> geoInfoList) {
                if (geoInfoList != null) {
                    List<SuggestItem> convertedObjects = SuggestItemBuilder.toSuggestItemList(geoInfoList);
                    storeHouses(convertedObjects);
                    subject.onNext(convertedObjects);
                }
                else {
                    subject.onNext(new ArrayList<SuggestItem>());
                }
            }});
        return subject;
    }






    /**
     * Sets the error colour before the message so the message is drawn in it.
     */
    private void showEmptyListError() {
        mAddressEdit.setErrorColor(ContextCompat.getColor(mContext, R.color.secondary_text));
        mAddressEdit.setError(mContext.getString(R.string.unknownAddressErrorMessage));
    }

    /**
     * Every Yandex-using source asks Yandex again for houses unless an exact match exists. Local
     * and ZenreNix alone never do.
     */
    private boolean needAdditionalYandexGeoCodingForHouse(boolean hasExactAddressMatch) {
    // The initial true is replaced in every branch. DGis and any source not listed fall to the
    // default and return false.
    boolean needAdditionalYandexGeoCoding = true;
        switch (Customization.GeoCoding.getSource()) {
        case LocalThanYandex:
        case ZenreNixThanYandex:
            needAdditionalYandexGeoCoding = !hasExactAddressMatch;
            break;
        case Yandex:
        case LocalAndYandex:
        case ZenreNixAndYandex:
            needAdditionalYandexGeoCoding = !hasExactAddressMatch;
            break;
        default:
            needAdditionalYandexGeoCoding = false;
        }
        return needAdditionalYandexGeoCoding;
    }

 }
