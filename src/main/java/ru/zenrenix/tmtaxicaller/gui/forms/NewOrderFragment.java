/*
 * Holds the new-order screen around one Order created for the host activity in onCreate.
 * onCreateView inflates an empty LinearLayout, and setupView fills it with the card views of the
 * order's visible parts. Each resume refreshes the visible parts' views and copies the payment
 * settings into the order. getOrder exposes that same Order instance.
 */
package ru.zenrenix.tmtaxicaller.gui.forms;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.TaxiCallerApplication;
import ru.zenrenix.tmtaxicaller.domain.Order;
import ru.zenrenix.tmtaxicaller.domain.OrderPart;
import ru.zenrenix.tmtaxicaller.wrap.CrewCache;
import ru.zenrenix.tmtaxicaller.wrap.SettingsProvider;

/**
 * Fragment containing the new order view.
 */
public class NewOrderFragment extends Fragment {

    private LinearLayout mOrderInfoLayout;

    private Activity mParentActivity = null;

    private Order mOrder;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Captured in onCreate so the Order and CrewCache get the host activity as their context.
        mParentActivity = getActivity();

        mOrder = new Order(mParentActivity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mOrderInfoLayout = (LinearLayout) inflater.inflate(R.layout.fragment_new_order, container, false);

        CrewCache.instance(mParentActivity);

        return mOrderInfoLayout;
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshView();
        refreshOrder();
    }

    private void refreshOrder() {
        SettingsProvider settingsProvider = new SettingsProvider(TaxiCallerApplication.getContext());
        // A payment system of "cashPaymentSystem" turns card use off; any other value turns it on.
        mOrder.setUseCard(!settingsProvider.getCurrentPaymentSystem().equals("cashPaymentSystem"));
        mOrder.setUseCashless(settingsProvider.useCashless());
    }

    public void refreshView() {
        for (int i = 0; i < mOrder.getPartCount(); i++) {
            OrderPart orderPart = mOrder.getPart(i);
            if (orderPart.isVisible()) {
                orderPart.updateView();
            }
        }
    }

    /**
     * Appends the visible parts' cards without clearing the layout, so it needs onCreateView to
     * have run and adds cards again if called twice.
     */
    public void setupView() {
        for (int i = 0; i < mOrder.getPartCount(); i++) {
            OrderPart part = mOrder.getPart(i);
            if (part.isVisible()) {
                mOrderInfoLayout.addView(part.getCardView());
            }
        }
    }

    public Order getOrder() {
        return mOrder;
    }
}
