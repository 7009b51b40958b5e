/*
 * Builds the Intents that start the app's address-selection, address-details and dialer screens,
 * and reads selection results back into Address objects. Request codes and extra keys are shared
 * constants, so the screen that receives an Intent and the caller that reads its result must use
 * the same keys. A selected address travels as source text, latitude, longitude and, when present,
 * its suggest item serialized to a JSON string. fillFromIntent reverses this and also updates the
 * address's detail view with the city. The remaining helpers open the dialer with a number and
 * pick a splash image sized to the screen width.
 */
package ru.zenrenix.tmtaxicaller.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;

import org.json.JSONException;
import org.json.JSONObject;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.domain.Address;
import ru.zenrenix.tmtaxicaller.domain.FromAddress;
import ru.zenrenix.tmtaxicaller.domain.StopAddress;
import ru.zenrenix.tmtaxicaller.domain.SuggestItem;
import ru.zenrenix.tmtaxicaller.domain.SuggestItemBuilder;
import ru.zenrenix.tmtaxicaller.domain.ToAddress;
import ru.zenrenix.tmtaxicaller.gui.forms.FromAddressDetailsActivity;
import ru.zenrenix.tmtaxicaller.gui.forms.NewOrderInfoActivity;
import ru.zenrenix.tmtaxicaller.wrap.MessageProvider;

@SuppressWarnings("unused")
public class ActivityUtils {
    static public final int CLOSE_ACTIVTY_RESULT = 1;
    /**
     * Request codes. The select-intent builders below also write FROM_, TO_ and
     * STOP_ADDRESS_REQUEST into REQUEST_PARAM, so the opened screen can read which one it was
     * opened for.
     */
    static public final int FROM_ADDRESS_REQUEST = 1;
    static public final int TO_ADDRESS_REQUEST = 2;
    static public final int STOP_ADDRESS_REQUEST = 3;
    static public final int AUTH_REQUEST = 4;
    static public final int AUTH_ERROR_CODE = 7;
    static public final int NEW_ORDER_REQUEST = 5;
    static public final int ORDER_INFO_REQUEST = 6;
    static public final int PROFILE_EDIT_REQUEST = 8;
    static public final int PHONE_CHANGED_CODE = 9;
    static public final int SELECT_CITY_REQUEST = 9;
    static public final int SHOW_CREW_REQUEST = 14;
    static public final int SELECT_SERVICE_REQUEST = 10;
    static public final int FROM_ADDRESS_DETAILS_REQUEST = 11;
    static public final int CONFIRM_AUTH_REQUEST = 12;
    static public final int SELECT_CREW_REQUEST = 13;
    static public final int CHANGE_BILL_REQUEST = 15;
    static public final int SELECT_PAYMENT_REQUEST = 16;

    /**
     * Extra keys. Senders and receivers must use these exact strings, because a key that doesn't
     * match just reads back as null or as the default value.
     */
    static public final String LATITUDE_PARAM = "latitude";
    static public final String LONGITUDE_PARAM = "longitude";
    static public final String SOURCE_PARAM = "source";
    static public final String SUGGEST_ITEM_PARAM = "suggest_item_param";
    static public final String REQUEST_PARAM = "request";
    static public final String TITLE_PARAM = "title";
    static public final String SUCCESS_PARAM = "success_param";
    static public final String ADDRESS_TYPE_PARAM = "address_type";
    static public final String STOP_INDEX_PARAM = "stop_index";
    static public final String CREW_ID_PARAM = "crew_id";
    static public final String IS_DRIVER_REFUSED_PARAM = "is_driver_refused";
    static public final String CURRENT_BONUS_PARAM = "currentBonus";
    static public final String CURRENT_CASH_PARAM = "currentCash";
    static public final String MAX_BONUS_PARAM = "maxBonus";
    static public final String ORDER_TAX_PARAM = "orderTax";

    static public final String EXIT_ACTION = "exit_action";
    static public final String KILL_ACTION = "kill_action";
    static public final String ENTRANCE_PARAM = "entrance";
    static public final String APARTMENT_PARAM = "apartment";
    static public final String COMMENT_PARAM = "comment";
    static public final String CITY_PARAM = "city";
    static public final String FROM_NEW_ORDER_MAP_PARAM = "from_new_order_map";
    static public final String DO_LOGIN = "do_login";
    static public final String DO_AUTH_REQUEST = "do_auth_request";
    public static final String NEED_RETURN_RESULT = "needReturnResult";

    /**
     * Copies the address's source and coordinates into extras. The suggest item, if any, is stored
     * as its JSON text so fillFromIntent can rebuild it with SuggestItemBuilder. Title and request
     * code are left to the typed wrappers below.
     */
    static public Intent getSelectAddressIntent(Class<?> activitySelectionClass, Activity activity, Address address) {
        Intent intent = new Intent(activity, activitySelectionClass);
        intent.putExtra(SOURCE_PARAM, address.getSource())
                .putExtra(LATITUDE_PARAM, address.getLatitude())
                .putExtra(LONGITUDE_PARAM, address.getLongitude());
        JSONObject suggestItemJson = null;
        SuggestItem suggestItem = address.getSuggestItem();
        if (suggestItem != null) {
            suggestItemJson = suggestItem.toJSON();
            intent.putExtra(SUGGEST_ITEM_PARAM, suggestItemJson.toString());
        }
        return intent;
    }

