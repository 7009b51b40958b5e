/*
 * Lets the user split an order's cost between bonuses and cash, each edited with a slider and a
 * text field. readData takes the cost, the current split and the bonus cap from the intent extras,
 * and the setup methods bind the controls. Any change to one control recomputes the other amount
 * so that bonus plus cash equals the cost, then rewrites the other three controls; four flags make
 * the callbacks triggered by those rewrites skip once. Accept returns currentBonus and currentCash
 * with RESULT_OK, or shows a warning when the fields disagree with the stored split.
 */
package ru.zenrenix.tmtaxicaller.gui.forms;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.gc.materialdesign.views.ButtonRectangle;
import com.gc.materialdesign.views.Slider;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.gui.forms.dialogs.WarningDialog;
import ru.zenrenix.tmtaxicaller.gui.misc.CustomTextWatcher;
import ru.zenrenix.tmtaxicaller.utils.StringUtils;
import ru.zenrenix.tmtaxicaller.wrap.Customization;
import ru.zenrenix.tmtaxicaller.wrap.YandexMetricaWrapper;

public class ChangeBillActivity extends TaxiCallerActivity {

    private double mMaxBonus;
    private double mOrderTax;
    private double mMinCash;
    private double mCurrentBonus;
    private double mCurrentCash;
    private double mInitialBonus;
    private double mInitialCash;
    /**
     * Each flag is set to false just before its control is updated from code. That control's next
     * callback then skips the recalculation and sets the flag back to true, so updates do not echo
     * back and forth.
     */
    private boolean mNeedBonusEditUpdate = true;
    private boolean mNeedCashEditUpdate = true;
    private boolean mNeedBonusSliderUpdate = true;
    private boolean mNeedCashSliderUpdate = true;

    private Slider mBonusSlider;
    private Slider mCashSlider;
    private EditText mBonusEdit;
    private EditText mCashEdit;
    private ButtonRectangle mAcceptButton;

    private TextView mMaxBonusHint;
    private TextView mMaxCashHint;
    private TextView mMinCashHint;

