/*
 * Exposes one static method per remote operation, each of which fills a URL template, wraps it in
 * a task and submits that task to a shared two-thread pool; the method returns at once and the
 * outcome arrives later through ResultListener. Platform requests prefix the template with
 * getServicePath, which is built from an address, port and API version that are cached on first
 * use. The three task kinds differ only in their HTTP call and in how they derive a result code:
 * GET, POST with a JSON body, or a plain GET to an external geocoder. Each task runs onPreExecute,
 * doInBackground and onPostExecute in that order on a pool thread. The listener is therefore
 * invoked on that pool thread, not on the UI thread.
 */
package ru.zenrenix.tmtaxicaller.api;

import android.app.DialogFragment;
import android.content.Context;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.gui.forms.ExistingOrdersActivity;
import ru.zenrenix.tmtaxicaller.gui.forms.TaxiCallerActivity;
import ru.zenrenix.tmtaxicaller.gui.forms.dialogs.WaitDialog;
import ru.zenrenix.tmtaxicaller.gui.forms.dialogs.WaitForOrdersDialog;
import ru.zenrenix.tmtaxicaller.wrap.AppIdProvider;
import ru.zenrenix.tmtaxicaller.wrap.Customization;
import ru.zenrenix.tmtaxicaller.wrap.PlatformProvider;
import ru.zenrenix.tmtaxicaller.wrap.ServiceListProvider;
import ru.zenrenix.tmtaxicaller.wrap.SettingsProvider;

public class ApiCaller {

	/**
	 * Shows a progress dialog when the context is a TaxiCallerActivity, and sends no auth token
	 * because the user has no token yet.
	 */
	public static void startAuth(
			Context context,
			String userName,
			String phoneNumber,
			ResultListener resultListener) {
		TmApiTask authTask = new HttpGetApiTask(context, resultListener, true);
		// Names and values go into the query as they are: callers pass them encoded (ApiWrapper
		// URL-encodes the user name, and StringUtils.cleanPhoneNumber writes '+' as %2B).
		authTask.execute(
				String.format(
						START_AUTH_URI,
						getServicePath(context),
						ApiConst.USER_NAME_PARAM,
						userName,
						ApiConst.PHONE_PARAM,
						phoneNumber));
	}

	/**
	 * Identical to startAuth except for the endpoint, so the same caller-side encoding of the name
	 * and phone applies.
	 */
	public static void fastAuth(
			Context context,
			String userName,
			String phoneNumber,
			ResultListener resultListener) {
		TmApiTask authTask = new HttpGetApiTask(context, resultListener, true);
		authTask.execute(
				String.format(
						FAST_AUTH_URI,
						getServicePath(context),
						ApiConst.USER_NAME_PARAM,
						userName,
						ApiConst.PHONE_PARAM,
						phoneNumber));
	}

	/**
	 * The phone and code are placed into the query unencoded, so the phone must be in the same
	 * encoded form that was used for startAuth.
	 */
	public static void finishAuth(
			Context context,
			String phoneNumber,
			String code,
			ResultListener resultListener) {
		TmApiTask authTask = new HttpGetApiTask(context, resultListener, false);
		authTask.execute(
				String.format(
						FINISH_AUTH_URI,
						getServicePath(context),
						ApiConst.PHONE_PARAM,
						phoneNumber,
						ApiConst.CODE_PARAM,
						code));
	}

	/**
	 * The phone is substituted into the literal "phone=" parameter, while the token travels with
	 * the task rather than in the URL.
	 */
	public static void checkAuth(
			Context context,
			String phone,
			String authToken,
			ResultListener resultListener) {
		TmApiTask authTask = new HttpGetApiTask(context, resultListener, false, authToken);
		authTask.execute(String.format(CHECK_AUTH_URI, getServicePath(context), phone));
	}

	/**
	 * Crew groups and crew services are fetched without progress or token, and the program key
	 * captured by HttpGetApiTask is still sent.
	 */
	public static void getCrewGroups(Context context, ResultListener resultListener) {
		TmApiTask getCrewGroupsTask = new HttpGetApiTask(context, resultListener, false);
		getCrewGroupsTask.execute(String.format(GET_CREW_GROUPS_URI, getServicePath(context)));
	}

	public static void getCrewServices(Context context, ResultListener resultListener) {
		TmApiTask getCrewServicesTask = new HttpGetApiTask(context, resultListener, false);
		getCrewServicesTask.execute(String.format(GET_CREW_SERVICES_URI, getServicePath(context)));
	}

