/*
 * Polls the server for one order every ten seconds on a Handler and reports each round to one
 * listener. startCheck must run first, because it stores the context, order id and listener that
 * every round reads. restartCheck drops queued rounds and posts a fresh one, while stopCheck only
 * raises a flag. A network or auth failure raises one notification until a success cancels it, and
 * any other error shows an error screen and ends polling.
 */
package ru.zenrenix.tmtaxicaller;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import org.json.JSONObject;

import ru.zenrenix.tmtaxicaller.api.ApiConst;
import ru.zenrenix.tmtaxicaller.api.ApiWrapper;
import ru.zenrenix.tmtaxicaller.api.payment.PaymentGateServiceWrapper;
import ru.zenrenix.tmtaxicaller.domain.Order;
import ru.zenrenix.tmtaxicaller.domain.OrderList;
import ru.zenrenix.tmtaxicaller.domain.OrderState;
import ru.zenrenix.tmtaxicaller.gui.forms.ErrorActivity;
import ru.zenrenix.tmtaxicaller.wrap.ClientCache;
import ru.zenrenix.tmtaxicaller.wrap.Customization;
import ru.zenrenix.tmtaxicaller.wrap.MessageProvider;
import ru.zenrenix.tmtaxicaller.wrap.SettingsProvider;
import ru.zenrenix.tmtaxicaller.wrap.notification.NotificationProvider;

import rx.functions.Func1;

public class OrderInfoService
{
	public interface ChangeOrderListener
	{
		public void onResult();
	}
	
	/**
	 * Delay between rounds in milliseconds: 10 * 1000 = 10 seconds.
	 */
	private final static int CHECK_PERIOD = 10 * 1000;

	/**
	 * Volatile, so a stop from another thread is seen by the next round. Rounds already queued
	 * still run, but they return at once.
	 */
	private volatile boolean mForceStop = false;
	
	private ChangeOrderListener mOrderListener;
	
	private Handler mHandler;
	private String mOrderId;
	private Context mContext;

	private int mLastNotificationId = 0;

	public void startCheck(Context context, String orderId, ChangeOrderListener orderListener)
	{
		mOrderId = orderId;
		// new Handler() binds to the calling thread's Looper, so rounds run on the thread that
		// called startCheck.
		mHandler = new Handler();
		mOrderListener = orderListener;
		mContext = context;
		
		restartCheck();
	}

	public void restartCheck()
	{
		mForceStop = false;
		
		if (mHandler == null)
		{
			mHandler = new Handler();
		}

		// Clearing every queued callback first keeps a single polling chain alive, even when
		// restartCheck is called repeatedly.
		mHandler.removeCallbacksAndMessages(null);
		mHandler.post(new CheckThread());
	}

	public void stopCheck()
	{
		mForceStop = true;
	}

	private class CheckThread implements Runnable
	{
		private volatile OrderState mLastOrderState = null;
		private volatile Order mOrder = null;

		private volatile boolean mNetworkError = false;
		private volatile boolean mAuthError = false;
		private volatile boolean mFatalError = false;
		
		public void run()
		{
			if (mForceStop)
				return;
			
			loadOrderInfo();
			
			if (!mFatalError && !mForceStop)
			{
				// A null state means no order has been read yet, so polling goes on. Only the
				// codes finished and aborted end it.
				if ( mLastOrderState == null ||
					 (!mLastOrderState.getCode().equals("finished") && !mLastOrderState.getCode().equals("aborted")) )
				{
					mHandler.postDelayed(this, CHECK_PERIOD);
				}
			}
		}

		private void continueLoading()
		{
			SettingsProvider settings = new SettingsProvider(mContext);

			if ((mOrder.getState().getCode().equals("finished")
					|| mOrder.getState().getCode().equals("calc_completed"))
					&& !settings.isCurrentPaymentInCash())
			{
				// toBlocking() holds the current thread until the first value arrives. An error
				// maps to null, which leaves the order's commission unchanged.
				String commission = PaymentGateServiceWrapper.instance().getCommissionForCard(
						settings.getCurrentPaymentSystem(), mOrder)
						.onErrorReturn(new Func1<Throwable, String>() {
							@Override
							public String call(Throwable throwable) {
								return null;
							}
						}).toBlocking().first();

				if(commission != null) {
					mOrder.setCommission(commission);
				}
			}

			OrderList.put(mOrder);
			sendInfo();
		}

		protected void loadOrderInfo()
		{
			ApiWrapper.getOrder(mContext, mOrderId, false, new ApiWrapper.GetOrderListener()
			{
				@Override
				public void onResult(Order order)
				{
					NotificationManager notificationManager =
						      (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

					// A success clears any network or auth notification shown earlier, so the next
					// failure can notify again.
					if (mLastNotificationId != 0)
					{
						notificationManager.cancel(mLastNotificationId);
						mLastNotificationId = 0;
					}

					mOrder = order;
					mLastOrderState = order.getState();
					mNetworkError = false;
					mAuthError = false;
					mOrder.setHasAuthError(false);

					// With the referral system on, a finished order waits for ClientCache to load
					// before it is stored and reported.
					if (Customization.useReferralSystem() && mOrder.getState().getCode().equals("finished"))
					{
						ClientCache.instantiate(mContext, new ClientCache.ClientInstantiationCompleteListener()
						{

							@Override
							public void onComplete()
							{
								continueLoading();
							}
						});
					}
					else
					{
						continueLoading();
					}
				}

				@Override
				public boolean onError(int errorCode, JSONObject errorFullInfo)
				{
					switch(errorCode)
					{
					// network error
					case ApiConst.NETWORK_ERROR:
						// The flag limits this to one notification per run of failures, and
						// onResult resets it.
						if (!mNetworkError)
						{
							String msg = mContext.getString(R.string.errorNetworkNotification);
							sendNotification("orderState",  msg);
							mNetworkError = true;
						}
						
						return true;
						
					// authentication errors
					case ApiConst.AUTH_ERROR:
					case ApiConst.INVALID_PHONE_NUMBER:
					case ApiConst.INVALID_AUTH_CODE:
					case ApiConst.TOO_OLD_AUTH_CODE:
						if (!mAuthError)
						{
							String msg = mContext.getString(R.string.errorAuthNotification);
							sendNotification("needAuth",  msg);
							
							mAuthError = true;
							
							// mOrder stays null until a first result arrives, so the auth mark
							// goes only on an order already held.
							if (mOrder != null)
								mOrder.setHasAuthError(true);
						}

						return true;
					}
					
					// Any other code shows the error screen once, and the flag also stops run from
					// rescheduling.
					if (!mFatalError)
					{
						ErrorActivity.ShowError(mContext, MessageProvider.getErrorText(mContext, errorCode, errorFullInfo));
					}
					
					mFatalError = true;						

					return true;
				}
			});

			// The listener is called after every request as well, so it also hears of rounds that
			// failed.
			sendInfo();
		}

		protected void sendInfo()
		{
			sendInfoToOrderInfoActivity();
		}

		private void sendInfoToOrderInfoActivity()
		{
			mOrderListener.onResult();
		}

		private void sendNotification(String type, String text)
		{
			Bundle data = new Bundle();
			data.putString("type", type);
			data.putString("msg", text);
			data.putString("order_id", mOrderId);
			mLastNotificationId = NotificationProvider.sendNotification(mContext, data);
		}
	}
}
