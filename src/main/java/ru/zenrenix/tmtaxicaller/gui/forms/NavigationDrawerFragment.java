/*
 * Side drawer menu built from a CommonMenuHandler. setUp binds it to the DrawerLayout and handler,
 * and onCreateView inflates the view. setupMenu needs both, runs once, and builds the rows when
 * the second of the two arrives. Each row is kept by item title, so updateMenu can later show or
 * hide it; this runs on resume and on each drawer open, and the balance item is refreshed through
 * a callback. Tapping a row or the profile header closes the drawer and hands the item to the
 * handler.
 */
package ru.zenrenix.tmtaxicaller.gui.forms;

import android.app.Fragment;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.gui.misc.CommonMenuHandler;
import ru.zenrenix.tmtaxicaller.gui.misc.CommonMenuHandler.CommonMenuItem;
import ru.zenrenix.tmtaxicaller.utils.StringUtils;
import ru.zenrenix.tmtaxicaller.utils.ViewUtils;
import ru.zenrenix.tmtaxicaller.wrap.SettingsProvider;

public class NavigationDrawerFragment extends Fragment {

    private ActionBarDrawerToggle mDrawerToggle;
    private DrawerLayout mDrawerLayout;
    private View mFragmentContainerView;
    private CommonMenuHandler mMenuHandler;
    private DrawerListener mListener;
    private View mView;
    /**
     * Guards setupMenu, which is called from both onCreateView and setUp, so the rows are added
     * only once.
     */
    private boolean mSetuped = false;

