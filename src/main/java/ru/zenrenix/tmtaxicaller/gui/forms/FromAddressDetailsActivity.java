/*
 * Collects the entrance, apartment and comment for a pickup address passed in intent extras.
 * readData copies the extras into fields, and initControls shows them in three InstantAutoComplete
 * fields, each visible or hidden by a Customization flag. The continue handler reads the fields
 * back. It then either returns them as an activity result or starts an order through
 * NewOrderInfoActivity.createOrder, depending on needReturnResult.
 */
package ru.zenrenix.tmtaxicaller.gui.forms;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.gui.misc.InstantAutoComplete;
import ru.zenrenix.tmtaxicaller.utils.StringUtils;
import ru.zenrenix.tmtaxicaller.utils.ViewUtils;
import ru.zenrenix.tmtaxicaller.wrap.Customization;

public class FromAddressDetailsActivity extends TaxiCallerActivity {
    private String mSource;
    private String mEntrance;
    private String mApartment;
    private String mComment;
    private InstantAutoComplete mEntranceEdit;
    private InstantAutoComplete mApartmentEdit;
    private InstantAutoComplete mCommentEdit;
    /**
     * Taken from the "suggest_item_param" extra and passed only to createOrder.
     */
    private String mGeoInfoJSONString;
    /**
     * The extra defaults to true. Without any extras the field stays false, so continuing starts
     * an order instead of returning a result.
     */
    private boolean mNeedReturnResult;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If the activity is already finishing after the base onCreate, no layout is set and no
        // data is read.
        if (isFinishing()) return;
        setContentView(R.layout.activity_from_address_details);

        // readData must come first, because initControls fills the fields from the values it
        // reads.
        readData();
        initControls();
    }

    @Override
    protected int getIgnoredMenuItemId() {
        return R.string.menuCreateNewOrder;
    }

    private void initControls() {
        mEntranceEdit = (InstantAutoComplete) findViewById(R.id.entranceEdit);
        ViewUtils.setViewText(this, mEntranceEdit, mEntrance);
        ViewUtils.setViewVisible(mEntranceEdit, Customization.canUseEntrance());

        mApartmentEdit = (InstantAutoComplete) findViewById(R.id.apartmentEdit);
        ViewUtils.setViewText(this, mApartmentEdit, mApartment);
        ViewUtils.setViewVisible(mApartmentEdit, Customization.canUseApartment());

        mCommentEdit = (InstantAutoComplete) findViewById(R.id.commentEdit);
        ViewUtils.setViewText(this, mCommentEdit, mComment);
        ViewUtils.setViewVisible(mCommentEdit, Customization.canUseOrderComment());

        TextView sourceText = (TextView) findViewById(R.id.addressHint);
        // The address is shown without its city. The city goes in a separate text that is hidden
        // when the city is empty.
        sourceText.setText(StringUtils.stripOfCity(mSource));

        TextView cityText = (TextView) findViewById(R.id.addressDetailText);
        String city = StringUtils.getCityFromAddress(mSource);
        ViewUtils.setViewVisible(cityText, !StringUtils.isEmpty(city));
        cityText.setText(city);
    }

    private void readData() {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // "source" has no default, while the other strings default to an empty string.
            mSource = bundle.getString("source");
            mEntrance = bundle.getString("entrance", "");
            mApartment = bundle.getString("apartment", "");
            mComment = bundle.getString("comment", "");
            mGeoInfoJSONString = bundle.getString("suggest_item_param", "");
            mNeedReturnResult = bundle.getBoolean("needReturnResult", true);
        }
    }

    public void handleContinueWithAddress(View view) {
        // setData runs first, so both paths use what the user typed rather than the values from
        // the extras.
        setData();

        if (mNeedReturnResult) {
            returnData();
        } else {
            createOrder();
        }
    }

    private void setData() {
        // Hidden fields still contribute their text, which is the value initControls copied in
        // from the extras.
        mEntrance = mEntranceEdit.getEditableText().toString();
        mApartment = mApartmentEdit.getEditableText().toString();
        mComment = mCommentEdit.getEditableText().toString();
    }

    private void returnData() {
        // The keyboard is hidden before finishing. The result uses the same "entrance",
        // "apartment" and "comment" keys as the incoming extras, with RESULT_OK.
        InputMethodManager keyboard = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        keyboard.hideSoftInputFromWindow(mEntranceEdit.getApplicationWindowToken(), 0);

        Intent resultIntent = new Intent();
        resultIntent.putExtra("entrance", mEntrance);
        resultIntent.putExtra("apartment", mApartment);
        resultIntent.putExtra("comment", mComment);
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    private void createOrder() {
        // Starts the order without calling finish on this activity.
        NewOrderInfoActivity.createOrder(this, mSource, mGeoInfoJSONString, mEntrance, mApartment, mComment);
    }

    @Override
    protected int getTitleId() {
        return R.string.title_activity_from_address_details;
    }
}
