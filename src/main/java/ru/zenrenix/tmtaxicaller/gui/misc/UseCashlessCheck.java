/*
 * Non-strict check that fails when cashless payment is turned on in settings. It applies only when
 * the client cache allows cashless use. It asks for confirmation through a three-way dialog
 * instead of the simple one, which is why isThreeWayDialog returns true.
 */
package ru.zenrenix.tmtaxicaller.gui.misc;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.gui.forms.NewOrderInfoActivity;
import ru.zenrenix.tmtaxicaller.gui.forms.dialogs.ThreeWayConfirmationDialog;
import ru.zenrenix.tmtaxicaller.wrap.ClientCache;
import ru.zenrenix.tmtaxicaller.wrap.SettingsProvider;

public class UseCashlessCheck extends NonStrictOrderCheck {

    public UseCashlessCheck(NewOrderInfoActivity activity) {
        super(activity);
    }

    public boolean isActive() {
        return ClientCache.canUseCashless();
    }

    @Override
    public boolean check() {
        // Settings are read at each check, so a change since the last check is seen.
        SettingsProvider settingsProvider = new SettingsProvider(mActivity);
        return !settingsProvider.useCashless();
    }

    @Override
    public void showThreeWayConfirmationDialog(final ThreeWayConfirmationDialog.ThreeWayConfirmationDialogListener listener) {
        // Each of the three dialog outcomes is forwarded to the matching listener method with the
        // dialog, then the dialog is dismissed; button labels are cancel, yes and no.
        ThreeWayConfirmationDialog threeWayConfirmationDialog = new ThreeWayConfirmationDialog(){
                @Override
                protected String getMessage() {
                    return getString(R.string.confirmUseCashless);
                }

                @Override
                protected int getNeutralButtonResource() {
                    return R.string.cancelButton;
                }

                @Override
                protected int getPositiveButtonResource() {
                    return R.string.yes;
                }

                @Override
                protected int getNegativeButtonResource() {
                    return R.string.no;
                }

                @Override
                protected void onContinue() {
                    listener.onConfirm(this);
                    dismiss();
                }

                @Override
                protected void onCancel() {
                    listener.onCancel(this);
                    dismiss();
                }

                @Override
                protected void onNeutral() {
                    listener.onNeutral(this);
                    dismiss();
                }
            };

        mActivity.showDialog(threeWayConfirmationDialog);
    }

    @Override
    protected String getDialogMessage() {
        // The three-way dialog supplies its own text through getMessage, so no simple-dialog
        // message is given.
        return null;
    }

    public boolean isStrict(){
        return false;
    }

    public boolean isThreeWayDialog() {
        return true;
    }

}
