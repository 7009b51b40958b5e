/*
 * Shows one existing taxi order, keeps it up to date, and moves the screen through the order's
 * state codes up to payment and completion. onCreate reads the order id and makes sure
 * customization is loaded. internalStartShowOrderInfo then attaches a map fragment when maps are
 * enabled, and either starts the polling service for a live order or renders a finished or aborted
 * one once. Poll results and the one-second tick both go through updateOrderInfo, which refreshes
 * the parts list, map pins, title and buttons and then dispatches on the state code.
 * mPrevOrderState is written only at the end of that dispatch, so every "state changed" test
 * before it compares against the previous pass. At calc_completed a card payment may be created
 * and polled through the payment gateway, with confirmation by code or by web form, before the
 * finished view is shown.
 */
package ru.zenrenix.tmtaxicaller.gui.forms;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.gc.materialdesign.views.ButtonFloat;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.osmdroid.util.BoundingBoxE6;

import ru.zenrenix.tmtaxicaller.OrderInfoService;
import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.api.ApiConst;
import ru.zenrenix.tmtaxicaller.api.ApiWrapper;
import ru.zenrenix.tmtaxicaller.api.payment.ApiResult;
import ru.zenrenix.tmtaxicaller.api.payment.ApiResultError;
import ru.zenrenix.tmtaxicaller.api.payment.ApiResultSuccess;
import ru.zenrenix.tmtaxicaller.api.payment.PaymentGateServiceWrapper;
import ru.zenrenix.tmtaxicaller.domain.AbortReason;
import ru.zenrenix.tmtaxicaller.domain.CrewInfo;
import ru.zenrenix.tmtaxicaller.domain.FromAddress;
import ru.zenrenix.tmtaxicaller.domain.FromAndToAddresses;
import ru.zenrenix.tmtaxicaller.domain.Order;
import ru.zenrenix.tmtaxicaller.domain.OrderList;
import ru.zenrenix.tmtaxicaller.domain.OrderPart;
import ru.zenrenix.tmtaxicaller.domain.OrderStatistics;
import ru.zenrenix.tmtaxicaller.domain.OrderTime;
import ru.zenrenix.tmtaxicaller.domain.OrderedCrewInfo;
import ru.zenrenix.tmtaxicaller.domain.StopOver;
import ru.zenrenix.tmtaxicaller.domain.TickingTimer;
import ru.zenrenix.tmtaxicaller.domain.ToAddress;
import ru.zenrenix.tmtaxicaller.domain.payment.OrderPaymentsCache;
import ru.zenrenix.tmtaxicaller.domain.payment.PaymentResult;
import ru.zenrenix.tmtaxicaller.gui.forms.dialogs.ConfirmOrderRejectDialog;
import ru.zenrenix.tmtaxicaller.gui.forms.dialogs.PaymentAuthorizationDialog;
import ru.zenrenix.tmtaxicaller.gui.forms.dialogs.WaitForOrdersDialog;
import ru.zenrenix.tmtaxicaller.gui.forms.dialogs.WarningDialog;
import ru.zenrenix.tmtaxicaller.gui.misc.CommonMenuHandler;
import ru.zenrenix.tmtaxicaller.gui.misc.ExpandablePanel;
import ru.zenrenix.tmtaxicaller.map.MapFragment;
import ru.zenrenix.tmtaxicaller.map._2gis.Osm2GisMapFragment;
import ru.zenrenix.tmtaxicaller.map.osm.CustomSourcedOsmMapFragment;
import ru.zenrenix.tmtaxicaller.map.osm.OsmMapFragment;
import ru.zenrenix.tmtaxicaller.map.yandex.OsmYandexMapFragment;
import ru.zenrenix.tmtaxicaller.map.yandex.OsmYandexPeopleMapFragment;
import ru.zenrenix.tmtaxicaller.utils.ActivityUtils;
import ru.zenrenix.tmtaxicaller.utils.GeoUtils;
import ru.zenrenix.tmtaxicaller.utils.ToolsLoader;
import ru.zenrenix.tmtaxicaller.utils.ViewUtils;
import ru.zenrenix.tmtaxicaller.wrap.ClientCache;
import ru.zenrenix.tmtaxicaller.wrap.CrewCache;
import ru.zenrenix.tmtaxicaller.wrap.Customization;
import ru.zenrenix.tmtaxicaller.wrap.MessageProvider;
import ru.zenrenix.tmtaxicaller.wrap.ServiceListProvider;
import ru.zenrenix.tmtaxicaller.wrap.SettingsProvider;
import ru.zenrenix.tmtaxicaller.wrap.YandexMetricaWrapper;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

