/*
 * Runs the Android screen where a user composes and submits a new taxi order held by the
 * NewOrderFragment in its layout. onCreate fills the starting address from intent extras, which
 * the static createOrder helpers build. A commit runs a chain of order checks, then authorization,
 * existing-order, time-limit and bonus steps, and finally asks ApiWrapper to create the order,
 * with an optional crew selection round trip through onActivityResult. mIsOrderInProcess blocks
 * duplicate submissions, and mNeedCreateOrderIfAuthorized defers creation until onResume after a
 * login. Back presses run their own check chain before leaving.
 */
package ru.zenrenix.tmtaxicaller.gui.forms;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.api.ApiWrapper;
import ru.zenrenix.tmtaxicaller.domain.Address;
import ru.zenrenix.tmtaxicaller.domain.CrewInfo;
import ru.zenrenix.tmtaxicaller.domain.Order;
import ru.zenrenix.tmtaxicaller.domain.OrderPart;
import ru.zenrenix.tmtaxicaller.domain.SuggestItem;
import ru.zenrenix.tmtaxicaller.domain.SuggestItemBuilder;
import ru.zenrenix.tmtaxicaller.gui.forms.dialogs.SimpleConfirmationDialog;
import ru.zenrenix.tmtaxicaller.gui.forms.dialogs.ThreeWayConfirmationDialog;
import ru.zenrenix.tmtaxicaller.gui.forms.dialogs.WarningDialog;
import ru.zenrenix.tmtaxicaller.gui.misc.AddressRequirementsCheck;
import ru.zenrenix.tmtaxicaller.gui.misc.ChangeDataCheck;
import ru.zenrenix.tmtaxicaller.gui.misc.CommonMenuHandler;
import ru.zenrenix.tmtaxicaller.gui.misc.NonStrictOrderCheck;
import ru.zenrenix.tmtaxicaller.gui.misc.OrderCheck;
import ru.zenrenix.tmtaxicaller.gui.misc.StrictOrderCheck;
import ru.zenrenix.tmtaxicaller.gui.misc.TimeBeforeNowCheck;
import ru.zenrenix.tmtaxicaller.gui.misc.UnrecognizedAddressesCheck;
import ru.zenrenix.tmtaxicaller.gui.misc.UseCashlessCheck;
import ru.zenrenix.tmtaxicaller.gui.misc.WrongTimeZoneCheck;
import ru.zenrenix.tmtaxicaller.utils.ActivityUtils;
import ru.zenrenix.tmtaxicaller.utils.StringUtils;
import ru.zenrenix.tmtaxicaller.wrap.ClientProvider;
import ru.zenrenix.tmtaxicaller.wrap.CrewCache;
import ru.zenrenix.tmtaxicaller.wrap.Customization;
import ru.zenrenix.tmtaxicaller.wrap.MessageProvider;

/**
 * confirmUnknownAddress, required by ConfirmUnknownAddressListener, restarts submission at
 * internalCommitNewOrder and skips the order check chain.
 */
public class NewOrderInfoActivity extends TaxiCallerActivity implements ConfirmUnknownAddressListener {
    /**
     * The same tag is used to add the cost estimation fragment and to look it up again, so both
     * uses must stay identical.
     */
    private static final String COST_ESTIMATION_FRAGMENT_TAG = "COST_ESTIMATION_FRAGMENT_TAG";
    /**
     * Built once in onCreate and passed to every createNewOrder call.
     * onCannotAssignCrewForPreliminaryOrder passes it again when it retries, so the retry ends in
     * the same callbacks.
     */
    private ApiWrapper.CreateOrderListener mCreateNewOrderListener;
    /**
     * Set when a commit finds the user not authorized. onResume clears it and restarts creation
     * exactly once.
     */
    private boolean mNeedCreateOrderIfAuthorized = false;
    /**
     * Set in onCreate so that only the first onResume calls setupView on the order fragment.
     */
    private boolean mFirstCall = false;
    /**
     * While true, internalCommitNewOrder returns at once, so repeated taps cannot start parallel
     * submissions. Callbacks and onResume reset it.
     */
    private volatile boolean mIsOrderInProcess = false;
    /**
     * Set only by the order change listener. Back-press handling reads it to decide whether
     * leaving needs confirmation or the clarification screen.
     */
    private boolean mIsOrderChanged = false;
    /**
     * Auth token snapshot taken in onCreate and onPause. onResume compares it with the current
     * token to decide whether the cost estimate must be refreshed.
     */
    private String mOldAuthToken;
    private Order mOrder;
    private ScrollView mInfoScroll;
    /**
     * Cached from Customization in onCreate. onBackPressed uses it to choose between normal back
     * navigation and finishApp.
     */
    private boolean mMapEnabled;

