/*
 * Exercises the profile screen's login and phone change against the stub servers. commit fills the
 * name and phone and calls handleSendCode, Waits.started catches the ConfirmAuthActivity that this
 * opens, and enterCode types a code read from StubControl. Results travel back to the profile by
 * hand through receiveResult, since each activity is built separately. Each test then reads the
 * token and phone from SettingsProvider and counts stub requests by their call name.
 */
package ru.zenrenix.tmtaxicaller.gui.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.Session;
import ru.zenrenix.tmtaxicaller.Waits;
import ru.zenrenix.tmtaxicaller.gui.forms.dialogs.InvalidCodeDialog;
import ru.zenrenix.tmtaxicaller.gui.forms.dialogs.SimpleConfirmationDialog;
import ru.zenrenix.tmtaxicaller.wrap.MessageProvider;
import ru.zenrenix.tmtaxicaller.wrap.SettingsProvider;
import stubs.server.StubControl;

/** J3 and J4: log in by phone and SMS code, and edit the profile. */
@RunWith(RobolectricTestRunner.class)
public class EditProfileActivityTest
{
    /**
     * Ten digits typed after the mask's fixed "+7 (" prefix, so the stored number becomes 7
     * followed by them, as the phone-change test checks with another number.
     */
    private static final String DIGITS = "9001234567";

    private SettingsProvider mSettings;

    @Before
    public void setUp()
    {
        Session.start();
        // Reads back, through the same application context, the token and phone number the screens
        // store.
        mSettings = new SettingsProvider(RuntimeEnvironment.getApplication());
    }

    /** Opens the profile, types the name and phone digits (through the phone mask) and commits. */
    private static EditProfileActivity commit(String name, String phoneDigits)
    {
        EditProfileActivity profile = Robolectric.buildActivity(EditProfileActivity.class).setup().get();
        edit(profile, R.id.userNameEdit).setText(name);
        type(edit(profile, R.id.phoneNumberEdit), phoneDigits);
        // Called with a null view as a click handler would be; an empty name or phone sets an
        // error on that field instead of sending a request.
        profile.handleSendCode(null);
        return profile;
    }

    /** As the user does: focuses the phone field, erases it and types the digits. */
    private static void type(EditText phone, String digits)
    {
        phone.requestFocus();
        phone.getText().clear();
        if (!digits.isEmpty()) {
            phone.append(digits); // even an empty append would put the mask's "+7 (" back
        }
    }

    private static EditText edit(Activity activity, int id)
    {
        return (EditText) activity.findViewById(id);
    }

    /** Follows the profile to the code screen it opens and enters the given code there. */
    private static ConfirmAuthActivity enterCode(EditProfileActivity profile, Intent confirm, String code)
    {
        // The profile must have opened the code screen itself, not any other activity, before the
        // code is typed.
        assertEquals(ConfirmAuthActivity.class.getName(), confirm.getComponent().getClassName());
        ConfirmAuthActivity auth = Robolectric.buildActivity(ConfirmAuthActivity.class, confirm).setup().get();
        edit(auth, R.id.codeEdit).setText(code);
        auth.handleCommit(null);
        return auth;
    }

    @Test
    public void smsCodeLogsInAndClosesProfile()
    {
        EditProfileActivity profile = commit(Session.NAME, DIGITS);
        Intent confirm = Waits.started(profile);
        ConfirmAuthActivity auth = enterCode(profile, confirm, StubControl.smsCode(Session.PHONE));
        // The code screen finishes once the stub accepts the code; only then are its result and
        // the stored token checked.
        Waits.until(auth::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(auth).getResultCode());
        assertTrue(mSettings.getAuthToken().length() > 0);
        // Exactly one fast_auth request is expected, so the code must not be sent twice.
        assertEquals(1, StubControl.requests("fast_auth").size());

        // The profile closes on RESULT_OK from the code screen; the result is handed over by hand
        // because the two activities were built separately.
        shadowOf(profile).receiveResult(confirm, shadowOf(auth).getResultCode(), shadowOf(auth).getResultIntent());
        assertTrue(profile.isFinishing());
    }

