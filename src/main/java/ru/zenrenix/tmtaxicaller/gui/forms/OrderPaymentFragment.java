/*
 * Shows a trip's bill inside OrderInfoActivity: the cost split by payment type, the total, time
 * and distance, the available bonus, and the current payment method with any card commission.
 * onViewCreated reads the order from the host activity once, binds every view, and then fills the
 * views from that snapshot. updateViews later reads the live order again and refreshes the same
 * views. Tapping the header opens ChangeBillActivity and tapping the payment block opens
 * PaymentSettingsActivity; both are started from the host activity, so the host receives their
 * results. Last, anchor views get right margins computed from measured text widths so that the
 * amount columns line up.
 */
package ru.zenrenix.tmtaxicaller.gui.forms;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.TaxiCallerApplication;
import ru.zenrenix.tmtaxicaller.domain.Order;
import ru.zenrenix.tmtaxicaller.domain.OrderStatistics;
import ru.zenrenix.tmtaxicaller.utils.ActivityUtils;
import ru.zenrenix.tmtaxicaller.utils.StringUtils;
import ru.zenrenix.tmtaxicaller.utils.ViewUtils;
import ru.zenrenix.tmtaxicaller.wrap.ClientCache;
import ru.zenrenix.tmtaxicaller.wrap.CrewCache;
import ru.zenrenix.tmtaxicaller.wrap.Customization;
import ru.zenrenix.tmtaxicaller.wrap.SettingsProvider;
import ru.zenrenix.tmtaxicaller.wrap.YandexMetricaWrapper;

public class OrderPaymentFragment extends Fragment {

    public static final String ORDER_PAYMENT_FRAGMENT_TAG = "ru.zenrenix.tmtaxicaller.order_payment_fragment";

    private TextView mBonusAvailableValue;
    private TextView mBonusAvailableMessage;
    private View mBonusAvailableBlock;
    private View mChangeBillButtonContainer;

    private TextView mTimeValue;
    private TextView mDistanceValue;

    private TextView mFullTax;
    private View mBonusBlockDivider;

    private View mChangeBillView;

    private RelativeLayout mPaymentSettingsBlock;
    private TextView mCurrentPaymentString;
    private TextView mCardNumberString;
    private ImageView mCardIcon;

    private View mExpandButton1;
    private View mExpandButton2;

    private TextView mCashValue;
    private TextView mCashPrompt;
    private TextView mCashlessValue;
    private TextView mCashlessPrompt;
    private TextView mBonusValue;
    private TextView mBonusPrompt;
    private TextView mCardValue;
    private TextView mCardPrompt;
    private TextView mCommissionMessage;
    private TextView mCommissionValue;

    private View mAnchor;
    private View mAnchor1;
    private View mAnchor2;
    private View mAnchor4;
    private View mPaymentSettingsAnchor;

    private ImageView mExpandPaymentSummary;

    /**
     * Built from the activity in initVars; supplies the saved card count for the expand arrow and
     * the payment block click.
     */
    private SettingsProvider mSettingsProvider;

    /**
     * Snapshot taken in initVars and used only for the first fill and in setupButtons; updateViews
     * reads the order again instead.
     */
    private OrderStatistics mInitialStatistics;
    private Order mInitialOrder;

    public OrderPaymentFragment() {
        // Required empty public constructor
    }

    public static OrderPaymentFragment newInstance() {
        return new OrderPaymentFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_order_payment, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Must run first, because the setup calls below read mSettingsProvider, mInitialOrder and
        // mInitialStatistics.
        initVars();

        // All view lookups happen before any setup call, because setupTax also writes to the bonus
        // block views that initPaymentViews finds.
        initTaxViews(view);
        initPaymentViews(view);
        initOrderViews(view);
        initButtons(view);
        initAnchors(view);

        setupTax(mInitialStatistics);
        setupPayment();
        setupButtons();
        setupStatisticViews(mInitialStatistics);

        // Runs last because the margins depend on the measured width of the total text, which
        // setupStatisticViews sets.
        setupAnchorMargins();
    }

