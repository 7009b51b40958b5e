/*
 * Map screen for picking one address (a destination, a stop or another address) and returning it
 * to the caller. setupMap reads the address, coordinates, optional suggestion JSON, title and
 * request type from the intent, then centres the map once it has a size. With no coordinates it
 * moves to the device location when that arrives. onCheckAddress validates against the request
 * type and customization settings. returnResult sends the address, coordinates, suggestion and
 * stop index back with RESULT_OK, with success true from createNewOrder and false when the address
 * text is tapped.
 */
package ru.zenrenix.tmtaxicaller.gui.forms;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import com.gc.materialdesign.views.ButtonRectangle;

import org.json.JSONException;
import org.json.JSONObject;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.domain.SuggestItemBuilder;
import ru.zenrenix.tmtaxicaller.gui.forms.dialogs.WarningDialog;
import ru.zenrenix.tmtaxicaller.utils.ActivityUtils;
import ru.zenrenix.tmtaxicaller.utils.GeoUtils;
import ru.zenrenix.tmtaxicaller.utils.StringUtils;
import ru.zenrenix.tmtaxicaller.utils.ViewUtils;
import ru.zenrenix.tmtaxicaller.wrap.Customization;

public class SelectFromMapActivity extends CustomMapActivity {
  /**
   * Set when no coordinates came in; setupLocation then centres the map on the device location.
   */
  private boolean mNeedMoveToAutoPos;

  private String mTitle;
  private int mRequest;

