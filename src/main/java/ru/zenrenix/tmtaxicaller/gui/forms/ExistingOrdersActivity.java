/*
 * Decides where the app goes at start and on each return to the top: the single active order, a
 * tappable list when there are several, or a new order screen chosen by the map setting.
 * loadSystems runs first and records the service key it loaded settings for. onResume compares
 * that key with the current one and either reloads the settings or reloads the orders. A flag
 * keeps overlapping loadOrders calls, from the settings callback and from onResume, down to one
 * request. route clears the static go-to-list flag before it opens anything.
 */
package ru.zenrenix.tmtaxicaller.gui.forms;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.domain.Order;
import ru.zenrenix.tmtaxicaller.gui.forms.dialogs.CloseApplicationWarningDialog;
import ru.zenrenix.tmtaxicaller.gui.forms.dialogs.WaitDialog;
import ru.zenrenix.tmtaxicaller.utils.ActivityUtils;
import ru.zenrenix.tmtaxicaller.utils.ToolsLoader;
import ru.zenrenix.tmtaxicaller.wrap.Customization;
import ru.zenrenix.tmtaxicaller.wrap.OrdersLoader;
import ru.zenrenix.tmtaxicaller.wrap.ServiceListProvider;
import ru.zenrenix.tmtaxicaller.wrap.YandexMetricaWrapper;

/**
 * Start screen and home. It loads the taxi service and its settings, then the client's orders,
 * and opens the only active order, a list of orders to pick from, or a new order. It stays under
 * the screen it opened and routes again each time it comes back to the top.
 */
public class ExistingOrdersActivity extends TaxiCallerActivity {
    /**
     * Extra holding an Intent to reopen after start-up loading; TaxiCallerActivity's start-up
     * guard puts it, and it is removed once used, so a later load routes to the orders instead.
     */
    static final String RESTORE_INTENT_PARAM = "restore_intent";
    /**
     * Boolean extra read by loadOrders; startExistingOrdersActivity puts true or false, and the
     * launcher intent lacks it, so a fresh start shows no wait dialog.
     */
    static final String SHOW_WAIT_DIALOG_PARAM = "show_wait_dialog";

    /**
     * Static, so any screen can set or read it without an instance; route resets it to false
     * before opening the next screen.
     */
    private static boolean mNeedGoToOrderList = false;

    private ListView mOrdersList;
    /**
     * The service key the settings were loaded for; null until start-up loading succeeds.
     */
    private String mLoadedServiceKey = null;
    /**
     * True from the start of an order load until its result reaches the UI thread; it stops
     * onResume and the settings callback from starting a second load meanwhile.
     */
    private boolean mIsLoadingOrders = false;

    public static boolean needGoToOrderList() {
        return mNeedGoToOrderList;
    }

    public static void setNeedGoToOrderList(boolean needGoToOrderList) {
        mNeedGoToOrderList = needGoToOrderList;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stops set-up if the base onCreate has already ended this screen.
        if (isFinishing()) return;

        setContentView(R.layout.activity_existing_orders);
        // The splash stays until route opens another screen or showOrderList hides it.
        ActivityUtils.loadSplashImage(this);
        mOrdersList = (ListView) findViewById(R.id.ordersList);

        // Both must hold: a saved state without loaded settings means the process restarted, so
        // the full start-up below runs again.
        if (savedInstanceState != null && Customization.isLoaded()) {
            // Re-created under another screen: the orders are loaded when it is back on top.
            mLoadedServiceKey = ServiceListProvider.instance().getLastProgramKey();
            return;
        }

        if (mSettingsProvider.getUseYandexMetrica()) {
            YandexMetricaWrapper.activate(this, mSettingsProvider.getYandexMetricaKey());
        }
        // The start event is sent whether or not activation ran.
        YandexMetricaWrapper.startEvent();

        // Set up before loadSystems, whose success callback reads ServiceListProvider's last
        // program key.
        ServiceListProvider.initializeTaxiService(this);
        loadSystems();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps the newest intent, so loadOrders reads the wait-dialog flag that
        // startExistingOrdersActivity put in; this screen is reused through SINGLE_TOP and
        // CLEAR_TOP.
        setIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Null while settings load or after they failed, and on the first resume after onCreate;
        // nothing is reloaded then, as loadSystems' callback routes by itself.
        if (mLoadedServiceKey != null) {
            // Another service was chosen meanwhile: its settings are loaded first.
            if (mLoadedServiceKey.equals(ServiceListProvider.instance().getLastProgramKey())) {
                loadOrders();
            } else {
                loadSystems();
            }
        }
    }

