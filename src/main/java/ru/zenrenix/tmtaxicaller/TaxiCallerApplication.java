/*
 * Sets up app-wide services at process start and keeps the app's language in step with stored
 * settings. onCreate stores a static context, starts the payment, crash and optional analytics
 * services, then applies the stored locale. onConfigurationChanged reapplies that locale over
 * system changes and broadcasts Language.changed, and setCurrentLocale applies, persists and
 * reports a new choice to the web platform.
 */
package ru.zenrenix.tmtaxicaller;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.support.multidex.MultiDexApplication;

import com.crittercism.app.Crittercism;
import com.yandex.metrica.YandexMetrica;

import java.util.Locale;

import ru.zenrenix.tmtaxicaller.api.WebPlatformApi;
import ru.zenrenix.tmtaxicaller.api.payment.PaymentGateServiceWrapper;
import ru.zenrenix.tmtaxicaller.domain.Order;
import ru.zenrenix.tmtaxicaller.domain.payment.OrderPaymentsCache;
import ru.zenrenix.tmtaxicaller.wrap.SettingsProvider;

public class TaxiCallerApplication extends MultiDexApplication
{
	public Order 						mCurrentOrder;

	/**
	 * Set in onCreate, so getContext returns null before then.
	 */
	private static volatile Context		mContext;

	private Locale						mCurrentLocale = null, mSystemLocale = null;
	private boolean						mIsCurrentLanguageFromSystem;
	
	@Override
	public void onCreate()
	{
		super.onCreate();

		mContext = this;

		PaymentGateServiceWrapper.initEagerly();

		Crittercism.initialize(getApplicationContext(), "YOUR_CRITTERCISM_APP_ID");


		SettingsProvider settings = new SettingsProvider(this);
		if (settings.getUseYandexMetrica())
		{
			boolean hasError = false;
			try
			{
				YandexMetrica.activate(getApplicationContext(), settings.getYandexMetricaKey());
			}
			catch (IllegalArgumentException ex)
			{
				hasError = true;
			}
			// Auto-tracking is enabled only if activation did not reject the key with
			// IllegalArgumentException.
			if (!hasError)
			{
				YandexMetrica.enableActivityAutoTracking(this);
			}
		}

		// The system locale is captured before updateLocale replaces the default, so it stays
		// available through getSystemLocale.
		mSystemLocale = Locale.getDefault();
		mCurrentLocale = settings.getCurrentLocale();
		mIsCurrentLanguageFromSystem = settings.getIsCurrentLanguageFromSystem();

		updateLocale();

		OrderPaymentsCache.init(this);
	}
	
	public static Context getContext()
	{
		return mContext;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);

		// A config change carries the system locale, which is recorded and then overridden by the
		// stored choice when one exists.
		mSystemLocale = newConfig.locale;
		SettingsProvider settings = new SettingsProvider(this);
		mCurrentLocale = settings.getCurrentLocale();
		if (mCurrentLocale != null)
		{
			newConfig.locale = mCurrentLocale;
			Locale.setDefault(mCurrentLocale);
			getBaseContext().getResources().updateConfiguration(newConfig, getBaseContext().getResources().getDisplayMetrics());

			sendBroadcast(new Intent("Language.changed"));
		}
	}

	public Locale getCurrentLocale()
	{
		return mCurrentLocale;
	}

	public void setCurrentLocale(Locale currentLocale, boolean isCurrentLanguageFromSystem)
	{
		mCurrentLocale = currentLocale;
		mIsCurrentLanguageFromSystem= isCurrentLanguageFromSystem;

		updateLocale();

		SettingsProvider settings = new SettingsProvider(this);
		settings.setCurrentLocale(mCurrentLocale);
		settings.setIsCurrentLanguageFromSystem(mIsCurrentLanguageFromSystem);

		// The server's result is ignored. currentLocale must be non-null here, since its language
		// code is sent.
		WebPlatformApi.setLanguage(this, mCurrentLocale.getLanguage(), new WebPlatformApi.SimpleResultListener()
		{
			@Override
			public void onResult(int statusCode)
			{
		
			}

			@Override
			public void onError()
			{

			}
		});
	}

	private void updateLocale()
	{
		Configuration config = new Configuration(getBaseContext().getResources().getConfiguration());
		config.locale = mCurrentLocale;
		// Setting the JVM default as well as the resource configuration makes locale-dependent
		// formatting follow the chosen language too.
		Locale.setDefault(mCurrentLocale);
		getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
	}

	public Locale getSystemLocale()
	{
		return mSystemLocale;
	}

	public boolean isCurrentLanguageFromSystem()
	{
		return mIsCurrentLanguageFromSystem;
	}
}
