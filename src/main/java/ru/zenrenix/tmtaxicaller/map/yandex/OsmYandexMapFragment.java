/*
 * Points the inherited osmdroid map view at standard Yandex map tiles. setTileSource builds the
 * source and gives it to the map. It then replaces the map's provider with one wired to the map's
 * tile-complete handler and swaps in an OsmYandexTilesOverlay, so source, provider and overlay
 * share one tile size.
 */
package ru.zenrenix.tmtaxicaller.map.yandex;

import org.osmdroid.tileprovider.MapTileProviderBasic;
import org.osmdroid.tileprovider.tilesource.ITileSource;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.map.osm.OsmMapFragment;

public class OsmYandexMapFragment extends OsmMapFragment {




    public OsmYandexMapFragment(boolean isOrderInfo) {
        super(isOrderInfo);
    }

    public OsmYandexMapFragment() {
        super();
    }



    /**
     * Установка источника тайлов карты
     */
    @Override
    protected  void setTileSource(){

            // The resource integer is appended as the scale parameter of all four host URL
            // templates.
            String scale = String.valueOf(getResources().getInteger(R.integer.yandex_tile_scale));
            // Установка источника тайлов карты для Yandex
            ITileSource tileSourceYandex = new OsmYandexTileSource("YandexMap", 0, 18, 768*mMetrics.densityDpi/480, ".png",
                    "http://vec04.maps.yandex.net/tiles?l=map&v=4.34.0&x=%s&y=%s&z=%s&scale=" + scale + "&lang=ru-RU",
                    "http://vec03.maps.yandex.net/tiles?l=map&v=4.34.0&x=%s&y=%s&z=%s&scale=" + scale + "&lang=ru-RU",
                    "http://vec02.maps.yandex.net/tiles?l=map&v=4.34.0&x=%s&y=%s&z=%s&scale=" + scale + "&lang=ru-RU",
                    "http://vec01.maps.yandex.net/tiles?l=map&v=4.34.0&x=%s&y=%s&z=%s&scale=" + scale + "&lang=ru-RU");


            mMapView.setTileSource(tileSourceYandex);


            MapTileProviderBasic tileProviderYandex = new MapTileProviderBasic(getActivity());
            tileProviderYandex.setTileSource(tileSourceYandex);
            // This handler lets the map view learn when downloaded tiles arrive, so it redraws
            // them.
            tileProviderYandex.setTileRequestCompleteHandler(mMapView.getTileRequestCompleteHandler());
            OsmYandexTilesOverlay tilesOverlayYandex = new OsmYandexTilesOverlay(tileProviderYandex, getActivity());
            // Matches the source's tile size, so 320 dpi gives 768*320/480 = 512 px.
            tilesOverlayYandex.setTileSize(768*mMetrics.densityDpi/480);
            mMapView.setTileProvider(tileProviderYandex);
            mMapView.getOverlayManager().setTilesOverlay(tilesOverlayYandex);


    }



}
