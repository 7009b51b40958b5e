/*
 * Drives the app's startup loading as a chain of callbacks and Rx subscriptions and reports the
 * outcome through LoadListener. loadAllSystems resolves the current service and then runs
 * loadCurrentSystem. That method starts the server-time request, loads the customization, checks
 * service status and app version, and waits for the crew cache when the map is disabled.
 * continueInitialization then waits for push registration and the server time, refreshes office
 * info and news, and hands off to loadIfAuthPresent, which loads the client cache only for an
 * authorized user. Failed Rx loads are reported as ConnectionError.
 */
package ru.zenrenix.tmtaxicaller.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.Locale;

import ru.zenrenix.tmtaxicaller.api.ApiWrapper;
import ru.zenrenix.tmtaxicaller.api.WebPlatformApi;
import ru.zenrenix.tmtaxicaller.api.payment.CardsRequestCache;
import ru.zenrenix.tmtaxicaller.api.payment.PaymentGateServiceWrapper;
import ru.zenrenix.tmtaxicaller.db.LocalDb;
import ru.zenrenix.tmtaxicaller.gui.forms.TaxiCallerActivity;
import ru.zenrenix.tmtaxicaller.wrap.ClientCache;
import ru.zenrenix.tmtaxicaller.wrap.CrewCache;
import ru.zenrenix.tmtaxicaller.wrap.Customization;
import ru.zenrenix.tmtaxicaller.wrap.NewsProvider;
import ru.zenrenix.tmtaxicaller.wrap.OfficeInfoCache;
import ru.zenrenix.tmtaxicaller.wrap.ServiceListProvider;
import ru.zenrenix.tmtaxicaller.wrap.SettingsProvider;

import rx.Observable;
import rx.Subscriber;

public class ToolsLoader {
    /**
     * Empty marker value emitted by the loading observables; it carries no data.
     */
    public static class LoadResult {
    }

    public interface LoadListener {
        void onSuccess();

        void onError(ServiceListProvider.ErrorType error);

        void onServiceDisabled(Customization.ServiceStatus serviceStatus);

        void onDeprecatedVersion();
    }

    /**
     * useLastKey is passed to the service lookup. On a lookup error the listener is called without
     * a null check, so it must not be null here.
     */
    public static void loadAllSystems(final TaxiCallerActivity context, boolean useLastKey, final LoadListener loadListener) {
        ServiceListProvider.instance().getCurrentService(context, new ServiceListProvider.ProgramKeyListener() {
            @Override
            public void onSuccess(String serviceKey) {
                loadCurrentSystem(context, loadListener);
            }

            @Override
            public void onError(ServiceListProvider.ErrorType errorType) {
                loadListener.onError(errorType);
            }
        }, useLastKey);
    }

    /**
     * Reached once the client cache has loaded; it only reports success.
     */
    public static void loadAfterClientCache(TaxiCallerActivity context, LoadListener loadListener) {
        if (loadListener != null) {
            loadListener.onSuccess();
        }
    }

    /**
     * Checks authorization silently. When the check fails, the listener still gets onSuccess, so
     * startup finishes without the client cache.
     */
    public static void loadIfAuthPresent(final TaxiCallerActivity context, final LoadListener loadListener) {
        ApiWrapper.silentCheckAuth(context, new ApiWrapper.CheckForSuccessListener() {
            @Override
            public void onSuccess() {
                final Context appContext = context.getApplicationContext();
                // Starts another server-time request. The returned observable is not subscribed,
                // so its only effect is the offset stored by init.
                TimeUtils.initObservable(appContext);
                final SettingsProvider settingsProvider = new SettingsProvider(appContext);
                Locale currentLocale = settingsProvider.getCurrentLocale();
                // Sends the saved locale's language to the server; both outcomes are ignored.
                WebPlatformApi.setLanguage(appContext, currentLocale.getLanguage(), new WebPlatformApi.SimpleResultListener() {
                    @Override
                    public void onResult(int webPlatformErrorCode) {

                    }

                    @Override
                    public void onError() {

                    }
                });

                ClientCache.instantiateObservable(context).subscribe(new Subscriber<LoadResult>() {
                    @Override
                    public void onCompleted() {
                        // Success is reported only after the client cache completes; a failed
                        // load is reported as a connection error.
                        loadAfterClientCache(context, loadListener);
                    }

                    @Override
                    public void onError(Throwable e) {
                        if (loadListener != null) {
                            loadListener.onError(ServiceListProvider.ErrorType.ConnectionError);
                        }
                    }

                    @Override
                    public void onNext(LoadResult loadResult) {

                    }
                });
            }

            @Override
            public void onError(int webPlatformErrorCode) {
                if (loadListener != null) {
                    loadListener.onSuccess();
                }
            }
        });
    }

