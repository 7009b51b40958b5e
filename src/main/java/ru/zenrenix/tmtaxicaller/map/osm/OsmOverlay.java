/*
 * Shows markers through osmdroid's icon overlay without consuming taps, and notifies an optional
 * listener of each map touch.
 */
package ru.zenrenix.tmtaxicaller.map.osm;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.MotionEvent;

import java.util.List;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.OverlayItem;

public class OsmOverlay extends ItemizedIconOverlay<OverlayItem> {
	
	public interface OsmMapListener
	{
		void onOverlayTouchEvent();
	}
	
	private OsmMapListener mMapListener;
	
	public OsmOverlay(List<OverlayItem> pList,
			Drawable pDefaultMarker, Context pContext, OsmMapListener mapListener) {
		// Both item callbacks return false, so marker taps and long presses are never consumed
		// here.
		super(pList, pDefaultMarker, new ItemizedIconOverlay.OnItemGestureListener<OverlayItem>() {
	            @Override
	            public boolean onItemSingleTapUp(final int index, final OverlayItem item) {
	                return false;
	            }
	            @Override
	            public boolean onItemLongPress(final int index, final OverlayItem item) {
	                return false;
	            }
	        }, pContext);
		
		mMapListener = mapListener;
		
	}
	
	/**
	 * Returning false lets single taps reach other overlays and the map.
	 */
	@Override
	public boolean onSingleTapConfirmed(MotionEvent event, MapView mapView) {
		return false;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event, MapView mapView) {
		if(mMapListener != null)
		{
			// Posting runs the callback after the current touch dispatch returns, so the listener
			// never runs inside it; the event itself still goes to the base overlay.
			new Handler().post(new Runnable() {
				
				@Override
				public void run() {
					mMapListener.onOverlayTouchEvent();
					
				}
			});
			
		}
		return super.onTouchEvent(event, mapView);
	}
	


}