    /**
     * Row views keyed by the item's title value; an item whose title repeats replaces the earlier
     * entry, so only the last such row is updated.
     */
    SparseArray<View> mMenuViews;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without this, onCreateOptionsMenu and onOptionsItemSelected are not called, and the
        // toggle never sees home-button taps.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // mView must exist before setupMenu, which finds the menu containers inside it.
        mView = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);

        setupMenu();
        return mView;
    }


    /**
     * Reads false until setUp has supplied the drawer layout.
     */
    public boolean isDrawerOpen() {
        return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
    }

    /**
     * Actual setup of a fragment
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout, CommonMenuHandler menuHandler) {
        mMenuHandler = menuHandler;
        // Needs the host activity's view to contain fragmentId, so setUp must come after the
        // activity has set its content.
        mFragmentContainerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;
        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);
        mDrawerToggle = new ActionBarDrawerToggle(getActivity(), mDrawerLayout, R.drawable.ic_drawer, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {


            @Override
            public void onDrawerOpened(View drawerView) {
                // Refreshes item visibility and hides the soft keyboard before the drawer appears,
                // then notifies the listener.
                updateMenu();
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                View focusedView = getActivity().getCurrentFocus();
                if (focusedView != null) {
                    imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
                }
                super.onDrawerOpened(drawerView);
                if (mListener != null) {
                    mListener.onOpened();
                }
            }
        };
        // Posted rather than called directly, so the toggle's indicator is synced after the drawer
        // layout has been laid out and restored its state.
        mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                mDrawerToggle.syncState();
            }
        });

        mDrawerLayout.setDrawerListener(mDrawerToggle);
        setupMenu();
    }

    /**
     * The null checks let this run before setUp; the drawer is closed before the handler acts on
     * the item.
     */
    private void selectItem(CommonMenuItem menuItem) {
        if (mDrawerLayout != null) {
            mDrawerLayout.closeDrawer(mFragmentContainerView);
        }
        if (mMenuHandler != null) {
            mMenuHandler.handle(menuItem);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Forward the new configuration the drawer toggle component.
        mDrawerToggle.onConfigurationChanged(newConfig);
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // If the drawer is open, show the global app context in the action bar.
        if (mDrawerLayout != null && isDrawerOpen()) {
            showGlobalContextActionBar();
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle consumes the home-button tap and opens or closes the drawer; other items fall
        // through to the default handling.
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Updates the action bar to show the global app
     * 'context', rather than just what's in the current screen.
     */
    private void showGlobalContextActionBar() {
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setTitle(R.string.app_name);
    }

    private ActionBar getActionBar() {
        return ((TaxiCallerActivity) getActivity()).getSupportActionBar();
    }

    /**
     * Needs setUp first, since opening goes through mDrawerLayout directly.
     */
    public void toggleDrawer() {
        if (isDrawerOpen()) {
            mDrawerLayout.closeDrawers();
        } else {
            mDrawerLayout.openDrawer(Gravity.START);
        }
    }


    /**
     * Inflates one row per item with its icon and title into the given container and stores it in
     * mMenuViews for later visibility updates.
     */
    private void addItems(int layoutId, List<CommonMenuItem> items) {
        LinearLayout layout = (LinearLayout) mView.findViewById(layoutId);
        for (final CommonMenuItem item : items) {
            View view = View.inflate(getActivity(), R.layout.menu_item_with_icon, null);

            ImageView itemIcon = (ImageView) view.findViewById(R.id.itemIcon);
            itemIcon.setImageResource(item.getIconId());

            TextView itemText = (TextView) view.findViewById(R.id.itemText);
            itemText.setText(item.getTitle());

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectItem(item);
                }
            });

            mMenuViews.put(item.getTitle(), view);

            layout.addView(view);
        }
    }

    private void setupMenu() {
        // Runs only once both the handler (from setUp) and the view (from onCreateView) are
        // present, whichever comes last.
        if (mMenuHandler != null && mView != null && !mSetuped) {
            mSetuped = true;

            mMenuViews = new SparseArray<>();
            addItems(R.id.mainMenu, mMenuHandler.getMainItems());
            addItems(R.id.selectServiceMenu, mMenuHandler.getSelectServiceItems());
            addItems(R.id.exitMenu, mMenuHandler.getExitItems());

            setupProfile();
        }
    }

    /**
     * The profile header acts as one more menu item. An empty stored user name is replaced by the
     * register text, and the phone is shown as stored.
     */
    private void setupProfile() {
        View profile = mView.findViewById(R.id.profile);
        final CommonMenuItem profileMenuItem = mMenuHandler.getProfileItem();
        profile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectItem(profileMenuItem);
            }
        });

        SettingsProvider settings = new SettingsProvider(getActivity());
        String name = settings.getUserName();
        String phone = settings.getPhoneNumber();

        TextView profileName = (TextView) profile.findViewById(R.id.profileName);
        if (StringUtils.isEmpty(name)) {
            name = getString(R.string.menuRegister);
        }
        profileName.setText(name);

        TextView profilePhone = (TextView) profile.findViewById(R.id.profilePhone);
        profilePhone.setText(phone);
    }

    public void updateMenu() {
        // Skipped while the fragment is detached or before setUp has given a handler.
        if (isAdded() && mMenuHandler != null) {
            updateItems(mMenuHandler.getMainItems());
            updateItems(mMenuHandler.getSelectServiceItems());
            updateSelectServiceContainer();

            // The balance item's visibility comes through a callback; the update is posted to the
            // UI thread and dropped if the fragment is no longer added.
            mMenuHandler.checkBalanceItem(new CommonMenuHandler.ResultListener() {
                @Override
                public void onResult(final CommonMenuItem menuItem) {
                    if (isAdded()) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                updateItem(menuItem);
                            }
                        });
                    }
                }
            });
        }
    }

    private void updateSelectServiceContainer() {
        View selectServiceContainer = mView.findViewById(R.id.selectOfficeContainer);
        // Hides the whole select-service section when none of its items is visible.
        ViewUtils.setViewVisible(selectServiceContainer, hasAnyVisibleItem(mMenuHandler.getSelectServiceItems()));
    }

    private boolean hasAnyVisibleItem(List<CommonMenuItem> items) {
        for (CommonMenuItem item : items) {
            if (item.isVisible()) {
                return true;
            }
        }

        return false;
    }

    private void updateItems(List<CommonMenuItem> items) {
        for (CommonMenuItem item : items) {
            updateItem(item);
        }
    }

    private void updateItem(CommonMenuItem item) {
        View view = mMenuViews.get(item.getTitle());
        ViewUtils.setViewVisible(view, item.isVisible());
    }

    public void setListener(DrawerListener listener) {
        mListener = listener;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Brings item visibility up to date each time the screen returns.
        updateMenu();
    }

    /**
     * Optional hook, set through setListener, called after the drawer has opened.
     */
    public interface DrawerListener {
        void onOpened();
    }
}
