package ru.zenrenix.tmtaxicaller.gui.misc;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Keeps only the digits of a card number and splits them into groups of four with '-', e.g.
 * "4111-1111-1111-1111". StringUtils.cleanCardNumber removes the separators again.
 */
public class CardNumberInputWatcher implements TextWatcher {

    private static final char SEPARATOR = '-';
    private static final int GROUP_LENGTH = 4;

    private boolean mFormatting;

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // The replace below calls this watcher again; that nested call has nothing to do.
        if (mFormatting) {
            return;
        }

        // Every non-digit, old separators included, is dropped and the groups are rebuilt. For
        // example, "41111" becomes "4111-1", and a typed "4111-" falls back to "4111".
        String digits = s.toString().replaceAll("\\D", "");
        StringBuilder formatted = new StringBuilder();
        for (int i = 0; i < digits.length(); i++) {
            // No separator goes before the first digit or after the last group.
            if (i > 0 && i % GROUP_LENGTH == 0) {
                formatted.append(SEPARATOR);
            }
            formatted.append(digits.charAt(i));
        }

        // Skips the replace when the text is already in this form.
        if (!formatted.toString().equals(s.toString())) {
            mFormatting = true;
            s.replace(0, s.length(), formatted);
            mFormatting = false;
        }
    }
}
