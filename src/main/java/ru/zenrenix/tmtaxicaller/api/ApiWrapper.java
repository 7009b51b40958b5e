/*
 * Static bridge between the app's screens and ApiCaller. Each public call reads the auth token
 * from SettingsProvider, turns domain objects such as Order into a JSON request body and passes
 * ApiCaller a ResultListener. On the callback it turns the JSON reply back into domain objects or
 * listener calls, and most non-zero codes are shown through MessageProvider. Authentication runs
 * through startAuth, which throttles SMS requests using a time kept both in the static
 * mLastSmsRequestTime and in settings, and then through finishAuth or fastAuth, which store the
 * token that order, crew and client calls send. Crew groups, requirements, office info and options
 * replies are cached in settings per program key and reused only while their embedded timestamp
 * matches the stored one, while the geocoding half parses Yandex, Yandex Sprav, 2GIS and TM
 * replies into suggestion lists.
 */
package ru.zenrenix.tmtaxicaller.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.db.DbAndTMAddresses.AddressItem;
import ru.zenrenix.tmtaxicaller.db.DbAndTMAddresses.AddressType;
import ru.zenrenix.tmtaxicaller.db.DbAndTMAddresses.House;
import ru.zenrenix.tmtaxicaller.db.DbAndTMAddresses.POI;
import ru.zenrenix.tmtaxicaller.db.DbAndTMAddresses.Street;
import ru.zenrenix.tmtaxicaller.domain.Address;
import ru.zenrenix.tmtaxicaller.domain.CrewInfo;
import ru.zenrenix.tmtaxicaller.domain.EmptyGeoInfo;
import ru.zenrenix.tmtaxicaller.domain.FromAddress;
import ru.zenrenix.tmtaxicaller.domain.Order;
import ru.zenrenix.tmtaxicaller.domain.OrderStatistics;
import ru.zenrenix.tmtaxicaller.domain.OrderStatistics.TaxDetailsInfo;
import ru.zenrenix.tmtaxicaller.domain.OrderedCrewInfo;
import ru.zenrenix.tmtaxicaller.domain.StopAddress;
import ru.zenrenix.tmtaxicaller.domain.StopOver;
import ru.zenrenix.tmtaxicaller.domain.SuggestItem;
import ru.zenrenix.tmtaxicaller.gui.forms.EditProfileActivity;
import ru.zenrenix.tmtaxicaller.utils.ActivityUtils;
import ru.zenrenix.tmtaxicaller.utils.GeoUtils;
import ru.zenrenix.tmtaxicaller.utils.GeoUtils.CommonGeoPoint;
import ru.zenrenix.tmtaxicaller.utils.GeoUtils.GeocoderType;
import ru.zenrenix.tmtaxicaller.utils.InputTokenizer;
import ru.zenrenix.tmtaxicaller.utils.JsonUtils;
import ru.zenrenix.tmtaxicaller.utils.StringUtils;
import ru.zenrenix.tmtaxicaller.utils.TimeUtils;
import ru.zenrenix.tmtaxicaller.wrap.ClientCache;
import ru.zenrenix.tmtaxicaller.wrap.ClientProvider;
import ru.zenrenix.tmtaxicaller.wrap.ClientProvider.ClientInfo;
import ru.zenrenix.tmtaxicaller.wrap.ClientProvider.ClientInfo.Bonus;
import ru.zenrenix.tmtaxicaller.wrap.ClientProvider.ClientInfo.Cashless;
import ru.zenrenix.tmtaxicaller.wrap.Customization;
import ru.zenrenix.tmtaxicaller.wrap.HistoryProvider;
import ru.zenrenix.tmtaxicaller.wrap.MessageProvider;
import ru.zenrenix.tmtaxicaller.wrap.PushRegistrationProvider;
import ru.zenrenix.tmtaxicaller.wrap.ServiceListProvider;
import ru.zenrenix.tmtaxicaller.wrap.SettingsProvider;
import ru.zenrenix.tmtaxicaller.wrap.YandexMetricaWrapper;

/**
 * Holds no instance state. Every method is static and works through callbacks, so results arrive
 * later on the listener passed in rather than as return values, except for the local checks and
 * the JSON converters.
 */
public class ApiWrapper {

	/**
	 * Compared against whole elapsed seconds in checkRequestSmsTime and getRequestSmsTimeString,
	 * so a request 179.9 seconds after the last one still counts as 179 and is refused.
	 */
	private static final long MIN_SMS_REQUEST_INTERVAL_IN_SECONDS = 180;//3 min /** время между запросами отправки СМС*/
	private static final long SECONDS_PER_MINUTE = 60;
	/**
	 * In-memory copy of the last SMS request time shared by all callers. A null value makes the
	 * checks load it from settings first, and only if settings also have none is the request
	 * allowed. startAuth writes the new time both here and to settings, so a check that starts
	 * with an empty field after a restart of the process can reload it.
	 */
	private static Date mLastSmsRequestTime = null;
	/**
	 * One shared list handed to address listeners for "not found" and error replies. Every such
	 * callback receives this same object, so a listener that added items to it would change what
	 * later callers get.
	 */
	private static final List<AddressItem> emptyList = new ArrayList<>();

	/**
	 * Takes an Activity because a failed check opens the code request screen for a result. With no
	 * stored token the profile screen opens in login mode without any network call. With a token
	 * the server check runs, and on success nothing further happens.
	 */
	public static void checkAuth(final Activity context) {
		SettingsProvider settingsProvider = new SettingsProvider(context);
		String authToken = settingsProvider.getAuthToken();
		String phone = settingsProvider.getPhoneNumber();
		// Compares with an empty string, so this branch is taken only when the settings return
		// exactly "", not for a blank token made of spaces.
		if (authToken.equals("")) {
			requestAuthInfo(context);
		} else {
			ApiCaller.ResultListener listener = new ApiCaller.ResultListener() {
				@Override
				public void onResult(int code, JSONObject result) {
					if (code != 0) {
						// The error is shown before the profile screen opens, so the message and
						// the code request screen appear together.
						MessageProvider.showError(context, code, result);
						requestAuthCode(context);
					}
				}
			};

			ApiCaller.checkAuth(context, StringUtils.cleanPhoneNumber(phone), authToken, listener);
		}
	}

	/**
	 * Variant of checkAuth that opens no screens and reports only through the listener. With
	 * neither token nor phone there is nothing to verify, so it succeeds at once. A phone without
	 * a token, or a token the server rejects, falls back to fastAuth, which tries to obtain a new
	 * token from the stored phone and name.
	 */
	public static void silentCheckAuth(final Context context, final CheckForSuccessListener listener) {
		SettingsProvider settingsProvider = new SettingsProvider(context);
		String authToken = settingsProvider.getAuthToken();
		String phone = settingsProvider.getPhoneNumber();

		if (StringUtils.isEmpty(authToken)) {
			if (StringUtils.isEmpty(phone))
				listener.onSuccess();
			else
				callFastAuthForSilentCheck(context, listener);
		} else {
			ApiCaller.ResultListener resultListener = new ApiCaller.ResultListener() {
				@Override
				public void onResult(int code, JSONObject result) {
					if (code != 0) {
						callFastAuthForSilentCheck(context, listener);
					} else {
						// A confirmed token marks cached client info as stale so the next client
						// info request reloads it for this account.
						ClientProvider.instance().setNeedRefresh(true);
						listener.onSuccess();
					}
				}
			};

			ApiCaller.checkAuth(context, StringUtils.cleanPhoneNumber(phone), authToken, resultListener);
		}
	}

	/**
	 * Adapts the three-method FinishAuthListener used by fastAuth to the two-method
	 * CheckForSuccessListener. A new token also marks client info for refresh, and the pre-update
	 * hook is left empty because nothing here depends on the old token.
	 */
	private static void callFastAuthForSilentCheck(final Context context, final CheckForSuccessListener listener) {
		fastAuth(context, new FinishAuthListener() {
			@Override
			public void onSuccess() {
				ClientProvider.instance().setNeedRefresh(true);
				listener.onSuccess();
			}

			@Override
			public boolean onError(int code) {
				// fastAuth ignores the boolean this returns, so returning true has no effect on
				// whether an error message is shown.
				listener.onError(code);
				return true;
			}

			@Override
			public void onBeforeUpdateToken() { /* do nothing*/ }
		});
	}

	/**
	 * Opens the profile screen with the do_login flag through plain startActivity, so no result
	 * comes back to the caller and any Context will do.
	 */
	private static void requestAuthInfo(Context context) {
		Intent intent = new Intent(context, EditProfileActivity.class);
		intent.putExtra("do_login", true);
		context.startActivity(intent);
	}

	/**
	 * Opens the profile screen with the do_auth_request flag. It needs an Activity rather than a
	 * Context because startActivityForResult exists only there.
	 */
	public static void requestAuthCode(Activity context) {
		Intent intent = new Intent(context, EditProfileActivity.class);
		intent.putExtra("do_auth_request", true);
        // The request code lets the activity recognise this result in onActivityResult.
        context.startActivityForResult(intent, ActivityUtils.AUTH_REQUEST);
	}

	/**
	 * Serves crew groups from the cached reply for the current program key when its timestamp
	 * still matches the stored crew groups timestamp, and otherwise fetches them. Both paths end
	 * in onCrewDataResult with the "crew_groups" key, so the listener cannot tell a cached answer
	 * from a fresh one.
	 */
	public static void getCrewGroups(final Context context, final GetCrewDataListener getCrewGroupsListener) {
		SettingsProvider settingsProvider = new SettingsProvider(context);
		JSONObject jsonObject = settingsProvider.getCrewGroupsJson(ServiceListProvider.instance().getLastProgramKey());
		if (!checkTimestamp(jsonObject, settingsProvider.getCrewGroupsTimestamp())) {
			ApiCaller.getCrewGroups(context, getCrewDataListener(context, "crew_groups", getCrewGroupsListener));
		} else {
			// The cached object is the whole earlier reply, so its own "code" field is replayed.
			// optInt gives 0 when the field is missing, which is treated as success.
			int code = jsonObject.optInt("code");
			onCrewDataResult(context, code, jsonObject, "crew_groups", getCrewGroupsListener);
		}

	}

	/**
	 * Same cache-or-fetch flow as getCrewGroups, but for crew requirements, which the reply lists
	 * under the "crew_props" key and which are stored in the requirements slot of the settings.
	 */
	public static void getCrewServices(final Context context, final GetCrewDataListener getCrewServicesListener) {
		SettingsProvider settingsProvider = new SettingsProvider(context);
		JSONObject jsonObject = settingsProvider.getRequirementsJson(ServiceListProvider.instance().getLastProgramKey());
		if (!checkTimestamp(jsonObject, settingsProvider.getRequirementsTimestamp())) {
			ApiCaller.getCrewServices(context, getCrewDataListener(context, "crew_props", getCrewServicesListener));
		} else {
			int code = jsonObject.optInt("code");
			onCrewDataResult(context, code, jsonObject, "crew_props", getCrewServicesListener);
		}
	}

	/**
	 * dataAttribute does two jobs: it selects the settings slot to store the reply in and names
	 * the array read from "data". Only the exact string "crew_props" goes to the requirements
	 * slot; any other value is stored as crew groups.
	 */
	private static ApiCaller.ResultListener getCrewDataListener(final Context context,
																final String dataAttribute,
																final GetCrewDataListener getCrewDataListener) {
		return new ApiCaller.ResultListener() {
			@Override
			public void onResult(int code, JSONObject result) {
				SettingsProvider settingsProvider = new SettingsProvider(context);
				// The raw reply is stored before its code is looked at, so error replies are
				// written to the cache too. Whether they are reused later depends on
				// checkTimestamp finding a matching "timestamp" in them.
				if ("crew_props".equals(dataAttribute))
					settingsProvider.setRequirementsJson(result, ServiceListProvider.instance().getLastProgramKey());
				else
					settingsProvider.setCrewGroupsJson(result, ServiceListProvider.instance().getLastProgramKey());
				onCrewDataResult(context, code, result, dataAttribute, getCrewDataListener);
			}
		};
	}

