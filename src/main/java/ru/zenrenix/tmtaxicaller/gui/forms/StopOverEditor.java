package ru.zenrenix.tmtaxicaller.gui.forms;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;

import java.util.Iterator;
import java.util.List;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.domain.Address;
import ru.zenrenix.tmtaxicaller.domain.Order;
import ru.zenrenix.tmtaxicaller.domain.StopAddress;
import ru.zenrenix.tmtaxicaller.utils.ActivityUtils;
import ru.zenrenix.tmtaxicaller.utils.StringUtils;
import ru.zenrenix.tmtaxicaller.utils.ViewUtils;
import ru.zenrenix.tmtaxicaller.wrap.Customization;

/**
 * Dialog for the stops of an order. Stops are edited in the order's own list, because a stop
 * address picked through SelectAddressActivity (request 3) is written back into that list by
 * NewOrderInfoActivity; OK drops the stops left empty.
 */
public class StopOverEditor extends DialogFragment {

  /**
   * The order's own stop list is edited in place, so changes reach the order before OK.
   */
  private final Order mOrder;
  private LinearLayout mStopsView;

  public StopOverEditor(final Order order) {
    mOrder = order;
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    mStopsView = new LinearLayout(getActivity());
    mStopsView.setOrientation(LinearLayout.VERTICAL);
    addStopViews();

    // Closed only by OK, which removes empty stops; "add stop" keeps the dialog open.
    setCancelable(false);
    return new MaterialDialog.Builder(getActivity())
        .title(R.string.stopoverTitle)
        .customView(mStopsView, true)
        .positiveText(R.string.buttonOK)
        .neutralText(R.string.stopOverAddStop)
        .autoDismiss(false)
        .callback(new MaterialDialog.ButtonCallback() {
          @Override
          public void onPositive(MaterialDialog dialog) {
            saveData();
            ((TaxiCallerActivity)getActivity()).dismissDialog();
          }

          @Override
          public void onNeutral(MaterialDialog dialog) {
            addStop();
          }
        })
        .build();
  }

  @Override
  public void onResume() {
    super.onResume();
    // A stop address chosen meanwhile has been written into the order by NewOrderInfoActivity.
    refreshStopViews();
  }

  private List<Address> getStops() {
    return mOrder.getStopOver().getStops();
  }

  private void addStopViews() {
    // The views are rebuilt from scratch, so each captured index matches the list position after
    // an add or a remove.
    mStopsView.removeAllViews();
    int layoutId = Customization.isMapEnabled() ? R.layout.stopover : R.layout.stopover_without_map;
    for (int i = 0; i < getStops().size(); i++) {
      final int index = i;
      View stopView = View.inflate(getActivity(), layoutId, null);
      stopView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          selectStopAddress(index);
        }
      });
      stopView.findViewById(R.id.stopRemove).setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // Removing shifts later stops down by one; the rebuild below gives their views the new
          // indexes.
          getStops().remove(index);
          addStopViews();
        }
      });
      // ActivityUtils.fillFromIntent shows the city of the chosen address in this view.
      getStops().get(i).setDetailTextView((TextView) stopView.findViewById(R.id.stopAddressDetail));
      mStopsView.addView(stopView);
    }
    refreshStopViews();
  }

  private void refreshStopViews() {
    for (int i = 0; i < getStops().size(); i++) {
      Address stop = getStops().get(i);
      // Child i is the view of stop i, since addStopViews adds the views in list order.
      TextView addressText = (TextView) mStopsView.getChildAt(i).findViewById(R.id.stopAddress);
      // A filled stop shows its address without the city; an empty stop shows its caption.
      addressText.setText(stop.hasValue() ? StringUtils.stripOfCity(stop.getSource()) : stop.getCaption());
      stop.getDetailTextView().setText(stop.getDetailText());
      ViewUtils.setViewVisible(stop.getDetailTextView(), !StringUtils.isEmpty(stop.getDetailText()));
    }
  }

  /**
   * The new stop is in the list before its address is asked for, so that the result of request 3
   * can be written into it by index.
   */
  private void addStop() {
    getStops().add(new StopAddress(getActivity(), mOrder.getStopOver().getCardView(), mOrder.getStopOver(), mOrder));
    addStopViews();
    // The new stop is the last one in the list.
    selectStopAddress(getStops().size() - 1);
  }

  private void selectStopAddress(int index) {
    // Started from the activity, so that NewOrderInfoActivity.onActivityResult gets the result.
    Activity activity = getActivity();
    activity.startActivityForResult(ActivityUtils.getSelectStopAddressIntent(SelectAddressActivity.class, activity,
        (StopAddress) getStops().get(index), index), ActivityUtils.STOP_ADDRESS_REQUEST);
  }

  private void saveData() {
    // An iterator is used so stops can be removed during the walk.
    Iterator<Address> iterator = getStops().iterator();
    while (iterator.hasNext()) {
      if (iterator.next().isEmpty()) {
        iterator.remove();
      }
    }
    NewOrderInfoActivity activity = (NewOrderInfoActivity)getActivity();
    // The order view is refreshed and notified only after pruning, so empty stops never reach it.
    activity.getOrderFragment().refreshView();
    mOrder.notifyChange();
    activity.scrollTo(mOrder.getStopOver());
  }
}
