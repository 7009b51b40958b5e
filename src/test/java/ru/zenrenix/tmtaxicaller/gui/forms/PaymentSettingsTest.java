/*
 * Exercises the payment-settings card list and the promo-code screens. Cards are added with amount
 * confirmation or through the agreement and web form, deleted, and the choice falls back to cash;
 * entered promo codes are checked and the client's own code is shared. fromHome reaches a screen
 * as a client does, through the home screen's side menu after a restart with given options. cards,
 * dialog and toast poll the UI until the expected card count, dialog or toast appears. dialog is
 * package-visible and also used by OrderPaymentTest, and the gate's cards and payments and the
 * app's requests are read back from StubControl.
 */
package ru.zenrenix.tmtaxicaller.gui.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.Session;
import ru.zenrenix.tmtaxicaller.Waits;
import ru.zenrenix.tmtaxicaller.api.PromoCodeCheckIntentService;
import ru.zenrenix.tmtaxicaller.api.payment.PaymentGateServiceWrapper;
import ru.zenrenix.tmtaxicaller.gui.forms.dialogs.CardAuthorizationDialog;
import ru.zenrenix.tmtaxicaller.gui.forms.dialogs.PaymentAgreementDialogFragment;
import ru.zenrenix.tmtaxicaller.gui.forms.dialogs.SimpleConfirmationDialog;
import ru.zenrenix.tmtaxicaller.wrap.SettingsProvider;
import stubs.server.StubControl;

/** J21 and J20: the payment cards (add, confirm, delete, agreement, web form) and promo codes. */
@RunWith(RobolectricTestRunner.class)
public class PaymentSettingsTest
{
    /**
     * Runs after every test so the next one starts its own session.
     */
    @After
    public void forgetOptions()
    {
        Session.end();
    }

    /** A logged-in client's next start with these served options; opens the side-menu item's screen. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T fromHome(String options, int menuItem) throws Exception
    {
        // The restart's route depends on the served options, so its activity class is loaded by
        // name.
        Intent route = Session.restart(options);
        ActivityController<Activity> controller = Robolectric.buildActivity(
                (Class<Activity>) Class.forName(route.getComponent().getClassName()), route).setup();
        Activity home = controller.get();
        NavigationDrawerFragment drawer = (NavigationDrawerFragment) home.getFragmentManager()
                .findFragmentById(R.id.navigationDrawer);
        // mMenuViews is looked up by the string resource id of the item, as the callers pass
        // R.string ids.
        drawer.mMenuViews.get(menuItem).performClick();
        Intent opened = Waits.started(home);
        controller.pause().stop(); // as under the opened screen; it would take the promo check results too
        // The opened screen's class also comes from the intent, and the unchecked cast trusts the
        // caller's T.
        return Robolectric.buildActivity((Class<T>) Class.forName(opened.getComponent().getClassName()), opened)
                .setup().get();
    }

    private static Fragment shown(Activity screen)
    {
        // The fragment currently in the screen's container, or null if none.
        return screen.getFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    /** The card list once loaded, with the given number of cards. */
    private static RecyclerView cards(PaymentSettingsActivity screen, int count)
    {
        // The lambda gives null until the shown fragment is the settings fragment with a view and
        // its list is visible with exactly count items; the list is then returned.
        return Waits.until(() -> {
            if (!(shown(screen) instanceof PaymentSettingsFragment) || shown(screen).getView() == null) {
                return null;
            }
            RecyclerView list = (RecyclerView) shown(screen).getView().findViewById(R.id.cardList);
            return list.isShown() && list.getAdapter().getItemCount() == count ? list : null;
        });
    }

    /** The shown dialog of the given class, as an AlertDialog. */
    static AlertDialog dialog(Activity screen, Class<? extends DialogFragment> type)
    {
        return Waits.until(() -> {
            for (Fragment fragment : screen.getFragmentManager().getFragments()) {
                // A dialog fragment counts only once its Dialog exists; the cast assumes it is
                // built as an AlertDialog.
                if (type.isInstance(fragment) && ((DialogFragment) fragment).getDialog() != null) {
                    return (AlertDialog) ((DialogFragment) fragment).getDialog();
                }
            }
            return null;
        });
    }

