/*
 * Checks a promo or referral code with the server on the IntentService worker thread and reports
 * the outcome through a local broadcast. Both start actions run the same check; the action is
 * echoed in the result so receivers can tell an entry-screen check from a pre-order check.
 * Credentials are reloaded from the providers before each request. A code the server accepts is
 * stored as the invite promo code before the success broadcast goes out.
 */
package ru.zenrenix.tmtaxicaller.api;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.wrap.AppIdProvider;
import ru.zenrenix.tmtaxicaller.wrap.ServiceListProvider;
import ru.zenrenix.tmtaxicaller.wrap.SettingsProvider;

public class PromoCodeCheckIntentService extends IntentService {

  /**
   * Private extra key; only the two start helpers put the code into intents.
   */
  private static final String CODE_PARAM =
          "ru.zenrenix.tmtaxicaller.api.extra.CODE";

  public static final String ACTION_CHECK_CODE_TO_ENTER =
          "ru.zenrenix.tmtaxicaller.api.action.CHECK_CODE_TO_ENTER";
  public static final String ACTION_CHECK_CODE_BEFORE_CREATING_ORDER =
          "ru.zenrenix.tmtaxicaller.api.action.CHECK_CODE_BEFORE_CREATING_ORDER";

  /**
   * Extra that echoes which start action produced the result.
   */
  public static final String REQUESTING_ACTION = "REQUESTING_ACTION";
  public static final String RESULT_TYPE_RETURN_PARAM =
          "ru.zenrenix.tmtaxicaller.api.extra.RESULT_TYPE";
  public static final String SUCCESS_RETURN_PARAM =
          "ru.zenrenix.tmtaxicaller.api.extra.IS_SUCCESS_RETURN_PARAM";
  public static final String REQUEST_ERROR_CODE_RETURN_PARAM =
          "ru.zenrenix.tmtaxicaller.api.extra.REQUEST_ERROR_CODE_RETURN_PARAM";
  public static final String PROMO_CODE_RETURN_PARAM =
          "ru.zenrenix.tmtaxicaller.api.extra.PROMO_CODE_RETURN_PARAM";

  /**
   * RESULT_TYPE_SUCCESS means the server answered with code 0; whether the promo code itself was
   * accepted is in SUCCESS_RETURN_PARAM.
   */
  public static final int RESULT_TYPE_SUCCESS = 0;
  public static final int RESULT_TYPE_ERROR = 1;

  /**
   * Request credentials, refreshed by initIfNeeded for every handled intent.
   */
  private String authToken;
  private String programKey;
  private String appId;

  private SettingsProvider settingsProvider;

  public PromoCodeCheckIntentService() {
    super("PromoCodeCheckIntentService");
  }

  public static void startActionCheckCodeToEnter(Context context, String promoCode) {
    Intent intent = new Intent(context, PromoCodeCheckIntentService.class);
    intent.setAction(ACTION_CHECK_CODE_TO_ENTER);
    intent.putExtra(CODE_PARAM, promoCode);

    context.startService(intent);
  }

  public static void startActionCheckCodeBeforeCreatingOrder(Context context, String promoCode) {
    Intent intent = new Intent(context, PromoCodeCheckIntentService.class);
    intent.setAction(ACTION_CHECK_CODE_BEFORE_CREATING_ORDER);
    intent.putExtra(CODE_PARAM, promoCode);
    context.startService(intent);
  }

  /**
   * Intents are handled one at a time; a null intent is skipped, and an unknown action still
   * reloads credentials but sends no broadcast.
   */
  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      initIfNeeded();

