/*
 * Registers the device for Google Cloud Messaging push and reports the token to the web platform,
 * through one shared instance per process. checkRegistration first checks Google Play Services,
 * then reuses a token stored for the current app versionCode or starts background registration.
 * Registration runs on a single-thread executor and retries IOException by re-posting through the
 * main looper. It sends the token to the backend and stores it locally only after the backend
 * accepts it. Results go to the listener most recently passed in, and arrive on the executor
 * thread, the main thread, or whatever thread WebPlatformApi calls back on.
 */
package ru.zenrenix.tmtaxicaller.wrap;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.api.WebPlatformApi;
import ru.zenrenix.tmtaxicaller.utils.StringUtils;

public class PushRegistrationProvider {
    // Код запроса для диалога восстановления Google Play Services
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    // Максимальное число попыток регистрации из-за IOError
    private static final int MAX_REGISTRATION_ATTEMPT_COUNT = 10;

    private static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

    public static interface RegistrationListener {
        enum ErrorReason {
            DeviceNotSupported,
            GoogleServiceWarning,
            IOError,
            ServerError
        }

        public void onSuccess();
        public void onError(ErrorReason errorReason);
    }

    private Context mContext;
    private RegistrationListener mListener;
    private GoogleCloudMessaging mMessaging;
    private static ExecutorService mExecutorService = null;
    private String mRegistrationId;
    private static PushRegistrationProvider mInstance = null;
    private int mRegistrationAttemptCount = 0;

    /**
     * Creates the shared instance on first call with double-checked locking. Every later call
     * keeps the same instance but swaps in the newly passed context.
     */
    public static PushRegistrationProvider instance(Context context) {
        if (mInstance == null) {
            synchronized (PushRegistrationProvider.class) {
                if (mInstance == null)
                    mInstance = new PushRegistrationProvider(context);
                else
                    mInstance.mContext = context;
            }
        }
        else
            mInstance.mContext = context;

        return mInstance;
    }

    public PushRegistrationProvider(Context context) {
        mContext = context;
    }

    /**
     * @param listener - слушатель для получения информации об успехе или ошибки при регистрации.
     */
    public void checkRegistration(Activity activity, RegistrationListener listener) {
        // Each entry point replaces the listener, so an earlier caller stops getting results once
        // a new call begins.
        mListener = listener;

        if (checkPlayServices(activity)) {
            // Null when the stored versionCode differs from the installed one, so an app update
            // forces a fresh registration.
            mRegistrationId = getRegistrationId();

            if (StringUtils.isEmpty(mRegistrationId))
                registerInBackground();
            else
                mListener.onSuccess();
        }
    }

    public void forceRegisterInBackground(RegistrationListener listener) {
        mListener = listener;
        registerInBackground();
    }