	/**
	 * Sends the order JSON as the POST body with the token and no progress dialog, so callers must
	 * provide their own feedback while it runs.
	 */
	public static void createOrder(Context context, String authToken, JSONObject order, ResultListener resultListener) {
		TmApiTask createOrderTask = new HttpPostApiTask(context, resultListener, false, authToken, order);
		createOrderTask.execute(String.format(CREATE_ORDER_URI, getServicePath(context)));
	}

	/**
	 * Always shows a progress dialog; use the overload below to choose.
	 */
	public static void getAvailableCrews(
			Context context,
			String authToken,
			JSONObject order,
			ResultListener resultListener) {
		TmApiTask getAvailableCrewsTask = new HttpPostApiTask(context, resultListener, true, authToken, order);
		getAvailableCrewsTask.execute(String.format(OPTIMAL_CREWS_URI, getServicePath(context)));
	}

	public static void getAvailableCrews(
			Context context,
			String authToken,
			JSONObject order,
			ResultListener resultListener,
			boolean needProgress) {
		TmApiTask getAvailableCrewsTask = new HttpPostApiTask(context, resultListener, needProgress, authToken, order);
		getAvailableCrewsTask.execute(String.format(OPTIMAL_CREWS_URI, getServicePath(context)));
	}

	/**
	 * Posts the chosen crew data with a progress dialog.
	 */
	public static void selectCrew(Context context, String authToken, JSONObject data, ResultListener resultListener) {
		TmApiTask selectCrewTask = new HttpPostApiTask(context, resultListener, true, authToken, data);
		selectCrewTask.execute(String.format(SELECT_CREW_URI, getServicePath(context)));
	}

	/**
	 * Runs silently, so it can be called repeatedly as the order form changes.
	 */
	public static void estimateCost(Context context, String authToken, JSONObject order, ResultListener resultListener) {
		TmApiTask estimateCostTask = new HttpPostApiTask(context, resultListener, false, authToken, order);
		estimateCostTask.execute(String.format(ESTIMATE_COST_URI, getServicePath(context)));
	}

	public static void getExistingOrders(
			Context context,
			String authToken,
			ResultListener resultListener) {
		TmApiTask getExistingOrdersTask = new HttpGetApiTask(context, resultListener, false, authToken);
		getExistingOrdersTask.execute(String.format(GET_EXSISTING_ORDERS_URI, getServicePath(context)));
	}

	/**
	 * The order id is added as the ORDER_ID_PARAM query value without encoding.
	 */
	public static void getOrder(
			Context context,
			String orderId,
			String authToken,
			boolean needProgress,
			ResultListener resultListener) {
		TmApiTask getOrderTask = new HttpGetApiTask(context, resultListener, needProgress, authToken);
		getOrderTask.execute(String.format(GET_ORDER_URI, getServicePath(context), ApiConst.ORDER_ID_PARAM, orderId));
	}

	public static void sendFeedback(
			Context context,
			String authToken,
			JSONObject rateData,
			ResultListener resultListener) {
		TmApiTask sendFeedbackTask = new HttpPostApiTask(context, resultListener, true, authToken, rateData);
		sendFeedbackTask.execute(String.format(FEEDBACK_URI, getServicePath(context)));
	}

	/**
	 * Uses the program key last recorded by ServiceListProvider; getCustomOfficeInfo below uses an
	 * explicit key instead.
	 */
	public static void getOfficeInfo(Context context, boolean needProgress, ResultListener resultListener) {
		TmApiTask getOfficeInfoTask = new HttpGetApiTask(context, resultListener, needProgress);
		getOfficeInfoTask.execute(String.format(ABOUT_OFFICE_URI, getServicePath(context)));
	}

	/**
	 * The progress dialog is shown but cannot be cancelled, and the caller's timeout is passed
	 * through to HttpUtils.callGet.
	 */
	public static void getCustomOfficeInfo(Context context, String programKey, int timeout, ResultListener resultListener) {
		TmApiTask getOfficeInfoTask = new HttpGetApiTask(
				context,
				resultListener,
				true,
				false,
				timeout,
				programKey);
		getOfficeInfoTask.execute(String.format(ABOUT_OFFICE_URI, getServicePath(context)));
	}

	/**
	 * The news version and the news list share a signature, so a caller can compare the version
	 * before fetching the list.
	 */
	public static void getNewsVersion(Context context, boolean needProgress, ResultListener resultListener) {
		TmApiTask getNewsVersionTask = new HttpGetApiTask(context, resultListener, needProgress);
		getNewsVersionTask.execute(String.format(GET_NEWS_VESRION_URI, getServicePath(context)));
	}

	public static void getNews(Context context, boolean needProgress, ResultListener resultListener) {
		TmApiTask getNewsTask = new HttpGetApiTask(context, resultListener, needProgress);
		getNewsTask.execute(String.format(GET_NEWS_URI, getServicePath(context)));
	}