    /**
     * success is true only when the whole chain reached its end. False means a strict check failed
     * or the user aborted in a dialog.
     */
    private interface OrderChecksManagerCallback {
        void onResult(boolean success);
    }

    // Runs the checks one after another; stops at the first one that fails or is rejected by the user
    private class ChecksManager {
        protected List<OrderCheck> mOrderChecks = new ArrayList<OrderCheck>();
        protected OrderChecksManagerCallback mOrderCheckManagerCallback;

        public ChecksManager(OrderChecksManagerCallback callback) {
            mOrderCheckManagerCallback = callback;
        }

        public void run() {
            runCheck(0);
        }

        /**
         * Inactive and passing checks advance synchronously by recursion. A failing non-strict
         * check advances only from its dialog callback, so the chain may finish long after run
         * returns. Reaching mOrderChecks.size() reports success; with five checks, runCheck(5)
         * calls onResult(true).
         */
        public void runCheck(final int position) {
            if (position == mOrderChecks.size()) {
                mOrderCheckManagerCallback.onResult(true);
            } else {
                OrderCheck orderCheck = mOrderChecks.get(position);
                if (!orderCheck.isActive()) {
                    runCheck(position + 1);
                } else if (!orderCheck.check()) {
                    // A strict failure only shows its dialog and reports false straight away, with
                    // no way for the user to continue.
                    if (orderCheck.isStrict()) {
                        ((StrictOrderCheck) orderCheck).showDialog();
                        mOrderCheckManagerCallback.onResult(false);
                    } else if (!((NonStrictOrderCheck) orderCheck).isThreeWayDialog()) {
                        ((NonStrictOrderCheck) orderCheck).showConfirmDialog(new SimpleConfirmationDialog.OnConfirmDialogWithCancel() {
                            @Override
                            public void onConfirm(DialogFragment dialog) {
                                // Confirming a failed non-strict check continues with the next
                                // index, as if it had passed.
                                runCheck(position + 1);
                                dialog.dismiss();
                            }

                            @Override
                            public void onCancel(DialogFragment dialog) {
                                // Cancelling ends the chain with failure, and no later check runs.
                                mOrderCheckManagerCallback.onResult(false);
                            }
                        });
                    } else {
                        ((NonStrictOrderCheck) orderCheck).showThreeWayConfirmationDialog(new ThreeWayConfirmationDialog.ThreeWayConfirmationDialogListener() {

                            @Override
                            public void onConfirm(DialogFragment dialog) {
                                // Both the positive and negative answers continue the chain. They
                                // differ only in the cashless flag, which is written to the order
                                // and to the saved settings and then shown by refreshing the
                                // fragment.
                                mOrder.setUseCashless(true);
                                mSettingsProvider.setUseCashless(true);
                                getOrderFragment().refreshView();
                                runCheck(position + 1);
                            }

                            @Override
                            public void onCancel(DialogFragment dialog) {
                                mOrder.setUseCashless(false);
                                mSettingsProvider.setUseCashless(false);
                                getOrderFragment().refreshView();
                                runCheck(position + 1);
                            }

                            @Override
                            public void onNeutral(DialogFragment dialog) {
                                // Only the neutral answer of the three-way dialog aborts the
                                // chain.
                                mOrderCheckManagerCallback.onResult(false);
                            }
                        });
                    }

                } else {
                    runCheck(position + 1);
                }
            }
        }
    }

    /**
     * The add order is the run order, and the first failing check stops the rest. Address
     * requirements are therefore judged before recognition, time and payment checks.
     */
    private class OrderChecksManager extends ChecksManager {
        public OrderChecksManager(OrderChecksManagerCallback callback) {
            super(callback);
            mOrderChecks.add(new AddressRequirementsCheck(NewOrderInfoActivity.this));
            mOrderChecks.add(new UnrecognizedAddressesCheck(NewOrderInfoActivity.this));
            mOrderChecks.add(new TimeBeforeNowCheck(NewOrderInfoActivity.this));
            mOrderChecks.add(new WrongTimeZoneCheck(NewOrderInfoActivity.this));
            mOrderChecks.add(new UseCashlessCheck(NewOrderInfoActivity.this));
        }
    }