      final String action = intent.getAction();
      if (ACTION_CHECK_CODE_BEFORE_CREATING_ORDER.equals(action) ||
              ACTION_CHECK_CODE_TO_ENTER.equals(action)) {
        final String promoCode = intent.getStringExtra(CODE_PARAM);
        handleActionCheckCode(promoCode, action);
      }
    }
  }

  /**
   * Reloads every value on each call, not just the first, so a token or key changed since the
   * previous request is used.
   */
  private void initIfNeeded() {
    appId = AppIdProvider.getAppId(this);
    programKey = ServiceListProvider.instance().getLastProgramKey();
    settingsProvider = new SettingsProvider(this);
    authToken = settingsProvider.getAuthToken();
  }

  private void handleActionCheckCode(String promoCode, String requestingAction) {
    // Resource value passed as the timeout in milliseconds.
    long checkConnectionTimeout =
            getResources().getInteger(R.integer.check_connection_timeout);

    try {
      // The code is URL-encoded, so a space becomes "+"; for example "AB 12" is sent as "AB+12".
      String urlString = String.format(ApiCaller.CHECK_REFERRAL_CODE_URI,
              ApiCaller.getServicePath(this),
              ApiConst.REFERRAL_CODE_PARAM,
              promoCode == null ? null : URLEncoder.encode(promoCode, "UTF-8"));

      // Null certificates leave the client on default trust.
      JSONObject result = HttpUtils.callGet(urlString, authToken, programKey, appId,
              checkConnectionTimeout, null);

      // Null means a non-200 reply, reported the same way as a failed connection.
      if (result == null) {
        sendErrorBroadcast(promoCode, ApiConst.NETWORK_ERROR, requestingAction);
        return;
      }

      // A nonzero code is forwarded unchanged as the error code, and data is not read.
      int errorCode = result.getInt(ApiConst.CODE_FIELD);
      if (errorCode != 0) {
        sendErrorBroadcast(promoCode, errorCode, requestingAction);
        return;
      }

      // "success" inside data says whether the server accepted the code.
      JSONObject data = result.getJSONObject(ApiConst.DATA_OBJECT);
      boolean isSuccess = data.getBoolean(ApiConst.SUCCESS_FIELD);

      sendRequestSuccessBroadcast(promoCode, isSuccess, requestingAction);
    }
    catch (IOException | JSONException | URISyntaxException e) {
      e.printStackTrace();
      // Transport failures and malformed JSON alike surface to receivers as NETWORK_ERROR.
      sendErrorBroadcast(promoCode, ApiConst.NETWORK_ERROR, requestingAction);
    }
  }

  private void sendErrorBroadcast(final String promoCode, int errorCode, String requestingAction) {
    LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);

    Intent intent = new Intent();
    // Both broadcasts use this action; receivers tell them apart by RESULT_TYPE_RETURN_PARAM.
    intent.setAction("ru.zenrenix.tmtaxicaller.intent_service.RESULT");
    intent.putExtra(REQUESTING_ACTION, requestingAction);
    intent.putExtra(RESULT_TYPE_RETURN_PARAM, RESULT_TYPE_ERROR);
    intent.putExtra(PROMO_CODE_RETURN_PARAM, promoCode);
    intent.putExtra(REQUEST_ERROR_CODE_RETURN_PARAM, errorCode);

    localBroadcastManager.sendBroadcast(intent);
  }

  private void sendRequestSuccessBroadcast(final String promoCode, boolean isSuccess, String requestingAction) {
    // Saved before broadcasting, so a receiver reading settings on success already sees the new
    // code.
    if (isSuccess) {
      settingsProvider.setInvitePromoCode(promoCode);
    }

    LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);

    Intent intent = new Intent();
    intent.setAction("ru.zenrenix.tmtaxicaller.intent_service.RESULT");
    intent.putExtra(REQUESTING_ACTION, requestingAction);
    intent.putExtra(RESULT_TYPE_RETURN_PARAM, RESULT_TYPE_SUCCESS);
    intent.putExtra(PROMO_CODE_RETURN_PARAM, promoCode);
    intent.putExtra(SUCCESS_RETURN_PARAM, isSuccess);

    localBroadcastManager.sendBroadcast(intent);
  }
}