	/**
	 * Cancels an order by posting orderData with a progress dialog.
	 */
	public static void rejectOrder(
			Context context,
			String authToken,
			JSONObject orderData,
			ResultListener resultListener) {
		TmApiTask rejectOrderTask = new HttpPostApiTask(context, resultListener, true, authToken, orderData);
		rejectOrderTask.execute(String.format(REJECT_ORDER_URI, getServicePath(context)));
	}

	/**
	 * UTF-8 encoding of searchData is what makes the checked UnsupportedEncodingException part of
	 * the signature; the service takes longitude before latitude.
	 */
	public static void reverseGeoCodeWithYandex(Context context,
												String searchData,
												double latitudeCenter,
												double longitudeCenter,
												double latitudeOffset,
												double longitudeOffset,
												ResultListener resultListener) throws UnsupportedEncodingException {
		HttpExternalGetApiTask geoCodeTask = new HttpExternalGetApiTask(context, resultListener, false);
		// Locale.ENGLISH keeps '.' as the decimal separator for %f, and "%%2C" produces a literal
		// "%2C", which is an encoded comma. For example, longitude 37.5 and latitude 55.75 become
		// "ll=37.500000%2C55.750000".
		geoCodeTask.execute(
				String.format(
						Locale.ENGLISH,
						YANDEX_REVERSE_GEO_CODE_URI,
						URLEncoder.encode(searchData, "UTF-8"),
						longitudeCenter,
						latitudeCenter,
						longitudeOffset,
						latitudeOffset));
	}

	/**
	 * Same coordinate ordering and formatting as the reverse geocode above, with maxCount as the
	 * results limit and lang and apiKey inserted as given without encoding.
	 */
	public static void geocodeWithYandexSprav(Context context,
											  String searchText,
											  double latitudeCenter,
											  double longitudeCenter,
											  double latitudeOffset,
											  double longitudeOffset,
											  int maxCount,
											  String lang,
											  String apiKey,
											  ResultListener resultListener) throws UnsupportedEncodingException {
		HttpExternalGetApiTask geocodeTask = new HttpExternalGetApiTask(context, resultListener, false);
		geocodeTask.execute(
				String.format(
						Locale.ENGLISH,
						YANDEX_SPRAV_SEARCH_URI,
						URLEncoder.encode(searchText, "UTF-8"),
						longitudeCenter,
						latitudeCenter,
						longitudeOffset,
						latitudeOffset,
						maxCount,
						lang,
						apiKey));
	}

	/**
	 * Only the search text is URL-encoded; regionID and maxCount are formatted as integers and the
	 * key is inserted as is.
	 */
	public static void geocodeWith2GisGeoSearch(Context context,
											  String searchText,
											  int regionID,
											  int maxCount,
											  String apiKey,
											  ResultListener resultListener) throws UnsupportedEncodingException {
		HttpExternalGetApiTask geocodeTask = new HttpExternalGetApiTask(context, resultListener, false);
		geocodeTask.execute(
				String.format(
						Locale.ENGLISH,
						DGIS_FORWARD_GEO_SEARCH_URI,
						URLEncoder.encode(searchText, "UTF-8"),
						regionID,
						maxCount,
						apiKey));
	}

	/**
	 * The point is written as "longitude,latitude" with a plain comma, and the template fixes
	 * page_size at 1, so at most one object comes back.
	 */
	public static void reverseGeocodeWith2GisGeoSearch(Context context,
											 double latitude,
											 double longitude,
											 double radius,
											 String apiKey,
											 ResultListener resultListener) {
		HttpExternalGetApiTask geocodeTask = new HttpExternalGetApiTask(context, resultListener, false);
		geocodeTask.execute(
				String.format(
						Locale.ENGLISH,
						DGIS_REVERSE_GEO_SEARCH_URI,
						longitude,
						latitude,
						radius,
						apiKey));
	}

	/**
	 * Same shape as the geo search but for the company catalog; regionID goes through %s, which
	 * for an int yields the same decimal digits as %d.
	 */
	public static void geocodeWith2GisCompanySearch(Context context,
											 String searchText,
											 int regionID,
											 int maxCount,
											 String apiKey,
											 ResultListener resultListener) throws UnsupportedEncodingException {
		HttpExternalGetApiTask geocodeTask = new HttpExternalGetApiTask(context, resultListener, false);
		geocodeTask.execute(
				String.format(
						Locale.ENGLISH,
						DGIS_FORWARD_COMPANY_SEARCH_URI,
						URLEncoder.encode(searchText, "UTF-8"),
						regionID,
						maxCount,
						apiKey));
	}