    /**
     * ChangeDataCheck receives mIsOrderChanged as its value at construction. onBackPressed builds
     * a new manager on each press, so each press uses the current value.
     */
    private class ExitChecksManager extends ChecksManager {
        public ExitChecksManager(OrderChecksManagerCallback callback) {
            super(callback);
            mOrderChecks.add(new ChangeDataCheck(NewOrderInfoActivity.this, mIsOrderChanged));
        }
    }

    /**
     * Gathers the source, destination and every stop in that order. An address is returned if it
     * is empty but required, or filled in without a defined location. An empty optional stop is
     * skipped, while typed text with no location is included.
     */
    public List<Address> getUnrecognizedAddresses() {
        List<Address> unrecognizedAddresses = new ArrayList<Address>();
        List<Address> addresses = new ArrayList<Address>();

        addresses.add(mOrder.getFrom());
        addresses.add(mOrder.getTo());
        addresses.addAll(mOrder.getStopOver().getStops());

        for (Address address : addresses) {
            if ((address.isEmpty() && address.isRequired()) || (!address.isEmpty() && !address.isLocationDefined())) {
                unrecognizedAddresses.add(address);
            }
        }

        return unrecognizedAddresses;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the activity is already finishing after super.onCreate, all setup is skipped and
        // the fields stay unset.
        if (!isFinishing()) {
            setContentView(getActivityLayout());

            CommonMenuHandler.setOrderMode(CommonMenuHandler.OrderMode.NewOrder);

            mMapEnabled = Customization.isMapEnabled();

            // The order belongs to the NewOrderFragment declared in the layout, so setContentView
            // must run first or the lookup would find no fragment.
            mOrder = getOrderFragment().getOrder();
            setCurrentOrder(mOrder);

            Bundle bundle = getIntent().getExtras();
            if (bundle != null) {
                // address_type holds the enum ordinal. A missing key reads as 0, which decodes to
                // From.
                StartingAddressType addressType = StartingAddressType.values()[bundle
                        .getInt("address_type")];
                Address address = (addressType == StartingAddressType.To) ? mOrder.getTo() : mOrder
                        .getFrom();
                address.setSource(bundle.getString("source"));
                String geoInfoJSONString = bundle.getString("suggest_item_param");
                // Without suggestion JSON, or when parsing throws, the address keeps only the
                // source text set above.
                if (geoInfoJSONString != null) {
                    JSONObject json;
                    try {
                        json = new JSONObject(geoInfoJSONString);

                        SuggestItem suggestItem = SuggestItemBuilder.getSuggestItemFromJSON(this,
                                json);
                        address.setSuggestItem(suggestItem);
                        address.setCity(suggestItem.getCity());
                        address.setDescription(suggestItem.getDescription());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // Entrance, apartment and comment apply only to the source address, and each falls
                // back to "" when its extra is absent.
                if (addressType == StartingAddressType.From) {
                    mOrder.getFrom().setEntrance(bundle.getString("entrance", ""));
                    mOrder.getFrom().setApartment(bundle.getString("apartment", ""));
                    mOrder.getFrom().setComment(bundle.getString("comment", ""));
                }
            }

            // onResult opens the order screen for the new id and closes this one.
            // onCrewUnavailable reopens crew selection. onError only removes the progress dialog,
            // leaving the form for another try.
            mCreateNewOrderListener = new ApiWrapper.CreateOrderListener() {
                @Override
                public void onResult(int orderId) {
                    Intent intent = new Intent(NewOrderInfoActivity.this, OrderInfoActivity.class);
                    Bundle bundle = new Bundle();

                    // The id travels as a decimal string; 42 becomes "42".
                    bundle.putString("order_id", Integer.valueOf(orderId).toString());

                    intent.putExtras(bundle);

                    startActivityForResult(intent, ActivityUtils.ORDER_INFO_REQUEST);

                    finish();
                }

                @Override
                public void onCrewUnavailable() {
                    selectCrew(true);
                }

                @Override
                public void onCannotAssignCrewForPreliminaryOrder() {
                    // Crew id 0 sends the order without a chosen crew, and creation is retried
                    // with the same listener.
                    mOrder.getCrewInfo().setId(0);
                    ApiWrapper.createNewOrder(NewOrderInfoActivity.this, mOrder,
                            mCreateNewOrderListener);
                }

                @Override
                public void onError() {
                    hideProgressDialog();
                }
            };

            // Taking the snapshot here means the first onResume sees no change and skips a cost
            // refresh.
            mOldAuthToken = mSettingsProvider.getAuthToken();

            mFirstCall = true;

            mInfoScroll = (ScrollView) findViewById(R.id.infoScroll);

            insertCostEstimationFragment();

            // The listener is attached after the intent extras were applied, so prefilled data
            // does not count as a change for the exit checks.
            mOrder.addChangeListener(getChangeListener());
        }
    }

    private Order.ChangeListener getChangeListener() {
        return new Order.ChangeListener() {
            @Override
            public void onChange() {
                mIsOrderChanged = true;
            }
        };
    }

    /**
     * Returns true as soon as one part is visible. An order with zero parts, or with only hidden
     * parts, gives false.
     */
    private boolean hasContentToShow() {
        for (int i = 0; i < mOrder.getPartCount(); i++) {
            OrderPart orderPart = mOrder.getPart(i);
            if (orderPart.isVisible()) {
                return true;
            }
        }

        return false;
    }

    @Override
    protected int getIgnoredMenuItemId() {
        return R.string.menuCreateNewOrder;
    }

    private int getActivityLayout() {
        return R.layout.activity_new_order_info;
    }

    private void insertCostEstimationFragment() {
        if (Customization.needUseCostEstimation()) {

            // The fragment is added only when its group view is not already in the layout, so an
            // existing instance is not added twice.
            if (findViewById(R.id.costEstimationGroup) == null) {
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.add(R.id.costEstimationContainer, new CostEstimationFragment(),
                        COST_ESTIMATION_FRAGMENT_TAG).commit();
            }

            // Running pending transactions now makes the fragment findable by tag at once, for
            // example by updateEstmatedCost.
            getFragmentManager().executePendingTransactions();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // isAuthCodeChanged also stores the current token, so this comparison consumes the change.
        if (isAuthCodeChanged()) {
            updateEstmatedCost();
        }

        mIsOrderInProcess = false;
        if (mNeedCreateOrderIfAuthorized) {
            mNeedCreateOrderIfAuthorized = false;
            showProgressDialog(false);
            // The deferred path repeats the steps of internalCommitNewOrder after a login. Unlike
            // that method, it also warns and stops when the order time is already in the past.
            ApiWrapper.isAuthorized(this, new ApiWrapper.BooleanListener() {
                @Override
                public void onResult(boolean value) {
                    if (value) {
                        ApiWrapper.checkExistingOrders(NewOrderInfoActivity.this,
                                new ApiWrapper.BooleanListener() {
                                    @Override
                                    public void onResult(boolean result) {
                                        if (result) {
                                            startExistingOrdersActivity();
                                        } else if (isOrderTimeBeforeNow(mOrder)) {
                                            WarningDialog.showAlertDialog(
                                                    NewOrderInfoActivity.this,
                                                    R.string.errorInvalidDate);
                                            hideProgressDialog();
                                        } else if (!mOrder.getTime().isInCurrentTimeLimit()) {
                                            mCreateNewOrderListener
                                                    .onCannotAssignCrewForPreliminaryOrder();
                                        } else {
                                            checkBonusAndCreateOrder();
                                        }
                                    }
                                });
                    } else if (Customization.areAllOrderWishesHidden(NewOrderInfoActivity.this)) {
                        finish();
                    } else {
                        hideProgressDialog();
                    }
                }
            });
        } else if (Customization.areAllOrderWishesHidden(this)) {
            onCommitNewOrder();
        }

        if (mFirstCall) {
            getOrderFragment().setupView();
            mFirstCall = false;
        }
    }

    /**
     * Asks for client info and decides whether to show a bonus prompt before creating. The prompt
     * is skipped when there is no info, bonus is not in use, or the hint is turned off. Otherwise
     * it asks whether to turn the bonus on when it is off, or off when it is on and the switch was
     * never clicked. Yes or no continues creation, and Cancel only hides the progress dialog.
     */
    private void checkBonusAndCreateOrder() {
        ClientProvider.instance().getInfo(NewOrderInfoActivity.this, false,
                new ApiWrapper.ClientInfoListener() {
                    @Override
                    public void onResult(final ClientProvider.ClientInfo clientInfo) {
                        if (clientInfo == null || !clientInfo.getBonus().use() || !Customization.needShowUseBonusHint()) {
                            createOrderAfterBonusCheck();
                        } else if (clientInfo != null
                                && clientInfo.getBonus().canUseForOrder()
                                && !CrewCache.instance(NewOrderInfoActivity.this)
                                .useBonus()) {
                            showDialog(new ThreeWayConfirmationDialog() {
                                @Override
                                protected String getMessage() {
                                    // The bonus value is formatted with the float format from
                                    // Customization and inserted into the confirmation text.
                                    return getString(
                                            R.string.confirmUseBonus,
                                            String.format(Customization.getFloatFormat(),
                                                    clientInfo.getBonus().getValue()));
                                }

                                @Override
                                protected int getNeutralButtonResource() {
                                    return R.string.cancelButton;
                                }

                                @Override
                                protected int getPositiveButtonResource() {
                                    return R.string.yes;
                                }

                                @Override
                                protected int getNegativeButtonResource() {
                                    return R.string.no;
                                }

                                @Override
                                protected void onContinue() {
                                    // Accepting records the bonus choice in CrewCache, which
                                    // createOrderAfterBonusCheck reads next.
                                    CrewCache.instance(NewOrderInfoActivity.this).setUseBonus(true);
                                    createOrderAfterBonusCheck();
                                    dismiss();
                                }

                                @Override
                                protected void onCancel() {
                                    createOrderAfterBonusCheck();
                                    dismiss();
                                }

                                @Override
                                protected void onNeutral() {
                                    NewOrderInfoActivity.this.hideProgressDialog();
                                    dismiss();
                                }
                            });
                        } else if (clientInfo != null
                                && clientInfo.getBonus().canUseForOrder()
                                && CrewCache.instance(NewOrderInfoActivity.this).useBonus()
                                && !mSettingsProvider.getBonusSwitchClickedFlag()) {
                            showDialog(new ThreeWayConfirmationDialog() {
                                @Override
                                protected String getMessage() {
                                    return getString(
                                            R.string.confirmUseBonus,
                                            String.format(Customization.getFloatFormat(),
                                                    clientInfo.getBonus().getValue()));
                                }

                                @Override
                                protected int getNeutralButtonResource() {
                                    return R.string.cancelButton;
                                }

                                @Override
                                protected int getPositiveButtonResource() {
                                    return R.string.yes;
                                }

                                @Override
                                protected int getNegativeButtonResource() {
                                    return R.string.no;
                                }

                                @Override
                                protected void onContinue() {
                                    createOrderAfterBonusCheck();
                                    dismiss();
                                }

                                @Override
                                protected void onCancel() {
                                    // Declining here clears the bonus flag before creation
                                    // continues, so the order is sent without bonus.
                                    CrewCache.instance(NewOrderInfoActivity.this)
                                            .setUseBonus(false);
                                    createOrderAfterBonusCheck();
                                    dismiss();
                                }

                                @Override
                                protected void onNeutral() {
                                    NewOrderInfoActivity.this.hideProgressDialog();
                                    dismiss();
                                }
                            });
                        } else {
                            createOrderAfterBonusCheck();
                        }
                    }
                });
    }

    /**
     * Copies the bonus flag from CrewCache and the cashless setting into the order before any
     * request. When crews can be selected, it first asks for available crews. An empty list
     * creates the order with crew id 0. Otherwise it opens crew selection, and creation resumes
     * from SELECT_CREW_REQUEST in onActivityResult.
     */
    private void createOrderAfterBonusCheck() {
        if (CrewCache.instance(NewOrderInfoActivity.this).useBonus()) {
            mOrder.setUseBonus();
        }
        mOrder.setUseCashless(mSettingsProvider.useCashless());
        if (Customization.canSelectCrew()) {
            ApiWrapper.getAvailableCrews(NewOrderInfoActivity.this, mOrder,
                    new ApiWrapper.AvailableCrewsListener() {
                        @Override
                        public void onResult(List<CrewInfo> crews) {
                            if (crews.size() == 0) {
                                mOrder.getCrewInfo().setId(0);
                                ApiWrapper.createNewOrder(NewOrderInfoActivity.this, mOrder,
                                        mCreateNewOrderListener);
                            } else {
                                selectCrew(false);

                                // With all order wishes hidden, this screen closes right after the
                                // crew selection screen is opened.
                                if (Customization.areAllOrderWishesHidden(NewOrderInfoActivity.this)) {
                                    finish();
                                }
                            }
                        }

                        @Override
                        public void onError(int code) {
                            hideProgressDialog();
                        }
                    }, false);
        } else {
            ApiWrapper.createNewOrder(NewOrderInfoActivity.this, mOrder, mCreateNewOrderListener);
        }
    }

    /**
     * Its public signature taking a View matches what a layout android:onClick handler needs.
     */
    public void handleCommitNewOrder(View view) {
        onCommitNewOrder();
    }

    /**
     * On failure nothing more happens here, because the failing check has already shown its own
     * dialog.
     */
    private void onCommitNewOrder() {
        OrderChecksManager orderChecksManager = new OrderChecksManager(
                new OrderChecksManagerCallback() {
                    @Override
                    public void onResult(boolean success) {
                        if (success) {
                            internalCommitNewOrder();
                        }
                    }
                });
        orderChecksManager.run();
    }

    /**
     * A null order time counts as not in the past. A time one minute ago gives true, and one
     * minute ahead gives false.
     */
    public boolean isOrderTimeBeforeNow(Order order) {

        Date now = new Date();

        return order.getTime() != null && order.getTime().getValue().before(now);
    }

    /**
     * When not authorized, this sets mNeedCreateOrderIfAuthorized and calls checkAuth, so onResume
     * picks up the flow after login. The flag is cleared both in the existing-orders callback and
     * on the unauthorized path.
     */
    private void internalCommitNewOrder() {
        if (mIsOrderInProcess)
            return;

        showProgressDialog(false);
        mIsOrderInProcess = true;

        ApiWrapper.isAuthorized(NewOrderInfoActivity.this, new ApiWrapper.BooleanListener() {
            @Override
            public void onResult(boolean value) {
                if (value) {
                    ApiWrapper.checkExistingOrders(NewOrderInfoActivity.this,
                            new ApiWrapper.BooleanListener() {
                                @Override
                                public void onResult(boolean result) {
                                    if (result) {
                                        startExistingOrdersActivity();
                                    } else if (!mOrder.getTime().isInCurrentTimeLimit()) {
                                        mCreateNewOrderListener
                                                .onCannotAssignCrewForPreliminaryOrder();
                                    } else {
                                        checkBonusAndCreateOrder();
                                    }
                                    mIsOrderInProcess = false;
                                }
                            });
                } else {
                    mIsOrderInProcess = false;
                    mNeedCreateOrderIfAuthorized = true;
                    ApiWrapper.checkAuth(NewOrderInfoActivity.this);
                }
            }
        });
    }

    /**
     * Returns null when the layout holds no fragment with this id. The cast assumes it is a
     * NewOrderFragment.
     */
    public NewOrderFragment getOrderFragment() {
        return (NewOrderFragment) getFragmentManager().findFragmentById(R.id.newOrderFragment);
    }

    /**
     * Values travel as ordinals in intent extras, so reordering the constants changes how existing
     * extras decode.
     */
    public enum StartingAddressType {
        From, To
    }

    /**
     * Fills extras for a source address from a SuggestItem plus optional entrance, apartment and
     * comment. Null details are left out, and onCreate then uses "".
     */
    public static void createOrder(Activity context, String orderAddress, SuggestItem suggestItem,
            String entrance, String apartment, String comment) {
        Intent intent = new Intent(context, NewOrderInfoActivity.class);
        Bundle bundle = prepareData(orderAddress, suggestItem, StartingAddressType.From);

        addIfNotNull(bundle, entrance, "entrance");
        addIfNotNull(bundle, apartment, "apartment");
        addIfNotNull(bundle, comment, "comment");

        intent.putExtras(bundle);
        context.startActivityForResult(intent, ActivityUtils.NEW_ORDER_REQUEST);
    }

    /**
     * Same as the SuggestItem variant, but takes the suggestion already serialized. A null or
     * empty string omits the key, so onCreate keeps only the source text.
     */
    public static void createOrder(Activity context, String orderAddress, String geoInfoJSONString,
            String entrance, String apartment, String comment) {
        Intent intent = new Intent(context, NewOrderInfoActivity.class);
        Bundle bundle = new Bundle();

        bundle.putString("source", orderAddress);
        bundle.putInt("address_type", NewOrderInfoActivity.StartingAddressType.From.ordinal());

        if (!StringUtils.isEmpty(geoInfoJSONString)) {
            bundle.putString("suggest_item_param", geoInfoJSONString);
        }

        addIfNotNull(bundle, entrance, "entrance");
        addIfNotNull(bundle, apartment, "apartment");
        addIfNotNull(bundle, comment, "comment");

        intent.putExtras(bundle);
        context.startActivityForResult(intent, ActivityUtils.NEW_ORDER_REQUEST);
    }

    public static void createOrder(Activity context, final String orderAddress,
            SuggestItem suggestItem) {
        createOrder(context, orderAddress, suggestItem, StartingAddressType.From);
    }

    /**
     * The caller chooses whether the suggestion fills the source or the destination, and no extra
     * details are added.
     */
    public static void createOrder(Activity context, final String orderAddress,
            SuggestItem suggestItem, StartingAddressType startingAddressType) {
        Intent intent = new Intent(context, NewOrderInfoActivity.class);
        intent.putExtras(prepareData(orderAddress, suggestItem, startingAddressType));
        context.startActivityForResult(intent, ActivityUtils.NEW_ORDER_REQUEST);
    }

    /**
     * Writes the source, address_type and suggest_item_param keys that onCreate reads back. A null
     * suggestion omits the JSON key.
     */
    public static Bundle prepareData(String orderAddress, SuggestItem suggestItem,
            StartingAddressType startingAddressType) {
        Bundle bundle = new Bundle();

        bundle.putString("source", orderAddress);
        bundle.putInt("address_type", startingAddressType.ordinal());

        if (suggestItem != null) {
            bundle.putString("suggest_item_param", suggestItem.toJSON().toString());
        }

        return bundle;
    }

    /**
     * Skipping nulls lets getString with a default in onCreate supply "" for missing values.
     */
    private static void addIfNotNull(Bundle bundle, String data, String name) {
        if (data != null) {
            bundle.putString(name, data);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // For RESULT_OK, the request code picks which address to fill. Address details and crew
        // selection are handled fully here and return early. Any other code goes to the base class
        // with no address chosen.
        switch (resultCode) {
            case RESULT_OK:
                Address targetAddress = null;

                switch (requestCode) {
                    case ActivityUtils.FROM_ADDRESS_REQUEST:
                        targetAddress = mOrder.getFrom();
                        break;
                    case ActivityUtils.TO_ADDRESS_REQUEST:
                        targetAddress = mOrder.getTo();
                        break;
                    case ActivityUtils.STOP_ADDRESS_REQUEST:
                        // A missing stop_index reads as -1, so no stop is updated.
                        int index = data.getIntExtra("stop_index", -1);
                        if (index >= 0) {
                            targetAddress = mOrder.getStopOver().getStops().get(index);
                        }
                        break;
                    case ActivityUtils.FROM_ADDRESS_DETAILS_REQUEST:
                        ActivityUtils.fillFromAddressDetailsFromIntent(getOrderFragment().getOrder().getFrom(),
                                data);
                        getOrderFragment().refreshView();
                        scrollTo(getOrderFragment().getOrder().getFrom());
                        mOrder.notifyChange();
                        return;
                    case ActivityUtils.SELECT_CREW_REQUEST:
                        // A missing crew_id reads as 0, which sends the order without a crew, as
                        // other paths here do.
                        mOrder.getCrewInfo().setId(data.getIntExtra("crew_id", 0));

                        ApiWrapper.createNewOrder(this, mOrder, mCreateNewOrderListener);
                        return;
                    default:
                        super.onActivityResult(requestCode, resultCode, data);
                        break;
                }
                if (targetAddress != null) {
                    ActivityUtils.fillFromIntent(this, targetAddress, data);

                    getOrderFragment().refreshView();
                    mOrder.notifyChange();
                    scrollTo(targetAddress);
                }
                break;
            // After refreshing the cost estimate this case falls through to default, so the base
            // class also receives the result.
            case ActivityUtils.PHONE_CHANGED_CODE:
                updateEstmatedCost();
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    /**
     * Posting delays the measurement until the view has been laid out. It scrolls when the card's
     * bottom lies beyond the scroll view's height, or when the card starts above the scroll view
     * on screen. For example, a card with bottom 900 in a scroll view 700 high is scrolled to its
     * top.
     */
    public void scrollTo(final OrderPart orderPart) {
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                int[] infoViewCorner = new int[2];
                View infoView = orderPart.getCardView();

                int[] scrollCorner = new int[2];

                infoView.getLocationOnScreen(infoViewCorner);
                mInfoScroll.getLocationOnScreen(scrollCorner);

                if (infoView.getBottom() > mInfoScroll.getHeight()) {
                    internalScrollTo(infoView.getTop());
                } else if (infoViewCorner[1] < scrollCorner[1]) {
                    internalScrollTo(infoView.getTop());
                }
            }
        });
    }

    /**
     * Posted once more so the scroll happens after the current layout pass. The horizontal offset
     * always stays 0.
     */
    private void internalScrollTo(final int height) {
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                mInfoScroll.scrollTo(0, height);
            }
        });
    }

