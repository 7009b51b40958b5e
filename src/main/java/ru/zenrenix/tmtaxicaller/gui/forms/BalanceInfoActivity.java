/*
 * Shows the client's bonus and cashless balances once ClientProvider delivers the client info,
 * each section with its value and a list of explanatory lines. onCreate binds the views, hides
 * both sections and requests the info. The callback moves to the UI thread and calls refreshInfo,
 * which shows only the sections the client uses, fills their lists and shifts an anchor view by
 * the widest value text. The two visibility helpers toggle a section's title, value and list
 * together.
 */
package ru.zenrenix.tmtaxicaller.gui.forms;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.api.ApiWrapper;
import ru.zenrenix.tmtaxicaller.wrap.ClientProvider;
import ru.zenrenix.tmtaxicaller.wrap.Customization;

public class BalanceInfoActivity extends TaxiCallerActivity {

    // EPSILON - допуск при сравнении значений баланса
    private final double EPSILON = 5 * 1e-3;
    private ListView mBonusBalanceItems;
    private ListView mCashlessBalanceItems;
    /**
     * View whose right margin refreshInfo sets to the width of the widest balance value.
     */
    private View mAnchor;
    private TextView mBonusValue;
    private TextView mCashlessValue;
    private TextView mBonusAvailableTitle;
    private TextView mCashlessAvailableTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!isFinishing()) {
            setContentView(R.layout.activity_balance_info);
            // The result is posted with runOnUiThread because refreshInfo changes views, which
            // must happen on the main thread.
            ClientProvider.instance().getInfo(this, new ApiWrapper.ClientInfoListener() {
                @Override
                public void onResult(final ClientProvider.ClientInfo clientInfo) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            refreshInfo(clientInfo);
                        }
                    });
                }
            });
            mBonusBalanceItems = (ListView) findViewById(R.id.bonusBalanceItems);
            mCashlessBalanceItems = (ListView) findViewById(R.id.cashlessBalanceItems);
            mAnchor = findViewById(R.id.anchor);
            mBonusValue = (TextView) findViewById(R.id.bonusAvailableValue);
            mCashlessValue = (TextView) findViewById(R.id.cashlessAvailableValue);
            mBonusAvailableTitle = (TextView) findViewById(R.id.bonusAvailableTitle);
            mCashlessAvailableTitle = (TextView) findViewById(R.id.cashlessAvailableTitle);
            // Both sections start hidden, and refreshInfo shows the ones the client uses.
            setBonusVisibility(false);
            setCashlessVisibility(false);
        }
    }

    /**
     * Rebuilds both sections from one ClientInfo. Lines are collected into two lists and given to
     * fresh adapters at the end, so each call replaces what the previous call showed. maxMargin
     * stays -1 when neither section is used, and then the anchor margin is left unchanged.
     */
    private void refreshInfo(ClientProvider.ClientInfo clientInfo) {
        final List<String> bonusBalanceStrings = new ArrayList<>();
        ClientProvider.ClientInfo.Bonus bonus = clientInfo.getBonus();
        int maxMargin = -1;
        String bonusFormat = Customization.getFloatFormat();

        if (bonus.use()) {
            setBonusVisibility(true);
            mBonusValue.setText(bonus.getValueAsString());
            // measure(0, 0) passes an unspecified spec, which gives the natural width of the new
            // text. For example, bonus text of 80 px and cashless text of 120 px end with
            // maxMargin 120.
            mBonusValue.measure(0, 0);
            if (mBonusValue.getMeasuredWidth() > maxMargin) {
                maxMargin = mBonusValue.getMeasuredWidth();
            }
            // The shortfall line appears only when the value is below the start minimum by more
            // than EPSILON. With a minimum of 100, a value of 60 shows 40, while 99.999 shows
            // nothing because it is not below 99.995.
            if (bonus.useMinimalValueForStart() && bonus.getValue() < (bonus.getMinimalValueForStart() - EPSILON)) {
                bonusBalanceStrings.add(getString(R.string.bonusBalanceLeftFormat, String.format(bonusFormat, bonus.getMinimalValueForStart() - bonus.getValue())));
            }
            if (bonus.useMaximumForOrder()) {
                bonusBalanceStrings.add(getString(R.string.bonusMaximumForOrderFormat, String.format(bonusFormat, bonus.getMaximumForOrder())));
            }
        } else {
            setBonusVisibility(false);
        }

        ClientProvider.ClientInfo.Cashless cashless = clientInfo.getCashless();

        String currencyFormat = Customization.getCurrencyFormat();

        final List<String> cashlessBalanceStrings = new ArrayList<>();

        if (cashless.use()) {
            setCashlessVisibility(true);
            mCashlessValue.setText(String.format(currencyFormat, cashless.getValue()));
            mCashlessValue.measure(0, 0);
            if (mCashlessValue.getMeasuredWidth() > maxMargin) {
                maxMargin = mCashlessValue.getMeasuredWidth();
            }
            // Here EPSILON is added, so a value up to 0.005 above the start minimum still takes
            // this branch; a minimum of 100 and a value of 40 show 60. When this line is shown,
            // the minimal-value lines are skipped.
            if (cashless.useMinimalValueForStart() && cashless.getValue() < (cashless.getMinimalValueForStart() + EPSILON)) {
                cashlessBalanceStrings.add(getString(R.string.cashlessBalanceLeftFormat, String.format(currencyFormat, cashless.getMinimalValueForStart() - cashless.getValue())));
            } else {
                if (cashless.useMinimalValue()) {
                    // The available amount is listed only when the value is at least the minimal
                    // value, e.g. value 500 and minimal value -1000 give 1500. The limit line is
                    // added either way.
                    if (cashless.getMinimalValue() <= cashless.getValue()) {
                        cashlessBalanceStrings.add(getString(R.string.cashlessBalanceAvailableFormat, String.format(currencyFormat, cashless.getValue() - cashless.getMinimalValue())));
                    }
                    cashlessBalanceStrings.add(getString(R.string.cashlessBalanceLimitFormat, String.format(currencyFormat, cashless.getMinimalValue())));
                }
            }
            if (cashless.useByDefault()) {
                cashlessBalanceStrings.add(getString(R.string.balanceCashlessByDefault));
            }
        } else {
            setCashlessVisibility(false);
        }

        // Adapters are set even for hidden sections, so an unused section gets an empty list.
        mBonusBalanceItems.setAdapter(new ArrayAdapter<>(this, R.layout.list_item_balance, bonusBalanceStrings));
        mCashlessBalanceItems.setAdapter(new ArrayAdapter<>(this, R.layout.list_item_balance, cashlessBalanceStrings));
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mAnchor.getLayoutParams();
        if (maxMargin != -1) {
            params.setMargins(0, 0, maxMargin, 0);
            mAnchor.setLayoutParams(params);
            mAnchor.requestLayout();
        }
    }

    /**
     * Shows or hides the bonus title, value and list as one unit. GONE also removes them from
     * layout, so they take no space.
     */
    private void setBonusVisibility(boolean visible) {
        if (visible) {
            mBonusAvailableTitle.setVisibility(View.VISIBLE);
            mBonusValue.setVisibility(View.VISIBLE);
            mBonusBalanceItems.setVisibility(View.VISIBLE);
        } else {
            mBonusAvailableTitle.setVisibility(View.GONE);
            mBonusValue.setVisibility(View.GONE);
            mBonusBalanceItems.setVisibility(View.GONE);
        }
    }

    private void setCashlessVisibility(boolean visible) {
        if (visible) {
            mCashlessAvailableTitle.setVisibility(View.VISIBLE);
            mCashlessValue.setVisibility(View.VISIBLE);
            mCashlessBalanceItems.setVisibility(View.VISIBLE);
        } else {
            mCashlessAvailableTitle.setVisibility(View.GONE);
            mCashlessValue.setVisibility(View.GONE);
            mCashlessBalanceItems.setVisibility(View.GONE);
        }
    }

    @Override
    protected int getIgnoredMenuItemId() {
        return R.string.menuViewBalance;
    }

    @Override
    protected int getTitleId() {
        return R.string.title_activity_balance_info;
    }

    @Override
    public boolean isSupportingActivity() {
        return true;
    }
}