	/**
	 * Transport-station variant of the 2GIS search, with the same encoding and paging as the
	 * company search.
	 */
	public static void geocodeWith2GisTransportSearch(Context context,
											 String searchText,
											 int regionID,
											 int maxCount,
											 String apiKey,
											 ResultListener resultListener) throws UnsupportedEncodingException {
		HttpExternalGetApiTask geocodeTask = new HttpExternalGetApiTask(context, resultListener, false);
		geocodeTask.execute(
				String.format(
						Locale.ENGLISH,
						DGIS_FORWARD_TRANSPORT_SEARCH_URI,
						URLEncoder.encode(searchText, "UTF-8"),
						regionID,
						maxCount,
						apiKey));
	}

	/**
	 * Produces the lowercase literals the address endpoints expect for their get_streets,
	 * get_points and get_houses flags.
	 */
	private static String toApiParam(boolean value) {
		return value ? "true" : "false";
	}

	/**
	 * Omits the port, so a direct address is combined with the same "taxi_caller_api/<version>"
	 * path used by the normal service path.
	 */
	private static String getServicePathWithUrl(Context context, String address) {
		return String.format(BASE_URL_WITHOUT_PORT_FORMAT, address) + getServiceApiPath(context);
	}

	/**
	 * Searches platform addresses by street prefix; street must be non-null because it is always
	 * passed to URLEncoder.encode.
	 */
	public static void reverseGeoCodeWithZenreNix(Context context,
													String authToken,
													boolean getStreets,
													boolean getPoints,
													boolean getHouses,
													String street,
													int maxCount,
													ResultListener resultListener) throws UnsupportedEncodingException {
		TmApiTask geoCodeTask = new HttpGetApiTask(context, resultListener, false, authToken);
		// The certificate resource must be attached before execute, because the pool thread reads
		// it through getServerCertificates when the request is sent.
		if (Customization.geoCodeDirectToTM()) {
			geoCodeTask.setServerCertificates(new int[]{R.raw.tm_ca_root_cert});
		}
		// getStreets true, getPoints false, getHouses true and street "Main St" format to
		// "get_streets=true&get_points=false&get_houses=true&street=Main+St".
		geoCodeTask.execute(
				String.format(
						ZENRENIX_REVERSE_GEO_CODE_URI,
						Customization.geoCodeDirectToTM() ? getServicePathWithUrl(context, Customization.getTmAddress())
								: getServicePath(context),
						toApiParam(getStreets),
						toApiParam(getPoints),
						toApiParam(getHouses),
						URLEncoder.encode(street, "UTF-8"),
						maxCount));
	}

	/**
	 * Adds house and city filters; when either is null the parameter is still sent, but with an
	 * empty value.
	 */
	public static void reverseGeoCodeWithZenreNix(Context context,
													String authToken,
													boolean getStreets,
													boolean getPoints,
													boolean getHouses,
													String street,
													String house,
													String city,
													int maxCount,
													ResultListener resultListener) throws UnsupportedEncodingException {
		TmApiTask geoCodeTask = new HttpGetApiTask(context, resultListener, false, authToken);
		if (Customization.geoCodeDirectToTM()) {
			geoCodeTask.setServerCertificates(new int[]{R.raw.tm_ca_root_cert});
		}
		geoCodeTask.execute(
				String.format(
						ZENRENIX_REVERSE_GEO_CODE_WITH_OPTIONAL_PARAMETERS_URI,
						Customization.geoCodeDirectToTM() ? getServicePathWithUrl(context, Customization.getTmAddress())
								: getServicePath(context),
						toApiParam(getStreets),
						toApiParam(getPoints),
						toApiParam(getHouses),
						URLEncoder.encode(street, "UTF-8"),
						house != null ? URLEncoder.encode(house, "UTF-8") : "",
						city != null ? URLEncoder.encode(city, "UTF-8") : "",
						maxCount));
	}

	/**
	 * Needs no encoding step because only two formatted numbers are inserted, longitude first.
	 */
	public static void forwardGeoCodeWithYandex(Context context,
												double latitude,
												double longitude,
												ResultListener resultListener) {
		HttpExternalGetApiTask geoCodeTask = new HttpExternalGetApiTask(context, resultListener, false);
		geoCodeTask.execute(
				String.format(
						Locale.ENGLISH,
						YANDEX_FORWARD_GEO_CODE_URI,
						longitude,
						latitude));
	}