    /**
     * Does nothing when the cost estimation fragment is absent, for example when Customization
     * turns it off.
     */
    private void updateEstmatedCost() {
        CostEstimationFragment costEstimationFragment = getCostEstimationFragment();

        if (null != costEstimationFragment) {
            costEstimationFragment.updateCostValueAndVisibility();
        }
    }

    /**
     * Each call replaces the snapshot, so a second call without a new token returns false. The
     * comparison calls equals on the current token.
     */
    private boolean isAuthCodeChanged() {
        String newAuthToken = mSettingsProvider.getAuthToken();
        boolean result = !newAuthToken.equals(mOldAuthToken);
        mOldAuthToken = newAuthToken;
        return result;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The snapshot taken on pause lets onResume notice a token changed in another screen, such
        // as a login.
        mOldAuthToken = mSettingsProvider.getAuthToken();
    }

    private CostEstimationFragment getCostEstimationFragment() {
        return (CostEstimationFragment) getFragmentManager().findFragmentByTag(
                COST_ESTIMATION_FRAGMENT_TAG);
    }

    @Override
    public void confirmUnknownAddress() {
        // Entered from an address confirmation, this goes straight to submission and does not
        // rerun the order check chain.
        internalCommitNewOrder();
    }

    /**
     * Leaves only when the exit check passes. A changed order goes to the existing-orders screen
     * without a dialog when the address clarification screen is enabled. Otherwise back navigation
     * is normal if the drawer is open or the map is enabled, and finishApp is called when neither
     * holds. A failed check leaves the user on this screen.
     */
    @Override
    public void onBackPressed() {
        ExitChecksManager exitChecksManager = new ExitChecksManager(
                new OrderChecksManagerCallback() {

                    @Override
                    public void onResult(boolean success) {
                        if (mIsOrderChanged && success && Customization.needShowAddressClarificationScreen()) {
                            startExistingOrdersActivityWithoutDialog();
                        }else if (success) {
                            if (isNavigationDrawerOpened() || mMapEnabled) {
                                NewOrderInfoActivity.super.onBackPressed();
                            }else {
                                finishApp();
                            }
                        }
                    }
                });
        exitChecksManager.run();
    }

    @Override
    protected int getTitleId() {
        return R.string.title_activity_new_order_info;
    }

    /**
     * On success, the before-creation action sends the order together with the checked code, and
     * the enter action shows a message and refreshes the form. On failure the saved invite code is
     * cleared, the payment view updated and an error shown.
     */
    @Override
    public void onPromoCodeCheckSuccess(String promoCode, boolean isSuccess, String action) {
        super.onPromoCodeCheckSuccess(promoCode, isSuccess, action);
        if (isSuccess) {
            if ("ru.zenrenix.tmtaxicaller.api.action.CHECK_CODE_BEFORE_CREATING_ORDER".equals(action)) {
                ApiWrapper.createNewOrderAfterCodeCheck(this, mOrder, mCreateNewOrderListener,
                        promoCode);
            }
            if ("ru.zenrenix.tmtaxicaller.api.action.CHECK_CODE_TO_ENTER".equals(action)) {
                MessageProvider.showMessage(this, R.string.promoCodeCheckSuccessMessage);
                getOrderFragment().refreshView();
            }
        } else {
            mSettingsProvider.setInvitePromoCode("");
            mOrder.getPaymentSettings().updateView();
            MessageProvider.showMessage(this, R.string.promoCodeError);
        }
    }
}
