/*
 * Models the stopover section of an order. It keeps the list of intermediate stop addresses and
 * decides from the display mode and order state whether the section is shown. In Card mode a tap
 * opens the stop editor dialog, and toString joins the stops into multi-line text.
 */
package ru.zenrenix.tmtaxicaller.domain;

import android.content.Context;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.gui.forms.StopOverEditor;
import ru.zenrenix.tmtaxicaller.gui.forms.TaxiCallerActivity;
import ru.zenrenix.tmtaxicaller.utils.StringUtils;
import ru.zenrenix.tmtaxicaller.wrap.Customization;
import ru.zenrenix.tmtaxicaller.wrap.YandexMetricaWrapper;

public class StopOver extends OrderPart
{
    @Override
    public String getTitle()
    {
        return mContext.getString(hasSummary()? R.string.stopoverTitle : R.string.withoutStopoverTitle);
    }

    @Override
    public boolean hasSummary()
    {
        return true;
    }

    protected int getStopLayout()
    {
        // The layout variant follows the map flag that was captured when this object was created.
        return mMapEnabled ? R.layout.stopover : R.layout.stopover_without_map;
    }

    /**
     * getStops returns this list itself, so a caller that adds or removes items changes the stops
     * directly.
     */
    private List<Address> mStops = new ArrayList<Address>();

    /**
     * Read once when the object is built, so a later Customization change does not alter an
     * existing object's layout.
     */
    private boolean mMapEnabled = Customization.isMapEnabled();

    public List<Address> getStops()
    {
        return mStops;
    }

    @Override
    public boolean isVisible()
    {
        boolean visible = true;

        switch (mMode) {
            case Card:
                visible = Customization.canUseStops();
                break;
            case Group:
                String orderState = mOrder.getState().getCode();
                // In Group mode the section needs at least one stop, and it hides once the order
                // is calc_completed or finished.
                visible =
                        (getStops().size() > 0) &&
                        !orderState.equals("calc_completed") &&
                        !orderState.equals("finished");
                break;
        }

        return visible;
    }

    public Order getOrder() { return mOrder; }

    public StopOver(Context context, Order order)
    {
        super(context, order);
    }

    @Override
    public int getImageResource()
    {
        return R.drawable.ic_stops;
    }

    @Override
    public boolean hasValue()
    {
        return true;
    }

    @Override
    protected void setupView(View container) {
        super.setupView(container);

        if (mMode == Mode.Card) {
            setupEditorOpen(container);
        }
    }

    private void setupEditorOpen(View container)
    {
        container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logs the analytics event, then opens the editor for the whole order; the cast
                // needs mContext to be a TaxiCallerActivity.
                YandexMetricaWrapper.orderDetailsStopsChangedEvent();
                ((TaxiCallerActivity) mContext).showDialog(new StopOverEditor(mOrder));
            }
        });
    }

    @Override
    public String toString()
    {
        // An empty list gives null rather than empty text; otherwise each non-empty stop text goes
        // on its own line.
        if (mStops.size() == 0) {
            return null;
        } else {
            StringUtils.Builder builder = new StringUtils.Builder();
            for (Address stop : getStops())
                builder.addLineIfNotEmpty(stop.toString());
            return builder.build();
        }
    }
}
