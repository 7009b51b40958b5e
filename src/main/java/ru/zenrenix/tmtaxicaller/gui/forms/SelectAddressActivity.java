/*
 * Lets the user find an address by text or pick it on the map, then returns it to the caller as a
 * result. readData takes the starting address, coordinates, suggest item, title, request kind and
 * stop index from the intent. AddressObservableFactory watches the text field and the search-key
 * subject, shows suggestions and reports back through the ILocationEditWatcher callbacks, which
 * keep mAddress, mSuggestItem and the coordinates current. returnAddressToMap packs those fields
 * into the result and finishes. The map screen is started with the same fields, and its result
 * writes them back.
 */
package ru.zenrenix.tmtaxicaller.gui.forms;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.domain.SuggestItem;
import ru.zenrenix.tmtaxicaller.domain.SuggestItemBuilder;
import ru.zenrenix.tmtaxicaller.geocoding.AddressObservableFactory;
import ru.zenrenix.tmtaxicaller.gui.misc.InstantAutoComplete;
import ru.zenrenix.tmtaxicaller.gui.misc.LocationEditWatcher;
import ru.zenrenix.tmtaxicaller.utils.ActivityUtils;
import ru.zenrenix.tmtaxicaller.utils.GeoUtils;
import ru.zenrenix.tmtaxicaller.utils.ViewUtils;
import ru.zenrenix.tmtaxicaller.wrap.Customization;

import rx.subjects.PublishSubject;

/**
 * Text search of an address for requests 1 (from), 2 (to) and 3 (stop). The chosen address goes
 * back to the caller as source, coordinates and suggest item; the map can be used instead.
 */
public class SelectAddressActivity extends TaxiCallerActivity implements LocationEditWatcher.ILocationEditWatcher {
    /**
     * Request code of the map picker; results with other codes go to the base class, which handles
     * the city and service lists.
     */
    private static final int SELECT_FROM_MAP_REQUEST = 1;

    private InstantAutoComplete mAddressEdit;
    private InstantAutoComplete mEntranceEdit;
    private InstantAutoComplete mApartmentEdit;
    private InstantAutoComplete mCommentEdit;
    private ImageView mSearchIcon;
    private View mAddressProgress;
    /**
     * Each item is the field's text when the search key is pressed; the factory subscribes to it
     * to search without waiting for more typing.
     */
    private PublishSubject<String> mSearchClicks = PublishSubject.create();