    private ValueEditWatcher mBonusEditWatcher;
    private ValueEditWatcher mCashEditWatcher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!isFinishing()) {
            YandexMetricaWrapper.paymentDistributionShowEvent();
            // The layout must be set before setupControls, since setup looks up views in it.
            setContentView(R.layout.activity_change_bill);
            readData();
            setupControls();
        }
    }

    private void readData() {
        Intent intent = getIntent();
        mOrderTax = intent.getDoubleExtra("orderTax", 0);
        mInitialBonus = intent.getDoubleExtra("currentBonus", 0);
        mInitialCash = intent.getDoubleExtra("currentCash", 0);
        // The bonus cap never exceeds the cost, and the cash floor is what remains. A cost of 300
        // and a cap of 120 give bonus 0..120 and cash 180..300; a cap of 500 gives bonus up to 300
        // and cash from 0.
        mMaxBonus = Math.min(intent.getDoubleExtra("maxBonus", 0), mOrderTax);
        mCurrentBonus = mInitialBonus;
        mCurrentCash = mInitialCash;
        mMinCash = mOrderTax - mMaxBonus;
    }

    private void setupControls() {
        setupBonus();
        setupCash();
        setupAcceptButton();
    }

    private void setupBonus() {
        mBonusSlider = (Slider) findViewById(R.id.bonusSlider);
        // The slider works in whole units and truncates the cap, e.g. a cap of 120.5 gives a
        // slider maximum of 120.
        mBonusSlider.setMax((int) mMaxBonus);
        updateBonusSlider();
        mMaxBonusHint = (TextView) findViewById(R.id.bonusMaxHint);
        mMaxBonusHint.setText(String.format(Customization.getFloatFormat(), mMaxBonus));
        mBonusEdit = (EditText) findViewById(R.id.bonusValue);
        updateBonusEdit();
        mBonusSlider.setOnValueChangedListener(new Slider.OnValueChangedListener() {
            @Override
            public void onValueChanged(int value) {
                if (mNeedBonusSliderUpdate) {
                    // Reaching the slider's end sets the exact cap rather than the truncated
                    // integer. On a 120.5 cap, 120 becomes 120.5, and cash becomes the exact
                    // floor.
                    if (value == mBonusSlider.getMax()) {
                        mCurrentBonus = mMaxBonus;
                    } else {
                        mCurrentBonus = value;
                    }
                    mCurrentCash = mOrderTax - mCurrentBonus;
                    // Cash is derived as cost minus bonus, so a bonus of 50 on a cost of 300 gives
                    // cash 250. The three other controls are then rewritten.
                    mNeedCashSliderUpdate = false;
                    updateCashSlider();
                    mNeedBonusEditUpdate = false;
                    updateBonusEdit();
                    mNeedCashEditUpdate = false;
                    updateCashEdit();
                } else {
                    mNeedBonusSliderUpdate = true;
                }
            }
        });
        // The watcher is attached after updateBonusEdit, so filling the initial text does not
        // trigger it.
        mBonusEdit.addTextChangedListener(getBonusEditWatcher());
    }

    @NonNull
    private ValueEditWatcher getBonusEditWatcher() {
        if (mBonusEditWatcher == null) {
            // Typed bonus values are accepted only from 0 up to the cap, and the watcher ignores
            // anything else.
            mBonusEditWatcher = new ValueEditWatcher(mBonusEdit, 0, mMaxBonus, new UpdateValueListener() {
                @Override
                public void onUpdate(double newValue) {
                    // A typed bonus moves both sliders and the cash field but not the bonus field
                    // itself, leaving the typed text as it is.
                    if (mNeedBonusEditUpdate) {
                        mCurrentBonus = newValue;
                        mCurrentCash = mOrderTax - mCurrentBonus;
                        mNeedBonusSliderUpdate = false;
                        updateBonusSlider();
                        mNeedCashSliderUpdate = false;
                        updateCashSlider();
                        mNeedCashEditUpdate = false;
                        updateCashEdit();
                    } else {
                        mNeedBonusEditUpdate = true;
                    }
                }
            });
        }
        return mBonusEditWatcher;
    }

    private void updateBonusSlider() {
        // The cast truncates, so a bonus of 45.7 puts the slider at 45.
        mBonusSlider.setValue((int) mCurrentBonus);
    }

    private void updateBonusEdit() {
        mBonusEdit.setText(String.format(Customization.getFloatFormat(), mCurrentBonus));
    }

    private void setupCash() {
        mCashSlider = (Slider) findViewById(R.id.cashSlider);
        mCashSlider.setMax((int) mOrderTax);
        // The cash slider runs from the truncated floor to the truncated cost, so with a cost of
        // 300.75 and a floor of 180.25 it runs 180..300.
        mCashSlider.setMin((int) mMinCash);
        updateCashSlider();
        mMaxCashHint = (TextView) findViewById(R.id.cashMaxHint);
        mMaxCashHint.setText(String.format(Customization.getFloatFormat(), mOrderTax));
        mMinCashHint = (TextView) findViewById(R.id.cashMinHint);
        mMinCashHint.setText(String.format(Customization.getFloatFormat(), mMinCash));
        mCashEdit = (EditText) findViewById(R.id.cashValue);
        updateCashEdit();
        mCashSlider.setOnValueChangedListener(new Slider.OnValueChangedListener() {
            @Override
            public void onValueChanged(int value) {
                if (mNeedCashSliderUpdate) {
                    // Both ends map back to the exact cost and floor, so fractional bounds are
                    // reachable from the slider. Values in between are whole numbers.
                    if (value == mCashSlider.getMax()) {
                        mCurrentCash = mOrderTax;
                    } else if (value == mCashSlider.getMin()) {
                        mCurrentCash = mMinCash;
                    } else {
                        mCurrentCash = value;
                    }
                    mCurrentBonus = mOrderTax - mCurrentCash;
                    mNeedBonusSliderUpdate = false;
                    updateBonusSlider();
                    mNeedBonusEditUpdate = false;
                    updateBonusEdit();
                    mNeedCashEditUpdate = false;
                    updateCashEdit();
                } else {
                    mNeedCashSliderUpdate = true;
                }
            }
        });
        mCashEdit.addTextChangedListener(getCashEditWatcher());
    }

    @NonNull
    private ValueEditWatcher getCashEditWatcher() {
        if (mCashEditWatcher == null) {
            // Typed cash is accepted only between the floor and the cost, the same range as the
            // slider's exact ends.
            mCashEditWatcher = new ValueEditWatcher(mCashEdit, mMinCash, mOrderTax, new UpdateValueListener() {
                @Override
                public void onUpdate(double newValue) {
                    if (mNeedCashEditUpdate) {
                        mCurrentCash = newValue;
                        mCurrentBonus = mOrderTax - mCurrentCash;
                        mNeedBonusSliderUpdate = false;
                        updateBonusSlider();
                        mNeedCashSliderUpdate = false;
                        updateCashSlider();
                        mNeedBonusEditUpdate = false;
                        updateBonusEdit();
                    } else {
                        mNeedCashEditUpdate = true;
                    }
                }
            });
        }
        return mCashEditWatcher;
    }

    private void updateCashSlider() {
        mCashSlider.setValue((int) mCurrentCash);
    }

    private void updateCashEdit() {
        mCashEdit.setText(String.format(Customization.getFloatFormat(), mCurrentCash));
    }

    private void setupAcceptButton() {
        mAcceptButton = (ButtonRectangle) findViewById(R.id.acceptButton);
        mAcceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On success the split goes back under the same extra keys that readData reads.
                if (checkValues()) {
                    Intent intent = new Intent();
                    intent.putExtra("currentBonus", mCurrentBonus);
                    intent.putExtra("currentCash", mCurrentCash);
                    setResult(RESULT_OK, intent);
                    finish();
                } else {
                    showDialog(new WarningDialog(R.string.invalidBonusAndCashBalanceMessage, ChangeBillActivity.this));
                }
            }
        });
    }

    /**
     * The split is accepted only if both fields, as parsed, still equal the stored values in the
     * display format, which the fields show. Text that is out of range or unparsable was not
     * applied, so it fails here and shows the warning. Empty text parses as 0.
     */
    private boolean checkValues() {
        double bonus = StringUtils.parseDouble(mBonusEdit.getEditableText().toString(), 0);
        double cash = StringUtils.parseDouble(mCashEdit.getEditableText().toString(), 0);
        String format = Customization.getFloatFormat();
        return String.format(format, mCurrentBonus).equals(String.format(format, bonus))
                && String.format(format, mCurrentCash).equals(String.format(format, cash));
    }

    @Override
    protected int getTitleId() {
        return R.string.title_activity_change_bill;
    }

    /**
     * Parses the field on each change and forwards the value only when it lies within the
     * inclusive range. mPreviousValue holds the last accepted value and is the fallback when the
     * text does not parse, so unparsable text sends the last accepted value to the listener again.
     */
    private class ValueEditWatcher extends CustomTextWatcher implements TextWatcher {

        private final double mMin;
        private final double mMax;
        private final EditText mValueEdit;
        private final UpdateValueListener mListener;
        private double mPreviousValue = 0;

        public ValueEditWatcher(EditText valueEdit, double min, double max, UpdateValueListener listener) {
            mValueEdit = valueEdit;
            mMin = min;
            mMax = max;
            // mPreviousValue is still 0 here because the field initializer has already run, so
            // text that does not parse starts the fallback at 0.
            mPreviousValue = getValue();
            mListener = listener;
        }

        private double getValue() {
            return StringUtils.parseDouble(mValueEdit.getEditableText().toString(), mPreviousValue);
        }

        @Override
        public void afterTextChanged(Editable s) {
            double newValue = getValue();
            if (mMin <= newValue && newValue <= mMax) {
                mListener.onUpdate(newValue);
                mPreviousValue = newValue;
            }
        }
    }

    /**
     * Receives a value the watcher accepted as within its range.
     */
    private interface UpdateValueListener {
        void onUpdate(double newValue);
    }

}
