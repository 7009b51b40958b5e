/*
 * Lets the user pick an order address by moving a map, turning each new map position into an
 * address and then committing the order. Each position goes through onPositionChange, which queues
 * it in mGeoCodingRequests and dispatches it to the geocoding mode that Customization selects.
 * Local database lookups run on a single background thread. Remote lookups are posted with a short
 * delay to a Handler, and most remote modes first clear earlier pending posts, so a burst of map
 * moves usually sends only the last point. Every result ends in processGeoCodingResult, which
 * fills the order fields and text views, dequeues a request and may recentre the map.
 * handleCommitNewOrder then checks the address before the subclass's createNewOrder runs.
 */
package ru.zenrenix.tmtaxicaller.gui.forms;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gc.materialdesign.views.ProgressBarIndeterminate;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.api.ApiWrapper;
import ru.zenrenix.tmtaxicaller.db.DbAndTMAddresses;
import ru.zenrenix.tmtaxicaller.db.LocalDb;
import ru.zenrenix.tmtaxicaller.domain.SuggestItem;
import ru.zenrenix.tmtaxicaller.gui.forms.dialogs.ConfirmUnknownAddressDialog;
import ru.zenrenix.tmtaxicaller.map.MapFragment;
import ru.zenrenix.tmtaxicaller.utils.ForwardGeoCodingResultsCombiner;
import ru.zenrenix.tmtaxicaller.utils.GeoUtils;
import ru.zenrenix.tmtaxicaller.utils.StringUtils;
import ru.zenrenix.tmtaxicaller.utils.ViewUtils;
import ru.zenrenix.tmtaxicaller.wrap.Customization;

/**
 * Subclasses supply createNewOrder and call setMapLocationListenerToThis so that map moves and
 * location fixes reach this class.
 */
public abstract class CustomMapActivity extends TaxiCallerActivity implements MapFragment.GettingLocationListener, MapFragment.PositionChangeListener, ConfirmUnknownAddressListener {

    /**
     * Created lazily with one thread, so local database queries run one at a time, in submission
     * order and off the UI thread.
     */
    private ExecutorService mExecutorService;

    /**
     * Tolerance in degrees: a map position whose latitude and longitude both differ from the
     * current order coordinates by less than this counts as unchanged and is not geocoded.
     */
    private final double POINT_ACCURACY = 0.000000001;
    private final double DISTANCES_ACCURACY = 0.1;

    /**
     * Converted to pixels and then to a map distance, which gives the smallest search radius that
     * matches a touch on screen.
     */
    private final int MIN_SEARCH_RADIUS_IN_DP = 4;
    private final int SEARCH_MULTIPLER = 10;
    /**
     * Milliseconds a remote request waits in mGeoCodeTimer, so a new map move can cancel it before
     * it is sent.
     */
    private final int REMOTE_GEOCODE_DELAY = 300;
    /**
     * Remote lookups are skipped for points within 0.005 km (5 m) of this point; while it is null,
     * every point is looked up.
     */
    private GeoUtils.CommonGeoPoint mPreviousCeoCodedGeoPoint;

    /**
     * Created in onCreate on the UI thread, so the delayed remote requests it carries also start
     * on the UI thread; removeCallbacksAndMessages(null) drops all of them.
     */
    private Handler mGeoCodeTimer;
    protected TextView mOrderAddressText;
    protected TextView mAddressDetailText;
    protected ProgressBarIndeterminate mAddressProgress;
    private ViewGroup mMapContainer;

    /**
     * Volatile because processGeoCodingResult writes these fields, in local modes on the executor
     * thread, while handleCommitNewOrder reads them on the UI thread. Coordinates of exactly 0,0
     * mean no coordinates are known.
     */
    volatile protected String mOrderAddress = null;
    volatile protected double mOrderLatitude = 0.0;
    volatile protected double mOrderLongitude = 0.0;
    protected SuggestItem mSuggestItem;
    protected MapFragment mMapFragment;
    protected boolean mFirstCall = false;
    /**
     * FIFO of positions still waiting for a result, guarded by synchronized(this). Each result, or
     * each null answer, removes the head, and the map is only corrected once the queue is empty.
     */
    private List<GeoUtils.CommonGeoPoint> mGeoCodingRequests = new ArrayList<GeoUtils.CommonGeoPoint>();

