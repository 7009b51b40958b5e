/*
 * Switches the inherited osmdroid map view to 2GIS tiles by overriding the base fragment's
 * tile-source hook. Both constructors only forward to OsmMapFragment, so the flag handling and the
 * moment setTileSource is called stay in the base class.
 */
package ru.zenrenix.tmtaxicaller.map._2gis;

import org.osmdroid.tileprovider.MapTileProviderBasic;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.views.overlay.TilesOverlay;

import ru.zenrenix.tmtaxicaller.map.osm.OsmMapFragment;

public class Osm2GisMapFragment  extends OsmMapFragment {


    public Osm2GisMapFragment(boolean isOrderInfo) {
        super(isOrderInfo);
    }

    public Osm2GisMapFragment() {
        super();
    }


    /**
     * Установка источника тайлов карты
     */
    @Override
    protected  void setTileSource()
    {
            // Установка источника тайлов карты для 2Gis
            ITileSource tileSource2Gis = new Osm2GisTileSource("2GisMap", 0, 18, 768*mMetrics.densityDpi/480, ".png",
                    "http://tile1.maps.2gis.com/tiles?x=%s&y=%s&z=%s&v=1.1",
                    "http://tile2.maps.2gis.com/tiles?x=%s&y=%s&z=%s&v=1.1",
                    "http://tile3.maps.2gis.com/tiles?x=%s&y=%s&z=%s&v=1.1",
                    "http://tile4.maps.2gis.com/tiles?x=%s&y=%s&z=%s&v=1.1");

            // Tile size scales with screen density, and multiplying before dividing keeps integer
            // precision: 480 dpi gives 768 px, 320 dpi gives 512, and 160 dpi gives 256.
            mMapView.setTileSource(tileSource2Gis);


            MapTileProviderBasic tileProvider2Gis = new MapTileProviderBasic(getActivity());
            tileProvider2Gis.setTileSource(tileSource2Gis);
            TilesOverlay tilesOverlay2Gis = new TilesOverlay(tileProvider2Gis, getActivity());
            mMapView.setTileProvider(tileProvider2Gis);

    }


}
