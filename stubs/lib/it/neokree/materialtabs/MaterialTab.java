// Stands in for it.neokree.materialtabs.MaterialTab (MaterialTabs library, not served): one text
// tab of a MaterialTabHost, made by MaterialTabHost.newTab().
package it.neokree.materialtabs;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

/**
 * A text tab; a tap on it selects it in its host.
 */
public class MaterialTab {
    private final TextView mView;
    private MaterialTabListener mListener;
    private int mPosition;

    MaterialTab(Context context, final MaterialTabHost host) {
        mView = new TextView(context);
        mView.setGravity(Gravity.CENTER);
        mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                host.setSelectedNavigationItem(mPosition);
            }
        });
        setSelected(false);
    }

    public MaterialTab setText(CharSequence text) {
        mView.setText(text);
        return this;
    }

    public MaterialTab setTabListener(MaterialTabListener listener) {
        mListener = listener;
        return this;
    }

    public int getPosition() {
        return mPosition;
    }

    void setPosition(int position) {
        mPosition = position;
    }

    View getView() {
        return mView;
    }

    MaterialTabListener getTabListener() {
        return mListener;
    }

    /**
     * Shows the selected tab fully opaque and the others dimmed.
     */
    void setSelected(boolean selected) {
        mView.setSelected(selected);
        mView.setAlpha(selected ? 1f : 0.6f);
    }
}
