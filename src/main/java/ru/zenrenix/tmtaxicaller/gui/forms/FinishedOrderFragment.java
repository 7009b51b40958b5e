/*
 * Shows the summary of a finished taxi order: distance, trip time, full fare, a payment breakdown,
 * an optional referral code row and a three-face rating. The order comes from the host activity
 * when it is an OrderInfoActivity. onViewCreated calls the init methods, which look up views,
 * before the setup methods, which fill them, so the setup steps depend on that order. Tapping a
 * face worth 1, 3 or 5 sends feedback through ApiWrapper and writes the rated order back to the
 * host. The fare column is aligned in setupAnchorMargins, which reposts itself until the layout
 * has a width.
 */
package ru.zenrenix.tmtaxicaller.gui.forms;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.api.ApiWrapper;
import ru.zenrenix.tmtaxicaller.domain.Order;
import ru.zenrenix.tmtaxicaller.domain.OrderStatistics;
import ru.zenrenix.tmtaxicaller.gui.forms.dialogs.NewOrderErrorDialog;
import ru.zenrenix.tmtaxicaller.utils.StringUtils;
import ru.zenrenix.tmtaxicaller.utils.ViewUtils;
import ru.zenrenix.tmtaxicaller.wrap.ClientCache;
import ru.zenrenix.tmtaxicaller.wrap.Customization;
import ru.zenrenix.tmtaxicaller.wrap.SettingsProvider;
import ru.zenrenix.tmtaxicaller.wrap.YandexMetricaWrapper;

public class FinishedOrderFragment extends Fragment implements View.OnClickListener {

    public static final String FINISHED_ORDER_FRAGMENT_TAG = "ru.zenrenix.tmtaxicaller.finish_order_fragment";

    private TextView mDistanceValue;
    private TextView mTimeValue;
    private TextView mFullTax;

    /**
     * Zero-sized views aligned to the parent's right. setupAnchorMargins sets their right margins
     * from the fare text width.
     */
    private View mAnchor1;
    private View mAnchor2;
    private View mAnchor3;

    private TextView mCashValue;
    private TextView mCashPrompt;
    private TextView mCashlessValue;
    private TextView mCashlessPrompt;
    private TextView mBonusValue;
    private TextView mBonusPrompt;
    private TextView mCardValue;
    private TextView mCardPrompt;
    private TextView mTimePrompt;

    private TextView mCommissionPrompt;
    private TextView mCommissionValue;

    private View mCreateNewOrderButton;
    private ImageView mSmileMinus;
    private ImageView mSmileNeutral;
    private ImageView mSmilePlus;

    /**
     * Read once in initVars and dereferenced by every setup method. After a rating it is written
     * back to the host through setCurrentOrder.
     */
    private Order mOrder;

    private View mDataBlock;

    private TextView promoCodePrompt;
    private TextView promoCodeValue;
    private ImageView promoCodeShow;
    private View promoCodeDivider;
    /**
     * Sized to the promo prompt's height in setupTransparentOverlayLayoutParams. A click on it
     * opens PromoCodeActivity.
     */
    private View transparentOverlay;
    private SettingsProvider mSettingsProvider;

    public static FinishedOrderFragment newInstance() {
        return new FinishedOrderFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_finished_order, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // initVars must run first because the setup methods read mOrder, and the new-order button
        // reads mSettingsProvider. Each init call must come before its setup call, since setup
        // uses the view fields that init assigns.
        initVars();
        initContent(view);
        initPayment(view);
        initPromo(view);
        initFooter(view);
        setupContent();
        setupPayment();
        setupPromo();
        setupFooter();
    }

    private void initVars() {
        Activity activity = getActivity();
        if (activity != null && activity instanceof OrderInfoActivity) {
            // mOrder is assigned only when the host is an OrderInfoActivity; otherwise it keeps
            // its previous value.
            mOrder = ((OrderInfoActivity) activity).getOrder();
        }

        mSettingsProvider = new SettingsProvider(getActivity());
    }

