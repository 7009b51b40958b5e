/*
 * Represents the order's crew requirements (the chosen crew group, the checked services, and
 * whether bonuses or cashless payment are used) as one entry of the order. On construction it
 * loads the crew groups and the full requirement list from the shared CrewCache and selects the
 * first group, if there is one. updateActiveRequirements collects the ids of checked requirements
 * from the current group, or from the full list when no group is selected. toString turns the
 * group name, those ids and the bonus and cashless flags into a multi-line summary. Visibility
 * rules differ for card, group and other modes, and only card mode opens the editor dialog on
 * click.
 */
package ru.zenrenix.tmtaxicaller.domain;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.gui.forms.CrewInfoEditor;
import ru.zenrenix.tmtaxicaller.gui.forms.TaxiCallerActivity;
import ru.zenrenix.tmtaxicaller.utils.StringUtils;
import ru.zenrenix.tmtaxicaller.wrap.CrewCache;
import ru.zenrenix.tmtaxicaller.wrap.YandexMetricaWrapper;

public class OrderedCrewInfo extends OrderPart {
    private List<CrewCache.CrewGroup> mCrewGroups;
    private List<CrewCache.Requirement> mAllRequirements;
    /**
     * Ids shown in the summary; they are replaced as a whole by setActiveRequirementsIds or
     * updateActiveRequirements and never edited in place here.
     */
    private List<Integer> mActiveRequirementIds = new ArrayList<>();
    private boolean mGroupsAdded = false;
    private boolean mServicesAdded = false;
    private int mServicesCount = 0;
    /**
     * Position of the current group in mCrewGroups, or -1 when there is none; kept alongside
     * mCurrentGroupId, which holds that group's id.
     */
    private int mCurrentGroupIndex = -1;
    private Integer mCurrentGroupId = null;
    private boolean mUseBonus = false;
    private boolean mHasBonus = false;
    /**
     * Copied from the order in setup and later overwritten by setUseBonus and setUseCashless; in
     * group mode each flag adds a summary line and can make the entry visible on its own.
     */
    private boolean showUseBonuses;
    private boolean showUseCashless;

    @SuppressLint("UseSparseArrays")
    public OrderedCrewInfo(Context context, Order order) {
        super(context, order);
        setup();
    }

    public String getTitle() {
        return mContext.getString(hasValue() ? R.string.crewInfoTitle : R.string.emptyCrewInfoTitle);
    }

    public boolean hasSummary() {
        return true;
    }

    public Integer getCurrentCrewGroupId() {
        return mCurrentGroupId;
    }

    public void setActiveRequirementsIds(List<Integer> ids) {
        mActiveRequirementIds = ids;
    }

    public List<Integer> getActiveRequirementIds() {
        return mActiveRequirementIds;
    }

    /**
     * Reads each requirement's checked flag at call time, so it must run after those flags change
     * for the summary to match them.
     */
    public void updateActiveRequirements() {
        List<Integer> result = new ArrayList<>();
        if (mCurrentGroupIndex != -1) {
            List<CrewCache.Requirement> requirements = mCrewGroups.get(mCurrentGroupIndex).getRequirements();
            for (CrewCache.Requirement requirement : requirements)
                if (requirement.isChecked())
                    result.add(requirement.getId());
        } else for (CrewCache.Requirement requirement : mAllRequirements)
            if (requirement.isChecked())
                result.add(requirement.getId());
        mActiveRequirementIds = result;
    }

    @Override
    public boolean isVisible() {
        boolean hasVisibility = false;
        switch (mMode) {
            case Card: {
                // Card mode needs either more than one group or some requirement, and it excludes
                // a single group with no requirements of its own. Example: one group with zero
                // requirements and a non-empty full list passes the first test through
                // hasRequirements but fails the second, so the entry is hidden.
                hasVisibility = mGroupsAdded && mServicesAdded && (
                        mCrewGroups.size() > 1 || hasRequirements()
                ) && (
                        mCrewGroups.size() != 1 || mCrewGroups.get(0).getRequirements().size() != 0 // (если осталась одна группа и у неё нет требваний, то это равносильно её отсутствию)
                );
                break;
            }
            case Group: {
                OrderState orderState = mOrder.getState();
                // calc_completed is treated here as finished, even though isInProcess still
                // reports it as in process.
                boolean isOrderInProcess = orderState.isInProcess() && !orderState.getCode().equals("calc_completed");
                // Group mode shows an in-process order's entry when it has group or requirement
                // content, or when bonus or cashless use is turned on.
                hasVisibility = (
                                (
                                        mGroupsAdded && mServicesAdded && isOrderInProcess && // (мы добавлены? мы в процессе? не в расчёте?)
                                                (
                                                        mCrewGroups.size() > 0 ||
                                                                hasRequirements()
                                                ) &&
                                                (
                                                        mCrewGroups.size() != 1 ||
                                                                mCrewGroups.get(0).getRequirements().size() != 0
                                                )
                                )
                        ) || (
                                showUseBonuses && isOrderInProcess
                        ) || (
                                showUseCashless && isOrderInProcess
                        );
                break;
            }
            default: {
                // Other modes need at least one group, and with exactly one group they need some
                // requirement; mMode is never Card in this branch, so the single group's own
                // requirements decide.
                hasVisibility = !(
                        !mGroupsAdded || !mServicesAdded || mCrewGroups.size() <= 0 || (
                                (mCrewGroups.size() <= 1) && (
                                        mMode == Mode.Card
                                                ? !hasRequirements()
                                                : !(mCrewGroups.get(0).getRequirements().size() > 0)
                                )
                        ));
            }
        }
        return hasVisibility;
    }

