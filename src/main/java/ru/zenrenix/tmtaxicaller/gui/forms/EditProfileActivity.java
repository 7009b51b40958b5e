/*
 * Lets the user enter a name and phone number, saves them to settings and runs authorization,
 * opened either from the login flow or from settings. onCreate reads the stored name and phone and
 * the launch extras, then builds the form once the customization is loaded, fetching it first if
 * needed. Submitting writes the fields to settings, clears the token and tries a fast auth. If
 * that fails, it may request an SMS code and open ConfirmAuthActivity, and an OK result from that
 * screen closes this one. Back and exit compare the fields, the stored settings and the values
 * read at start to decide whether to warn, restore the old values or just leave.
 */
package ru.zenrenix.tmtaxicaller.gui.forms;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.api.ApiWrapper;
import ru.zenrenix.tmtaxicaller.domain.OrderList;
import ru.zenrenix.tmtaxicaller.gui.forms.dialogs.ConfirmCloseApplicationDialogOnEdit;
import ru.zenrenix.tmtaxicaller.gui.forms.dialogs.SimpleConfirmationDialog;
import ru.zenrenix.tmtaxicaller.gui.misc.ClearableAutoCompleteTextView;
import ru.zenrenix.tmtaxicaller.gui.misc.PhoneNumberWatcher;
import ru.zenrenix.tmtaxicaller.utils.ActivityUtils;
import ru.zenrenix.tmtaxicaller.utils.StringUtils;
import ru.zenrenix.tmtaxicaller.utils.ToolsLoader;
import ru.zenrenix.tmtaxicaller.utils.ViewUtils;
import ru.zenrenix.tmtaxicaller.wrap.Customization;
import ru.zenrenix.tmtaxicaller.wrap.MessageProvider;
import ru.zenrenix.tmtaxicaller.wrap.PushRegistrationProvider;
import ru.zenrenix.tmtaxicaller.wrap.ServiceListProvider;
import ru.zenrenix.tmtaxicaller.wrap.SettingsProvider;

/**
 * Карточка с информацией о клиенте. Выводится как при ручной авторизации, так и в настройках
 */
public class EditProfileActivity extends TaxiCallerActivity {
    /**
     * Starts the screen for a result under PROFILE_EDIT_REQUEST; onLeaveActivity sets
     * PHONE_CHANGED_CODE as that result when the saved phone digits differ from the ones read at
     * start.
     */
    public static void show(Activity context) {
        Intent intent = new Intent(context, EditProfileActivity.class);
        context.startActivityForResult(intent, ActivityUtils.PROFILE_EDIT_REQUEST);
    }

    //isLogin = переходим сюда из Login
    private boolean isLogin;
    /**
     * True when the do_auth_request extra is set or an order_id extra is passed; it makes setup
     * show the authorization prompt, and it makes a plain back press open the order list instead
     * of just finishing.
     */
    private boolean isAuthRequest;
    //isAuthRequestFromLogin = открыли из Login с уже заполненными номером телефона и именем клиента
    private boolean isAuthRequestFromLogin;

    /**
     * Name and phone as stored in settings when the screen was created; revertFields writes them
     * back, and the change checks compare against them.
     */
    private String oldUserName;
    private String oldPhoneNumber;

    private ClearableAutoCompleteTextView mUserNameEdit;
    private ClearableAutoCompleteTextView mPhoneNumberEdit;

