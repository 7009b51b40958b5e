/*
 * Shows the payment options (bonus and cashless switches, a cash choice, a list of saved cards, an
 * add-card button and a promo code field) and passes each user choice to the host activity through
 * the listener interface declared at the end. newInstance builds the argument bundle of start-up
 * flags, and onCreate reads it back. onCreate also subscribes to the cached card request, whose
 * result fills the card adapter or shows an error text. onCreateView looks up the views and
 * onViewCreated wires them, so listeners and states depend on that order. Promo code typing
 * becomes a debounced stream that asks the host to check a code, and the host answers through
 * setPromoCodeCheckResult.
 */
package ru.zenrenix.tmtaxicaller.gui.forms;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.AppCompatRadioButton;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gc.materialdesign.views.ProgressBarCircularIndeterminate;

import java.util.List;
import java.util.concurrent.TimeUnit;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.TaxiCallerApplication;
import ru.zenrenix.tmtaxicaller.api.ApiWrapper;
import ru.zenrenix.tmtaxicaller.api.payment.ApiResult;
import ru.zenrenix.tmtaxicaller.api.payment.ApiResultError;
import ru.zenrenix.tmtaxicaller.api.payment.ApiResultSuccess;
import ru.zenrenix.tmtaxicaller.api.payment.CardsRequestCache;
import ru.zenrenix.tmtaxicaller.domain.payment.Card;
import ru.zenrenix.tmtaxicaller.gui.misc.CardListAdapter;
import ru.zenrenix.tmtaxicaller.gui.misc.CommonFragmentListener;
import ru.zenrenix.tmtaxicaller.gui.misc.DividerItemDecoration;
import ru.zenrenix.tmtaxicaller.utils.RxEvents;
import ru.zenrenix.tmtaxicaller.utils.ViewUtils;
import ru.zenrenix.tmtaxicaller.wrap.Customization;
import ru.zenrenix.tmtaxicaller.wrap.MessageProvider;
import ru.zenrenix.tmtaxicaller.wrap.SettingsProvider;

import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;

public class PaymentSettingsFragment extends TaxoPhoneFragment
{
    /**
     * Bundle keys that newInstance writes and onCreate reads; both sides must use the same
     * constants for a value to come through.
     */
    private static final String USE_BONUS_ARGUMENT = "use_bonus_argument";
    private static final String USE_CASHLESS_ARGUMENT = "use_cashless_argument";
    private static final String CURRENT_PAYEMNT_SYSTEM_ARGUMENT = "current_payment_system_argument";
    private static final String SHOW_BONUS_SWITCH_ARGUMENT = "show_bonus_switch";
    private static final String SHOW_ADD_CARD_BUTTON_ARGUMENT = "show_add_card";
    private static final String SHOW_CASHLESS_SWITCH_ARGUMENT = "show_cashless_switch";
    private static final String SHOW_PROMO_CODE_ARGUMENT = "show_promo_code";

    /**
     * Starting payment state from the arguments. currentPaymentSystem is both the id the adapter
     * marks as chosen and the value the cash radio button is checked against.
     */
    private boolean currentUseBonus;
    private boolean currentUseCashless;
    private String currentPaymentSystem;
    /**
     * Visibility flags from the arguments; a false flag sets the matching control to GONE.
     */
    private boolean showBonus;
    private boolean showAddButton;
    private boolean showCashless;
    private boolean showPromoCode;
    /**
     * Subscription to the cached card request, held from onCreate to onDestroy.
     */
    private Subscription requestSubscription;

    /**
     * View references set in onCreateView, except addCardButton, which onViewCreated looks up.
     */
    private CardView bonusSwitchCard;
    private SwitchCompat bonusSwitch;
    private SwitchCompat cashlessSwitch;
    private LinearLayout cashSettingLayout;
    private AppCompatRadioButton cashRadioButton;
    private LinearLayout addCardButton;
    private View addButtonDivider;
    private RecyclerView cardList;
    private ProgressBarCircularIndeterminate progress;
    private TextView errorMessage;
    private EditText promoCodeEdit;
    private ProgressBarCircularIndeterminate promoCodeProgressBar;
    private ImageView codeStatusImage;
    private CardView promoCodeEditCard;

    /**
     * Set only when the promo field is shown and a token is present, so it may still be null in
     * onDestroyView.
     */
    private Subscription promoCodeEditSubscription;