    private void initVars() {
        mSettingsProvider = new SettingsProvider(getActivity());
        // Null when the host is not OrderInfoActivity; the statistics then stay null and the setup
        // methods skip their statistics-dependent parts.
        mInitialOrder = getCurrentOrder();
        if (mInitialOrder != null) {
            mInitialStatistics = mInitialOrder.getStatistics();
        }
    }

    /*
     * initialization of taxes views
     */
    private void initTaxViews(View view){
        mCashValue = (TextView) view.findViewById(R.id.cashValue);
        mCashPrompt = (TextView) view.findViewById(R.id.cashPrompt);
        mCashlessValue = (TextView) view.findViewById(R.id.cashlessValue);
        mCashlessPrompt = (TextView) view.findViewById(R.id.cashlessPrompt);
        mBonusValue = (TextView) view.findViewById(R.id.bonusValue);
        mBonusPrompt = (TextView) view.findViewById(R.id.bonusPrompt);
        mCardValue = (TextView) view.findViewById(R.id.cardValue);
        mCardPrompt = (TextView) view.findViewById(R.id.cardPrompt);
    }

    /*
     * set taxes views
     */
    private void setupTax(OrderStatistics stat) {
        // With no statistics or no tax details, the four amount rows keep their inflated state;
        // only the bonus block visibility below is still applied.
        OrderStatistics.TaxDetailsInfo taxDetails = stat != null ? stat.getTaxDetails() : null;
        if (taxDetails != null) {
            ViewUtils.setTextAndVisibility(getActivity(), mCashValue, mCashPrompt, taxDetails.getCash());
            ViewUtils.setTextAndVisibility(getActivity(), mCashlessValue, mCashlessPrompt, taxDetails.getCashless());

            // The bonus row uses the float format, and it also receives the same
            // hint-and-use-bonus condition that controls the bonus block below.
            ViewUtils.setTextAndVisibility(getActivity(),
                    mBonusValue,
                    mBonusPrompt,
                    Customization.getFloatFormat(),
                    taxDetails.getBonus(),
                    Customization.needShowUseBonusHint() && ClientCache.useBonus());

            ViewUtils.setTextAndVisibility(getActivity(), mCardValue, mCardPrompt, taxDetails.getBankCard());
        }

        // The bonus block and its divider show only when the customization asks for the bonus hint
        // and the client cache has bonus use on, whether or not statistics exist.
        ViewUtils.setViewVisible(mBonusAvailableBlock, Customization.needShowUseBonusHint() && ClientCache.useBonus());
        ViewUtils.setViewVisible(mBonusBlockDivider, Customization.needShowUseBonusHint()
                && ClientCache.useBonus());
    }

    /*
     * init payment views
     */
    private void initPaymentViews(View view) {
        mFullTax = (TextView) view.findViewById(R.id.fullTax);
        mBonusBlockDivider = view.findViewById(R.id.divider);

        mBonusAvailableBlock = view.findViewById(R.id.bonusAvailableBlock);
        mBonusAvailableMessage = (TextView) view.findViewById(R.id.bonusAvailableMessage);
        mBonusAvailableValue = (TextView) view.findViewById(R.id.bonusAvailableValue);

        mPaymentSettingsBlock = (RelativeLayout) view.findViewById(R.id.paymentSettings);

        mCommissionMessage = (TextView) view.findViewById(R.id.commissionText);
        mCommissionValue = (TextView) view.findViewById(R.id.commissionValue);

        mCurrentPaymentString = (TextView)view.findViewById(R.id.currentPayment);
        mCardNumberString = (TextView)view.findViewById(R.id.cardNumber);
        mCardIcon = (ImageView)view.findViewById(R.id.cardIcon);

        mExpandPaymentSummary = (ImageView) view.findViewById(R.id.expandPaymentSummary);
    }

