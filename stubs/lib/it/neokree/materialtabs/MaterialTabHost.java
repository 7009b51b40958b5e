// Stands in for it.neokree.materialtabs.MaterialTabHost (MaterialTabs library, not served): a row of
// equal-width text tabs, one of them selected.
package it.neokree.materialtabs;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the tabs in a horizontal row; selecting one tells the listeners of the old and new tabs.
 */
public class MaterialTabHost extends LinearLayout {
    private final List<MaterialTab> mTabs = new ArrayList<>();
    private int mSelected = -1;

    public MaterialTabHost(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public MaterialTab newTab() {
        return new MaterialTab(getContext(), this);
    }

    public void addTab(MaterialTab tab) {
        tab.setPosition(mTabs.size());
        mTabs.add(tab);
        addView(tab.getView(), new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
    }

    /**
     * Selects the tab at position. The selection is stored before any listener is told, so a
     * listener may call this again: selecting the selected tab only reports it as reselected.
     */
    public void setSelectedNavigationItem(int position) {
        MaterialTab tab = mTabs.get(position);
        if (position == mSelected) {
            if (tab.getTabListener() != null) {
                tab.getTabListener().onTabReselected(tab);
            }
            return;
        }
        MaterialTab oldTab = mSelected >= 0 ? mTabs.get(mSelected) : null;
        mSelected = position;
        if (oldTab != null) {
            oldTab.setSelected(false);
            if (oldTab.getTabListener() != null) {
                oldTab.getTabListener().onTabUnselected(oldTab);
            }
        }
        tab.setSelected(true);
        if (tab.getTabListener() != null) {
            tab.getTabListener().onTabSelected(tab);
        }
    }
}