    /**
     * Puts the same extras as the Address overload, taken from loose values, plus title, request
     * code and stop index. The parameters run latitude, then suggestItem, then longitude, which
     * differs from getSelectAddressFromNewOrderMapIntent, so callers must check positions when
     * passing the two doubles.
     */
    static public Intent getSelectAddressIntent(Class<?> activitySelectionClass
            , Activity activity
            , String source
            , double latitude
            , SuggestItem suggestItem
            , double longitude
            , String title
            , int stopIndex
            , int request) {
        Intent intent = new Intent(activity, activitySelectionClass);
        intent.putExtra(SOURCE_PARAM, source)
                .putExtra(LATITUDE_PARAM, latitude)
                .putExtra(LONGITUDE_PARAM, longitude);
        JSONObject suggestItemJson = null;
        if (suggestItem != null) {
            suggestItemJson = suggestItem.toJSON();
            intent.putExtra(SUGGEST_ITEM_PARAM, suggestItemJson.toString());
        }
        intent.putExtra(TITLE_PARAM, title);
        intent.putExtra(REQUEST_PARAM, request);
        intent.putExtra(STOP_INDEX_PARAM, stopIndex);
        return intent;
    }

    static public Intent getSelectAddressFromNewOrderMapIntent(Class<?> activitySelectionClass
            , Activity activity
            , String source
            , double latitude
            , double longitude
            , String title
            , SuggestItem suggestItem
            , int stopIndex
            , int request) {
        // Passes the arguments in the overload's latitude, suggestItem, longitude order, then
        // marks the Intent as started from the new-order map.
        Intent intent = getSelectAddressIntent(activitySelectionClass, activity, source, latitude, suggestItem, longitude, title, stopIndex, request);
        intent.putExtra(FROM_NEW_ORDER_MAP_PARAM, true);
        return intent;
    }


    /**
     * The title comes from the fromAddressTitle resource and the request code is
     * FROM_ADDRESS_REQUEST. No stop index is added, so a reader of STOP_INDEX_PARAM gets its
     * default.
     */
    static public Intent getSelectFromAddressIntent(Class<?> activitySelectionClass, Activity activity, FromAddress address) {
        Intent intent = getSelectAddressIntent(activitySelectionClass, activity, address);
        intent.putExtra(TITLE_PARAM, activity.getString(R.string.fromAddressTitle)).
                putExtra(REQUEST_PARAM, FROM_ADDRESS_REQUEST);
        return intent;
    }