    @Test
    public void wrongCodeShowsInvalidCodeDialog()
    {
        EditProfileActivity profile = commit(Session.NAME, DIGITS);
        Intent confirm = Waits.started(profile);
        // Adds one to the real code and wraps at 10000, keeping four digits, so it always differs:
        // 9999 gives 0000 and 0042 gives 0043.
        String wrong = String.format("%04d", (Integer.parseInt(StubControl.smsCode(Session.PHONE)) + 1) % 10000);
        final ConfirmAuthActivity auth = enterCode(profile, confirm, wrong);
        // The dialog lives in the fragment manager, so the wait scans the added fragments for an
        // InvalidCodeDialog rather than looking at the latest shown dialog.
        Waits.until(() -> {
            for (Fragment fragment : auth.getFragmentManager().getFragments()) {
                if (fragment instanceof InvalidCodeDialog) {
                    return true;
                }
            }
            return false;
        });
        // A rejected code leaves the token as an empty string, not null.
        assertEquals("", mSettings.getAuthToken());
    }

    @Test
    public void emptyNameOrPhoneShowsErrorAndSendsNothing()
    {
        EditProfileActivity profile = commit("", DIGITS);
        assertNotNull(edit(profile, R.id.userNameEdit).getError());

        profile = commit(Session.NAME, "");
        assertNotNull(edit(profile, R.id.phoneNumberEdit).getError());

        // Idling first lets anything handleSendCode posted run, so a zero count means nothing was
        // sent rather than nothing sent yet.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, StubControl.requests("fast_auth").size());
        assertEquals(0, StubControl.requests("start_auth").size());
    }

    @Test
    public void changingPhoneOfLoggedInProfileClearsToken()
    {
        Session.logIn();
        EditProfileActivity profile = Robolectric.buildActivity(EditProfileActivity.class).setup().get();
        assertEquals(Session.NAME, edit(profile, R.id.userNameEdit).getText().toString());
        // A number different from the logged-in one; sending it must drop the old token even
        // before a code is entered.
        type(edit(profile, R.id.phoneNumberEdit), "9007654321");
        profile.handleSendCode(null);

        Waits.until(() -> StubControl.requests("fast_auth").size() > 0);
        assertEquals("", mSettings.getAuthToken());
        // Mask characters are stripped before comparing, leaving 7 plus the ten typed digits.
        assertEquals("79007654321", mSettings.getPhoneNumber().replaceAll("\\D", ""));
    }

    @Test
    public void leavingAfterSavingAnotherPhoneTellsTheCaller()
    {
        Session.logIn();
        EditProfileActivity profile = Robolectric.buildActivity(EditProfileActivity.class).setup().get();
        type(edit(profile, R.id.phoneNumberEdit), "9007654321");
        profile.handleSendCode(null);
        Waits.until(() -> StubControl.requests("fast_auth").size() > 0);
        // Back after a saved phone change asks for confirmation; its positive button closes the
        // screen.
        profile.onBackPressed();
        PaymentSettingsTest.dialog(profile, SimpleConfirmationDialog.class)
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Waits.until(profile::isFinishing);
        // Leaving with a changed phone saved must report result code 9 to the caller.
        assertEquals(9, shadowOf(profile).getResultCode());
    }

    @Test
    public void invalidPhoneErrorNamesTheParameter() throws Exception
    {
        Context app = RuntimeEnvironment.getApplication();
        // Error 8 names the faulty field: the name phone in the reply's data becomes the
        // phoneNumberParam string inside the error8 text.
        assertEquals(app.getString(R.string.error8, app.getString(R.string.phoneNumberParam)),
                MessageProvider.getErrorText(app, 8, new JSONObject("{\"data\": {\"name\": \"phone\"}}")));
    }
}
