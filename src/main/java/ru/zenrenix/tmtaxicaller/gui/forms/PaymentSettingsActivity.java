/*
 * Lets the user choose how to pay (cash or a saved card), toggle bonus and cashless use, enter a
 * promo code, and add or delete cards, all inside one activity that swaps fragments in a single
 * container. Choices made on the settings screen land in fields and are written to
 * SettingsProvider and CrewCache only when Continue is pressed. A new card is added either through
 * AddCardFragment or straight through web authorization, as Customization decides. The gateway's
 * answer may open a WebFragment page or an amount-code dialog, after which the card list is polled
 * until the new card shows up. Successful adds and deletes refresh CardsRequestCache and rebuild
 * the settings fragment, and the footer holding Continue and the commission notice is hidden
 * whenever both are gone.
 */
package ru.zenrenix.tmtaxicaller.gui.forms;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gc.materialdesign.views.ButtonRectangle;

import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.api.ApiWrapper;
import ru.zenrenix.tmtaxicaller.api.PromoCodeCheckIntentService;
import ru.zenrenix.tmtaxicaller.api.payment.ApiResult;
import ru.zenrenix.tmtaxicaller.api.payment.ApiResultError;
import ru.zenrenix.tmtaxicaller.api.payment.ApiResultSuccess;
import ru.zenrenix.tmtaxicaller.api.payment.AuthorizationResult;
import ru.zenrenix.tmtaxicaller.api.payment.CardsRequestCache;
import ru.zenrenix.tmtaxicaller.api.payment.PaymentGateServiceWrapper;
import ru.zenrenix.tmtaxicaller.domain.payment.Card;
import ru.zenrenix.tmtaxicaller.gui.forms.dialogs.CardAuthorizationDialog;
import ru.zenrenix.tmtaxicaller.gui.forms.dialogs.PaymentAgreementDialogFragment;
import ru.zenrenix.tmtaxicaller.gui.forms.dialogs.SimpleConfirmationDialog;
import ru.zenrenix.tmtaxicaller.utils.ActivityUtils;
import ru.zenrenix.tmtaxicaller.utils.StringUtils;
import ru.zenrenix.tmtaxicaller.wrap.CrewCache;
import ru.zenrenix.tmtaxicaller.wrap.Customization;
import ru.zenrenix.tmtaxicaller.wrap.MessageProvider;
import ru.zenrenix.tmtaxicaller.wrap.SettingsProvider;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

/**
 * Fragments and dialogs report user actions here through the implemented listener interfaces. The
 * activity holds the unsaved choices and runs the gateway requests those actions trigger.
 */
