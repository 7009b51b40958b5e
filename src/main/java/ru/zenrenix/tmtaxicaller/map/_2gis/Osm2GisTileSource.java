package ru.zenrenix.tmtaxicaller.map._2gis;

import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;

/**
 * 2GIS map tiles. Each URL template has three %s placeholders, filled with x, y and zoom in that
 * order; every tile picks one of the templates at random.
 */
public class Osm2GisTileSource extends OnlineTileSourceBase {
    public Osm2GisTileSource(String name, int minZoom, int maxZoom, int tileSizePx, String ext, String... urls) {
        super(name, minZoom, maxZoom, tileSizePx, ext, urls);
    }

    @Override
    public String getTileURLString(MapTile tile) {
        return String.format(getBaseUrl(), tile.getX(), tile.getY(), tile.getZoomLevel());
    }
}