	/**
	 * For code 0 the listener gets the array at data.<dataAttribute>, for example
	 * data.crew_groups. If that path is missing, the exception is only printed and neither
	 * onResult nor onError is called. For other codes the listener's onError runs before the error
	 * message is shown.
	 */
	private static void onCrewDataResult(Context context, int code, JSONObject result, String dataAttribute, GetCrewDataListener getCrewDataListener) {
		if (code == 0) {
			try {
				getCrewDataListener.onResult(result.getJSONObject("data").getJSONArray(dataAttribute));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			getCrewDataListener.onError(code);
			MessageProvider.showError(context, code, result);
		}
	}

    /**
     * Callback for getCrewGroups and getCrewServices. onResult receives the raw JSON array, and
     * onError receives the API code, which is never 0.
     */
    public interface GetCrewDataListener {
		void onResult(JSONArray data);
		void onError(int code);
	}

	/**
	 * When the referral system is on and an invite promo code is stored, the promo code check
	 * service is started with that code. The order and the listener are not passed on in that
	 * branch, so this call does not itself create the order there. Otherwise the order is created
	 * at once with no code.
	 */
	public static void createNewOrder(final Context context, final Order order, final CreateOrderListener createOrderListener) {
		SettingsProvider settingsProvider = new SettingsProvider(context);
		String code = settingsProvider.getInvitePromoCode();
		if (Customization.useReferralSystem() && !StringUtils.isEmpty(settingsProvider.getInvitePromoCode())) {
			checkCodeBeforeCreation(context, code);
		} else {
			createNewOrderAfterCodeCheck(context, order, createOrderListener, null);
		}
	}

	private static void checkCodeBeforeCreation(Context context, String code) {
		PromoCodeCheckIntentService.startActionCheckCodeBeforeCreatingOrder(context, code);
	}

	/**
	 * Creates the order on the server. A non-null code is first stored on the order as its invite
	 * code, which convertOrderToJson then sends as "referral_code". Analytics events for the
	 * address sources, the order shape and the crew choice are logged before the request is sent,
	 * so they are recorded even if creation later fails.
	 */
	public static void createNewOrderAfterCodeCheck(final Context context,
													final Order order,
													final CreateOrderListener createOrderListener,
													String code) {

		if (code != null)
			order.setInviteCode(code);

		// Built after setInviteCode so that the request body includes the referral code just set.
		JSONObject orderData = convertOrderToJson(order);

		final SettingsProvider settingsProvider = new SettingsProvider(context);
		SuggestItem fromAddressSuggestItem = order.getFrom().getSuggestItem();
		SuggestItem toAddressSuggestItem = order.getTo().getSuggestItem();
		// A pickup address typed in without choosing a suggestion has no SuggestItem and is logged
		// as "unrecognized", not as a source type.
		if (fromAddressSuggestItem == null)
			YandexMetricaWrapper.selectAddressSourceEvent("unrecognized", false);
		else
			YandexMetricaWrapper.selectAddressSourceEvent(fromAddressSuggestItem.sourceType(), fromAddressSuggestItem.isFromMap());

		if (toAddressSuggestItem == null)
			YandexMetricaWrapper.selectAddressDestinationEvent("unrecognized", false);
		else
			YandexMetricaWrapper.selectAddressDestinationEvent(toAddressSuggestItem.sourceType(), toAddressSuggestItem.isFromMap());

		// Logs whether the order is for now, the number of addresses, the number of active
		// requirements, whether a crew group was chosen, whether the pickup has a comment and
		// whether a promo code was given.
		YandexMetricaWrapper.orderCreateEvent(order.getTime().isNow(), order.getAddresses().size(), order.getOrderedCrewInfo().getActiveRequirementIds().size(),
				order.getOrderedCrewInfo().getCurrentCrewGroupId() != null, !StringUtils.isEmpty(order.getFrom().getComment()),
				!StringUtils.isEmpty(code));

		int id = order.getCrewInfo().getId();
		// Both 0 and -1 count as automatic crew choice for analytics. convertOrderToJson omits
		// crew_id only for -1, so 0 is still sent as a crew id.
		if (id == 0 || id == -1) {
			YandexMetricaWrapper.crewAutoselectionEvent();
		} else {
			YandexMetricaWrapper.crewSelectionEvent();
		}

		ApiCaller.ResultListener listener = new ApiCaller.ResultListener() {
			@Override
			public void onResult(int code, JSONObject result) {
				switch (code) {
					case 0:
						try {
							// The listener is told the new id before history and the order counter
							// are updated. If data.order_id is missing, the exception skips all
							// three steps and no callback is made.
							createOrderListener.onResult(result.getJSONObject("data").getInt("order_id"));
							addAddressesToLastHistory(context, order);
							settingsProvider.increaseOrdersCount();
						} catch (JSONException e) {
							e.printStackTrace();
						}
						break;
					// Two different server codes lead to the same onCrewUnavailable callback, so
					// the caller cannot tell them apart.
					case ApiConst.CREW_NOT_FOUND:
					case ApiConst.CREW_IS_BUSY:    //PoolOrderCanNotAssignCrew
						createOrderListener.onCrewUnavailable();
						break;
					case ApiConst.CREW_CANNOT_BE_ASSIGNED_FOR_PRELIMINARY_ORDER:
						createOrderListener.onCannotAssignCrewForPreliminaryOrder();
						break;
					default:
						// Unexpected codes notify the listener first and then show the generic
						// error text for the code.
						createOrderListener.onError();
						MessageProvider.showError(context, code, result);
				}
			}
		};
		ApiCaller.createOrder(context, getAuthToken(context), orderData, listener);
	}


	/**
	 * Sends the same JSON body that order creation would send and returns data.cost.
	 * CostEstimationListener has only onResult, so on a failed request or a reply without cost the
	 * caller receives no callback at all, only the error message or a printed exception.
	 */
	public static void estimateCost(final Context context, Order order, final CostEstimationListener costEstimationListener) {
		JSONObject orderData = convertOrderToJson(order);
		ApiCaller.ResultListener listener = new ApiCaller.ResultListener() {
			@Override
			public void onResult(int code, JSONObject result) {
				if (code == 0) {
					try {
						costEstimationListener.onResult(result.getJSONObject("data").getDouble("cost"));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					MessageProvider.showError(context, code, result);
				}
			}
		};
		ApiCaller.estimateCost(context, getAuthToken(context), orderData, listener);
	}

	/**
	 * Records the used addresses in history after a successful order. Only addresses that came
	 * from a suggestion, that is with a non-null SuggestItem, are kept. The pickup also saves
	 * entrance, apartment and comment. Stops and the destination are added in route order, and
	 * applyUpdates commits the whole batch once at the end.
	 */
	private static void addAddressesToLastHistory(Context context, Order order) {
		HistoryProvider historyProvider = new HistoryProvider(context);

		if (!order.getFrom().isNull()) {
			SuggestItem suggestItem = order.getFrom().getSuggestItem();
			if (suggestItem != null) {
				String entrance = order.getFrom().getEntrance();
				String apartment = order.getFrom().getApartment();
				String comment = order.getFrom().getComment();
				historyProvider.add(suggestItem, entrance, apartment, comment);
			}
		}

		for (Address stop : order.getStopOver().getStops()) {
			if (!stop.isNull()) {
				SuggestItem suggestItem = stop.getSuggestItem();
				if (suggestItem != null)
					historyProvider.add(suggestItem);
			}
		}

		if (!order.getTo().isNull()) {
			SuggestItem suggestItem = order.getTo().getSuggestItem();
			if (suggestItem != null)
				historyProvider.add(suggestItem);
		}
		historyProvider.applyUpdates();
	}


	/**
	 * Reports only orders that are still in process. Authorization errors are passed to onError
	 * without a message, so a caller can handle an expired session itself, while other failures
	 * are shown and then reported.
	 */
	public static void getExistingOrders(final Context context, final GetOrderListListener getOrdersListener) {
		ApiCaller.ResultListener listener = new ApiCaller.ResultListener() {
			@Override
			public void onResult(int code, JSONObject result) {
				if (code == 0) {
					// convertOrderListFromJson returns null when data.orders is missing, so
					// onResult can receive null instead of an empty array.
					getOrdersListener.onResult(convertOrderListFromJson(context, result));
				} else {
					if (code != ApiConst.AUTH_ERROR) {
						MessageProvider.showError(context, code, result);
					}
					getOrdersListener.onError(code);
				}
			}
		};
		ApiCaller.getExistingOrders(context, getAuthToken(context), listener);
	}

	/**
	 * Loads the details of one order. The listener's onError decides whether the standard message
	 * appears: returning true means it handled the code and no message is shown.
	 */
	public static void getOrder(final Context context, String orderId, boolean needProgress, final GetOrderListener getOrderListener) {
		ApiCaller.ResultListener listener = new ApiCaller.ResultListener() {
			@Override
			public void onResult(int code, JSONObject result) {
				if (code == 0) {
					try {
						// convertOrderDetailsFromJson returns null on missing fields or a bad time
						// string, so onResult may receive null.
						getOrderListener.onResult(convertOrderDetailsFromJson(context, result.getJSONObject("data")));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					if (!getOrderListener.onError(code, result)) {
						MessageProvider.showError(context, code, result);
					}
				}
			}
		};
		ApiCaller.getOrder(context, orderId, getAuthToken(context), needProgress, listener);
	}

	/**
	 * Sends the rating for an order. orderId must be a decimal string, because it is parsed to an
	 * int for the body. A non-numeric id throws NumberFormatException out of this method, since
	 * only JSONException is caught. No callback is given; success and failure are shown only as
	 * messages.
	 */
	public static void sendFeedback(final Context context, String orderId, int rating) {
		JSONObject rateInfo = new JSONObject();
		try {
			rateInfo.put("order_id", Integer.parseInt(orderId));
			rateInfo.put("rating", rating);

			ApiCaller.ResultListener listener = new ApiCaller.ResultListener() {
				@Override
				public void onResult(int code, JSONObject result) {
					if (code == 0) {
						MessageProvider.showMessage(context, R.string.feedbackSentInfo);
					} else {
						MessageProvider.showError(context, code, result);
					}
				}
			};
			ApiCaller.sendFeedback(context, getAuthToken(context), rateInfo, listener);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}


	/**
	 * Cache-or-fetch for the taxi office info, with the same timestamp rule as the crew data: the
	 * stored reply for the current program key is reused when its timestamp matches the stored
	 * taxi info timestamp.
	 */
	public static void getOfficeInfo(final Context context, final SimpleDataListener dataListener) {
		final SettingsProvider settingsProvider = new SettingsProvider(context);

		JSONObject jsonObject = settingsProvider.getTaxiInfoJson(ServiceListProvider.instance().getLastProgramKey());
		if (!checkTimestamp(jsonObject, settingsProvider.getTaxiInfoTimestamp())) {
			ApiCaller.getOfficeInfo(context, false, new ApiCaller.ResultListener() {
				@Override
				public void onResult(int code, JSONObject result) {
					// The reply is cached before it is checked, as with the crew data.
					settingsProvider.setTaxiInfoJson(result, ServiceListProvider.instance().getLastProgramKey());
					onTaxiInfoResult(context, code, result, dataListener);
				}
			});
		} else {
			int code = jsonObject.optInt("code");
			onTaxiInfoResult(context, code, jsonObject, dataListener);
		}
	}

	/**
	 * With code 0 the listener receives the "data" object. A null reply or a reply without data
	 * makes no callback, and a non-zero code shows the error without notifying the listener.
	 */
	private static void onTaxiInfoResult(Context context,
										 int code,
										 JSONObject result,
										 SimpleDataListener dataListener) {
		if (code == 0) {
			if (result != null) {
				try {
					dataListener.onResult(result.getJSONObject("data"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} else {
			MessageProvider.showError(context, code, result);
		}
	}

    public interface OfficeInfoListener {
        void onResult(String name, String address, String phone, String eMail, String site,
                      String description, Bitmap bitmap);
    }

    /**
     * Two-step fetch. The news version comes first, and the listener's onVersion returns true when
     * it already has that version, which ends the call. Otherwise the full list is loaded and
     * delivered with the version. A reply without the expected fields ends in onNews(-1, null). A
     * failed version request only shows the error and does not call the listener.
     */
    public static void getNews(final Context context, final NewsListener newsListener) {
		ApiCaller.getNewsVersion(context,false, new ApiCaller.ResultListener() {
			@Override
			public void onResult(int code, JSONObject result) {
				if (code == 0){
					try {
						// Final so that the inner callback can pass the version that triggered the
						// download together with the list.
						final int actualVersion = result.getJSONObject("data").getInt("version");

						if (!(newsListener.onVersion(actualVersion))){
							// The inner reply's code is not checked. A reply without data.news
							// reaches the catch block and is reported as onNews(-1, null).
							ApiCaller.getNews(context, false, new ApiCaller.ResultListener() {
								@Override
								public void onResult(int code, JSONObject result) {
									try {
										newsListener.onNews(actualVersion, convertNewsFromJson(result.getJSONObject("data").getJSONArray("news")));
									} catch (JSONException e) {
										e.printStackTrace();
										newsListener.onNews(-1, null);
									}
								}
							});
						}
					} catch (JSONException e) {
						e.printStackTrace();
						newsListener.onNews(-1, null);
					}
				}else{
					MessageProvider.showError(context, code, result);
				}
			}
		});
    }

    /**
     * onVersion returns true when the caller already holds this version and no download is needed.
     * onNews gets version -1 and a null list on parse failures.
     */
    public interface NewsListener {
		boolean onVersion(int version);
		void onNews(int version, List<News> newsList);
    }

    /**
     * Value holder for one news item, set only through the constructor. convertNewsFromJson and
     * convertNewsToJson map it to and from JSON with the same keys and time format.
     */
    public static class News {

		private int mId;
		private String mHeader;
		private String mBody;
		private Date mCreateTime;

		public int getId() {
			return mId;
		}

		public String getHeader() {
			return mHeader;
		}

		public String getBody() {
			return mBody;
		}

		public Date getCreateTime() {
			return mCreateTime;
		}

		public News(int id, String header, String body, Date createTime) {
			mId = id;
			mHeader = header;
			mBody = body;
			mCreateTime = createTime;
		}
	}

	/**
	 * Cancels an order. The cancel analytics event is logged with the current state before the
	 * request, so it is recorded even if cancelling fails. The order id is parsed to an int for
	 * the body. resultListener is called only on success, after the confirmation message.
	 */
	public static void rejectOrder(final Context context,  final String orderId, final SimpleListener resultListener, String currentOrderState) {

		YandexMetricaWrapper.orderCancelEvent(currentOrderState);

		JSONObject orderInfo = new JSONObject();
		try {
			orderInfo.put("order_id", Integer.parseInt(orderId));
			ApiCaller.ResultListener listener = new ApiCaller.ResultListener() {
				@Override
				public void onResult(int code, JSONObject result) {
					if (code == 0) {
						MessageProvider.showMessage(context, R.string.orderRejectedInfo);
						resultListener.onResult();
					} else {
						MessageProvider.showError(context, code, result);
					}
				}
			};
			ApiCaller.rejectOrder(context, getAuthToken(context), orderInfo, listener);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public interface SimpleListener {
		void onResult();
	}

	/**
	 * Requests an SMS code for the stored user name and phone. If the last request was less than
	 * MIN_SMS_REQUEST_INTERVAL_IN_SECONDS ago, the remaining wait is shown and onTooOftenSmsQuery
	 * is called instead. A null listener is allowed: the standard success message is then shown.
	 */
	public static void startAuth(final Context context, final StartAuthListener resultListener) {
		if (!checkRequestSmsTime(context, true)) {
			if (resultListener != null)
				resultListener.onTooOftenSmsQuery();
		} else {
			final SettingsProvider settingsProvider = new SettingsProvider(context);
			String phoneNumber = settingsProvider.getPhoneNumber();
			String userName = settingsProvider.getUserName();
			try {

				ApiCaller.ResultListener listener = new ApiCaller.ResultListener() {
					@Override
					public void onResult(int code, JSONObject result) {
						if (code == 0) {
							boolean needShowMessageOnSuccess = true;
							if (resultListener != null)
								needShowMessageOnSuccess = !resultListener.onSuccess();
							if (needShowMessageOnSuccess) {
								MessageProvider.showMessage(context, R.string.codeRequestedSuccessfully);
							}
						} else {
							MessageProvider.showError(context, code, result);
						}
					}
				};
				// The user name is URL-encoded as UTF-8 (a space becomes "+"), while the phone
				// goes through cleanPhoneNumber.
				ApiCaller.startAuth(context, URLEncoder.encode(userName, "utf-8"), StringUtils.cleanPhoneNumber(phoneNumber), listener);
			} catch (UnsupportedEncodingException e1) {
				MessageProvider.showError(context, -1, null);
			}
			// The throttle time is recorded when the request is sent, not when it succeeds, so a
			// failed request also blocks the next one for three minutes.
			mLastSmsRequestTime = new Date();
			setLastSmsRequestTimeInCache(context, mLastSmsRequestTime);
		}
	}

	/**
	 * Listener for startAuth. onSuccess runs only for code 0, and onTooOftenSmsQuery runs instead
	 * of sending when the interval has not yet passed.
	 */
	public interface StartAuthListener {
		/**
		 * Действие после отправки запроса
		 *
		 * @return true: сообщение об успешном запросе не показываем.
		 * false: сообщение об успешном запросе показываем в стандартном виде
		 */
		boolean onSuccess();

		/**
		 * Действие после запроса, которое вызовет слишком частый запрос смс
		 */
		void onTooOftenSmsQuery();
	}

	/**
	 * Obtains a token from the stored phone and user name alone, with no code argument. On success
	 * it calls onBeforeUpdateToken, stores the new token, marks client info stale and, if the
	 * token changed, moves the push registration to it before calling onSuccess. A non-zero code
	 * goes to onError without a message.
	 */
	public static void fastAuth(final Context context, final FinishAuthListener resultListener) {
		final SettingsProvider settingsProvider = new SettingsProvider(context);
		String phoneNumber = settingsProvider.getPhoneNumber();
		String userName = settingsProvider.getUserName();

		try {

			ApiCaller.ResultListener listener = new ApiCaller.ResultListener() {
				@Override
				public void onResult(int code, JSONObject result) {
					if (code == 0) {
						try {
							// Called before the token is overwritten, so the listener still sees
							// the previous session when it runs.
							resultListener.onBeforeUpdateToken();

							// The old token is read before writeAuthToken replaces it; without
							// this value the change could not be detected or the old push
							// registration removed.
							String oldAuthToken = getAuthToken(context);

							writeAuthToken(settingsProvider, result);
							ClientProvider.instance().setNeedRefresh(true);
							String newAuthToken = getAuthToken(context);

							if (!oldAuthToken.equals(newAuthToken)) {
								PushRegistrationProvider pushRegistrationProvider = PushRegistrationProvider.instance(context);

								// The old registration is removed only when there was an old token
								// and a last program key, so a first login skips the unregister
								// step and only registers.
								if (!StringUtils.isEmpty(oldAuthToken) && !StringUtils.isEmpty(settingsProvider.getLastProgramKey()))
									pushRegistrationProvider.unregsiterPush(oldAuthToken, settingsProvider.getLastProgramKey());

								// Registration runs in the background and both outcomes are
								// ignored, so a push failure never affects the login result.
								pushRegistrationProvider.forceRegisterInBackground(new PushRegistrationProvider.RegistrationListener() {
									@Override
									public void onSuccess() { /*do nothing*/ }

									@Override
									public void onError(ErrorReason errorReason) { /*do nothing*/ }
								});
							}

							resultListener.onSuccess();
						} catch (JSONException e) {
							e.printStackTrace();
						}
					} else {
						resultListener.onError(code);
					}
				}
			};
			ApiCaller.fastAuth(context, URLEncoder.encode(userName, "utf-8"), StringUtils.cleanPhoneNumber(phoneNumber), listener);
		} catch (UnsupportedEncodingException e1) {
			MessageProvider.showError(context, -1, null);
		}
	}


	/**
	 * Reads data.auth_token and stores it. If the field is missing, the exception is thrown before
	 * anything is stored, so the previous token stays.
	 */
	private static void writeAuthToken(SettingsProvider settings, JSONObject result) throws JSONException {
		String authToken = result.getJSONObject("data").getString("auth_token");
		settings.setAuthToken(authToken);
	}

	private static void setLastSmsRequestTimeInCache(Context context, Date lastSmsRequestTime) {
		SettingsProvider settingsProvider = new SettingsProvider(context);
		settingsProvider.setLastSmsRequestTime(lastSmsRequestTime);
	}

	/**
	 * Callback shared by fastAuth and finishAuth. fastAuth calls onBeforeUpdateToken before
	 * storing a new token, while finishAuth calls it after every outcome except success. Neither
	 * of them reads the boolean from onError.
	 */
	public interface FinishAuthListener {
		void onBeforeUpdateToken();
		void onSuccess();
		boolean onError(int code);
	}

	/**
	 * Exchanges the SMS code for a token. Success stores the token, marks client info stale and
	 * calls onSuccess. An invalid code is passed to onError without a message, and other codes
	 * show the error. The listener may be null.
	 */
	public static void finishAuth(final Context context, String authCode, final FinishAuthListener resultListener) {
		final SettingsProvider settingsProvider = new SettingsProvider(context);
		String phoneNumber = settingsProvider.getPhoneNumber();
		ApiCaller.ResultListener listener = new ApiCaller.ResultListener() {
			@Override
			public void onResult(int code, JSONObject result) {
				// Tracks whether onSuccess was reached, so that every other outcome, including a
				// reply missing auth_token, ends with onBeforeUpdateToken.
				boolean isOnSuccessWasCalled = false;
				if (code == 0) {
					try {
						writeAuthToken(settingsProvider, result);
						ClientProvider.instance().setNeedRefresh(true);
						if (resultListener != null)
							resultListener.onSuccess();
						isOnSuccessWasCalled = true;
					} catch (JSONException e) {
						MessageProvider.showError(context, -1, result);
					}
				} else if (code == ApiConst.INVALID_AUTH_CODE) {
					if (resultListener != null) {
						resultListener.onError(code);
					}
				} else {
					MessageProvider.showError(context, code, result);
				}

				// For an invalid code the listener therefore receives onError first and
				// onBeforeUpdateToken second.
				if(!isOnSuccessWasCalled && resultListener != null){
					resultListener.onBeforeUpdateToken();
				}

			}
		};

		ApiCaller.finishAuth(context, StringUtils.cleanPhoneNumber(phoneNumber), authCode, listener);

	}

	public interface SimpleDataListener {
		void onResult(JSONObject data);
	}

	public interface DataListener {
		void onResult(JSONObject data);
		void onError();
	}

	public interface BooleanListener {
		void onResult(boolean result);
	}

	/**
	 * Used by silentCheckAuth and setOrderPayment; onError receives the API code or the code from
	 * fastAuth.
	 */
	public interface CheckForSuccessListener {
		void onSuccess();
		void onError(int code);
	}

	/**
	 * Returns whether a new SMS may be requested now. Elapsed time is measured in whole seconds
	 * from the remembered request. When it is too early and showMessage is set, the wait is shown
	 * as minutes and seconds. With no request on record, in memory or in settings, it returns true
	 * at once.
	 */
	public static boolean checkRequestSmsTime(Context context, boolean showMessage) {
		if (mLastSmsRequestTime == null) {
			mLastSmsRequestTime = getLastSmsRequestTimeFromCache(context);
			if (mLastSmsRequestTime == null) return true;
		}
		// Milliseconds are divided by 1000 with integer division, so fractions of a second are
		// dropped.
		long timeSpan = (new Date().getTime() - mLastSmsRequestTime.getTime()) / 1000;
		boolean result = (timeSpan >= MIN_SMS_REQUEST_INTERVAL_IN_SECONDS);

		if (!result) {
			// The remaining time is split into minutes and seconds; after 50 seconds, for example,
			// 180 - 50 = 130 gives 2 minutes and 10 seconds.
			long minutes = (MIN_SMS_REQUEST_INTERVAL_IN_SECONDS - timeSpan) / SECONDS_PER_MINUTE;
			long seconds = (MIN_SMS_REQUEST_INTERVAL_IN_SECONDS - timeSpan) % SECONDS_PER_MINUTE;
			if (showMessage)
				MessageProvider.showMessage(context, R.string.warningSmsTooOften, minutes, seconds);
		}
		return result;
	}

	private static Date getLastSmsRequestTimeFromCache(Context context) {
		SettingsProvider settingsProvider = new SettingsProvider(context);
		return settingsProvider.getLastSmsRequestTime();
	}

	/**
	 * Same wait computation as checkRequestSmsTime, but it returns the text from the
	 * invalidCodeMessage resource instead of showing it. It returns null both when no request is
	 * on record and when the interval has passed, so null means no wait applies.
	 */
	public static String getRequestSmsTimeString(Context context) {
		if (mLastSmsRequestTime == null) {
			mLastSmsRequestTime = getLastSmsRequestTimeFromCache(context);
			if (mLastSmsRequestTime == null) return null;
		}
		long timeSpan = (new Date().getTime() - mLastSmsRequestTime.getTime()) / 1000;
		boolean result = (timeSpan >= MIN_SMS_REQUEST_INTERVAL_IN_SECONDS);
		String message = null;
		if (!result) {
			long minutes = (MIN_SMS_REQUEST_INTERVAL_IN_SECONDS - timeSpan) / SECONDS_PER_MINUTE;
			long seconds = (MIN_SMS_REQUEST_INTERVAL_IN_SECONDS - timeSpan) % SECONDS_PER_MINUTE;
			message = context.getString(R.string.invalidCodeMessage, minutes, seconds);
		}
		return message;
	}


	/**
	 * Converts the news array into News objects. Each entry is parsed on its own, so an entry with
	 * a missing field or a bad create_time is skipped while the others are kept. A null array
	 * gives an empty list. create_time is a 14-digit string of year, month, day, hour, minute and
	 * second read in the default time zone.
	 */
	public static List<News> convertNewsFromJson(JSONArray newsListData) {
		SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyyMMddHHmmss");
		ArrayList<News> result = new ArrayList<>();
		if (newsListData != null) {
			for (int i = 0; i < newsListData.length(); i++) {
				try {
					JSONObject newsData = newsListData.getJSONObject(i);
					News news = new News(newsData.getInt("id"), newsData.getString("header"),
							newsData.getString("body"),
							dateFormatter.parse(newsData.getString("create_time")));
					result.add(news);
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
		}

		return result;
	}


	/**
	 * Inverse of convertNewsFromJson, with the same keys and time pattern, so a list written here
	 * can be read back there. Entries that fail to convert are left out, and a null list gives an
	 * empty array.
	 */
	public static JSONArray convertNewsToJson(List<News> newsList) {
		SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyyMMddHHmmss");
		JSONArray result = new JSONArray();

		if (newsList != null) {
			for (News news : newsList) {
				try {
					JSONObject newsData = new JSONObject();
					newsData.put("id", news.getId());
					newsData.put("header", news.getHeader());
					newsData.put("body", news.getBody());
					newsData.put("create_time", dateFormatter.format(news.getCreateTime()));
					result.put(newsData);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return result;
	}

	/*-------------------- Геокодирование --------------------*/

	public interface AddressListener {
		/**
		 * Receives the single address found for a point, or null when none was found.
		 */
		void onResult(GeoInfo result);
	}

	/**
	 * Chooses the Yandex back end for a text search: Yandex Sprav while the settings report it
	 * available, otherwise the plain Yandex geocoder. Both report through the same listener.
	 */
	public static void geoCodeWithYandexProxyMethod(final Context context, final String source,
											final GeoUtils.SuggestItemListener<SuggestItem> geoInfoListener) {

		SettingsProvider settingsProvider = new SettingsProvider(context);
		if (settingsProvider.isYandexSpravAvailable()) {
			geocodeWithYandexSprav(context, source, geoInfoListener);
		} else {
			reverseGeoCodeWithYandex(context, source, geoInfoListener);
		}
	}

	/**
	 * Searches the text within an area built from the configured map center and the Yandex
	 * latitude and longitude offsets. Hits are filtered by allowYandexGeoResult and then sorted.
	 * Failures send null to the listener; network errors are not shown, but other codes are. A
	 * reply that cannot be parsed shows an error and sends nothing.
	 */
	public static void reverseGeoCodeWithYandex(final Context context, final String source,
												final GeoUtils.SuggestItemListener<SuggestItem> geoInfoListener) {
		double latitudeCenter = Customization.getMapLatitude();
		double longitudeCenter = Customization.getMapLongitude();
		double latitudeOffset, longitudeOffset;
		try {
			latitudeOffset = Customization.getYandexLatitudeOffset();
			longitudeOffset = Customization.getYandexLongitudeOffset();

			ApiCaller.ResultListener listener = new ApiCaller.ResultListener() {
				@Override
				public void onResult(int code, JSONObject result) {
					if (code == 0) {
						try {
							List<SuggestItem> geoInfoList = getGeoInfoListFromYandex(context, result);
							GeoUtils.sortGeoInfoList(geoInfoList);
							geoInfoListener.onResult(geoInfoList);
						} catch (JSONException e) {
							MessageProvider.showError(context, -1, result);
						}
					} else {
						geoInfoListener.onResult(null);
						if (code != ApiConst.NETWORK_ERROR)
							MessageProvider.showError(context, code, result);
					}
				}
			};
			ApiCaller.reverseGeoCodeWithYandex(context, source, latitudeCenter, longitudeCenter,
					latitudeOffset, longitudeOffset, listener);
		} catch (UnsupportedEncodingException e1) {
			geoInfoListener.onResult(null);
		}
	}

	/**
	 * Searches with Yandex Sprav using the map center, offsets, the configured maximum result
	 * count, a language derived from the current locale and the API key. A failed request stores a
	 * disabled time 30 minutes ahead and sends null.
	 */
	public static void geocodeWithYandexSprav(final Context context, final String source,
											  final GeoUtils.SuggestItemListener<SuggestItem> geoInfoListener) {


		double latitudeCenter = Customization.getMapLatitude();
		double longitudeCenter = Customization.getMapLongitude();
		double latitudeOffset, longitudeOffset;
		int maxResultsCount;
		try {

			latitudeOffset = Customization.getYandexLatitudeOffset();
			longitudeOffset = Customization.getYandexLongitudeOffset();

			maxResultsCount = Customization.getMaxSearchedItemsCount();

			final SettingsProvider settingsProvider = new SettingsProvider(context);
			String lang = getYandexSpravLangForLocale(settingsProvider.getCurrentLocale());
			String apiKey = Customization.getYandexSpravApiKey();

			ApiCaller.ResultListener listener = new ApiCaller.ResultListener() {
				@Override
				public void onResult(int code, JSONObject result) {
					if (code == 0) {
						try {
							List<SuggestItem> geoInfoList = getGeoInfoListFromYandexSprav(context, result);
							GeoUtils.sortGeoInfoList(geoInfoList);
							geoInfoListener.onResult(geoInfoList);
						} catch (JSONException e) {
							MessageProvider.showError(context, -1, result);
						}
					} else {
						Date currentDate = new Date();
						// 30 * 60 * 1000 = 1,800,000 ms, so the disabled time is thirty minutes
						// from now.
						settingsProvider.setYandexSpravDisabledTime(new Date(currentDate.getTime() + 30 * 60 * 1000));
						geoInfoListener.onResult(null);
						MessageProvider.showError(context, code, result);
					}
				}
			};
			ApiCaller.geocodeWithYandexSprav(context, source, latitudeCenter,
					longitudeCenter, latitudeOffset, longitudeOffset, maxResultsCount, lang, apiKey, listener);
		} catch (UnsupportedEncodingException e1) {
			geoInfoListener.onResult(null);
		}
	}


	/**
	 * Searches the 2GIS geo index in the configured region. The result count comes from the
	 * configured maximum but is clamped to 1..50, so 80 becomes 50 and 0 becomes 1.
	 */
	public static void geocodeWith2GisGeoSearch(final Context context, final String source,
												final GeoUtils.SuggestItemListener<SuggestItem> geoInfoListener) {
		int regionID;
		int maxResultsCount, resultsCount;
		try {
			regionID = Customization.get2GisRegionID();
			maxResultsCount = Customization.getMaxSearchedItemsCount();
			String apiKey = Customization.get2GisApiKey();

			resultsCount = maxResultsCount;
			if (resultsCount > 50) resultsCount = 50;
			if (resultsCount < 1) resultsCount = 1;

			ApiCaller.ResultListener listener = new ApiCaller.ResultListener() {
				@Override
				public void onResult(int code, JSONObject result) {
					if (code == 0) {
						try {
							List<SuggestItem> geoInfoList = getGeoInfoListFrom2GisGeoSearch(context, result, false);
							GeoUtils.sortGeoInfoList(geoInfoList);
							geoInfoListener.onResult(geoInfoList);
						} catch (JSONException e) {
							MessageProvider.showError(context, -1, result);
						}
					} else {
						geoInfoListener.onResult(null);
						MessageProvider.showError(context, code, result);
					}
				}
			};
			ApiCaller.geocodeWith2GisGeoSearch(context, source, regionID, resultsCount, apiKey, listener);
		} catch (UnsupportedEncodingException e1) {
			geoInfoListener.onResult(null);
		}
	}

	/**
	 * Finds the address nearest to a point within the given distance using 2GIS. The reply code is
	 * not checked; the reply is parsed as is, and a null or empty reply yields an empty list and a
	 * null result. Items are marked as coming from the map. A parse exception is only printed and
	 * the listener is not called.
	 */
	public static void reverseGeocodeWith2GisGeoSearch(final Context context,
													   final GeoUtils.CommonGeoPoint geoPoint,
													   double distance,
													   final AddressListener addressListener) {

		String apiKey = Customization.get2GisApiKey();
		ApiCaller.ResultListener listener = new ApiCaller.ResultListener() {
			@Override
			public void onResult(int code, JSONObject result) {
				try {
					List<SuggestItem> geoInfoList = getGeoInfoListFrom2GisGeoSearch(context, result, true);
					if (geoInfoList.size() > 0) {
						// Every item the 2GIS parser adds is a GeoInfo2Gis, a subclass of GeoInfo,
						// so this cast holds. Only the first item is used.
						GeoInfo targetGeoInfo = (GeoInfo) geoInfoList.get(0);
						addressListener.onResult(targetGeoInfo);
					} else {
						addressListener.onResult(null);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};
		ApiCaller.reverseGeocodeWith2GisGeoSearch(context, geoPoint.getLatitude(), geoPoint.getLongitude(), distance, apiKey, listener);
	}

	/**
	 * Searches 2GIS companies in the configured region, with the result count clamped to 1..50 as
	 * in geocodeWith2GisGeoSearch.
	 */
	public static void geocodeWith2GisCompanySearch(final Context context, final String source,
													final GeoUtils.SuggestItemListener<SuggestItem> geoInfoListener) {
		int regionID;
		int maxResultsCount, resultsCount;
		try {
			regionID = Customization.get2GisRegionID();
			maxResultsCount = Customization.getMaxSearchedItemsCount();
			String apiKey = Customization.get2GisApiKey();
			resultsCount = maxResultsCount;
			if (resultsCount > 50) resultsCount = 50;
			if (resultsCount < 1) resultsCount = 1;

			ApiCaller.ResultListener listener = new ApiCaller.ResultListener() {
				@Override
				public void onResult(int code, JSONObject result) {
					if (code == 0) {
						try {
							List<SuggestItem> geoInfoList = getGeoInfoListFrom2GisCompanySearch(context, result);
							GeoUtils.sortGeoInfoList(geoInfoList);
							geoInfoListener.onResult(geoInfoList);
						} catch (JSONException e) {
							MessageProvider.showError(context, -1, result);
						}
					} else {
						geoInfoListener.onResult(null);
						MessageProvider.showError(context, code, result);
					}
				}
			};
			ApiCaller.geocodeWith2GisCompanySearch(context, source, regionID, resultsCount, apiKey, listener);
		} catch (UnsupportedEncodingException e1) {
			geoInfoListener.onResult(null);
		}
	}

	/**
	 * Searches 2GIS public transport stops in the configured region, with the same 1..50 clamp on
	 * the result count.
	 */
	public static void geocodeWith2GisTransportSearch(final Context context, final String source,
													  final GeoUtils.SuggestItemListener<SuggestItem> geoInfoListener) {
		int regionID;
		int maxResultsCount, resultsCount;
		try {
			regionID = Customization.get2GisRegionID();
			maxResultsCount = Customization.getMaxSearchedItemsCount();
			String apiKey = Customization.get2GisApiKey();
			resultsCount = maxResultsCount;
			if (resultsCount > 50) resultsCount = 50;
			if (resultsCount < 1) resultsCount = 1;

			ApiCaller.ResultListener listener = new ApiCaller.ResultListener() {
				@Override
				public void onResult(int code, JSONObject result) {
					if (code == 0) {
						try {
							List<SuggestItem> geoInfoList = getGeoInfoListFrom2GisTransportSearch(context, result);
							GeoUtils.sortGeoInfoList(geoInfoList);
							geoInfoListener.onResult(geoInfoList);
						} catch (JSONException e) {
							MessageProvider.showError(context, -1, result);
						}
					} else {
						geoInfoListener.onResult(null);
						MessageProvider.showError(context, code, result);
					}
				}
			};
			ApiCaller.geocodeWith2GisTransportSearch(context, source, regionID, resultsCount, apiKey, listener);
		} catch (UnsupportedEncodingException e1) {
			geoInfoListener.onResult(null);
		}
	}

	/**
	 * Maps the TM "addresses" array into address items by their "kind": "point" becomes POI,
	 * "street" becomes Street and "house" becomes a House inside a Street. Entries of any other
	 * kind are skipped. All of lat, lon, kind, city, street, house and point must be present on
	 * every entry, because getString throws otherwise and aborts the whole list. With no
	 * "addresses" key, the list is empty.
	 */
	protected static List<AddressItem> getAddressItemListFromZenreNix(Context context, JSONObject source, boolean isFromMap) throws JSONException {
		List<AddressItem> result = new ArrayList<>();
		if (source.has("addresses")) {
			JSONArray addressesArray = source.getJSONArray("addresses");
			for (int i = 0; i < addressesArray.length(); i++) {
				JSONObject address = addressesArray.getJSONObject(i);
				CommonGeoPoint currentGeoPoint = new CommonGeoPoint(address.getDouble("lat"), address.getDouble("lon"));

				String kind = address.getString("kind");
				String city = address.getString("city");
				String street = address.getString("street");
				String house = address.getString("house");
				String point = address.getString("point");

				AddressItem item = null;
				if (kind.equals("point")) {
					// poi
					item = new POI(point, city, currentGeoPoint.getLatitude(), currentGeoPoint.getLongitude(),
							isFromMap, "tm", GeocoderType.TM);

				} else if (kind.equals("street")) {
					// street
					item = new Street(street, city, "tm", GeocoderType.TM);

				} else if (kind.equals("house")) {
					// house
					item = new House(house, new Street(street, city, "tm", GeocoderType.TM), city,
							currentGeoPoint.getLatitude(), currentGeoPoint.getLongitude(), isFromMap,
							"tm", GeocoderType.TM);
				}

				if (item != null)
					result.add(item);
			}
		}
		return result;
	}

	/**
	 * Turns a point into one address through Yandex. The reply code is not checked: a null reply
	 * gives a null GeoInfo, and a parse exception is printed with no callback.
	 */
	public static void forwardGeoCodeWithYandex(final Context context, final CommonGeoPoint geoPoint,
												final AddressListener addressListener) {

		ApiCaller.ResultListener listener = new ApiCaller.ResultListener() {
			@Override
			public void onResult(int code, JSONObject result) {
				try {
					GeoInfo targetGeoInfo = getAddressFromYandex(context, result, geoPoint);
					addressListener.onResult(targetGeoInfo);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};
		ApiCaller.forwardGeoCodeWithYandex(context, geoPoint.getLatitude(), geoPoint.getLongitude(), listener);
	}

	/**
	 * Asks the TM server for addresses within distance of the point. Items are marked as coming
	 * from the map. A null reply or a parse failure gives an empty list, so the listener is called
	 * in every outcome shown here.
	 */
	public static void forwardGeoCodeWithZenreNix(final Context context, final CommonGeoPoint geoPoint,
													double distance,
													final GeoUtils.SuggestItemListener<AddressItem> addressesListener) {

        ApiCaller.ResultListener listener = new ApiCaller.ResultListener() {
            @Override
            public void onResult(int code, JSONObject result) {
                try {
                    if (result != null)
                        addressesListener.onResult(getAddressItemListFromZenreNix(context, result.getJSONObject("data"), true));
                    else
                        addressesListener.onResult(new ArrayList<AddressItem>());
                } catch (JSONException e) {
                    addressesListener.onResult(new ArrayList<AddressItem>());
                    e.printStackTrace();
                }
            }
        };
        ApiCaller.forwardGeoCodeWithZenreNix(context, getAuthToken(context),
                convertGeoCodeParamsToJson(geoPoint.getLatitude(), geoPoint.getLongitude(), distance),
                listener);
	}


	/**
	 * Picks the Yandex Sprav language by matching only the language part of the locale, returning
	 * the first listed locale with that language in "ll_CC" form. For example "uk" in any country
	 * gives "uk_UA", and a language not in the list, such as "de", falls back to "ru_RU".
	 */
	private static String getYandexSpravLangForLocale(Locale locale) {

		ArrayList<Locale> arrayAvailableLocales = new ArrayList<>();
		arrayAvailableLocales.add(new Locale("ru", "RU"));
		arrayAvailableLocales.add(new Locale("uk", "UA"));
		arrayAvailableLocales.add(new Locale("be", "BY"));
		arrayAvailableLocales.add(new Locale("en", "US"));
		arrayAvailableLocales.add(new Locale("tr", "TR"));

		for (Locale localeToCompare : arrayAvailableLocales) {
			if (locale.getLanguage().equals(localeToCompare.getLanguage())) {
				return localeToCompare.toString();
			}
		}

		return "ru_RU";
	}


	private static String get2GisLangForLocale(Locale locale) {

		ArrayList<Locale> arrayAvailableLocales = new ArrayList<>();
		arrayAvailableLocales.add(new Locale("en", "CY"));
		arrayAvailableLocales.add(new Locale("es", "CL"));
		arrayAvailableLocales.add(new Locale("it", "IT"));
		arrayAvailableLocales.add(new Locale("ru", "RU"));
		arrayAvailableLocales.add(new Locale("ru", "KZ"));
		arrayAvailableLocales.add(new Locale("ru", "UA"));
		arrayAvailableLocales.add(new Locale("en", "AE"));
		arrayAvailableLocales.add(new Locale("ru", "KG"));

		for (Locale localeToCompare : arrayAvailableLocales) {
			if (locale.getLanguage() == localeToCompare.getLanguage()) {
				return localeToCompare.toString();
			}
		}

		return "ru_RU";
	}


	/**
	 * Reads an address list from a whole reply, checking its own "code" field and using
	 * data.addresses. If an entry is missing a field, the exception stops the loop and the entries
	 * read before it are still returned. A null source or a non-zero code gives an empty list.
	 */
	protected static List<GeoInfo> convertAddressesFromJson(Context context, JSONObject source) {
		List<GeoInfo> result = new ArrayList<>();
		if (source != null) {
			try {
				if (source.getInt("code") == 0) {
					JSONArray addressesArray = source.getJSONObject("data").getJSONArray("addresses");
					for (int i = 0; i < addressesArray.length(); i++) {
						JSONObject addressItem = addressesArray.getJSONObject(i);
						String city = addressItem.getString("city");
						String point = addressItem.getString("point");
						String street = addressItem.getString("street");
						String house = addressItem.getString("house");
						GeoInfo address = new GeoInfo(context, street, house, city, point,
								null,
								new CommonGeoPoint(addressItem.getDouble("lat"), addressItem.getDouble("lon")),
								false, GeocoderType.Unknown);
						result.add(address);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * Body for the TM point search: "radius" is the search distance, with "lat" and "lon" for the
	 * center.
	 */
	private static JSONObject convertGeoCodeParamsToJson(double latitude, double longitude, double distance) {
		JSONObject result = new JSONObject();
		try {
			result.put("radius", distance);
			result.put("lat", latitude);
			result.put("lon", longitude);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Turns the first Yandex hit into one GeoInfo, or returns null only when there is no reply.
	 * City, street and house come from the nested AddressDetails path. If any level is missing or
	 * the point cannot be parsed, the hit's name becomes the POI and the house is cleared, while a
	 * street or city read before the failure is kept. The result uses the Yandex point when
	 * present and the requested point otherwise.
	 */
	private static GeoInfo getAddressFromYandex(Context context, JSONObject yandexGeoData, CommonGeoPoint commonGeoPoint) throws JSONException {

		if (yandexGeoData == null) return null;

		JSONArray objects = yandexGeoData.getJSONObject("response").getJSONObject("GeoObjectCollection")
				.getJSONArray("featureMember");
		CommonGeoPoint yandexGeoPoint = null;

		String street = null, house = null, city = null, POI = null;

		if (objects.length() > 0) {

			JSONObject geoObject = objects.getJSONObject(0).getJSONObject("GeoObject");
			JSONObject metadata = geoObject.getJSONObject("metaDataProperty").getJSONObject("GeocoderMetaData");

			String searchKind = metadata.getString("kind");
			String searchPrecision = metadata.getString("precision");

			try {
				JSONObject subAdministrativeArea = metadata.getJSONObject("AddressDetails").getJSONObject("Country")
						.getJSONObject("AdministrativeArea").getJSONObject("SubAdministrativeArea");
				JSONObject locality = subAdministrativeArea.getJSONObject("Locality");

				// For kinds in the disabled-for-city list, no city is set, even when the reply
				// contains one.
				if (!isDisabledYandexKindForCity(searchKind)) {
					if (locality.has("LocalityName")) {
						city = locality.getString("LocalityName");
					} else if (subAdministrativeArea.has("SubAdministrativeAreaName")) {
						city = subAdministrativeArea.getString("SubAdministrativeAreaName");
					}
				}

				JSONObject thoroughfare = locality.getJSONObject("Thoroughfare");

				street = thoroughfare.getString("ThoroughfareName");
				if (thoroughfare.has("Premise")) {
					house = thoroughfare.getJSONObject("Premise").getString("PremiseNumber");
				}
				if (geoObject.has("Point")) {
					JSONObject yandexPointData = geoObject.getJSONObject("Point");
					String yandexPoint = yandexPointData.getString("pos");
					// Yandex "pos" holds longitude then latitude, separated by a space, so "37.6
					// 55.7" gives latitude 55.7 and longitude 37.6.
					String[] yandexCoordinates = yandexPoint.split(" ");
					double latitude = Double.parseDouble(yandexCoordinates[1]);
					double longitude = Double.parseDouble(yandexCoordinates[0]);
					yandexGeoPoint = new CommonGeoPoint(latitude, longitude);
				}
			} catch (Exception e) {
				POI = geoObject.getString("name");
				house = null;
			}
		}

		return new GeoInfo(context, street, house, city, POI, null,
				yandexGeoPoint != null ? yandexGeoPoint : commonGeoPoint,
				true, GeocoderType.Yandex);
	}

	/**
	 * A hit is allowed only when its precision and its kind are both found in the allowed lists,
	 * compared without regard to case.
	 */
	protected static boolean allowYandexGeoResult(String precision, String kind) {
		for (String allowedPrecision : ApiConst.ALLOWED_YANDEX_GEO_PRECISIONS) {
			if (allowedPrecision.equalsIgnoreCase(precision)) {
				for (String allowedKind : ApiConst.ALLOWED_YANDEX_GEO_KINDS) {
					if (allowedKind.equalsIgnoreCase(kind)) {
						return true;
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * The kind is lower-cased before the lookup, so the list entries match only if they are
	 * written in lower case. A null kind is never disabled.
	 */
	private static boolean isDisabledYandexKindForCity(String searchKind) {
		if (searchKind == null) return false;

		return Arrays.asList(ApiConst.DISABLED_FOR_CITY_YANDEX_GEO_KINDS).contains(searchKind.toLowerCase());
	}

	/**
	 * Builds suggestions from every Yandex hit that passes allowYandexGeoResult. The street is
	 * looked for under a DependentLocality when one exists, otherwise directly under the Locality.
	 * Missing address parts turn the hit into a POI named by "name". The point is read outside the
	 * inner try, so a hit without "Point" aborts the whole list.
	 */
	protected static List<SuggestItem> getGeoInfoListFromYandex(Context context, JSONObject yandexGeoData) throws JSONException {
		JSONArray objects = yandexGeoData.getJSONObject("response").getJSONObject("GeoObjectCollection")
				.getJSONArray("featureMember");
		List<SuggestItem> result = new ArrayList<>();
		for (int i = 0; i < objects.length(); i++) {
			JSONObject geoObject = objects.getJSONObject(i).getJSONObject("GeoObject");
			JSONObject metadata = geoObject.getJSONObject("metaDataProperty").getJSONObject("GeocoderMetaData");

			String searchPrecision = metadata.getString("precision");
			String searchKind = metadata.getString("kind");

			if (allowYandexGeoResult(searchPrecision, searchKind)) {
				String street = null, house = null, city = null, POI = null;
				try {
					JSONObject subAdministrativeArea = metadata.getJSONObject("AddressDetails").getJSONObject("Country")
							.getJSONObject("AdministrativeArea").getJSONObject("SubAdministrativeArea");
					JSONObject locality = subAdministrativeArea.getJSONObject("Locality");

					if (!isDisabledYandexKindForCity(searchKind)) {
						if (locality.has("LocalityName")) {
							city = locality.getString("LocalityName");
						} else if (subAdministrativeArea.has("SubAdministrativeAreaName")) {
							city = subAdministrativeArea.getString("SubAdministrativeAreaName");
						}
					}

					JSONObject thoroughfare;
					if (locality.has("DependentLocality")) {
						thoroughfare = locality.getJSONObject("DependentLocality").getJSONObject("Thoroughfare");
					}
					else {
						thoroughfare = locality.getJSONObject("Thoroughfare");
					}

					street = thoroughfare.getString("ThoroughfareName");

					if (thoroughfare.has("Premise")) {
						house = thoroughfare.getJSONObject("Premise").getString("PremiseNumber");
					}
				} catch (JSONException e) {
					POI = geoObject.getString("name");
					house = null;
				}

				String locationString = geoObject.getJSONObject("Point").getString("pos");
				String[] locationParts = locationString.split(" ");
				double longitude = Double.parseDouble(locationParts[0]);
				double latitude = Double.parseDouble(locationParts[1]);

				CommonGeoPoint geoPoint = new CommonGeoPoint(latitude, longitude);
				GeoInfo geoInfo = new GeoInfo(context, street, house, city, POI, null, geoPoint, false, GeocoderType.Yandex);
				result.add(geoInfo);
			}
		}
		return result;
	}


	/**
	 * Builds suggestions from Yandex Sprav GeoJSON features. Coordinates are [longitude,
	 * latitude]. The first ", "-separated part of the description is taken as the city, so "A, B,
	 * C" gives city "A". With GeocoderMetaData the kind decides whether the name is a street, a
	 * street plus house, or a POI. Company features become POIs, and features with neither set
	 * only a city.
	 */
	protected static List<SuggestItem> getGeoInfoListFromYandexSprav(Context context, JSONObject yandexSpravResponseJSON) throws JSONException {

		JSONArray features = yandexSpravResponseJSON.getJSONArray("features");

		List<SuggestItem> result = new ArrayList<>();
		for (int i = 0; i < features.length(); i++) {
			JSONObject feature = features.getJSONObject(i);

			String street = null, house = null, city = null, POI = null;

			JSONArray coordinatesJSONArray = feature.getJSONObject("geometry").getJSONArray("coordinates");
			double longitude = coordinatesJSONArray.getDouble(0);
			double latitude = coordinatesJSONArray.getDouble(1);

			JSONObject propeties = feature.getJSONObject("properties");

			String description = propeties.getString("description");

			String[] descriptionElements = description.split(", ");
			if (descriptionElements.length > 0) {
				city = descriptionElements[0];
			}
			if (propeties.has("GeocoderMetaData")) {
				String kind = propeties.getJSONObject("GeocoderMetaData").getString("kind");
				String name = propeties.getString("name");
				if (kind.equalsIgnoreCase("street")) {
					street = name;
				} else if (kind.equalsIgnoreCase("house")) {
					// A house name such as "Main St, 12" splits into street "Main St" and house
					// "12"; a name without a comma is kept whole as the street.
					String[] elements = name.split(", ");
					if (elements.length > 1) {
						street = elements[0];
						house = elements[1];
					} else {
						street = name;
					}
				} else {
					POI = name;
				}

			} else if (propeties.has("CompanyMetaData")) {
				POI = propeties.getString("name");
			}

			CommonGeoPoint geoPoint = new CommonGeoPoint(latitude, longitude);
			GeoInfo geoInfo = new GeoInfo(context, street, house, city, POI, description, geoPoint, false, GeocoderType.YandexSprav);
			result.add(geoInfo);
		}
		return result;
	}


	/**
	 * Builds suggestions from a 2GIS geo search reply; items are read only when "total" is above
	 * 0. The first administrative division gives the city whatever its type. A building takes its
	 * street and house from the first address component, and falls back to its name as a POI when
	 * neither was found. A street item takes its name as the street, and every other type becomes
	 * a POI described by the city.
	 */
	protected static List<SuggestItem> getGeoInfoListFrom2GisGeoSearch(Context context, JSONObject dGisResponseJSON, boolean isFromMap) throws JSONException {

		List<SuggestItem> result = new ArrayList<>();

		if (dGisResponseJSON != null) {
			JSONObject resultJSON = dGisResponseJSON.optJSONObject("result");
			if (resultJSON != null) {
				int count = 0;
				if (resultJSON.has("total")) {
					count = resultJSON.getInt("total");
				}
				if (count > 0) {
					JSONArray items = resultJSON.getJSONArray("items");

					for (int i = 0; i < items.length(); i++) {
						JSONObject item = items.getJSONObject(i);

						String street = null;
						String house = null;
						String city = null;
						String POI = null;
						String description = null;

						JSONArray adm_div = item.getJSONArray("adm_div");
						for (int j = 0; j < adm_div.length(); j++) {
							JSONObject adm_divItem = adm_div.getJSONObject(j);
							city = adm_divItem.getString("name");
							// only the first administrative division is used
							break;
						}

						String typeString = item.getString("type");

						boolean wantName;

						if (typeString.equalsIgnoreCase("building")) {
							wantName = false;
							JSONObject address = item.optJSONObject("address");
							if (address != null) {
								JSONArray components = address.optJSONArray("components");
								if (components != null) {
									for (int j = 0; j < components.length(); j++) {
										JSONObject component = components.getJSONObject(j);
										String addressType = component.getString("type");
										// "street_number" components carry both street and house,
										// while "number" components carry only the house and leave
										// the street null.
										if (addressType.equalsIgnoreCase("street_number")) {
											street = component.getString("street");
											house = component.getString("number");
										} else if (addressType.equalsIgnoreCase("number")) {
											house = component.getString("number");
										} else if (addressType.equalsIgnoreCase("location")) {
										}
										// only the first address component is used
										break;
									}
								}
							}
							if ((street == null || street.length() <= 0) && (house == null || house.length() <= 0)) {
								wantName =  true;
							}
							if (wantName) {
								if (item.has("name")) {
									POI = item.getString("name");
								} else {
									POI = item.getString("full_name");
								}
								description = city;
							}


						} else if (typeString.equalsIgnoreCase("street")) {
							if (item.has("name")) {
								street = item.getString("name");
							} else {
								street = item.getString("full_name");
							}

						} else {
							if (item.has("name")) {
								POI = item.getString("name");
							} else {
								POI = item.getString("full_name");
							}
							description = city;
						}

						// An item without a usable "selection" point keeps coordinates 0, 0.
						double longitude = 0.00;
						double latitude = 0.00;

						JSONObject geometry = item.optJSONObject("geometry");
						if (geometry != null) {
							String centroidString = geometry.optString("selection");
							if (centroidString != null && centroidString.length() > 0) {
								// The greedy group takes everything between "POINT(" and the last
								// ")", so "POINT(30.1 59.9)" yields "30.1 59.9", which is
								// longitude then latitude.
								Pattern pattern = Pattern.compile("POINT\\((.*)\\)");
								Matcher matcher = pattern.matcher(centroidString);
								if (matcher.find() && matcher.groupCount()>0) {
									String substr = matcher.group(1);
									String[] locationParts = substr.split(" ");
									if (locationParts != null && locationParts.length > 1) {
										longitude = Double.parseDouble(locationParts[0]);
										latitude = Double.parseDouble(locationParts[1]);
									}
								}
							}
						}
						GeoInfo2Gis geoInfo = new GeoInfo2Gis(context, street, house, city, POI, description, new CommonGeoPoint(latitude, longitude), isFromMap, GeocoderType.DGisGeoSearch);
						result.add(geoInfo);
					}
				}
			}
		}
		return result;
	}

	/**
	 * Builds company suggestions from a 2GIS reply. Items without a point carrying both lon and
	 * lat are skipped. The city is set only when the first administrative division is of type city
	 * or settlement. The description joins the city and "address_name", such as "City, Street 5",
	 * or is just the address without a city. "name" and "address_name" are required, and a missing
	 * one aborts the whole list.
	 */
	protected static List<SuggestItem> getGeoInfoListFrom2GisCompanySearch(Context context, JSONObject dGisResponseJSON) throws JSONException {

		List<SuggestItem> result = new ArrayList<>();

		if (dGisResponseJSON != null) {
			JSONObject resultJSON = dGisResponseJSON.optJSONObject("result");
			if (resultJSON != null) {
				int count = 0;
				if (resultJSON.has("total")) {
					count = resultJSON.getInt("total");
				}
				if (count > 0) {
					JSONArray items = resultJSON.getJSONArray("items");

					for (int i = 0; i < items.length(); i++) {
						JSONObject item = items.getJSONObject(i);

						String street = null;
						String house = null;
						String city = null;
						String POI;
						String description;

						JSONObject point = item.optJSONObject("point");
						if (point == null || !point.has("lon") || !point.has("lat")) {
							continue;
						}

						double longitude = point.optDouble("lon");
						double latitude = point.optDouble("lat");

						JSONArray adm_div = item.getJSONArray("adm_div");
						for (int j = 0; j < adm_div.length(); j++) {
							JSONObject adm_divItem = adm_div.getJSONObject(j);
							String adm_div_name = adm_divItem.optString("name");
							String adm_div_type =  adm_divItem.optString("type");
							if (adm_div_name != null && adm_div_type != null &&
									(adm_div_type.equalsIgnoreCase("city") || adm_div_type.equalsIgnoreCase("settlement"))) {
								city = adm_div_name;
							}
							// only the first administrative division is used
							break;
						}

						JSONObject addressJson = item.optJSONObject("address");
						if (addressJson != null) {
							JSONArray components = addressJson.optJSONArray("components");
							if (components != null) {
								for (int j = 0; j < components.length(); j++) {
									JSONObject component = components.getJSONObject(j);
									String addressType = component.getString("type");
									if (addressType.equalsIgnoreCase("street_number")) {

										street = component.getString("street");
										house = component.getString("number");
									} else if (addressType.equalsIgnoreCase("number")) {
										house = component.getString("number");
									} else if (addressType.equalsIgnoreCase("location")) {
									}
									// only the first address component is used
									break;
								}
							}
						}

						POI = item.getString("name");
						String address = item.getString("address_name");
						if (city != null && city.length() > 0) {
							description = String.format("%s, %s", city, address);
						} else {
							description = address;
						}

						CommonGeoPoint geoPoint = new CommonGeoPoint(latitude, longitude);
						GeoInfo geoInfo = new GeoInfo2Gis(context, street, house, city, POI, description, geoPoint, false, GeocoderType.DGisGeoSearch);
						result.add(geoInfo);

					}
				}
			}
		}
		return result;
	}

	/**
	 * Builds stop suggestions from a 2GIS transport reply. Each platform with a non-zero point
	 * becomes its own entry named after the stop, so one stop can yield several suggestions. The
	 * description is built from the city and the platform's route types. A stop without platforms
	 * adds nothing, and a platform without "route_types" aborts the whole list.
	 */
	protected static List<SuggestItem> getGeoInfoListFrom2GisTransportSearch(Context context, JSONObject dGisResponseJSON) throws JSONException {

		List<SuggestItem> result = new ArrayList<>();

		if (dGisResponseJSON != null) {
			JSONObject resultJSON = dGisResponseJSON.optJSONObject("result");
			if (resultJSON != null) {
				int count = 0;
				if (resultJSON.has("total")) {
					count = resultJSON.getInt("total");
				}
				if (count > 0) {
					JSONArray items = resultJSON.getJSONArray("items");

					for (int i = 0; i < items.length(); i++) {

						JSONObject item = items.getJSONObject(i);

						String city = null;
						String POI = null;
						// optString yields an empty string rather than null when the stop has no
						// name.
						String name = item.optString("name");

						JSONArray adm_div = item.optJSONArray("adm_div");
						if (adm_div != null && adm_div.length() > 0) {
							for (int j = 0; j < adm_div.length(); j++) {
								JSONObject adm_divItem = adm_div.getJSONObject(j);
								String adm_div_name = adm_divItem.optString("name");
								String adm_div_type =  adm_divItem.optString("type");
								if (adm_div_name != null && adm_div_type != null &&
										(adm_div_type.equalsIgnoreCase("city") || adm_div_type.equalsIgnoreCase("settlement"))) {
									city = adm_div_name;
								}
								// only the first administrative division is used
								break;
							}
						}

						JSONArray platforms = item.optJSONArray("platforms");
						if (platforms != null) {

							for (int j = 0; j< platforms.length(); j++) {

								JSONObject platforms_item = platforms.getJSONObject(j);
								JSONArray route_types = platforms_item.getJSONArray("route_types");

								JSONObject geometry = platforms_item.optJSONObject("geometry");
								if (geometry != null) {
									String centroidString = geometry.optString("selection");
									if (centroidString != null && centroidString.length() > 0) {
										Pattern pattern = Pattern.compile("POINT\\((.*)\\)");
										Matcher matcher = pattern.matcher(centroidString);
										if (matcher.find() && matcher.groupCount() > 0) {
											String substr = matcher.group(1);
											String[] locationParts = substr.split(" ");
											if (locationParts != null && locationParts.length > 1) {
												// The WKT point is longitude then latitude, so index
												// 1 is passed as the latitude.
												CommonGeoPoint geoPoint = new CommonGeoPoint(Double.parseDouble(locationParts[1]), Double.parseDouble(locationParts[0]));
												if (!geoPoint.isGeoPointZero()) {
													String street = null;
													String house = null;

													POI = name;

													ArrayList<String> route_types_list = new ArrayList<String>();
													if (route_types != null) {
														for (int k = 0; k < route_types.length(); k++) {
															route_types_list.add(route_types.get(k).toString());
														}
													}

													String description = GeoUtils.stationDescriptionText(city, route_types_list, context);
													GeoInfo2Gis geoInfo = new GeoInfo2Gis(context, street, house, city, POI, description, geoPoint, false, GeocoderType.DGisTransportSearch);
													result.add(geoInfo);
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
		return result;
	}


	/**
	 * GeoInfo for 2GIS results, differing from GeoInfo only in its source label and type order.
	 */
	public static class GeoInfo2Gis extends GeoInfo {

		public GeoInfo2Gis(Context context, String street, String house, String city, String POI,
						   String description, CommonGeoPoint geoPoint,
						   boolean isFromMap, GeocoderType geocoderType) {
			super(context, street, house, city, POI, description, geoPoint, isFromMap, geocoderType);
		}

		public GeoInfo2Gis(Context context, String street, String house, String city, String POI,
						   CommonGeoPoint geoPoint, boolean isFromMap, GeocoderType geocoderType) {
			super(context, street, house, city, POI, null, geoPoint, isFromMap, geocoderType);
		}

		@Override
		public String sourceType() {
			// Reports "2gis" only when GeoUtils.isEmpty accepts the point, and "unrecognized"
			// otherwise.
			if (GeoUtils.isEmpty(mGeoPoint)) {
				return "2gis";
			}

			return "unrecognized";
		}

		@Override
		public AddressType getType() {
			// Checks POI first, unlike GeoInfo, which checks the house first; an item with POI
			// "Mall" and house "5" is a POI here but a House in GeoInfo. With none of the three it
			// falls back to GeoInfo's rule, which returns POI.
			if (!StringUtils.isEmpty(mPOI))
				return AddressType.POI;
			else if (!StringUtils.isEmpty(mHouse))
				return AddressType.House;
			else if (mStreet != null && mStreet.trim().length() != 0)
				return AddressType.Street;
			else return super.getType();
		}
	}

	/**
	 * Suggestion built from a geocoder result, holding its address parts, point, source geocoder
	 * and the Context passed in. toJSON and getGeoInfoFromJSON let it be stored and restored.
	 */
	public static class GeoInfo implements SuggestItem {


		protected String mStreet;
		protected String mHouse;
		protected String mCity;
		protected CommonGeoPoint mGeoPoint;
		protected Context mContext;
		protected String mPOI;
		protected String mDescription;
		protected GeocoderType mGeocoderType;
		private boolean mIsFromMap;
		/**
		 * Set only by the second constructor and not written by toJSON, so a restored GeoInfo
		 * always reports false here.
		 */
		private boolean mMaximalPrecision = false;

		public GeoInfo(Context context, String street, String house, String city,
					   String POI, String description, CommonGeoPoint geoPoint, boolean isFromMap, GeocoderType geocoderType) {
			mStreet = street;
			mHouse = house;
			mCity = city;
			mGeoPoint = geoPoint;
			mContext = context;
			mPOI = POI;
			mIsFromMap = isFromMap;
			mDescription = description;
			mGeocoderType = geocoderType;

		}

		/**
		 * Takes geoPoint before description, the reverse of the first constructor, so arguments
		 * must follow this order when calling it.
		 */
		public GeoInfo(Context context, String street, String house, String city,
					   String POI, CommonGeoPoint geoPoint, String description,
					   boolean isFromMap, GeocoderType geocoderType, boolean isMaximalPrecision) {
            this(context, street, house, city, POI, description, geoPoint, isFromMap, geocoderType);
            mMaximalPrecision = isMaximalPrecision;
        }

		@Override
		public boolean isFromMap() {
			return mIsFromMap;
		}

		@Override
		public String sourceType() {
			// Reports "yandex" only when GeoUtils.isEmpty accepts the point, and "unrecognized"
			// otherwise.
			if (GeoUtils.isEmpty(mGeoPoint)) {
				return "yandex";
			}

			return "unrecognized";
		}

		@Override
		public String toString() {
			return getAddressWithCity(true);
		}

		@Override
		public String getAddressWithCity(boolean withCity) {
			return GeoUtils.makeAddress(mStreet, mHouse, mPOI, getDetailText(), withCity, mGeocoderType);
		}

		@Override
		public String getCity() {
			return mCity;
		}

		@Override
		public String getDetailText() {
			// For a POI the description is the detail text, even when it is null. Otherwise the
			// city is used, then the description, and finally an empty string.
			if (mPOI != null && mPOI.length() > 0)
				return mDescription;
			else if (mCity != null)
				return mCity;
			else if (mDescription != null)
				return mDescription;
			else
				return "";
		}

		@Override
		public String getDescription() {
			return mDescription;
		}

		public void setCity(String city) {
			mCity = city;
		}

		public CommonGeoPoint getGeoPoint() {
			return mGeoPoint;
		}

		public void setGeoPoint(CommonGeoPoint geoPoint) {
			mGeoPoint = geoPoint;
		}

		public String getHouse() {
			return mHouse;
		}

		public void setHouse(String house) {
			mHouse = house;
		}

		public String getStreet() {
			return mStreet;
		}

		public void setStreet(String street) {
			mStreet = street;
		}

		public void setDescription(String description) {
			mDescription = description;
		}

		/**
		 * Writes only the non-null fields, plus is_from_map and the item type, so
		 * getGeoInfoFromJSON can rebuild the object. The item type and the geocoder type are
		 * stored as enum ordinals, so reordering either enum changes how stored items are read
		 * back.
		 */
		public JSONObject toJSON() {
			JSONObject json = new JSONObject();
			try {
				json.put("suggest_item_type", SuggestItemType.GEO_INFO_TYPE.ordinal());

				if (mHouse != null) {
					json.put("house", mHouse);
				}
				if (mStreet != null) {
					json.put("street", mStreet);
				}
				if (mCity != null) {
					json.put("city", mCity);
				}
				if (mGeoPoint != null) {
					json.put("geo_point", mGeoPoint.toJSON());
				}
				if (mPOI != null) {
					json.put("poi", mPOI);
				}
				json.put("is_from_map", mIsFromMap);

				if (mDescription != null) {
					json.put("description", mDescription);
				}
				if (mGeocoderType != null)
					json.put("geocoder_type", mGeocoderType.ordinal());

			} catch (JSONException e) {
				e.printStackTrace();
			}
			return json;
		}

		/**
		 * Rebuilds a GeoInfo from toJSON output. A missing point becomes 0, 0 and a missing
		 * geocoder type is read as ordinal 0. When all five text fields are absent, an
		 * EmptyGeoInfo holding only the point is returned, and the map flag and geocoder type are
		 * dropped.
		 */
		public static GeoInfo getGeoInfoFromJSON(Context context, JSONObject json) {
			String street = json.optString("street", null);
			String city = json.optString("city", null);
			String house = json.optString("house", null);
			String POI = json.optString("poi", null);
			String description = json.optString("description", null);
			boolean isFromMap = json.optBoolean("is_from_map", false);

			JSONObject geoPointJSON = json.optJSONObject("geo_point");
			CommonGeoPoint geoPoint = null;
			if (geoPointJSON != null) {
				geoPoint = new CommonGeoPoint(geoPointJSON.optDouble("latitude", 0.00), geoPointJSON.optDouble("longitude", 0.00));
			} else {
				geoPoint = new CommonGeoPoint(0.00, 0.00);
			}
			GeocoderType geocoderType = GeocoderType.fromInt(json.optInt("geocoder_type", 0));

			GeoInfo newGeoInfo;

			if (street == null && city == null && house == null && POI == null && description == null) {
				newGeoInfo = new EmptyGeoInfo(context, geoPoint);
			} else {
				newGeoInfo = new GeoInfo(context, street, house, city, POI, description, geoPoint, isFromMap, geocoderType);
			}

			return newGeoInfo;
		}

		@Override
		public AddressType getType() {
			// The house wins over the street, and an item with neither a house nor a non-blank
			// street counts as a POI.
			if (!StringUtils.isEmpty(mHouse))
				return AddressType.House;
			else if (mStreet != null && mStreet.trim().length() != 0)
				return AddressType.Street;
			else
				return AddressType.POI;
		}

		@Override
		public GeocoderType getGeocoderType() {
			return mGeocoderType;
		}

		public boolean isMaximalPrecision() {
			return mMaximalPrecision;
		}
	}

	/*-------------------- Геокодирование конец --------------------*/

	public interface GetOrderListListener {
		void onResult(Order[] orders);
		void onError(int code);
	}

	public interface GetOrderListener {
		void onResult(Order order);
		/**
		 * Return true when the code has been handled; getOrder then shows no standard error
		 * message.
		 */
		boolean onError(int code, JSONObject result);
	}

	/**
	 * Callbacks for createNewOrderAfterCodeCheck: onResult receives the new order id, and the
	 * other three are chosen by the server code.
	 */
	public interface CreateOrderListener {
		void onResult(int orderId);
		void onError();
		void onCannotAssignCrewForPreliminaryOrder();
		void onCrewUnavailable();
	}

	public interface CostEstimationListener {
		void onResult(double cost);
	}

	/**
	 * Converts "crews_info" into CrewInfo objects. getCrewInfoFromJson returns null for a
	 * malformed crew and that null is still added, so the list may contain nulls. A missing array
	 * gives an empty list.
	 */
	private static List<CrewInfo> convertAvailableCrewListFromJson(Context context, JSONObject crewsObject) {
		List<CrewInfo> crews = new ArrayList<>();
		try {
			JSONArray crewsList = crewsObject.getJSONArray("crews_info");
			for (int i = 0; i < crewsList.length(); i++) {
				crews.add(getCrewInfoFromJson(context, crewsList.getJSONObject(i)));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return crews;
	}


	/**
	 * The id is parsed as a decimal int, so "123" is sent as the number 123.
	 */
	private static JSONObject convertOrderIdToRequestBodyJson(String orderId) {
		JSONObject data = new JSONObject();
		try {
			data.put("order_id", Integer.parseInt(orderId));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return data;
	}

	public interface AvailableCrewsListener {
		void onResult(List<CrewInfo> crews);
		void onError(int code);
	}

	/**
	 * Lists the crews that can take the order. An order already created in TM sends only its id;
	 * otherwise the full order body is sent, as for creation. On failure the error is shown before
	 * onError is called.
	 */
	public static void getAvailableCrews(final Context context, Order order, final AvailableCrewsListener availableCrewsListener) {
		JSONObject orderData;
		if (order.isCreatedInTM()) {
			orderData = convertOrderIdToRequestBodyJson(order.getId());
		} else {
			orderData = convertOrderToJson(order);
		}
		ApiCaller.ResultListener listener = new ApiCaller.ResultListener() {
			@Override
			public void onResult(int code, JSONObject result) {
				if (code == 0) {
					try {
						List<CrewInfo> crews = convertAvailableCrewListFromJson(context, result.getJSONObject("data"));
						availableCrewsListener.onResult(crews);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					MessageProvider.showError(context, code, result);
					availableCrewsListener.onError(code);
				}
			}
		};
		ApiCaller.getAvailableCrews(context, getAuthToken(context), orderData, listener);
	}

	/**
	 * Same as the overload above, but also passes needProgress through to ApiCaller.
	 */
	public static void getAvailableCrews(final Context context, Order order, final AvailableCrewsListener availableCrewsListener, boolean needProgress) {
		JSONObject orderData;
		if (order.isCreatedInTM()) {
			orderData = convertOrderIdToRequestBodyJson(order.getId());
		} else {
			orderData = convertOrderToJson(order);
		}
		ApiCaller.ResultListener listener = new ApiCaller.ResultListener() {
			@Override
			public void onResult(int code, JSONObject result) {
				if (code == 0) {
					try {
						List<CrewInfo> crews = convertAvailableCrewListFromJson(context, result.getJSONObject("data"));
						availableCrewsListener.onResult(crews);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					MessageProvider.showError(context, code, result);
					availableCrewsListener.onError(code);
				}
			}
		};
		ApiCaller.getAvailableCrews(context, getAuthToken(context), orderData, listener, needProgress);
	}

	public interface SelectCrewListener {
		void onSuccess();
		void onCrewNotFound();
		void onCrewBusy();
		void onOrderIsAlreadyAssigned();
		void onError(int code);
	}

	/**
	 * Assigns a crew to an existing order. Three known codes get their own callback, and every
	 * non-zero code then also shows the error and calls onError. A busy crew therefore triggers
	 * onCrewBusy followed by onError.
	 */
	public static void selectCrew(final Context context, String orderId, int crewId, final SelectCrewListener selectCrewListener) {
		JSONObject orderData = convertOrderIdAndCrewIdToRequestBodyJson(orderId, crewId);
		ApiCaller.ResultListener listener = new ApiCaller.ResultListener() {
			@Override
			public void onResult(int code, JSONObject result) {
				switch (code) {
					case 0:
						selectCrewListener.onSuccess();
						break;
					case ApiConst.CREW_NOT_FOUND:
						selectCrewListener.onCrewNotFound();
						break;
					case ApiConst.CREW_IS_BUSY: //PoolOrderCanNotAssignCrew
						selectCrewListener.onCrewBusy();
						break;
					case ApiConst.ORDER_IS_ALREADY_ASSIGNED:
						selectCrewListener.onOrderIsAlreadyAssigned();
						break;
					default:
						break;
				}
				if (code != 0) {
					MessageProvider.showError(context, code, result);
					selectCrewListener.onError(code);
				}
			}
		};
		ApiCaller.selectCrew(context, getAuthToken(context), orderData, listener);
	}

	private static JSONObject convertOrderIdAndCrewIdToRequestBodyJson(String orderId, int crewId) {
		JSONObject data = convertOrderIdToRequestBodyJson(orderId);
		try {
			data.put("crew_id", crewId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return data;
	}

	/**
	 * Sends the payment split of a finished order. Failures show the error, but a network error
	 * does not call onError, so the listener then receives no callback.
	 */
	public static void setOrderPayment(Context context, Order order, final CheckForSuccessListener listener){
		ApiCaller.ResultListener resultListener = new ApiCaller.ResultListener() {
			@Override
			public void onResult(int code, JSONObject result) {
				if (code == 0) {
					listener.onSuccess();
				} else {
					MessageProvider.showError(context, code, result);
					if (code != ApiConst.NETWORK_ERROR)
						listener.onError(code);
				}
			}
		};

		ApiCaller.setOrderPayment(context, getAuthToken(context), getPaymentData(order), true, resultListener);
	}

	/**
	 * Takes the cash, cashless, bonus and card sums from the order's statistics and sends the card
	 * flag from the order, while "cashless" and "client_use_bonus" are always sent as false. The
	 * order id must be numeric, because Integer.valueOf throws otherwise.
	 */
	private static JSONObject getPaymentData(Order order){
		JSONObject result = new JSONObject();

		try {
			result.put("order_id", Integer.valueOf(order.getId()));
			OrderStatistics.TaxDetailsInfo taxDetails = order.getStatistics().getTaxDetails();
			result.put("cash_sum", taxDetails.getCash());
			result.put("cashless_sum", taxDetails.getCashless());
			result.put("bonus_sum", taxDetails.getBonus());
			result.put("bank_card_sum", taxDetails.getBankCard());
			result.put("cashless", false);
			result.put("client_use_bonus", false);
			result.put("client_use_bonus", false);
			result.put("client_use_bank_card", order.useCard());
		}catch (JSONException e){
			e.printStackTrace();
		}

		return result;
	}

	/*-------------------- Конвертация JSON --------------------*/

	protected static Order[] convertOrderListFromJson(Context context, JSONObject result) {
		Order[] orders = null;
		try {
			JSONArray ordersArray = result.getJSONObject("data").getJSONArray("orders");
			ArrayList<Order> ordersList = new ArrayList<Order>();
			for (int i = 0; i < ordersArray.length(); i++) {
				Order ithOrder = convertOrderFromJson(context, ordersArray.getJSONObject(i));
				if (ithOrder.getState().isInProcess() && !ithOrder.isInFinishedList()) {
					ordersList.add(ithOrder);
				}
			}
			orders = ordersList.toArray(new Order[ordersList.size()]);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return orders;
	}

	/**
	 * Builds a short order with only the pickup text, the time and the id. source_time is read as
	 * server time and converted to local time. Returns null if a field is missing or the time does
	 * not parse.
	 */
	protected static Order convertOrderFromJson(Context context, JSONObject orderItem) {
		Order order;
		try {
			order = new Order(context);
			order.getFrom().setSource(orderItem.getString("source"));
			order.getTime().set(TimeUtils.convertServerTimeToLocal(
					new SimpleDateFormat("yyyyMMddHHmmss").parse(orderItem.getString("source_time"))));
			order.setId(orderItem.getString("id"));
			return order;
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Builds full order details. The "addresses" array holds the pickup first, the destination
	 * last and stops in between. Crew info is read only for states with an assigned crew, and the
	 * bill statistics only for finished states. Any missing required field or bad time makes the
	 * whole method return null.
	 */
	protected static Order convertOrderDetailsFromJson(Context context, JSONObject orderItem) {
		Order order;
		String time;
		try {
			order = new Order(context);

			int arrayLength = orderItem.getJSONArray("addresses").length();

			// For four addresses, index 0 is the pickup, index 3 the destination and indexes 1..2
			// the stops. With one address only the pickup is set, and with none no address is set.
			if (arrayLength > 1){
				convertOrderSourceAddressFromJson(order, orderItem);
				convertOrderDestinationAddressFromJson(order, orderItem.getJSONArray("addresses").getJSONObject(arrayLength - 1));
				convertOrderStopsFromJson(context, order, orderItem.getJSONArray("addresses"), 1, arrayLength - 2);
			} else if (arrayLength > 0){
				convertOrderSourceAddressFromJson(order, orderItem);
			}

			String orderState = orderItem.getString("state");
			order.getState().setCode(orderState);
			if ("aborted".equals(orderState)){
				order.getState().setAbortReason(orderItem.getString("abort_reason"));
			}

			order.setId(orderItem.getString("order_id"));

			if (order.getState().getCode().equals("crew_assigned") ||
				order.getState().getCode().equals("crew_at_place") ||
				order.getState().getCode().equals("client_inside") ||
				order.getState().getCode().equals("waiting_confirm")) {
				convertCrewInfoFromJson(order, orderItem.getJSONObject("crew_info"));
			}

			if (order.getState().getCode().equals("finished") ||
				order.getState().getCode().equals("calc_completed")) {
				convertOrderStatisticsFromJson(order, orderItem.getJSONObject("bill"));
			}

			// "bill" is read for every order, so an order without it fails the whole conversion.
			setupOrderBonusAndCashlessUsage(order, orderItem.getJSONObject("bill"));

			// Without "is_prior" the order is treated as preliminary.
			boolean isOrderPreliminary = true;
			if (orderItem.has("is_prior"))
				isOrderPreliminary = orderItem.getBoolean("is_prior");

			order.getState().setIsPrior(isOrderPreliminary);

			// A non-preliminary order with no crew assigned shows its create_time; every other
			// order shows its source_time.
			if (!order.getCrewInfo().assigned() && !isOrderPreliminary) {
				time = orderItem.getString("create_time");
			} else {
				time = orderItem.getString("source_time");
			}

			order.getTime().set(TimeUtils.convertServerTimeToLocal(
					new SimpleDateFormat("yyyyMMddHHmmss").parse(time)));

			convertOrderedCrewInfoFromJson(order, orderItem);

			return order;
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Missing flags count as false, so the bonus and cashless settings are reset on the order
	 * rather than left unchanged.
	 */
	private static void setupOrderBonusAndCashlessUsage(Order order, JSONObject statisticsData) {
		boolean useBonus = statisticsData.optBoolean("client_use_bonus", false);
		boolean useCashless = statisticsData.optBoolean("cashless", false);
		order.setUseBonus(useBonus);
		order.setUseCashless(useCashless);
	}

	/**
	 * Crew group and requirements are optional. A missing key leaves the current value, and a
	 * malformed requirement stops reading without setting the partial list.
	 */
	private static void convertOrderedCrewInfoFromJson(Order order, JSONObject orderData) {
		OrderedCrewInfo crewInfo = order.getOrderedCrewInfo();

		try {
			if (orderData.has("crew_group"))
				crewInfo.setCurrentGroupId(orderData.getInt("crew_group"));

			if (orderData.has("requirements")) {
				JSONArray activeRequirements = orderData.getJSONArray("requirements");
				List<Integer> result = new ArrayList<Integer>();
				for (int i = 0; i < activeRequirements.length(); i++) {
					result.add(activeRequirements.getInt(i));
				}
				crewInfo.setActiveRequirementsIds(result);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The pickup comes from address 0 and its city is taken from the address text, while the
	 * comment is read from the order itself. A missing field stops the remaining setters, so for
	 * example a missing comment leaves it unset.
	 */
	private static void convertOrderSourceAddressFromJson(Order order, JSONObject orderItem) {
		FromAddress from = order.getFrom();
		try {
			JSONObject addressData = orderItem.getJSONArray("addresses").getJSONObject(0);
			String source = addressData.getString("address");
			from.setSource(source);
			double latitude = addressData.getDouble("lat");
			double longitude = addressData.getDouble("lon");
			from.setGeoPoint(new CommonGeoPoint(latitude, longitude));
			from.setCity(StringUtils.getCityFromAddress(source));

			from.setComment(orderItem.getString("comment"));

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private static void convertOrderDestinationAddressFromJson(Order order, JSONObject addressData) {
		Address to = order.getTo();
		try {
			String source = addressData.getString("address");
			to.setSource(source);
			double latitude = addressData.getDouble("lat");
			double longitude = addressData.getDouble("lon");
			to.setGeoPoint(new CommonGeoPoint(latitude, longitude));
			to.setCity(StringUtils.getCityFromAddress(source));

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads stops at the inclusive indexes firstIndex..lastIndex. A malformed stop ends the loop,
	 * keeping the stops added before it. With lastIndex below firstIndex nothing is read.
	 */
	private static void convertOrderStopsFromJson(Context context, Order order, JSONArray addresses, int firstIndex, int lastIndex) {
		StopOver stopOver = order.getStopOver();
		for (int i = firstIndex; i <= lastIndex; i++){
			try {
				JSONObject addressData = addresses.getJSONObject(i);
				StopAddress stop = new StopAddress(context, null, stopOver, order);
				stop.setSource(addressData.getString("address"));
				double latitude = addressData.getDouble("lat");
				double longitude = addressData.getDouble("lon");
				stop.setGeoPoint(new CommonGeoPoint(latitude, longitude));
				stopOver.getStops().add(stop);
			}catch (JSONException e) {
				e.printStackTrace();
				break;
			}
		}
	}

	private static void convertOrderStatisticsFromJson(Order order, JSONObject statisticsData) {
		OrderStatistics statistics = order.getStatistics();

		// Every amount and trip value defaults to 0 and every flag to false when missing, so an
		// empty bill still yields zero statistics.
		statistics.setFullTax(statisticsData.optDouble("sum", 0));

		TaxDetailsInfo taxDetails = new TaxDetailsInfo();
		taxDetails.setCash(statisticsData.optDouble("cash_sum", 0));
		taxDetails.setCashless(statisticsData.optDouble("cashless_sum", 0));
		taxDetails.setBonus(statisticsData.optDouble("bonus_sum", 0));
		taxDetails.setBankCard(statisticsData.optDouble("bank_card_sum", 0));
		statistics.setTaxDetails(taxDetails);

		statistics.setTime(statisticsData.optInt("trip_time", 0));
		statistics.setDistance(statisticsData.optDouble("trip_distance", 0));
		order.setUseBonus(statisticsData.optBoolean("client_use_bonus", false));
		order.setUseCard(statisticsData.optBoolean("client_use_bank_card", false));
		order.setUseCashless(statisticsData.optBoolean("cashless", false));
	}

	/**
	 * Fills the order's existing CrewInfo. Id and car fields are required, while the driver and
	 * position fields are optional. The driver phone is stored both on the driver and on the
	 * order. A missing required field leaves the values set before it in place.
	 */
	private static void convertCrewInfoFromJson(Order order, JSONObject crewData) {
		CrewInfo crewInfo = order.getCrewInfo();
		try {
			crewInfo.setId(crewData.getInt("crew_id"));
			CrewInfo.Car carInfo = crewInfo.getCar();
			carInfo.setColor(crewData.getString("car_color"));
			carInfo.setMark(crewData.getString("car_mark"));
			carInfo.setModel(crewData.getString("car_model"));
			carInfo.setNumber(crewData.getString("car_number"));
			CrewInfo.Driver driverInfo = crewInfo.getDriver();
			if (crewData.has("driver_name")) driverInfo.setName(crewData.getString("driver_name"));
			if (crewData.has("driver_phone")) driverInfo.setPhone(crewData.getString("driver_phone"));
			if (crewData.has("lat")) crewInfo.setLatitude(crewData.getDouble("lat"));
			if (crewData.has("lon")) crewInfo.setLongitude(crewData.getDouble("lon"));
			if (crewData.has("driver_phone")) order.setDriverPhone(crewData.getString("driver_phone"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds a new CrewInfo for the crew list; unlike convertCrewInfoFromJson, a missing required
	 * field makes it return null. Distance and the straight-distance flag are read only here.
	 */
	private static CrewInfo getCrewInfoFromJson(Context context, JSONObject crewData) {
		CrewInfo crewInfo = new CrewInfo(context, null);
		try {
			crewInfo.setId(crewData.getInt("crew_id"));
			CrewInfo.Car carInfo = crewInfo.getCar();
			carInfo.setColor(crewData.getString("car_color"));
			carInfo.setMark(crewData.getString("car_mark"));
			carInfo.setModel(crewData.getString("car_model"));
			carInfo.setNumber(crewData.getString("car_number"));
			CrewInfo.Driver driverInfo = crewInfo.getDriver();
			if (crewData.has("driver_name"))
				driverInfo.setName(crewData.getString("driver_name"));
			if (crewData.has("driver_phone"))
				driverInfo.setPhone(crewData.getString("driver_phone"));
			if (crewData.has("lat"))
				crewInfo.setLatitude(crewData.getDouble("lat"));
			if (crewData.has("lon"))
				crewInfo.setLongitude(crewData.getDouble("lon"));
			if (crewData.has("distance"))
				crewInfo.setDistance(crewData.getDouble("distance"));
			if (crewData.has("is_straight_distance"))
				crewInfo.setIsStraightDistance(crewData.getBoolean("is_straight_distance"));
		} catch (JSONException e) {
			e.printStackTrace();
			crewInfo = null;
		}
		return crewInfo;
	}

	private static JSONObject convertAddressToJson(Address address) throws JSONException {
		JSONObject addressData = new JSONObject();
		// A null address or a blank source is sent as an empty string, with whatever coordinates
		// the address holds.
		addressData.put("address", address.isNull() || address.getSource().trim().length() == 0 ? "" : address.getSource());
		addressData.put("lat", address.getLatitude());
		addressData.put("lon", address.getLongitude());
		return addressData;
	}

	/**
	 * The pickup text gets the internal details string appended whenever toString differs from
	 * withoutDetailString: source "A" with details "D" becomes "A, D", and an empty source with
	 * details gives just "D".
	 */
	private static JSONObject convertFromAddressToJson(FromAddress address) throws JSONException {
		JSONObject addressData = new JSONObject();
		String addressString = StringUtils.isEmpty(address.getSource()) ? "" : address.getSource();
		if (!address.toString().equals(address.withoutDetailString())) {
			String details = address.detailsInternalString();
			if (StringUtils.isEmpty(addressString)) {
				if (!StringUtils.isEmpty(details))
					addressString = details;
			} else {
				if (!StringUtils.isEmpty(details))
					addressString = addressString + ", " + details;
			}
		}
		addressData.put("address", addressString);
		addressData.put("lat", address.getLatitude());
		addressData.put("lon", address.getLongitude());
		return addressData;
	}

	/**
	 * Placeholder for a missing pickup or destination: empty text at 0, 0.
	 */
	private static JSONObject getNullAddress() throws JSONException {
		JSONObject addressData = new JSONObject();
		addressData.put("address", "");
		addressData.put("lat", 0.0);
		addressData.put("lon", 0.0);
		return addressData;
	}

	/**
	 * Builds the order body shared by creation, estimation and crew search. The order time is
	 * converted to server time and formatted as yyyyMMddHHmmss. The addresses always start with
	 * the pickup and end with the destination, with placeholders for missing ones, while missing
	 * stops are dropped. crew_id is left out for -1, cashless is sent only when ClientCache says
	 * so, and referral_code only when an invite code is set.
	 */
	private static JSONObject convertOrderToJson(Order order) {
		JSONObject result = new JSONObject();
		try {
			// Local time is converted to server time here, the reverse of the conversion applied
			// when orders are read.
			result.put("source_time", new SimpleDateFormat("yyyyMMddHHmmss").
					format(TimeUtils.convertLocalTimeToServer(order.getTime().getValue())));

			result.put("source_time_is_now", order.getTime().isNow());

			JSONArray addresses = new JSONArray();
			if (!order.getFrom().isNull()) {
				addresses.put(convertFromAddressToJson(order.getFrom()));
			} else {
				addresses.put(getNullAddress());
			}
			for (Address stop : order.getStopOver().getStops()) {
				if (!stop.isNull()) {
					addresses.put(convertAddressToJson(stop));
				}
			}

			if (!order.getTo().isNull()) {
				addresses.put(convertAddressToJson(order.getTo()));
			} else {
				addresses.put(getNullAddress());
			}

			Integer crewGroupId = order.getOrderedCrewInfo().getCurrentCrewGroupId();
			if (crewGroupId != null)
				result.put("crew_group", crewGroupId);

			JSONArray requirements = new JSONArray();
			convertRequirementstoJson(order.getOrderedCrewInfo().getActiveRequirementIds(), requirements);
			if (requirements.length() > 0)
				result.put("requirements", requirements);

			result.put("addresses", addresses);
			result.put("comment", order.getFrom().getComment());

			int id = order.getCrewInfo().getId();
			if (id != -1)
				result.put("crew_id", id);

			result.put("client_use_bonus", order.useBonus());
			result.put("client_use_bank_card", order.useCard());
			if (ClientCache.useCashlessByDefault())
				result.put("cashless", order.useCashless());

			if (!StringUtils.isEmpty(order.getInviteCode()))
				result.put("referral_code", order.getInviteCode());

		} catch (JSONException e) {
			// A conversion error stops adding keys and the partly filled object is still returned.
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Appends the ids to the given array; a null list or array leaves it unchanged.
	 */
	private static void convertRequirementstoJson(List<Integer> activeRequirementIds, JSONArray requirements) {
		if (activeRequirementIds == null || requirements == null) return;
		for (Integer id: activeRequirementIds) {
			requirements.put(id);
		}
	}

	/*-------------------- Конвертация JSON конец --------------------*/

	private static String getAuthToken(Context context) {
		SettingsProvider settingsProvider = new SettingsProvider(context);
		return settingsProvider.getAuthToken();
	}

	/**
	 * Reports whether the stored token is accepted. With no token it answers false without any
	 * network call; otherwise any non-zero check code, network errors included, gives false.
	 */
	public static void isAuthorized(Context context, final BooleanListener resultListener) {
		SettingsProvider settingsProvider = new SettingsProvider(context);
		String authToken = settingsProvider.getAuthToken();
		String phone = settingsProvider.getPhoneNumber();
		if (authToken.length() == 0) {
			resultListener.onResult(false);
		} else {
			ApiCaller.ResultListener listernet = new ApiCaller.ResultListener() {
				@Override
				public void onResult(int code, JSONObject result) {
					resultListener.onResult(code == 0);
				}
			};
			ApiCaller.checkAuth(context, StringUtils.cleanPhoneNumber(phone), authToken, listernet);
		}
	}

	/**
	 * Local test only: true when a non-empty token is stored, whether or not the server would
	 * still accept it.
	 */
	public static boolean isTokenPresent(Activity context) {
		SettingsProvider settingsProvider = new SettingsProvider(context);
		String token = settingsProvider.getAuthToken();
		return token != null && token.length() != 0;
	}

	/**
	 * Answers true only when the first in-process order is non-null; a null array, an empty array
	 * and every error give false.
	 */
	public static void checkExistingOrders(Context context, final BooleanListener resultListener) {
		getExistingOrders(context, new GetOrderListListener() {
			@Override
			public void onResult(Order[] orders) {
				boolean hasExistingOrders = false;
				if (orders != null && orders.length > 0 && orders[0] != null ) {
					hasExistingOrders = true;
				}
				resultListener.onResult(hasExistingOrders);
			}

			@Override
			public void onError(int code) {
				resultListener.onResult(false);
			}
		});
	}

	public interface ServerTimeListener {
		void onResult(Date serverTime);
		void onError(int code);
	}

	/**
	 * Defaults: no progress indicator, cancellable, and a timeout value of 0.
	 */
	public static void getServerTime(final Context context, final ServerTimeListener resultListener) {
		getServerTime(context, resultListener, false);
	}

	public static void getServerTime(final Context context, final ServerTimeListener resultListener, boolean showProgress) {
		getServerTime(context, resultListener, showProgress, true, 0);
	}

	public static void getServerTime(final Context context, final ServerTimeListener resultListener,
									 boolean showProgress, boolean isCancellable, int timeout) {
		ApiCaller.ResultListener listener = new ApiCaller.ResultListener() {
			@Override
			public void onResult(int code, JSONObject result) {
				if (code == 0) {
					SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyyMMddHHmmss");
					try {
						// Unlike order times, the server time is returned without converting to
						// local time. A missing field or bad format is only printed, and no
						// callback is made.
						resultListener.onResult(dateFormatter.parse(result.getJSONObject("data").getString("server_time")));
					} catch (ParseException e) {
						e.printStackTrace();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					resultListener.onError(code);
					MessageProvider.showError(context, code, result);
				}
			}
		};
		ApiCaller.getServerTime(context, listener, showProgress, isCancellable, timeout);
	}

	/**
	 * True only when the cached object exists and has a non-zero "timestamp" equal to the stored
	 * one; a missing timestamp reads as 0 and forces a new fetch.
	 */
	private static boolean checkTimestamp(JSONObject object, long timestamp) {
		boolean result = false;
		if (object != null) {
			long jsonTimestamp = object.optLong("timestamp");
			if (jsonTimestamp != 0L && jsonTimestamp == timestamp) {
				result = true;
			}
		}
		return result;
	}

	/**
	 * Cache-or-fetch for the options, like the crew data, except that the cached code is read
	 * through JsonUtils.getApiCode and failures are not shown as messages.
	 */
	public static void getCustomization(final Context context, final DataListener listener) {
		final SettingsProvider settingsProvider = new SettingsProvider(context);

		JSONObject jsonObject = settingsProvider.getOptions(ServiceListProvider.instance().getLastProgramKey());
		if (!checkTimestamp(jsonObject, settingsProvider.getOptionsTimestamp())) {
			ApiCaller.getCustomization(context, new ApiCaller.ResultListener() {
				@Override
				public void onResult(int code, JSONObject result) {
					settingsProvider.setOptions(result, ServiceListProvider.instance().getLastProgramKey());
					onCustomizationResultHandler(code, result, listener);
				}
			});
		} else {
			int code = JsonUtils.getApiCode(jsonObject);
			onCustomizationResultHandler(code, jsonObject, listener);
		}
	}

	/**
	 * Failures go only to listener.onError, both for a non-zero code and for a reply without
	 * "data".
	 */
	private static void onCustomizationResultHandler(int code, JSONObject result, DataListener listener) {
		if (code == 0) {
			try {
				listener.onResult(result.getJSONObject("data"));
			} catch (JSONException e) {
				e.printStackTrace();
				listener.onError();
			}
		} else {
			listener.onError();
		}
	}


	/*-------------------- Клиент --------------------*/

	public interface ClientInfoListener {
		void onResult(ClientProvider.ClientInfo clientInfo);
	}

	/**
	 * True when the platform reports an active network, without asking whether that network is
	 * connected.
	 */
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager connectivityManager
				= (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		return activeNetworkInfo != null;
	}

	/**
	 * Loads the client's balance and bonus info. With no token the listener gets null at once. A
	 * not-found code gives null silently, other codes show the error and give null. A reply whose
	 * data cannot be parsed is only printed, with no callback.
	 */
	public static void getClientInfo(final Context context, boolean needRefresh,
									 final ClientInfoListener clientInfoListener) {
		String authToken = getAuthToken(context);
		if (StringUtils.isEmpty(authToken)) {
			clientInfoListener.onResult(null);
		} else {
			ApiCaller.ResultListener listener = new ApiCaller.ResultListener() {
				@Override
				public void onResult(int code, JSONObject result) {
					switch (code) {
						case 0:
							try {
								clientInfoListener.onResult(convertClientInfoFromJson(result.getJSONObject("data")));
							} catch (JSONException e) {
								e.printStackTrace();
							}
							break;
						case ApiConst.CLIENT_INFO_NOT_FOUND:
							clientInfoListener.onResult(null);
							break;
						default:
							MessageProvider.showError(context, code, result);
							clientInfoListener.onResult(null);
							break;
					}
				}
			};
			ApiCaller.getClientInfo(context, authToken, needRefresh, listener);
		}
	}

	/**
	 * An empty data object gives null. Otherwise every bonus and cashless field is required, while
	 * the referral fields are optional.
	 */
	protected static ClientInfo convertClientInfoFromJson(JSONObject balanceData) throws JSONException {
		return balanceData.length() == 0 ? null :
				new ClientInfo(
						new Bonus(balanceData.getBoolean("can_use_bonus"),
								balanceData.getBoolean("use_min_balance_for_use_bonus"),
								balanceData.getDouble("min_balance_for_use_bonus"),
								balanceData.getBoolean("use_max_bonus_sum"),
								balanceData.getDouble("max_bonus_sum"),
								balanceData.getDouble("bonus_balance")),
						new Cashless(balanceData.getBoolean("use_cashless"),
								balanceData.getBoolean("use_min_balance_for_use_cashless"),
								balanceData.getDouble("min_balance_for_use_cashless"),
								balanceData.getBoolean("use_min_balance"),
								balanceData.getDouble("min_balance"),
								balanceData.getDouble("balance")),
						balanceData.optString("referral_code", null),
						balanceData.optBoolean("invite_referral_code_used", false),
						balanceData.optString("invite_referral_code", null));
	}

	/**
	 * Searches TM streets and POIs for the typed text. It asks for ten times the configured
	 * maximum, sorts the hits against the first street or city token of the input and then trims
	 * the list to the maximum; for a maximum of 5, 50 are requested and 5 kept. Not-found and
	 * error codes give the shared empty list.
	 */
	public static void getStreetsAndPOIFromTM(final Context context, final String searchAddress,
											  final GeoUtils.SuggestItemListener<AddressItem> suggestItemListener) {
		try {
			final int maxResultsCount = Customization.getMaxSearchedItemsCount();
			ApiCaller.ResultListener listener = new ApiCaller.ResultListener() {
					@Override
					public void onResult(int code, JSONObject result) {
						if (code == 0) {
							try {
								List<AddressItem> geoInfoList = getAddressItemListFromZenreNix(context, result.getJSONObject("data"), false);
								InputTokenizer tokenizer = new InputTokenizer();
								InputTokenizer.SplitResult splitResult = tokenizer.splitToStreetWithCityAndHouseTokens(searchAddress);
								GeoUtils.sortAdressItemList(context, geoInfoList, splitResult.getStreetAndCityTokens().size() > 0
										? splitResult.getStreetAndCityTokens().get(0) : null);

								// Removes from the end, so the items kept are the best-ranked ones
								// after sorting.
								while (geoInfoList.size() > maxResultsCount) {
									geoInfoList.remove(geoInfoList.size() - 1);
								}
								suggestItemListener.onResult(geoInfoList);
							} catch (JSONException e) {
								MessageProvider.showError(context, -1, result);
							}
						} else if (code == 108) { // Адреса не найдены
							suggestItemListener.onResult(emptyList);
						} else {
							suggestItemListener.onResult(emptyList);
							MessageProvider.showError(context, code, result);
						}
					}
			};

			ApiCaller.reverseGeoCodeWithZenreNix(context, getAuthToken(context), true, true,
					false, searchAddress, maxResultsCount * 10, listener);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Lists TM houses for the given street, house and city, with up to 1000 results, passed on
	 * unsorted and untrimmed. Not-found and error codes give the shared empty list.
	 */
	public static void getHousesFromTM(final Context context, final String street, final String house, final String city,
									   final GeoUtils.SuggestItemListener<AddressItem> suggestItemListener) {
		try {
			ApiCaller.ResultListener listener = new ApiCaller.ResultListener() {
				@Override
				public void onResult(int code, JSONObject result) {
					if (code == 0) {
						try {
							List<AddressItem> geoInfoList = getAddressItemListFromZenreNix(context, result.getJSONObject("data"), false);
							suggestItemListener.onResult(geoInfoList);
						} catch (JSONException e) {
							MessageProvider.showError(context, -1, result);
						}
					} else if (code == 108) { // Адреса не найдены
						suggestItemListener.onResult(emptyList);
					} else {
						suggestItemListener.onResult(emptyList);
						MessageProvider.showError(context, code, result);
					}
				}
			};

			ApiCaller.reverseGeoCodeWithZenreNix(context, getAuthToken(context), false, false,
					true, street, house, city, 1000, listener);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	/*-------------------- Клиент конец --------------------*/

}