public class PaymentSettingsActivity extends TaxiCallerActivity
        implements PaymentSettingsFragment.PaymentSettingsFragmentListener,
        AddCardFragment.AddCardFragmentInteractionListener,
        CardAuthorizationDialog.CardAuthorizationDialogFragmentListener,
        WebFragment.WebFragmentListener,
        CardInfoFragment.CardInfoFragmentListener,
        PaymentAgreementDialogFragment.PaymentAgreementDialogFragmentListener{

    /**
     * Intent extra keys read in onCreate. The show and showForResult helpers fill them, and a
     * missing extra falls back to the default given in onCreate.
     */
    private static final String SHOW_BONUS_SWITCH_PARAM = "show_bonus_switch";
    private static final String SHOW_CASHLESS_SWITCH_PARAM = "show_cashless_switch";
    private static final String SHOW_ADD_CARD_BUTTON_PARAM = "show_add_card";
    private static final String SHOW_PROMO_CODE_PARAM = "show_promo_code_param";
    /**
     * Values that Customization.getRegisterCardType() is compared against. CARD_TYPE_APP adds a
     * card through the in-app form and CARD_TYPE_WEB goes straight to web authorization. Any other
     * value, or null, makes adding a card do nothing.
     */
    private static final String CARD_TYPE_APP = "application";
    private static final String CARD_TYPE_WEB = "webform";
    /**
     * Stored in currentPaymentSystem when cash is chosen. Otherwise that field holds the id of the
     * selected card, which is why deleteCard compares it with a card id.
     */
    private static final String CASH_PAYMENT_SYSTEM = "cashPaymentSystem";
    /**
     * Tags under which fragments are added to the container. handleBackButton and onBackPressed
     * read the top fragment's tag to decide what Back does.
     */
    private final static String SETTINGS_FRAGMENT_TAG = "settings";
    private final static String NEW_CARD_FRAGMENT_TAG = "new_card";
    private final static String WEB_AUTHORIZATION_FRAGMENT_TAG = "web_authorization";
    private final static String CARD_INFO_FRAGMENT_TAG = "card_info";
    private final static int GET_CARDS_REQUEST_ATTEMPTS_LIMIT = 6;
    /**
     * Upper bound on how long card polling may run, measured from the start of the run: 900000 ms
     * is 15 minutes.
     */
    private final static long TIME_MARGIN_MILLISECONDS = 900000L;

    private FragmentManager fragmentManager;
    /**
     * Which screen the container shows. updateTitle picks the title from it.
     */
    private CurrentFragment currentFragment;
    private SettingsProvider settingsProvider;
    private boolean showBonus;
    private boolean showCashless;
    private boolean showAddButton;
    private boolean showPromoCode;
    private boolean useBonus;
    private boolean useCashless;
    /**
     * Payment system of the cards this app can add. Cards whose getPaymentSystem() equals it are
     * counted by checkAddingCardByAmount, and an empty value hides the add-card button.
     */
    private String cardPaymentService;
    /**
     * Session choice, either CASH_PAYMENT_SYSTEM or a card id. It is written to SettingsProvider
     * only in handleContinue.
     */
    private String currentPaymentSystem;
    /**
     * Number typed into the in-app form, set by onAddCard so polling can recognise the new card by
     * number. It stays null in the web-only flow, where only the card count is checked.
     */
    private String currentCardNumber = null;
    private String registerCardType;
    private String selectedCardNumber;
    private String selectedCardBrand;
    /**
     * Polls made in the current refresh run. It is reset when a run starts and raised before each
     * delayed retry.
     */
    private int getCardsRequestAttempts;
    /**
     * Holds the latest polling request, and each retry replaces it. Because retries run one after
     * another, the one kept is the one in flight when onDestroy unsubscribes it.
     */
    private Subscription refreshCardsSubscription;

    private ButtonRectangle continueButton;
    private LinearLayout continueButtonFooter;
    private TextView commissionNotice;

    /**
     * The field starts on the settings screen before onCreate resolves the real screen from the
     * container.
     */
    public PaymentSettingsActivity(){
        currentFragment = CurrentFragment.PAYMENT_SETTINGS_FRAGMENT;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setRestoreActivity(true);
        super.onCreate(savedInstanceState);

        // super.onCreate may already have finished the activity. In that case none of the fields,
        // views or fragments below are set up.
        if (!isFinishing()) {

            // Defaults when an extra is absent, as with show(Context): bonus switch shown,
            // cashless switch hidden, add-card button shown, promo code hidden.
            showBonus = getIntent().getBooleanExtra(SHOW_BONUS_SWITCH_PARAM, true);
            showCashless = getIntent().getBooleanExtra(SHOW_CASHLESS_SWITCH_PARAM, false);
            registerCardType = Customization.getRegisterCardType();
            cardPaymentService = Customization.getCardPaymentService();
            showAddButton = getIntent().getBooleanExtra(SHOW_ADD_CARD_BUTTON_PARAM, true);
            // The add-card button also needs a configured card payment service, and the promo
            // field needs the referral system, whatever the caller asked for.
            showAddButton = showAddButton && !StringUtils.isEmpty(cardPaymentService);
            showPromoCode = getIntent().getBooleanExtra(SHOW_PROMO_CODE_PARAM, false);
            showPromoCode = showPromoCode && Customization.useReferralSystem();
            settingsProvider = new SettingsProvider(this);
            useBonus = settingsProvider.useBonus();
            useCashless = settingsProvider.useCashless();
            currentPaymentSystem = settingsProvider.getCurrentPaymentSystem();

            setContentView(R.layout.activity_payment_settings);

            continueButtonFooter = (LinearLayout)findViewById(R.id.continueButtonFooter);
            continueButton = (ButtonRectangle)findViewById(R.id.continueButton);

            // Must run after continueButton, continueButtonFooter and currentPaymentSystem are
            // set, because setting the notice's visibility also recomputes the footer from the
            // button.
            setupCommissionNotice();

            fragmentManager = getFragmentManager();
            // After a restart, the restored top fragment decides the title. On a fresh start the
            // container is still empty, so updateCurrentFragment falls through to
            // CARD_INFO_FRAGMENT and updateTitle sets the card-info title, which the setTitle
            // below replaces.
            updateCurrentFragment();
            updateTitle();
            // Only on a fresh start. After re-creation the fragment manager restores the fragments
            // itself, and adding another settings fragment would stack a second one in the
            // container.
            if (savedInstanceState == null) {
                getFragmentManager()
                        .beginTransaction()
                        .replace(R.id.fragmentContainer, PaymentSettingsFragment.newInstance(useBonus,
                                        useCashless, currentPaymentSystem, showBonus, showAddButton,
                                        showCashless, showPromoCode),
                                SETTINGS_FRAGMENT_TAG)
                        .commit();
                setTitle(R.string.paymentSettingsTitle);
            }
        }
    }

    /**
     * Maps the fragment on top of the container to the enum. Anything unmatched, including an
     * empty container, counts as CARD_INFO_FRAGMENT.
     */
    private void updateCurrentFragment() {
        Fragment selectedFragment = getFragmentManager().findFragmentById(R.id.fragmentContainer);

        if (selectedFragment instanceof PaymentSettingsFragment) {
            currentFragment = CurrentFragment.PAYMENT_SETTINGS_FRAGMENT;
            return;
        }

        if (selectedFragment instanceof AddCardFragment) {
            currentFragment = CurrentFragment.NEW_CARD_FRAGMENT;
            return;
        }

        if (selectedFragment instanceof WebFragment) {
            currentFragment = CurrentFragment.WEB_AUTHORIZATION_FRAGMENT;
            return;
        }

        currentFragment = CurrentFragment.CARD_INFO_FRAGMENT;
    }

    /**
     * WEB_AUTHORIZATION_FRAGMENT has no title of its own and gets the settings title through the
     * default branch.
     */
    private void updateTitle() {
        int titleResourceId;
        switch (currentFragment) {
            case PAYMENT_SETTINGS_FRAGMENT:
                titleResourceId = R.string.paymentSettingsTitle;
                break;
            case NEW_CARD_FRAGMENT:
                titleResourceId = R.string.newCardTitle;
                break;
            case CARD_INFO_FRAGMENT:
                titleResourceId = R.string.cardInfoTitle;
                break;
            default:
                titleResourceId = R.string.paymentSettingsTitle;
        }

        setTitle(titleResourceId);
    }

    @Override
    public void onAddCardButtonPressed() {
        // Adding a card needs an API token. Without one the user only gets a message.
        if (!ApiWrapper.isTokenPresent(this)) {
            MessageProvider.showMessage(PaymentSettingsActivity.this,
                    R.string.authorizationNeededMessage);
            return;
        }
        // With an agreement configured, adding waits for onPaymentAgreementDialogOk, which then
        // calls internalAddCard.
        if (Customization.isUsingAgreement()) {
            PaymentAgreementDialogFragment dialogFragment = new PaymentAgreementDialogFragment();
            showDialog(dialogFragment);
        } else internalAddCard();
    }

    /**
     * Branches on the configured registration type. A null or unknown type does nothing, so the
     * add button then has no effect.
     */
    private void internalAddCard(){
        if (registerCardType != null && registerCardType.equals(CARD_TYPE_APP))
            addNewCardInApp();
        else if (registerCardType != null && registerCardType.equals(CARD_TYPE_WEB)) {
            addNewCardInWeb();
        }
    }

    /**
     * Uses add plus hide instead of replace, which keeps the settings fragment and its unsaved
     * switches alive. The back-stack entry lets Back or popBackStack show it again.
     */
    private void addNewCardInApp() {

        currentFragment = CurrentFragment.NEW_CARD_FRAGMENT;

        Fragment fragment = new AddCardFragment();
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.add(R.id.fragmentContainer, fragment, NEW_CARD_FRAGMENT_TAG);
        transaction.hide(getFragmentManager().findFragmentByTag(SETTINGS_FRAGMENT_TAG));
        transaction.addToBackStack(null);
        transaction.commit();

        // A card is about to be entered, so the commission notice is shown if the commission is
        // non-zero.
        setCommissionNoticeVisibility(true);
    }

    private void addNewCardInWeb() {

        // Waits for the cached card request before starting authorization. Its list is not used,
        // and success and failure both proceed. If the cached observable completes without
        // emitting, nothing happens, because onCompleted is empty.
        Observable<ApiResult<List<Card>>> observable = CardsRequestCache.getCachedRequest();
        observable.subscribe(new Subscriber<ApiResult<List<Card>>>() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
                internalAuthRequest();
            }

            @Override
            public void onNext(ApiResult<List<Card>> listApiResult) {
                internalAuthRequest();
            }
        });
    }

    private void internalAuthRequest(){
        // Shown here and hidden by whichever step ends the flow: processAuthResult, the
        // WebFragment load callbacks, or card polling.
        showProgressDialog(false);

        PaymentGateServiceWrapper.instance()
                .authorizeWebType()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<ApiResult<AuthorizationResult>>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        showNetworkError();
                        hideProgressDialog();
                    }

                    @Override
                    public void onNext(ApiResult<AuthorizationResult> authorizationResult) {
                        processAuthResult(authorizationResult);
                    }
                });
    }

    /**
     * Shared result handler for the web and in-app authorization requests. An error shows a
     * message and stops. A finished result means the card is linked, so the card request is
     * refreshed and the settings screen rebuilt. A required authorization opens a web page, an
     * amount-code dialog, or both. If none of these flags is set, nothing else happens here.
     */
    private void processAuthResult(ApiResult<AuthorizationResult> authorizationResult) {
        if (authorizationResult instanceof ApiResultError) {
            showAuthorizationFailedMessage();
            hideProgressDialog();
            return;
        }

        // Any result that is not ApiResultError is taken to be ApiResultSuccess, and another
        // subtype would fail this cast.
        ApiResultSuccess<AuthorizationResult> authorizationResultSuccess =
                (ApiResultSuccess<AuthorizationResult>) authorizationResult;

        if (authorizationResultSuccess.getResult().isFinished()) {
            // The cached card request is replaced before the settings screen is rebuilt, so later
            // readers of CardsRequestCache get a request made after the card was added.
            CardsRequestCache.cacheRequest(PaymentGateServiceWrapper.instance().getCards());
            returnToSettings();
            MessageProvider.showMessage(PaymentSettingsActivity.this,
                    R.string.cardAuthorizationSuccessMessage);
        }
        else if (authorizationResultSuccess.getResult().isAuthorizationRequired()) {
            if (authorizationResultSuccess.getResult().isWebAuthorization()) {
                // The progress dialog stays up here. onLoadFinished or onLoadError hides it once
                // the page has loaded or failed.
                startBrowser(authorizationResultSuccess.getResult().getAuthorizationPath());
            }

            if (authorizationResultSuccess.getResult().isAmountAuthorization()) {
                // The entered code comes back in onCardAuthorizationDialogOk. The progress dialog
                // is hidden while the user types it.
                showConfirmationDialog(authorizationResultSuccess.getResult().getId());
                hideProgressDialog();
            }
        }
    }

    @Override
    public void onUseBonusSwitchChecked(boolean isChecked) {
        // Only the session field changes here. SettingsProvider receives the value in
        // handleContinue.
        settingsProvider.setBonusSwitchClickedFlagIfNeeded();
        useBonus = isChecked;
    }

    @Override
    public void onUseCashlessSwitchChecked(boolean isChecked) {
        useCashless = isChecked;
    }

    @Override
    public void onCardDetailsShow(Card card) {
        showCardDetails(card);
    }

    @Override
    public void onCardSelected(Card card) {
        // currentPaymentSystem now holds the card id. The number and brand are kept for
        // handleContinue, which stores them for this non-cash choice.
        currentPaymentSystem = card.getId();
        selectedCardNumber = card.getNumber();
        selectedCardBrand = card.getBrand();
        setCommissionNoticeVisibility(true);
    }

    @Override
    public void onCashSelected() {
        // The notice only concerns card payments, so it is hidden for cash.
        setCommissionNoticeVisibility(false);
        currentPaymentSystem = CASH_PAYMENT_SYSTEM;
    }

    /**
     * Bound to the Continue button, and only two screens react to it. The add-card form handles
     * the click itself, while the settings screen saves the choices and closes. With a web page or
     * card details on top, the button is hidden and this does nothing.
     */
    public void handleContinue(View view){
        // This local Fragment shadows the enum field of the same name.
        Fragment currentFragment = getFragmentManager().findFragmentById(R.id.fragmentContainer);
        if (currentFragment instanceof AddCardFragment) {
            AddCardFragment fragment = (AddCardFragment) currentFragment;
            fragment.returnCardParameters();
        }
        else if (currentFragment instanceof PaymentSettingsFragment) {
            // Choices are persisted only here. Leaving with Back discards them.
            CrewCache.instance(this).setUseBonus(useBonus);

            settingsProvider.setUseBonus(useBonus);
            settingsProvider.setUseCashless(useCashless);
            settingsProvider.setCurrentPaymentSystem(currentPaymentSystem);

            // The card number and brand are only stored for a card chosen in this session. If the
            // user did not pick a card, selectedCardNumber stays null and the stored ones are kept.
            if(!currentPaymentSystem.equals(CASH_PAYMENT_SYSTEM) && selectedCardNumber != null){
                settingsProvider.setCurrentCardNumber(selectedCardNumber);
                settingsProvider.setCurrentCardBrand(selectedCardBrand);
            }

            ((PaymentSettingsFragment)currentFragment).hideKeyboard();
            finish();
        }
    }

    @Override
    public void onAddCard(String number, String owner, String expiryDate, String cvv){
        showProgressDialog(false);
        currentCardNumber = number;

        PaymentGateServiceWrapper.instance()
                .authorizePayMaster(number, owner, expiryDate, cvv, null)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<ApiResult<AuthorizationResult>>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        showNetworkError();
                        hideProgressDialog();
                    }

                    @Override
                    public void onNext(ApiResult<AuthorizationResult> authorizationResultApiResult) {
                        processAuthResult(authorizationResultApiResult);
                    }
                });
    }

    private void showNetworkError() {
        MessageProvider.showMessage(PaymentSettingsActivity.this, R.string.errorNetwork);
    }

    /**
     * Opens the gateway page on top of whatever is showing: the settings screen in the web flow,
     * or the add-card form in the in-app flow. That is why onBackPressed returns the enum to
     * NEW_CARD_FRAGMENT for the in-app type.
     */
    private void startBrowser(String url){

        currentFragment = CurrentFragment.WEB_AUTHORIZATION_FRAGMENT;
        Fragment fragment = WebFragment.newInstance(url);
        // Read before the transaction, so this is the fragment being hidden. The local shadows the
        // enum field.
        Fragment currentFragment = fragmentManager.findFragmentById(R.id.fragmentContainer);
        // Continue is hidden while the page is open. handleBackButton and returnToSettings show it
        // again.
        setContinueButtonVisibility(false);
        setCommissionNoticeVisibility(true);
        fragmentManager.beginTransaction()
                .hide(currentFragment)
                .add(R.id.fragmentContainer, fragment, WEB_AUTHORIZATION_FRAGMENT_TAG)
                .addToBackStack(null)
                .commit();
    }

    private void showConfirmationDialog(String id){
        CardAuthorizationDialog dialog = CardAuthorizationDialog.newInstance(id);
        dialog.show(fragmentManager, null);
    }

    @Override
    public void onCardAuthorizationDialogOk(String id, String authCode) {
        showProgressDialog(false);
        PaymentGateServiceWrapper.instance()
                .finishAuthorizationAmount(id, authCode)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<ApiResult<AuthorizationResult>>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        showNetworkError();
                        hideProgressDialog();
                    }

                    @Override
                    public void onNext(ApiResult<AuthorizationResult> authorizationResultApiResult) {
                        if (authorizationResultApiResult instanceof ApiResultError) {
                            showAuthorizationFailedMessage();
                            hideProgressDialog();
                            return;
                        }

                        tryRefreshCardsAfterAuthorization();
                    }
                });
    }

    /**
     * Cancelling leaves the current screen as it is. The progress dialog was already hidden when
     * the dialog opened.
     */
    @Override
    public void onCardAuthorizationDialogCancel() {

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed here and routed through handleBackButton, so each screen does its own
        // work before the fragment is popped.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK: {
                handleBackButton();
                return true;
            }
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Runs the steps for the top fragment, then pops it. Leaving the web page starts card polling,
     * since the user may have finished authorization there, and the progress dialog stays up until
     * polling ends. Leaving card details shows Continue again, and leaving a filled-in add-card
     * form asks first.
     */
    private void handleBackButton(){
        if(fragmentManager.findFragmentById(R.id.fragmentContainer).getTag().equals(WEB_AUTHORIZATION_FRAGMENT_TAG)){
            showProgressDialog(false);
            tryRefreshCardsAfterAuthorization();
            setContinueButtonVisibility(true);
            setCommissionNoticeVisibility(!currentPaymentSystem.equals(CASH_PAYMENT_SYSTEM));
        }

        // showCardDetails hid Continue, so it comes back when card details are left.
        if(fragmentManager.findFragmentById(R.id.fragmentContainer).getTag().equals(CARD_INFO_FRAGMENT_TAG))
            setContinueButtonVisibility(true);
        if(fragmentManager.findFragmentById(R.id.fragmentContainer).getTag().equals(NEW_CARD_FRAGMENT_TAG)){
            AddCardFragment fragment = (AddCardFragment)fragmentManager.findFragmentById(R.id.fragmentContainer);
            // With data entered, Back waits for the confirmation. Confirming pops the form through
            // onBackPressed, cancelling keeps it, and the return skips the pop below.
            if(fragment.isDataAvailable()){
                SimpleConfirmationDialog.show(this, new SimpleConfirmationDialog.OnConfirmDialogWithCancel() {
                    @Override
                    public void onConfirm(DialogFragment dialogFragment) {
                        onBackPressed();
                        dialogFragment.dismiss();
                        setCommissionNoticeVisibility(!currentPaymentSystem.equals(CASH_PAYMENT_SYSTEM));
                    }

                    @Override
                    public void onCancel(DialogFragment dialogFragment) {
                        dialogFragment.dismiss();
                    }
                }, R.string.cardDataLoseConfirmation);

                return;
            }
            else
                setCommissionNoticeVisibility(!currentPaymentSystem.equals(CASH_PAYMENT_SYSTEM));
        }

        // Every path that did not return ends here, popping the top fragment or closing the
        // activity.
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // An empty back stack means the settings screen is on top, so the activity closes with
        // RESULT_OK, which showForResult callers receive.
        if(getFragmentManager().getBackStackEntryCount() == 0) {
            setResult(Activity.RESULT_OK);
            super.onBackPressed();
        }
        else {
            // The tag is read before popBackStack, which only schedules the pop, while the
            // departing fragment is still on top.
            String fragmentTag =
                    fragmentManager.findFragmentById(R.id.fragmentContainer).getTag();
            fragmentManager.popBackStack();

            switch (fragmentTag){
                case WEB_AUTHORIZATION_FRAGMENT_TAG:
                    // In the in-app flow the web page was opened over the add-card form, so
                    // popping it shows the form again. In the web flow it shows settings.
                    if(registerCardType.equals(CARD_TYPE_APP))
                        currentFragment = CurrentFragment.NEW_CARD_FRAGMENT;
                    else currentFragment = CurrentFragment.PAYMENT_SETTINGS_FRAGMENT;
                    break;
                default:
                    currentFragment = CurrentFragment.PAYMENT_SETTINGS_FRAGMENT;
            }
        }
    }

    @Override
    public void onSetTitle(String title) {
        setCustomTitle(title);
    }

    /**
     * Starts a polling run. The start time and a zeroed attempt count are set here, and the first
     * card list is requested at once. Later attempts go through
     * tryRefreshCardsAfterAuthorizationWithDelay with the same start time.
     */
    private void tryRefreshCardsAfterAuthorization() {
        final Date currentDate = new Date();
        getCardsRequestAttempts = 0;
        refreshCardsSubscription = PaymentGateServiceWrapper.instance()
                .getCards()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<ApiResult<List<Card>>>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        showNetworkError();
                        hideProgressDialog();
                    }

                    @Override
                    public void onNext(ApiResult<List<Card>> listApiResult) {
                        processRefreshCardsResult(listApiResult, currentDate);
                    }
                });
    }

    /**
     * Retries are bounded twice: by the attempt limit in processRefreshCardsResult and by this
     * time margin. For a run started at time t, at t + 15 min compareDate equals the current time,
     * so after() returns false and polling stops with a network error.
     */
    private void tryRefreshCardsAfterAuthorizationWithDelay(final Date addingDateRef, long delay) {
        Date compareDate = new Date(addingDateRef.getTime() + TIME_MARGIN_MILLISECONDS);
        Date currentDate = new Date();

        if (!compareDate.after(currentDate)) {
            hideProgressDialog();
            showNetworkError();
            return;
        }

        // Replaces the stored subscription, so onDestroy cancels this retry. delay shifts the
        // emitted card list by delay ms. It does not hold back the subscription to getCards.
        refreshCardsSubscription = PaymentGateServiceWrapper.instance()
                .getCards()
                .delay(delay, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<ApiResult<List<Card>>>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        showNetworkError();
                        hideProgressDialog();
                    }

                    @Override
                    public void onNext(ApiResult<List<Card>> listApiResult) {
                        processRefreshCardsResult(listApiResult, addingDateRef);
                    }
                });
    }

    /**
     * Decides after each poll whether to stop with an error, stop with success when the new card
     * is found by number or by count, or schedule another poll 10000 ms later. If every poll
     * misses, the seven delayed retries add about 70 s of waiting, well inside the 15-minute
     * margin.
     */
    private void processRefreshCardsResult(ApiResult<List<Card>> listApiResult, Date addingDateRef) {
        // The attempt count is reset when a polling run starts, so it limits the retries of each
        // run. Using ">" allows seven retries before giving up: the counter must reach 7 before
        // this check fails.
        if (listApiResult instanceof ApiResultError || getCardsRequestAttempts > GET_CARDS_REQUEST_ATTEMPTS_LIMIT) {
            showUnableToAddCardError();
            hideProgressDialog();
            return;
        }

        ApiResultSuccess<List<Card>> cardsResult =
                (ApiResultSuccess<List<Card>>) listApiResult;
        // The list already fetched is wrapped in a new ApiResultSuccess and cached as
        // Observable.just, so the cache replays this list instead of issuing another request.
        ApiResult<List<Card>> response = new ApiResultSuccess<>(cardsResult.getResult());

        // Either test is enough. The number only exists in the in-app flow, while the count works
        // for both flows.
        boolean findByNum = checkAddingCardByCardNum(cardsResult.getResult(), currentCardNumber);
        boolean findByAmount = checkAddingCardByAmount(cardsResult.getResult());

        if (findByNum || findByAmount) {
            CardsRequestCache.cacheRequest(Observable.just(response));
            MessageProvider.showMessage(PaymentSettingsActivity.this,
                    R.string.cardAuthorizationSuccessMessage);
            returnToSettings();
            hideProgressDialog();
            return;
        }

        // Counted only on a miss. The next poll keeps the original start time, not the current
        // time.
        getCardsRequestAttempts++;
        tryRefreshCardsAfterAuthorizationWithDelay(addingDateRef, 10000L);
    }

    private void showUnableToAddCardError() {
        MessageProvider.showMessage(PaymentSettingsActivity.this, R.string.unableToAddCard);
    }

    /**
     * Checks the field for null but matches against the parameter. At the only call site both are
     * currentCardNumber. StringUtils.matchCardNumbers decides what counts as the same number.
     */
    private boolean checkAddingCardByCardNum(List<Card> cards, String cardNumber) {
        boolean result = false;
        if(currentCardNumber != null)
            for(Card card : cards)
                if (StringUtils.matchCardNumbers(card.getNumber(), cardNumber)) {
                    result = true;
                    break;
                }

        return  result;
    }

    /**
     * Counts the listed cards of this app's payment service and compares them with the count held
     * by SettingsProvider. For example, if SettingsProvider reports 2 and the list has 3 such
     * cards, then 3 > 2 and the card is taken as added. A list with 2 or fewer keeps polling.
     */
    private boolean checkAddingCardByAmount(List<Card> cards) {
        int count = 0;
        for (Card card : cards)
            if(card.getPaymentSystem().equals(cardPaymentService)) count++;

        return (count > settingsProvider.getNumberOfCards());
    }

    /**
     * Clears the back stack and puts a new settings fragment, built from the current fields, into
     * the container, so unsaved choices survive the rebuild. Continue and the commission notice
     * are reset to match the current choice.
     */
    private void returnToSettings(){
        hideProgressDialog();
        // A null name with POP_BACK_STACK_INCLUSIVE pops every entry, removing the web page, form
        // or card details added on top.
        fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        fragmentManager
                .beginTransaction()
                .replace(R.id.fragmentContainer, PaymentSettingsFragment.newInstance(useBonus,
                                useCashless, currentPaymentSystem, showBonus, showAddButton, showCashless, showPromoCode),
                        SETTINGS_FRAGMENT_TAG)
                .commit();
        setContinueButtonVisibility(true);
        setCommissionNoticeVisibility(!currentPaymentSystem.equals(CASH_PAYMENT_SYSTEM));
    }

    /**
     * Uses GONE rather than INVISIBLE so the footer can collapse. checkFooterVisibility then
     * reconsiders the footer.
     */
    private void setContinueButtonVisibility(boolean visible) {
        if (visible) continueButton.setVisibility(View.VISIBLE);
        else continueButton.setVisibility(View.GONE);

        checkFooterVisibility();
    }

    @Override
    public void onLoadFinished() {
        hideProgressDialog();
    }

    @Override
    public void onLoadError() {
        hideProgressDialog();
        showNetworkError();
    }

    @Override
    public void onCardDeleteButtonClicked(String cardId) {
        showConfirmDeleteCardDialog(cardId);
    }

    /**
     * Card details are added over the hidden settings fragment, like the add-card form. Continue
     * stays hidden until handleBackButton restores it.
     */
    private void showCardDetails(Card card) {
        currentFragment = CurrentFragment.CARD_INFO_FRAGMENT;
        Fragment fragment = CardInfoFragment.newInstance(card);
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.hide(getFragmentManager().findFragmentByTag(SETTINGS_FRAGMENT_TAG));
        transaction.add(R.id.fragmentContainer, fragment, CARD_INFO_FRAGMENT_TAG);
        transaction.addToBackStack(null);
        transaction.commit();

        setContinueButtonVisibility(false);
    }

    private void showConfirmDeleteCardDialog(final String cardId) {
        SimpleConfirmationDialog.show(this, new SimpleConfirmationDialog.OnConfirmDialogWithCancel() {
            @Override
            public void onConfirm(DialogFragment dialogFragment) {
                deleteCard(cardId);
                dialogFragment.dismiss();
            }

            @Override
            public void onCancel(DialogFragment dialogFragment) {
            }
        }, R.string.confirmDeleteCard);
    }

    /**
     * On success a new card request is cached and the settings screen is rebuilt from the updated
     * choice. On failure only a message is shown and the screen stays as it is.
     */
    private void deleteCard(final String cardId) {
        showProgressDialog(false);
        PaymentGateServiceWrapper.instance().deleteCard(cardId)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<ApiResult<Void>>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        showNetworkError();
                        hideProgressDialog();
                    }

                    @Override
                    public void onNext(ApiResult<Void> deleteApiResult) {
                        if (deleteApiResult instanceof ApiResultError) {
                            showUnableToDeleteCardError();
                            hideProgressDialog();
                            return;
                        }

                        CardsRequestCache.cacheRequest(PaymentGateServiceWrapper.instance().getCards());
                        // If the deleted card was the stored payment method, both the stored
                        // setting and the session choice fall back to cash; if it was only the
                        // session choice, that one does.
                        if (settingsProvider.getCurrentPaymentSystem().equals(cardId)) {
                            settingsProvider.setCurrentPaymentSystem(CASH_PAYMENT_SYSTEM);
                            currentPaymentSystem = CASH_PAYMENT_SYSTEM;
                        }
                        if (currentPaymentSystem.equals(cardId)) {
                            currentPaymentSystem = CASH_PAYMENT_SYSTEM;
                        }
                        returnToSettings();
                    }
                });
    }

    private void showUnableToDeleteCardError() {
        MessageProvider.showMessage(PaymentSettingsActivity.this, R.string.cardDeleteError);
    }

    /**
     * Shared by all screens. The notice is visible only when requested and the configured
     * commission is non-zero, so with a zero commission it never shows. The footer is recomputed
     * every time.
     */
    public void setCommissionNoticeVisibility(boolean visible) {
        if (visible && Customization.getCommissionPercent() != 0)
            commissionNotice.setVisibility(View.VISIBLE);
        else commissionNotice.setVisibility(View.GONE);

        checkFooterVisibility();
    }

    /**
     * The footer is shown while either child is visible and hidden when neither is, so no empty
     * bar remains.
     */
    private void checkFooterVisibility(){
        if (continueButton.getVisibility() != View.VISIBLE &&
                commissionNotice.getVisibility() != View.VISIBLE)
            continueButtonFooter.setVisibility(View.GONE);
        else continueButtonFooter.setVisibility(View.VISIBLE);
    }

    /**
     * The text is filled once with the formatted commission percentage, and only its visibility
     * changes afterwards. Initial visibility follows the stored payment system: the notice is
     * shown unless that system is cash.
     */
    private void setupCommissionNotice() {
        commissionNotice = (TextView) findViewById(R.id.commissionMessage);
        commissionNotice.setText(getString(R.string.fullCommissionAlert,
                StringUtils.formatCommission(Customization.getCommissionPercent())));
        setCommissionNoticeVisibility(!currentPaymentSystem.equals(CASH_PAYMENT_SYSTEM));
    }

    /**
     * Opens the screen with no extras, so every onCreate default applies.
     */
    public static void show(Context context) {
        Intent intent = new Intent(context, PaymentSettingsActivity.class);
        context.startActivity(intent);
    }

    /**
     * Same as the five-argument overload, with the promo code field hidden.
     */
    public static void show(Context context,
                            boolean showAddButton,
                            boolean showBonusSwitch,
                            boolean showCashlessSwitch){
        Intent intent = new Intent(context, PaymentSettingsActivity.class);
        intent.putExtra(SHOW_ADD_CARD_BUTTON_PARAM, showAddButton);
        intent.putExtra(SHOW_BONUS_SWITCH_PARAM, showBonusSwitch);
        intent.putExtra(SHOW_CASHLESS_SWITCH_PARAM, showCashlessSwitch);
        intent.putExtra(SHOW_PROMO_CODE_PARAM, false);
        context.startActivity(intent);
    }

    public static void show(Context context,
                            boolean showAddButton,
                            boolean showBonusSwitch,
                            boolean showCashlessSwitch,
                            boolean showPromoCode){
        Intent intent = new Intent(context, PaymentSettingsActivity.class);
        intent.putExtra(SHOW_ADD_CARD_BUTTON_PARAM, showAddButton);
        intent.putExtra(SHOW_BONUS_SWITCH_PARAM, showBonusSwitch);
        intent.putExtra(SHOW_CASHLESS_SWITCH_PARAM, showCashlessSwitch);
        intent.putExtra(SHOW_PROMO_CODE_PARAM, showPromoCode);
        context.startActivity(intent);
    }

    /**
     * Starts the screen for a result under ActivityUtils.SELECT_PAYMENT_REQUEST, with the promo
     * code field hidden. onBackPressed sets RESULT_OK when the user leaves from the settings view.
     */
    public static void showForResult(Activity context, boolean showAddButton, boolean showBonusSwitch, boolean showCashlessSwitch){
        Intent intent = new Intent(context, PaymentSettingsActivity.class);
        intent.putExtra(SHOW_ADD_CARD_BUTTON_PARAM, showAddButton);
        intent.putExtra(SHOW_BONUS_SWITCH_PARAM, showBonusSwitch);
        intent.putExtra(SHOW_CASHLESS_SWITCH_PARAM, showCashlessSwitch);
        intent.putExtra(SHOW_PROMO_CODE_PARAM, false);
        context.startActivityForResult(intent, ActivityUtils.SELECT_PAYMENT_REQUEST);
    }

    @Override
    protected int getIgnoredMenuItemId() {
        return R.string.paymentSettings;
    }

    /**
     * Card polling still running when the screen goes is stopped, so it returns to no fragment.
     */
    @Override
    protected void onDestroy() {
        if (refreshCardsSubscription != null) {
            refreshCardsSubscription.unsubscribe();
        }
        super.onDestroy();
    }

    @Override
    public void onPaymentAgreementDialogOk() {
        // The agreement was accepted, so adding continues exactly as it would without an
        // agreement.
        internalAddCard();
    }

    @Override
    public void onPaymentAgreementDialogShowAgreement() {
        AgreementActivity.showAgreement(this);
    }

    private void showAuthorizationFailedMessage() {
        MessageProvider.showMessage(this, R.string.authorizationErrorMessage);
    }

    @Override
    public void onPromoCodeCheckSuccess(String promoCode, boolean isSuccess, String action) {
        // The result is passed on only when an attached settings fragment is on top. With card
        // details, the form or a web page over it, the result is dropped.
        Fragment currentUI = getFragmentManager().findFragmentById(R.id.fragmentContainer);

        if(currentUI.isAdded() && currentUI instanceof PaymentSettingsFragment)
            ((PaymentSettingsFragment)currentUI).setPromoCodeCheckResult(promoCode, isSuccess);
    }

    @Override
    public void onPromoCodeCheckError(String promoCode, int errorCode, String action) {
        // The fragment is told the code failed if it is on top, and the error message is shown in
        // every case.
        Fragment currentUI = getFragmentManager().findFragmentById(R.id.fragmentContainer);

        if(currentUI.isAdded() && currentUI instanceof PaymentSettingsFragment)
            ((PaymentSettingsFragment)currentUI).setPromoCodeCheckResult(promoCode, false);

        MessageProvider.showError(PaymentSettingsActivity.this, errorCode, null);
    }

    @Override
    public void promoCodeChanged(String promoCode) {
        // Every change is passed on without any filtering in this activity, including empty or
        // repeated codes.
        PromoCodeCheckIntentService.startActionCheckCodeToEnter(this, promoCode);
    }

    /**
     * One value per screen hosted in the container. Several methods assign it, but only
     * updateTitle reads it.
     */
    private enum CurrentFragment{
        PAYMENT_SETTINGS_FRAGMENT,
        NEW_CARD_FRAGMENT,
        CARD_INFO_FRAGMENT,
        WEB_AUTHORIZATION_FRAGMENT
    }
}
