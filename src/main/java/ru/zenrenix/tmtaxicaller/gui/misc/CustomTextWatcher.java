/*
 * Implements the two TextWatcher callbacks that fire during an edit as no-ops, leaving
 * afterTextChanged as the only one a subclass must write.
 */
package ru.zenrenix.tmtaxicaller.gui.misc;

import android.text.TextWatcher;

/**
 * TextWatcher for subclasses that only need afterTextChanged.
 */
public abstract class CustomTextWatcher implements TextWatcher {

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }
}
