/*
 * Dialog for choosing the ordered crew group and switching that group's requirements on or off.
 * When built, it takes the group list from the order's crew info and saves copies of each group
 * for Cancel. It then shows the groups with no selector, as tabs, or as a spinner, depending on
 * how many there are. Picking a group rebuilds the requirement list. The switches write straight
 * into the requirement objects. OK stores the chosen group id, updates the active requirements and
 * notifies the order's listeners, while Cancel puts the saved copies back into the list.
 */
package ru.zenrenix.tmtaxicaller.gui.forms;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;

import it.neokree.materialtabs.MaterialTab;
import it.neokree.materialtabs.MaterialTabHost;
import it.neokree.materialtabs.MaterialTabListener;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.domain.Order;
import ru.zenrenix.tmtaxicaller.utils.ViewUtils;
import ru.zenrenix.tmtaxicaller.wrap.CrewCache;

public class CrewInfoEditor extends DialogFragment implements MaterialTabListener,
                                                              AdapterView.OnItemSelectedListener {

  public static final int TABS_HEIGHT_IN_DP = 48;

  private Order mOrder;
  /**
   * Stays 0, the first group, until a group matching the order's current group id is found.
   */
  private int mLastSelectedGroupIndex = 0;
  private ListView mRequirementsView;
  private List<CrewCache.CrewGroup> mCrewGroups;
  private List<CrewCache.CrewGroup> mCrewGroupsSnapshot;
  MaterialTabHost mTabHost;
  private Spinner mSpinner;
  private TextView mNoAvailableRequirementsTextView;
  private RequirementsAdapter mRequirementsAdapter;
  private View mView;

  public CrewInfoEditor(final Order order) {
    mOrder = order;
  }

  /** Used when the framework restores the dialog; it then edits the screen's current order. */
  public CrewInfoEditor() {
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    // When restored without an order, the dialog edits the host activity's current order.
    if (mOrder == null) {
      mOrder = ((TaxiCallerActivity) getActivity()).getCurrentOrder();
    }
    return new MaterialDialog.Builder(getActivity())
        .title(R.string.crewInfoTitle)
        .customView(getCustomView(), false)
        .positiveText(R.string.buttonOK)
        .negativeText(R.string.buttonCancel)
        .callback(new MaterialDialog.ButtonCallback() {
          @Override
          public void onPositive(MaterialDialog dialog) {
            saveData();
            ((TaxiCallerActivity)getActivity()).dismissDialog();
          }

          @Override
          public void onNegative(MaterialDialog dialog) {
            revertData();
            ((TaxiCallerActivity)getActivity()).dismissDialog();
          }
        })
        .build();
  }

  /**
   * Refills the same list object that the order's crew info returned, using the copies made in
   * addCrewGroups. This replaces groups whose requirement switches were toggled during editing.
   */
  private void revertData() {
    mCrewGroups.clear();
    mCrewGroups.addAll(mCrewGroupsSnapshot);
  }

  private void saveData() {
    // With an empty group list no group id is written, and only the active requirements are
    // recomputed.
    if (mCrewGroups.size() > 0) {
      mOrder.getOrderedCrewInfo().setCurrentGroupId(mCrewGroups.get(mLastSelectedGroupIndex).getId());
    }
    mOrder.getOrderedCrewInfo().updateActiveRequirements();
    NewOrderInfoActivity activity = (NewOrderInfoActivity)getActivity();
    activity.getOrderFragment().refreshView();
    // Refreshes the order card first, then notifies the order's listeners (for example the cost
    // estimate), then scrolls to the crew info card. The host must be a NewOrderInfoActivity.
    mOrder.notifyChange();
    activity.scrollTo(mOrder.getOrderedCrewInfo());
  }

  private View getCustomView() {
    if (mView == null) {
      mView = View.inflate(getActivity(), R.layout.dialog_crew_info, null);
      setupView();
    }

    return mView;
  }

  private void setupView() {
    addCrewGroups();
    addRequirements();
  }

  private void addCrewGroups() {
    mCrewGroups = mOrder.getOrderedCrewInfo().getCrewGroups();

    // делаем копию исходного списка, чтобы можно было потом отменить локальные изменения
    mCrewGroupsSnapshot = new ArrayList<>();
    // Copies are made with CrewGroup's copy constructor so that revertData has the pre-edit state.
    for (final CrewCache.CrewGroup crewGroup: mCrewGroups) {
      mCrewGroupsSnapshot.add(new CrewCache.CrewGroup(crewGroup));
    }

    mTabHost = (MaterialTabHost) mView.findViewById(R.id.tabHost);
    mSpinner = (Spinner) mView.findViewById(R.id.spinner);
    mNoAvailableRequirementsTextView = (TextView) mView.findViewById(R.id.noAvailableRequirementsTextView);

    // With 0 or 1 groups no selector is shown and index 0 is used; with 2 or 3 groups, tabs at a
    // fixed 48 dp height are shown; with 4 or more, a spinner is shown.
    switch (mCrewGroups.size()) {
      case 0:
      case 1:
        ViewUtils.setViewVisible(mTabHost, false);
        ViewUtils.setViewVisible(mSpinner, false);
        mLastSelectedGroupIndex = 0;
        break;
      case 2:
      case 3:
        ViewUtils.setViewVisible(mTabHost, TABS_HEIGHT_IN_DP);
        ViewUtils.setViewVisible(mSpinner, false);
        addCrewGroupsAsTabs();
        break;
      default:
        ViewUtils.setViewVisible(mTabHost, false);
        ViewUtils.setViewVisible(mSpinner, true);
        addCrewGroupsAsSpinner();
        break;
    }
  }

  /**
   * Builds a name array parallel to mCrewGroups, so a spinner position equals a list index. If the
   * order's group id matches no group, the index stays at its previous value (0 initially). If
   * several groups match, the last one wins.
   */
  private void addCrewGroupsAsSpinner() {
    int currentGroupId = mOrder.getOrderedCrewInfo().getCurrentCrewGroupId();

    String[] crewGroupNames = new String[mCrewGroups.size()];

    int i = 0;
    for (CrewCache.CrewGroup crewGroup: mCrewGroups) {
      crewGroupNames[i] = crewGroup.getName();

      if (crewGroup.getId() == currentGroupId) {
        mLastSelectedGroupIndex = i;
      }

      i++;
    }

    // The selection is set before the listener is attached.
    ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(getActivity(),
        R.layout.list_item_simple, crewGroupNames);
    dataAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
    mSpinner.setAdapter(dataAdapter);
    mSpinner.setSelection(mLastSelectedGroupIndex);
    mSpinner.setOnItemSelectedListener(this);
  }

  private void addCrewGroupsAsTabs() {
    int currentGroupId = mOrder.getOrderedCrewInfo().getCurrentCrewGroupId();

    int i = 0;
    for (CrewCache.CrewGroup crewGroup: mCrewGroups) {
      mTabHost.addTab(mTabHost.newTab().setText(crewGroup.getName()).setTabListener(this));

      if (crewGroup.getId() == currentGroupId) {
        mLastSelectedGroupIndex = i;
      }

      i++;
    }

    mTabHost.setSelectedNavigationItem(mLastSelectedGroupIndex);
  }

  private void addRequirements() {
    mRequirementsView = (ListView)mView.findViewById(R.id.crewProperties);

    refreshRequirements();
  }

  @Override
  public void onTabSelected(MaterialTab materialTab) {
    // Selecting the tab that is already current does nothing. Otherwise the index is only
    // remembered, and OK writes it to the order.
    if (materialTab.getPosition() != mLastSelectedGroupIndex) {
      mLastSelectedGroupIndex = materialTab.getPosition();
      mTabHost.setSelectedNavigationItem(materialTab.getPosition());
      refreshRequirements();
    }
  }

  @Override
  public void onTabReselected(MaterialTab materialTab) {
    // nothing
  }

  @Override
  public void onTabUnselected(MaterialTab materialTab) {
    // nothing
  }

  @Override
  public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
    // Like tabs, the spinner only remembers the group; OK writes it to the order.
    mLastSelectedGroupIndex = position;
    refreshRequirements();
  }

  @Override
  public void onNothingSelected(AdapterView<?> parent) {
    // nothing
  }

  /**
   * Shows the selected group's requirements, or, when there are no groups, every requirement of
   * the crew info.
   */
  private void refreshRequirements() {
    if (mCrewGroups.size() > 0) {
      mRequirementsAdapter = new RequirementsAdapter(getActivity(),
          mCrewGroups.get(mLastSelectedGroupIndex).getRequirements());
    } else {
      mRequirementsAdapter = new RequirementsAdapter(getActivity(), mOrder.getOrderedCrewInfo().getAllRequirements());
      mNoAvailableRequirementsTextView.setVisibility(View.GONE);
    }

    mRequirementsView.setAdapter(mRequirementsAdapter);

    // An empty list normally shows the "no available requirements" text. It is hidden when there
    // is at most one group and CrewCache reports a bonus.
    if (mRequirementsAdapter.getCount() == 0) {
      if (mCrewGroups.size() <= 1 && CrewCache.instance(getActivity()).hasBonus()) {
        // здесь уже стоит себе бонус
        mNoAvailableRequirementsTextView.setVisibility(View.GONE);
      } else {
        mNoAvailableRequirementsTextView.setVisibility(View.VISIBLE);
      }
    } else {
      mNoAvailableRequirementsTextView.setVisibility(View.GONE);
    }
  }

  /**
   * Lists requirements as switches. The resource id 0 passed to the superclass is never used for
   * inflation, because getView builds each row itself.
   */
  private class RequirementsAdapter extends ArrayAdapter<CrewCache.Requirement> {

    public RequirementsAdapter(Context context, final List<CrewCache.Requirement> requirements) {
      super(context, 0, requirements);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      final CrewCache.Requirement requirement = getItem(position);

      // A new SwitchCompat is created for every row instead of reusing convertView, so no listener
      // from an earlier row carries over.
      convertView = new SwitchCompat(getActivity());

      // Converts the pixel dimension back to a number and applies it as sp. For example, 28 px at
      // density 2.0 gives 14 sp; the int cast truncates, so 21 px gives 10.
      int textSize = (int)(getResources().getDimension(R.dimen.card_chip_title_text_size)
                                / getResources().getDisplayMetrics().density);

      int verticalPadding = getResources().getDimensionPixelSize(R.dimen.card_vertical_half_padding);
      ((SwitchCompat)convertView).setText(requirement.getName());
      ((SwitchCompat)convertView).setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
      ((SwitchCompat)convertView).setPadding(0, verticalPadding, 0, verticalPadding);

      ((SwitchCompat)convertView).setTag(requirement.getId());
      ((SwitchCompat)convertView).setChecked(requirement.isChecked());
      ((SwitchCompat)convertView).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
          // The toggle changes the requirement immediately, before OK is pressed; only revertData
          // undoes it.
          requirement.setIsChecked(isChecked);
        }
      });

      return convertView;
    }
  }
}