    /**
     * Set on each confirmChangeProfile call to whether the entered phone digits differ from
     * oldPhoneNumber; read by onLeaveActivity.
     */
    private boolean mPhoneModified = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!this.isFinishing()) {
            //Инициализация сервиса такси
            ServiceListProvider.initializeTaxiServiceIfNeeded(getApplicationContext());

            Intent myIntent = getIntent();
            isLogin = myIntent.getBooleanExtra("do_login", false);
            isAuthRequest = myIntent.getBooleanExtra("do_auth_request", false);
            String orderId =  myIntent.getStringExtra("order_id");

            // Must run before the next two lines, because isAuthRequestFromLogin tests the stored
            // phone and name.
            readData();
            //Переданный заказ тоже означает запрос авторизации
            isAuthRequest |= orderId != null;
            // For example, opened with do_login and a stored phone and name that are both
            // non-empty gives true, so setup offers to continue authorization right away.
            isAuthRequestFromLogin = isLogin && !StringUtils.isEmpty(oldPhoneNumber) && !StringUtils.isEmpty(oldUserName);

            // setup needs the customization (setupControls takes the phone hint from it), so when
            // it is not loaded it is fetched first and setup runs on the UI thread after success;
            // a disabled service or a load error closes the app.
            if(Customization.isLoaded()) {
                setup();
            } else {
                ToolsLoader.loadCurrentSystem(this, new ToolsLoader.LoadListener() {
                    @Override
                    public void onSuccess() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setup();
                            }
                        });
                    }

                    @Override
                    public void onServiceDisabled(Customization.ServiceStatus serviceStatus) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                finishApp();
                            }
                        });
                    }

                    @Override
                    public void onDeprecatedVersion() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showDeprecatedVersionDialog();
                            }
                        });
                    }

                    @Override
                    public void onError(ServiceListProvider.ErrorType errorType) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                finishApp();
                            }
                        });
                    }
                });
            }
        }
    }

    @Override
    protected boolean needCustomizationForStart() { return false; }

    private void setup() {
        setContentView(R.layout.activity_edit_profile);
        // Confirming this prompt submits the fields as already filled from settings, without
        // waiting for the user to press the button.
        if (isAuthRequest || isAuthRequestFromLogin) {
            SimpleConfirmationDialog.show(this, new SimpleConfirmationDialog.DefaultOnConfirmDialogWithCancel() {
                @Override
                public void onConfirm(DialogFragment dialog) {
                    confirmChangeProfile();
                    dismissDialog();
                }
            }, R.string.authRequestMessage, R.string.continueButton);
        }

        if (isLogin) {
            mActionBar.setTitle(R.string.title_activity_login);
        }

        setupControls();
    }

    private void readData() {
        SettingsProvider settingsProvider = new SettingsProvider(this);
        oldUserName = settingsProvider.getUserName();
        oldPhoneNumber = settingsProvider.getPhoneNumber();
    }

    private void setupControls() {
        mUserNameEdit = (ClearableAutoCompleteTextView) findViewById(R.id.userNameEdit);
        mUserNameEdit.setText(oldUserName);
        ViewUtils.clearErrorOnEdit(mUserNameEdit);

        mPhoneNumberEdit = (ClearableAutoCompleteTextView) findViewById(R.id.phoneNumberEdit);
        mPhoneNumberEdit.setText(oldPhoneNumber);
        mPhoneNumberEdit.setHint(Customization.getPhoneHint());
        PhoneNumberWatcher.setupPhoneEdit(mPhoneNumberEdit);

        mUserNameEdit.requestFocus();
    }

    @Override
    protected int getIgnoredMenuItemId() {
        return R.string.menuEditProfile;
    }

    protected int getTitleId() {
        return R.string.title_activity_edit_profile;
    }

    //Есть ли в полях изменения, ещё не сохранённые в настройках
    private boolean isDataChanged() {
        SettingsProvider settingsProvider = new SettingsProvider(this);
        //новые пользовательские данные
        String newUserName = mUserNameEdit.getEditableText().toString();
        String newPhoneNumber = mPhoneNumberEdit.getEditableText().toString();
        return !(StringUtils.cleanPhoneNumber(newPhoneNumber).equals(StringUtils.cleanPhoneNumber(settingsProvider.getPhoneNumber()))
                && newUserName.equals(settingsProvider.getUserName()));
    }

    //Если данные были изменены и сохранены в настройках, а в полях новых изменений нет
    private boolean isDataChangedAndCommited(){
        SettingsProvider settingsProvider = new SettingsProvider(this);
        boolean uncommitedChanges = isDataChanged();
        return (!oldUserName.equals(settingsProvider.getUserName())
                || !oldPhoneNumber.equals(settingsProvider.getPhoneNumber())) && !uncommitedChanges;
    }

    /**
     * Compares against the phone read at start, not the value now stored, so it stays true after
     * the new number has been saved.
     */
    private boolean isPhoneNumberChanged() {
        String newUserNumber = mPhoneNumberEdit.getText().toString();

        //Пробуем сравнить цифры телефонных номеров
        String newUserNumberPureDigits = StringUtils.cleanPhoneNumber(newUserNumber);
        String oldPhoneNumberPureDigits = StringUtils.cleanPhoneNumber(oldPhoneNumber);

        return !oldPhoneNumberPureDigits.equals(newUserNumberPureDigits);
    }

    /**
     * Обработчик кликов на кнопку "Вход"
     */
    public void handleSendCode(View view) {
        // The warning about active orders appears only when a token exists, there are active
        // orders, the screen was not opened for login, and the phone digits changed; in every
        // other case the profile is submitted directly.
        if (ApiWrapper.isTokenPresent(this)
                && OrderList.hasActiveOrders()
                && !isLogin && isPhoneNumberChanged()) {
            // если вход уже был выполнен и имеются активные заказы, то предупредим, что изменение телефона отразится на заказах
            SimpleConfirmationDialog.show(this, new SimpleConfirmationDialog.DefaultOnConfirmDialogWithCancel() {
                @Override
                public void onConfirm(DialogFragment dialog) {
                    dismissDialog();
                    confirmChangeProfile();
                }
            }, R.string.confirmChangePhoneNumber);
        } else {
            confirmChangeProfile();
        }
    }

    /**
     * Сохраняет введённые данные и запускает авторизацию
     */
    public void confirmChangeProfile() {
        // Either required field left empty stops here before anything is written to settings.
        if (!ViewUtils.checkRequiredEdit(this, mUserNameEdit, R.string.errorNeedSetUserName)
                ||!ViewUtils.checkRequiredEdit(this, mPhoneNumberEdit, R.string.errorNeedSetPhoneNumber)
                ) return;

        SettingsProvider settingsProvider = new SettingsProvider(this);
        String newUserName = mUserNameEdit.getEditableText().toString();
        String newPhoneNumber = mPhoneNumberEdit.getEditableText().toString();
        // The new name and phone are written before auth and the token is cleared. Backing out
        // without authorizing restores them through revertFields().
        settingsProvider.setUserName(newUserName);
        settingsProvider.setPhoneNumber(newPhoneNumber);
        settingsProvider.setAuthToken("");
        // Computed here so that a later back or exit can report the phone change to the caller
        // through onLeaveActivity.
        mPhoneModified = isPhoneNumberChanged();

        PushRegistrationProvider.instance(this).clearPushRegistrationIfNeeded();

        ApiWrapper.fastAuth(this, new ApiWrapper.FinishAuthListener() {
            public void onBeforeUpdateToken() {

            }

            public void onSuccess() {
                afterSuccessAuth(isLogin);
            }

            public boolean onError(int errorCode) {
                boolean result = true;
                // When checkRequestSmsTime returns false, no code is requested and false is
                // returned; otherwise an SMS code is requested through callStartAuth.
                if (!ApiWrapper.checkRequestSmsTime(EditProfileActivity.this, true)) {
                    result = false;
                } else {
                    callStartAuth();
                }
                return result;
            }
        });
    }

    /**
     * Set once a code request succeeds and read by the back and exit handlers. Being static, it is
     * shared by every instance of this screen and keeps its value after the screen closes.
     */
    private static boolean mIsAuthRequested = false;
    private void callStartAuth() {
        ApiWrapper.startAuth(this, new ApiWrapper.StartAuthListener() {
            @Override
            public boolean onSuccess() {
                // The confirmation screen opens for CONFIRM_AUTH_REQUEST, and onActivityResult
                // closes this screen when it returns RESULT_OK.
                mIsAuthRequested = true;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(EditProfileActivity.this, ConfirmAuthActivity.class);
                        intent.putExtra("do_login", isLogin);
                        startActivityForResult(intent, ActivityUtils.CONFIRM_AUTH_REQUEST);
                    }
                });
                MessageProvider.showMessage(EditProfileActivity.this, R.string.codeRequestedSuccessfully);
                return true;
            }

            @Override
            public void onTooOftenSmsQuery() {

            }
        });
    }

    /**
     * Возвращает в настройки имя и телефон, которые были до редактирования.
     */
    public void revertFields() {
        // Only the name and phone go back; the auth token cleared in confirmChangeProfile is not
        // touched.
        SettingsProvider settingsProvider = new SettingsProvider(this);
        settingsProvider.setUserName(oldUserName);
        settingsProvider.setPhoneNumber(oldPhoneNumber);
    }

    protected void onLeaveActivity(){
        if (isPhoneModified()) {
            setResult(ActivityUtils.PHONE_CHANGED_CODE);
        }
    }

    private void handleBackButton() {
        // Shared by the unsaved-changes and the not-authorized prompts: confirming either one
        // restores the start values, sets the result and closes the screen.
        final SimpleConfirmationDialog.DefaultOnConfirmDialogWithCancel onConfirmDialog = new SimpleConfirmationDialog.DefaultOnConfirmDialogWithCancel() {
            @Override
            public void onConfirm(DialogFragment dialog) {
        dismissDialog();
                revertFields();
        onLeaveActivity();
                finish();
            }
        };
        //Есть несохранённые изменения в полях --> подтверждение потери данных
        if (isDataChanged()) {
            SimpleConfirmationDialog.show(EditProfileActivity.this, onConfirmDialog, R.string.confirmLossProfileData);
        }
        //Данные сохранены или запрашивался код авторизации --> проверяем, выполнен ли вход
        else if (isDataChangedAndCommited() || isAuthRequested()) {
            // The check is asynchronous, so the screen stays open until the result arrives; an
            // authorized user leaves without reverting, and otherwise the user is asked to confirm
            // losing the authentication.
            ApiWrapper.isAuthorized(this, new ApiWrapper.BooleanListener() {
                public void onResult(boolean isAuthorized) {
                    if (!isAuthorized) {
                        SimpleConfirmationDialog.show(EditProfileActivity.this, onConfirmDialog, R.string.confirmLossAuthentication);
                    }
                    else{
                        onLeaveActivity();
                        finish();
                    }
                }
            });
        }
        //Ничего не изменено --> выходим без вопросов
        else {
            revertFields();
            onLeaveActivity();
            //Если это была авторизация при работе приложения, то возвращаемся к списку заказов
            if(isAuthRequest){
                startExistingOrdersActivityWithoutDialog();
            }
            else{
        finish();
            }
        }

        // Runs on every back press, even while a prompt or the authorization check is still
        // pending.
        if (ApiWrapper.isTokenPresent(this)) {
            ExistingOrdersActivity.setNeedGoToOrderList(true);
        }
    }

    private boolean isAuthRequested(){
        return mIsAuthRequested ; // Авторизовался или пытался авторизоваться.
    }

    private boolean isPhoneModified() {
        return mPhoneModified;
    }

    @Override
    public void onBackPressed() {
        // An open navigation drawer takes the back press first, so the form logic runs only when
        // the drawer is closed.
        if (isNavigationDrawerOpened()) {
            super.onBackPressed();
        } else {
            handleBackButton();
        }
    }

    @Override
    public void onExit() {
        //Данные изменены (сохранены или нет) --> confirmLossProfileDataOnExit
        //Запрашивался код авторизации --> confirmLossAuthenticationOnExit
        //Иначе --> confirmCloseApplication
        if(isDataChanged() || isDataChangedAndCommited() ){
            SimpleConfirmationDialog.show(EditProfileActivity.this, new SimpleConfirmationDialog.DefaultOnConfirmDialogWithCancel() {
                @Override
                public void onConfirm(DialogFragment dialog) {
                    dismissDialog();
                    revertFields();
                    finishAllActivities();
                }
            }, R.string.confirmLossProfileDataOnExit);
        }
        else if (isAuthRequested()){
            SimpleConfirmationDialog.show(this, new SimpleConfirmationDialog.DefaultOnConfirmDialogWithCancel() {
                @Override
                public void onConfirm(DialogFragment dialog) {
                    dismissDialog();
                    revertFields();
                    finishAllActivities();
                }
            }, R.string.confirmLossAuthenticationOnExit);
        }
        else{
            // Nothing changed and no code requested, so only the ordinary close-application
            // confirmation is shown.
            showDialog(new ConfirmCloseApplicationDialogOnEdit(this, R.string.confirmCloseApplicationMessage));
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other result from the confirmation screen leaves this form open, so the user can
        // edit the fields and request a code again.
        if (requestCode == ActivityUtils.CONFIRM_AUTH_REQUEST) {
            if (resultCode == RESULT_OK) {
                //Авторизовались, возвращайтесь на изначальную форму)
                finish();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
