/*
 * Shows the app's map through an osmdroid MapView and implements the MapFragment operations on it:
 * markers for the user's location, the car, a second pin, a pickup point and a list of crews, plus
 * zoom buttons, find-me handling and camera-fitting helpers. setMapView builds the view and hooks
 * scroll, zoom and touch events. setupMap then sets the tile source, clears the tile cache when
 * the map type changed, restores the saved camera and wires the buttons. The camera center is kept
 * in mCurrentMapCenter and written to settings on every pause. Crew markers live in mMarkers keyed
 * by crew id, and updateCrewMarkers brings them in line with each new list.
 */
package ru.zenrenix.tmtaxicaller.map.osm;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeSet;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.events.MapListener;
import org.osmdroid.events.ScrollEvent;
import org.osmdroid.events.ZoomEvent;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.tilesource.XYTileSource;
import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Marker.OnMarkerClickListener;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.OverlayItem;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.domain.CrewInfo;
import ru.zenrenix.tmtaxicaller.gui.forms.ConfirmCrewActivity;
import ru.zenrenix.tmtaxicaller.gui.forms.CustomMapActivity;
import ru.zenrenix.tmtaxicaller.gui.forms.OrderInfoActivity;
import ru.zenrenix.tmtaxicaller.gui.forms.SelectCrewActivity;
import ru.zenrenix.tmtaxicaller.map.CrewInfoWindow;
import ru.zenrenix.tmtaxicaller.map.MapFragment;
import ru.zenrenix.tmtaxicaller.utils.GeoUtils;
import ru.zenrenix.tmtaxicaller.utils.GeoUtils.CommonGeoPoint;
import ru.zenrenix.tmtaxicaller.utils.ResourceUtils;
import ru.zenrenix.tmtaxicaller.wrap.Customization;
import ru.zenrenix.tmtaxicaller.wrap.Customization.MapType;
import ru.zenrenix.tmtaxicaller.wrap.SettingsProvider;

/**
 * Also acts as the OsmOverlay listener for the my-location overlay, so touches on that overlay
 * come back through onOverlayTouchEvent to refresh the zoom buttons.
 */
public class OsmMapFragment extends MapFragment implements OsmOverlay.OsmMapListener {

    private OverlayItem mCarLocationItem;
    private Overlay mCarLocationOverlay;
    private OverlayItem mMyLocationItem;
    private Overlay mMyLocationOverlay;
    private CommonGeoPoint mMyLocation;
    private boolean mCarPointSetted;
    /**
     * Last center recorded by moveInternal, loadMapPosition or a non-empty my-location update;
     * saveMapPosition persists this value, not the live center of the view.
     */
    private IGeoPoint mCurrentMapCenter;

    // Map control buttons
    private static final int MIN_ZOOM_LEVEL = 1;
    /**
     * These bounds apply only to the plus and minus buttons, through changeMapZoom and
     * checkZoomButtonsVisible; pinch zoom does not pass through them.
     */
    private static final int MAX_ZOOM_LEVEL = 18;
    private ImageButton mZoomPlusButton;
    private ImageButton mZoomMinusButton;
    private ImageButton mFindMeButton;
    private ProgressBar mFindMeProgress;
    /**
     * -1 matches no real zoom level, so the first checkZoomButtonsVisible call always sets both
     * buttons' visibility.
     */
    private int mPreviousZoomLevel = -1;

    private GeoUtils.CommonGeoPoint mLastCarPosition = null;
    private Marker mFromMarker;
    /**
     * Crew markers keyed by crew id; each value is also in the map's overlay list, and
     * updateCrewMarkers removes stale entries from both together.
     */
    private Map<Integer, Marker> mMarkers = new HashMap<Integer, Marker>();
    private boolean mIsOrderInfo;

    /**
     * isOrderInfo decides whether internalSetMyLocationPosition actually puts the my-location item
     * into its overlay.
     */
    public OsmMapFragment(boolean isOrderInfo) {
        super();
        mIsOrderInfo = isOrderInfo;
    }

    /**
     * Android recreates fragments through the no-argument constructor, so a recreated instance
     * falls back to isOrderInfo false.
     */
    public OsmMapFragment() {
        this(false);
    }

    /**
     * Divides the E6 integer coordinates by 1E6 to get degrees, e.g. a latitudeE6 of 55750000
     * becomes 55.75.
     */
    private CommonGeoPoint convertToCommonGeoPoint(IGeoPoint geoPoint) {
        return new CommonGeoPoint(geoPoint.getLatitudeE6() / 1E6, geoPoint.getLongitudeE6() / 1E6);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saving on each pause gives loadMapPosition a zoom, and usually a center, to restore on
        // the next setup.
        saveMapPosition();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_osm_map;
    }
    
