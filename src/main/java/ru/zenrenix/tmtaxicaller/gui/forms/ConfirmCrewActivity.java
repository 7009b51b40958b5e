/*
 * Shows the crew assigned to the current order and lets the user confirm or reject it. onCreate
 * builds a non-clickable list from the crew's group view and a distance row, posts map setup to a
 * Handler, and prepares a CreateOrderListener. Confirming either returns the crew id through
 * setResult, for an order already created in TM, or creates the order and opens OrderInfoActivity.
 * When Customization enables the map, it marks the car and the pickup point and zooms so both are
 * visible. The distance row's bottom edge is used to offset the map so the crew card does not
 * cover them.
 */
package ru.zenrenix.tmtaxicaller.gui.forms;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.gc.materialdesign.views.ButtonFloat;

import java.util.Date;

import org.osmdroid.util.BoundingBoxE6;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.api.ApiWrapper;
import ru.zenrenix.tmtaxicaller.domain.CrewInfo;
import ru.zenrenix.tmtaxicaller.domain.OrderList;
import ru.zenrenix.tmtaxicaller.domain.OrderPart;
import ru.zenrenix.tmtaxicaller.gui.forms.dialogs.ConfirmOrderRejectDialog;
import ru.zenrenix.tmtaxicaller.map.MapFragment;
import ru.zenrenix.tmtaxicaller.utils.ActivityUtils;
import ru.zenrenix.tmtaxicaller.utils.GeoUtils;
import ru.zenrenix.tmtaxicaller.wrap.Customization;
import ru.zenrenix.tmtaxicaller.wrap.MessageProvider;

/// Форма подтверждения назначения экипажа.
public class ConfirmCrewActivity extends TaxiCallerActivity implements MapFragment.GettingLocationListener {

    /// Данные по экипажу
    private CrewInfo mCrewInfo;

    /**
     * The content view holds the map fragment and supplies the height used as the divisor in
     * getMapCorrectKoeff.
     */
    private View mContentArea;

    /// Группы контролов по экипажу
    private View[] mCrewInfoParts = null;

    /**
     * Row showing the crew distance; its bottom edge sets the map offset in getMapCorrectKoeff and
     * zoomToCarAndFrom.
     */
    private View mDistanceGroup;

    /// Поле данных по заказу.
    private ListView mOrderInfo;

    private ButtonFloat mRejectButton;

    private MapFragment mMapFragment;

    /**
     * Kept in a field so that onCannotAssignCrewForPreliminaryOrder and onPromoCodeCheckSuccess
     * can start createNewOrder again with the same listener.
     */
    private ApiWrapper.CreateOrderListener mCreateNewOrderListener;

    /// Фрагмент карты включен
    private boolean mMapEnabled;

    /// Задержка для перемещения карты
    public static final int MOVE_MAP_DELAY = 500;

    /// Возможные режимы установки позиции
    private enum PositioningMode {
        /// Позиционирование в точке объекта From
        From,
        /// Позиционирование в точке объекта To
        To,
        /// Позиционирование на машине
        Car,
        /// Свободное перемещение по карте
        Free
    }

