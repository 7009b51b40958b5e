package ru.zenrenix.tmtaxicaller.wrap;

import android.content.Context;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.utils.StringUtils;

public class PlatformProvider {
	
	/**
	 * An injected address in settings overrides service_address from resources; empty or null
	 * means use the resource.
	 */
	public static String getPlatformAddress(Context context) {
		
		SettingsProvider settingsProvider = new SettingsProvider(context);
		
		//Сначала проверяем, не назначен ли для нашего приложения другой адрес платформы
		String address = settingsProvider.getInjectedPlatformAddress();
		
		//Если не назначен, то используем стандартный адрес, вшитый в ресурсы приложения
		if (StringUtils.isEmpty(address)) {
		
			address = context.getString( R.string.service_address );			
		}
		return address;		
	}
}
