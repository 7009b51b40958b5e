/*
 * Checks whether the order's addresses meet the customization's three settings on empty and
 * unrecognized addresses. getInvalidAddresses collects the offending addresses each time it is
 * called. check passes only when there are none, and getDialogMessage lists the same addresses for
 * the warning. The check is always active.
 */
package ru.zenrenix.tmtaxicaller.gui.misc;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.domain.Address;
import ru.zenrenix.tmtaxicaller.domain.Order;
import ru.zenrenix.tmtaxicaller.gui.forms.NewOrderInfoActivity;
import ru.zenrenix.tmtaxicaller.utils.StringUtils;
import ru.zenrenix.tmtaxicaller.wrap.Customization;

/**
 * Blocks the order while an address is empty or unrecognized where the customization does not
 * allow it, by the rules SelectFromMapActivity applies to a single address.
 */
public class AddressRequirementsCheck extends StrictOrderCheck {

    public AddressRequirementsCheck(NewOrderInfoActivity activity) {
        super(activity);
    }

    private List<Address> getInvalidAddresses() {
        boolean requiredAddressCanBeEmpty = Customization.getAllowEmptyRequiredAddressesSetting();
        boolean requiredAddressCanBeNotRecognized = Customization.getAllowUnrecognizedRequiredAddressesSetting();
        boolean optionalAddressCanBeNotRecognized = Customization.getAllowUnrecognizedOptionalAddressesSetting();

        Order order = mActivity.getOrderFragment().getOrder();
        List<Address> addresses = new ArrayList<Address>();
        addresses.add(order.getFrom());
        addresses.add(order.getTo());
        // From, destination and then each stop are checked in that order, which is also the order
        // in which they appear in the message.
        addresses.addAll(order.getStopOver().getStops());

        List<Address> invalidAddresses = new ArrayList<Address>();
        for (Address address : addresses) {
            // Filled in, but without a location.
            boolean notRecognized = !address.isEmpty() && !address.isLocationDefined();
            // An empty address can fail only when it is required, since notRecognized is false for
            // empty ones. For example, an empty optional stop never blocks, while an empty
            // required destination blocks unless empty required addresses are allowed.
            if (address.isRequired()) {
                if ((!requiredAddressCanBeEmpty && address.isEmpty())
                        || (!requiredAddressCanBeNotRecognized && notRecognized)) {
                    invalidAddresses.add(address);
                }
            } else if (!optionalAddressCanBeNotRecognized && notRecognized) {
                invalidAddresses.add(address);
            }
        }
        return invalidAddresses;
    }

    @Override
    public boolean check() {
        return getInvalidAddresses().size() == 0;
    }

    @Override
    public boolean isActive() {
        return true;
    }

    /**
     * Names the failing addresses, one caption per line.
     */
    @Override
    protected String getDialogMessage() {
        // Builds the list again instead of reusing the result from check; trim removes the outer
        // whitespace from the joined captions.
        return mActivity.getString(R.string.notRecognizedOrEmptyAddressesAlert,
                StringUtils.toAddressesString(getInvalidAddresses()).trim());
    }
}