    /**
     * Passed to registerPushNotifications; the rest of initialization runs only when the activity
     * calls onContinue.
     */
    public interface ContinueProcess {
        void onContinue();
    }

    public static void continueInitialization(final TaxiCallerActivity context, final LoadListener loadListener, final Observable<LoadResult> serverTimeObservable) {
        context.registerPushNotifications(new ContinueProcess() {
            @Override
            public void onContinue() {
                OfficeInfoCache.instance(context).refresh();

                // The server-time subject was created in loadCurrentSystem, so this subscription
                // receives its result even if the reply arrived earlier. Failing to get server
                // time stops startup with ConnectionError.
                serverTimeObservable.subscribe(new Subscriber<LoadResult>() {
                    @Override
                    public void onCompleted() {
                        NewsProvider.instance(context).refresh();

                        loadIfAuthPresent(context, loadListener);
                    }

                    @Override
                    public void onError(Throwable e) {
                        if (loadListener != null) {
                            loadListener.onError(ServiceListProvider.ErrorType.ConnectionError);
                        }
                    }

                    @Override
                    public void onNext(LoadResult loadResult) {

                    }
                });
            }
        });
    }

    public static void loadCurrentSystem(final TaxiCallerActivity context, final LoadListener loadListener) {
        final Context appContext = context.getApplicationContext();
        // Started first so the server-time request runs alongside the customization load.
        final Observable<LoadResult> serverTimeObservable = TimeUtils.initObservable(appContext);

        final SettingsProvider settingsProvider = new SettingsProvider(appContext);

        final Observable<LoadResult> loadCustomization = Customization.load(appContext);
        final Observable<LoadResult> loadWorkers = CrewCache.instance(appContext).refreshObservable();

        loadCustomization.subscribe(new Subscriber<LoadResult>() {
            @Override
            public void onCompleted() {

                // Runs only after the customization has loaded.
                LocalDb.checkLoad(appContext);

                Customization.ServiceStatus serviceStatus = Customization.getServiceStatus();
                // The cards request is cached before the status check, so it runs even when the
                // service turns out to be disabled or the version outdated.
                CardsRequestCache.cacheRequest(PaymentGateServiceWrapper.instance().getCards());
                if (serviceStatus == Customization.ServiceStatus.OK) {
                    if (isAppVersionActual(context)) {
                        boolean isMapEnabled = Customization.isMapEnabled();
                        // Without a map, the crew cache must finish loading before continuing;
                        // with a map, it is not waited for.
                        if (!isMapEnabled) {
                            loadWorkers.subscribe(new Subscriber<LoadResult>() {
                                @Override
                                public void onCompleted() {
                                    continueInitialization(context, loadListener, serverTimeObservable);
                                }

                                @Override
                                public void onError(Throwable e) {
                                    if (loadListener != null) {
                                        loadListener.onError(ServiceListProvider.ErrorType.ConnectionError);
                                    }
                                }

                                @Override
                                public void onNext(LoadResult loadResult) {

                                }
                            });
                        } else {
                            continueInitialization(context, loadListener, serverTimeObservable);
                        }
                    } else if (loadListener != null) {
                        loadListener.onDeprecatedVersion();
                    }
                } else {
                    if (loadListener != null) {
                        loadListener.onServiceDisabled(serviceStatus);
                    }
                }
            }

            @Override
            public void onError(Throwable e) {
                if (loadListener != null) {
                    loadListener.onError(ServiceListProvider.ErrorType.ConnectionError);
                }
            }

            @Override
            public void onNext(LoadResult loadResult) {
            }
        });
    }

    /**
     * Compares the installed versionCode with the version the customization requires. For example,
     * required 120 and installed 118 gives false, which leads to onDeprecatedVersion. If the
     * package lookup fails, the app counts as current.
     */
    private static boolean isAppVersionActual(Context context) {
        boolean result = false;
        int requiredAppVersion = Customization.getRequiredAppVersion();
        int actualAppVersion;

        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            actualAppVersion = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            actualAppVersion = requiredAppVersion;
            e.printStackTrace();
        }

        if (actualAppVersion >= requiredAppVersion) {
            result = true;
        }

        return result;
    }
}
