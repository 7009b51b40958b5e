package ru.zenrenix.tmtaxicaller.gui.misc;

/**
 * Host callbacks shared by the payment fragments.
 */
public interface CommonFragmentListener {
    /**
     * A fragment asks its host to show this as the title.
     */
    void onSetTitle(String title);
}
