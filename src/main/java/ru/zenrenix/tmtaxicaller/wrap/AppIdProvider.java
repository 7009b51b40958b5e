/*
 * Returns a per-install identifier: the stored value is reused, and only when it is empty is a
 * random UUID generated and saved, so later calls return that same string.
 */
package ru.zenrenix.tmtaxicaller.wrap;

import android.content.Context;

import java.util.UUID;

import ru.zenrenix.tmtaxicaller.utils.StringUtils;

/**
 * Класс управляет идентификатором приложения
 */
public class AppIdProvider {
    private static String generateAppId() {
        return UUID.randomUUID().toString();
    }

    public static String getAppId(Context context) {
        SettingsProvider settings = new SettingsProvider(context);

        String appId = settings.getAppId();

        if (StringUtils.isEmpty(appId)) {
            appId = generateAppId();
            settings.setAppId(appId);
        }

        return appId;
    }
}
