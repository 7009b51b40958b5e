/*
 * Pager adapter with a map tab and a crew list tab, or only the list when the customization
 * disables the map. It keeps references to the fragments as they are instantiated. The first
 * finishUpdate triggers updateCrews, which pushes the pickup point and crew data into them once
 * they are attached, retrying until then.
 */
package ru.zenrenix.tmtaxicaller.gui.misc;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.os.Handler;
import android.support.v13.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.gui.forms.CrewsListFragment;
import ru.zenrenix.tmtaxicaller.gui.forms.TaxiCallerActivity;
import ru.zenrenix.tmtaxicaller.map.MapFragment;
import ru.zenrenix.tmtaxicaller.utils.GeoUtils;
import ru.zenrenix.tmtaxicaller.wrap.Customization;

public class SelectCrewFragmentPagerAdapter extends FragmentPagerAdapter {
    /**
     * Set from the map customization at construction: 2 with a map, 1 without.
     */
    private int PAGE_COUNT = 2;
    private int tabTitles[] = new int[] { R.string.map_tab,  R.string.list_tab };
    private Context mContext;
    private MapFragment mMapFragment;
    private CrewsListFragment mCrewsListFragment;
    /**
     * Makes finishUpdate trigger updateCrews once only, on the first pager update.
     */
    private boolean mIsFirstCall = true;
    /**
     * Pickup point handed to the map in updateCrews; it must be set before that call to appear.
     */
    private GeoUtils.CommonGeoPoint mFromMarkerGeoPoint;
    private MapFragment.GettingLocationListener mLocationListener;

    public SelectCrewFragmentPagerAdapter(FragmentManager fm, Context context, MapFragment.GettingLocationListener locationListener) {
        super(fm);
        mContext = context;
        mLocationListener = locationListener;
        mIsFirstCall = true;
        PAGE_COUNT = Customization.isMapEnabled()?2:1;
    }

    public void setFromMarkerGeoPoint(GeoUtils.CommonGeoPoint fromMarkerGeoPoint){
        mFromMarkerGeoPoint = fromMarkerGeoPoint;
    }

    @Override
    public int getCount() {
        return PAGE_COUNT;
    }


    @Override
    public Fragment getItem(int position) {
        Fragment fragment = null;
        // Positions other than 0 and 1 return null. The map listener is set only if the factory
        // returned a fragment.
        if (position == 0) {
            if (Customization.isMapEnabled()) {
                MapFragment mapFragment = TaxiCallerActivity.createMapFragment();
                fragment = mapFragment;
                if (fragment != null){
                    mapFragment.setLocationListener(mLocationListener);
                }
            } else {
                fragment = new CrewsListFragment();
            }
        }
        else if (position == 1) {
            fragment = new CrewsListFragment();
        }
        return fragment;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // With one page (no map) the only page is the list.
        return mContext.getString(tabTitles[PAGE_COUNT == 1 ? 1 : position]);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The super call may return a fragment the FragmentManager already holds without calling
        // getItem, so references are captured here.
        Fragment frag = (Fragment)super.instantiateItem(container, position);

        // save the appropriate reference depending on position
        switch (position) {
            case 0:
                if (Customization.isMapEnabled()){
                    mMapFragment = (MapFragment)frag;
                } else {
                    mCrewsListFragment = (CrewsListFragment) frag;
                }
                break;
            case 1:
                mCrewsListFragment = (CrewsListFragment)frag;
                break;
        }

        return frag;
    }


    public MapFragment getMapFragment() {
        return mMapFragment;
    }

    public CrewsListFragment getCrewsListFragment() {
        return mCrewsListFragment;
    }

    @Override
    public void finishUpdate(ViewGroup viewGroup) {
        super.finishUpdate(viewGroup);
        // The flag is cleared after the call, so later pager updates do not repeat it.
        if (mIsFirstCall){
            updateCrews();
            mIsFirstCall = false;
        }
    }
    public void updateCrews(final boolean adjustView){
        // Until the needed fragments are attached, the update re-posts itself every 100 ms with
        // the same adjustView, with no retry limit.
        if (checkIfFragmentsAdded()){
            if (Customization.isMapEnabled()) {
                getMapFragment().setFromMark(mFromMarkerGeoPoint);
                getMapFragment().setAutoLocationPosition(mFromMarkerGeoPoint);
                getMapFragment().updateCrewMarkers(adjustView);
            }
            getCrewsListFragment().updateCrews();
        } else {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateCrews(adjustView);
                }
            }, 100);
        }
    }

    public boolean checkIfFragmentsAdded(){  //if map enabled: CrewsListFragment and mapFragment must be added
        //if map not enabled: CrewsListFragment must be added
        boolean result = true;
        if (Customization.isMapEnabled()){
            result = mMapFragment != null && mCrewsListFragment != null && mMapFragment.isAdded() && mCrewsListFragment.isAdded();
        } else {
            result = mCrewsListFragment != null && mCrewsListFragment.isAdded();
        }
        return result;
    }

    public void updateCrews(){
        updateCrews(false);
    }

    public void startLocationProgress(){
        // No-op until the map fragment has been instantiated, which is always the case when the
        // map is disabled.
        if (mMapFragment!=null){
            mMapFragment.showFindMeProgress();
        }
    }

    public void setLocation(GeoUtils.CommonGeoPoint location){
        if (mMapFragment != null){
            mMapFragment.setAutoLocationPosition(location);
            mMapFragment.processFindMeResponse();
        }
    }
}