    private String mAddress;
    /**
     * Set when a suggestion or a map point is chosen; while it is set, its text is returned in
     * place of the typed field.
     */
    private SuggestItem mSuggestItem;
    /**
     * 0 in both coordinates means no known location, as every reader here defaults to 0.
     */
    private double mLatitude;
    private double mLongitude;
    private String mTitle;
    private int mRequest;
    /**
     * -1 unless a stop is edited; it is passed back only for the stop request.
     */
    private int mStopIndex;
    private boolean mFromNewOrderMap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isFinishing()) return;
        setContentView(R.layout.activity_select_address);

        readData();
        initControls();

        // Started after initControls, because it needs the address field and the callbacks that
        // use the views set there.
        new AddressObservableFactory(this, mAddressEdit, (ListView) findViewById(R.id.suggestList), this, mSearchClicks)
                .startObserving();
    }

    private void readData() {
        Intent intent = getIntent();
        mAddress = intent.getStringExtra(ActivityUtils.SOURCE_PARAM);
        // Empty in place of null, as initControls takes its length for the cursor and
        // returnAddressToMap trims it.
        if (mAddress == null) {
            mAddress = "";
        }
        mLatitude = intent.getDoubleExtra(ActivityUtils.LATITUDE_PARAM, 0);
        mLongitude = intent.getDoubleExtra(ActivityUtils.LONGITUDE_PARAM, 0);
        mSuggestItem = readSuggestItem(intent);
        mTitle = intent.getStringExtra(ActivityUtils.TITLE_PARAM);
        // Defaults to the from-address request when the caller gives none.
        mRequest = intent.getIntExtra(ActivityUtils.REQUEST_PARAM, ActivityUtils.FROM_ADDRESS_REQUEST);
        mStopIndex = intent.getIntExtra(ActivityUtils.STOP_INDEX_PARAM, -1);
        mFromNewOrderMap = intent.getBooleanExtra(ActivityUtils.FROM_NEW_ORDER_MAP_PARAM, false);
    }

    /**
     * Null when the extra is missing or is not valid JSON; a bad value is logged and treated as no
     * suggestion.
     */
    private SuggestItem readSuggestItem(Intent intent) {
        String json = intent.getStringExtra(ActivityUtils.SUGGEST_ITEM_PARAM);
        if (json != null) {
            try {
                return SuggestItemBuilder.getSuggestItemFromJSON(this, new JSONObject(json));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    private void initControls() {
        mActionBar.setTitle(mTitle);

        mSearchIcon = (ImageView) findViewById(R.id.searchIcon);
        mAddressProgress = findViewById(R.id.addressProgress);

        mAddressEdit = (InstantAutoComplete) findViewById(R.id.addressEdit);
        mAddressEdit.setHint(mTitle);
        mAddressEdit.setText(mAddress);
        // The cursor goes to the end of the given text, e.g. after 12 characters for a
        // 12-character address.
        mAddressEdit.setSelection(mAddress.length());
        // The keyboard's search key runs the search at once, whatever the text length.
        mAddressEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Other editor actions return false, so their default handling still runs.
                if (actionId != EditorInfo.IME_ACTION_SEARCH) {
                    return false;
                }
                mSearchClicks.onNext(mAddressEdit.getText().toString());
                return true;
            }
        });

        // Entrance, apartment and comment are asked here only for the new order map, which has no
        // fields of its own for them.
        mEntranceEdit = (InstantAutoComplete) findViewById(R.id.entranceEdit);
        ViewUtils.setViewVisible(mEntranceEdit, mFromNewOrderMap && Customization.canUseEntrance());
        mApartmentEdit = (InstantAutoComplete) findViewById(R.id.apartmentEdit);
        ViewUtils.setViewVisible(mApartmentEdit, mFromNewOrderMap && Customization.canUseApartment());
        mCommentEdit = (InstantAutoComplete) findViewById(R.id.commentEdit);
        ViewUtils.setViewVisible(mCommentEdit, mFromNewOrderMap && Customization.canUseOrderComment());

        View selectOnMapButton = findViewById(R.id.selectOnMapButton);
        // The map button is hidden when the settings have no map, but its listener is set either
        // way.
        ViewUtils.setViewVisible(selectOnMapButton, Customization.isMapEnabled());
        selectOnMapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The map screen starts at the current address, suggest item and coordinates, and
                // gets the same title, request and stop index.
                startActivityForResult(ActivityUtils.getSelectAddressIntent(SelectFromMapActivity.class,
                        SelectAddressActivity.this, mAddress, mLatitude, mSuggestItem, mLongitude, mTitle,
                        mStopIndex, mRequest), SELECT_FROM_MAP_REQUEST);
            }
        });

        findViewById(R.id.selectAddressButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The current address goes back as it stands, whether it came from a suggestion or
                // was typed.
                returnAddressToMap();
            }
        });
    }

    @Override
    protected boolean isNavigationDrawerEnabled() {
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A canceled map pick or another request code leaves the fields as they were.
        if (requestCode == SELECT_FROM_MAP_REQUEST && resultCode == RESULT_OK) {
            mSuggestItem = readSuggestItem(data);
            // Missing coordinates read as 0, i.e. not recognized.
            mLatitude = data.getDoubleExtra(ActivityUtils.LATITUDE_PARAM, 0);
            mLongitude = data.getDoubleExtra(ActivityUtils.LONGITUDE_PARAM, 0);
            String source = data.getStringExtra(ActivityUtils.SOURCE_PARAM);
            // A null source becomes empty, so onSetAddress can take its length.
            onSetAddress(source == null ? "" : source);
            // A tap on the map's address text (success false) comes back here to edit the address
            // as text; the map's own button returns it to the caller.
            if (data.getBooleanExtra(ActivityUtils.SUCCESS_PARAM, false)) {
                returnAddressToMap();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * The list adapter AddressObservableFactory shows: the type icon and the text of each item.
     */
    public BaseAdapter getStandardAdapter(List<SuggestItem> objects) {
        return LocationEditWatcher.getStandardAdapter(this, objects);
    }

    //
    // LocationEditWatcher.ILocationEditWatcher:
    //
    /**
     * Returns the address to the caller. A defined suggest item gives the text; 0/0 coordinates
     * mean the address is not recognized.
     */
    @Override
    public void returnAddressToMap() {
        Intent data = new Intent();
        // Example: a typed "  Main St 5 " with no suggestion returns "Main St 5"; with a
        // suggestion, the suggestion's toString text is returned.
        data.putExtra(ActivityUtils.SOURCE_PARAM, mSuggestItem != null ? mSuggestItem.toString() : mAddress.trim());
        data.putExtra(ActivityUtils.LATITUDE_PARAM, mLatitude);
        data.putExtra(ActivityUtils.LONGITUDE_PARAM, mLongitude);
        if (mSuggestItem != null) {
            // The suggest item travels as a JSON string, the same form readSuggestItem parses.
            data.putExtra(ActivityUtils.SUGGEST_ITEM_PARAM, mSuggestItem.toJSON().toString());
        }
        // Only the stop request returns its index, so the caller can put the address into the
        // right stop.
        if (mRequest == ActivityUtils.STOP_ADDRESS_REQUEST) {
            data.putExtra(ActivityUtils.STOP_INDEX_PARAM, mStopIndex);
        }
        // The three fields are read only for the new order map; other callers get no such extras.
        if (mFromNewOrderMap) {
            data.putExtra(ActivityUtils.ENTRANCE_PARAM, mEntranceEdit.getText().toString());
            data.putExtra(ActivityUtils.APARTMENT_PARAM, mApartmentEdit.getText().toString());
            data.putExtra(ActivityUtils.COMMENT_PARAM, mCommentEdit.getText().toString());
        }
        // The result is set before finish, so the caller receives it.
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public void onFinishGeocoding() {
        // The factory shows and hides its progress itself; the address stays until it is returned.
    }

    @Override
    public String onGetAddress() {
        // The address last set through onSetAddress or readData, not the field's current text.
        return mAddress;
    }

    @Override
    public void onFirstChanged() {
        // Only LocationEditWatcher reports this; AddressObservableFactory does not.
    }

    /**
     * Also puts a picked address into the field. The factory then finds the field equal to this
     * address and does not search it again.
     */
    @Override
    public void onSetAddress(String address) {
        mAddress = address;
        // Equal text is not set again, so the cursor stays where the user left it.
        if (!mAddressEdit.getText().toString().equals(address)) {
            mAddressEdit.setText(address);
            mAddressEdit.setSelection(address.length());
        }
    }

    @Override
    public void onLocationDefined(SuggestItem suggestItem) {
        mSuggestItem = suggestItem;
        // A null item, or one without a point, resets both coordinates to 0, so the returned
        // address counts as not recognized.
        GeoUtils.CommonGeoPoint geoPoint = suggestItem != null ? suggestItem.getGeoPoint() : null;
        mLatitude = geoPoint != null ? geoPoint.getLatitude() : 0;
        mLongitude = geoPoint != null ? geoPoint.getLongitude() : 0;
    }

    @Override
    public ImageView onGetHiddingIcon() {
        // The search icon is handed to the factory through this callback.
        return mSearchIcon;
    }

    @Override
    public View onGetAddressProgress() {
        return mAddressProgress;
    }
}
