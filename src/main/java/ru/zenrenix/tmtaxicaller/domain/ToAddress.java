/*
 * Represents the order's destination address. It supplies the caption, icon and required flag, and
 * launches address selection with the destination request code. Visibility depends on the display
 * mode and order state. It reports no summary, and toString gives null.
 */
package ru.zenrenix.tmtaxicaller.domain;

import android.app.Activity;
import android.content.Context;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.gui.forms.SelectAddressActivity;
import ru.zenrenix.tmtaxicaller.utils.ActivityUtils;
import ru.zenrenix.tmtaxicaller.utils.StringUtils;
import ru.zenrenix.tmtaxicaller.wrap.Customization;

public class ToAddress extends Address
{
	public ToAddress(Context context, Order order)
    {
        super(context, order);
	}

    @Override
    public String getTitle() {
        // Once an address is set, the title shows its text without the city; before that it shows
        // the generic caption.
        return hasValue() ? StringUtils.stripOfCity(getSource()) : getCaption();
    }

    @Override
    public boolean isVisible()
    {
        boolean visible = true;

        // Card visibility follows the customization switch. In Group mode the section needs a
        // chosen address and hides in states calc_completed and finished.
        switch (mMode) {
            case Card:
                visible = Customization.canUseDestination();
                break;
            case Group:
                String orderState = mOrder.getState().getCode();
                visible = hasValue() &&
                        !orderState.equals("calc_completed") &&
                        !orderState.equals("finished");
                break;
        }

        return visible;
    }

    @Override
    protected void selectAddressFromList(Activity activty)
    {
        // The request code identifies the destination pick in the activity result.
        activty.startActivityForResult(ActivityUtils.getSelectToAddressIntent(SelectAddressActivity.class, activty, this), ActivityUtils.TO_ADDRESS_REQUEST);
    }

    @Override
    public String getCaption()
    {
        return mContext.getString(R.string.toAddressTitle);
	}
	
	@Override
	public boolean isRequired()
    {
        // Whether a destination is required is decided by Customization.
        return Customization.isDestinationRequired();
	}

    @Override
    public int getImageResource()
    {
        return R.drawable.ic_to;
    }

    @Override
    public boolean hasSummary()
    {
        // The destination adds no summary line, in line with toString returning null.
        return false;
    }

    @Override
    public String toString()
    {
        return null;
    }
}