    private boolean hasRequirements() {
        // Returns true as soon as any group has requirements; otherwise falls back to whether the
        // full requirement list is non-empty.
        for (CrewCache.CrewGroup crewGroup : mCrewGroups)
            if (crewGroup.getRequirements().size() > 0)
                return true;
        return mAllRequirements.size() > 0;
    }

    private void setup() {
        mCrewGroups = CrewCache.instance(mContext).getCrewGroups();
        mAllRequirements = CrewCache.instance(mContext).getAllRequirements();
        // The first group becomes current by default; an empty group list leaves the index at -1
        // and the id null.
        mCurrentGroupIndex = mCrewGroups.size() > 0 ? 0 : -1;
        mCurrentGroupId = mCurrentGroupIndex != -1 ? mCrewGroups.get(mCurrentGroupIndex).getId() : null;
        mGroupsAdded = true;
        mServicesAdded = true;
        showUseBonuses = mOrder.useBonus();
        showUseCashless = mOrder.useCashless();
    }

    @Override
    public int getImageResource() {
        return R.drawable.ic_settings;
    }

    @Override
    public boolean hasValue() {
        return true;
    }

    @Override
    public String toString() {
        String currentGroup = null;
        // The group name is listed only when there are several groups to choose from.
        if (mCrewGroups.size() > 1) currentGroup = mCrewGroups.get(mCurrentGroupIndex).getName();
        StringUtils.Builder result = new StringUtils.Builder().addLineIfNotEmpty(currentGroup);
        if (mUseBonus && mHasBonus) {
            result.addLineIfNotEmpty(mContext.getString(R.string.useBonus));
        }
        for (Integer requirementId : mActiveRequirementIds) {
            // Each active id is looked up by name in the shared cache at the moment the summary is
            // built.
            result.addLineIfNotEmpty(CrewCache.instance(mContext).getRequirementName(requirementId));
        }
        if (mMode == Mode.Group) {
            if (showUseBonuses) {
                result.addLineIfNotEmpty(mContext.getString(R.string.useBonus));
            }
            if (showUseCashless) {
                result.addLineIfNotEmpty(mContext.getString(R.string.useCashless));
            }
        }
        return result.build();
    }

    public List<CrewCache.CrewGroup> getCrewGroups() {
        return mCrewGroups;
    }

    @Override
    protected void setupView(final View view) {
        super.setupView(view);
        setupEditorOpen(view);
    }

    private void setupEditorOpen(final View view) {
        if (mMode == Mode.Card) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    YandexMetricaWrapper.orderDetailsRequirementsChangedEvent();
                    ((TaxiCallerActivity) mContext).showDialog(new CrewInfoEditor(mOrder));
                }
            });
        }
    }

    /**
     * Scans every group and keeps the index of the last one whose id matches; if none matches, the
     * previous index stays while mCurrentGroupId still takes the new value.
     */
    public void setCurrentGroupId(int value) {
        int index = 0;
        for (CrewCache.CrewGroup crewGroup : mCrewGroups) {
            if (crewGroup.getId() == value)
                mCurrentGroupIndex = index;
            index++;
        }
        if (mCurrentGroupIndex == mCrewGroups.size()) mCurrentGroupIndex = -1;
        mCurrentGroupId = value;
    }

    public List<CrewCache.Requirement> getAllRequirements() {
        return mAllRequirements;
    }

    /**
     * Sets the flag read by group-mode visibility and the summary; mUseBonus is left unchanged.
     */
    public void setUseBonus(boolean showUseBonuses) {
        this.showUseBonuses = showUseBonuses;

    }

    public void setUseCashless(boolean showUseCashless) {
        this.showUseCashless = showUseCashless;
    }
}
