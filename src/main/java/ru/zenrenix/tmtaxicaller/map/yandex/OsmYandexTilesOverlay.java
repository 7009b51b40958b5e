package ru.zenrenix.tmtaxicaller.map.yandex;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;

import org.osmdroid.tileprovider.MapTileProviderBase;
import org.osmdroid.util.TileSystem;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.TilesOverlay;

/**
 * Tiles overlay that draws tiles at a set size in pixels instead of the global TileSystem size.
 * The size should match the tile source's, or the tiles will not line up with the map.
 */
public class OsmYandexTilesOverlay extends TilesOverlay {
    /**
     * These three objects are reused on every draw so the draw pass allocates nothing.
     */
    private final Point mTopLeft = new Point();
    private final Point mBottomRight = new Point();
    private final Rect mViewPort = new Rect();
    private int mTileSize = TileSystem.getTileSize();

    public OsmYandexTilesOverlay(MapTileProviderBase tileProvider, Context context) {
        super(tileProvider, context);
    }

    /**
     * This takes effect on the next draw. It should equal the tileSizePx of the source behind the
     * provider.
     */
    public void setTileSize(int px) {
        mTileSize = px;
    }

    @Override
    protected void draw(Canvas canvas, MapView mapView, boolean shadow) {
        // Tiles have no shadow, so only the regular pass draws.
        if (shadow) {
            return;
        }
        Projection projection = mapView.getProjection();
        Rect screen = projection.getScreenRect();
        projection.toMercatorPixels(screen.left, screen.top, mTopLeft);
        projection.toMercatorPixels(screen.right, screen.bottom, mBottomRight);
        // drawTiles takes the viewport in world Mercator pixels, so both screen corners are
        // converted first.
        mViewPort.set(mTopLeft.x, mTopLeft.y, mBottomRight.x, mBottomRight.y);
        drawTiles(canvas, projection, projection.getZoomLevel(), mTileSize, mViewPort);
    }
}