    private void registerInBackground() {
        // The executor is static and has one thread, so registration attempts from any instance
        // run one after another.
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
                    if (mMessaging == null)
                        mMessaging = GoogleCloudMessaging.getInstance(mContext);

                    mRegistrationId = mMessaging.register(SENDER_ID);
                    // The retry budget resets only after a successful register call, so a later
                    // failure starts again with ten retries.
                    mRegistrationAttemptCount = 0;

                    sendRegistrationIdToBackend();
                } catch (IOException ex) {
                    // Trace: the first attempt runs with the count at 0, and each failure raises
                    // it until it reaches 10. The eleventh consecutive failure finds 10 < 10 false
                    // and reports IOError from the executor thread.
                    if (mRegistrationAttemptCount < MAX_REGISTRATION_ATTEMPT_COUNT) {
                        mRegistrationAttemptCount++;
                        // The retry is posted to the main looper and then posted once more from
                        // the main thread before re-entering registerInBackground. That call
                        // queues a new task on the executor.
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                new Handler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        registerInBackground();
                                    }
                                });
                            }
                        });
                    }
                    else
                        mListener.onError(RegistrationListener.ErrorReason.IOError);
                }
            }
        });
    }

    /**
     * Saves the versionCode together with the token, which lets getRegistrationId reject tokens
     * from an older build.
     */
    protected void storeRegistrationId() {
        SettingsProvider settings = new SettingsProvider(mContext);
        settings.setAppVersion(getActualAppVersion());
        settings.setPushRegistrationId(mRegistrationId);
    }

    protected void sendRegistrationIdToBackend() {
        try {
            // The backend call is given four times the configured connection-check timeout, while
            // unregistering uses the plain value.
            WebPlatformApi.registerPush(
                    mContext,
                    makeRegistrationData(),
                    mContext.getResources().getInteger(R.integer.check_connection_timeout) * 4,
                    new WebPlatformApi.SimpleResultListener() {
                        @Override
                        public void onResult(int inputParamsHash) {
                            // Persisting happens only after the backend confirms, so a rejected
                            // token is registered again on the next check.
                            storeRegistrationId();
                            mListener.onSuccess();
                        }

                        @Override
                        public void onError() {
                            mListener.onError(RegistrationListener.ErrorReason.ServerError);
                        }
                    });
        } catch (JSONException e) {
            // A failure to build the JSON payload is reported as ServerError, the same as a
            // backend rejection.
            mListener.onError(RegistrationListener.ErrorReason.ServerError);
        }
    }
    /**
     * Fire-and-forget: both callbacks are empty, so the caller never learns whether the server
     * dropped the token.
     */
    public void unregsiterPush(String auth, String programKey) {
        WebPlatformApi.unregisterPush(
                mContext,
                mContext.getResources().getInteger(R.integer.check_connection_timeout),
                auth,
                programKey,
                new WebPlatformApi.SimpleResultListener() {
                    @Override
                    public void onResult(int inputParamsHash) {
                    }

                    @Override
                    public void onError() {
                    }
                });
    }

    public void clearPushRegistrationIfNeeded() {
        SettingsProvider settings = new SettingsProvider(mContext);
        String oldRegistrationId = getRegistrationId();
        String auth = settings.getAuthToken();

        // Notifies the server only when a token is still valid for this versionCode and an auth
        // token exists. Otherwise the server is not contacted.
        if (!StringUtils.isEmpty(oldRegistrationId) && !StringUtils.isEmpty(auth))
            unregsiterPush(auth, ServiceListProvider.instance().getLastProgramKey());

        // The stored token is cleared in every case, whether or not the server was told.
        settings.setPushRegistrationId("");
    }

    /**
     * The auth token from settings is sent as device_id, and the version name, not the
     * versionCode, is sent as release.
     */
    private JSONObject makeRegistrationData() throws JSONException {
        return new JSONObject()
                .put("platform", "android")
                .put("push_token", mRegistrationId)
                .put("device_id", new SettingsProvider(mContext).getAuthToken())
                .put("release", getActualAppVersionName());
    }

    private String getRegistrationId() {
        SettingsProvider settings = new SettingsProvider(mContext);
        int prevVersion = settings.getAppVersion();
        // A versionCode mismatch returns null, which callers treat like an empty token through
        // StringUtils.isEmpty.
        if (prevVersion != getActualAppVersion())
            return null;

        return settings.getPushRegistrationId();
    }

    /**
     * The app's own package name is looked up, and a lookup failure becomes an unchecked exception
     * rather than a listener error.
     */
    private int getActualAppVersion() {
        try {
            PackageInfo packageInfo = mContext.getPackageManager()
                    .getPackageInfo(mContext.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }
    private String getActualAppVersionName() {
        try {
            PackageInfo packageInfo = mContext.getPackageManager()
                    .getPackageInfo(mContext.getPackageName(), 0);
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    private boolean checkPlayServices(final Activity activity) {
        // Reset on each check, so getGoogleServicesErrorDialog returns only a dialog from the
        // latest failed check.
        mErrorDialog = null;
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(mContext);
        if (resultCode != ConnectionResult.SUCCESS) {
            // A recoverable error reports GoogleServiceWarning later on the UI thread, while an
            // unrecoverable one reports DeviceNotSupported right away. Both paths return false, so
            // no registration starts.
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mErrorDialog = GooglePlayServicesUtil.getErrorDialog(
                                resultCode,
                                activity,
                                PLAY_SERVICES_RESOLUTION_REQUEST);

                        // The dialog is assigned before the listener runs, so onError can fetch it
                        // through getGoogleServicesErrorDialog.
                        mListener.onError(RegistrationListener.ErrorReason.GoogleServiceWarning);
                    }
                });
            }
            else
                mListener.onError(RegistrationListener.ErrorReason.DeviceNotSupported);

            return false;
        }
        return true;
    }

    /**
     * Written on the UI thread by checkPlayServices and read by callers of
     * getGoogleServicesErrorDialog.
     */
    private Dialog mErrorDialog;
    /*
     * Диалоговое окно здесь не отображается: показывать его в главном потоке
     * и очищать хранящуюся переменную должен вызывающий код.
     */
    public Dialog getGoogleServicesErrorDialog() {
        return mErrorDialog;
    }
}
