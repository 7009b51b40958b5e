/*
 * Abstract base for the app's map fragments: subclasses supply the layout, the concrete map view
 * and all drawing, while this class keeps shared state and timing. Map moves reported to
 * onMoveCallback are debounced by MAP_MOVE_DELAY before moveInternal runs. Points given to
 * correctMapTo are queued, and after CORRECT_POSITION_DELAY the newest is applied through
 * setMyLocationPosition unless a move is in progress. Crew markers are refreshed from the host
 * activity when it implements OnMapFragmentInteractionListener.
 */
package ru.zenrenix.tmtaxicaller.map;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import org.osmdroid.util.BoundingBoxE6;

import ru.zenrenix.tmtaxicaller.domain.CrewInfo;
import ru.zenrenix.tmtaxicaller.gui.misc.CrewsSource;
import ru.zenrenix.tmtaxicaller.utils.GeoUtils;

/**
 * Адаптирует абстрактные вызовы библиотеки к ее частным реализациям.
 */
public abstract class MapFragment extends Fragment {

    /**
     * Milliseconds a move must stay quiet before moveInternal runs; it is also the retry period
     * both runnables use while mTapped is true.
     */
    public static final int MAP_MOVE_DELAY = 200;
    /**
     * Milliseconds between a correction request and applying the newest queued point.
     */
    public static final int CORRECT_POSITION_DELAY = 500;

    protected static final String MAP_CENTER_LATITUDE = "map_center_lat";
    protected static final String MAP_CENTER_LONGITUDE = "map_center_lon";
    protected static final String MAP_ZOOM = "map_zoom";

    public static final String MAP_FRAGMENT_TAG = "ru.zenrenix.tmtaxicaller.map.MapFragment.tag";

    protected PositionChangeListener mPositionChangeListener = null;
    protected GeoUtils.CommonGeoPoint mAutoLocationPosition;
    protected boolean mMyLocationListenEnabled = false;
    protected boolean mAllowAutoChangeMyLocation = false; // Можно ли автоматически менять позицию на карте
    /**
     * Starts true and is cleared by setMyLocationPosition, so moveMap stays silent until
     * setIsMovedWithScroll(true) is called again.
     */
    protected boolean mIsMovedWithScroll = true;
    /**
     * While true, both the move and correction runnables re-post themselves every MAP_MOVE_DELAY
     * instead of acting; this class never sets it.
     */
    protected boolean mTapped = false;
    protected ViewGroup mWholeView;

    /**
     * Created lazily once, so removeCallbacks can cancel every pending post of the same instance.
     */
    private Runnable mCorrectRunnable = null;
    protected Handler mTimer;
    protected Runnable mTimerCallback;
    /**
     * True from onMoveCallback until moveInternal has run; while set, corrections are neither
     * scheduled nor applied.
     */
    private volatile boolean mIsMoving;

    /**
     * Guarded by this fragment's monitor; only the last point is ever applied.
     */
    protected List<GeoUtils.CommonGeoPoint> mCorrectionPoints = new ArrayList<>();

    protected GettingLocationListener mLocationListener;

    protected OnMapFragmentInteractionListener mListener;

    protected MapControlsListener mMapControlsListener;

    /**
     * Если false, то перемещение карты пользователем не передается в PositionChangeListener
     */
    public void setIsMovedWithScroll(boolean isMovedWithScroll) {
        mIsMovedWithScroll = isMovedWithScroll;
    }

    public interface PositionChangeListener {
        boolean onPositionChange(GeoUtils.CommonGeoPoint geoPoint, boolean isUser);
    }

    public interface GettingLocationListener {
        void onLocationReceived();
    }

    public interface MapControlsListener {
        void onPositionControlClicked();
        void onZoomControlClicked();
    }

    //region Внутренние методы библиотеки UI

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mWholeView = (ViewGroup) inflater.inflate(getLayoutId(), container, false);
        setMapView(mWholeView);
        setupMap();