	/**
	 * Posts the geocode parameters as a JSON body, choosing the direct address and pinned
	 * certificate by the same rule as the address search.
	 */
	public static void forwardGeoCodeWithZenreNix(Context context,
													String authToken,
													JSONObject geoCodeParams,
													ResultListener resultListener) {
		HttpPostApiTask geoCodeTask = new HttpPostApiTask(context, resultListener, false, authToken, geoCodeParams);
		if (Customization.geoCodeDirectToTM()) {
			geoCodeTask.setServerCertificates(new int[]{R.raw.tm_ca_root_cert});
		}
		geoCodeTask.execute(
				String.format(
						ZENRENIX_FORWARD_GEO_CODE_URI,
						Customization.geoCodeDirectToTM() ? getServicePathWithUrl(context, Customization.getTmAddress())
								: getServicePath(context)));
	}

	/**
	 * Lets the caller control the progress dialog, its cancellability and the timeout, which suits
	 * connection checks.
	 */
	public static void getServerTime(Context context, ResultListener resultListener,
									 boolean showProgress, boolean isCancellable, int timeout) {
		TmApiTask getServerTimeTask = new HttpGetApiTask(context, resultListener, showProgress, isCancellable, timeout);
		getServerTimeTask.execute(String.format(GET_SERVER_TIME_URI, getServicePath(context)));
	}

	/**
	 * Never shows progress, and reads its timeout from the check_connection_timeout integer
	 * resource.
	 */
	public static void getCustomization(Context context, ResultListener resultListener) {
		TmApiTask getCustomizationTask = new HttpGetApiTask(
				context,
				resultListener,
				false,
				false,
				context.getResources().getInteger(R.integer.check_connection_timeout));
		getCustomizationTask.execute(String.format(GET_OPTIONS_URI, getServicePath(context)));
	}

	/**
	 * Sends GET requests with the token, program key, app id, timeout and optional certificates.
	 */
	public static class HttpGetApiTask extends TmApiTask {

		/**
		 * Captured when the task is built rather than when it runs, so a program key that changes
		 * between those moments is not picked up.
		 */
		private String mProgramKey;

		public HttpGetApiTask(Context context, ResultListener resultListener, Boolean needProgress, String authToken) {
			super(context, resultListener, needProgress, authToken);
			setProgramKey();
		}

		public HttpGetApiTask(Context context, ResultListener resultListener, Boolean needProgress) {
			super(context, resultListener, needProgress);
			setProgramKey();
		}

		public HttpGetApiTask(Context context,
							  ResultListener resultListener,
							  Boolean needProgress,
							  boolean isProgressCancellable,
							  int timeout) {
			super(context, resultListener, needProgress, isProgressCancellable, timeout);
			setProgramKey();
		}

		/**
		 * This constructor alone skips setProgramKey, so the supplied key is sent even if it is
		 * null.
		 */
		public HttpGetApiTask(Context context,
							  ResultListener resultListener,
							  Boolean needProgress,
							  boolean isProgressCancellable,
							  int timeout,
							  String programKey) {
			super(context, resultListener, needProgress, isProgressCancellable, timeout);
			mProgramKey = programKey;
		}

		private void setProgramKey() {
			mProgramKey = ServiceListProvider.instance().getLastProgramKey();
		}

		/**
		 * param is the fully formatted URL given to execute; mTimeout is 0 unless a timeout
		 * constructor was used.
		 */
		@Override
		protected JSONObject internalDoInBackground(String param)
				throws URISyntaxException, IOException, JSONException {
			return HttpUtils.callGet(param, mAuthToken, mProgramKey, getAppId(), mTimeout, getServerCertificates());
		}

	}

	/**
	 * Unlike GET tasks, POST tasks take no timeout and read the program key on the pool thread at
	 * send time.
	 */
	public static class HttpPostApiTask extends TmApiTask {

		private JSONObject mBody;

		public HttpPostApiTask(
				Context context,
				ResultListener resultListener,
				Boolean needProgress,
				String authToken,
				JSONObject body) {
			super(context, resultListener, needProgress, authToken);
			mBody = body;
		}

		@Override
		protected JSONObject internalDoInBackground(String param) throws URISyntaxException, IOException, JSONException {
			return HttpUtils.callPost(
					param,
					mAuthToken,
					mBody,
					ServiceListProvider.instance().getLastProgramKey(),
					getAppId(),
					getServerCertificates());
		}
	}

	/**
	 * Used for third-party geocoders: the call carries no token, program key, app id or
	 * certificates.
	 */
	public static class HttpExternalGetApiTask extends TmApiTask {

		public HttpExternalGetApiTask(Context context, ResultListener resultListener, Boolean needProgress) {
			super(context, resultListener, needProgress);
		}

		@Override
		protected JSONObject internalDoInBackground(String param)
				throws URISyntaxException, IOException, JSONException {
			return HttpUtils.callExternalGet(param);
		}

		/**
		 * External responses have no platform code field, so any parsed response counts as success
		 * (0) and only a null result maps to NETWORK_ERROR.
		 */
		@Override
		protected int getApiCode(JSONObject result) {
			return result == null ? ApiConst.NETWORK_ERROR : 0;
		}

	}