    /**
     * Host activity, set in onAttach and cleared in onDetach; every switch, click and promo code
     * handler forwards to it.
     */
    private PaymentSettingsFragmentListener presenter;
    /**
     * Created in setupCardList during onViewCreated; the card request callbacks and the cash row
     * click write the chosen id into it.
     */
    private CardListAdapter cardListAdapter;
    /**
     * Created in onCreate; supplies the saved card count for the add limit and the saved invite
     * promo code.
     */
    private SettingsProvider mSettingsProvider;

    /**
     * Stores the seven values as fragment arguments, which the framework keeps when it re-creates
     * the fragment, unlike plain fields.
     */
    public static PaymentSettingsFragment newInstance(boolean useBonus, boolean useCashless,
                                                      String currentPaymentSystem, boolean showBonusSwitch,
                                                      boolean showAddCardButton, boolean showCashlessSwitch, boolean showPromoCode) {
        PaymentSettingsFragment fragment = new PaymentSettingsFragment();
        Bundle args = new Bundle();
        args.putBoolean(USE_BONUS_ARGUMENT, useBonus);
        args.putBoolean(USE_CASHLESS_ARGUMENT, useCashless);
        args.putString(CURRENT_PAYEMNT_SYSTEM_ARGUMENT, currentPaymentSystem);
        args.putBoolean(SHOW_BONUS_SWITCH_ARGUMENT, showBonusSwitch);
        args.putBoolean(SHOW_ADD_CARD_BUTTON_ARGUMENT, showAddCardButton);
        args.putBoolean(SHOW_CASHLESS_SWITCH_ARGUMENT, showCashlessSwitch);
        args.putBoolean(SHOW_PROMO_CODE_ARGUMENT, showPromoCode);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Public no-argument constructor that the framework calls when it re-creates the fragment;
     * setup comes from the arguments instead.
     */
    public PaymentSettingsFragment() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mSettingsProvider = new SettingsProvider(getActivity());
        
        // Without arguments, every flag stays false and currentPaymentSystem stays null, so the
        // bonus, cashless, add-card and promo code controls are all hidden.
        if (getArguments() != null) {
            currentUseBonus = getArguments().getBoolean(USE_BONUS_ARGUMENT);
            currentUseCashless = getArguments().getBoolean(USE_CASHLESS_ARGUMENT);
            currentPaymentSystem = getArguments().getString(CURRENT_PAYEMNT_SYSTEM_ARGUMENT);
            showBonus = getArguments().getBoolean(SHOW_BONUS_SWITCH_ARGUMENT);
            showAddButton = getArguments().getBoolean(SHOW_ADD_CARD_BUTTON_ARGUMENT);
            showCashless = getArguments().getBoolean(SHOW_CASHLESS_SWITCH_ARGUMENT);
            showPromoCode = getArguments().getBoolean(SHOW_PROMO_CODE_ARGUMENT);
        }

        // Results are moved to the main thread because every callback touches views. onError
        // handles a failed stream with a generic network text, while an error answer arrives
        // through onNext as ApiResultError and shows its own detail text.
        requestSubscription = CardsRequestCache.getCachedRequest()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<ApiResult<List<Card>>>()
                {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable t) {
                        showNetworkError();
                    }

                    @Override
                    public void onNext(ApiResult<List<Card>> result) {
                        // The split is by type only: an ApiResultError shows its detail, and any
                        // other result is cast to ApiResultSuccess and fills the list.
                        if (result instanceof ApiResultError) {
                            showRequestError((ApiResultError<List<Card>>) result);
                        } else {
                            updateAdapterWithSuccessfullRequest((ApiResultSuccess<List<Card>>) result);
                        }
                    }
                });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Only inflates and finds views; states and listeners are attached in onViewCreated once
        // these fields are set.
        View view = inflater.inflate(R.layout.fragment_payment_settings, container, false);
        bonusSwitchCard = (CardView) view.findViewById(R.id.bonusSwitchCard);
        bonusSwitch = (SwitchCompat) view.findViewById(R.id.bonusSwitch);
        cashlessSwitch = (SwitchCompat) view.findViewById(R.id.cashlessSwitch);
        cashSettingLayout = (LinearLayout) view.findViewById(R.id.cashSettingLayout);
        cashRadioButton = (AppCompatRadioButton) view.findViewById(R.id.cashRadioButton);
        cardList = (RecyclerView) view.findViewById(R.id.cardList);
        progress = (ProgressBarCircularIndeterminate) view.findViewById(R.id.progressBar);
        errorMessage = (TextView) view.findViewById(R.id.errorMessage);
        addButtonDivider = view.findViewById(R.id.addButtonDivider);
        promoCodeEditCard = (CardView) view.findViewById(R.id.promoCodeEditCard);
        promoCodeEdit = (EditText) view.findViewById(R.id.promoCodeEdit);
        promoCodeProgressBar = (ProgressBarCircularIndeterminate) view.findViewById(R.id.codeCheckProgressBar);
        codeStatusImage = (ImageView) view.findViewById(R.id.codeStatusImage);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setupCashlessSwitchVisibility();
        setupCashlessSwitchState();

        bonusSwitch.setText(getString(R.string.useBonus));
        bonusSwitch.invalidate();

        // The saved state is applied before the listener is attached, so restoring currentUseBonus
        // does not report a change to the presenter.
        bonusSwitch.setChecked(currentUseBonus);
        bonusSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                presenter.onUseBonusSwitchChecked(isChecked);
            }
        });

        // The radio button only mirrors the choice and takes no clicks itself; a tap anywhere on
        // the cash row checks it, notifies the presenter and moves the adapter's chosen id to the
        // cash id.
        cashRadioButton.setChecked(SettingsProvider.isCurrentPaymentInCash(currentPaymentSystem));
        cashRadioButton.setClickable(false);
        cashSettingLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cashRadioButton.setChecked(true);
                presenter.onCashSelected();
                if (cardListAdapter != null) {
                    cardListAdapter.setChosenId("cashPaymentSystem");
                }
            }
        });

        addCardButton = (LinearLayout) view.findViewById(R.id.addCardButton);
        addCardButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A limit of 0 means no limit. With a limit of 3, two saved cards let the
                // presenter add one, while three saved cards show the limit message instead.
                int cardLimit = Customization.getCardLimit();
                int cardNum = mSettingsProvider.getNumberOfCards();
                if (cardLimit == 0 || cardNum < cardLimit) {
                    presenter.onAddCardButtonPressed();
                } else {
                    MessageProvider.showMessage(getActivity(), R.string.cardLimitMessage);
                }
            }

        });
        setupAddButtonVisibility();

        setupCardList();

        // The two switches and the card around them are shown separately: with showBonus false and
        // showCashless true, the bonus switch is hidden but bonusSwitchCard stays visible.
        setupBonusSwitchVisibility();
        setupSwitchCardVisibility();

        // AllCaps turns typed letters into upper case as they are entered, so the text stream only
        // ever sees upper-case codes.
        promoCodeEdit.setFilters(new InputFilter[]{new InputFilter.AllCaps()});
        // Starts with the status image visible and the spinner hidden, before any icon is chosen.
        showPromoCodeProgress(false);
        setupPromoCodeEdit();
    }

    /**
     * Both error paths hide the spinner and show text in errorMessage; the card list visibility is
     * left unchanged.
     */
    private void showNetworkError() {
        hideProgress();
        errorMessage.setVisibility(View.VISIBLE);
        errorMessage.setText(R.string.errorNetwork);
    }

    private void showRequestError(ApiResultError<List<Card>> errorResult) {
        hideProgress();
        errorMessage.setVisibility(View.VISIBLE);
        errorMessage.setText(errorResult.getDetailString());
    }

    /**
     * Sets the card data, then marks currentPaymentSystem as chosen, and only then swaps the
     * spinner for the list.
     */
    private void updateAdapterWithSuccessfullRequest(ApiResultSuccess<List<Card>> successResult) {
        List<Card> cards = successResult.getResult();
        cardListAdapter.setData(cards);
        cardListAdapter.setChosenId(currentPaymentSystem);
        hideProgress();
        showCards();
    }

    @Override
    public void onStop() {
        hideProgress();
        super.onStop();
    }

    /**
     * The card request is created once in onCreate, so it is kept over a stop and released only
     * here; cards that arrive while the screen is away are shown when it returns.
     */
    @Override
    public void onDestroy() {
        requestSubscription.unsubscribe();
        super.onDestroy();
    }

    private void hideProgress() {
        progress.setVisibility(View.GONE);
    }

    private void showCards() {
        cardList.setVisibility(View.VISIBLE);
    }

    /**
     * Spinner and status image take turns: showing the spinner hides and clears the image, and
     * hiding it shows the image again, so callers set the image before passing false.
     */
    private void showPromoCodeProgress(boolean showProgress) {
        if (showProgress) {
            promoCodeProgressBar.setVisibility(View.VISIBLE);
            codeStatusImage.setVisibility(View.GONE);
            codeStatusImage.setImageDrawable(null);
        } else {
            promoCodeProgressBar.setVisibility(View.GONE);
            codeStatusImage.setVisibility(View.VISIBLE);
        }
    }

    /**
     * With the field shown but no token, the field cannot take focus and a tap only shows the
     * authorization message, so no text stream is created.
     */
    private void setupPromoCodeEdit() {
        if (showPromoCode) { promoCodeEditCard.setVisibility(View.VISIBLE); }
        else { promoCodeEditCard.setVisibility(View.GONE); }
        if (showPromoCode) {
            if (ApiWrapper.isTokenPresent(getActivity())) {
                setPromoCodeEditHandler();
            } else {
                promoCodeEdit.setFocusable(false);
                promoCodeEdit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        MessageProvider.showMessage(getActivity(), R.string.authorizationNeededMessage);
                    }
                });
            }
        }
    }

    /**
     * A saved invite code is put in the field with the success icon; otherwise the neutral icon is
     * shown.
     */
    private void setPromoCodeEditHandler() {
        if (mSettingsProvider.isInvitePromoCodePresent()) {
            promoCodeEdit.setText(mSettingsProvider.getInvitePromoCode());
            setPromoCodeSuccessDrawable();
        } else {
            setPromoCodeNeutralDrawable();
        }
        // Trace: "AB" shows the error icon and stops at the filter. "ABCD" passes, shows the
        // spinner and reaches the subscriber only after 1500 ms with no newer value; typing
        // "ABCDE" within that time replaces it. distinctUntilChanged drops a repeat of the same
        // text. skip(1) drops the first emitted value. debounce hands values to another scheduler,
        // so the second observeOn brings them back to the main thread for the views and presenter.
        promoCodeEditSubscription = RxEvents
                .text(promoCodeEdit)
                .observeOn(AndroidSchedulers.mainThread())
                .skip(1)
                .distinctUntilChanged()
                .doOnNext(new Action1<String>() {
                    @Override
                    public void call(String s) {
                        // Empty text resets to the neutral icon, and 1 to 3 characters show the
                        // error icon; neither is sent for checking.
                        if (s.length() == 0) {
                            setPromoCodeNeutralDrawable();
                        } else if (s.length() < 4) {
                            setPromoCodeErrorDrawable();
                        }
                    }
                })
                .filter(new Func1<String, Boolean>() {
                    @Override
                    public Boolean call(String s) {
                        return s.length() >= 4;
                    }
                })
                .doOnNext(new Action1<String>() {
                    @Override
                    public void call(String s) {
                        setPromoCodeSpinnerIntermedieateDrawable();
                    }
                })
                .debounce(1500, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<String>() {
                    @Override
                    public void call(String s) {
                        // The filter above lets through only strings of length 4 or more, so this
                        // empty branch is never reached from the pipeline. A code the field no
                        // longer holds, as after deleting below 4 characters, is not checked.
                        if (s.length() == 0) {
                            setPromoCodeNeutralDrawable();
                        } else if (s.equals(promoCodeEdit.getText().toString())) {
                            presenter.promoCodeChanged(s);
                        }
                    }
                });
    }

    /**
     * Clears any compound drawables on the field itself, then shows the spinner in place of the
     * status image.
     */
    private void setPromoCodeSpinnerIntermedieateDrawable() {
        promoCodeEdit.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        showPromoCodeProgress(true);
    }

    private void setPromoCodeNeutralDrawable() {
        codeStatusImage.setImageResource(R.drawable.enter_code);
        showPromoCodeProgress(false);
    }

    private void setPromoCodeSuccessDrawable() {
        codeStatusImage.setImageResource(R.drawable.code_status_success);
        showPromoCodeProgress(false);
    }

    private void setPromoCodeErrorDrawable() {
        codeStatusImage.setImageResource(R.drawable.code_status_error);
        showPromoCodeProgress(false);
    }

    /**
     * Called by the host with a check result, which is applied only if the field still holds that
     * code. If "ABCD" is answered after the user typed "ABCDE", the spinner stays until the answer
     * for "ABCDE" arrives.
     */
    public void setPromoCodeCheckResult(String promoCode, boolean isSuccess) {
        if (promoCodeEdit.getText().toString().equals(promoCode)) {
            if (isSuccess) {
                setPromoCodeSuccessDrawable();
            } else {
                setPromoCodeErrorDrawable();
            }
        }
    }

    /**
     * As with the bonus switch, the state is set before the listener so restoring it is not
     * reported.
     */
    private void setupCashlessSwitchState() {
        cashlessSwitch.setChecked(currentUseCashless);
        cashlessSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                presenter.onUseCashlessSwitchChecked(isChecked);
            }
        });
    }

    private void setupCashlessSwitchVisibility() {
        cashlessSwitch.setVisibility(showCashless ? View.VISIBLE : View.GONE);
    }

    private void setupSwitchCardVisibility() {
        bonusSwitchCard.setVisibility(showCashless || showBonus ? View.VISIBLE : View.GONE);
    }

    private void setupBonusSwitchVisibility() {
        bonusSwitch.setVisibility(showBonus ? View.VISIBLE : View.GONE);
    }

    /**
     * The add-card row and its divider both follow showAddButton.
     */
    private void setupAddButtonVisibility() {
        ViewUtils.setViewVisible(addCardButton, showAddButton);
        addButtonDivider.setVisibility(showAddButton ? View.VISIBLE : View.GONE);
    }

    /**
     * Each resume sets the switch label again and asks the host to set the screen title.
     */
    @Override
    public void onResume() {
        super.onResume();
        bonusSwitch.setText(getString(R.string.useBonus));
        bonusSwitch.invalidate();
        presenter.onSetTitle(getString(R.string.paymentSettingsTitle));
    }

    /**
     * Card selection unchecks the cash radio button before notifying the presenter. This mirrors
     * the cash row, which moves the adapter's chosen id away from the cards.
     */
    private void setupCardList() {
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(TaxiCallerApplication.getContext());
        cardList.setLayoutManager(layoutManager);

        cardListAdapter = new CardListAdapter();
        cardList.setAdapter(cardListAdapter);
        cardList.addItemDecoration(new DividerItemDecoration(getActivity()));

        cardListAdapter.setCardSelectListener(new CardListAdapter.CardSelectListener() {
            @Override
            public void onCardInfoClicked(Card card) {
                presenter.onCardDetailsShow(card);
            }

            @Override
            public void onCardSelected(Card card) {
                cashRadioButton.setChecked(false);
                presenter.onCardSelected(card);
            }
        });
    }

    /**
     * Throws a RuntimeException when the host does not implement the listener, since the handlers
     * forward to presenter.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof PaymentSettingsFragmentListener) {
            presenter = (PaymentSettingsFragmentListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement PaymentSettingsFragmentListener");
        }
    }

    /**
     * Same check for the Activity overload of onAttach.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof PaymentSettingsFragmentListener) {
            presenter = (PaymentSettingsFragmentListener) activity;
        } else {
            throw new RuntimeException(activity.toString()
                    + " must implement PaymentSettingsFragmentListener");
        }
    }

    /**
     * Stops the promo code stream together with the view, because its callbacks update views that
     * are discarded here; the null check covers the case where the stream was never created.
     */
    @Override
    public void onDestroyView() {
        if (promoCodeEditSubscription != null) {
            promoCodeEditSubscription.unsubscribe();
        }
        super.onDestroyView();
    }

    /**
     * After this presenter is null; onHiddenChanged checks for that before using it.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        presenter = null;
    }

    /**
     * When the fragment becomes visible again, it sets the screen title and hides the keyboard.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden && presenter != null) {
            presenter.onSetTitle(getString(R.string.paymentSettingsTitle));
            hideKeyboard();
        }
    }

    /**
     * Hides the soft keyboard for the activity's focused view and does nothing when no view has
     * focus.
     */
    public void hideKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) TaxiCallerApplication.getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
        View v = getActivity().getCurrentFocus();
        if(v != null) {
            inputMethodManager.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
        }
    }

    /**
     * Callbacks the host must implement; onSetTitle, used for the title, comes from
     * CommonFragmentListener.
     */
    public interface PaymentSettingsFragmentListener extends CommonFragmentListener {
        void onUseBonusSwitchChecked(boolean checked);
        void onUseCashlessSwitchChecked(boolean checked);
        void onCashSelected();
        void onCardDetailsShow(Card card);
        void onCardSelected(Card selectedCard);
        void onAddCardButtonPressed();
        void promoCodeChanged(String code);
    }

}
