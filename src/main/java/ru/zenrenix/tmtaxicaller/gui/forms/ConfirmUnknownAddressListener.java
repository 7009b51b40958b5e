/*
 * Callback interface with one method for confirming an unknown address.
 */
package ru.zenrenix.tmtaxicaller.gui.forms;

public interface ConfirmUnknownAddressListener {
    void confirmUnknownAddress();
}