    @Override
    protected boolean needCustomizationForStart() {
        // The launcher loads the settings itself, so the base start-up guard must not send it to
        // itself again.
        return false;
    }

    @Override
    protected boolean isNavigationDrawerEnabled() {
        // The splash and the order list have no side menu.
        return false;
    }

    private void loadSystems() {
        // Cleared first, so onResume does not load orders for the old service while the new
        // settings load.
        mLoadedServiceKey = null;
        ToolsLoader.loadAllSystems(this, true, new ToolsLoader.LoadListener() {
            @Override
            public void onSuccess() {
                // The result is handled through runOnUiThread, as the callback may come on another
                // thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mLoadedServiceKey = ServiceListProvider.instance().getLastProgramKey();
                        // The intent may be the launcher intent the start-up guard built.
                        Intent restoreIntent = getIntent().getParcelableExtra(RESTORE_INTENT_PARAM);
                        if (restoreIntent != null) {
                            // The screen the start-up guard closed; the orders follow when it
                            // is left.
                            getIntent().removeExtra(RESTORE_INTENT_PARAM);
                            startActivity(restoreIntent);
                        } else {
                            loadOrders();
                        }
                    }
                });
            }

            @Override
            public void onError(final ServiceListProvider.ErrorType error) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Only a network error gets a message; any other error closes the app at
                        // once.
                        if (error == ServiceListProvider.ErrorType.ConnectionError) {
                            showDialog(CloseApplicationWarningDialog.newInstance(getString(R.string.errorNetwork)));
                        } else {
                            finishApp();
                        }
                    }
                });
            }

            @Override
            public void onServiceDisabled(Customization.ServiceStatus serviceStatus) {
                // Unlike the other callbacks this one needs no runOnUiThread, as showDialog posts
                // to the UI thread itself.
                showDialog(CloseApplicationWarningDialog.newInstance(getString(R.string.serviceDisabledMessage)));
            }

            @Override
            public void onDeprecatedVersion() {
                showDeprecatedVersionDialog();
            }
        });
    }

    private void loadOrders() {
        if (mIsLoadingOrders) return;
        mIsLoadingOrders = true;

        // Read from the current intent, which onNewIntent keeps up to date; final, so the callback
        // dismisses only a dialog it showed.
        final boolean showWaitDialog = getIntent().getBooleanExtra(SHOW_WAIT_DIALOG_PARAM, false);
        if (showWaitDialog) {
            showDialog(new WaitDialog());
        }

        final OrdersLoader ordersLoader = OrdersLoader.instance(getApplicationContext());
        ordersLoader.load();
        ordersLoader.getResult(new OrdersLoader.FinishLoad() {
            @Override
            public void onSuccessfull() {
                onOrdersLoaded(ordersLoader.getOrders());
            }

            @Override
            public void onError(int errorCode) {
                // Without authorization (or orders) a new order is made.
                onOrdersLoaded(null);
            }

            private void onOrdersLoaded(final Order[] orders) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Cleared before routing, so the next resume can start a new load.
                        mIsLoadingOrders = false;
                        if (showWaitDialog) {
                            dismissDialog();
                        }
                        route(orders);
                    }
                });
            }
        });
    }

    /**
     * Example: one order opens its details, three show the list, and null or an empty array starts
     * a new order.
     */
    private void route(Order[] orders) {
        // A result that arrives after the screen began finishing opens nothing.
        if (isFinishing()) return;
        setNeedGoToOrderList(false);
        if (orders != null && orders.length == 1) {
            showOrder(orders[0]);
        } else if (orders != null && orders.length > 1) {
            showOrderList(orders);
        } else {
            startActivity(new Intent(this, Customization.isMapEnabled() ? NewOrderMapActivity.class : NewOrderInfoActivity.class));
        }
    }

    private void showOrder(Order order) {
        Intent intent = new Intent(this, OrderInfoActivity.class);
        intent.putExtra("order_id", order.getId());
        startActivity(intent);
    }

    private void showOrderList(final Order[] orders) {
        YandexMetricaWrapper.menuExistingOrdersOpenEvent();
        // The list takes the splash's place; this screen stays and shows it.
        mActionBar.setTitle(R.string.menuExistingOrder);
        findViewById(R.id.splashImage).setVisibility(View.GONE);
        mOrdersList.setVisibility(View.VISIBLE);
        // Each row shows the order's toString text.
        mOrdersList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, orders));
        mOrdersList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes the same array the adapter holds, so the tapped row maps
                // straight to its order.
                showOrder(orders[position]);
            }
        });
    }
}
