/*
 * Replaces the map's tiles with a user-configured URL source when Customization selects the Custom
 * map type. If the type differs or the URL is empty, setTileSource does nothing and the map keeps
 * whatever source it already has.
 */
package ru.zenrenix.tmtaxicaller.map.osm;

import org.osmdroid.tileprovider.MapTileProviderBasic;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.views.overlay.TilesOverlay;

import ru.zenrenix.tmtaxicaller.wrap.Customization;

public class CustomSourcedOsmMapFragment extends OsmMapFragment {

    public CustomSourcedOsmMapFragment()
    {
        super();
    }

    public CustomSourcedOsmMapFragment(boolean isOrderInfo) {
        super(isOrderInfo);
    }


    /**
     * Установка источника тайлов карты
     */
    @Override
    protected  void setTileSource(){
        // Установка пользовательского источника тайлов карты
        String url = Customization.getCustomMapSource();
        if (Customization.getMapType() == Customization.MapType.Custom && url.length() > 0) {
            // Uses the same density-scaled tile size as the other sources, so 240 dpi gives
            // 768*240/480 = 384 px; the single URL string is the only template.
            final ITileSource customTileSource = new CustomTileSource(
                    "Custom", 0, 18, 768*mMetrics.densityDpi/480, ".png",
                    url);

            mMapView.setTileSource(customTileSource);


            MapTileProviderBasic tileProviderCustom = new MapTileProviderBasic(getActivity());
            tileProviderCustom.setTileSource(customTileSource);
            TilesOverlay tilesOverlayCustom = new TilesOverlay(tileProviderCustom, getActivity());
            mMapView.setTileProvider(tileProviderCustom);
        }
    }


}
