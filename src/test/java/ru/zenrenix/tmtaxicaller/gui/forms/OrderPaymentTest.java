/*
 * Drives the order screen through paying a calculated order by card or in cash, and through
 * changing the bill's split between bonus and cash, with the server's answers steered through
 * StubControl. The helper calculatedOrder starts a session and, for card payment, registers and
 * chooses a card. It then commits an order from the form, opens the order's screen and moves the
 * order to calc_completed, and each test continues from the returned screen. Results arrive after
 * looper or background work, so the tests wait for them with Waits.until rather than asserting at
 * once. The session is ended after every test so that served options do not carry over.
 */
package ru.zenrenix.tmtaxicaller.gui.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.google.gson.JsonObject;

import java.time.Duration;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.Session;
import ru.zenrenix.tmtaxicaller.Waits;
import ru.zenrenix.tmtaxicaller.api.ApiWrapper;
import ru.zenrenix.tmtaxicaller.api.payment.PaymentGateServiceWrapper;
import ru.zenrenix.tmtaxicaller.domain.payment.OrderPaymentsCache;
import ru.zenrenix.tmtaxicaller.gui.forms.dialogs.PaymentAuthorizationDialog;
import ru.zenrenix.tmtaxicaller.gui.forms.dialogs.WaitForOrdersDialog;
import ru.zenrenix.tmtaxicaller.gui.forms.dialogs.WarningDialog;
import ru.zenrenix.tmtaxicaller.utils.GeoUtils;
import ru.zenrenix.tmtaxicaller.wrap.CrewCache;
import stubs.server.StubControl;

/** J13 and J12: paying a calculated order by card, and changing its bonus/cash split. */
@RunWith(RobolectricTestRunner.class)
public class OrderPaymentTest
{
    /**
     * Id the committed order is expected to get; it is passed to StubControl.moveOrder and checked
     * in the payment details the screen sends.
     */
    private static final int ORDER = 1001;
    /**
     * The card as the failed-payment message shows it: the first six and last four digits of the
     * number authorized in calculatedOrder, the rest masked.
     */
    private static final String CARD = "411111******1111";

    /**
     * Runs after every test, passed or failed, so the next test must start its own session.
     */
    @After
    public void forgetOptions()
    {
        Session.end();
    }

    /**
     * A logged-in client (with a card added at the gate unless paying cash) starts again, picks the card,
     * orders from the form and opens the order's screen; the dispatcher then completes the fare.
     * payGate: null for cash, "declined", or the gate's confirmation when it approves.
     */
    private static OrderInfoActivity calculatedOrder(String payGate, boolean useBonus)
    {
        // A null payGate means cash: no card is registered or chosen, and the gate is not touched.
        boolean byCard = payGate != null;
        Session.start();
        Session.logIn();
        if (byCard) {
            // Authorization runs between switching the gate on and off again; toBlocking().first()
            // waits for its first result, so the card exists before the settings screen lists it.
            StubControl.setPayGate(true, "none");
            PaymentGateServiceWrapper.instance().authorizePayMaster("4111111111111111", "ANNA", "12/30", "123", null)
                    .toBlocking().first();
            StubControl.setPayGate(false, "none");
        }
        // The same options string is served by OrderTrackingTest before it commits the form.
        Session.serve("{\"map_type\": 0, \"allow_choose_crew\": false, \"show_bonus_balance_hint\": false}");
        Context context = RuntimeEnvironment.getApplication();
        if (byCard) {
            PaymentSettingsActivity settings = Robolectric.buildActivity(PaymentSettingsActivity.class).setup().get();
            RecyclerView cards = (RecyclerView) settings.findViewById(R.id.cardList);
            // Waits for exactly one card and its bound view holder;
            // findViewHolderForAdapterPosition gives null until the row is laid out, and clicking
            // it would then fail.
            Waits.until(() -> cards.getAdapter().getItemCount() == 1 && cards.findViewHolderForAdapterPosition(0) != null);
            cards.findViewHolderForAdapterPosition(0).itemView.performClick();
            // Continue confirms the card the click just chose.
            settings.handleContinue(null);
            if (!payGate.equals("declined")) {
                StubControl.setPayGate(true, payGate);
            }
        }
        // The bonus flag is stored before the form is built, so the order is created with it.
        CrewCache.instance(context).setUseBonus(useBonus);

        ApiWrapper.GeoInfo from = new ApiWrapper.GeoInfo(context, "Tverskaya Street", "1", "Moscow", null, null,
                new GeoUtils.CommonGeoPoint(55.7573, 37.6129), false, GeoUtils.GeocoderType.Unknown);
        Intent intent = new Intent(context, NewOrderInfoActivity.class).putExtras(NewOrderInfoActivity
                .prepareData("Tverskaya Street, 1", from, NewOrderInfoActivity.StartingAddressType.From));
        NewOrderInfoActivity form = Robolectric.buildActivity(NewOrderInfoActivity.class, intent).setup().get();
        form.handleCommitNewOrder(null);
        // Waits.started gives the intent the committed form launched, which opens the new order's
        // screen.
        OrderInfoActivity screen = Robolectric.buildActivity(OrderInfoActivity.class, Waits.started(form)).setup().get();
        // After the move, ten seconds of looper time let the screen's next poll see calc_completed
        // and start the payment.
        StubControl.moveOrder(ORDER, "calc_completed");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        return screen;
    }

