/*
 * Follows the same flow as the standard Yandex fragment, but loads the pmap layer from the pvec
 * hosts under the name YandexPeopleMap. setTileSource creates the source and sets it on the map.
 * It then replaces the map's provider with one that reports finished tiles to the map and installs
 * an OsmYandexTilesOverlay with the same density-scaled tile size.
 */
package ru.zenrenix.tmtaxicaller.map.yandex;

import org.osmdroid.tileprovider.MapTileProviderBasic;
import org.osmdroid.tileprovider.tilesource.ITileSource;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.map.osm.OsmMapFragment;

public class OsmYandexPeopleMapFragment extends OsmMapFragment {


    public OsmYandexPeopleMapFragment(boolean isOrderInfo) {
        super(isOrderInfo);
    }

    public OsmYandexPeopleMapFragment()
    {
        super();
    }




    /**
     * Установка источника тайлов карты
     */
    @Override
    protected  void setTileSource(){
            // The scale integer from resources is inserted into each of the four URLs; unlike the
            // standard map templates, these carry no version parameter.
            String scale = String.valueOf(getResources().getInteger(R.integer.yandex_tile_scale));
            // Установка источника тайлов карты для Yandex
            ITileSource tileSourceYandex = new OsmYandexTileSource("YandexPeopleMap", 0, 18, 768*mMetrics.densityDpi/480, ".png",
                    "http://04.pvec.maps.yandex.net/tiles?l=pmap&x=%s&y=%s&z=%s&scale=" + scale + "&lang=ru-RU",
                    "http://03.pvec.maps.yandex.net/tiles?l=pmap&x=%s&y=%s&z=%s&scale=" + scale + "&lang=ru-RU",
                    "http://02.pvec.maps.yandex.net/tiles?l=pmap&x=%s&y=%s&z=%s&scale=" + scale + "&lang=ru-RU",
                    "http://01.pvec.maps.yandex.net/tiles?l=pmap&x=%s&y=%s&z=%s&scale=" + scale + "&lang=ru-RU");

            mMapView.setTileSource(tileSourceYandex);


            MapTileProviderBasic tileProviderYandex = new MapTileProviderBasic(getActivity());
            tileProviderYandex.setTileSource(tileSourceYandex);
            tileProviderYandex.setTileRequestCompleteHandler(mMapView.getTileRequestCompleteHandler());
            OsmYandexTilesOverlay tilesOverlayYandex = new OsmYandexTilesOverlay(tileProviderYandex, getActivity());
            // Must match the size given to the source, so at 160 dpi both are 768*160/480 = 256
            // px.
            tilesOverlayYandex.setTileSize(768*mMetrics.densityDpi/480);

            mMapView.setTileProvider(tileProviderYandex);
            mMapView.getOverlayManager().setTilesOverlay(tilesOverlayYandex);


    }




}