public class OrderInfoActivity extends TaxiCallerActivity
        implements MapFragment.GettingLocationListener,
        MapFragment.PositionChangeListener, PaymentAuthorizationDialog.PaymentAuthorizationDialogFragmentListener {

    /**
     * Delay in milliseconds used by moveAtFromWithDelay, moveAtCrewWithDelay and zoomToCarAndFrom
     * before they move or zoom the map.
     */
    public static final int MOVE_MAP_DELAY = 500;
    /**
     * Cap on visible list rows that updateParts passes to the expandable panel once the order
     * state code is finished.
     */
    public static final int VISIBLE_PARTS_AT_FINISH = 3;
    /**
     * Gap in milliseconds between payment status requests while the gateway keeps reporting the
     * payment as pending.
     */
    private static final long NEXT_PAYMENT_CHECK_DELAY = 10000;
    /**
     * Delay in milliseconds before the first status request after a payment is created, found in
     * the cache, confirmed by code or returned from the web form.
     */
    private static final long INITIAL_PAYMENT_CHECK_DELAY = 3000;

    /**
     * Order id taken from the intent extras. It is read as a String, or as an int extra turned
     * into decimal text when no String is stored under the key.
     */
    private String mOrderId;
    /**
     * State code handled by the previous processing pass, starting as "new". orderStateChanged
     * compares against it, and it is overwritten only at the end of processSomeOrderStates.
     */
    private String mPrevOrderState;

    private ExpandablePanel mExpandablePanel;
    private ListView mOrderInfo;
    private Handler mUiHandler;
    /**
     * Current order snapshot, reloaded from OrderList by isOrderActive and by the polling
     * listener. It can be null until polling delivers the order, and updateOrderInfo does nothing
     * while it is null.
     */
    private Order mOrder;

    private ImageView expandButton;
    private ButtonFloat mCallButton;
    private ButtonFloat mRejectButton;

    /**
     * True between onResume and onPause. The one-second tick runnable stops re-posting itself once
     * this is false.
     */
    private boolean mIsRunning = false;

    private ViewGroup mMapContainer;
    private LinearLayout checkoutButtonFooter;
    private WaitForOrdersDialog mWaitCheckoutDialog;
    private MapFragment mMapFragment;

    private OrderInfoService mOrderChecker;

    /**
     * Rows of the order info list. checkOrderParts rebuilds the array when it is null, on a state
     * change or when forced. The adapter shows only the visible entries, in array order.
     */
    private OrderPart[] mOrderParts = null;
    /**
     * Timer part kept in a field because updateParts starts its ticks after each rebuild. Each
     * rebuild replaces it with a new instance.
     */
    private TickingTimer mTimer;

    /**
     * Ensures checkSetupTimers posts only one tick loop per resume. onPause clears it so the next
     * resume can post a new loop.
     */
    private boolean mIsTimersSetted = false;
    /**
     * Point that the map controls recenter on. zoomToCarAndFrom sets Free, which matches no case
     * in either control switch, so the controls then leave the map as it is.
     */
    private PositioningMode mPositioningMode = PositioningMode.From;

    /**
     * Copy of Customization.isMapEnabled() taken when the order display starts. Some methods test
     * this copy and others ask Customization again.
     */
    private boolean mMapEnabled;
    /**
     * True only until the first onResume after onCreate. That first resume therefore skips the map
     * reset and the polling restart, which startup already covers.
     */
    private boolean mFirstCall;
    /**
     * Makes the crew balance refresh before a calc_completed render happen once per activity
     * instance. It is set only when that refresh reports back.
     */
    private boolean mBillAvailabilityChecked = false;
    /**
     * While this is false and maps are enabled, internalUpdateOrderInfo retries the whole startup
     * after 100 ms instead of rendering. onCreate clears it, and startup sets it when a restored
     * map fragment is found.
     */
    public boolean mIsFragmentAttached = false;

    private View mContentArea;

    /**
     * Set when onCalcCompleted starts an automatic card payment. Later calc_completed passes,
     * which come from every tick and poll, then do not start another one.
     */
    boolean mPaymentInProcess = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The settings provider must exist before any payment, bonus or promo setting is read by
        // the rendering path.
        mSettingsProvider = new SettingsProvider(this);

        mIsFragmentAttached = false;

        mUiHandler = new Handler();

        // Puts the shared menu handler into existing-order mode. internalUpdateOrderInfo switches
        // it back to NewOrder once the order is no longer in process.
        CommonMenuHandler.setOrderMode(CommonMenuHandler.OrderMode.ExistingOrder);

        ServiceListProvider.initializeTaxiServiceIfNeeded(getApplicationContext());

        // Bundle.getString returns null when the key holds an int, so the int fallback below runs.
        // A missing key yields getInt's default 0, which becomes the id "0".
        mOrderId = getIntent().getExtras().getString("order_id");

        if (mOrderId == null) {
            mOrderId = Integer.toString(getIntent().getExtras().getInt("order_id"));
        }

        mFirstCall = true;
        // Matches orderStateChanged's first comparison. An order first seen in state "new" does
        // not count as a change, while any other first state does.
        mPrevOrderState = "new";
        mOrderChecker = new OrderInfoService();

        // With customization already loaded, the display starts at once. Otherwise all systems are
        // loaded first and the display starts only on success. A disabled service or an error
        // closes the app, and a deprecated version shows its dialog.
        if (Customization.isLoaded()) {
            startShowOrderInfo();
        } else {
            ServiceListProvider.initializeTaxiService(getApplicationContext());

            ToolsLoader.loadAllSystems(this, true, new ToolsLoader.LoadListener() {
                @Override
                public void onSuccess() {
                    // Each loader outcome is moved to the UI thread with runOnUiThread before it
                    // touches views or the activity lifecycle.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            startShowOrderInfo();
                        }
                    });
                }

                @Override
                public void onServiceDisabled(Customization.ServiceStatus status) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            finishApp();
                        }
                    });
                }

                @Override
                public void onDeprecatedVersion() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showDeprecatedVersionDialog();
                        }
                    });
                }

                @Override
                public void onError(ServiceListProvider.ErrorType errorType) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            finishApp();
                        }
                    });
                }
            });
        }

        // initViews runs synchronously here while startShowOrderInfo only posts its work. The
        // layout and button fields therefore exist before internalStartShowOrderInfo uses them.
        initViews();
    }

    private void initViews() {
        setContentView(R.layout.activity_order_info);

        mContentArea = findViewById(R.id.content);
        checkoutButtonFooter = (LinearLayout) findViewById(R.id.checkoutButtonFooter);
        expandButton = (ImageView) findViewById(R.id.expandButton);
        mCallButton = (ButtonFloat) findViewById(R.id.callButton);
        mRejectButton = (ButtonFloat) findViewById(R.id.rejectButton);
    }

    /**
     * Answers the base class hook with false, because onCreate handles a missing customization
     * itself by loading all systems.
     */
    @Override
    protected boolean needCustomizationForStart() {
        return false;
    }

    /**
     * Posts the real start to the main looper so that it runs after the current callback returns.
     * It is skipped if the activity began finishing in the meantime.
     */
    private void startShowOrderInfo() {
        Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    internalStartShowOrderInfo();
                }
            }
        });
    }

    /**
     * Reuses the map fragment found under MAP_FRAGMENT_TAG or creates one for the configured map
     * type. It then chooses between polling a live order and a single render. updateOrderInfo can
     * re-enter it while the fragment is not yet attached.
     */
    private void internalStartShowOrderInfo() {
        mMapEnabled = Customization.isMapEnabled();

        if (mMapEnabled) {
            mMapFragment = (MapFragment) getFragmentManager().findFragmentByTag(MapFragment.MAP_FRAGMENT_TAG);

            if (mMapFragment == null) {
                switch (Customization.getMapType()) {
                    case Yandex:
                        mMapFragment = new OsmYandexMapFragment(true);
                        break;
                    case Peoples:
                        mMapFragment = new OsmYandexPeopleMapFragment(true);
                        break;
                    case OSM:
                        mMapFragment = new OsmMapFragment(true);
                        break;
                    case Custom:
                        mMapFragment = new CustomSourcedOsmMapFragment(true);
                        break;
                    case _2Gis:
                        mMapFragment = new Osm2GisMapFragment(true);
                        break;
                }

                // The new fragment gets the location listener before it is added, so no location
                // event is missed while attaching.
                mMapFragment.setLocationListener(this);
                getFragmentManager().beginTransaction().add(R.id.content, mMapFragment,
                        MapFragment.MAP_FRAGMENT_TAG).commitAllowingStateLoss();

                // Forces the add transaction to run now, so the fragment is in place before
                // setupMap and later map calls use it.
                getFragmentManager().executePendingTransactions();
            } else {
                // A fragment restored with the activity was attached before onCreate cleared the
                // flag, and has no listener yet.
                mIsFragmentAttached = true;
                mMapFragment.setLocationListener(this);
            }

            // Runs for both new and restored fragments and attaches the position and control
            // listeners.
            setupMap();
        }

        // isOrderActive also loads mOrder from OrderList. An unknown order counts as active, so
        // polling starts and can fetch it.
        if (isOrderActive()) {
            startOrderCheck();
        } else {
            updateOrderInfo();
        }
    }

    @Override
    public void onLocationReceived() {
        getCurrentLocation();
        mFirstLocationRequest = false;
    }

    private ViewGroup getMapContainer() {
        // The container is looked up once and cached for later onResume calls that reset the map.
        if (mMapContainer == null) {
            mMapContainer = (ViewGroup) findViewById(R.id.mapContainer);
        }
        return mMapContainer;
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    private boolean isOrderActive() {

        mOrder = OrderList.get(mOrderId);
        return mOrder == null || !mOrder.getState().getCode().equals("finished") &&
                !mOrder.getState().getCode().equals("aborted");
    }

    @Override
    public void onBackPressed() {
        finishApp();
    }

    @Override
    public void onPause() {
        // Stops polling and ends the tick loop at its next run. Clearing mIsTimersSetted lets the
        // next onResume post a fresh loop.
        super.onPause();

        mIsRunning = false;
        mIsTimersSetted = false;

        mOrderChecker.stopCheck();
    }

    @Override
    public void onResume() {
        super.onResume();

        mIsRunning = true;
        ExistingOrdersActivity.setNeedGoToOrderList(false);

        // The first resume only clears the flag, since startup has just set up the map and
        // polling. The tick loop is posted only in the else branch, so it first runs on a later
        // resume.
        if (mFirstCall) {
            mFirstCall = false;
        } else {
            if (mMapEnabled) {
                // Rebinds the map fragment to its container after the activity returns to the
                // foreground.
                mMapFragment.resetMap(getMapContainer());
            }

            // Polling and the tick loop come back only for an unknown order or one still in
            // process, so finished orders stay static after returning.
            if (mOrder == null || mOrder.getState().isInProcess()) {
                mOrderChecker.restartCheck();
                checkSetupTimers();
            }
        }
    }

    @Override
    protected int getIgnoredMenuItemId() {
        return R.string.menuExistingOrder;
    }

    private void checkSetupTimers() {
        // Posts the tick loop only when none was posted since the last pause, then records that it
        // was.
        if (!mIsTimersSetted) {
            setupTimers();
            mIsTimersSetted = true;
        }
    }

    protected void setupTimers() {
        // The runnable redraws the order and re-posts itself every 1000 ms while mIsRunning holds.
        // After a pause it simply stops, because nothing removes it from the handler.
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mIsRunning) {
                    updateOrderInfo();
                    mUiHandler.postDelayed(this, 1000);
                }
            }
        });
    }

    private void startOrderCheck() {
        // The listener re-reads the order from OrderList and ignores results that still have no
        // order. The redraw goes through runOnUiThread because it touches views.
        mOrderChecker.startCheck(this, mOrderId, new OrderInfoService.ChangeOrderListener() {
            @Override
            public void onResult() {
                mOrder = OrderList.get(mOrderId);
                if (mOrder != null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateOrderInfo();
                        }
                    });
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 421: payment confirmation through the web form
        if (requestCode == PaymentAuthorizationActivity.PAYMENT_AUTH_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                // A RESULT_OK from the web form carries the payment id, and polling resumes with
                // the initial delay. Any other result schedules nothing.
                String paymentId = data.getStringExtra(PaymentAuthorizationActivity.PAYMENT_AUTH_EXTRA_RESULT);
                schedulePaymentCheck(paymentId, INITIAL_PAYMENT_CHECK_DELAY);
            }
        } else {
            // Other requests are sorted by result code. RESULT_OK is then split by request code,
            // the auth error acts for any request, and the phone-changed code acts only for the
            // profile editor request.
            switch (resultCode) {
                case RESULT_OK:
                    switch (requestCode) {
                        // crew selected
                        case ActivityUtils.SELECT_CREW_REQUEST:
                            // A missing extra gives crew id 0, which is still sent to the server
                            // by setCrew.
                            int crewId = data.getIntExtra("crew_id", 0);
                            setCrew(crewId);
                            break;
                        // bill changed
                        case ActivityUtils.CHANGE_BILL_REQUEST:
                            handleBillChanged(data);
                            break;

                        // commission requested
                        case ActivityUtils.SELECT_PAYMENT_REQUEST:
                            // Falls through into default, which only breaks.
                            updateCommission();
                        default:
                            break;
                    }
                    break;

                // authorization required
                case ActivityUtils.AUTH_ERROR_CODE:
                    // Reads the order id from the returned intent, so the auth error result must
                    // carry extras.
                    requestAuth(data.getExtras().getString("order_id"));
                    break;

                // phone changed in the profile editor
                case ActivityUtils.PHONE_CHANGED_CODE:
                    if (requestCode == ActivityUtils.PROFILE_EDIT_REQUEST) {
                        finish();
                    }
                    break;
            }
        }
    }

    private void updateCommission() {
        // The progress dialog opens for every payment type, but only the card branch below has
        // handlers that close it.
        showProgressDialog(false);

        if (!mSettingsProvider.isCurrentPaymentInCash()) {
            // Asks the gateway for the card commission on the current order and delivers it on the
            // main thread. On success the commission is stored on the order and the payment
            // fragment is rebuilt.
            PaymentGateServiceWrapper.instance().
                    getCommissionForCard(mSettingsProvider.getCurrentPaymentSystem(), mOrder).
                    observeOn(AndroidSchedulers.mainThread()).doOnError(new Action1<Throwable>() {
                @Override
                public void call(Throwable throwable) {
                    hideProgressDialog();
                }
            }).doOnNext(new Action1<String>() {
                @Override
                public void call(String commission) {
                    hideProgressDialog();
                    mOrder.setCommission(commission);

                    setupPaymentViews();
                }
            }).subscribe(new Action1<String>() {
                @Override
                public void call(String commission) {
                }
            }, new Action1<Throwable>() {
                @Override
                public void call(Throwable throwable) {
                }
            });
        }
    }

    private void setupPaymentViews() {
        // Does nothing when the payment fragment is not attached, for example outside the
        // calc_completed state.
        OrderPaymentFragment paymentFragment = (OrderPaymentFragment)
                getFragmentManager().findFragmentByTag("ru.zenrenix.tmtaxicaller.order_payment_fragment");

        if (paymentFragment != null) {
            paymentFragment.setupPayment();
        }
    }

    private void handleBillChanged(Intent data) {
        // Copies the new bonus and cash amounts from the bill editor into the order, keeping the
        // current value for any missing extra. It then sends the split to the server.
        OrderStatistics.TaxDetailsInfo taxDetails = mOrder.getStatistics().getTaxDetails();
        taxDetails.setBonus(data.getDoubleExtra("currentBonus", taxDetails.getBonus()));
        taxDetails.setCash(data.getDoubleExtra("currentCash", taxDetails.getCash()));

        ApiWrapper.setOrderPayment(this, mOrder, new ApiWrapper.CheckForSuccessListener() {
            @Override
            public void onSuccess() {
                // After a successful update, polling restarts so the order shown reflects the
                // server's new totals.
                mOrderChecker.restartCheck();
            }

            @Override
            public void onError(int code) {
                // On error the crew balance is refreshed and the screen redrawn on the UI thread,
                // so the locally changed amounts are rendered against the new balance.
                CrewCache.instance(OrderInfoActivity.this).updateBalance(new ApiWrapper.SimpleListener() {
                    @Override
                    public void onResult() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                updateOrderInfo();
                            }
                        });
                    }
                });
            }
        });
    }

    private void setCrew(int crewId) {
        // Assigns the chosen crew to this order. A busy or unknown crew reopens crew selection
        // through selectCrew(true), and an order that is already assigned shows a warning.
        ApiWrapper.selectCrew(this, mOrderId, crewId, new ApiWrapper.SelectCrewListener() {
            @Override
            public void onSuccess() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateOrderInfo();
                    }
                });
            }

            @Override
            public void onCrewBusy() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        selectCrew(true);
                    }
                });
            }

            @Override
            public void onCrewNotFound() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        selectCrew(true);
                    }
                });
            }

            @Override
            public void onOrderIsAlreadyAssigned() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showDialog(new WarningDialog(OrderInfoActivity.this,
                                getString(R.string.driverAssignedDialogText)));
                    }
                });
            }

            @Override
            public void onError(int code) {
                // Only ORDER_NOT_FOUND is handled, by going to the existing orders list. Any other
                // error code leaves the screen as it is.
                if (code == ApiConst.ORDER_NOT_FOUND) {
                    startExistingOrdersActivityWithoutDialog();
                }
            }
        });
    }

    private void requestAuth(String orderId) {
        // Closes this screen before opening the profile editor, and the order id goes along in the
        // intent extras.
        finish();

        Intent intent = new Intent(this, EditProfileActivity.class);
        intent.putExtra("order_id", orderId);
        startActivity(intent);
    }

    private void setupMap() {
        // Requests the location and sets mFirstLocationRequest. While the flag is set, the
        // position control is ignored until onLocationReceived clears it.
        getCurrentLocation();
        mFirstLocationRequest = true;

        // The listeners are attached in a posted runnable, after the current callback has
        // returned.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                mMapFragment.setPositionChangeListener(OrderInfoActivity.this);
                mMapFragment.setMapControlsListener(new MapFragment.MapControlsListener() {
                    @Override
                    public void onZoomControlClicked() {
                        // on zoom fab is clicked
                        switch (mPositioningMode) {
                            case From:
                                moveAtFrom(false);
                                break;
                            case To:
                                moveAtTo(false);
                                break;
                            case Car:
                                moveAtCrew(false);
                                break;
                        }
                    }

                    @Override
                    public void onPositionControlClicked() {
                        if (!mFirstLocationRequest) {
                            switch (mPositioningMode) {
                                case From:
                                    moveAtFrom();
                                    break;
                                case To:
                                    moveAtTo();
                                    break;
                                case Car:
                                    moveAtCrew();
                                    break;
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Rebuilds all parts on the first call, on a state change or when forced. A rebuild puts every
     * part in Group mode, wires the click listeners, resets the adapter and refreshes pins and
     * positions. Otherwise the existing parts only receive the new order snapshot.
     */
    private void checkOrderParts(boolean forceUpdate) {
        if (mOrderParts == null || orderStateChanged() || forceUpdate) {
            AbortReason abortReason = new AbortReason(this, mOrder);
            abortReason.setMode(OrderPart.Mode.Group);

            FromAddress from = mOrder.getFrom();
            from.setMode(OrderPart.Mode.Group);

            ToAddress to = mOrder.getTo();
            to.setMode(OrderPart.Mode.Group);

            CrewInfo crewInfo = mOrder.getCrewInfo();
            crewInfo.setMode(OrderPart.Mode.Group);

            StopOver stops = mOrder.getStopOver();
            stops.setMode(OrderPart.Mode.Group);

            OrderedCrewInfo oci = mOrder.getOrderedCrewInfo();
            oci.setMode(OrderPart.Mode.Group);

            // A new timer is created on each rebuild, and updateParts starts its ticks.
            mTimer = new TickingTimer(this, mOrder);
            mTimer.setMode(OrderPart.Mode.Group);

            OrderTime priorOrderTime = mOrder.getTime();
            priorOrderTime.setMode(OrderPart.Mode.Group);

            // With a destination, pickup and destination share one combined row that has separate
            // click callbacks. Without one, they are two rows with their own listeners. Array
            // order is display order.
            if (to.hasValue()) {
                FromAndToAddresses fromAndTo = new FromAndToAddresses(this, mOrder, from, to);
                fromAndTo.setMode(OrderPart.Mode.Group);

                mOrderParts = new OrderPart[]{
                        abortReason,
                        crewInfo,
                        mTimer,
                        priorOrderTime,
                        fromAndTo,
                        stops,
                        oci,
                };

                fromAndTo.setExternalClickListener(getFromAndToClickListener());
            } else {
                mOrderParts = new OrderPart[]{
                        abortReason,
                        crewInfo,
                        mTimer,
                        priorOrderTime,
                        from,
                        to,
                        stops,
                        oci,
                };

                from.setClickListener(getFromClickListener());
                to.setClickListener(getToClickListener());
            }

            crewInfo.setClickListener(getCrewClickListener());

            // updateParts needs mTimer, which is assigned above, and checkPins and checkPositions
            // read the map and the new order.
            updateParts();
            checkPins();
            checkPositions();
        } else {
            for (OrderPart part : mOrderParts) {
                part.setOrder(mOrder);
            }
        }

        // The car marker follows the crew on every pass, not only after a rebuild.
        if (Customization.isMapEnabled()) {
            updateCarPosition();
        }
    }

    private void checkPins() {
        // While the order is in process, the my-location pin is placed on the pickup point and the
        // car is drawn. The destination pin appears only from client_inside on, up to finished.
        if (Customization.isMapEnabled()) {
            String orderStateCode = mOrder.getState().getCode();

            // Add car pin and my location pin

            if (mOrder.getState().isInProcess()) {
                mMapFragment.setMyLocationPosition(new GeoUtils.CommonGeoPoint(mOrder.getFrom().getLatitude(), mOrder.getFrom().getLongitude()), false);

                updateCarPosition();
            }

            // Add destination pin if needed

            if ((orderStateCode.equals("client_inside") || orderStateCode.equals("calc_completed") || orderStateCode.equals("finished"))
                    && mOrder.getTo() != null) {
                mMapFragment.setSecondPin(new GeoUtils.CommonGeoPoint(mOrder.getTo().getLatitude(), mOrder.getTo().getLongitude()));
            }
        }
    }

    private void updateCarPosition() {
        // The car marker shows in the four states where a crew is bound to the order, using the
        // crew's reported coordinates. In every other state it is removed.
        String orderStateCode = mOrder.getState().getCode();

        if (orderStateCode.equals("waiting_confirm") || orderStateCode.equals("crew_assigned") ||
                orderStateCode.equals("crew_at_place") || orderStateCode.equals("client_inside")) {
            mMapFragment.setCarPoint(new GeoUtils.CommonGeoPoint(mOrder.getCrewInfo().getLatitude(), mOrder.getCrewInfo().getLongitude()));
        } else {
            mMapFragment.removeCarPoint();
        }
    }

    private void checkPositions() {
        // In waiting_confirm the map fits both car and pickup. With a crew on the way or the
        // client on board it follows the crew, and for new or new_started orders it centers on
        // pickup, each after MOVE_MAP_DELAY.
        if (Customization.isMapEnabled()) {
            String orderStateCode = mOrder.getState().getCode();

            // Zoom to car and pickup point while waiting for confirmation

            if (orderStateCode.equals("waiting_confirm")) {
                zoomToCarAndFrom();
            }

            // Center map at crew or at from pin if needed

            if (orderStateCode.equals("crew_assigned") ||
                    orderStateCode.equals("crew_at_place") ||
                    orderStateCode.equals("client_inside")) {
                moveAtCrewWithDelay();
            } else if (orderStateCode.equals("new") || orderStateCode.equals("new_started")) {
                moveAtFromWithDelay();
            }
        }
    }

    private void moveAtFromWithDelay() {
        // The Handler is created on the UI thread, so the move runs on the main looper about 500
        // ms later.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                moveAtFrom();
            }
        }, MOVE_MAP_DELAY);
    }

    private void moveAtCrewWithDelay() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                moveAtCrew();
            }
        }, MOVE_MAP_DELAY);
    }

    private OrderPart.ExternalClickListener getFromClickListener() {
        return new OrderPart.ExternalClickListener() {
            @Override
            public void onClick() {
                // Each click listener checks Customization at click time, so the list rows stay
                // clickable but do nothing when maps are disabled.
                if (Customization.isMapEnabled()) {
                    moveAtFrom();
                }
            }
        };
    }

    private OrderPart.ExternalClickListener getToClickListener() {
        return new OrderPart.ExternalClickListener() {
            @Override
            public void onClick() {
                if (Customization.isMapEnabled()) {
                    moveAtTo();
                }
            }
        };
    }

    private FromAndToAddresses.ExternalClickListener getFromAndToClickListener() {
        return new FromAndToAddresses.ExternalClickListener() {
            @Override
            public void onFromClick() {
                if (Customization.isMapEnabled()) {
                    moveAtFrom();
                }
            }

            @Override
            public void onToClick() {
                if (Customization.isMapEnabled()) {
                    moveAtTo();
                }
            }
        };
    }

    private OrderPart.ExternalClickListener getCrewClickListener() {
        return new OrderPart.ExternalClickListener() {
            @Override
            public void onClick() {
                if (Customization.isMapEnabled()) {
                    moveAtCrew();
                }
            }
        };
    }

    private void moveAt(double latitude, double longitude, boolean animate) {
        // Only the point (0, 0) is treated as having no coordinates and skipped. For example, (0,
        // 37.6) still moves the map. The coefficient lets the map account for the part of the
        // screen the info panel covers.
        if (latitude != 0 || longitude != 0) {
            mMapFragment.scrollWithKoeff(new GeoUtils.CommonGeoPoint(latitude, longitude), getMapCorrectKoeff(), animate);
        }
    }

    private void moveAtFrom(boolean animate) {
        // The mode is recorded even when moveAt skips a point with no coordinates, so later
        // control clicks aim at the same target.
        mPositioningMode = PositioningMode.From;
        moveAt(mOrder.getFrom().getLatitude(), mOrder.getFrom().getLongitude(), animate);
    }

    private void moveAtFrom() {
        moveAtFrom(true);
    }

    private void moveAtTo(boolean animate) {
        mPositioningMode = PositioningMode.To;
        moveAt(mOrder.getTo().getLatitude(), mOrder.getTo().getLongitude(), animate);
    }

    private void moveAtTo() {
        moveAtTo(true);
    }

    private void moveAtCrew(boolean animate) {
        mPositioningMode = PositioningMode.Car;
        moveAt(mOrder.getCrewInfo().getLatitude(), mOrder.getCrewInfo().getLongitude(), animate);
    }

    private void moveAtCrew() {
        moveAtCrew(true);
    }

    /**
     * Example: with mPrevOrderState "crew_assigned" and the order now at "crew_at_place", this
     * returns true until processSomeOrderStates stores "crew_at_place".
     */
    private boolean orderStateChanged() {
        return !mOrder.getState().getCode().equals(mPrevOrderState);
    }

    private void updateParts() {
        // The list and panel views are looked up lazily on the first rebuild and cached.
        if (mExpandablePanel == null) {
            mExpandablePanel = (ExpandablePanel) findViewById(R.id.expandablePanel);
        }

        if (mOrderInfo == null) {
            mOrderInfo = (ListView) findViewById(R.id.orderInfo);
        }

        // A fresh adapter on each rebuild makes the list re-count the visible parts.
        mOrderInfo.setAdapter(getAdapter());

        if (mOrder.getState().getCode().equals("finished")) {
            // The row cap is set only when the order is finished, and it is never lifted in this
            // class.
            mExpandablePanel.setAtMostVisibleItems(VISIBLE_PARTS_AT_FINISH);
        }

        mExpandablePanel.adjustHeight();
        mTimer.startTicks();
    }

    private ListAdapter getAdapter() {
        // Builds the list adapter over the visible parts only. getCount re-counts them on each
        // call, and each row is the part's own group view, with convertView ignored.
        return new BaseAdapter() {
            @Override
            public int getCount() {
                int count = 0;

                for (int i = 0; i < mOrderParts.length; i++) {
                    if (mOrderParts[i].isVisible()) {
                        count++;
                    }
                }

                return count;
            }

            @Override
            public Object getItem(int position) {
                return getVisibleOrderPartByIndex(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                return getVisibleOrderPartByIndex(position).getGroupView();
            }
        };
    }

    /**
     * Maps a list position to the index-th visible part. Example: with visibility [true, false,
     * true, true], index 1 skips the hidden second entry and returns the third. An index at or
     * beyond the visible count returns null.
     */
    private OrderPart getVisibleOrderPartByIndex(int index) {
        int currentIndex = 0;

        for (int i = 0; i < mOrderParts.length; i++) {
            if (mOrderParts[i].isVisible()) {
                if (index == currentIndex) {
                    return mOrderParts[i];
                } else {
                    currentIndex++;
                }
            }
        }

        return null;
    }

    private void updateOrderInfo() {
        // Common entry for ticks, poll results, crew selection and bill errors. It does nothing
        // while the order is unknown, and an auth error sends the user to the profile editor.
        if (mOrder != null) {
            if (mOrder.hasAuthError()) {
                requestAuth(mOrderId);
            } else {
                checkForBillAvailable(new ApiWrapper.SimpleListener() {
                    @Override
                    public void onResult() {
                        internalUpdateOrderInfo();
                    }
                });
            }
        }
    }

    private void checkForBillAvailable(final ApiWrapper.SimpleListener listener) {
        // Only the first calc_completed pass waits for a crew balance refresh and then continues
        // on the UI handler. Every other pass continues synchronously.
        if (mOrder.getState().getCode().equals("calc_completed") && !mBillAvailabilityChecked) {
            CrewCache crewCache = CrewCache.instance(this);
            crewCache.updateBalance(new ApiWrapper.SimpleListener() {
                @Override
                public void onResult() {
                    mBillAvailabilityChecked = true;
                    mUiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onResult();
                        }
                    });
                }
            });
        } else {
            listener.onResult();
        }
    }

    private void internalUpdateOrderInfo() {
        // While maps are enabled and the fragment is not attached, rendering is postponed and the
        // whole startup is retried after 100 ms.
        if (Customization.isMapEnabled() && !mIsFragmentAttached) {
            Handler handler = new Handler(getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // A screen destroyed by recreation is not finishing, and its map has gone.
                    if (!isFinishing() && !isDestroyed()) {
                        internalStartShowOrderInfo();
                    }
                }
            }, 100);
        } else {
            // Hands the order to the base activity, then refreshes the parts while mPrevOrderState
            // still holds the previous state.
            setCurrentOrder(mOrder);
            checkOrderParts(false);

            // Must run before processSomeOrderStates, which overwrites mPrevOrderState.
            if (orderStateChanged()) {
                YandexMetricaWrapper.orderStateChangedEvent(mOrder.getState().getCode());
            }

            // Once the order is out of process, the menu returns to new-order mode and the bonus
            // switch flag may be cleared.
            if (!mOrder.getState().isInProcess()) {
                CommonMenuHandler.setOrderMode(CommonMenuHandler.OrderMode.NewOrder);

                mSettingsProvider.clearBonusSwitchClickedFlagIfNeeded();
            }

            String orderState = mOrder.getState().getCode();

            // After showFinishedOrderState, the server can still report calc_completed, and the
            // stored flag keeps the finished view in that case. The flag is cleared when the
            // server reports finished.
            if (orderState.equals("calc_completed") && mSettingsProvider.isNeedToIgnoreCalcCompletedState()) {
                showFinishedOrderState();
            } else {
                updateTitle();
                updateButtons(orderState);
                processSomeOrderStates(orderState);
            }
        }
    }

    private void processSomeOrderStates(String orderState) {
        // Runs per-state actions and view changes, then records the state. The ordering lets the
        // driver_refused branch open crew selection only on the transition into that state, not on
        // every tick.
        switch (orderState) {
            case "client_inside":
            case "crew_assigned":
            case "crew_at_place":
                // The crew is followed only while the user's last map target was the car, so a
                // manual choice of pickup or destination is not overridden.
                if (mMapEnabled && mPositioningMode == PositioningMode.Car) {
                    moveAtCrewWithDelay();
                }

                break;

            case "waiting_confirm":
                if (mMapEnabled) {
                    zoomToCarAndFrom();
                }
                break;

            case "driver_refused":
                if (orderStateChanged()) {
                    selectCrew(true);
                }
                break;

            case "aborted":
                YandexMetricaWrapper.orderAbortedEvent();
                break;

            case "calc_completed":
                // This runs on every calc_completed pass. onCalcCompleted guards the automatic
                // payment with mPaymentInProcess, and the payment fragment is added only when
                // absent.
                processCalcCompletedOrderState();
                break;

            case "finished":
                mSettingsProvider.setNeedToIgnoreCalcCompletedState(false);
                processFinishedOrderState();
                break;

            default:
                break;
        }

        changeViewsByOrderState(orderState);

        mPrevOrderState = orderState;
    }

    private void processCalcCompletedOrderState() {
        // Keeps the list scrollbar visible while the checkout footer is shown.
        onCalcCompleted();
        checkoutButtonFooter.setVisibility(View.VISIBLE);
        mOrderInfo.setScrollbarFadingEnabled(false);

        showOrderStateFragment(OrderPaymentFragment.newInstance(), "ru.zenrenix.tmtaxicaller.order_payment_fragment");
    }

    private void processFinishedOrderState() {
        // Adds the finished fragment when absent. If it already existed, its promo section is
        // refreshed instead.
        checkoutButtonFooter.setVisibility(View.GONE);
        boolean showed = showOrderStateFragment(FinishedOrderFragment.newInstance(),
                "ru.zenrenix.tmtaxicaller.finish_order_fragment");
        if (!showed) {
            updatePromoViews();
        }
        // The promo is considered at most once per order id, because showPromoCodeIfNeeded stores
        // the id before it decides anything.
        boolean needShowPromoCode = !mSettingsProvider.getPromoShowCheckedForOrder().equals(mOrderId);
        if (ClientCache.isReferralCodePresent() && needShowPromoCode) {
            showPromoCodeIfNeeded();
        }
    }

    private void showPromoCodeIfNeeded() {
        // If the last promo came from a push, only that flag is cleared. A promo never shown is
        // shown now. Otherwise the share-based interval is used, falling back to the day or order
        // counters.
        mSettingsProvider.setPromoShowCheckedForOrder(mOrderId);

        if (mSettingsProvider.isLastPromoShownByPush()) {
            mSettingsProvider.setLastPromoShownByPush(false);
        } else {
            if (!mSettingsProvider.isPromoShown()) {
                showPromo();
            } else {
                long daysAfterShareInterval = Customization.noticeReferralCodeAfterShareOfDay();
                long dateOfShare = mSettingsProvider.getLastPromoSharedDate();

                if (daysAfterShareInterval == 0) {
                    showByOrdersOrDays();
                } else if (dateOfShare != 0) {
                    // Example: shared at time S with a 2-day interval gives S plus 3 days in
                    // milliseconds. Once that is past, the counters reset and the promo shows
                    // again. The long interval keeps the arithmetic in long, avoiding int
                    // overflow.
                    Date finalDate = new Date(dateOfShare + ((daysAfterShareInterval + 1) * 24 * 60 * 60 * 1000));
                    if (finalDate.before(new Date())) {
                        mSettingsProvider.setOrdersCount(1);
                        mSettingsProvider.setLastPromoShownDate(0);
                        mSettingsProvider.setLastPromoSharedDate(0);
                        showPromo();
                    }
                } else {
                    showByOrdersOrDays();
                }
            }
        }
    }

    private void showByOrdersOrDays() {
        long daysInterval = Customization.noticeReferralCodeOfDay();
        long dateOfPromoShown = mSettingsProvider.getLastPromoShownDate();

        if (daysInterval != 0) {
            // Example: a 7-day interval shows the promo once 7 days have passed since the last
            // show. A stored date of 0 counts from the epoch, so it shows at once.
            Date finalDate = new Date(dateOfPromoShown + (daysInterval * 24 * 60 * 60 * 1000));
            if (finalDate.before(new Date())) {
                showPromo();
            }
        } else {
            long orderInterval = Customization.noticeReferralCodeOfOrder();
            int ordersCount = mSettingsProvider.getOrdersCount();
            // Example: an interval of 3 shows the promo when the order count is 1, 4, 7 and so on.
            // An interval of 1 shows it every time, and 0 turns this rule off.
            if (orderInterval != 0 && (orderInterval == 1 || ordersCount % orderInterval == 1)) {
                showPromo();
            }
        }
    }

    private void showPromo() {
        // Records the show time in milliseconds, which showByOrdersOrDays later measures its day
        // interval from.
        YandexMetricaWrapper.myReferralCodeShowEvent();
        PromoCodeActivity.show(this);
        mSettingsProvider.setPromoShown(true);
        mSettingsProvider.setLastPromoShownDate(new Date().getTime());
    }

    private void onCalcCompleted() {
        // Interactive payment views are used when card payment needs confirmation, when paying in
        // cash, or when bonus can be used and either the hint is enabled or the order already uses
        // bonus. Otherwise the card is charged automatically, once.
        if (Customization.isCardPaymentRequiresConfirmation() || mSettingsProvider.isCurrentPaymentInCash() || (ClientCache.canUseBonusForOrder() &&
                (Customization.needShowUseBonusHint() || mOrder.useBonus()))) {
            updatePaymentViews();
            mExpandablePanel.adjustHeight();
        } else {
            if (!mPaymentInProcess) {
                showWaitDialog();
                tryPayWithCard();
                mPaymentInProcess = true;
            }
        }
    }

    private void tryPayWithCard() {
        // Nothing is left to charge in cash terms, so no payment is created. The finished view is
        // shown, which also closes the wait dialog opened by the caller.
        if (mOrder.getStatistics().getTaxDetails().getCash() == 0) {
            showFinishedOrderState();
            return;
        }

        // A payment id cached for this order is polled instead of creating a second payment.
        // Otherwise a payment for the cash amount is created, for example 350.0 becomes "350.0",
        // and its id is cached before polling.
        String paymentId = OrderPaymentsCache.getOrderPaymentId(mOrderId);
        if (paymentId != null) {
            schedulePaymentCheck(paymentId, INITIAL_PAYMENT_CHECK_DELAY);
        } else {
            PaymentGateServiceWrapper.instance().
                    payForOrder(mSettingsProvider.getCurrentPaymentSystem(),
                            Double.toString(mOrder.getStatistics().getTaxDetails().getCash()),
                            Customization.getCurrencyString(), "", mOrder.getId()).
                    observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<ApiResult<PaymentResult>>() {
                @Override
                public void onCompleted() {

                }

                @Override
                public void onError(Throwable e) {
                    onPaymentError();
                }

                @Override
                public void onNext(ApiResult<PaymentResult> paymentResultApiResult) {
                    if (paymentResultApiResult instanceof ApiResultError) {
                        onPaymentError();
                    } else {
                        PaymentResult paymentResult =
                                ((ApiResultSuccess<PaymentResult>) paymentResultApiResult).getResult();

                        OrderPaymentsCache.setOrderPaymentId(mOrderId, paymentResult.getId());
                        schedulePaymentCheck(paymentResult.getId(), INITIAL_PAYMENT_CHECK_DELAY);
                    }
                }
            });
        }
    }

    private void onPaymentError() {
        // Reports a network error, rebuilds the list and payment views, and closes the wait
        // dialog. It relies on showWaitDialog having created mWaitCheckoutDialog before.
        MessageProvider.showMessage(OrderInfoActivity.this, R.string.errorNetwork);
        mOrderInfo.setAdapter(getAdapter());
        mExpandablePanel.adjustHeight();
        updatePaymentViews();
        mWaitCheckoutDialog.dismiss();
    }

    private void schedulePaymentCheck(final String paymentId, long delay) {
        // delaySubscription holds the status request back by delay milliseconds, and results
        // arrive on the main thread.
        PaymentGateServiceWrapper.instance().checkPayment(paymentId).delaySubscription(delay, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<ApiResult<PaymentResult>>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                onPaymentError();
            }

            @Override
            public void onNext(ApiResult<PaymentResult> paymentResultApiResult) {
                if (paymentResultApiResult instanceof ApiResultError) {
                    onPaymentError();
                } else {
                    PaymentResult result = ((ApiResultSuccess<PaymentResult>) paymentResultApiResult).getResult();
                    String confirmationType = result.getConfirmation();

                    // A payment waiting for confirmation opens either the code dialog ("amount")
                    // or the web form ("web_form"). Other confirmation types fall through to the
                    // status checks below.
                    if (result.isWaitingConfirmation() && confirmationType != null) {
                        if (confirmationType.equals("amount")) {
                            showCodeConfirmationDialog(result.getId());
                            return;
                        } else if (confirmationType.equals("web_form")) {
                            showPaymentConfirmationActivity(paymentId, result.getConfirmationPath());
                            return;
                        }
                    }

                    // Pending polls again in 10 s and success shows the finished view. Failure
                    // drops the cached id so the next attempt creates a new payment. Any other
                    // status ends polling silently.
                    if (result.isPending()) {
                        schedulePaymentCheck(paymentId, NEXT_PAYMENT_CHECK_DELAY);
                    } else if (result.isSuccessful()) {
                        showFinishedOrderState();
                    } else if (result.isFailed()) {
                        showPaymentFailedMessage();
                        OrderPaymentsCache.deletePaymentForOrder(mOrderId);
                    }
                }
            }
        });
    }

    private void showPaymentFailedMessage() {
        // Closes the current dialog and shows the failure alert with the current card number. It
        // then re-measures the panel and refreshes the payment fragment so the user can retry.
        dismissDialog();
        WarningDialog.showAlertDialog(this, getString(R.string.paymentFailedMessage,
                mSettingsProvider.getCurrentCardNumber()));
        mExpandablePanel.adjustHeight();
        updatePaymentViews();
    }

    private void showFinishedOrderState() {
        // The flag makes later calc_completed passes in internalUpdateOrderInfo keep this view.
        // Title, buttons and views are then drawn for "finished" whatever state the server
        // reports.
        mSettingsProvider.setNeedToIgnoreCalcCompletedState(true);
        updateTitle("finished");
        updateButtons("finished");
        changeViewsByOrderState("finished");
        processFinishedOrderState();
    }

    private void showCodeConfirmationDialog(String paymentId) {
        // The dialog reports back through onPaymentAuthorizationDialogOk or
        // onPaymentAuthorizationDialogCancel with the payment id.
        dismissDialog();

        PaymentAuthorizationDialog dialog = PaymentAuthorizationDialog.newInstance(paymentId);
        dialog.show(getFragmentManager(), null);
    }

    private void showPaymentConfirmationActivity(String paymentId, String url) {
        Intent intent = new Intent(this, PaymentAuthorizationActivity.class);
        intent.putExtra(PaymentAuthorizationActivity.PAYMENT_AUTH_EXTRA_ID, paymentId);
        intent.putExtra(PaymentAuthorizationActivity.PAYMENT_AUTH_EXTRA_PATH, url);

        // The result arrives in onActivityResult under PAYMENT_AUTH_REQUEST_CODE.
        startActivityForResult(intent, PaymentAuthorizationActivity.PAYMENT_AUTH_REQUEST_CODE);
    }

    @Override
    public void onPaymentAuthorizationDialogOk(String paymentId, String code) {
        // Shows the existing wait dialog again while the code is confirmed. A successful
        // confirmation resumes status polling using the id the gateway returns.
        showDialog(mWaitCheckoutDialog);

        PaymentGateServiceWrapper.instance().confirmPayment(paymentId, code)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<ApiResult<PaymentResult>>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        onPaymentError();
                    }

                    @Override
                    public void onNext(ApiResult<PaymentResult> paymentResultApiResult) {
                        if (paymentResultApiResult instanceof ApiResultError) {
                            onPaymentError();
                        } else {
                            PaymentResult result = ((ApiResultSuccess<PaymentResult>) paymentResultApiResult).getResult();

                            schedulePaymentCheck(result.getId(), INITIAL_PAYMENT_CHECK_DELAY);
                        }
                    }
                });
    }

    @Override
    public void onPaymentAuthorizationDialogCancel(String paymentId) {
        // Shows the wait dialog while the payment is discarded, and closes it on success. The
        // cached payment id for the order is left as it is.
        mWaitCheckoutDialog.show(getFragmentManager(), null);
        PaymentGateServiceWrapper.instance().discardPayment(paymentId)
                .observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<ApiResult<Void>>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                onPaymentError();
            }

            @Override
            public void onNext(ApiResult<Void> voidApiResult) {
                if (voidApiResult instanceof ApiResultError) {
                    onPaymentError();
                } else {
                    mWaitCheckoutDialog.dismiss();
                }
            }
        });
    }

    private void updateTitle() {
        // The title changes only on a state change, because mPrevOrderState is compared before
        // processSomeOrderStates updates it.
        if (orderStateChanged()) {
            mActionBar.setTitle(mOrder.getState().getDescription());
        }
    }

    private void updateTitle(String orderState) {
        // Uses the description for an explicit state code, which lets showFinishedOrderState title
        // the screen "finished" while the server still reports calc_completed.
        mActionBar.setTitle(mOrder.getState().getDescription(orderState));
    }

    private void updateButtons(String orderState) {
        // Reject shows only in the five states before the client is on board. Call also needs a
        // driver phone, which handleCall then relies on.
        boolean isMenuVisible = false;

        if (orderState.equals("new") ||
                orderState.equals("waiting_confirm") ||
                orderState.equals("new_started") ||
                orderState.equals("crew_assigned") ||
                orderState.equals("crew_at_place")) {
            isMenuVisible = true;
        }

        setButtonVisible(mRejectButton, isMenuVisible);
        setButtonVisible(mCallButton, isMenuVisible && mOrder.getDriverPhone() != null);
    }

    private void setButtonVisible(ButtonFloat button, boolean visible) {
        // The button is disabled as well as hidden. INVISIBLE keeps its layout space, so the other
        // button does not shift.
        button.setEnabled(visible);
        button.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    public void handleCall(View view) {
        // Calls the driver's phone from the current snapshot, which updateButtons only offers when
        // it is non-null.
        ActivityUtils.call(this, mOrder.getDriverPhone());
    }

    public void handleRejectOrder(View view) {
        // Opens a confirmation dialog and does not cancel the order directly.
        showDialog(new ConfirmOrderRejectDialog());
    }

    @Override
    public void rejectOrder() {
        // Sends the rejection along with the last processed state code. On the result it clears
        // the bonus flag, marks the order as cancelled in OrderList, opens the orders list and
        // closes this screen on the UI thread.
        ApiWrapper.rejectOrder(this, mOrder.getId(), new ApiWrapper.SimpleListener() {
            @Override
            public void onResult() {
                mSettingsProvider.clearBonusSwitchClickedFlagIfNeeded();
                OrderList.cancelByUser(mOrderId);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        startExistingOrdersActivityWithoutDialog();
                        finish();
                    }
                });
            }
        }, mPrevOrderState);
    }

    @Override
    public boolean onPositionChange(GeoUtils.CommonGeoPoint position, boolean isManuallyChanged) {
        // Position changes are ignored and reported as not handled.
        return false;
    }

    @Override
    protected void setupLocation() {
        // Passes the base activity's last location to the map as the automatic position and lets
        // it process the find-me response.
        GeoUtils.CommonGeoPoint myLocation = new GeoUtils.CommonGeoPoint(mLastLocation.getLatitude(),
                mLastLocation.getLongitude());
        mMapFragment.setAutoLocationPosition(myLocation);
        mMapFragment.processFindMeResponse();
    }

    @SuppressWarnings("SuspiciousNameCombination")
    private double getMapCorrectKoeff() {
        // Share of the content area above the panel's content bottom, e.g. 600 / 1200 = 0.5. A
        // content height of 0 makes the double result infinite or NaN.
        return ((double) mExpandablePanel.getContentBottom()) / mContentArea.getHeight();
    }

    @Override
    protected int getTitleId() {
        return R.string.title_activity_order_info;
    }

    private void showWaitDialog() {
        // A new dialog is created on each call, and the window stops taking touches until it is
        // dismissed. It can be cancelled only when paying in cash.
        mWaitCheckoutDialog = new WaitForOrdersDialog();

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        mWaitCheckoutDialog.setDismissListener(
                new WaitForOrdersDialog.DismissListener() {
                    @Override
                    public void onDismiss() {
                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                    }
                }
        );
        mWaitCheckoutDialog.setCancelable(mSettingsProvider.isCurrentPaymentInCash());

        showDialog(mWaitCheckoutDialog);
    }

    private void zoomToCarAndFrom() {
        final double fromLatitude = mOrder.getFrom().getLatitude();
        final double fromLongitude = mOrder.getFrom().getLongitude();
        final double crewLatitude = mOrder.getCrewInfo().getLatitude();
        final double crewLongitude = mOrder.getCrewInfo().getLongitude();
        // A point at exactly (0, 0) counts as having no coordinates. With one point missing, the
        // map moves to the other, and with both missing nothing happens.
        boolean isFromNull = fromLatitude == 0 && fromLongitude == 0;
        boolean isCrewNull = crewLatitude == 0 && crewLongitude == 0;

        if (isFromNull && isCrewNull) {
            return;
        }

        if (isFromNull) {
            moveAtCrewWithDelay();
        } else if (isCrewNull) {
            moveAtFromWithDelay();
        } else {
            double minLatitude, maxLatitude, minLongitude, maxLongitude;

            maxLatitude = Math.max(crewLatitude, fromLatitude);
            minLatitude = Math.min(crewLatitude, fromLatitude);

            maxLongitude = Math.max(crewLongitude, fromLongitude);
            minLongitude = Math.min(crewLongitude, fromLongitude);

            // Add a 10% margin around both points

            double correctK = 0.1;
            // Example: pickup (55.70, 37.60) and crew (55.80, 37.50) give ranges of 0.10 and
            // margins of 0.01. The box is north 55.81, east 37.61, south 55.69 and west 37.49.
            // Equal points give a zero-size box.
            final double minLatError = Math.abs(maxLatitude - minLatitude) * correctK;
            final double minLonError = Math.abs(maxLongitude - minLongitude) * correctK;
            final BoundingBoxE6 boundingBox = new BoundingBoxE6(maxLatitude + minLatError, maxLongitude + minLonError,
                    minLatitude - minLatError, minLongitude - minLonError);

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The zoom leaves room for the info panel's height, using its content bottom.
                    mMapFragment.zoomToBoundingBoxWithCardHeight(boundingBox, mExpandablePanel.getContentBottom());
                }
            }, MOVE_MAP_DELAY);

            // Free stops both map controls and processSomeOrderStates from recentering until the
            // user picks another target.
            mPositioningMode = PositioningMode.Free;
        }
    }

    public void handleCheckoutClicked(View view) {
        // Logs the payment split, then finishes at once when paying in cash or when nothing is
        // owed in cash. Otherwise the card is charged behind the wait dialog.
        YandexMetricaWrapper.paymentPayTappedEvent(mOrder.useCashless(), mOrder.useBonus(),
                mOrder.getStatistics().getTaxDetails().getCash(), mOrder.getStatistics().getTaxDetails().getCashless(),
                mOrder.getStatistics().getTaxDetails().getBonus(), mOrder.getStatistics().getTaxDetails().getBankCard());

        if (mSettingsProvider.isCurrentPaymentInCash() || mOrder.getStatistics().getTaxDetails().getCash() <= 0) {
            showFinishedOrderState();
        } else {
            showWaitDialog();
            tryPayWithCard();
        }
    }

    private void changeViewsByOrderState(String orderState) {
        // The info panel and expand button are hidden in calc_completed and finished and shown in
        // every other state.
        if (orderState.equals("calc_completed") || orderState.equals("finished")) {
            mExpandablePanel.setVisibility(View.GONE);
            ViewUtils.setViewVisible(expandButton, false);
        } else {
            mExpandablePanel.setVisibility(View.VISIBLE);
            ViewUtils.setViewVisible(expandButton, true);
        }

        // Outside calc_completed the payment fragment, checkout footer and any wait dialog are
        // removed, so a payment flow cannot outlive that state.
        if (!orderState.equals("calc_completed")) {
            hideOrderStateFragment("ru.zenrenix.tmtaxicaller.order_payment_fragment");
            checkoutButtonFooter.setVisibility(View.GONE);
            mOrderInfo.setScrollbarFadingEnabled(true);
            if (mWaitCheckoutDialog != null) {
                dismissDialog();
            }
        }

        if (!orderState.equals("finished")) {
            hideOrderStateFragment("ru.zenrenix.tmtaxicaller.finish_order_fragment");
        }
    }

    private boolean showOrderStateFragment(Fragment fragment, String tag) {
        // Adds the fragment only when none is attached under the tag, and returns true when it was
        // added. commitAllowingStateLoss lets this run after the state is saved, at the risk of
        // the change being lost.
        Fragment orderStateFragment = getFragmentManager().findFragmentByTag(tag);
        boolean needModify = orderStateFragment == null;

        if (orderStateFragment == null) {
            getFragmentManager().beginTransaction().add(R.id.infoFragment, fragment,
                    tag).commitAllowingStateLoss();
        }

        return needModify;
    }

    private void hideOrderStateFragment(String tag) {
        // Removes the tagged fragment if attached, and does nothing otherwise.
        Fragment orderStateFragment = getFragmentManager().findFragmentByTag(tag);

        if (orderStateFragment != null) {
            getFragmentManager().beginTransaction().remove(orderStateFragment).commitAllowingStateLoss();
        }
    }

    private void updatePaymentViews() {
        // Refreshes the payment fragment when attached, and does nothing when it is not.
        OrderPaymentFragment paymentFragment = (OrderPaymentFragment)
                getFragmentManager().findFragmentByTag("ru.zenrenix.tmtaxicaller.order_payment_fragment");

        if (paymentFragment != null) {
            paymentFragment.updateViews();
        }
    }

    private void updatePromoViews() {
        // Refreshes the promo section of the finished fragment when attached.
        FinishedOrderFragment finishedOrderFragment = (FinishedOrderFragment)
                getFragmentManager().findFragmentByTag("ru.zenrenix.tmtaxicaller.finish_order_fragment");

        if (finishedOrderFragment != null) {
            finishedOrderFragment.setupPromo();
        }
    }

    public Order getOrder() {
        // Returns the current snapshot, which may be null before the first poll.
        return mOrder;
    }

    public void setOrder(Order order) {
        // Replaces the snapshot without redrawing. The next tick or poll result renders it or
        // reloads it from OrderList.
        mOrder = order;
    }

    /**
     * Target for the map controls. Free is set only by zoomToCarAndFrom and matches no control
     * case.
     */
    private enum PositioningMode {
        From, To, Car, Free
    }
}
