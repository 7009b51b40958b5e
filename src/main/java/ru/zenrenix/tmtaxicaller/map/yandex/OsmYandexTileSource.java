package ru.zenrenix.tmtaxicaller.map.yandex;

import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;

/**
 * Yandex map tiles. Each URL template has three %s placeholders, filled with x, y and zoom in that
 * order; every tile picks one of the templates at random.
 */
public class OsmYandexTileSource extends OnlineTileSourceBase {
    public OsmYandexTileSource(String name, int minZoom, int maxZoom, int tileSizePx, String ext, String... urls) {
        super(name, minZoom, maxZoom, tileSizePx, ext, urls);
    }

    @Override
    public String getTileURLString(MapTile tile) {
        // Placeholders are filled by position, so each template needs exactly three %s in x, y,
        // zoom order. A template with more than three throws when a tile is requested.
        return String.format(getBaseUrl(), tile.getX(), tile.getY(), tile.getZoomLevel());
    }
}
