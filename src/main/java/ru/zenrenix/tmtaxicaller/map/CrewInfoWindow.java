/*
 * Shows a crew's info bubble on an osmdroid map and treats a tap released anywhere on the bubble
 * as picking the crew. Half a second after the bubble opens, it scrolls the map so that a bubble
 * edge lying outside the map comes into view. smoothScrollBy shifts the map center by a pixel
 * offset and animates to the new center.
 */
package ru.zenrenix.tmtaxicaller.map;

import android.graphics.Point;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.infowindow.MarkerInfoWindow;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.domain.CrewInfo;

/**
 * Класс адаптирует map-bubble таким образом, чтобы при его появлении он автоматически был в зоне
 * захвата экземпляром MapView
 */
public class CrewInfoWindow extends MarkerInfoWindow {

    /**
     * Scratch point shared by every call of smoothScrollBy, which overwrites it, so two calls must
     * not run at the same time.
     */
    private static final Point TEMP_POINT = new Point();

    private MapView mMapView;
    ImageView mPickCrewButton;

    public CrewInfoWindow(MapView mapView, CrewInfo crewInfo, final View.OnClickListener pickCrewButtonListener) {
        super(R.layout.crew_bubble_layout, mapView);

        mMapView = mapView;

        // Ускоряем переход к информации об экипаже
        mPickCrewButton = (ImageView) mView.findViewById(R.id.bubble_moreinfo);
        // The listener is set on the whole bubble view, not only on the moreinfo button.
        mView.setOnClickListener(pickCrewButtonListener);

        // Returning true consumes every touch event, and the pick listener fires on ACTION_UP, so
        // a tap released anywhere on the bubble picks the crew.
        mView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP)
                    pickCrewButtonListener.onClick(v);
                return true;
            }
        });
    }

    @Override
    public void onOpen(Object item) {
        super.onOpen(item);

        // The moreinfo icon is made visible again each time the bubble opens.
        mView.findViewById(R.id.bubble_moreinfo).setVisibility(View.VISIBLE);

        // Сдвигаем карту, если окно залезает за границы карты
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // getLocationOnScreen fills each array with the screen x and y of that view's
                // top-left corner.
                int[] bubble = {0, 0};
                int[] map = {0, 0};
                mView.getLocationOnScreen(bubble);
                mMapView.getLocationOnScreen(map);
                int bubble_right = bubble[0] + mView.getWidth();
                // Bubble top relative to map top; a negative value means the bubble sticks out
                // above the map.
                int offset_top = bubble[1] - map[1];
                // This is the bubble's screen x, so a negative value means it starts left of the
                // screen edge.
                int offset_left = bubble[0];
                // The room left on the right: map width minus the
                // bubble's right edge; negative means it sticks out on the right.
                int offset_right = mMapView.getWidth() - bubble_right;

                // Top overflow is fixed together with left or right overflow in one diagonal
                // scroll, and left overflow takes priority over right. For example, top -40 and
                // left -20 call smoothScrollBy(-20, -40), which moves the center up and left so
                // the content shifts down and right.
                if (offset_top < 0 && offset_left < 0)
                    smoothScrollBy(mMapView, offset_left, offset_top);
                else if (offset_top < 0 && offset_right < 0)
                    smoothScrollBy(mMapView, -offset_right, offset_top);
                else if (offset_left < 0)
                    smoothScrollBy(mMapView, offset_left, 0);
                else if (offset_top < 0)
                    smoothScrollBy(mMapView, 0, offset_top);
                else if (offset_right < 0)
                    smoothScrollBy(mMapView,  -offset_right, 0);

            }
        }, 500);
    }

    // Сдвигает карту в направлении (dx, dy)
    public static void smoothScrollBy(MapView view, int dx, int dy) {
        // The map center is converted to pixels, moved by (dx, dy), and turned back into a geo
        // point to animate to. A positive dx moves the view right and a positive dy moves it down.
        Projection proj = view.getProjection();
        proj.toPixels(view.getMapCenter(), TEMP_POINT);
        TEMP_POINT.offset(dx, dy);
        IGeoPoint point = proj.fromPixels(TEMP_POINT.x, TEMP_POINT.y);
        view.getController().animateTo(point);
    }
}