    private void initContent(View view) {
        mDataBlock = view.findViewById(R.id.dataBlock);

        mDistanceValue = (TextView) view.findViewById(R.id.distanceValue);
        mTimeValue = (TextView) view.findViewById(R.id.timeValue);
        mFullTax = (TextView) view.findViewById(R.id.fullTax);

        mAnchor1 = view.findViewById(R.id.anchor1);
        mAnchor2 = view.findViewById(R.id.anchor2);
        mAnchor3 = view.findViewById(R.id.anchor3);

        mTimePrompt = (TextView) view.findViewById(R.id.timePrompt);

        mCommissionPrompt = (TextView) view.findViewById(R.id.commissionPrompt);
        mCommissionValue = (TextView) view.findViewById(R.id.commissionValue);

    }

    private void setupContent() {
        // The distance is formatted by StringUtils first and then placed into the
        // tripDistanceValueFormat string resource.
        String distance = StringUtils.formatDistance(mOrder.getStatistics().getDistance());
        mDistanceValue.setText(getActivity().getString(R.string.tripDistanceValueFormat, distance));
        mTimeValue.setText(mOrder.getStatistics().getTimeAsString());
        // Customization supplies a format string that String.format applies to the full fare.
        String currencyFormat = Customization.getCurrencyFormat();
        mFullTax.setText(String.format(currencyFormat, mOrder.getStatistics().getFullTax()));

        ViewUtils.setTextAndVisibility(getActivity(), mCommissionValue, mCommissionPrompt, getCommission());

        // Runs last because it measures mFullTax, which now holds the fare text set just above.
        setupAnchorMargins();
    }

    /**
     * Parses the commission string for the current card. When StringUtils.isEmpty reports it empty
     * the result is 0, and "12.5" gives 12.5. A non-numeric string makes Double.parseDouble throw
     * NumberFormatException.
     */
    private double getCommission() {
        String commissionString = mOrder.getCommissionForCurrentCard();
        return !StringUtils.isEmpty(commissionString) ? Double.parseDouble(commissionString) : 0d;
    }

    private void initPayment(View view) {
        mCashValue = (TextView) view.findViewById(R.id.cashValue);
        mCashPrompt = (TextView) view.findViewById(R.id.cashPrompt);
        mCashlessValue = (TextView) view.findViewById(R.id.cashlessValue);
        mCashlessPrompt = (TextView) view.findViewById(R.id.cashlessPrompt);
        mBonusValue = (TextView) view.findViewById(R.id.bonusValue);
        mBonusPrompt = (TextView) view.findViewById(R.id.bonusPrompt);
        mCardValue = (TextView) view.findViewById(R.id.cardValue);
        mCardPrompt = (TextView) view.findViewById(R.id.cardPrompt);
    }

    private void setupPayment() {

        OrderStatistics.TaxDetailsInfo taxDetails = mOrder.getStatistics().getTaxDetails();
        // When the order has no tax details, none of the four payment rows gets its text set here.
        if (taxDetails != null) {
            ViewUtils.setTextAndVisibility(getActivity(), mCashValue, mCashPrompt, taxDetails.getCash());
            ViewUtils.setTextAndVisibility(getActivity(), mCashlessValue, mCashlessPrompt, taxDetails.getCashless());
            // The bonus row uses the float format from Customization. Its extra flag is true only
            // when the bonus hint is enabled and ClientCache reports bonus use.
            ViewUtils.setTextAndVisibility(
                    getActivity(),
                    mBonusValue,
                    mBonusPrompt,
                    Customization.getFloatFormat(),
                    taxDetails.getBonus(),
                    Customization.needShowUseBonusHint() && ClientCache.useBonus()
            );
            // The card row shows the bank card amount plus the card commission. For example, 300 +
            // 15 shows 315.
            ViewUtils.setTextAndVisibility(getActivity(), mCardValue, mCardPrompt, getCardValue() + getCommission());
        }
    }

