/*
 * Contract for an order validation: whether it passes, whether it applies, and whether a failure
 * blocks the order.
 */
package ru.zenrenix.tmtaxicaller.gui.misc;

public interface OrderCheck {
    boolean check();
    boolean isActive();
    boolean isStrict();
}