    /**
     * Applies a selection result to address: source, a geo point (missing coordinates become 0),
     * and the suggest item rebuilt from JSON, which also supplies city and description. The city
     * shown in the address's detail view comes from the suggest item, or, without one, is parsed
     * from the source text. An empty city hides the view.
     */
    static public void fillFromIntent(Context context, Address address, Intent intent){
        address.setSource(intent.getStringExtra(SOURCE_PARAM));
        address.setGeoPoint(new GeoUtils.CommonGeoPoint(intent.getDoubleExtra(LATITUDE_PARAM, 0), intent.getDoubleExtra(LONGITUDE_PARAM, 0)));

        String jsonString = intent.getStringExtra(SUGGEST_ITEM_PARAM);
        if (jsonString != null){
            try {
                JSONObject json = new JSONObject(jsonString);

                SuggestItem suggestItem = SuggestItemBuilder.getSuggestItemFromJSON(context, json);
                address.setSuggestItem(suggestItem);

                address.setCity(suggestItem.getCity());
                address.setDescription(suggestItem.getDescription());
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            // With no JSON extra there is no suggest item, so any earlier one is cleared and the
            // city falls back to parsing the source string.
            address.setSuggestItem(null);
        }

        String city = null;

        if (address.getSuggestItem() == null) {
            city = StringUtils.getCityFromAddress(intent.getStringExtra(SOURCE_PARAM));
        } else
            city = address.getSuggestItem().getCity();

        if(StringUtils.isEmpty(city)) {
            address.getDetailTextView().setVisibility(View.GONE);
            ViewUtils.setViewVisible(address.getDetailTextView(), false);
        } else {
            address.getDetailTextView().setVisibility(View.VISIBLE);
            address.getDetailTextView().setText(city);
        }
    }

    /**
     * Reads the three detail fields. A missing extra sets its field to null.
     */
    static public void fillFromAddressDetailsFromIntent(FromAddress address, Intent intent){
        address.setEntrance(intent.getStringExtra(ENTRANCE_PARAM));
        address.setApartment(intent.getStringExtra(APARTMENT_PARAM));
        address.setComment(intent.getStringExtra(COMMENT_PARAM));
    }

    static public Intent getSelectToAddressIntent(Class<?> activitySelectionClass, Activity activity, ToAddress address) {
        Intent intent = getSelectAddressIntent(activitySelectionClass, activity, address);
        intent.putExtra(TITLE_PARAM, activity.getString(R.string.toAddressTitle)).
                putExtra(REQUEST_PARAM, TO_ADDRESS_REQUEST);
        return intent;
    }

    static public Intent getSelectStopAddressIntent(Class<?> activitySelectionClass, Activity activity, StopAddress address, int stopIndex) {
        Intent intent = getSelectAddressIntent(activitySelectionClass, activity, address);
        // The title resource is formatted with stopIndex + 1, so index 0 is passed as 1, while the
        // raw index goes into STOP_INDEX_PARAM.
        intent.putExtra(TITLE_PARAM, activity.getString(R.string.stopTitle, stopIndex + 1)).
                putExtra(REQUEST_PARAM, STOP_ADDRESS_REQUEST).
                putExtra(STOP_INDEX_PARAM, stopIndex);
        return intent;
    }

     /**
      * Opens the details screen for an existing from address. Only non-null fields are passed, and
      * NEED_RETURN_RESULT is set to true.
      */
     static public Intent getFromAddressDetailsIntent(Activity activity, FromAddress address) {
         Intent intent = new Intent(activity, FromAddressDetailsActivity.class);

         final Bundle data = new Bundle();
         addIfNotNull(data, address.getSource(), SOURCE_PARAM);
         addIfNotNull(data, address.getEntrance(), ENTRANCE_PARAM);
         addIfNotNull(data, address.getApartment(), APARTMENT_PARAM);
         addIfNotNull(data, address.getComment(), COMMENT_PARAM);
         data.putBoolean(NEED_RETURN_RESULT, true);

         intent.putExtras(data);

         return intent;
     }

    static public Intent getFromAddressDetailsIntent(Activity activity, String source, SuggestItem suggestItem, String entrance, String apartment, String comment) {
        Intent intent = new Intent(activity, FromAddressDetailsActivity.class);
        // Starts from the bundle that NewOrderInfoActivity.prepareData builds for a From address
        // and adds the detail fields. NEED_RETURN_RESULT is false here, unlike the other overload.
        Bundle data = NewOrderInfoActivity.prepareData(source, suggestItem, NewOrderInfoActivity.StartingAddressType.From);
        addIfNotNull(data, entrance, ENTRANCE_PARAM);
        addIfNotNull(data, apartment, APARTMENT_PARAM);
        addIfNotNull(data, comment, COMMENT_PARAM);
        data.putBoolean(NEED_RETURN_RESULT, false);
        intent.putExtras(data);
        return intent;
    }

    /**
     * Null values are skipped, so the key is absent from the bundle rather than present with a
     * null value.
     */
    static private void addIfNotNull(Bundle bundle, String data, String name) {
        if (data != null){
            bundle.putString(name, data);
        }
    }


    /**
     * ACTION_DIAL opens a dialer with the number filled in rather than placing the call. phone is
     * appended to the tel: scheme as is, with no formatting or escaping. If no app handles the
     * Intent, ActivityNotFoundException is caught and an error message is shown instead.
     */
    static public void call(Activity activity, CharSequence phone) {
        String p = "tel:" + phone;
        Intent intent = new Intent(Intent.ACTION_DIAL);

        intent.setData(Uri.parse(p));

        try{
            activity.startActivity(intent);
        }
        catch(ActivityNotFoundException e){
            MessageProvider.showMessage(activity, R.string.errorNoPhoneClientFound);
        }
    }

    /**
     * Picks the largest splash whose width threshold the screen reaches. For example, a width of
     * 1000 px fails 1440 and 1080 but passes 720, giving the 720x1280 image, and anything under
     * 320 px gets 240x320. The activity's layout must already contain an ImageView with id
     * splashImage.
     */
    static public void loadSplashImage(Activity activity){
        int width = getDisplayWidth(activity);
        int splashResId;
        if (width >= 1440)
            splashResId = R.drawable.splash1440x2560;
        else if (width >= 1080)
            splashResId = R.drawable.splash1080x1920;
        else if (width >= 720)
            splashResId = R.drawable.splash720x1280;
        else if (width >= 540) {
            splashResId = R.drawable.splash540x960;
        } else if (width >= 480) {
            splashResId = R.drawable.splash480x800;
        } else if (width >= 320) {
            splashResId = R.drawable.splash320x480;
        } else {
            splashResId = R.drawable.splash240x320;
        }

        ImageView splash = (ImageView) activity.findViewById(R.id.splashImage);
        splash.setImageDrawable(ResourceUtils.getDrawable(activity, splashResId));
    }

    /**
     * Returns the width in physical pixels of the default display, as DisplayMetrics reports it.
     */
    private static int getDisplayWidth(Activity activity){
        DisplayMetrics displaymetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        return displaymetrics.widthPixels;
    }
}