    private static void toast(Activity screen, int message)
    {
        // Only the latest toast is compared, so an earlier toast with the same text would already
        // satisfy the wait.
        Waits.until(() -> screen.getString(message).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void cardIsAddedAfterAmountConfirmationAndDeleted() throws Exception
    {
        // With payment_use_agreement off, the add button leads straight to AddCardFragment, as the
        // wait below confirms.
        PaymentSettingsActivity screen = fromHome("{\"payment_use_agreement\": false}", R.string.paymentSettings);
        cards(screen, 0);
        shown(screen).getView().findViewById(R.id.addCardButton).performClick();
        Waits.until(() -> shown(screen) instanceof AddCardFragment);
        View form = shown(screen).getView();
        EditText number = (EditText) form.findViewById(R.id.cardNumber);
        number.setText("4111111111111111");
        // The field groups the digits in fours with dashes as they are typed.
        assertEquals("4111-1111-1111-1111", number.getText().toString());
        ((EditText) form.findViewById(R.id.cardOwner)).setText("ANNA");
        // Continuing with the gate off must end in the authorization error toast.
        screen.handleContinue(null);
        toast(screen, R.string.authorizationErrorMessage);

        StubControl.setPayGate(true, "amount");
        screen.handleContinue(null);
        AlertDialog confirm = dialog(screen, CardAuthorizationDialog.class);
        // A wrong amount is the gate's error answer, not a network failure.
        ((EditText) confirm.findViewById(R.id.confirmationAmountEdit)).setText("1.00");
        // Clears the identical earlier toast so that the wait below needs a new one.
        ShadowToast.reset();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        toast(screen, R.string.authorizationErrorMessage);
        // Continue is pressed again to get the confirmation dialog for the second try.
        screen.handleContinue(null);
        confirm = dialog(screen, CardAuthorizationDialog.class);
        ((EditText) confirm.findViewById(R.id.confirmationAmountEdit)).setText("1.37");
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        RecyclerView list = cards(screen, 1);
        // The listed number keeps the first six and last four digits and masks six in between.
        assertEquals("411111" + "*".repeat(6) + "1111", ((TextView) list.findViewHolderForAdapterPosition(0)
                .itemView.findViewById(R.id.cardNumber)).getText().toString());

        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.cardInfoButton).performClick();
        Waits.until(() -> shown(screen) instanceof CardInfoFragment);
        // Delete is chosen from the card info fragment's menu and then confirmed in
        // SimpleConfirmationDialog.
        shown(screen).onOptionsItemSelected(new RoboMenuItem(R.id.menuDelete));
        dialog(screen, SimpleConfirmationDialog.class).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        cards(screen, 0);
        // The card must be gone from the gate as well, not only from the list.
        assertEquals(0, StubControl.payGate().getAsJsonArray("cards").size());
    }

    @Test
    public void agreementThenWebFormAddsTheCard() throws Exception
    {
        // register_card_type webform routes adding through the agreement dialog and WebFragment.
        PaymentSettingsActivity screen = fromHome("{\"register_card_type\": \"webform\"}", R.string.paymentSettings);
        cards(screen, 0);
        StubControl.setPayGate(true, "none");
        shown(screen).getView().findViewById(R.id.addCardButton).performClick();
        dialog(screen, PaymentAgreementDialogFragment.class).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Waits.until(() -> shown(screen) instanceof WebFragment);
        // The form page, fetched by the fragment, is where the bank adds the card; back then looks for it.
        Waits.until(() -> StubControl.payGate().getAsJsonArray("cards").size() == 1);
        // Back from the web form returns to the list, which must then show the card the gate
        // holds.
        screen.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);
        cards(screen, 1);
    }

    @Test
    public void cardsLoadedWhileAwayShowOnReturn()
    {
        Session.restart("{}");
        ActivityController<PaymentSettingsActivity> controller =
                Robolectric.buildActivity(PaymentSettingsActivity.class).create().start().postCreate(null).resume();
        // Stopped before the main looper ran, so the card load ends while the screen is away; it
        // must still show once the screen is back.
        controller.pause().stop(); // before the main looper has run, so before the cards are shown
        controller.restart().resume().visible();
        cards(controller.get(), 0);
    }

    @Test
    public void deletingTheCardJustChosenFallsBackToCash()
    {
        Session.start();
        Session.logIn();
        StubControl.setPayGate(true, "none");
        // The card is registered before Session.newProcess, and before any screen is opened.
        PaymentGateServiceWrapper.instance().authorizePayMaster("4111111111111111", "ANNA", "12/30", "123", null)
                .toBlocking().first();
        Session.newProcess();
        // The orders screen is set up, and the test waits for it to start another activity before
        // opening the settings.
        Waits.started(Robolectric.buildActivity(ExistingOrdersActivity.class).setup().get());
        PaymentSettingsActivity screen = Robolectric.buildActivity(PaymentSettingsActivity.class).setup().get();
        RecyclerView list = cards(screen, 1);
        // Clicking the row chooses the card; its info button is then reached through a fresh
        // holder lookup.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Waits.until(() -> list.findViewHolderForAdapterPosition(0)).itemView.findViewById(R.id.cardInfoButton).performClick();
        Waits.until(() -> shown(screen) instanceof CardInfoFragment);
        shown(screen).onOptionsItemSelected(new RoboMenuItem(R.id.menuDelete));
        dialog(screen, SimpleConfirmationDialog.class).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        cards(screen, 0);
        // With the chosen card deleted and none left, continue must store cash as the current
        // payment.
        screen.handleContinue(null);
        assertTrue(new SettingsProvider(screen).isCurrentPaymentInCash());
    }

