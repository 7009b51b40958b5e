/*
 * Screen where the user types an authorization code and finishes signing in. handleCommit checks
 * that the field is not blank and calls finishAuthorization, which shows a progress dialog and
 * passes the text to ApiWrapper.finishAuth. That call's listener hides the dialog just before the
 * token update, calls afterSuccessAuth with the do_login flag read in onCreate, and shows
 * InvalidCodeDialog for the invalid-code error. requestNewCode restarts authorization through
 * ApiWrapper.startAuth and clears the field on success. When the navigation drawer is closed, Back
 * asks for confirmation before closing the screen.
 */
package ru.zenrenix.tmtaxicaller.gui.forms;

import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.api.ApiConst;
import ru.zenrenix.tmtaxicaller.api.ApiWrapper;
import ru.zenrenix.tmtaxicaller.gui.forms.dialogs.InvalidCodeDialog;
import ru.zenrenix.tmtaxicaller.gui.forms.dialogs.SimpleConfirmationDialog;
import ru.zenrenix.tmtaxicaller.gui.forms.dialogs.WarningDialog;
import ru.zenrenix.tmtaxicaller.gui.misc.ClearableAutoCompleteTextView;
import ru.zenrenix.tmtaxicaller.utils.ViewUtils;
import ru.zenrenix.tmtaxicaller.wrap.MessageProvider;
import ru.zenrenix.tmtaxicaller.wrap.ServiceListProvider;

/// Activity подверждения получения кода
public class ConfirmAuthActivity extends TaxiCallerActivity {
    private ClearableAutoCompleteTextView mCodeEdit;
    private boolean isLogin;

    @Override
    protected void onCreate(
            final Bundle savedInstanceState
    ) {
        super.onCreate(savedInstanceState);
        // Setup runs only if the activity is not already finishing after the base onCreate;
        // otherwise no layout is set and mCodeEdit stays null.
        if ( !isFinishing() ) {
            ServiceListProvider.initializeTaxiServiceIfNeeded(getApplicationContext());

            setContentView(R.layout.activity_confirm_auth);
            Intent intent = getIntent();
            // The flag defaults to false when the extra is absent and is passed unchanged to
            // afterSuccessAuth once the code is accepted.
            isLogin = intent.getBooleanExtra("do_login", false);
            setupControls();
        }
    }

    /**
     * Инициализация контролов поля ввода кода
     */
    private void setupControls() {
        // This must run after setContentView, because findViewById searches the layout inflated
        // there.
        mCodeEdit = (ClearableAutoCompleteTextView) findViewById(R.id.codeEdit);
    }

    @Override
    protected int getIgnoredMenuItemId() {
        return R.string.menuEditProfile;
    }

    @Override
    protected boolean isNavigationDrawerEnabled() {
        return false;
    }

    /**
     * Выполнить завершение авторизации
     */
    public void finishAuthorization() {
        showProgressDialog(false);

        // The field's current text is sent as is, without the trimming that handleCommit applies
        // only for its emptiness check.
        ApiWrapper.finishAuth(this, mCodeEdit.getText().toString(), new ApiWrapper.FinishAuthListener() {
            @Override
            public void onBeforeUpdateToken() {
                hideProgressDialog();
            }

            @Override
            public void onSuccess() {
                afterSuccessAuth(isLogin);
            }
            @Override
            public boolean onError(int errorCode) {
                // 102 - неверный код
                if ( errorCode == ApiConst.INVALID_AUTH_CODE ) {
                  // Posting through runOnUiThread creates and shows the dialog on the UI thread,
                  // whichever thread delivers the error.
                  runOnUiThread(
                          new Runnable() {
                              @Override
                              public void run() {
                                  showDialog(new InvalidCodeDialog(ConfirmAuthActivity.this));
                              }
                          }
                  );
                }
                // True is returned for every error code, not only for the invalid-code one.
                return true;
            }
        });
    }

    /**
     * Реакция на нажатие кнопки назад
     */
    private void handleBackButton() {
        // Only confirming closes the screen, after dismissing the dialog; cancelling keeps the
        // user on this screen.
        SimpleConfirmationDialog.DefaultOnConfirmDialogWithCancel onConfirmDialog = new SimpleConfirmationDialog.DefaultOnConfirmDialogWithCancel() {
            @Override
            public void onConfirm(DialogFragment dialog) {
                dismissDialog();
                finish();
            }
        };

        SimpleConfirmationDialog.show(this, onConfirmDialog, R.string.confirmLossProfileData);
    }

    /// Получить подтверждение кода
    public void handleCommit(
            final View view
    ) {
        // Trimming makes whitespace-only input count as empty, so "   " shows the warning instead
        // of sending a request.
        if ( mCodeEdit.getEditableText().toString().trim().length() > 0 ) {
            finishAuthorization();
        } else {
            showDialog(new WarningDialog(R.string.codeIsNotPresent, this));
        }
    }

    @Override
    public void onBackPressed() {
        // With the drawer open, the base handling runs; otherwise Back goes through the
        // confirmation dialog instead of closing the activity directly.
        if ( isNavigationDrawerOpened() ) {
            super.onBackPressed();
        } else {
            handleBackButton();
        }
    }

    /**
     * Выполнить запрос нового кода
     */
    public void requestNewCode() {
        ApiWrapper.startAuth(this, new ApiWrapper.StartAuthListener() {
            @Override
            public boolean onSuccess() {
                // Clearing the field keeps the previous code from being submitted again with the
                // new one.
                ViewUtils.setViewText(ConfirmAuthActivity.this, mCodeEdit, "");
                MessageProvider.showMessage(ConfirmAuthActivity.this, R.string.codeRequestedSuccessfully);
                return true;
            }

            @Override
            public void onTooOftenSmsQuery() {

            }
        });
    }

    @Override
    protected int getTitleId() {
        return R.string.title_activity_confirm_authentication;
    }
}