    /// Текущий режим позиционирования
    private PositioningMode mPositioningMode = PositioningMode.From;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if ( !isFinishing() ) {
            // Without a current order the existing-orders screen is opened and onCreate returns
            // before any layout or field is set.
            if ( getCurrentOrder() == null ) {
                startExistingOrdersActivityWithoutDialog();
                return;
            }
            setContentView(R.layout.activity_confirm_crew);

            mContentArea = findViewById(R.id.content);

            //noinspection ConstantConditions
            mRejectButton = (ButtonFloat) findViewById(R.id.rejectButton);
            // An order without an id gets a disabled, INVISIBLE reject button, which still keeps
            // its place in the layout.
            setButtonVisible(mRejectButton, getCurrentOrder().getId() != null);

            mOrderInfo = (ListView)findViewById(R.id.orderInfo);
            mOrderInfo.setDivider(null);

            // initializeMap only posts work to a Handler, so map setup runs after onCreate
            // returns, when mCrewInfo and mDistanceGroup assigned below are already set.
            initializeMap();

            mCrewInfo = getCurrentOrder().getCrewInfo();

            mCrewInfo.setMode(OrderPart.Mode.Group);

            mDistanceGroup = View.inflate(this, R.layout.group_item_distance, null);
            // AbsListView.LayoutParams are required because this view is returned directly as a
            // ListView row: full width, height fitted to its content.
            mDistanceGroup.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                    AbsListView.LayoutParams.WRAP_CONTENT));
            TextView distanceValue = (TextView) mDistanceGroup.findViewById(R.id.distanceValue);
            distanceValue.setText(getCrewDistanceString(mCrewInfo.getDistance()));

            // This array backs the adapter: row 0 is the crew group view, row 1 the distance row.
            mCrewInfoParts = new View[]{
                    mCrewInfo.getGroupView(),
                    mDistanceGroup
            };

            mCrewInfo.setClickListener(new OrderPart.ExternalClickListener() {
                @Override
                public void onClick() {
                    moveAtCrew();
                }
            });
            mCrewInfo.updateView();
            mOrderInfo.setAdapter(getAdapter());


            mCreateNewOrderListener = new ApiWrapper.CreateOrderListener() {
                @Override
                public void onResult(int orderId) {
                    Intent intent = new Intent(ConfirmCrewActivity.this, OrderInfoActivity.class);
                    Bundle bundle = new Bundle();
                    // The numeric id travels as a string extra, so 42 becomes "42".
                    bundle.putString("order_id", Integer.valueOf(orderId).toString());
                    intent.putExtras(bundle);
                    startActivityForResult(intent, ActivityUtils.ORDER_INFO_REQUEST);
                    // Finishing right after the start removes this screen from the back stack, so
                    // Back from the order info does not return here.
                    finish();
                }

                @Override
                public void onCrewUnavailable() {
                    finish();
                }

                @Override
                public void onCannotAssignCrewForPreliminaryOrder() {
                    // Setting the crew id to 0 marks the order as unassigned, and the order is
                    // created again with the same listener.
                    getCurrentOrder().getCrewInfo().setId(0); // Сделать не назначенным
                    ApiWrapper.createNewOrder(ConfirmCrewActivity.this, getCurrentOrder(), mCreateNewOrderListener);
                }

                @Override
                public void onError() {
                    // Of this listener's callbacks, only onError hides the progress dialog that
                    // handleConfirmCrew showed.
                    hideProgressDialog();
                }
            };
        }
    }

    private void initializeMap() {
        Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The setting is read each time the runnable runs; when it is off, mMapFragment
                // stays null and moveAt does nothing.
                mMapEnabled = Customization.isMapEnabled();

                if ( mMapEnabled ) {
                    // Looking the fragment up by tag reuses a map restored with the activity
                    // instead of adding a second one.
                    mMapFragment = (MapFragment) getFragmentManager().findFragmentByTag(MapFragment.MAP_FRAGMENT_TAG);

                    if ( mMapFragment == null ) {
                        mMapFragment = createMapFragment();

                        if ( mMapFragment != null ) {
                            mMapFragment.setLocationListener(ConfirmCrewActivity.this);
                        }

                        getFragmentManager().beginTransaction()
                                .add(R.id.content, mMapFragment, MapFragment.MAP_FRAGMENT_TAG)
                                .commit();

                        // Running pending transactions immediately completes the add before
                        // setupMap queues its work against mMapFragment.
                        getFragmentManager().executePendingTransactions();
                    } else {
                        // A map fragment restored with the activity has no listener yet.
                        mMapFragment.setLocationListener(ConfirmCrewActivity.this);
                    }

                    setupMap();
                }
            }
        });
    }

    @Override
    public void onLocationReceived() {
        getCurrentLocation();
        // Clearing the flag marks that the first location request after startup has already been
        // handled.
        mFirstLocationRequest = false;
    }

    @Override
    protected void setupLocation() {
        // Uses the last location kept by the base class, sets it as the map's automatic position
        // and then lets the map handle the find-me result.
        GeoUtils.CommonGeoPoint myPos = new GeoUtils.CommonGeoPoint(mLastLocation.getLatitude(), mLastLocation.getLongitude());

        mMapFragment.setAutoLocationPosition(myPos);
        mMapFragment.processFindMeResponse();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private String getCrewDistanceString(
            final double distance
    ) {
        // Below METERS_IN_KM the distance is rounded to whole meters, so 742.6 becomes 743;
        // otherwise the km format gets distance divided by METERS_IN_KM.
        return distance < GeoUtils.METERS_IN_KM
                ? getString(R.string.crewDistanceFormat, Math.round(distance))
                : getString(R.string.crewDistanceFormatKM, distance / GeoUtils.METERS_IN_KM);
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
    }

    /// Переместиться на машину
    private void moveAtCrew() {
        // The mode becomes Car even if moveAt then does nothing because of (0, 0) coordinates or a
        // disabled map.
        mPositioningMode = PositioningMode.Car;
        moveAt(
                mCrewInfo.getLatitude(),
                mCrewInfo.getLongitude()
        );
    }

    /// Переместить карту в указанное место
    private void moveAt(
            final double latitude,
            final double longitude
    ) {
        // (0, 0) means no coordinates, so the map does not move; with the map disabled there is
        // no map to move.
        if ( mMapFragment != null && ( latitude != 0 || longitude != 0 ) ) {
            mMapFragment.scrollWithKoeff(
                    new GeoUtils.CommonGeoPoint(latitude, longitude),
                    getMapCorrectKoeff()
            );
        }
    }

    /**
     * Применить коэффициент коррекции камеры
     */
    private double getMapCorrectKoeff() {
        // Ratio of the distance row's bottom to the content height; for example, a bottom of 300
        // px in a 1200 px area gives 0.25.
        return (double)mDistanceGroup.getBottom() / mContentArea.getHeight();
    }

    /**
     * Настроить отображение карты
     */
    private void setupMap() {
        // Posting again defers this until after initializeMap's runnable has finished on the same
        // looper.
        Handler handler = new Handler();
        handler.post(
                new Runnable() {
                    @Override
                    public void run() {
                        final GeoUtils.CommonGeoPoint carPoint = new GeoUtils.CommonGeoPoint(
                                mCrewInfo.getLatitude(),
                                mCrewInfo.getLongitude()
                        );
                        final GeoUtils.CommonGeoPoint fromPoint = getCurrentOrder().getFrom().getGeoPoint();

                        mMapFragment.setCarPoint(carPoint);

                        // The pickup point, not the device location, becomes the map's automatic
                        // position.
                        mMapFragment.setAutoLocationPosition(fromPoint);

                        mMapFragment.setCarPoint(carPoint);
                        mMapFragment.setFromMark(getCurrentOrder().getFrom().getGeoPoint());
                        mMapFragment.setMapControlsListener(new MapFragment.MapControlsListener() {
                            @Override
                            public void onZoomControlClicked() {

                            }

                            @Override
                            public void onPositionControlClicked() {
                                // The position control recentres on the pickup point without
                                // changing mPositioningMode.
                                moveAt(fromPoint.getLatitude(), fromPoint.getLongitude());
                            }
                        });

                        zoomToCarAndFrom();
                    }
                }
        );
    }

    @Override
    protected boolean isNavigationDrawerEnabled() {
        return false;
    }

    private ListAdapter getAdapter() {
        return new BaseAdapter() {
            @Override
            public int getCount() {
                return mCrewInfoParts.length;
            }

            @Override
            public Object getItem(int i) {
                return mCrewInfoParts[i];
            }

            @Override
            public long getItemId(int i) {
                return i;
            }

            @Override

            public View getView(int i, View view, ViewGroup viewGroup) {
                // The view argument is ignored and the prebuilt views are returned, so each row
                // always shows the same object.
                return mCrewInfoParts[i];
            }

            @Override
            public boolean isEnabled(int position) {
                // Disabled rows are neither selectable nor clickable as list items; the crew part
                // handles clicks through its own listener.
                return false;
            }
        };
    }

    /// Обработать подтверждение экипажа
    public void handleConfirmCrew(final View view) {
        showProgressDialog(false);
        if ( getCurrentOrder().isCreatedInTM() ) {
            // Если заказ уже был создан ранее
            ApiWrapper.getServerTime(this, new ApiWrapper.ServerTimeListener() {
                @Override
                public void onResult(Date date) {
                    Intent data = new Intent();
                    // The caller reads the crew id from the result; errors hide the progress
                    // dialog and leave the activity open.
                    data.putExtra("crew_id", mCrewInfo.getId());
                    setResult(RESULT_OK, data);
                    finish();
                }

                @Override
                public void onError(int errorCode) {
                    hideProgressDialog();
                }
            }, true);
        } else {
            // Если это новый заказ
            ApiWrapper.createNewOrder(this, getCurrentOrder(), mCreateNewOrderListener);
        }
    }

    private void setButtonVisible(final ButtonFloat button, final boolean isVisible) {
        // Enabling and visibility change together, so a hidden button cannot be clicked.
        button.setEnabled(isVisible);
        button.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
    }

    /// Обработать отказ от заказа
    public void handleRejectOrder(final View view) {
        showDialog(new ConfirmOrderRejectDialog());
    }

    /// Отклонить заказ
    @Override
    public void rejectOrder() {
        // The id is captured so the callback marks the same order as cancelled; with a null id,
        // rejecting does nothing.
        final String orderId = getCurrentOrder().getId();
        if ( orderId != null ) {
            ApiWrapper.rejectOrder(
                    this, getCurrentOrder().getId(),
                    new ApiWrapper.SimpleListener() {
                        @Override
                        public void onResult() {
                            // The order is marked as cancelled by the user before the screen
                            // changes.
                            OrderList.cancelByUser(orderId);

                            runOnUiThread(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            startExistingOrdersActivityWithoutDialog();
                                            finish();
                                        }
                                    }
                            );
                        }
                    },
                    getCurrentOrder()
                            .getState()
                            .getCode()
            );
        }
    }

    /// Позиционировать в точке отправления
    private void moveAtFrom() {
        mPositioningMode = PositioningMode.From;
        moveAt(
                getCurrentOrder().getFrom().getLatitude(),
                getCurrentOrder().getFrom().getLongitude()
        );
    }

    @Override
    protected int getTitleId() {
        return R.string.title_activity_show_crew;
    }

    /// Позиционировать камеру так, чтобы были видны машина и точка отправления
    private void zoomToCarAndFrom() {
        double fromLatitude = getCurrentOrder().getFrom().getLatitude();
        double fromLongitude = getCurrentOrder().getFrom().getLongitude();
        double carLatitude = getCurrentOrder().getCrewInfo().getLatitude();
        double carLongitutde = getCurrentOrder().getCrewInfo().getLongitude();

        // A point at (0, 0) counts as having no coordinates, as in moveAt.
        boolean fromEmpty = ( fromLatitude == 0 && fromLongitude == 0 );
        boolean carEmpty = ( carLatitude == 0 && carLongitutde == 0 );

        // If both points are empty nothing moves; with only one present the map centres on it;
        // with both, it zooms to a box around them.
        if ( !fromEmpty || !carEmpty ) {
            if ( fromEmpty ) {
                moveAtCrew();
            } else
            if ( carEmpty ) {
                moveAtFrom();
            } else {
                double maxLatitude = Math.max(carLatitude, fromLatitude);
                double minLatitude = Math.min(carLatitude, fromLatitude);
                double maxLongitude = Math.max(carLongitutde, fromLongitude);
                double minLongitude = Math.min(carLongitutde, fromLongitude);

                double extraKoeff = 0.1;
                // Each side is widened by 10% of the span; for latitudes 55.70 and 55.75 the delta
                // is 0.005, giving north 55.755 and south 55.695.
                double delta = extraKoeff * Math.abs(maxLatitude - minLatitude);
                double deltaLongitude = extraKoeff * Math.abs(maxLongitude - minLongitude);
                // The arguments follow osmdroid's order: north, east, south, west.
                final BoundingBoxE6 boundingBox = new BoundingBoxE6(
                        maxLatitude + delta,
                        maxLongitude + deltaLongitude,
                        minLatitude - delta,
                        minLongitude - deltaLongitude
                );

                // The zoom runs MOVE_MAP_DELAY (500) ms later, using mDistanceGroup's bottom edge
                // as it is then.
                new Handler().postDelayed(
                        new Runnable() {
                            @Override
                            public void run() {
                                mMapFragment.zoomToBoundingBoxWithCardHeight(
                                        boundingBox,
                                        mDistanceGroup.getBottom()
                                );
                            }
                        },
                        MOVE_MAP_DELAY
                );
                // The mode is set to Free at once, before the delayed zoom runs.
                mPositioningMode = PositioningMode.Free;
            }
        }
    }

    @Override
    public void onPromoCodeCheckSuccess(String promoCode, boolean successfully, String action) {
        super.onPromoCodeCheckSuccess(promoCode, successfully, action);

        if ( successfully ) {
            // Если промокод проверяется автоматически при создании заказа
            if ( "ru.zenrenix.tmtaxicaller.api.action.CHECK_CODE_BEFORE_CREATING_ORDER".equals(action) ) {
                // Вызвать создание заказа повторно с указанием проверенного промокода
                ApiWrapper.createNewOrderAfterCodeCheck(this, getCurrentOrder(), mCreateNewOrderListener, promoCode);
            }

            // Если код проверяется при вводе
            if ( "ru.zenrenix.tmtaxicaller.api.action.CHECK_CODE_TO_ENTER".equals(action) ) {
                MessageProvider.showMessage(this, R.string.promoCodeCheckSuccessMessage);
            }
        } else {
            // On failure the stored invite code is cleared, so it is not sent again, and an error
            // message is shown.
            mSettingsProvider.setInvitePromoCode("");

            MessageProvider.showMessage(this, R.string.promoCodeError);
        }
    }
}
