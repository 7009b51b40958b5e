/*
 * Base of the app's screens. onCreate applies the chosen locale, then checks that the settings are
 * loaded; if they are not, it drops the saved state and restarts through ExistingOrdersActivity,
 * optionally carrying this screen's intent to reopen. setContentView wraps the layout in the
 * drawer when the subclass allows it and sets the title from the hooks. The dialog helpers post to
 * the UI thread, keep the last dialog and the progress dialog in fields, and absorb state errors.
 * A global receiver for language changes lives from onCreate to onDestroy, and a local one for
 * promo code results is registered only while the screen is resumed.
 */
package ru.zenrenix.tmtaxicaller.gui.forms;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.ViewGroup;

import java.util.Locale;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.TaxiCallerApplication;
import ru.zenrenix.tmtaxicaller.api.PromoCodeCheckIntentService;
import ru.zenrenix.tmtaxicaller.domain.Order;
import ru.zenrenix.tmtaxicaller.gui.forms.dialogs.CloseApplicationWarningDialog;
import ru.zenrenix.tmtaxicaller.gui.forms.dialogs.ConfirmCloseApplicationDialog;
import ru.zenrenix.tmtaxicaller.gui.forms.dialogs.WaitForOrdersDialog;
import ru.zenrenix.tmtaxicaller.gui.misc.CommonMenuHandler;
import ru.zenrenix.tmtaxicaller.map.MapFragment;
import ru.zenrenix.tmtaxicaller.map._2gis.Osm2GisMapFragment;
import ru.zenrenix.tmtaxicaller.map.osm.CustomSourcedOsmMapFragment;
import ru.zenrenix.tmtaxicaller.map.osm.OsmMapFragment;
import ru.zenrenix.tmtaxicaller.map.yandex.OsmYandexMapFragment;
import ru.zenrenix.tmtaxicaller.map.yandex.OsmYandexPeopleMapFragment;
import ru.zenrenix.tmtaxicaller.utils.ActivityUtils;
import ru.zenrenix.tmtaxicaller.utils.ToolsLoader;
import ru.zenrenix.tmtaxicaller.wrap.Customization;
import ru.zenrenix.tmtaxicaller.wrap.MessageProvider;
import ru.zenrenix.tmtaxicaller.wrap.PushRegistrationProvider;
import ru.zenrenix.tmtaxicaller.wrap.ServiceListProvider;
import ru.zenrenix.tmtaxicaller.wrap.SettingsProvider;

/**
 * Base of the app's screens: the side menu, dialog and progress helpers (callable from any
 * thread), the current order, the location request, the results of the city and service lists,
 * and the start-up guard that sends a screen restored without loaded settings through the
 * launcher.
 */
public class TaxiCallerActivity extends AppCompatActivity {
    /**
     * Sent by SelectLanguageActivity; each screen registers for it in onCreate.
     */
    protected static final String LANGUAGE_CHANGED_ACTION = "Language.changed";
    /**
     * Local broadcast action of the promo code check results; heard only between onResume and
     * onPause.
     */
    private static final String PROMO_CODE_RESULT_ACTION = "ru.zenrenix.tmtaxicaller.intent_service.RESULT";

    protected SettingsProvider mSettingsProvider;
    /**
     * The last fix from getCurrentLocation; null until one arrives.
     */
    protected Location mLastLocation;
    protected boolean mFirstLocationRequest;
    protected ActionBar mActionBar;

    /**
     * Set through setRestoreActivity before onCreate; false means a restarted screen is dropped,
     * not reopened.
     */
    private boolean mRestoreActivity = false;
    private DrawerLayout mDrawerLayout;
    private NavigationDrawerFragment mNavigationDrawerFragment;
    /**
     * The dialog last shown with showDialog, closed by dismissDialog.
     */
    private DialogFragment mDialog;
    /**
     * The single wait dialog; null when none is shown, which keeps showProgressDialog from
     * stacking a second one.
     */
    private DialogFragment mProgressDialog;
    /**
     * Made once and reused for each fix request, then removed in onDestroy.
     */
    private LocationListener mLocationListener;