    protected DisplayMetrics mMetrics;
    protected MapView mMapView;

    @Override
    protected void setMapView(ViewGroup parentView) {
        mMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(mMetrics);
        // Screens denser than medium get a MapView built in code; medium and lower inflate the XML
        // layout instead.
        if (mMetrics.densityDpi > DisplayMetrics.DENSITY_MEDIUM) {
            mMapView = new MapView(getActivity());
        } else {
            mMapView = (MapView) View.inflate(getActivity(), R.layout.part_osm_map, null);
        }

        parentView.addView(mMapView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        mMapView.setMapListener(new MapListener() {
            @Override
            public boolean onScroll(ScrollEvent scrollEvent) {
                onMoveCallback();
                return false;
            }

            @Override
            public boolean onZoom(ZoomEvent zoomEvent) {
                onMoveCallback();
                return false;
            }
        });

        // Times each press: an up event within 500 ms of its down counts as a tap and closes any
        // open crew info window. Returning false leaves the event to the MapView, so panning and
        // pinch still work.
        mMapView.setOnTouchListener(new View.OnTouchListener() {

            private static final long CLICK_DURATION = 500;
            private Date mTapStart;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        mTapped = true;
                        mTapStart = new Date();

                        setIsMovedWithScroll(true);
                        break;
                    case MotionEvent.ACTION_UP:
                        mTapped = false;
                        Date now = new Date();
                        if (now.getTime() - mTapStart.getTime() < CLICK_DURATION) {
                            removeInfoWindows();
                        }
                        break;
                }

                return false;
            }
        });
    }

    public void storeCurrentMapCenter(IGeoPoint point) {
        mCurrentMapCenter = point;
    }

    @Override
    public CommonGeoPoint getMapCenter() {
        return convertToCommonGeoPoint(mMapView.getMapCenter());
    }

    /**
     * Records the live center first, so a pause right after a move saves it, then passes that same
     * center to moveMap and sets mIsMovedWithScroll.
     */
    @Override
    protected void moveInternal() {
        storeCurrentMapCenter(mMapView.getMapCenter());

        moveMap(getMapCenter());

        mIsMovedWithScroll = true;
    }

    @Override
    protected void setupMap() {
        // Runs in this order: tile source, cache check against the stored map type, saved camera,
        // then an empty my-location overlay. That overlay is added on a later main-loop pass
        // because internalSetMyLocationPosition posts its work.
        setTileSource();
        checkForClearCache();
        loadMapPosition();
        internalSetMyLocationPosition(null, true);
        // The own plus and minus buttons from setupMapControls take the place of the built-in zoom
        // controls, while pinch zoom stays enabled.
        mMapView.setBuiltInZoomControls(false);
        mMapView.setMultiTouchControls(true);
        setupMapControls();
    }


    private void setupMapControls() {
        // Runs before the buttons are looked up; its margin work is posted and happens only once
        // the panel has been laid out.
        setupButtonsPanel();

        mZoomPlusButton = (ImageButton) mWholeView.findViewById(R.id.map_zoom_plus);
        mZoomMinusButton = (ImageButton) mWholeView.findViewById(R.id.map_zoom_minus);
        mFindMeButton = (ImageButton) mWholeView.findViewById(R.id.map_find_me);
        mFindMeProgress = (ProgressBar) mWholeView.findViewById(R.id.map_find_me_progress);

        // Each zoom button steps one level through changeMapZoom, then notifies
        // mMapControlsListener if one is set.
        mZoomPlusButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                changeMapZoom(1);
                if (mMapControlsListener != null) {
                    mMapControlsListener.onZoomControlClicked();
                }
            }
        });
        mZoomMinusButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                changeMapZoom(-1);
                if (mMapControlsListener != null) {
                    mMapControlsListener.onZoomControlClicked();
                }
            }
        });
        mFindMeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mLocationListener.onLocationReceived();
            }
        });
    }

    @Override
    public void showFindMeProgress() {
        mFindMeButton.setVisibility(View.GONE);
        mFindMeProgress.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideFindMeProgress() {
        mFindMeProgress.setVisibility(View.GONE);
        mFindMeButton.setVisibility(View.VISIBLE);
    }

    /**
     * Moves to mAutoLocationPosition and notifies the position and control listeners only when
     * that position is not empty; the progress spinner is hidden either way.
     */
    @Override
    public void processFindMeResponse() {
        if (!GeoUtils.isEmpty(mAutoLocationPosition)) {
            mMapView.getController().animateTo(convertGeoPoint(mAutoLocationPosition));
            if (mPositionChangeListener != null) {
                mPositionChangeListener.onPositionChange(mAutoLocationPosition, false);
            }
            if (mMapControlsListener != null) {
                mMapControlsListener.onPositionControlClicked();
            }
        }
        hideFindMeProgress();
    }

    /**
     * Polls by reposting itself to the main looper until the buttons panel has a nonzero height,
     * meaning it has been laid out. It then sets the right and bottom margins so the panel sits
     * above the activity's bottom button. There is no retry limit, so it keeps reposting while the
     * height stays 0.
     */
    private void setupButtonsPanel() {
        final Handler handler = new Handler();
        handler.post(new Runnable() {
            public void run() {
                View buttonsPanel = mWholeView.findViewById(R.id.buttons_panel);
                if (buttonsPanel.getHeight() != 0) {
                    int buttonsBottomMargin = getButtonsBottomMargin();
                    int buttonsRightMargin = (int) getResources().getDimension(R.dimen.activity_horizontal_margin);

                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) buttonsPanel.getLayoutParams();
                    params.setMargins(0, 0, buttonsRightMargin, buttonsBottomMargin);
                    buttonsPanel.bringToFront();
                } else {
                    // Panel not laid out yet, try again later
                    handler.post(this);
                }
            }
        });
    }

    /**
     * Margin is the bottom button's height plus two margins: for the order-style activities, a 48
     * px makeOrderButton with an 8 px button_vertical_margin gives 48+8+8=64. OrderInfoActivity
     * uses activity_vertical_margin as the second margin, and any other activity, or a missing
     * button, gives 0.
     */
    private int getButtonsBottomMargin() {
        int result = 0;
        if (getActivity() instanceof CustomMapActivity || getActivity() instanceof SelectCrewActivity || getActivity() instanceof ConfirmCrewActivity) {
            View button = getActivity().findViewById(R.id.makeOrderButton);
            if (button != null) {
                result = button.getHeight() + (int) getResources().getDimension(R.dimen.button_vertical_margin) +
                        (int) getResources().getDimension(R.dimen.button_vertical_margin);
            }
        } else if (getActivity() instanceof OrderInfoActivity) {
            View button = getActivity().findViewById(R.id.callButton);
            if (button != null) {
                result = button.getHeight() + (int) getResources().getDimension(R.dimen.button_vertical_margin) +
                        (int) getResources().getDimension(R.dimen.activity_vertical_margin);
            }
        }

        return result;
    }

    /**
     * Ignores steps that would leave the range 1..18: at zoom 18, +1 gives 19 and the zoom stays
     * put. Button visibility is refreshed either way.
     */
    protected void changeMapZoom(int delta) {
        int newZoom = mMapView.getZoomLevel() + delta;
        if (MIN_ZOOM_LEVEL <= newZoom && newZoom <= MAX_ZOOM_LEVEL) {
            mMapView.getController().setZoom(newZoom);
        }

        checkZoomButtonsVisible();
    }

    /**
     * Does nothing while the zoom matches the last checked level. Plus hides at 18 and minus hides
     * at 1 or below, and INVISIBLE keeps each button's layout space so the other does not shift.
     */
    private void checkZoomButtonsVisible() {
        int zoomLevel = mMapView.getZoomLevel();
        if (zoomLevel != mPreviousZoomLevel) {
            mPreviousZoomLevel = zoomLevel;
            mZoomPlusButton.setVisibility(zoomLevel < MAX_ZOOM_LEVEL ? View.VISIBLE : View.INVISIBLE);
            mZoomMinusButton.setVisibility(zoomLevel <= MIN_ZOOM_LEVEL ? View.INVISIBLE : View.VISIBLE);
        }
    }

    private GeoPoint convertGeoPoint(CommonGeoPoint geoPoint) {
        return new GeoPoint(geoPoint.getLatitude(), geoPoint.getLongitude());
    }

    /**
     * Runs on the next main-loop pass. If the fragment is no longer added, the update is dropped;
     * if it is added but has no activity yet, the runnable reposts itself. Each run removes the
     * previous overlay before adding a new one, so only one my-location overlay stays on the map.
     */
    @Override
    protected void internalSetMyLocationPosition(final CommonGeoPoint geoPoint, final boolean useAnimation) {
        final Handler handler = new Handler();
        handler.post(new Runnable() {
            public void run() {
                if (isAdded()) {
                    Activity parentActivity = getActivity();
                    if (parentActivity != null) {
                        removeMyLocationOverlay();

                        mMyLocation = geoPoint;
                        Drawable myLocationIcon = ResourceUtils.getDrawable(getActivity(), R.drawable.my_location);
                        ArrayList<OverlayItem> items = new ArrayList<OverlayItem>();
                        // A non-empty point also becomes the stored center that saveMapPosition
                        // will write. The item is added only in order-info mode; otherwise an
                        // empty overlay is still added.
                        if (!GeoUtils.isEmpty(geoPoint)) {
                            storeCurrentMapCenter(convertGeoPoint(geoPoint));
                            mMyLocationItem = new OverlayItem(null, null, convertGeoPoint(geoPoint));
                            mMyLocationItem.setMarker(myLocationIcon);
                            mMyLocationItem.setMarkerHotspot(OverlayItem.HotspotPlace.BOTTOM_CENTER);
                            if (isOrderInfo()) {
                                items.add(mMyLocationItem);
                            }
                        }
                        // Passing this fragment as the listener sends touches on the overlay back
                        // to onOverlayTouchEvent.
                        mMyLocationOverlay = new OsmOverlay(items, myLocationIcon, mMapView.getContext(), OsmMapFragment.this);
                        mMapView.getOverlays().add(mMyLocationOverlay);
                        if (!GeoUtils.isEmpty(geoPoint)) {
                            if (useAnimation) {
                                mMapView.getController().animateTo(convertGeoPoint(geoPoint));
                            } else {
                                mMapView.getController().setCenter(convertGeoPoint(geoPoint));
                            }
                        }
                        mMapView.invalidate();
                    } else {
                        handler.post(this);
                    }
                }
            }
        });
    }

    /**
     * Clearing mMyLocationItem makes removeMyLocation do nothing until a new non-empty point has
     * been set.
     */
    private void removeMyLocationOverlay() {
        if (mMyLocationOverlay != null) {
            mMapView.getOverlays().remove(mMyLocationOverlay);
        }
        mMyLocationItem = null;
    }

    /**
     * Acts only while a my-location item exists, re-running the update with no point so the
     * overlay is rebuilt without an item.
     */
    @Override
    public void removeMyLocation() {
        if (mMyLocationItem != null) {
            internalSetMyLocationPosition(null, false);
        }
    }

    @Override
    public void setCarPoint(CommonGeoPoint geoPoint) {
        if (!GeoUtils.isEmpty(geoPoint)) {
            mLastCarPosition = geoPoint;
            if (mCarLocationOverlay != null) {
                mMapView.getOverlays().remove(mCarLocationOverlay);
            }
            Drawable carIcon = ResourceUtils.getDrawable(getActivity(), R.drawable.car);
            mCarLocationItem = new OverlayItem(null, null, convertGeoPoint(geoPoint));
            mCarLocationItem.setMarker(carIcon);
            mCarLocationItem.setMarkerHotspot(OverlayItem.HotspotPlace.BOTTOM_CENTER);
            ArrayList<OverlayItem> items = new ArrayList<OverlayItem>();
            items.add(mCarLocationItem);
            mCarLocationOverlay = new OsmOverlay(items, carIcon, getActivity(), null);
            mMapView.getOverlays().add(mCarLocationOverlay);
            mMapView.invalidate();

            mCarPointSetted = true;
        }
    }

    @Override
    public void removeCarPoint() {
        // Takes the overlay off the map but keeps the field, so a later setCarPoint removes it
        // again before adding its replacement.
        if (mCarLocationOverlay != null) {
            mMapView.getOverlays().remove(mCarLocationOverlay);
        }
    }

    private OsmOverlay mSecondPinOverlay;

    @Override
    public void setSecondPin(CommonGeoPoint geoPoint) {
        if (!GeoUtils.isEmpty(geoPoint)) {
            if (mSecondPinOverlay != null) {
                mMapView.getOverlays().remove(mSecondPinOverlay);
            }
            Drawable destIcon = ResourceUtils.getDrawable(getActivity(), R.drawable.destination);
            OverlayItem destItem = new OverlayItem(null, null, convertGeoPoint(geoPoint));
            destItem.setMarker(destIcon);
            destItem.setMarkerHotspot(OverlayItem.HotspotPlace.BOTTOM_CENTER);
            ArrayList<OverlayItem> items = new ArrayList<OverlayItem>();
            items.add(destItem);
            mSecondPinOverlay = new OsmOverlay(items, destIcon, mMapView.getContext(), null);
            mMapView.getOverlays().add(mSecondPinOverlay);
            mMapView.invalidate();
        }
    }

    /**
     * Compares the stored map type with the one from Customization and clears the tile cache when
     * they differ, so tiles from the previous source are not reused. An exception while reading
     * the stored type is handled like a change: the cache is cleared and the current type saved.
     */
    private void checkForClearCache() {
        SettingsProvider settings = new SettingsProvider(getActivity());
        MapType oldMapType;
        MapType currentMapType = Customization.getMapType();
        try {
            oldMapType = settings.getLastMapType();
            if (currentMapType != oldMapType) {
                mMapView.getTileProvider().clearTileCache();
                settings.setLastMapType(currentMapType);
            }
        } catch (Exception e) {
            mMapView.getTileProvider().clearTileCache();
            settings.setLastMapType(currentMapType);
        }
    }

    /**
     * Only the Custom map type with a non-empty URL replaces the MapView's default source, serving
     * png tiles at zooms 1 to 18. Tile size scales with density in integer math, 768*dpi/480: 480
     * dpi gives 768 px and 240 dpi gives 384 px.
     */
    protected void setTileSource() {
        String customSourceString = Customization.getCustomMapSource();

        MapType mapType = Customization.getMapType();
        if (mapType == MapType.Custom && customSourceString.length() > 0) {
            String[] tileUrls = {customSourceString};
            ITileSource tileSource = new XYTileSource("Mapnik", 1, 18, 768 * mMetrics.densityDpi / 480, ".png", tileUrls);
            mMapView.setTileSource(tileSource);
        }
    }

    /**
     * Saves the stored center rather than the live one. Until loadMapPosition or a move has set
     * mCurrentMapCenter, only the zoom is saved.
     */
    @Override
    protected void saveMapPosition() {
        if (isAdded()) {
            SettingsProvider settingsProvider = new SettingsProvider(getActivity());
            // The int zoom is stored as a float; loadMapPosition reads it back through
            // getDoubleSetting and truncates it to an int.
            settingsProvider.setFloatSetting(MAP_ZOOM, mMapView.getZoomLevel());
            IGeoPoint center = mCurrentMapCenter;
            if (center != null) {
                // Narrowing degrees to float keeps about seven significant digits, roughly a metre
                // of precision at typical latitudes.
                settingsProvider.setFloatSetting(MAP_CENTER_LATITUDE, (float) center.getLatitude());
                settingsProvider.setFloatSetting(MAP_CENTER_LONGITUDE, (float) center.getLongitude());
            }
        }
    }

    /**
     * Falls back to the Customization defaults when nothing is saved. A zero zoom, or either
     * coordinate exactly 0, counts as unset and leaves the view as it is, so a center on the
     * equator or prime meridian is never restored. A restored center is also stored so
     * saveMapPosition has one before the first move.
     */
    @Override
    protected void loadMapPosition() {
        SettingsProvider settingsProvider = new SettingsProvider(getActivity());
        float mapZoom = (float) settingsProvider.getDoubleSetting(MAP_ZOOM, Customization.getMapZoom());
        if (mapZoom != 0) {
            mMapView.getController().setZoom((int) mapZoom);
        }
        double mapLat = settingsProvider.getDoubleSetting(MAP_CENTER_LATITUDE, Customization.getMapLatitude());
        double mapLon = settingsProvider.getDoubleSetting(MAP_CENTER_LONGITUDE, Customization.getMapLongitude());
        if ((mapLat != 0) && (mapLon != 0)) {
            IGeoPoint center = new GeoPoint(mapLat, mapLon);
            mMapView.getController().setCenter(center);

            storeCurrentMapCenter(center);
        }
    }

    @Override
    public int getMapWidth() {
        return mMapView.getWidth();
    }

    @Override
    public void onOverlayTouchEvent() {
        checkZoomButtonsVisible();
    }

    /**
     * Converts a pixel radius to metres at the current zoom. It projects the top-left pixel, held
     * in center, and the pixels radius-1 to its right and below, then takes the larger of the two
     * distances. Example: radius 50 measures (0,0) to (49,0) and to (0,49); distances of 0.03 and
     * 0.04 km give 40 m.
     */
    @Override
    public double getMinSearchingDistanceFromMap(int searchRadiusInPixels) {
        Projection projection = mMapView.getProjection();
        IGeoPoint center = projection.fromPixels(0, 0);
        IGeoPoint right = projection.fromPixels(searchRadiusInPixels - 1, 0);
        IGeoPoint bottom = projection.fromPixels(0, searchRadiusInPixels - 1);
        return Math.max(GeoUtils.getDistanceInKm(center.getLatitude(), center.getLongitude(), right.getLatitude(), right.getLongitude()),
                GeoUtils.getDistanceInKm(center.getLatitude(), center.getLongitude(), bottom.getLatitude(), bottom.getLongitude())) * GeoUtils.METERS_IN_KM;
    }

    @Override
    protected boolean isOrderInfo() {
        return mIsOrderInfo;
    }

    /**
     * offsetKoeff reduces to koeff times the visible latitude span, north minus south; half of it
     * is added to the target latitude. The camera therefore sits north of the point, and the point
     * appears below the screen center. Example: a 0.02 degree span with koeff 0.5 gives 0.01, an
     * offset of 0.005.
     */
    @Override
    public void scrollWithKoeff(CommonGeoPoint center, double koeff, boolean animate) {
        if (!GeoUtils.isEmpty(center)) {
            BoundingBoxE6 mapBoundingBox = mMapView.getBoundingBox();

            double offsetKoeff = (koeff - 0) * (mapBoundingBox.getLatNorthE6() / 1E6) + (0 - koeff) * (mapBoundingBox.getLatSouthE6() / 1E6);

            double latitudeOffset = offsetKoeff / 2;

            CommonGeoPoint newCenter = new CommonGeoPoint(center.getLatitude() + latitudeOffset, center.getLongitude());

            if (animate) {
                mMapView.getController().animateTo(convertGeoPoint(newCenter));
            } else {
                mMapView.getController().setCenter(convertGeoPoint(newCenter));
            }
        }
    }

    @Override
    public void scrollTo(CommonGeoPoint geoPoint) {
        if (!GeoUtils.isEmpty(geoPoint)) mMapView.getController().animateTo(convertGeoPoint(geoPoint));
    }

    /**
     * Gets or creates a marker per crew and moves it to the crew's current position while
     * collecting ids. Markers whose ids are missing from the list are then removed from both the
     * overlays and mMarkers, so an empty list clears all crews. Duplicate ids share one marker,
     * and the last entry's position wins.
     */
    @Override
    public void updateCrewMarkers(List<CrewInfo> crewInfos, boolean switchToCarPoint) {
        Set<Integer> markersToShow = new TreeSet<Integer>();
        for (final CrewInfo crewInfo : crewInfos) {
            Marker crewMarker = getCrewMarker(crewInfo);
            crewMarker.setPosition(new GeoPoint(crewInfo.getLatitude(), crewInfo.getLongitude()));

            markersToShow.add(crewInfo.getId());
        }

        // The explicit iterator allows removing entries from mMarkers during the walk without a
        // ConcurrentModificationException.
        Iterator<Entry<Integer, Marker>> iterator = mMarkers.entrySet().iterator();
        while (iterator.hasNext()) {
            Entry<Integer, Marker> entry = iterator.next();
            if (!markersToShow.contains(entry.getKey())) {
                mMapView.getOverlays().remove(entry.getValue());
                iterator.remove();
            }
        }

        if (switchToCarPoint) {
            // getSpan returns null when no crew markers remain, which skips the zoom; centering on
            // the pickup marker happens on its own.
            Pair<Integer, Integer> span = getSpan();
            if (span != null) {
                mMapView.getController().zoomToSpan(span.first, span.second);
            }
            if (mFromMarker != null) {
                mMapView.getController().setCenter(mFromMarker.getPosition());
            }
        }
        mMapView.invalidate();
    }

    @Override
    public void updateCrewMarkers(List<CrewInfo> crewInfos) {
        updateCrewMarkers(crewInfos, false);
    }

    /**
     * Returns latitude and longitude spans, in E6 units, over all crew markers. With a pickup
     * marker, each span is twice the farthest crew distance from it, so a view centered there
     * holds every crew. For example, a pickup at 55.750000 and crews from 55.740000 to 55.755000
     * give max(10000, 5000)*2 = 20000. Without one it is simply max minus min.
     */
    public Pair<Integer, Integer> getSpan() {
        int minLatitude = Integer.MAX_VALUE;
        int minLongitude = Integer.MAX_VALUE;
        int maxLatitude = Integer.MIN_VALUE;
        int maxLongitude = Integer.MIN_VALUE;

        for (Marker crewMarker : mMarkers.values()) {
            int longitude = crewMarker.getPosition().getLongitudeE6();
            int latitude = crewMarker.getPosition().getLatitudeE6();

            if (latitude > maxLatitude) {
                maxLatitude = latitude;
            }
            if (latitude < minLatitude) {
                minLatitude = latitude;
            }
            if (longitude > maxLongitude) {
                maxLongitude = longitude;
            }
            if (longitude < minLongitude) {
                minLongitude = longitude;
            }
        }

        Pair<Integer, Integer> result = null;

        // The extremes keep their sentinel values only when the loop never ran, which means there
        // are no crew markers.
        if (!(minLatitude == Integer.MAX_VALUE || minLongitude == Integer.MAX_VALUE
                || maxLatitude == Integer.MIN_VALUE || maxLongitude == Integer.MIN_VALUE)) {

            int vspan;
            int hspan;
            if(mFromMarker != null){
                vspan = Math.max(Math.abs(mFromMarker.getPosition().getLatitudeE6() - minLatitude),
                    Math.abs(mFromMarker.getPosition().getLatitudeE6() - maxLatitude)) * 2;
                hspan = Math.max(Math.abs(mFromMarker.getPosition().getLongitudeE6() - minLongitude),
                        Math.abs(mFromMarker.getPosition().getLongitudeE6() - maxLongitude)) * 2;
            } else {
                vspan = Math.abs(maxLatitude - minLatitude);
                hspan = Math.abs(maxLongitude - minLongitude);
            }

            result = new Pair<Integer, Integer>(vspan, hspan);
        }

        return result;
    }

    /**
     * Null or empty lists do nothing. The extremes are seeded from the first point, so a single
     * point yields a zero-size box.
     */
    @Override
    public void adjustZoomToFit(List<CommonGeoPoint> commonGeoPoints) {
        if (commonGeoPoints == null || commonGeoPoints.size() == 0)
            return;

        CommonGeoPoint firstPoint = commonGeoPoints.get(0);
        double maxLatitude = firstPoint.getLatitude();
        double maxLongitude = firstPoint.getLongitude();
        double minLatitude = firstPoint.getLatitude();
        double minLongitude = firstPoint.getLongitude();

        for(CommonGeoPoint commonGeoPoint : commonGeoPoints) {
            double longitude = commonGeoPoint.getLongitude();
            double latitude = commonGeoPoint.getLatitude();

            if (latitude > maxLatitude) {
                maxLatitude = latitude;
            }
            if (latitude < minLatitude) {
                minLatitude = latitude;
            }
            if (longitude > maxLongitude) {
                maxLongitude = longitude;
            }
            if (longitude < minLongitude) {
                minLongitude = longitude;
            }
        }

        mMapView.zoomToBoundingBox(new BoundingBoxE6(maxLatitude, maxLongitude, minLatitude, minLongitude));
    }

    /**
     * Returns the cached marker for this crew id, or builds one, adds it to the overlays and
     * caches it. The crewInfo captured by the info window, title, colour and click callback is the
     * one from creation time; later updates only move the marker.
     */
    private Marker getCrewMarker(final CrewInfo crewInfo) {
        Marker result = mMarkers.get(crewInfo.getId());
        if (result != null) {
            return result;
        } else {

            Marker newMarker = new Marker(mMapView);
            newMarker.setIcon(ResourceUtils.getDrawable(getActivity(), R.drawable.car));
            newMarker.setPosition(new GeoPoint(crewInfo.getLatitude(), crewInfo.getLongitude()));
            newMarker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
            CrewInfoWindow infoWindow = new CrewInfoWindow(mMapView, crewInfo, new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mListener.onCrewSelectedFromMap(crewInfo.getId());
                }
            });
            newMarker.setInfoWindow(infoWindow);
            newMarker.setImage(ResourceUtils.getDrawable(getActivity(), R.drawable.ic_big_car));
            newMarker.setTitle(crewInfo.getCar().toString());
            newMarker.setSubDescription(crewInfo.getCar().getColor());
            // Opens the tapped marker's window and closes every other crew window, so at most one
            // crew window is shown at a time.
            newMarker.setOnMarkerClickListener(new OnMarkerClickListener() {
                @Override
                public boolean onMarkerClick(Marker marker, MapView map) {
                    for (Marker otherMarker : mMarkers.values()) {
                        if (otherMarker == marker) {
                            if (!otherMarker.isInfoWindowShown()) {
                                otherMarker.showInfoWindow();
                            }
                        } else {
                            otherMarker.closeInfoWindow();
                        }
                    }
                    return false;
                }
            });
            mMapView.getOverlays().add(newMarker);
            mMarkers.put(crewInfo.getId(), newMarker);
            return newMarker;
        }
    }

    /**
     * Called on short taps from the touch listener in setMapView.
     */
    private void removeInfoWindows() {
        for (Marker marker : mMarkers.values()) {
            marker.closeInfoWindow();
        }
    }

    /**
     * Each call replaces the previous from-marker, so only the latest, kept in mFromMarker, is on
     * the map.
     */
    @Override
    public void setFromMark(CommonGeoPoint geoPoint) {
        if (!GeoUtils.isEmpty(geoPoint)) {
            if (mFromMarker != null) {
                mMapView.getOverlays().remove(mFromMarker);
            }
            // getSpan and updateCrewMarkers read this marker to size and center the crew view.
            mFromMarker = new Marker(mMapView);
            mFromMarker.setIcon(ResourceUtils.getDrawable(getActivity(), R.drawable.my_location));
            mFromMarker.setPosition(new GeoPoint(geoPoint.getLatitude(), geoPoint.getLongitude()));
            mFromMarker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
            mFromMarker.setInfoWindow(null);
            mMapView.getOverlays().add(mFromMarker);
            mMapView.invalidate();
        }
    }

    /**
     * Fits boundingBoxE6 into the map area below a card of cardHeight pixels at the top. newBox is
     * the visible area minus that strip, with its north edge at the latitude of pixel row
     * cardHeight. Its spans are scaled by 2^(max-current) to max-zoom terms, and the zoom needed
     * is max minus ceil(log2(target span / scaled span)).
     */
    @Override
    public void zoomToBoundingBoxWithCardHeight(BoundingBoxE6 boundingBoxE6, int cardHeight) {
        BoundingBoxE6 boundingBox = mMapView.getBoundingBox();
        int newBoxTop = mMapView.getProjection().fromPixels(0, cardHeight).getLatitudeE6();
        int newBoxBottom = boundingBox.getLatSouthE6();
        int newBoxRight = boundingBox.getLonEastE6();
        int newBoxLeft = boundingBox.getLonWestE6();

        BoundingBoxE6 newBox = new BoundingBoxE6(newBoxTop, newBoxRight, newBoxBottom, newBoxLeft);
        double currentLatitudeSpanWithCorrectZoomLevel;
        if(mMapView.getZoomLevel() == mMapView.getMaxZoomLevel()) {
            currentLatitudeSpanWithCorrectZoomLevel = newBox.getLatitudeSpanE6();
        } else {
            currentLatitudeSpanWithCorrectZoomLevel = newBox.getLatitudeSpanE6() / Math.pow(2, (mMapView.getMaxZoomLevel() - mMapView.getZoomLevel()));
        }
        // Example: max 18, current 14 and a visible span of 16000 give 1000 at max zoom. A target
        // span of 6000 needs ceil(log2 6)=3 levels, so zoom 15.
        double latitudeZoomLevel = mMapView.getMaxZoomLevel() - Math.ceil(Math.log(boundingBoxE6.getLatitudeSpanE6() / currentLatitudeSpanWithCorrectZoomLevel) / Math.log(2));

        double currentLongitudeSpanWithCorrectZoomLevel;
        if(mMapView.getZoomLevel() == mMapView.getMaxZoomLevel()) {
            currentLongitudeSpanWithCorrectZoomLevel = newBox.getLongitudeSpanE6();
        } else {
            currentLongitudeSpanWithCorrectZoomLevel = newBox.getLongitudeSpanE6() / Math.pow(2, (mMapView.getMaxZoomLevel() - mMapView.getZoomLevel()));
        }
        double longitudeZoomLevel = mMapView.getMaxZoomLevel() - Math.ceil(Math.log(boundingBoxE6.getLongitudeSpanE6() / currentLongitudeSpanWithCorrectZoomLevel) / Math.log(2));

        // The smaller of the two zoom levels is used so the box fits in both directions.
        mMapView.getController().setZoom((int) (latitudeZoomLevel < longitudeZoomLevel ? latitudeZoomLevel : longitudeZoomLevel));
        mMapView.getController().setCenter(new GeoPoint(boundingBoxE6.getCenter().getLatitudeE6(), boundingBoxE6.getCenter().getLongitudeE6()));

        // After centering on the box, yP is the screen row of the box's north edge. Scrolling by
        // yP - cardHeight - icon height puts that edge one car-icon height below the card, leaving
        // room for icons drawn above their anchors.
        int yP = mMapView.getProjection().toPixels(new GeoPoint(boundingBoxE6.getLatNorthE6(), boundingBoxE6.getCenter().getLongitudeE6()), null).y;

        mMapView.getController().scrollBy(0, -cardHeight + yP - getResources().getDrawable(R.drawable.car).getIntrinsicHeight());
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Raises the activity's mIsFragmentAttached flag. onDetach lowers it before calling super,
        // while getActivity still returns the activity.
        if (activity instanceof OrderInfoActivity) {
            ((OrderInfoActivity) activity).mIsFragmentAttached = true;
        }
    }

    @Override
    public void onDetach() {
        if(getActivity() instanceof OrderInfoActivity){
            ((OrderInfoActivity)getActivity()).mIsFragmentAttached = false;
        }
        super.onDetach();
    }
}