    /**
     * Re-reads the tax details without a null check. It is called only inside setupPayment's
     * non-null branch.
     */
    private double getCardValue() {
        OrderStatistics.TaxDetailsInfo taxDetails = mOrder.getStatistics().getTaxDetails();
        return taxDetails.getBankCard();
    }

    private void initPromo(View view) {
        promoCodeDivider = view.findViewById(R.id.divider2);
        promoCodePrompt = (TextView) view.findViewById(R.id.promoCodePrompt);
        promoCodeValue = (TextView) view.findViewById(R.id.promoCodeValue);
        promoCodeShow = (ImageView) view.findViewById(R.id.showPromoCode);
        transparentOverlay = view.findViewById(R.id.transparentOverlay);
    }

    /**
     * Shows or hides the divider, prompt, value and show icon together, depending on whether
     * ClientCache holds a referral code. The overlay's size and click listener are set only when a
     * code is present.
     */
    public void setupPromo() {
        if (ClientCache.isReferralCodePresent()) {
            promoCodeDivider.setVisibility(View.VISIBLE);
            promoCodePrompt.setVisibility(View.VISIBLE);
            promoCodeValue.setVisibility(View.VISIBLE);
            promoCodeValue.setText(ClientCache.getReferralCode());

            setupTransparentOverlayLayoutParams();

            transparentOverlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PromoCodeActivity.show(getActivity());
                }
            });

            promoCodeShow.setVisibility(View.VISIBLE);
        } else {
            promoCodeDivider.setVisibility(View.GONE);
            promoCodePrompt.setVisibility(View.GONE);
            promoCodeValue.setVisibility(View.GONE);
            promoCodeShow.setVisibility(View.GONE);
        }
    }

    private void initFooter(View view) {
        mSmileMinus = (ImageView) view.findViewById(R.id.smileMinus);
        mSmileNeutral = (ImageView) view.findViewById(R.id.smileNeutral);
        mSmilePlus = (ImageView) view.findViewById(R.id.smilePlus);

        mCreateNewOrderButton = view.findViewById(R.id.newOrderButton);
    }

    private void setupFooter() {
        // An order that is already rated grays every face except the chosen one and attaches no
        // listeners, so the rating cannot be changed. For example, rating 3 grays the minus and
        // plus faces.
        if (mOrder.isRated()) {
            int rating = mOrder.getRating();

            if (rating != 1) {
                mSmileMinus.setImageResource(R.drawable.gray_smile_minus);
            }
            if (rating != 3) {
                mSmileNeutral.setImageResource(R.drawable.gray_smile_neutral);
            }
            if (rating != 5) {
                mSmilePlus.setImageResource(R.drawable.gray_smile_plus);
            }
        } else {
            // Unrated faces are routed to this fragment's onClick.
            mSmileMinus.setOnClickListener(this);
            mSmileNeutral.setOnClickListener(this);
            mSmilePlus.setOnClickListener(this);
        }
        mCreateNewOrderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Depending on the settings flag, this either shows NewOrderErrorDialog or opens
                // the existing orders screen. Both branches cast the host to TaxiCallerActivity.
                if(mSettingsProvider.isNeedToIgnoreCalcCompletedState()) {
                    ((TaxiCallerActivity)getActivity()).showDialog(NewOrderErrorDialog.newInstance());
                }
                else {
                    ((TaxiCallerActivity)getActivity()).startExistingOrdersActivityWithoutDialog();
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Each face that was not tapped is grayed, and the tapped face sets the rating: minus 1,
        // neutral 3, plus 5. Tapping plus grays minus and neutral and gives 5. Any other view id
        // leaves the rating at 0.
        int rating = 0;

        if (v.getId() != R.id.smileMinus) {
            mSmileMinus.setImageResource(R.drawable.gray_smile_minus);
        } else {
            rating = 1;
        }

        if (v.getId() != R.id.smileNeutral) {
            mSmileNeutral.setImageResource(R.drawable.gray_smile_neutral);
        } else {
            rating = 3;
        }

        if (v.getId() != R.id.smilePlus) {
            mSmilePlus.setImageResource(R.drawable.gray_smile_plus);
        } else {
            rating = 5;
        }

        // Feedback is sent and the order is updated only for a real rating. A rating of 0 skips
        // this block.
        if (rating != 0) {
            ApiWrapper.sendFeedback(getActivity(), mOrder.getId(), rating);
            mOrder.setRated(true);
            mOrder.setRating(rating);
            setCurrentOrder(mOrder);
        }
        // The analytics event is sent even when the rating is 0.
        YandexMetricaWrapper.orderStarredEvent(rating);

        // Removing the listeners makes the rating a one-shot action for this view.
        mSmileMinus.setOnClickListener(null);
        mSmileNeutral.setOnClickListener(null);
        mSmilePlus.setOnClickListener(null);
    }

    private void setupTransparentOverlayLayoutParams() {
        // An unconstrained measure gives the prompt's natural height. The overlay uses it with
        // full width, aligned to the parent's left.
        promoCodePrompt.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                promoCodePrompt.getMeasuredHeight()
        );
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        transparentOverlay.setLayoutParams(layoutParams);
    }

    private void setupAnchorMargins() {
        // A width of 0 means the fare view has not been laid out yet. The method then posts itself
        // through a new Handler and checks again on a later pass.
        if (mFullTax.getWidth() == 0) {
            // Not laid out yet; retry on the next message loop pass
            Handler handler = new Handler();

            handler.post(new Runnable() {
                @Override
                public void run() {
                    setupAnchorMargins();
                }
            });
        } else {
            // An unconstrained measure gives the fare text's natural width, so the anchors' right
            // margin equals the width of the fare column.
            mFullTax.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(0, 0);
            params1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            params1.setMargins(0, 0, mFullTax.getMeasuredWidth(), 0);

            RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(0, 0);
            params2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            params2.setMargins(0, 0, mFullTax.getMeasuredWidth(), 0);

            mTimePrompt.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            int maxWidth = mTimePrompt.getMeasuredWidth();

            // If the fare and the time prompt do not fit in the data block's inner width, the
            // margin becomes the block width minus the prompt width. For example, with a block of
            // 600, padding of 20 on each side, a fare of 300 and a prompt of 280: 580 is more than
            // 560, so the margin is 600 - 280 = 320. Otherwise it stays 300.
            if (mFullTax.getMeasuredWidth() + maxWidth > mDataBlock.getWidth() - mDataBlock.getPaddingRight() - mDataBlock.getPaddingLeft()) {
                params1.setMargins(0, 0, mDataBlock.getWidth() - maxWidth, 0);
                params2.setMargins(0, 0, mDataBlock.getWidth() - maxWidth, 0);
                mAnchor1.setLayoutParams(params1);
                mAnchor2.setLayoutParams(params2);
                // anchor2 and anchor3 share the same params object.
                mAnchor3.setLayoutParams(params2);
            } else {
                mAnchor1.setLayoutParams(params1);
                mAnchor2.setLayoutParams(params2);
                mAnchor3.setLayoutParams(params2);
            }

            // Asks for a new layout so the replaced margins take effect.
            mAnchor1.requestLayout();
            mAnchor2.requestLayout();
            mAnchor3.requestLayout();
        }
    }

    /**
     * Pushes the updated order to the host only when the host is an OrderInfoActivity.
     */
    private void setCurrentOrder(Order order) {
        Activity activity = getActivity();
        if (activity != null && activity instanceof OrderInfoActivity) {
            ((OrderInfoActivity) activity).setOrder(order);
        }
    }


}
