/*
 * Keeps the offset between the server clock and the device clock and converts dates between them,
 * plus a timestamp that decides when cached service data is reloaded. init requests server time
 * through ApiWrapper and stores server time minus local time. Until a request succeeds the offset
 * is 0, so both conversions return the same instant. initObservable wraps init in an AsyncSubject
 * for Rx callers, and checkCacheRefreshByTime reloads the service data when at least an hour has
 * passed.
 */
package ru.zenrenix.tmtaxicaller.utils;

import android.content.Context;
import android.text.format.DateUtils;

import java.util.Date;

import ru.zenrenix.tmtaxicaller.api.ApiWrapper;
import ru.zenrenix.tmtaxicaller.gui.forms.TaxiCallerActivity;
import ru.zenrenix.tmtaxicaller.wrap.ServiceListProvider;

import rx.Observable;
import rx.subjects.AsyncSubject;

public class TimeUtils {

    /**
     * Milliseconds to add to device time to get server time. It is volatile so a value written in
     * the callback is visible to readers on other threads.
     */
    private static volatile long mTimeDifference = 0;
    /**
     * Set at class load, so the first hourly refresh comes an hour after that.
     */
    public static volatile Date mLastCacheRefreshTime = new Date();

    public static void init(Context context, ServerTimeRequestCallback callback) {
        ApiWrapper.getServerTime(context, new ApiWrapper.ServerTimeListener() {
            @Override
            public void onResult(Date serverTime) {
                Date localTime = new Date();
                // Example: server 12:00:05 and device 12:00:00 give +5000 ms. Local time is read
                // when the reply arrives, so the request latency goes into the offset.
                mTimeDifference = serverTime.getTime() - localTime.getTime();

                if (callback != null) {
                    callback.onSuccess();
                }
            }

            @Override
            public void onError(int webPlatformErrorCode) {
                if (callback != null) {
                    callback.onError();
                }
            }
        });
    }

    public static void init(Context context) {
        init(context, null);
    }

    public static Observable<ToolsLoader.LoadResult> initObservable(Context context) {
        // An AsyncSubject emits only its final value, and only on completion, to every subscriber,
        // including ones that subscribe after the reply has arrived.
        final AsyncSubject<ToolsLoader.LoadResult> subject = AsyncSubject.create();

        init(context, new ServerTimeRequestCallback() {
            @Override
            public void onSuccess() {
                subject.onNext(new ToolsLoader.LoadResult());
                subject.onCompleted();
            }

            @Override
            public void onError() {
                subject.onError(new Exception("couldn't load server time"));
            }
        });

        return subject;
    }

    /**
     * Inverse of convertServerTimeToLocal.
     */
    public static Date convertLocalTimeToServer(Date localTime) {
        return new Date(localTime.getTime() + mTimeDifference);
    }

    public static Date convertServerTimeToLocal(Date serverTime) {
        return new Date(serverTime.getTime() - mTimeDifference);
    }

    public static void checkCacheRefreshByTime(TaxiCallerActivity context) {
        if (needRefresh()) {
            ServiceListProvider.initializeTaxiService(context);
            ToolsLoader.loadCurrentSystem(context, null);

            // Reset right after the reloads are started, not after they finish.
            mLastCacheRefreshTime = new Date();
        }
    }

    /**
     * Проверяет, прошло ли с момента обновления кэша достаточно времени, чтобы провести его повторно.
     *
     * @return True, если с момента обновления прошло не менее часа, иначе False.
     */
    public static boolean needRefresh() {
        boolean result = false;
        Date currentDate = new Date();
        // Integer division by an hour: 59 minutes gives 0 (false) and 61 minutes gives 1 (true).
        long delta = (currentDate.getTime() - mLastCacheRefreshTime.getTime()) / DateUtils.HOUR_IN_MILLIS;
        if (delta >= 1) {
            result = true;
        }

        return result;
    }

    public static long getTimeDifference() {
        // Only the magnitude is returned, so callers cannot tell whether the device runs ahead of
        // or behind the server.
        return Math.abs(mTimeDifference);
    }

    public interface ServerTimeRequestCallback {
        void onSuccess();

        void onError();
    }
}
