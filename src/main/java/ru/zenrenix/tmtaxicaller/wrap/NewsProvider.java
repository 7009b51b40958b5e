/*
 * Process-wide holder of the news list and its version, first filled from settings and then
 * updated from the API by refresh. get either hands over the list at once or stores a single
 * listener, which refresh notifies on the UI thread. The lock on the provider ties these two paths
 * together.
 */
package ru.zenrenix.tmtaxicaller.wrap;

import android.app.Activity;
import android.content.Context;

import java.util.List;

import ru.zenrenix.tmtaxicaller.api.ApiWrapper;

//Новости и их версия хранятся в настройках, список новостей - в виде JSON

public class NewsProvider
{
	/**
	 * Volatile because refresh writes these fields on the API callback thread while get and
	 * saveData read them outside the lock.
	 */
	private volatile List<ApiWrapper.News> mNewsList;
	private volatile int mNewsVersion;
	private volatile boolean mLoaded = false;
	
	private volatile NewsListener mExternalListener;
	private Context mContext;

	private SettingsProvider mSettingsProvider;
	
	private NewsProvider(Context context)
	{
		mContext = context;
		mSettingsProvider = new SettingsProvider( context );
		load();
	}
	
	private static volatile NewsProvider mInstance = null;
	/**
	 * The first caller's context is kept for the life of the process, and contexts passed later
	 * are ignored; refresh later casts it to Activity.
	 */
	public static NewsProvider instance(Context context)
	{
		if (mInstance == null)
		{
			synchronized(NewsProvider.class)
			{
				if (mInstance == null)
				{
					mInstance = new NewsProvider(context);
				}
			}
		}
		return mInstance;
	}

	
	public void refresh()
	{
		ApiWrapper.getNews(mContext, new ApiWrapper.NewsListener()
		{
			@Override
			public boolean onVersion(int actualVersion)
			{
				// Returns true when the cached version is already at least the server's, e.g.
				// cached 4 against actual 4 gives true.
				return mNewsVersion >= actualVersion;					
			}
			
			@Override
			public void onNews(int actualVersion, List<ApiWrapper.News> allNews)
			{
				NewsListener externalListener = null;
				// Locks the provider, as get() does, so a listener stored there is seen here.
				synchronized (NewsProvider.this)
				{
					externalListener = mExternalListener;
					
					mNewsVersion = actualVersion;
					mNewsList = allNews;
					mLoaded = true;
				}
				// The listener is notified outside the lock, on the UI thread, and only when get
				// stored one before loading finished.
				if (externalListener != null)
				{
					final NewsListener externalListener1 = externalListener;
					((Activity)mContext).runOnUiThread(new Runnable()
					{
						public void run()
						{
							externalListener1.onNews(mNewsList);
						}
					});
				}
				// Writes the new version and list back to settings so the next start begins with
				// them.
				saveData();
			}

		});
	}	
	
	protected void saveData()
	{
		mSettingsProvider.setNewsVersion( mNewsVersion );
	    mSettingsProvider.setNews( ApiWrapper.convertNewsToJson(mNewsList) );
	}
	
	private void load()
	{
		mNewsList = ApiWrapper.convertNewsFromJson( mSettingsProvider.getNews() );
		mNewsVersion = mSettingsProvider.getNewsVersion();
		// A stored version above -1 counts as cached news being present.
		mLoaded = mNewsVersion > -1;
	}	
	
	public boolean get(NewsListener newsListener)
	{
		boolean result;
		synchronized (this)
		{
			// The check and the storing of the listener share the lock, so a refresh finishing in
			// between cannot leave the listener unnotified.
			result = mLoaded;
			if (!result)
			{
				mExternalListener = newsListener;
			}
		}
		if ( result )
		{
			newsListener.onNews(mNewsList);
		}
		return result;
	}
	
	public interface NewsListener
	{
		void onNews(List<ApiWrapper.News> newsList);
	}	
}
