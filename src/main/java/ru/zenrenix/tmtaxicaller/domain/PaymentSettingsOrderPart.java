/*
 * Shows the order's payment settings as one always-visible entry with its own card and group
 * layouts: cash or a stored card, the card commission, and whether bonuses, cashless funds or an
 * invite promo code apply. setupView looks up each text and image view once and fills it.
 * updateView refills the same views from the settings provider, customization values and client
 * cache, so it relies on setupView having run first. Clicking the entry opens the payment settings
 * screen, with switches shown according to current client data.
 */
package ru.zenrenix.tmtaxicaller.domain;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.gui.forms.PaymentSettingsActivity;
import ru.zenrenix.tmtaxicaller.utils.StringUtils;
import ru.zenrenix.tmtaxicaller.utils.ViewUtils;
import ru.zenrenix.tmtaxicaller.wrap.ClientCache;
import ru.zenrenix.tmtaxicaller.wrap.Customization;
import ru.zenrenix.tmtaxicaller.wrap.SettingsProvider;
import ru.zenrenix.tmtaxicaller.wrap.YandexMetricaWrapper;

public class PaymentSettingsOrderPart extends OrderPart {
    /**
     * Source of the stored payment choice, card details, promo code and the bonus and cashless
     * preferences; created once per instance from the constructing context.
     */
    SettingsProvider settingsProvider;

    View rootView;

    TextView currentPayment;
    TextView cardNumber;
    ImageView cardIcon;
    TextView commissionText;
    TextView bonusText;
    TextView cashlessText;
    TextView promoCodeText;

    public PaymentSettingsOrderPart(Context context, Order order) {
        super(context, order);
        settingsProvider = new SettingsProvider(context);
    }

    @Override
    public boolean isVisible() {
        return true;
    }

    @Override
    protected int getImageResource() {
        return R.drawable.menu_cards;
    }

    @Override
    protected String getTitle() {
        return mContext.getString(R.string.paymentSettingsTitle);
    }

    @Override
    protected boolean hasSummary() {
        return false;
    }

    @Override
    protected int getCardLayoutId() {
        return R.layout.card_item_payment_settings;
    }

    @Override
    protected int getGroupLayoutId() {
        return R.layout.group_item_payment_settings;
    }

    @Override
    protected void setupView(View view) {
        // Stored first because setCardClickListener reads rootView instead of taking the view as a
        // parameter.
        rootView = view;
        setupPaymentSystem(view);
        setupCommissionString(view);
        setupUseBonus(view);
        setupUseCashless(view);
        setCardClickListener();
        setupPromoCode(view);
        // The base setup runs last, after every field view has been found and filled.
        super.setupView(view);
    }

    private void setCardClickListener() {
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                YandexMetricaWrapper.orderDetailsPaymentMethodChangedEvent();
                // The cashless switch is offered only when balance info exists and its cashless
                // part asks for a switch; the null check ensures getCashless is never called on
                // missing balance info.
                PaymentSettingsActivity.show(
                        mContext,
                        true,
                        ViewUtils.getBonusSwitchVisibility(),
                        ClientCache.getBalanceInfo() != null && ClientCache.getBalanceInfo().getCashless().showSwitch(),
                        ClientCache.getPromoCodeEditVisibility()
                );
            }
        });
    }

    private void setupPaymentSystem(View view) {
        currentPayment = (TextView) view.findViewById(R.id.currentPayment);
        cardIcon = (ImageView) view.findViewById(R.id.cardIcon);
        cardNumber = (TextView) view.findViewById(R.id.cardNumber);
        updateCurrentPayment();
    }

    private void setupCommissionString(View view) {
        commissionText = (TextView) view.findViewById(R.id.commissionText);
        updateCommissionString();
    }

    private void setupUseBonus(View view) {
        bonusText = (TextView) view.findViewById(R.id.useBonuses);
        updateUseBonus();
    }

    private void setupUseCashless(View view) {
        cashlessText = (TextView) view.findViewById(R.id.useCashless);
        updateUseCashless();
    }

    private void setupPromoCode(View view) {
        promoCodeText = (TextView) view.findViewById(R.id.usePromoCode);
        updatePromoCode();
    }

    private void updatePromoCode() {
        // The promo-code line is hidden when the referral system is off or the client has already
        // used an invite code.
        if (!Customization.useReferralSystem() || ClientCache.inviteReferralCodeUsed()) {
            promoCodeText.setVisibility(View.GONE);
            return;
        }
        promoCodeText.setVisibility(View.VISIBLE);
        String promoCode = settingsProvider.getInvitePromoCode();
        // With no saved code, the same template is filled with the not-present text in place of a
        // code.
        if (StringUtils.isEmpty(promoCode)){
            promoCodeText.setText(mContext.getString(R.string.useCodeOrderSetting, mContext.getString(R.string.promoCodeIsNotPresent)));
        } else {
            promoCodeText.setText(mContext.getString(R.string.useCodeOrderSetting, promoCode));
        }
    }

    private void updateCurrentPayment() {
        // Only the exact value cashPaymentSystem selects cash; any other value is treated as a
        // card payment.
        switch (settingsProvider.getCurrentPaymentSystem()) {
            case "cashPaymentSystem":
                currentPayment.setText(R.string.cashPaymentMethod);
                cardIcon.setVisibility(View.GONE);
                // The card number becomes invisible rather than gone, so it keeps its space in the
                // layout, while the card icon is removed from it.
                cardNumber.setVisibility(View.INVISIBLE);
                currentPayment.setVisibility(View.VISIBLE);
                break;
            default:
                currentPayment.setText(R.string.cardPaymentMethod);
                currentPayment.setVisibility(View.GONE);
                cardIcon.setVisibility(View.VISIBLE);
                cardNumber.setVisibility(View.VISIBLE);
                cardNumber.setText(settingsProvider.getCurrentCardNumber());
                ViewUtils.setImageViewWithBrand(cardIcon, settingsProvider.getCurrentCardBrand());
                break;
        }
    }

    private void updateCommissionString() {
        double commissionPercent = Customization.getCommissionPercent();
        // Commission text appears only for non-cash payment with a non-zero percent. Example: card
        // payment with 2.5 passes 2.5 into the commission template, while cash, or any payment at
        // 0, hides the line.
        if (!settingsProvider.getCurrentPaymentSystem().equals("cashPaymentSystem") && commissionPercent != 0) {
            ViewUtils.setViewVisible(commissionText, true);
            commissionText.setText(mContext.getString(R.string.commissionText, commissionPercent));
        } else {
            ViewUtils.setViewVisible(commissionText, false);
        }
    }

    private void updateUseBonus() {
        // Both the client's permission and the stored preference must hold for the bonus line to
        // show.
        if (ClientCache.canUseBonusForOrder() && settingsProvider.useBonus()) {
            bonusText.setVisibility(View.VISIBLE);
        } else {
            bonusText.setVisibility(View.GONE);
        }
    }

    private void updateUseCashless() {
        // As with bonuses, the stored preference and the client's cashless permission must both
        // hold.
        if (settingsProvider.useCashless() && ClientCache.canUseCashless()) {
            cashlessText.setVisibility(View.VISIBLE);
        } else {
            cashlessText.setVisibility(View.GONE);
        }
    }

    @Override
    public void updateView() {
        // The base update runs first, then each field view is refilled in the same order that
        // setupView filled them.
        super.updateView();

        updateCurrentPayment();
        updateCommissionString();
        updateUseBonus();
        updateUseCashless();
        updatePromoCode();
    }
}