  /**
   * Stays -1 unless the screen was opened for a stop. Only non-negative values are returned to the
   * caller.
   */
  private int mStopIndex = -1;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (this.isFinishing()) {
      return;
    }
  }

  /**
   * Fills base-class fields from the intent. mAddressDetailText must already exist, so setupMap
   * calls this after super.setupMap().
   */
  protected void readData() {
    Intent intent = getIntent();

    mOrderAddress = intent.getStringExtra("source");
    mOrderLatitude = intent.getDoubleExtra("latitude", 0);
    mOrderLongitude = intent.getDoubleExtra("longitude", 0);
    String suggestItemParam = intent.getStringExtra("suggest_item_param");
    if (suggestItemParam != null) {
      try {
        JSONObject suggestItemJSON = new JSONObject(suggestItemParam);
        mSuggestItem = SuggestItemBuilder.getSuggestItemFromJSON(this, suggestItemJSON);
      } catch (JSONException e) {
        // Malformed suggestion JSON is only logged, and mSuggestItem is left as it was.
        e.printStackTrace();
      }
    } else {
      mSuggestItem = null;
    }

    // Latitude and longitude both 0 mean "no coordinates", here and in isAddressNotRecognized.
    mNeedMoveToAutoPos = mOrderLatitude == 0 && mOrderLongitude == 0;

    mTitle = intent.getStringExtra("title");
    mRequest = intent.getIntExtra("request", 0);
    if (mRequest == ActivityUtils.STOP_ADDRESS_REQUEST) {
      mStopIndex = intent.getIntExtra("stop_index", -1);
    }

    String addressDetailText;
    // The detail line comes from the suggestion if there is one, else from the city part of the
    // address. An empty result hides the line.
    if (mSuggestItem != null) {
      addressDetailText = mSuggestItem.getDetailText();
    } else {
      addressDetailText = StringUtils.getCityFromAddress(mOrderAddress);
    }
    if (StringUtils.isEmpty(addressDetailText)) {
      mAddressDetailText.setVisibility(View.GONE);
    } else {
      mAddressDetailText.setVisibility(View.VISIBLE);
      mAddressDetailText.setText(addressDetailText);
    }
  }

  private void setPosition(final GeoUtils.CommonGeoPoint geoPoint) {
    // Created on the UI thread, so the repost below loops on the main looper.
    final Handler handler = new Handler();
    handler.post(new Runnable() {
      @Override
      public void run() {
        // Reposts itself until the map fragment reports a positive width, then moves the location
        // marker there. A null point is passed when there are no coordinates.
        if (mMapFragment.getMapWidth() > 0) {
          mMapFragment.setMyLocationPosition(geoPoint, false);
        } else {
          handler.post(this);
        }
      }
    });

    if (mOrderAddress != null) {
      ViewUtils.setViewText(this, mOrderAddressText, mOrderAddress);
    }
  }

  @Override
  protected void setupControls() {
    super.setupControls();

    ButtonRectangle button = (ButtonRectangle) findViewById(R.id.makeOrderButton);
    button.setText(getString(R.string.continueMenuItem));

    mOrderAddressText.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Tapping the address returns at once with success false; what that means is left to the
        // caller.
        returnResult(false);
      }
    });
  }

  @Override
  protected String getAddressHint() {
    return mTitle;
  }

  @Override
  protected int getConfirmUnknownAddressMessageResource() {
    return R.string.confirmUnknownAddressMessageSimple;
  }

  @Override
  protected void setupMap() {
    super.setupMap();

    mMapFragment.removeMyLocation();

    readData();

    getSupportActionBar().setTitle(mTitle);
    mOrderAddressText.setHint(mTitle);
    setMapLocationListenerToThis();

    if (mOrderLatitude == 0 && mOrderLongitude == 0) {
      setPosition(null);
    } else {
      GeoUtils.CommonGeoPoint geoPoint = new GeoUtils.CommonGeoPoint(mOrderLatitude, mOrderLongitude);
      setPosition(geoPoint);
    }
  }

  @Override
  protected void createNewOrder() {
    returnResult(true);
  }

  private void returnResult(boolean success) {
    Intent data = new Intent();
    data.putExtra("success_param", success);
    data.putExtra("source", mOrderAddress);
    data.putExtra("latitude", mOrderLatitude);
    data.putExtra("longitude", mOrderLongitude);
    if (mSuggestItem != null) {
      data.putExtra("suggest_item_param", mSuggestItem.toJSON().toString());
    }
    if (mStopIndex >= 0) {
      data.putExtra("stop_index", mStopIndex);
    }

    setResult(RESULT_OK, data);
    finish();
  }

  @Override
  protected int getIgnoredMenuItemId() {
    return R.string.menuCreateNewOrder;
  }

  private boolean isAddressRequired() {
    // A destination is required only if customization says so, a stop is never required, and any
    // other request type is required.
    switch (mRequest) {
      case ActivityUtils.TO_ADDRESS_REQUEST:
        return Customization.isDestinationRequired();
      case ActivityUtils.STOP_ADDRESS_REQUEST:
        return false;
    }
    return true;
  }

  @Override
  protected boolean onCheckAddress() {
    if (!isAddressValid(isAddressRequired())) {
      showDialog(new WarningDialog(this, R.string.EmptyAddressAlert, getAddressHint()));
      return false;
    }
    return true;
  }

  private boolean isAddressNotRecognized() {
    return mOrderLatitude == 0 && mOrderLongitude == 0 && !StringUtils.isTextViewEmpty(mOrderAddressText);
  }

  private boolean isAddressValid(boolean isRequired) {
    // A stop with empty text is always invalid, even though stops count as optional.
    if (mRequest == ActivityUtils.STOP_ADDRESS_REQUEST && StringUtils.isTextViewEmpty(mOrderAddressText)) {
        return false;
    }

    boolean requiredAddressCanBeEmpty = Customization.getAllowEmptyRequiredAddressesSetting();
    boolean requiredAddressCanBeNotRecognized = Customization.getAllowUnrecognizedRequiredAddressesSetting();
    boolean optionalAddressCanBeNotRecognized = Customization.getAllowUnrecognizedOptionalAddressesSetting();

    // Example: a required address with text but coordinates 0,0 fails here only when unrecognized
    // required addresses are not allowed.
    if (isRequired) {
      if(!requiredAddressCanBeEmpty && StringUtils.isTextViewEmpty(mOrderAddressText)) {
        // адрес обязательно надо заполнить, но он не заполнен
        return false;
      } else if (!requiredAddressCanBeNotRecognized && isAddressNotRecognized()) {
        // адрес необходимо распознать, но он не распознан
        return false;
      }
      // всё остальное - хорошо
    } else {
      // An optional address may be empty. It fails only when it has text, coordinates 0,0 and the
      // setting forbids unrecognized optional addresses.
      if (!optionalAddressCanBeNotRecognized && isAddressNotRecognized()) {
        return false;
      }
    }

    return true;
  }

  @Override
  protected void setupLocation() {
    super.setupLocation();
    // Runs only when the intent carried no coordinates, so a given position is not overridden.
    if (mNeedMoveToAutoPos) {
      GeoUtils.CommonGeoPoint location = new GeoUtils.CommonGeoPoint(mLastLocation.getLatitude(), mLastLocation.getLongitude());
      mMapFragment.setMyLocationPosition(location, true);
    }
  }
}