    /**
     * Called from onViewCreated and updateViews; it reads the payment method and card data from
     * SettingsProvider again on each call.
     */
    public void setupPayment() {
        // The arrow shows only with at least one saved card, which matches the rule the payment
        // block click handler applies in setupButtons.
        if(mSettingsProvider.getNumberOfCards() > 0)
        {
            mExpandPaymentSummary.setVisibility(View.VISIBLE);
        }
        else
        {
            mExpandPaymentSummary.setVisibility(View.GONE);
        }

        SettingsProvider settingsProvider = new SettingsProvider(TaxiCallerApplication.getContext());

        // For cash, the payment label shows, the card icon is hidden, and no commission is shown.
        // INVISIBLE on the card number keeps its space in the layout.
        if(settingsProvider.isCurrentPaymentInCash()) {
            mCardNumberString.setVisibility(View.INVISIBLE);
            mCardIcon.setVisibility(View.GONE);

            mCurrentPaymentString.setVisibility(View.VISIBLE);

            ViewUtils.setViewVisible(mCommissionMessage, false);
            ViewUtils.setViewVisible(mCommissionValue, false);

            ViewUtils.setViewVisibleInHorizontalLayout(mCurrentPaymentString, true);
        } else {
            mCardNumberString.setVisibility(View.VISIBLE);
            mCardIcon.setVisibility(View.VISIBLE);

            mCurrentPaymentString.setVisibility(View.GONE);

            mCardNumberString.setText(settingsProvider.getCurrentCardNumber());

            ViewUtils.setImageViewWithBrand(mCardIcon, settingsProvider.getCurrentCardBrand());

            // The commission comes from the live order rather than mInitialOrder, so updateViews
            // picks up a changed value.
            String comissionString = null;
            Order order = getCurrentOrder();
            if (order != null) {
                comissionString = order.getCommissionForCurrentCard();
            }

            if (StringUtils.isEmpty(comissionString)) {

                ViewUtils.setViewVisible(mCommissionMessage, false);
                ViewUtils.setViewVisible(mCommissionValue, false);

            } else {
                ViewUtils.setViewVisible(mCommissionMessage, true);
                ViewUtils.setViewVisible(mCommissionValue, true);
                // A non-empty string must be numeric, because parseDouble throws
                // NumberFormatException otherwise. For example, "15.5" is parsed to 15.5 and
                // printed with the currency format.
                mCommissionValue.setText(String.format(Customization.getCurrencyFormat(), Double.parseDouble(comissionString)));
            }

        }
    }

    /*
     * initialization of order views
     */
    private void initOrderViews(View view){
        mTimeValue = (TextView) view.findViewById(R.id.timeValue);
        mDistanceValue = (TextView) view.findViewById(R.id.distanceValue);
    }

    private void initButtons(View view){
        mChangeBillButtonContainer = view.findViewById(R.id.changeBillButtonContainer);
        mChangeBillView = view.findViewById(R.id.headerLayout);
        mExpandButton1 = view.findViewById(R.id.expandSummary1);
        mExpandButton2 = view.findViewById(R.id.expandSummary2);
    }

