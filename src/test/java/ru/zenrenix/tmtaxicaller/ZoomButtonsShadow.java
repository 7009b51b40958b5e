package ru.zenrenix.tmtaxicaller;

import android.widget.ZoomButtonsController;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowZoomButtonsController;

/**
 * Host fix: Robolectric's own shadow skips ZoomButtonsController's constructor, so the zoom
 * buttons that osmdroid's MapView enables on every zoom change are null. Here they are left alone.
 */
@Implements(ZoomButtonsController.class)
public class ZoomButtonsShadow extends ShadowZoomButtonsController
{
    /**
     * These three are no-ops, because with the parent shadow the controller's buttons are null and
     * the real methods would dereference them.
     */
    @Implementation
    protected void setZoomInEnabled(boolean enabled) { }

    @Implementation
    protected void setZoomOutEnabled(boolean enabled) { }

    @Implementation
    protected void setVisible(boolean visible) { }
}