        return mWholeView;
    }

    /**
     * Функция, устанавливающая карту в фрагменте
     */
    protected abstract void setMapView(ViewGroup view);

    /**
     * Функция, которая вызывается при создании представления фрагмента
     */
    protected abstract void setupMap();

    /**
     * В случае, если текущий фрагмент - формы для заказа, то возвращает true
     */
    protected abstract boolean isOrderInfo();

    /**
     * Устанавливает позицию, автоматически полученную с помощью геолокатора.
     */
    public void setAutoLocationPosition(GeoUtils.CommonGeoPoint value) {
        mAutoLocationPosition = value;
    }

    /**
     * Задает позицию пользователя.
     *
     * @param position позиция пользователя
     * @param move     сдвигать ли камеру
     */
    public void setMyLocationPosition(GeoUtils.CommonGeoPoint position, boolean move) {
        // A detached fragment ignores the call; the attached path passes false as cameraAnimated.
        if (isAdded())
            setMyLocationPosition(position, move, false);
    }

    /**
     * Уведомляет слушателя и задает позицию пользователя в UI-потоке
     */
    protected void setMyLocationPosition(final GeoUtils.CommonGeoPoint geoPoint,
                                         final boolean useCamera, final boolean cameraAnimated) {
        // Runs before the UI-thread post, so moveMap reporting is off even if the fragment is
        // detached.
        setIsMovedWithScroll(false);

        if (isAdded())
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mPositionChangeListener != null)
                        mPositionChangeListener.onPositionChange(geoPoint, cameraAnimated); // Callback от движения

                    internalSetMyLocationPosition(geoPoint, useCamera);
                }
            });
    }

    abstract protected void internalSetMyLocationPosition(final GeoUtils.CommonGeoPoint geoPoint,
                                                          final boolean useCamera);

    /**
     * Функция, которая убирает "пин пользователя"
     */

    abstract public void removeMyLocation();

    /**
     * Функция, которая убирает "пин машины"
     */

    abstract public void removeCarPoint();

    /**
     * Обновляет только местоположение машинки
     *
     * @param position текущая позиция машинки
     */
    abstract public void setCarPoint(GeoUtils.CommonGeoPoint position);

    public void setLocationListener(GettingLocationListener locationListener) {
        mLocationListener = locationListener;
    }

    abstract protected void loadMapPosition();

    abstract protected void saveMapPosition();

    public void setPositionChangeListener(PositionChangeListener positionChangeListener) {
        mPositionChangeListener = positionChangeListener;
    }

    public void resetMap(ViewGroup rootView) {
        // The base reset removes only the car pin.
        removeCarPoint();
    }

    public abstract void setFromMark(final GeoUtils.CommonGeoPoint point);

    public abstract GeoUtils.CommonGeoPoint getMapCenter();

    /**
     * Функция возвращает ширину карты.
     */
    public abstract int getMapWidth();

    public abstract double getMinSearchingDistanceFromMap(int searchRadiusInPixels);

    protected abstract int getLayoutId();

    /**
     * Ф-ция, адаптирующая зум карты под все точки, представленные в listGeoPoint
     */
    public abstract void adjustZoomToFit(List<GeoUtils.CommonGeoPoint> listGeoPoint);

    /**
     * Registers moving the map by the user
     */
    protected void moveMap(GeoUtils.CommonGeoPoint geoPoint) {
        // Reports the new position with isUser false, and only while scroll reporting has not been
        // turned off by setMyLocationPosition.
        if (mPositionChangeListener != null && mIsMovedWithScroll)
            mPositionChangeListener.onPositionChange(geoPoint, false);
    }

    public abstract void processFindMeResponse();

    public abstract void showFindMeProgress();

    public abstract void hideFindMeProgress();

    protected void onMoveCallback() {
        // Each call restarts the debounce: it cancels the pending move callback and any pending
        // correction, drops queued correction points, and re-posts. For example, move events at 0,
        // 100 and 250 ms run moveInternal once at about 450 ms if mTapped stays false.
        mIsMoving = true;
        checkTimer(); //Ensures that the timer is not null
        // Created once, so removeCallbacks below can find earlier posts of the same runnable.
        if (mTimerCallback == null) {
            mTimerCallback = new Runnable() {
                @Override
                public void run() {
                    // While tapped, it keeps retrying and mIsMoving stays true, which holds off
                    // corrections.
                    if (mTapped) {
                        mTimer.postDelayed(mTimerCallback, MAP_MOVE_DELAY);
                    } else {
                        moveInternal();
                        mIsMoving = false;
                    }
                }
            };
        }
        mTimer.removeCallbacks(mTimerCallback);

        // Shares the lock with correctMapTo and the correction runnable, which also touch
        // mCorrectionPoints.
        synchronized (this) {
            mCorrectionPoints.clear();
            // mCorrectRunnable is null until the first correction has been scheduled.
            if (mCorrectRunnable != null) {
                mTimer.removeCallbacks(mCorrectRunnable);
            }
        }
        mTimer.postDelayed(mTimerCallback, MAP_MOVE_DELAY);
    }

    abstract protected void moveInternal();

    private void checkTimer() {
        if (mTimer == null) {
            mTimer = new Handler();
        }
    }

    public void correctMapTo(GeoUtils.CommonGeoPoint point) {
        synchronized (this) {
            // A point 3 m from the last queued one is not added, but a correction is still
            // scheduled for the existing queue; a point 8 m away is appended.
            if (mCorrectionPoints.size() > 0) {
                final GeoUtils.CommonGeoPoint lastPoint = mCorrectionPoints.get(mCorrectionPoints.size() - 1);
                // Точки ближе 5 метров к последней не добавляются
                if (GeoUtils.getDistanceInKm(point, lastPoint) < 0.005) {
                    correctMapTo();

                    return;
                }
            }

            mCorrectionPoints.add(point);
            // Called under the lock, but it only posts to the UI thread, so the lock is not held
            // when the correction runs.
            correctMapTo();
        }
    }

    protected void correctMapTo () {
        // When detached, nothing is scheduled, and the point stays queued until the next
        // correction or move.
        if (isAdded()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    checkTimer();
                    // Each call posts the same runnable again without cancelling earlier posts.
                    // Whichever runs first with a non-empty queue cancels the rest through
                    // removeCallbacks.
                    if (!mIsMoving) mTimer.postDelayed(getCorrectRunnable(), CORRECT_POSITION_DELAY);
                }
            });
        }
    }

    private Runnable getCorrectRunnable() {
        if (mCorrectRunnable == null) {
            mCorrectRunnable = new Runnable() {
                @Override
                public void run() {
                    if (mTapped) {
                        mTimer.postDelayed(getCorrectRunnable(), MAP_MOVE_DELAY);
                    } else {
                        synchronized (MapFragment.this) {
                            if (mCorrectionPoints.size() > 0) {
                                // Removes any other pending posts of this runnable, so one burst
                                // of corrections is applied once.
                                mTimer.removeCallbacks(mCorrectRunnable);

                                // If a move has started, the queued points are dropped without
                                // being applied.
                                if (!mIsMoving) {
                                    // Applies the newest point with a camera move;
                                    // setMyLocationPosition also turns off moveMap reporting.
                                    setMyLocationPosition(
                                            mCorrectionPoints.get(mCorrectionPoints.size() - 1),
                                            true, false);
                                }
                                mCorrectionPoints.clear();
                            }
                        }
                    }
                }
            };
        }

        return mCorrectRunnable;
    }

    public void scrollWithKoeff(final GeoUtils.CommonGeoPoint scrollGeo, double koeff) {
        // Defaults withSave to true.
        scrollWithKoeff(scrollGeo, koeff, true);
    }

    abstract public void scrollWithKoeff(final GeoUtils.CommonGeoPoint scrollGeo, double koeff, boolean withSave);

    abstract public void setSecondPin(final GeoUtils.CommonGeoPoint geoPoint);

    abstract public void scrollTo(final GeoUtils.CommonGeoPoint scrollGeo);

    public void setAllowAutoChangeMyLocation() {
        // One-way switch; this class never resets it to false.
        mAllowAutoChangeMyLocation = true;
    }

    //endregion

    //region Внутренние методы библиотеки UI, связанные с OSM

    abstract public void zoomToBoundingBoxWithCardHeight(BoundingBoxE6 boundingBoxE6,
                                                         int topCardHeightPx);

    //endregion

    //region Маркеры экипажей

    /**
     * Класс реализует интерфейс взаимодействия с фрагментом (активити), в рамках
     * которого он создан
     */
    public interface OnMapFragmentInteractionListener extends CrewsSource {
        /**
         * Вызывается при выборе экипажа на карте
         *
         * @param id ID экипажа
         */
        void onCrewSelectedFromMap(int id);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // Hosts that do not implement the interface leave mListener null, and
            // updateCrewMarkers(boolean) then does nothing.
            mListener = (OnMapFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            mListener = null;
        }
    }

    abstract public void updateCrewMarkers(List<CrewInfo> crews);

    abstract public void updateCrewMarkers(List<CrewInfo> crews, boolean moveCamera);

    public void updateCrewMarkers(boolean moveCamera) {
        // Markers are updated only while attached, using the crews supplied by the host activity.
        if (isAdded() && mListener != null)
            updateCrewMarkers(mListener.getCrews(), moveCamera);
    }

    public void setMapControlsListener(MapControlsListener mapControlsListener) {
        mMapControlsListener = mapControlsListener;
    }
    //endregion
}