    private void setupButtons() {
        // The header gets a listener only when the order uses bonuses or the bonus hint is
        // enabled; otherwise tapping it does nothing.
        if (mInitialOrder.useBonus() || Customization.needShowUseBonusHint()) {
            mChangeBillView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    changeBill();
                }
            });
        }

        // The listener is always installed but acts only when there is at least one saved card.
        // The analytics event is sent just before the settings screen opens.
        mPaymentSettingsBlock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mSettingsProvider.getNumberOfCards() > 0) {
                    YandexMetricaWrapper.paymentMethodShowFromBillEvent();
                    PaymentSettingsActivity.showForResult(getActivity(), false, false, false);
                }
            }
        });

        // The two arrows never show together: arrow 2 shows with the bonus hint, arrow 1 shows
        // without the hint when the order uses bonuses, and neither shows otherwise.
        ViewUtils.setViewVisible(mExpandButton1, !Customization.needShowUseBonusHint() && mInitialOrder.useBonus());
        ViewUtils.setViewVisible(mExpandButton2, Customization.needShowUseBonusHint());
    }

    /*
     * init anchors for measurement
     */
    private void initAnchors(View view) {
        mAnchor = view.findViewById(R.id.anchor);
        mAnchor1 = view.findViewById(R.id.anchor1);
        mAnchor2 = view.findViewById(R.id.anchor2);
        mAnchor4 = view.findViewById(R.id.anchor4);

        mPaymentSettingsAnchor = view.findViewById(R.id.paymentSettingsAnchor);
    }

    /**
     * Starts ChangeBillActivity through the host activity, so the host's onActivityResult receives
     * CHANGE_BILL_REQUEST. orderTax is cash plus bonus; for example, cash 300 and bonus 50 give
     * 350. maxBonus is the crew cache bonus balance. Nothing happens when statistics are missing.
     */
    private void changeBill() {
        OrderStatistics stat = getCurrentOrderStatistics();
        if (stat != null) {
            OrderStatistics.TaxDetailsInfo taxDetails = stat.getTaxDetails();

            Intent intent = new Intent(getActivity(), ChangeBillActivity.class);
            intent.putExtra("orderTax", taxDetails.getCash() + taxDetails.getBonus());
            intent.putExtra("currentBonus", taxDetails.getBonus());
            intent.putExtra("currentCash", taxDetails.getCash());
            intent.putExtra("maxBonus", CrewCache.instance(getActivity()).getBonusValue());
            getActivity().startActivityForResult(intent, ActivityUtils.CHANGE_BILL_REQUEST);
        }
    }

    /*
     * set order views
     */
    private void setupStatisticViews(OrderStatistics stat) {
        // The crew cache supplies both the bonus balance and the hasBonus flag, which decides
        // whether the change-bill button container shows.
        CrewCache crewCache = CrewCache.instance(getActivity());

        boolean hasBonus = crewCache.hasBonus();

        if(stat != null) {
            //set order views
            final double fullTax = stat.getFullTax();
            // The available bonus is capped at the fare. A balance of 500 with a fare of 350 shows
            // 350; a balance of 100 shows 100.
            mBonusAvailableValue.setText(
                    String.format(Customization.getFloatFormat(),
                            Math.min(crewCache.getBonusValue(), fullTax)));

            // An empty distance or time string leaves the text from an earlier fill in place
            // instead of clearing it.
            String distance = StringUtils.formatDistance(stat.getDistance());
            if(!StringUtils.isEmpty(distance)) {
                mDistanceValue.setText(getActivity().getString(R.string.tripDistanceValueFormat, distance));
            }
            String time = stat.getTimeAsString();
            if(!StringUtils.isEmpty(time)) {
                mTimeValue.setText(time);
            }

            ViewUtils.setViewVisible(mChangeBillButtonContainer, hasBonus);

            String currencyFormat = Customization.getCurrencyFormat();
            mFullTax.setText(String.format(currencyFormat, fullTax));
        }
    }

    /**
     * Public refresh entry point that reads the host's order again. It does not recompute the
     * anchor margins.
     */
    public void updateViews() {
        OrderStatistics stat = getCurrentOrderStatistics();
        setupTax(stat);
        setupStatisticViews(stat);
        setupPayment();
    }

    /*
     * set margins using measured text width
     */
    private void setupAnchorMargins() {
        // A width of 0 means layout has not happened yet. The method reposts itself to the current
        // thread's looper and retries until the width is non-zero.
        if (mFullTax.getWidth() == 0) {
            // view is not ready
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    setupAnchorMargins();
                }
            });
        } else {
            // measure expand button width
            mExpandButton1.measure(0, 0);
            // measure(0, 0) passes unspecified specs, so the measured width is the view's natural
            // content width. An 8dp gap is added to it.
            int expandButtonWidth = mExpandButton1.getMeasuredWidth() + ViewUtils.dpToPixels(getActivity(), 8);

            // measure text
            mFullTax.measure(0, 0);

            // here distance before text
            RelativeLayout.LayoutParams layoutParams1 = new RelativeLayout.LayoutParams(0, 0);
            layoutParams1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            // Because the anchor is right-aligned, a right margin equal to the total's width puts
            // its right edge at the total's left edge; for example, a 120px total gives a margin
            // of 120px.
            layoutParams1.setMargins(0, 0, mFullTax.getMeasuredWidth(), 0);

            RelativeLayout.LayoutParams layoutParamsExpand = new RelativeLayout.LayoutParams(0, 0);
            layoutParamsExpand.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            // The expand anchor sits expandButtonWidth further right than the sum anchor. This
            // margin is negative when the arrow is wider than the total.
            layoutParamsExpand.setMargins(0, 0, mFullTax.getMeasuredWidth() - expandButtonWidth, 0);

            mBonusAvailableMessage.measure(0, 0);
            int anchorOffset = mBonusAvailableMessage.getMeasuredWidth();

            // The check is whether message width plus total width plus 16dp exceeds the block's
            // content width. For example, message 300, total 120 and 16dp at 48px give 468, which
            // is more than 400, so the layout uses two lines.
            if (anchorOffset + mFullTax.getMeasuredWidth() + ViewUtils.dpToPixels(getActivity(), 16) > (mBonusAvailableBlock.getWidth() - mBonusAvailableBlock.getPaddingRight() - mBonusAvailableBlock.getPaddingLeft())) {
                // text will be in different layers
                layoutParams1.setMargins(0, 0, mBonusAvailableBlock.getWidth() - anchorOffset, 0);

                // On two lines the margins are measured from the message's end instead, e.g. block
                // 450 minus message 300 gives 150; the expand anchor again moves right by
                // expandButtonWidth.
                layoutParamsExpand.setMargins(0, 0, mBonusAvailableBlock.getWidth() - anchorOffset - expandButtonWidth, 0);

                mAnchor.setLayoutParams(layoutParamsExpand); // root skidka
                mAnchor1.setLayoutParams(layoutParamsExpand); // expand button
                mAnchor2.setLayoutParams(layoutParams1); // sum
                mAnchor4.setLayoutParams(layoutParams1); // currency
                mPaymentSettingsAnchor.setLayoutParams(layoutParams1); // sum
            } else {
                // text will be in one level
                mAnchor.setLayoutParams(layoutParamsExpand); // root skidka
                mAnchor1.setLayoutParams(layoutParamsExpand); // expand button
                mAnchor2.setLayoutParams(layoutParams1); // sum
                mAnchor4.setLayoutParams(layoutParams1); // currency
                mPaymentSettingsAnchor.setLayoutParams(layoutParams1); // sum
            }

            mAnchor.requestLayout();
            mAnchor1.requestLayout();
            mAnchor2.requestLayout();
            mAnchor4.requestLayout();

            mPaymentSettingsAnchor.requestLayout();
        }
    }

    @Nullable
    private OrderStatistics getCurrentOrderStatistics() {
        // Null when there is no current order or the order has no statistics.
        OrderStatistics ret = null;
        Order order = getCurrentOrder();
        if (order != null) {
            ret = order.getStatistics();
        }
        return ret;
    }

    @Nullable
    private Order getCurrentOrder() {
        Order ret = null;

        Activity activity = getActivity();
        // Null when the fragment is detached (getActivity returns null) or hosted by another
        // activity type.
        if (activity != null && activity instanceof OrderInfoActivity) {
            ret = ((OrderInfoActivity)activity).getOrder();
        }

        return ret;
    }
}
