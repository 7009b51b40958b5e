/*
 * Non-strict check that passes when the activity reports no unrecognized addresses. It applies
 * only when the customization asks for such notices, and its message lists the addresses.
 */
package ru.zenrenix.tmtaxicaller.gui.misc;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.gui.forms.NewOrderInfoActivity;
import ru.zenrenix.tmtaxicaller.utils.StringUtils;
import ru.zenrenix.tmtaxicaller.wrap.Customization;

public class UnrecognizedAddressesCheck extends NonStrictOrderCheck {

    public UnrecognizedAddressesCheck(NewOrderInfoActivity activity) {
        super(activity);
    }

    private String getAddressesListString() {
        // The activity's list is joined into one string, which fills the placeholder in the alert
        // text.
        return StringUtils.toAddressesString(mActivity.getUnrecognizedAddresses());
    }

    public String getDialogMessage() {
        return mActivity.getString(R.string.notRecognizedOrEmptyAddressesNonStrictAlert, getAddressesListString());
    }

    public boolean check() {
        return mActivity.getUnrecognizedAddresses().size() == 0;
    }

    @Override
    public boolean isActive() {
        return Customization.needNotifySourceAddressNotRecognized();
    }
}
