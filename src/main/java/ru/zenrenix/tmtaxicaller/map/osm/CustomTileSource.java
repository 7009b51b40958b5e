package ru.zenrenix.tmtaxicaller.map.osm;

import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;

/**
 * Map tiles from the URL of the "custom_map_source" option. A URL with %s placeholders is filled
 * with x, y and zoom in that order, like the Yandex and 2GIS templates; any other URL is a base
 * URL followed by zoom/x/y and the extension, as OsmMapFragment.setTileSource uses the same option.
 */
public class CustomTileSource extends OnlineTileSourceBase {
    public CustomTileSource(String name, int minZoom, int maxZoom, int tileSizePx, String ext, String url) {
        // There is only one URL, so getBaseUrl always returns it.
        super(name, minZoom, maxZoom, tileSizePx, ext, new String[] {url});
    }

    @Override
    public String getTileURLString(MapTile tile) {
        String url = getBaseUrl();
        // A template is filled in x, y, zoom order, which differs from the zoom/x/y path order of
        // the plain base URL below.
        if (url.contains("%s")) {
            return String.format(url, tile.getX(), tile.getY(), tile.getZoomLevel());
        }
        // A plain base URL must end with "/" and the extension must carry its own dot, since
        // nothing is inserted between them.
        return url + tile.getZoomLevel() + "/" + tile.getX() + "/" + tile.getY() + imageFilenameEnding();
    }
}
