/*
 * Fetches the user's existing orders from the API and keeps the outcome for whoever asks. State is
 * three-way: mSuccessfull is null while a load is pending, and true or false once it finishes.
 * getResult either reports the finished outcome at once or stores a FinishLoad listener, which the
 * API callback then calls while holding the same lock. load must run before getResult can ever
 * report an outcome.
 */
package ru.zenrenix.tmtaxicaller.wrap;

import android.content.Context;

import ru.zenrenix.tmtaxicaller.api.ApiConst;
import ru.zenrenix.tmtaxicaller.api.ApiWrapper;
import ru.zenrenix.tmtaxicaller.domain.Order;
import ru.zenrenix.tmtaxicaller.domain.OrderList;

public class OrdersLoader
{
	private Order[] mOrders = null;
	private Context mContext;
	/**
	 * null means pending or never loaded, true means orders arrived, false means the request
	 * failed with mLastErrorCode.
	 */
	private Boolean mSuccessfull = null;
	private boolean mIsNetworkError;
	private int mLastErrorCode;
	
	private FinishLoad mFinishLoad;
	
	//instance + private---------------------
	private static OrdersLoader mInstance = null;
	/**
	 * The first caller's context is kept for the life of the process and is used for every API
	 * call.
	 */
	public static OrdersLoader instance(Context context)
	{
		if (mInstance == null)
		{
			synchronized(OrdersLoader.class)
			{
				if (mInstance == null)
				{
					mInstance = new OrdersLoader(context);
				}
			}
		}
		return mInstance;
	}

	private OrdersLoader(Context context)
	{
		mContext = context;
	}
	//---------------------------------------
	
	public Order[] getOrders()
	{
		return mOrders;
	}
	
	public boolean isSuccessfull()
	{
		return mSuccessfull;
	}
	
	public boolean isNetworkError()
	{
		return mIsNetworkError;
	}
	
	/**
	 * Returns true when a finished outcome was delivered synchronously, and false when the
	 * listener was stored instead, replacing any earlier one.
	 */
	public boolean getResult(FinishLoad finishLoad)
	{
		synchronized(this)
		{
		boolean result;
		if (mSuccessfull != null)
		{
			if (mSuccessfull)
			{
				finishLoad.onSuccessfull();
			} 
			else
				finishLoad.onError(mLastErrorCode);				
			result = true;
		}
		else
		{
			mFinishLoad = finishLoad;
			result = false;
		}
		return result;
		}
	}
	
	public void load() 
	{	
		// Resetting the state before the request makes any getResult call made while the request
		// is in flight wait for the callback.
		OrderList.clear();
		mOrders = null;
		mSuccessfull = null;
		ApiWrapper.getExistingOrders(mContext, new ApiWrapper.GetOrderListListener() 
		{			
			@Override
			public void onResult(Order[] orders) 
			{
				// Locks the loader, as getResult does, so a listener stored there is seen here.
				synchronized(OrdersLoader.this)
				{					
					mIsNetworkError = false;
					mOrders = orders;
					mSuccessfull = true;
					
					// The stored listener is not cleared afterwards, so it also hears the outcome
					// of later load calls unless getResult replaces it.
					if (mFinishLoad != null){
						mFinishLoad.onSuccessfull();
					}
				}
			}
			
			@Override
			public void onError(int code) 
			{				
				synchronized (OrdersLoader.this){					
					//-1 - ошибка сети
					mIsNetworkError = code == ApiConst.NETWORK_ERROR;
					mOrders = null;
					mSuccessfull = false;
					mLastErrorCode = code;
					
					if (mFinishLoad != null){
						mFinishLoad.onError(code);
					}
				}
			}
		});		
	}
	
	public static interface FinishLoad
	{
		void onSuccessfull();
		void onError(int errorCode);
	}
}