    /**
     * Both must hold: the finished-order fragment is attached, and no WaitForOrdersDialog is left
     * among the fragments.
     */
    private static boolean finishedView(Activity screen)
    {
        return screen.getFragmentManager().findFragmentByTag(FinishedOrderFragment.FINISHED_ORDER_FRAGMENT_TAG) != null
                && screen.getFragmentManager().getFragments().stream().noneMatch(f -> f instanceof WaitForOrdersDialog);
    }

    @Test
    public void declinedPaymentFailsThenAmountConfirmationPays()
    {
        OrderInfoActivity screen = calculatedOrder("declined", false);
        // With the gate off the payment fails: the warning must name the masked card, and no
        // payment id may be cached for the order.
        AlertDialog failed = PaymentSettingsTest.dialog(screen, WarningDialog.class);
        assertEquals(screen.getString(R.string.paymentFailedMessage, CARD), shadowOf(failed).getMessage().toString());
        assertNull(OrderPaymentsCache.getOrderPaymentId(String.valueOf(ORDER)));
        failed.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The gate now asks for an amount confirmation, so checkout opens
        // PaymentAuthorizationDialog.
        StubControl.setPayGate(true, "amount");
        screen.handleCheckoutClicked(null);
        AlertDialog confirm = PaymentSettingsTest.dialog(screen, PaymentAuthorizationDialog.class);
        ((EditText) confirm.findViewById(R.id.confirmationAmountEdit)).setText("1.37");
        // 1.37 is also the amount PaymentSettingsTest gets accepted, where 1.00 is refused.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Waits.until(() -> finishedView(screen));
        // The record read is the gate's payment at index 1; it must show success once the finished
        // view is up.
        JsonObject payment = StubControl.payGate().getAsJsonArray("payments").get(1).getAsJsonObject();
        assertEquals("success", payment.getAsJsonObject("data").getAsJsonObject("attributes").get("status").getAsString());
    }

    @Test
    public void paymentCheckedAfterTheScreenWasSavedShowsFinished()
    {
        OrderInfoActivity screen = calculatedOrder("none", false);
        // The user leaves the screen before the payment's check (3 s after it is made) answers.
        InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(screen, new Bundle());
        // After onSaveInstanceState a plain fragment commit throws IllegalStateException, so this
        // checks that the finished view still appears when the payment check answers after the
        // save.
        Waits.until(() -> finishedView(screen));
    }