	/**
	 * Turns the JSON response into a (code, JSON) pair for ResultListener, and lets callers attach
	 * server certificates.
	 */
	public abstract static class TmApiTask extends ApiTask<JSONObject, ResultListener> {

		/**
		 * Stays null unless setServerCertificates is called, and is passed unchanged to HttpUtils.
		 */
		protected int[] mServerCertificates = null;

		public TmApiTask(Context context, ResultListener resultListener, Boolean needProgress) {
			super(context, resultListener, needProgress);
		}

		public TmApiTask(Context context,
						 ResultListener resultListener,
						 Boolean needProgress,
						 boolean isProgressCancellable,
						 int timeout) {
			super(context, resultListener, needProgress, isProgressCancellable, timeout);
		}

		public TmApiTask(Context context, ResultListener resultListener, Boolean needProgress, String authToken) {
			super(context, resultListener, needProgress, authToken);
		}

		/**
		 * Runs on the pool thread right after the dialog dismissal has been posted, so result may
		 * be null after any failure.
		 */
		@Override
		protected void callResultListener(JSONObject result) {
			mResultListener.onResult(getApiCode(result), result);
		}

		protected String getAppId() {
			return AppIdProvider.getAppId(mContext);
		}

		public int[] getServerCertificates() {
			return mServerCertificates;
		}

		public void setServerCertificates(int[] serverCertificates) {
			mServerCertificates = serverCertificates;
		}
	}

	/**
	 * Implemented as a Runnable so it can be submitted to the shared executor: execute stores the
	 * URL, and run performs the pre, background and post steps in order.
	 */
	public abstract static class ApiTask<ApiData, ApiListener> implements Runnable {

		/**
		 * Shared by every task of every subclass; with two threads, at most two requests are in
		 * flight and the rest wait in submission order.
		 */
		private static ExecutorService mExecutorService = null;

		protected DialogFragment mProgressDialog;
		protected ApiListener mResultListener;
		protected String mAuthToken = null;
		protected Boolean mNeedProgress;
		/**
		 * Set only when the context is a TaxiCallerActivity; otherwise no progress dialog is shown
		 * even when mNeedProgress is true.
		 */
		protected TaxiCallerActivity mActivity = null;
		protected Context mContext;
		String mParam = null;
		protected boolean mIsProgressCancellable = true;
		protected int mTimeout = 0;

		/**
		 * Defaults to a cancellable dialog and a timeout of 0 through the constructor chain below.
		 */
		public ApiTask(Context context, ApiListener resultListener, Boolean needProgress) {
			this(context, resultListener, needProgress, true);
		}

		public ApiTask(Context context, ApiListener resultListener, Boolean needProgress, boolean isProgressCancellable) {
			this(context, resultListener, needProgress, isProgressCancellable, 0);
		}

		public ApiTask(Context context,
					   ApiListener resultListener,
					   Boolean needProgress,
					   boolean isProgressCancellable,
					   int timeout) {
			mIsProgressCancellable = isProgressCancellable;
			mContext = context;
			if (mContext instanceof TaxiCallerActivity) {
				mActivity = (TaxiCallerActivity) mContext;
			}
			mResultListener = resultListener;
			mNeedProgress = needProgress;

			// The pool is created lazily the first time any task is constructed, with a second
			// null check inside the lock.
			if (mExecutorService == null) {
				synchronized (getClass()) {
					if (mExecutorService == null)
						mExecutorService = Executors.newFixedThreadPool(2);
				}
			}
			mTimeout = timeout;
		}

		/**
		 * Delegates to the three-argument constructor, then stores the token that the GET and POST
		 * subclasses send with their requests.
		 */
		public ApiTask(Context context, ApiListener resultListener, Boolean needProgress, String authToken) {
			this(context, resultListener, needProgress);
			mAuthToken = authToken;
		}

