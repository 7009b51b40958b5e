package ru.zenrenix.tmtaxicaller.map._2gis;

import ru.zenrenix.tmtaxicaller.map.yandex.OsmYandexTileSource;

/**
 * 2GIS map tiles. Their URL templates take x, y and zoom in three %s placeholders, as the Yandex
 * ones do, so the Yandex source fills them.
 */
public class Osm2GisTileSource extends OsmYandexTileSource {
    /**
     * The 2GIS source adds nothing of its own; every argument goes to the Yandex source unchanged.
     */
    public Osm2GisTileSource(String name, int minZoom, int maxZoom, int tileSizePx, String ext, String... urls) {
        super(name, minZoom, maxZoom, tileSizePx, ext, urls);
    }
}