    private final BroadcastReceiver mLanguageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Built again, so every text is read in the new language.
            if (!isFinishing()) {
                recreate();
            }
        }
    };

    private final BroadcastReceiver mPromoCodeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String promoCode = intent.getStringExtra(PromoCodeCheckIntentService.PROMO_CODE_RETURN_PARAM);
            String action = intent.getStringExtra(PromoCodeCheckIntentService.REQUESTING_ACTION);
            // A result of any other type is ignored.
            int resultType = intent.getIntExtra(PromoCodeCheckIntentService.RESULT_TYPE_RETURN_PARAM, -1);
            if (resultType == PromoCodeCheckIntentService.RESULT_TYPE_SUCCESS) {
                // The success type carries the service's boolean flag, which defaults to false
                // when missing.
                onPromoCodeCheckSuccess(promoCode,
                        intent.getBooleanExtra(PromoCodeCheckIntentService.SUCCESS_RETURN_PARAM, false), action);
            } else if (resultType == PromoCodeCheckIntentService.RESULT_TYPE_ERROR) {
                onPromoCodeCheckError(promoCode,
                        intent.getIntExtra(PromoCodeCheckIntentService.REQUEST_ERROR_CODE_RETURN_PARAM, -1), action);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate, so fragments restored there already read resources in the
        // chosen language.
        applyCurrentLocale();
        // A process restarted from recents or a notification has no settings loaded yet. Such a
        // screen is not restored: its fragments would read the missing settings.
        boolean needRestart = needCustomizationForStart() && !Customization.isLoaded();
        super.onCreate(needRestart ? null : savedInstanceState);

        // Created even when restarting, as subclasses may read it after super.onCreate returns.
        mSettingsProvider = new SettingsProvider(this);
        // Registered before the restart check; onDestroy unregisters it, and it also runs for a
        // screen finished here.
        registerReceiver(mLanguageReceiver, new IntentFilter(LANGUAGE_CHANGED_ACTION));

        // Subclasses must check isFinishing after super.onCreate and stop, as the screens here do.
        if (needRestart) {
            Intent intent = new Intent(this, ExistingOrdersActivity.class);
            // CLEAR_TASK removes this screen and the others of the task, so the launcher starts
            // alone.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            if (mRestoreActivity) {
                // The launcher opens this screen again once start-up loading is done.
                Intent restoreIntent = new Intent(getIntent());
                // Flags are cleared, so the reopened screen is not started as a new, cleared task
                // again.
                restoreIntent.setFlags(0);
                intent.putExtra(ExistingOrdersActivity.RESTORE_INTENT_PARAM, restoreIntent);
            }
            startActivity(intent);
            finish();
        }
    }

    /**
     * The chosen language is applied to this screen's resources, as the application applies it
     * to its own.
     */
    private void applyCurrentLocale() {
        Locale locale = ((TaxiCallerApplication) getApplication()).getCurrentLocale();
        Configuration configuration = getResources().getConfiguration();
        // Example: a current locale "ru" with configuration "en" updates the resources; an equal
        // or null locale leaves them as they are.
        if (locale != null && !locale.equals(configuration.locale)) {
            // A copy is changed, not the configuration object the resources hold.
            configuration = new Configuration(configuration);
            configuration.locale = locale;
            getResources().updateConfiguration(configuration, getResources().getDisplayMetrics());
        }
    }

    /**
     * With the side menu enabled the layout is put into the drawer layout's content.
     */
    @Override
    public void setContentView(int layoutResID) {
        if (isNavigationDrawerEnabled()) {
            super.setContentView(R.layout.activity_navigation_drawer);
            // The screen's layout goes into the drawer's content container, so the drawer frame
            // stays around it.
            getLayoutInflater().inflate(layoutResID, (ViewGroup) findViewById(R.id.drawerContent));
        } else {
            super.setContentView(layoutResID);
        }

        mActionBar = getSupportActionBar();
        // 0 means no fixed title; ExistingOrdersActivity and SelectAddressActivity set theirs
        // later.
        if (getTitleId() != 0) {
            mActionBar.setTitle(getTitleId());
        }
        if (isNavigationDrawerEnabled()) {
            setupNavigationDrawer();
        }
    }

    private void setupNavigationDrawer() {
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
        mNavigationDrawerFragment = (NavigationDrawerFragment) getFragmentManager().findFragmentById(R.id.navigationDrawer);
        // The menu handler gets the subclass's ignored item id.
        mNavigationDrawerFragment.setUp(R.id.navigationDrawer, mDrawerLayout, new CommonMenuHandler(this, getIgnoredMenuItemId()));

        mActionBar.setDisplayHomeAsUpEnabled(true);
        mActionBar.setHomeButtonEnabled(true);
        mActionBar.setHomeAsUpIndicator(R.drawable.ic_drawer);
    }

    @Override
    protected void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(this).registerReceiver(mPromoCodeReceiver,
                new IntentFilter(PROMO_CODE_RESULT_ACTION));
    }

    @Override
    protected void onPause() {
        // Unregistered before super.onPause, mirroring onResume, so results sent while paused are
        // not received.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mPromoCodeReceiver);
        super.onPause();
    }

    @Override
    protected void onStop() {
        // A wait dialog is not left over a screen the user has left.
        hideProgressDialog();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Matches the registration in onCreate.
        unregisterReceiver(mLanguageReceiver);
        // Removes a pending single fix, so its listener does not call setupLocation on a destroyed
        // screen.
        if (mLocationListener != null) {
            ((LocationManager) getSystemService(LOCATION_SERVICE)).removeUpdates(mLocationListener);
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first and leaves the screen only on a later press.
        if (isNavigationDrawerOpened()) {
            mDrawerLayout.closeDrawers();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any screen that started a city or service picker gets the result here, provided its
        // override calls super, as SelectAddressActivity does.
        if (requestCode == ActivityUtils.SELECT_CITY_REQUEST || requestCode == ActivityUtils.SELECT_SERVICE_REQUEST) {
            ServiceListProvider serviceListProvider = ServiceListProvider.instance();
            // A canceled or empty result ends the selection in progress.
            if (resultCode != RESULT_OK || data == null) {
                serviceListProvider.cancelSelection();
            } else if (requestCode == ActivityUtils.SELECT_CITY_REQUEST) {
                serviceListProvider.selectCity(this, data.getStringExtra("selected_city"));
            } else {
                serviceListProvider.selectService(this, data.getStringExtra("selected_service"),
                        data.getStringExtra("selected_service_name"));
            }
        }
    }

    //
    // Hooks
    //
    protected int getTitleId() {
        // 0 sets no title here.
        return 0;
    }

    protected int getIgnoredMenuItemId() {
        // 0 ignores no side menu item.
        return 0;
    }

    public boolean isSupportingActivity() {
        return false;
    }

    protected boolean isNavigationDrawerEnabled() {
        // Screens whose layout has no drawer override this with false.
        return true;
    }

    protected boolean needCustomizationForStart() {
        // True makes a screen restart through the launcher when the settings are not loaded.
        return true;
    }

    /**
     * Called before super.onCreate: a screen restarted by the start-up guard is opened again
     * after loading.
     */
    public void setRestoreActivity(boolean restoreActivity) {
        mRestoreActivity = restoreActivity;
    }

    public void setCustomTitle(final String title) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // mActionBar exists only after setContentView, so this must run after it.
                mActionBar.setTitle(title);
            }
        });
    }

    public void rejectOrder() {
    }

    /**
     * Called with mLastLocation set, on the UI thread.
     */
    protected void setupLocation() {
    }

    protected void showLocationProgress() {
        MapFragment mapFragment = getMapFragment();
        if (mapFragment != null) {
            mapFragment.showFindMeProgress();
        }
    }

    private void hideLocationProgress() {
        MapFragment mapFragment = getMapFragment();
        if (mapFragment != null) {
            mapFragment.hideFindMeProgress();
        }
    }

    /**
     * The map fragment once its views exist, or null.
     */
    private MapFragment getMapFragment() {
        MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentByTag(MapFragment.MAP_FRAGMENT_TAG);
        // A fragment without its view, e.g. before its view is created, gets no progress calls.
        return mapFragment != null && mapFragment.getView() != null ? mapFragment : null;
    }

    public void onPromoCodeCheckSuccess(String promoCode, boolean isSuccess, String requestingAction) {
        // Only a rejected code hides the progress here.
        if (!isSuccess) {
            hideProgressDialog();
        }
    }

    public void onPromoCodeCheckError(String promoCode, int errorCode, String requestingAction) {
        hideProgressDialog();
        MessageProvider.showError(this, errorCode, null);
    }

    //
    // Dialogs
    //
    public void showDialog(final DialogFragment dialog) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Kept even if show fails, so a later dismissDialog still tries it; dismiss then
                // absorbs the error.
                mDialog = dialog;
                try {
                    // A null tag, so the fragment is reached only through this field.
                    dialog.show(getFragmentManager(), null);
                } catch (IllegalStateException e) {
                    // The screen is being saved or destroyed.
                    e.printStackTrace();
                }
            }
        });
    }

    public void dismissDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A second call finds null and does nothing.
                if (mDialog != null) {
                    dismiss(mDialog);
                    mDialog = null;
                }
            }
        });
    }

    public void showProgressDialog(final boolean isCancelable) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // At most one progress dialog at a time; a call while one is shown keeps the first
                // one and its cancelable setting.
                if (mProgressDialog == null && !isFinishing()) {
                    mProgressDialog = new WaitForOrdersDialog();
                    mProgressDialog.setCancelable(isCancelable);
                    try {
                        mProgressDialog.show(getFragmentManager(), null);
                    } catch (IllegalStateException e) {
                        // Reset, so a later call can try again.
                        mProgressDialog = null;
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    public void hideProgressDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mProgressDialog != null) {
                    dismiss(mProgressDialog);
                    mProgressDialog = null;
                }
            }
        });
    }

    private void dismiss(DialogFragment dialog) {
        try {
            // Allowing state loss lets it run after the state is saved, e.g. from onStop.
            dialog.dismissAllowingStateLoss();
        } catch (RuntimeException e) {
            // Never shown, or the screen is already destroyed.
            e.printStackTrace();
        }
    }

    public void showDeprecatedVersionDialog() {
        showDialog(CloseApplicationWarningDialog.newInstance(getString(R.string.deprecatedVersionMessage)));
    }

    //
    // Navigation
    //
    public Order getCurrentOrder() {
        // Stored in the application, so every screen reads and writes the same order.
        return ((TaxiCallerApplication) getApplication()).mCurrentOrder;
    }

    public void setCurrentOrder(Order order) {
        ((TaxiCallerApplication) getApplication()).mCurrentOrder = order;
    }

    /**
     * The crew comes back as "crew_id" (0 = automatic) for request 13; the current order must be
     * set.
     */
    public void selectCrew(final boolean isDriverRefused) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(TaxiCallerActivity.this, SelectCrewActivity.class);
                intent.putExtra(ActivityUtils.IS_DRIVER_REFUSED_PARAM, isDriverRefused);
                // The result comes back to this screen's onActivityResult under the crew request
                // code.
                startActivityForResult(intent, ActivityUtils.SELECT_CREW_REQUEST);
            }
        });
    }

    /**
     * Home, waiting for the orders with a dialog.
     */
    public void startExistingOrdersActivity() {
        startExistingOrdersActivity(true);
    }

    public void startExistingOrdersActivityWithoutDialog() {
        startExistingOrdersActivity(false);
    }

    /**
     * Brings the home screen to the top, closing the screens above it; it loads the orders again.
     */
    private void startExistingOrdersActivity(final boolean showWaitDialog) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(TaxiCallerActivity.this, ExistingOrdersActivity.class);
                // CLEAR_TOP finishes the screens above home, and SINGLE_TOP hands the intent to
                // the existing instance through onNewIntent; its onResume then reloads the orders.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra(ExistingOrdersActivity.SHOW_WAIT_DIALOG_PARAM, showWaitDialog);
                startActivity(intent);
            }
        });
    }

    /**
     * The login screens close with RESULT_OK, so the screen that asked for authorization resumes.
     */
    public void afterSuccessAuth(boolean isLogin) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setResult(RESULT_OK);
                finish();
            }
        });
    }

    public void finishApp() {
        finishAllActivities();
    }

    public void finishAllActivities() {
        ExitActivity.exitApplication(this);
        finish();
    }

    public void onExit() {
        showDialog(new ConfirmCloseApplicationDialog());
    }

    /**
     * Opens the city list when cities can be chosen, otherwise the service list; results 9 and 10
     * come back to onActivityResult.
     */
    public void selectOffice() {
        ServiceListProvider serviceListProvider = ServiceListProvider.instance();
        if (CommonMenuHandler.canSelectCity()) {
            ListActivity.selectCities(this, serviceListProvider.getCities());
        } else {
            ListActivity.selectServices(this, serviceListProvider.getServices());
        }
    }

    /**
     * Start-up goes on whatever the registration result, so a device without push still works.
     */
    public void registerPushNotifications(final ToolsLoader.ContinueProcess continueProcess) {
        final PushRegistrationProvider provider = PushRegistrationProvider.instance(this);
        provider.checkRegistration(this, new PushRegistrationProvider.RegistrationListener() {
            @Override
            public void onSuccess() {
                continueProcess.onContinue();
            }

            @Override
            public void onError(ErrorReason errorReason) {
                // Only this reason shows the Google services dialog; every error still continues
                // start-up.
                if (errorReason == ErrorReason.GoogleServiceWarning) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Dialog dialog = provider.getGoogleServicesErrorDialog();
                            // Shown only on a live screen, and only when the provider gives a
                            // dialog.
                            if (dialog != null && !isFinishing()) {
                                dialog.show();
                            }
                        }
                    });
                }
                continueProcess.onContinue();
            }
        });
    }

    public boolean isNavigationDrawerOpened() {
        return mNavigationDrawerFragment != null && mNavigationDrawerFragment.isDrawerOpen();
    }

    //
    // Location
    //
    /**
     * Asks for one location fix; setupLocation follows on the UI thread once it comes.
     */
    protected void getCurrentLocation() {
        showLocationProgress();
        // One listener serves all requests, so the removeUpdates call in onDestroy covers any
        // pending fix.
        if (mLocationListener == null) {
            mLocationListener = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    mLastLocation = location;
                    setupLocation();
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

                @Override
                public void onProviderEnabled(String provider) {
                }

                @Override
                public void onProviderDisabled(String provider) {
                }
            };
        }
        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        try {
            // The network fix comes quicker; GPS is asked when it is off.
            if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                // The main looper delivers the fix on the UI thread, where setupLocation runs.
                locationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, mLocationListener, Looper.getMainLooper());
            } else if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                locationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, mLocationListener, Looper.getMainLooper());
            } else {
                // With no provider enabled, the progress is hidden and setupLocation is never
                // called.
                hideLocationProgress();
            }
        } catch (SecurityException | IllegalArgumentException e) {
            // No location permission or provider.
            hideLocationProgress();
        }
    }

    /**
     * The map of the type the settings give, or null without a map.
     */
    public static MapFragment createMapFragment() {
        // Example: map type OSM gives OsmMapFragment; a type with no case gives null.
        switch (Customization.getMapType()) {
            case Yandex:
                return new OsmYandexMapFragment();
            case Peoples:
                return new OsmYandexPeopleMapFragment();
            case OSM:
                return new OsmMapFragment();
            case Custom:
                return new CustomSourcedOsmMapFragment();
            case _2Gis:
                return new Osm2GisMapFragment();
            default:
                return null;
        }
    }
}