    @Test
    public void leavingWhileTheNewCardIsLookedForShowsNoError()
    {
        Session.restart("{\"register_card_type\": \"webform\"}");
        ActivityController<PaymentSettingsActivity> controller =
                Robolectric.buildActivity(PaymentSettingsActivity.class).setup();
        PaymentSettingsActivity screen = controller.get();
        cards(screen, 0);
        StubControl.setPayGate(true, "none");
        shown(screen).getView().findViewById(R.id.addCardButton).performClick();
        dialog(screen, PaymentAgreementDialogFragment.class).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Waits.until(() -> StubControl.payGate().getAsJsonArray("cards").size() == 1);
        screen.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);
        // The screen is destroyed right after back, while the new card is looked for; two seconds
        // later the latest toast must not be the network error.
        controller.pause().stop().destroy();
        Waits.pause(2000);
        assertNotEquals(screen.getString(R.string.errorNetwork), ShadowToast.getTextOfLatestToast());
    }

    /** Types a promo code and runs the check service the field starts; returns the status icon's drawable. */
    private static int checkCode(PaymentSettingsActivity screen, String code)
    {
        ((EditText) screen.findViewById(R.id.promoCodeEdit)).setText(code);
        // Typing starts the check service, whose intent must carry the typed code under the CODE
        // extra.
        Intent check = Waits.until(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        assertEquals(code, check.getStringExtra("ru.zenrenix.tmtaxicaller.api.extra.CODE"));
        // Robolectric only records started services, so the test builds the service and handles
        // the intent itself.
        Robolectric.buildIntentService(PromoCodeCheckIntentService.class, check).create().handleIntent();
        ImageView status = (ImageView) screen.findViewById(R.id.codeStatusImage);
        // Returns the resource id the status icon's drawable was made from, once the icon is
        // shown.
        return Waits.until(() -> status.isShown() ? shadowOf(status.getDrawable()).getCreatedFromResId() : null);
    }

    @Test
    public void enteredPromoCodeIsCheckedByTheService() throws Exception
    {
        PaymentSettingsActivity screen = fromHome("{}", R.string.enterPromoCodeMenuItem);
        // An unknown code shows the error icon and leaves the stored invite code empty.
        assertEquals(R.drawable.code_status_error, checkCode(screen, "NOSUCH"));
        SettingsProvider settings = new SettingsProvider(screen);
        assertEquals("", settings.getInvitePromoCode());
        // WELCOME shows the success icon and is stored as the invite code; the two checks must
        // make exactly two check_referral_code requests.
        assertEquals(R.drawable.code_status_success, checkCode(screen, "WELCOME"));
        assertEquals("WELCOME", settings.getInvitePromoCode());
        assertEquals(2, StubControl.requests("check_referral_code").size());
    }

    @Test
    public void myCodeIsSharedInTheServedFormat() throws Exception
    {
        PromoCodeActivity screen = fromHome("{\"referral_bonus_sum\": 50}", R.string.myPromoCodeMenuItem);
        // The client's own code is read from the get_client_info reply the app received.
        String code = StubControl.lastRequest("get_client_info").getAsJsonObject("reply")
                .getAsJsonObject("data").get("referral_code").getAsString();
        screen.handleShare(null);
        // The started intent is a chooser; its EXTRA_INTENT holds the ACTION_SEND intent with the
        // text, in which the served bonus of 50 must appear.
        Intent share = Waits.started(screen).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Ride with us: enter my code " + code + " in the app and get 50 on your first order",
                share.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(share.getAction().equals(Intent.ACTION_SEND));
    }

    @Test
    public void myCodeIsSharedAfterTheScreenIsRecreated() throws Exception
    {
        PromoCodeActivity screen = fromHome("{}", R.string.myPromoCodeMenuItem);
        String code = StubControl.lastRequest("get_client_info").getAsJsonObject("reply")
                .getAsJsonObject("data").get("referral_code").getAsString();
        // A fresh controller for the same intent is set up and recreated, and sharing from the
        // recreated screen must still carry the code, surrounded by spaces.
        ActivityController<PromoCodeActivity> again =
                Robolectric.buildActivity(PromoCodeActivity.class, screen.getIntent()).setup().recreate();
        again.get().handleShare(null);
        Intent share = Waits.started(again.get()).getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(" " + code + " "));
    }
}
