/*
 * Shows the about screen: a fixed layout under the about title, with the activity marked as
 * supporting.
 */
package ru.zenrenix.tmtaxicaller.gui.forms;

import android.os.Bundle;

import ru.zenrenix.tmtaxicaller.R;

public class AboutActivity extends TaxiCallerActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If the base onCreate has already begun finishing the activity, the layout is not
        // inflated.
        if (isFinishing()) return;

        setContentView(R.layout.activity_about);
    }

    @Override public boolean isSupportingActivity() {
        return true;
    }

    @Override protected int getTitleId() {
        return R.string.title_activity_about;
    }
}