    /**
     * Runs when the user commits an address that passes the checks, or confirms an unknown one.
     */
    protected abstract void createNewOrder();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Skips all setup when the activity is already finishing after the superclass's onCreate.
        if (!isFinishing()) {
            setContentView(R.layout.activity_new_order_map);
            mGeoCodeTimer = new Handler();

            findViewById(R.id.main);

            mFirstCall = true;

            // Reuses a map fragment that the fragment manager kept across recreation, so a second
            // map is not added.
            mMapFragment = (MapFragment) getFragmentManager().findFragmentByTag(MapFragment.MAP_FRAGMENT_TAG);
            if (mMapFragment == null) {
                mMapFragment = createMapFragment();
                getFragmentManager().beginTransaction().add(R.id.content, mMapFragment, MapFragment.MAP_FRAGMENT_TAG).commit();
            }
            // Runs the add transaction now, so the fragment is attached before the current
            // location is requested.
            getFragmentManager().executePendingTransactions();
            getCurrentLocation();
            mFirstLocationRequest = true;
        }
    }

    private ViewGroup getMapContainer() {
        if (mMapContainer == null) {
            mMapContainer = (ViewGroup) findViewById(R.id.mapContainer);
        }

        return mMapContainer;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Controls and map are wired only on the first resume. Later resumes just reattach the
        // existing map to its container. setupControls must run before the progress bar is used
        // below.
        if (mFirstCall) {
            setupControls();
            setupMap();
            mFirstCall = false;
        } else {
            mMapFragment.resetMap(getMapContainer());
        }
        mAddressProgress.setVisibility(View.INVISIBLE);
    }

    protected void setupControls() {
        mOrderAddressText = (TextView) findViewById(R.id.fromAddressText);
        mAddressDetailText = (TextView) findViewById(R.id.addressDetailText);
        mAddressDetailText.setVisibility(View.VISIBLE);
        mAddressProgress = (ProgressBarIndeterminate) findViewById(R.id.progressBar);
        mAddressProgress.setBackgroundColor(getResources().getColor(R.color.accent));
    }

    /**
     * Registers this activity for location and map movement callbacks; without this call,
     * onPositionChange and onLocationReceived are never invoked.
     */
    protected void setMapLocationListenerToThis() {
        mMapFragment.setLocationListener(this);
        mMapFragment.setPositionChangeListener(this);
    }

    /**
     * Empty hook for subclasses, run once on the first resume after setupControls.
     */
    protected void setupMap() {
    }

    //
    // MapFragment.GettingLocationListener:
    //
    @Override
    public void onLocationReceived() {
        // Later fixes clear the first-request flag, so setupLocation also moves the map to them.
        getCurrentLocation();
        mFirstLocationRequest = false;
    }

    //
    // MapFragment.PositionChangeListener:
    //
    @Override
    public boolean onPositionChange(GeoUtils.CommonGeoPoint pos, boolean fromAuto) {
        boolean needShowLoading = true;
        if (pos != null &&
                (!(Math.abs(pos.getLatitude() - mOrderLatitude) < POINT_ACCURACY &&
                        Math.abs(pos.getLongitude() - mOrderLongitude) < POINT_ACCURACY))) {
            if (fromAuto && mOrderAddressText.getText().length() != 0) {
                needShowLoading = false;
            }
            synchronized (this) {
                // The point is queued before dispatch so that the result handler always has an
                // entry to remove.
                mGeoCodingRequests.add(pos);
            }
            switch (Customization.GeoCoding.getSource()) {
                case Yandex:
                    geoCodeWithYandex(pos);
                    break;
                case Local:
                    geoCodeLocal(pos);
                    break;
                case ZenreNix:
                    geoCodeWithZenreNix(pos);
                    break;
                case DGis:
                    geocodeWith2Gis(pos);
                    break;
                case LocalThanYandex:
                    geoCodeLocalThanYandex(pos);
                    break;
                case ZenreNixThanYandex:
                    geoCodeZenreNixThanYandex(pos);
                    break;
                case LocalAndYandex:
                    geoCodeLocalAndYandex(pos);
                    break;
                case ZenreNixAndYandex:
                    geoCodeWithZenreNixAndYandex(pos);
                    break;
                default:
                    break;
            }
        }

        return needShowLoading;
    }

    private void geoCodeWithZenreNixAndYandex(final GeoUtils.CommonGeoPoint pos) {
        // The combiner gets one list from ZenreNix and one item from Yandex, and reports a
        // single merged item for this position.
        final ForwardGeoCodingResultsCombiner combiner = new ForwardGeoCodingResultsCombiner(pos, new ForwardGeoCodingResultsCombiner.FinishCombineListener() {
            @Override
            public void onResult(SuggestItem resultItem) {
                processGeoCodingResult(resultItem);
            }
        });

        mGeoCodeTimer.removeCallbacksAndMessages(null);
        internalGeoCodeWithZenreNix(pos, new GeoCodingResultsListener() {
            @Override
            public void onResult(List<DbAndTMAddresses.AddressItem> items) {
                combiner.addAddressItems(items);
            }
        });

        internalGeoCodeWithYandex(pos, new GeoCodingResultListener() {
            @Override
            public void onResult(SuggestItem resultItem) {
                combiner.addSingleItem(resultItem);
            }
        });
    }

    private void geoCodeLocalAndYandex(final GeoUtils.CommonGeoPoint pos) {
        // This merges local database results with the Yandex answer in the same way as the
        // ZenreNix and Yandex mode.
        final ForwardGeoCodingResultsCombiner combiner = new ForwardGeoCodingResultsCombiner(pos, new ForwardGeoCodingResultsCombiner.FinishCombineListener() {
            @Override
            public void onResult(SuggestItem resultItem) {
                processGeoCodingResult(resultItem);
            }
        });

        mGeoCodeTimer.removeCallbacksAndMessages(null);
        internalGeoCodeLocal(pos, new GeoCodingResultsListener() {
            @Override
            public void onResult(List<DbAndTMAddresses.AddressItem> items) {
                combiner.addAddressItems(items);
            }
        });

        internalGeoCodeWithYandex(pos, new GeoCodingResultListener() {
            @Override
            public void onResult(SuggestItem resultItem) {
                combiner.addSingleItem(resultItem);
            }
        });
    }

    private void geoCodeZenreNixThanYandex(final GeoUtils.CommonGeoPoint pos) {
        internalGeoCodeWithZenreNix(pos, new GeoCodingResultsListener() {
            @Override
            public void onResult(List<DbAndTMAddresses.AddressItem> items) {
                // Yandex is asked only when ZenreNix returns nothing. A non-empty list is used
                // as is.
                if (items.size() != 0) {
                    processGeoCodingResults(items);
                } else {
                    geoCodeWithYandex(pos);
                }
            }
        });
    }

    protected void geoCodeLocal(final GeoUtils.CommonGeoPoint pos) {
        internalGeoCodeLocal(pos, new GeoCodingResultsListener() {
            @Override
            public void onResult(List<DbAndTMAddresses.AddressItem> items) {
                if (items.size() == 0) {
                    // An empty local result becomes a not-found entry at the exact position. The
                    // list is then never empty, and the queue entry is consumed.
                    items.add(0, new DbAndTMAddresses.POI(getString(R.string.addressNotFoundString), null, pos.getLatitude(), pos.getLongitude(), true, "local_db", GeoUtils.GeocoderType.LocalDB));
                }
                processGeoCodingResults(items);
            }
        });
    }

    private void geoCodeLocalThanYandex(final GeoUtils.CommonGeoPoint pos) {
        internalGeoCodeLocal(pos, new GeoCodingResultsListener() {
            @Override
            public void onResult(List<DbAndTMAddresses.AddressItem> items) {
                if (items.size() != 0) {
                    processGeoCodingResults(items);
                } else {
                    geoCodeWithYandex(pos);
                }
            }
        });
    }

    private void internalGeoCodeLocal(final GeoUtils.CommonGeoPoint pos, final GeoCodingResultsListener geoCodingListener) {
        // Double-checked lazy creation, locked on the runtime class so that concurrent first calls
        // build a single pool.
        if (mExecutorService == null) {
            synchronized (getClass()) {
                if (mExecutorService == null)
                    mExecutorService = Executors.newFixedThreadPool(1);
            }
        }

        mExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    forwardGeoCodeWithSuggestions(pos, new AddressesSource() {
                        @Override
                        public void get(GeoUtils.CommonGeoPoint geoPoint, double forwardSearchingRadius, AddressesListener resultListener) throws IOException {
                            // Asks the local database for the nearest addresses within the radius,
                            // capped at Customization's maximum item count.
                            resultListener.onResult(LocalDb.instance(CustomMapActivity.this).getNearest(pos.getLatitude(), pos.getLongitude(), forwardSearchingRadius, Customization.getMaxSearchedItemsCount()));

                        }

                    }, geoCodingListener);
                } catch (Exception ignored) {
                    // Any failure still reports an empty list, so the mode's fallback or not-found
                    // entry runs as usual.
                    ignored.printStackTrace();
                    geoCodingListener.onResult(new ArrayList<DbAndTMAddresses.AddressItem>());
                }
            }
        });
    }

    /**
     * Shows progress, computes the clamped search radius, asks the source for addresses near pos
     * and sorts them nearest-first, so index 0 is the closest address. In local mode this runs on
     * the executor thread, which is why progress changes go through runOnUiThread.
     */
    private void forwardGeoCodeWithSuggestions(
            final GeoUtils.CommonGeoPoint pos, AddressesSource addressesSource, final GeoCodingResultsListener geoCodingListener) throws IOException {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mAddressProgress.setVisibility(View.VISIBLE);
            }
        });

        double minSearchingRadius = getMinSearchingDistance();
        // We try to geocode in the range of radius in map
        addressesSource.get(pos, minSearchingRadius, new AddressesListener() {
            @Override
            public void onResult(List<DbAndTMAddresses.AddressItem> items) throws IOException {
                try {
                    if (items.size() > 0) {
                        GeoUtils.sortByDistances(items, pos);
                    }
                    geoCodingListener.onResult(items);
                } finally {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mAddressProgress.setVisibility(View.INVISIBLE);
                        }
                    });
                }
            }
        });

    }

    /**
     * Takes the closest address from a list sorted by forwardGeoCodeWithSuggestions. Every caller
     * adds a not-found entry or falls back to Yandex before passing an empty list, and an empty
     * list would change nothing here.
     */
    private void processGeoCodingResults(List<DbAndTMAddresses.AddressItem> items) {
        if (items.size() != 0) {
            DbAndTMAddresses.AddressItem addressItem = items.get(0);
            processGeoCodingResult(addressItem);
        }
    }

    private void processGeoCodingResult(SuggestItem addressItem) {
        // A geocoder that found nothing only takes its request off the queue.
        if (addressItem == null) {
            synchronized (this) {
                if (mGeoCodingRequests.size() > 0) {
                    mGeoCodingRequests.remove(0);
                }
            }
            return;
        }
        // The full toString text is stored for the order, while the visible text has the city
        // stripped.
        String addressText = addressItem.toString();
        mOrderAddress = addressText;

        mOrderLatitude = addressItem.getGeoPoint().getLatitude();
        mOrderLongitude = addressItem.getGeoPoint().getLongitude();
        mSuggestItem = addressItem;
        // A missing detail becomes an empty string, which hides the detail view below.
        String detailText = addressItem.getDetailText() == null ? "" : addressItem.getDetailText();
        ViewUtils.setViewText(this, mOrderAddressText, StringUtils.stripOfCity(addressText));
        ViewUtils.setViewText(this, mAddressDetailText, detailText);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (StringUtils.isEmpty(detailText)) {
                    mAddressDetailText.setVisibility(View.GONE);
                } else {
                    mAddressDetailText.setVisibility(View.VISIBLE);
                }
            }
        });

        // Under the queue lock, the finished request is removed. Only when nothing else is pending
        // is the map snapped to the result. With Yandex enabled, the snap is skipped if the result
        // lies farther from the map centre than the minimum searching meters, converted to
        // kilometres. For example, with Yandex off, the map always moves to the result.
        synchronized (this) {
            if (mGeoCodingRequests.size() > 0) {
                mGeoCodingRequests.remove(0);
            }

            if (mGeoCodingRequests.size() == 0) {
                if (!Customization.GeoCoding.useYandex() ||
                        !(GeoUtils.getDistanceInKm(addressItem.getGeoPoint(), mMapFragment.getMapCenter()) > Customization.
                                getMinSearchingMeters() / GeoUtils.METERS_IN_KM))
                    mMapFragment.correctMapTo(addressItem.getGeoPoint());
            }
        }
    }

    /**
     * @param pos Geo point for look geocode on remote Yandex server
     */
    private void internalGeoCodeWithYandex(final GeoUtils.CommonGeoPoint pos, final GeoCodingResultListener listener) {
        // Check if we recently geocoded almost the same point
        if (mPreviousCeoCodedGeoPoint == null || !(GeoUtils.getDistanceInKm(pos, mPreviousCeoCodedGeoPoint) < 0.005)) {
            // The delay lets a following geoCodeWithYandex call cancel this request before it is
            // sent.
            mGeoCodeTimer.postDelayed(new Runnable() {
                public void run() {
                    immediatelyGeoCodeWithYandex(pos, listener);
                }
            }, REMOTE_GEOCODE_DELAY);
        }
    }

    private void geoCodeWithYandex(GeoUtils.CommonGeoPoint pos) {
        // Drops all pending delayed remote requests, including other sources', so only this newest
        // position goes out.
        mGeoCodeTimer.removeCallbacksAndMessages(null);
        internalGeoCodeWithYandex(pos, new GeoCodingResultListener() {
            @Override
            public void onResult(SuggestItem resultItem) {
                processGeoCodingResult(resultItem);
            }
        });

    }

    private void internalGeocodeWith2Gis(final GeoUtils.CommonGeoPoint pos, final GeoCodingResultListener listener) {
        // Check if we recently geocoded almost the same point
        if (mPreviousCeoCodedGeoPoint == null || !(GeoUtils.getDistanceInKm(pos, mPreviousCeoCodedGeoPoint) < 0.005)) {
            mGeoCodeTimer.postDelayed(new Runnable() {
                public void run() {
                    immediatelyGeoCodeWith2Gis(pos, listener);
                }
            }, REMOTE_GEOCODE_DELAY);
        }
    }

    private void geocodeWith2Gis(GeoUtils.CommonGeoPoint pos) {
        // Like geoCodeWithYandex, but uses the 2GIS search within the minimum searching meters.
        mGeoCodeTimer.removeCallbacksAndMessages(null);
        internalGeocodeWith2Gis(pos, new GeoCodingResultListener() {
            @Override
            public void onResult(SuggestItem resultItem) {
                processGeoCodingResult(resultItem);
            }
        });
    }

    private void immediatelyGeoCodeWith2Gis(GeoUtils.CommonGeoPoint pos, final GeoCodingResultListener listener) {
        // Runs from mGeoCodeTimer on the UI thread, so the view is changed directly here. The
        // answer callback uses runOnUiThread instead.
        mAddressProgress.setVisibility(View.VISIBLE);
        ApiWrapper.reverseGeocodeWith2GisGeoSearch(this, pos, Customization.getMinSearchingMeters(), new ApiWrapper.AddressListener() {
            @Override
            public void onResult(ApiWrapper.GeoInfo geoInfo) {
                // A null answer leaves the current address and suggestion unchanged, but still takes
                // its request off the queue. The progress bar is still hidden.
                if (geoInfo != null) {
                    CustomMapActivity.this.mSuggestItem = geoInfo;
                }
                listener.onResult(geoInfo);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mAddressProgress.setVisibility(View.INVISIBLE);
                    }
                });
            }
        });
    }

    /**
     * @param pos Geo point for look geocode on remote Yandex server
     */
    private void immediatelyGeoCodeWithYandex(GeoUtils.CommonGeoPoint pos, final GeoCodingResultListener listener) {
        mAddressProgress.setVisibility(View.VISIBLE);
        ApiWrapper.forwardGeoCodeWithYandex(this, pos, new ApiWrapper.AddressListener() {
            @Override
            public void onResult(ApiWrapper.GeoInfo geoInfo) {
                if (geoInfo != null) {
                    // The raw answer is stored before the listener runs. In combined modes,
                    // processGeoCodingResult later replaces it with the merged item.
                    CustomMapActivity.this.mSuggestItem = geoInfo;
                }
                listener.onResult(geoInfo);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mAddressProgress.setVisibility(View.INVISIBLE);
                    }
                });
            }
        });
    }

    private void geoCodeWithZenreNix(final GeoUtils.CommonGeoPoint pos) {
        mGeoCodeTimer.removeCallbacksAndMessages(null);
        internalGeoCodeWithZenreNix(pos, new GeoCodingResultsListener() {
            @Override
            public void onResult(List<DbAndTMAddresses.AddressItem> items) {
                if (items.size() == 0) {
                    // Same not-found fallback as local mode, but tagged with the TM geocoder type.
                    items.add(0, new DbAndTMAddresses.POI(getString(R.string.addressNotFoundString), null, pos.getLatitude(), pos.getLongitude(), true, "tm", GeoUtils.GeocoderType.TM));
                }
                processGeoCodingResults(items);
            }
        });
    }

    private void internalGeoCodeWithZenreNix(final GeoUtils.CommonGeoPoint pos, final GeoCodingResultsListener geoCodingListener) {
        // Check if we recently geocoded almost the same point
        if (mPreviousCeoCodedGeoPoint == null || !(GeoUtils.getDistanceInKm(pos, mPreviousCeoCodedGeoPoint) < 0.005)) {
            mGeoCodeTimer.postDelayed(new Runnable() {
                public void run() {
                    immediatelyGeoCodeWithZenreNix(pos, geoCodingListener);
                }
            }, REMOTE_GEOCODE_DELAY);
        }
    }

    /**
     * Starts on the UI thread from mGeoCodeTimer. The API answer is forwarded into
     * forwardGeoCodeWithSuggestions, which sorts it and hides progress. An IOException from that
     * chain is only printed, and the listener then gets no result.
     */
    private void immediatelyGeoCodeWithZenreNix(final GeoUtils.CommonGeoPoint pos, final GeoCodingResultsListener geoCodingListener) {

        try {
            forwardGeoCodeWithSuggestions(pos, new AddressesSource() {
                @Override
                public void get(GeoUtils.CommonGeoPoint geoPoint, double forwardSearchingRadius, final AddressesListener resultListener) throws IOException {

                    ApiWrapper.forwardGeoCodeWithZenreNix(CustomMapActivity.this, pos, forwardSearchingRadius, new GeoUtils.SuggestItemListener<DbAndTMAddresses.AddressItem>() {
                        @Override
                        public void onResult(List<DbAndTMAddresses.AddressItem> items) {
                            try {
                                resultListener.onResult(items);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }, geoCodingListener);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    @Override
    public void confirmUnknownAddress() {
        createNewOrder();
    }

    protected String getAddressHint() {
        return getString(R.string.fromAddressTitle);
    }

    protected int getConfirmUnknownAddressMessageResource() {
        return R.string.confirmUnknownSourceAddressMessage;
    }

    protected boolean onCheckAddress() {
        return true;
    }

    /**
     * Checks run in order. A subclass veto stops everything. A blank address asks for confirmation
     * using the address hint. An address with coordinates of exactly 0,0 asks for confirmation
     * only if Customization requires it. Any other address creates the order at once. For example,
     * address "Main St 5" at 0,0 with notification off calls createNewOrder directly.
     */
    public void handleCommitNewOrder(final View v) {
        if (!onCheckAddress())
            return;
        if (mOrderAddress == null || mOrderAddress.trim().length() == 0) {
            // This dialog gets no listener argument, unlike the 0,0 case below.
            showDialog(new ConfirmUnknownAddressDialog(getString(getConfirmUnknownAddressMessageResource(), getAddressHint())));
        } else if (mOrderLatitude == 0 && mOrderLongitude == 0) {
            if (Customization.needNotifySourceAddressNotRecognized())
                showDialog(new ConfirmUnknownAddressDialog(this, R.string.confirmUnknownAddressMessage));
            else {
                createNewOrder();
            }
        } else {
            createNewOrder();
        }
    }

    /**
     * @return minSearchingDistance meters in range this.minSearchingDistance to this.maxSearchingDistance
     */
    private double getMinSearchingDistance() {
        // The map distance covered by a 4 dp touch is clamped to Customization's min and max
        // searching meters. For example, a map distance of 12 with min 30 and max 500 gives 30,
        // and 800 gives 500.
        int touchSizeInPixels = ViewUtils.dpToPixels(this, MIN_SEARCH_RADIUS_IN_DP);
        double res = mMapFragment.getMinSearchingDistanceFromMap(touchSizeInPixels);
        double minSearchingDistance = Customization.getMinSearchingMeters();
        double maxSearchingDistance = Customization.getMaxSearchingMeters();
        if (res < minSearchingDistance)
            res = minSearchingDistance;
        else if (res > maxSearchingDistance) res = maxSearchingDistance;
        return res;
    }

    /**
     * @param minSearchingDistance - min searching radius in map
     * @return maxSearchingDistance */
    private double getMaxSearchingDistance(double minSearchingDistance) {
        // Ten times the minimum radius, capped by settings. For example, min 30 gives 300, and a
        // settings maximum of 200 lowers that to 200.
        double maxSearchingDistance = minSearchingDistance * SEARCH_MULTIPLER;
        double maxSearchingDistanceFromSettings = Customization.getMaxSearchingMeters();
        if (maxSearchingDistance > maxSearchingDistanceFromSettings) {
            maxSearchingDistance = maxSearchingDistanceFromSettings;
        }
        return maxSearchingDistance;
    }

    @Override
    protected void setupLocation() {
        // mLastLocation comes from the superclass. The position is always shown as the
        // auto-location marker.
        GeoUtils.CommonGeoPoint coord = new GeoUtils.CommonGeoPoint(mLastLocation.getLatitude(), mLastLocation.getLongitude());
        mMapFragment.setAutoLocationPosition(coord);
        // Move the map to the location only for requests after the first one
        if (!mFirstLocationRequest)
            mMapFragment.processFindMeResponse();
    }

    /**
     * Receives the raw, unsorted addresses from a source. It may throw IOException, which passes
     * up through AddressesSource.get.
     */
    private interface AddressesListener {
        void onResult(List<DbAndTMAddresses.AddressItem> items) throws IOException;
    }

    /**
     * Hides where nearby addresses come from, the local database or the ZenreNix API, so
     * forwardGeoCodeWithSuggestions treats both alike. The radius passed in is the clamped minimum
     * search distance.
     */
    private interface AddressesSource {
        void get(GeoUtils.CommonGeoPoint pos, double minSearchingRadius, AddressesListener resultListener) throws IOException;
    }

    /**
     * Receives addresses sorted nearest-first. The list may be empty, and implementations here add
     * to it.
     */
    private interface GeoCodingResultsListener {
        void onResult(List<DbAndTMAddresses.AddressItem> items);
    }

    /**
     * Receives one remote or combined item, or null when the remote source found nothing.
     */
    private interface GeoCodingResultListener {
        void onResult(SuggestItem resultItem);
    }


}