    @Test
    public void webFormConfirmationReturnsThePaymentToCheck()
    {
        OrderInfoActivity screen = calculatedOrder("web_form", false);
        // With the web_form gate the screen starts PaymentAuthorizationActivity instead of showing
        // a dialog.
        Intent form = Waits.started(screen);
        assertEquals(PaymentAuthorizationActivity.class.getName(), form.getComponent().getClassName());
        PaymentAuthorizationActivity page = Robolectric.buildActivity(PaymentAuthorizationActivity.class, form).setup().get();
        // The bank's page, which the activity's web view fetches, confirms the payment.
        Waits.until(() -> StubControl.payGate().getAsJsonArray("payments").get(0).getAsJsonObject()
                .getAsJsonObject("data").getAsJsonObject("attributes").get("status").getAsString().equals("success"));
        // Confirm finishes the page with a result; Robolectric does not deliver it to the screen
        // by itself, so receiveResult hands it over.
        page.handleConfirm(null);
        shadowOf(screen).receiveResult(form, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
        Waits.until(() -> finishedView(screen));
        // The id the page was opened with must be the one the screen then fetches with a GET on
        // payments/order/.
        String id = form.getStringExtra(PaymentAuthorizationActivity.PAYMENT_AUTH_EXTRA_ID);
        JsonObject check = StubControl.lastRequest("payments/order/");
        assertEquals("GET", check.get("method").getAsString());
        assertTrue(check.get("path").getAsString().endsWith("payments/order/" + id));
    }

    @Test
    public void changedBillSendsTheNewSplit()
    {
        // Cash order with bonus use on; the bill is opened only once a bonus balance above zero is
        // known.
        OrderInfoActivity screen = calculatedOrder(null, true);
        Waits.until(() -> CrewCache.instance(screen).getBonusValue() > 0); // the balance the bill offers is read
        Waits.until(() -> screen.findViewById(R.id.headerLayout)).performClick();
        ShadowActivity.IntentForResult started = Waits.until(() -> shadowOf(screen).getNextStartedActivityForResult());
        // The bill must be started for a result with request code 15.
        assertEquals(15, started.requestCode);
        Intent change = started.intent;
        ChangeBillActivity bill = Robolectric.buildActivity(ChangeBillActivity.class, change).setup().get();
        // The fare passed to the bill; with 10 as the bonus the cash sent must be the fare less
        // 10, e.g. 90 of a fare of 100.
        double tax = change.getDoubleExtra("orderTax", 0);
        ((EditText) bill.findViewById(R.id.bonusValue)).setText("10");
        bill.findViewById(R.id.acceptButton).performClick();
        shadowOf(screen).receiveResult(change, shadowOf(bill).getResultCode(), shadowOf(bill).getResultIntent());
        // Waits for the set_order_payment_details request that the returned bill result triggers,
        // and reads its body.
        JsonObject sent = Waits.until(() -> StubControl.lastRequest("set_order_payment_details")).getAsJsonObject("body");
        assertEquals(10, sent.get("bonus_sum").getAsDouble(), 0.001);
        assertEquals(tax - 10, sent.get("cash_sum").getAsDouble(), 0.001);
        assertEquals(ORDER, sent.get("order_id").getAsInt());
    }

    @Test
    public void billSplitOfAFractionalFareIsAccepted()
    {
        Session.start();
        Intent change = new Intent(RuntimeEnvironment.getApplication(), ChangeBillActivity.class)
                .putExtra("orderTax", 100.7).putExtra("maxBonus", 50.0).putExtra("currentCash", 100.7);
        ChangeBillActivity bill = Robolectric.buildActivity(ChangeBillActivity.class, change).setup().get();
        ((EditText) bill.findViewById(R.id.bonusValue)).setText("10.1");
        bill.findViewById(R.id.acceptButton).performClick();
        // The fractional split must be accepted, and 100.7 less 10.1 must leave 90.6 in cash,
        // compared within 0.001 because binary doubles do not hold these decimals exactly.
        assertEquals(Activity.RESULT_OK, shadowOf(bill).getResultCode());
        assertEquals(90.6, shadowOf(bill).getResultIntent().getDoubleExtra("currentCash", 0), 0.001);
    }
}