		/**
		 * Posts the dialog creation to the UI thread without waiting for it, so the request may
		 * already be running when the dialog appears.
		 */
		protected void onPreExecute() {
			if (mNeedProgress && mActivity != null)
				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							// The existing orders screen gets a plain wait dialog...
							if (mContext instanceof ExistingOrdersActivity)
								mProgressDialog = new WaitDialog();
							else // ...and all other activities are using the same waitForOrders dialog.
								mProgressDialog = new WaitForOrdersDialog();
							mProgressDialog.setCancelable(mIsProgressCancellable);
							mProgressDialog.show(mActivity.getFragmentManager(), null);
						} catch (Exception e) {
							mProgressDialog = null;
							e.printStackTrace();
						}
					}
				});
		}

		/**
		 * Every exception is printed and turned into a null result, which getApiCode then reports
		 * as NETWORK_ERROR.
		 */
		protected ApiData doInBackground(String param) {
			ApiData result = null;
			try {
				result = internalDoInBackground(param);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}

		protected abstract ApiData internalDoInBackground(String param)
				throws Exception;

		/**
		 * The dismissal is posted after the show runnable from onPreExecute, so the UI thread runs
		 * them in that order and the dialog exists when it is dismissed.
		 */
		protected void onPostExecute(ApiData result) {
			if (mNeedProgress && mActivity != null)
				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							if (mProgressDialog != null)
								mProgressDialog.dismiss();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			callResultListener(result);
		}

		/**
		 * Returns immediately; the URL is kept in mParam until run picks it up on a pool thread.
		 */
		public void execute(String param) {
			mParam = param;
			mExecutorService.execute(this);
		}

		@Override
		public void run() {
			onPreExecute();
			ApiData result = doInBackground(mParam);
			onPostExecute(result);
		}

		protected abstract void callResultListener(ApiData result);

		/**
		 * Reads the integer CODE_FIELD from the response; a null response, a missing field or a
		 * value that is not an int all give NETWORK_ERROR.
		 */
		protected int getApiCode(JSONObject result) {
			int apiCode = ApiConst.NETWORK_ERROR;
			if (result != null) {
				try {
					apiCode = result.getInt(ApiConst.CODE_FIELD);
				} catch (JSONException ex) {
				}
			}
			return apiCode;
		}
	}

	/**
	 * Receives the result code and the parsed JSON, which may be null; it is called on a pool
	 * thread, so UI work must be posted to the UI thread.
	 */
	public interface ResultListener {
		void onResult(int resultCode, JSONObject result);
	}

	/**
	 * In every platform template, %1$s is the service path from getServicePath or
	 * getServicePathWithUrl, and later positions are query names and values.
	 */
	private static final String API_PATH_FORMAT = "taxi_caller_api/%s";
	private static final String BASE_URL_FORMAT = "https://%1$s:%2$s/";
	private static final String BASE_URL_WITHOUT_PORT_FORMAT = "https://%1$s/";
	private static final String START_AUTH_URI = "%1$s/start_auth?%2$s=%3$s&%4$s=%5$s";
	private static final String FAST_AUTH_URI = "%1$s/fast_auth?%2$s=%3$s&%4$s=%5$s";
	private static final String FINISH_AUTH_URI = "%1$s/finish_auth?%2$s=%3$s&%4$s=%5$s";
	private static final String CHECK_AUTH_URI = "%1$s/check_auth?phone=%2$s";
	private static final String SELECT_CREW_URI = "%1$s/set_crew";
	private static final String OPTIMAL_CREWS_URI = "%1$s/get_optimal_crews";
	private static final String GET_CREW_GROUPS_URI = "%1$s/get_crew_groups";
	private static final String GET_CREW_SERVICES_URI = "%1$s/get_requirements";
	private static final String CREATE_ORDER_URI = "%1$s/create_order";
	private static final String ESTIMATE_COST_URI = "%1$s/calc_order_cost";
	private static final String GET_ORDER_URI = "%1$s/get_order_state?%2$s=%3$s";
	private static final String SET_ORDER_PAYMENT_URI = "%1$s/set_order_payment_details";
	private static final String FEEDBACK_URI = "%1$s/feed_back";
	private static final String GET_EXSISTING_ORDERS_URI = "%1$s/get_my_orders";
	private static final String GET_OPTIONS_URI = "%1$s/get_options";
	private static final String ABOUT_OFFICE_URI = "%1$s/get_taxi_info";
	public static final String CHECK_REFERRAL_CODE_URI = "%1$s/check_referral_code?%2$s=%3$s";
	private static final String GET_NEWS_VESRION_URI = "%1$s/get_news_version";
	private static final String GET_NEWS_URI = "%1$s/get_news";
	private static final String REJECT_ORDER_URI = "%1$s/cancel_order";
	private static final String YANDEX_FORWARD_GEO_CODE_URI = "http://geocode-maps.yandex.ru/1.x/?geocode=%1$f%%2C%2$f&format=json";
	private static final String YANDEX_REVERSE_GEO_CODE_URI = "http://geocode-maps.yandex.ru/1.x/?geocode=%1$s&ll=%2$f%%2C%3$f&spn=%4$f%%2C%5$f&rspn=1&format=json";
	private static final String YANDEX_SPRAV_SEARCH_URI = "https://search-maps.yandex.ru/v1/?text=%1$s&ll=%2$f%%2C%3$f&spn=%4$f%%2C%5$f&rspn=1&results=%6$d&lang=%7$s&apikey=%8$s";
	private static final String ZENRENIX_REVERSE_GEO_CODE_URI =
			"%1$s/get_addresses_like?get_streets=%2$s&get_points=%3$s&get_houses=%4$s&street=%5$s&max_addresses_count=%6$d";
	private static final String ZENRENIX_REVERSE_GEO_CODE_WITH_OPTIONAL_PARAMETERS_URI =
			"%1$s/get_addresses_like?get_streets=%2$s&get_points=%3$s&get_houses=%4$s&street=%5$s&house=%6$s&city=%7$s&max_addresses_count=%8$d";
	private static final String ZENRENIX_FORWARD_GEO_CODE_URI = "%1$s/get_addresses_in_radius";
	private static final String GET_SERVER_TIME_URI = "%1$s/get_server_time";
	private static final String DGIS_FORWARD_TRANSPORT_SEARCH_URI = "https://catalog.api.2gis.ru/2.0/transport/station/search?q=%1$s&region_id=%2$s&page=1&page_size=%3$d&key=%4$s";
	private static final String DGIS_FORWARD_COMPANY_SEARCH_URI = "https://catalog.api.2gis.ru/2.0/catalog/branch/search?q=%1$s&region_id=%2$s&fields=items.address,items.adm_div,items.point&page=1&page_size=%3$d&key=%4$s";
	private static final String DGIS_FORWARD_GEO_SEARCH_URI = "https://catalog.api.2gis.ru/2.0/geo/search?q=%1$s&region_id=%2$d&fields=items.address,items.adm_div,items.geometry.selection&page=1&page_size=%3$d&format=json&key=%4$s";
	private static final String DGIS_REVERSE_GEO_SEARCH_URI = "https://catalog.api.2gis.ru/2.0/geo/search?point=%1$f,%2$f&radius=%3$f&fields=items.address,items.adm_div,items.geometry.selection&type=attraction,building,poi,street,gate,parking&page=1&page_size=1&format=json&key=%4$s";
	private static final String GET_BALANCE_URI = "%1$s/get_client_info";

	/**
	 * Cached for the life of the process; after the first read, a change in PlatformProvider or in
	 * resources is not seen unless testInit overwrites these fields.
	 */
	private static String serviceAddress = null;
	private static String servicePort = null;
	private static String serviceApiVersion = null;

	private static String getServiceAddress(Context context) {
		if (serviceAddress == null) {
			serviceAddress = PlatformProvider.getPlatformAddress(context);
		}
		return serviceAddress;
	}

	private static String getServicePort(Context context) {
		if (servicePort == null) {
			servicePort = context.getString(R.string.service_port);
		}
		return servicePort;
	}

	private static String getServiceApiVersion(Context context) {
		if (serviceApiVersion == null) {
			serviceApiVersion = context.getString(R.string.api_version);
		}
		return serviceApiVersion;
	}

	/**
	 * Overrides the cached address, port and version from settings; a setting returned as null is
	 * reloaded from PlatformProvider or resources on the next lookup.
	 */
	public static void testInit(SettingsProvider settingsProvider) {
		 serviceAddress = settingsProvider.getStringSetting("server_address");
		 servicePort = settingsProvider.getStringSetting("server_port");
		 serviceApiVersion = settingsProvider.getStringSetting("api_version");
	}

	private static String getServiceBaseUrl(Context context) {
		return String.format(
				BASE_URL_FORMAT,
				getServiceAddress(context),
				getServicePort(context));
	}
	
	private static String getServiceApiPath(Context context) {
		return String.format(API_PATH_FORMAT, getServiceApiVersion(context));
	}
	
	public static String getServicePath(Context context) {
		return getServiceBaseUrl(context) + getServiceApiPath(context);
	}

	/**
	 * Fetches client info, including the balance, through the GET_BALANCE_URI template, with the
	 * token and optional progress.
	 */
	public static void getClientInfo(Context context,
									 String authToken,
									 boolean needProgress,
									 ResultListener resultListener) {
		TmApiTask getBalanceTask = new HttpGetApiTask(context, resultListener, needProgress, authToken);
		getBalanceTask.execute(String.format(GET_BALANCE_URI, getServicePath(context)));
	}

	/**
	 * Posts payment details for an order, and the caller chooses whether progress is shown.
	 */
	public static void setOrderPayment(Context context, String authToken,
									   JSONObject data, boolean needProgress,
									   ResultListener listener) {
		TmApiTask setPaymentTask = new HttpPostApiTask(context, listener, needProgress, authToken, data);
		setPaymentTask.execute(String.format(SET_ORDER_PAYMENT_URI, getServicePath(context)));
	}

}
