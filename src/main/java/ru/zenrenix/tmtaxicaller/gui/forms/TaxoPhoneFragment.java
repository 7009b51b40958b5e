package ru.zenrenix.tmtaxicaller.gui.forms;

import android.app.Fragment;

/**
 * Common base of the app's payment fragments.
 */
public class TaxoPhoneFragment extends Fragment {
}
