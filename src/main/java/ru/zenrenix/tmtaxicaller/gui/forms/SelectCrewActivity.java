/*
 * Lets the user pick a taxi crew for the current order from a list or map pager, or leave the
 * choice automatic, and hands the chosen crew id back to the caller. With no current order it goes
 * to the existing-orders screen instead. Otherwise it fetches available crews through ApiWrapper
 * on resume and on refresh clicks, and keeps re-polling on a Handler that onStop clears. A picked
 * crew is assigned to the order and shown in ConfirmCrewActivity, and an OK result from there
 * becomes this screen's result. Automatic choice either returns crew 0 or creates the order on the
 * server and then opens OrderInfoActivity.
 */
package ru.zenrenix.tmtaxicaller.gui.forms;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import com.gc.materialdesign.views.ButtonFloat;
import com.gc.materialdesign.views.ButtonRectangle;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.api.ApiConst;
import ru.zenrenix.tmtaxicaller.api.ApiWrapper;
import ru.zenrenix.tmtaxicaller.domain.CrewInfo;
import ru.zenrenix.tmtaxicaller.domain.OrderList;
import ru.zenrenix.tmtaxicaller.gui.forms.dialogs.ConfirmOrderRejectDialog;
import ru.zenrenix.tmtaxicaller.gui.forms.dialogs.WarningDialog;
import ru.zenrenix.tmtaxicaller.gui.misc.CommonMenuHandler;
import ru.zenrenix.tmtaxicaller.gui.misc.SelectCrewFragmentPagerAdapter;
import ru.zenrenix.tmtaxicaller.map.MapFragment;
import ru.zenrenix.tmtaxicaller.utils.ActivityUtils;
import ru.zenrenix.tmtaxicaller.utils.GeoUtils;
import ru.zenrenix.tmtaxicaller.wrap.Customization;
import ru.zenrenix.tmtaxicaller.wrap.MessageProvider;

public class SelectCrewActivity extends TaxiCallerActivity
    implements MapFragment.GettingLocationListener,
        CrewsListFragment.OnListFragmentInteractionListener,
        MapFragment.OnMapFragmentInteractionListener {
  /**
   * Latest crews from the server. The whole list is replaced on each successful fetch and
   * findCrewById searches it, so an id can only be found after a result has arrived.
   */
  private List<CrewInfo> mCrews = new ArrayList<>();
  private ImageView mRefreshButton;

  // State
  private boolean mIsDriverRefused;
  /**
   * Cleared once the driver-refused warning has been shown, so later resumes do not show it again.
   */
  private boolean mIsFirstTime = true;
  /**
   * True until the first resume, which fetches crews whatever mReadyToUpdate holds.
   */
  private boolean mIsFirstUpdate = true;
  /**
   * True when the current order already has a server id. It decides the reject button's
   * visibility, the menu order mode and the ignored menu item.
   */
  private boolean mIsOrderCreated;
  /**
   * Gate for fetching on later resumes. It is cleared when a fetch starts and set again 10 seconds
   * later or in onStop, so quick resumes do not stack requests.
   */
  private boolean mReadyToUpdate;

  // UI Components
  private ButtonFloat mRejectButton;
  private ButtonRectangle mMakeOrderButton;
  private TabLayout mTabLayout;
  private ViewPager mViewPager;

  SelectCrewFragmentPagerAdapter mPagerAdapter;
  /**
   * Shared by auto-select, the preliminary-order retry and the promo-code path, so each order
   * creation here ends in the same result handling.
   */
  private ApiWrapper.CreateOrderListener mCreateNewOrderListener;
  /**
   * Created anew in each onResume. All polling and re-enable tasks are posted here, so a single
   * removeCallbacksAndMessages(null) cancels them.
   */
  private Handler mHandler;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    if (this.isFinishing()) {
      return;
    }

    // Every later step reads getCurrentOrder(), so without an order the user is sent to the order
    // list.
    if (getCurrentOrder() == null) {
      startExistingOrdersActivityWithoutDialog();
      finish();
      return;
    }

    setContentView(R.layout.activity_select_crew);

    setupUI();

    // A fresh instance: the first resume fetches crews and may show the refused warning.
    mIsFirstTime = true;
    mIsFirstUpdate = true;
    mReadyToUpdate = true;

    mCreateNewOrderListener = new ApiWrapper.CreateOrderListener() {
      @Override
      public void onResult(int orderId) {
        // Order created: its id goes to OrderInfoActivity as a string extra and this screen
        // closes.
        Intent orderInfoIntent = new Intent(SelectCrewActivity.this, OrderInfoActivity.class);
        Bundle extras = new Bundle();

        extras.putString("order_id", Integer.valueOf(orderId).toString());
        orderInfoIntent.putExtras(extras);

        startActivityForResult(orderInfoIntent, ActivityUtils.ORDER_INFO_REQUEST);
        finish();
      }

      @Override
      public void onCrewUnavailable() {
        // The server sends no message for this answer; the user stays to pick another crew.
        hideProgressDialog();
        MessageProvider.showMessage(SelectCrewActivity.this, R.string.error106);
      }

      @Override
      public void onCannotAssignCrewForPreliminaryOrder() {
        // если не удалось назначить экипаж для предварительного заказа, то назначаем авто
        getCurrentOrder().getCrewInfo().setId(0);
        ApiWrapper.createNewOrder(SelectCrewActivity.this, getCurrentOrder(), mCreateNewOrderListener);
      }

      @Override
      public void onError() {
        hideProgressDialog();
      }
    };
  }

  private void setupUI() {
    Intent intent = getIntent();
    // Set when the screen opens after a driver refused. It changes back-button behaviour, keeps an
    // empty crew list on screen and triggers a warning.
    mIsDriverRefused = intent.getBooleanExtra(ActivityUtils.IS_DRIVER_REFUSED_PARAM, false);

    mViewPager = (ViewPager) findViewById(R.id.viewPager);
    mTabLayout = (TabLayout) findViewById(R.id.tabLayout);
    // Without a map there is only the list page, so the tabs are hidden.
    if (!Customization.isMapEnabled()) {
      mTabLayout.setVisibility(View.GONE);
    }

    mMakeOrderButton = (ButtonRectangle) findViewById(R.id.makeOrderButton);

    mPagerAdapter = new SelectCrewFragmentPagerAdapter(getFragmentManager(), this, this);
    mPagerAdapter.setFromMarkerGeoPoint(getCurrentOrder().getFrom().getGeoPoint());
    mViewPager.setAdapter(mPagerAdapter);
    mTabLayout.setupWithViewPager(mViewPager);

    mRejectButton = (ButtonFloat) findViewById(R.id.rejectButton);

    // Only an order that already has a server id can be rejected; a new order gets no reject
    // button.
    mIsOrderCreated = getCurrentOrder().getId() != null;
    setButtonVisible(mRejectButton, mIsOrderCreated);

    if (mIsOrderCreated) {
      CommonMenuHandler.setOrderMode(CommonMenuHandler.OrderMode.ExistingOrder);
    } else {
      CommonMenuHandler.setOrderMode(CommonMenuHandler.OrderMode.NewOrder);
    }

    mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
      @Override
      public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
      }

      @Override
      public void onPageSelected(int position) {
        // The make-order button shows only on page 0 and only when the map is enabled. Without the
        // map it is hidden on every page change.
        if (Customization.isMapEnabled()) {
          if (position == 0) {
            mMakeOrderButton.setVisibility(View.VISIBLE);
          } else {
            mMakeOrderButton.setVisibility(View.GONE);
          }
        } else {
          mMakeOrderButton.setVisibility(View.GONE);
        }
      }

      @Override
      public void onPageScrollStateChanged(int state) {
      }
    });

    mRefreshButton = (ImageView) findViewById(R.id.refreshButton);
    mRefreshButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // A manual refresh. The button stays disabled for 10 seconds because updateCrews turns it
        // off.
        updateCrews(true);
      }
    });
  }

  @Override
  protected void onResume() {
    super.onResume();

    mHandler = new Handler();

    // The first resume always fetches. Later resumes fetch only once no fetch has started in the
    // last 10 seconds, or after onStop has reset the flag.
    if (mIsFirstUpdate) {
      updateCrews(true);
      mIsFirstUpdate = false;
    } else if(mReadyToUpdate) {
      updateCrews();
    }

    if (mIsDriverRefused && mIsFirstTime) {
      showDialog(new WarningDialog(this, getString(R.string.driverRefusedDialogText)));
      mIsFirstTime = false;
    }
  }

  @Override
  protected void onResumeFragments() {
    super.onResumeFragments();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    switch (requestCode) {
      case ActivityUtils.SHOW_CREW_REQUEST: {
        switch (resultCode) {
          case RESULT_OK:
            // Crew 0 is used if the extra is missing. The id is returned directly, with no
            // server-time round trip.
            int crewId = data.getIntExtra("crew_id", 0);
            returnCrew(crewId, false);
            break;
          default:
            // Back from ConfirmCrewActivity: showCrew assigned the viewed crew, so go back to 0
            // (automatic).
            getCurrentOrder().getCrewInfo().setId(0);
            break;
        }
        break;
      }
    }
  }

  @Override
  protected boolean isNavigationDrawerEnabled() {
    return true;
  }

  @Override
  public void onLocationReceived() {
    // getCurrentLocation and mFirstLocationRequest belong to the base activity.
    getCurrentLocation();
    mFirstLocationRequest = false;
  }

  @Override
  protected void showLocationProgress() {
    mPagerAdapter.startLocationProgress();
  }

  @Override
  protected void setupLocation() {
    // Converts the platform location into the app's geo point type for the pager.
    GeoUtils.CommonGeoPoint location = new GeoUtils.CommonGeoPoint(mLastLocation.getLatitude(), mLastLocation.getLongitude());
    mPagerAdapter.setLocation(location);
  }

  @Override
  public void onCrewSelectedFromList(int crewId) {
    // List and map selections both go through the same confirm flow.
    showCrew(findCrewById(crewId));
  }

  @Override
  public void onCrewSelectedFromMap(int crewId) {
    showCrew(findCrewById(crewId));
  }

  /**
   * When needRequestServerTime is true, the result is set only after the server time arrives. If
   * that request fails, the progress dialog is hidden and the screen stays open.
   */
  private void returnCrew(int id, boolean needRequestServerTime) {
    if (needRequestServerTime) {
      returnCrew(id);
    } else {
      Intent data = new Intent();
      data.putExtra("crew_id", id);
      setResult(RESULT_OK, data);
      finish();
    }
  }

  private void returnCrew(final int id) {
    // The server time value itself is ignored; only a successful reply lets the result be set.
    ApiWrapper.getServerTime(this, new ApiWrapper.ServerTimeListener() {
      @Override
      public void onResult(Date serverTime) {
        Intent data = new Intent();
        data.putExtra("crew_id", id);
        setResult(RESULT_OK, data);
        finish();
      }

      @Override
      public void onError(int code) {
        hideProgressDialog();
      }
    }, true);
  }

  private void showCrew(CrewInfo crew) {
    Intent intent = new Intent(this, ConfirmCrewActivity.class);
    // The crew is assigned to the shared current order before ConfirmCrewActivity opens. This is
    // why a cancelled confirm resets the id to 0 in onActivityResult.
    getCurrentOrder().assignCrew(crew);
    startActivityForResult(intent, ActivityUtils.SHOW_CREW_REQUEST);
  }

  private CrewInfo findCrewById(int id) {
    // Linear search by id. It returns null when no crew in the current list matches.
    for (CrewInfo crew : mCrews) {
      if (crew.getId() == id) {
        return crew;
      }
    }
    return null;
  }

  /**
   * Bound from the layout. The progress dialog stays up until a result or error path hides it or
   * the activity finishes. An order already created in TM only needs crew 0 returned after the
   * server time; otherwise the order is created on the server now.
   */
  public void handleAutoSelectCrew(View view) {
    showProgressDialog(false);
    if (getCurrentOrder().isCreatedInTM()) {
      returnCrew(0);
    } else {
      ApiWrapper.createNewOrder(this, getCurrentOrder(), mCreateNewOrderListener);
    }
  }

  @Override
  public List<CrewInfo> getCrews() {
    // Returns the live list, which each fetch replaces.
    return mCrews;
  }

  /**
   * Each call cancels pending posts, requests crews, schedules the next poll after
   * getCrewUpdateDelay and re-enables refresh after 10 seconds. The poll calls back into this
   * method, so polling goes on until onStop clears the handler. Calling again restarts both
   * timers.
   */
  public void updateCrews(final boolean forceUpdate) {
    mReadyToUpdate = false;
    mRefreshButton.setEnabled(false);
    mHandler.removeCallbacksAndMessages(null);

    ApiWrapper.AvailableCrewsListener onCrewsUpdatedListener = new ApiWrapper.AvailableCrewsListener() {
      @Override
      public void onResult(final List<CrewInfo> crews) {
        // Crew data and the pager are updated on the UI thread.
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            mCrews = crews;
            // No crews means automatic assignment, so crew 0 is returned after the server time.
            // After a driver refusal, the empty list is shown instead.
            if (mCrews.size() == 0 && !mIsDriverRefused) {
              returnCrew(0);
              return;
            }

            mPagerAdapter.updateCrews(forceUpdate);
          }
        });
      }

      @Override
      public void onError(int code) {
        hideProgressDialog();

        // If the server no longer knows the order, the user goes to the order list. Other error
        // codes leave the screen as it is.
        if (code == ApiConst.ORDER_NOT_FOUND) {
          startExistingOrdersActivityWithoutDialog();
        }
      }
    };

    ApiWrapper.getAvailableCrews(this, getCurrentOrder(), onCrewsUpdatedListener);

    // Next poll. It calls updateCrews(), which schedules the one after.
    mHandler.postDelayed(new Runnable() {
      @Override
      public void run() {
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            updateCrews();
          }
        });
      }
    }, Customization.getCrewUpdateDelay());

    // 10000 ms: the refresh button and the resume-time fetch stay locked for 10 seconds after each
    // fetch starts.
    mHandler.postDelayed(new Runnable() {
      @Override
      public void run() {
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            mRefreshButton.setEnabled(true);
            mReadyToUpdate = true;
          }
        });
      }
    }, 10000);
  }

  public void updateCrews() {
    updateCrews(true);
  }

  @Override
  public void onBackPressed() {
    // After a driver refusal, back calls finishApp instead of the normal back navigation.
    if (!mIsDriverRefused)
      super.onBackPressed();
    else
      finishApp();
  }

  public void handleRejectOrder(View view) {
    // Only asks for confirmation; the server call is in rejectOrder.
    showDialog(new ConfirmOrderRejectDialog());
  }

  @Override
  public void rejectOrder() {
    // The id is captured before the async call so the success callback cancels the same order
    // locally.
    final String orderId = getCurrentOrder().getId();

    // A new order has no server id, so there is nothing to reject. The order's current state code
    // is passed along with the request.
    if (orderId != null) {
      ApiWrapper.rejectOrder(this, getCurrentOrder().getId(), new ApiWrapper.SimpleListener() {
        @Override
        public void onResult() {
          OrderList.cancelByUser(orderId);
          runOnUiThread(new Runnable() {
            @Override
            public void run() {
              // Navigation runs on the UI thread; the local cancel above runs on the callback's
              // thread.
              startExistingOrdersActivityWithoutDialog();
              finish();
            }
          });
        }
      }, getCurrentOrder().getState().getCode());
    }
  }

  private void setButtonVisible(ButtonFloat button, boolean value) {
    button.setEnabled(value);
    // INVISIBLE keeps the button's space in the layout, unlike GONE.
    button.setVisibility(value ? View.VISIBLE : View.INVISIBLE);
  }

  @Override
  public void onStop() {
    // Stops polling while hidden and lets the next resume fetch straight away.
    mHandler.removeCallbacksAndMessages(null);
    mReadyToUpdate = true;
    super.onStop();
  }

  @Override
  public int getIgnoredMenuItemId() {
    // The menu item for the current mode, existing or new order, is left out.
    return mIsOrderCreated ? R.string.menuExistingOrder : R.string.menuCreateNewOrder;
  }

  @Override
  protected int getTitleId() {
    return R.string.title_activity_select_crew;
  }

  @Override
  public void onPromoCodeCheckSuccess(String code, boolean success, String action) {
    super.onPromoCodeCheckSuccess(code, success, action);

    // Only a successful check acts on the action. A check made before creating an order creates it
    // with the code through the shared listener. A failed check clears the saved invite promo
    // code.
    if (success) {
      if ("ru.zenrenix.tmtaxicaller.api.action.CHECK_CODE_BEFORE_CREATING_ORDER".equals(action)) {
        ApiWrapper.createNewOrderAfterCodeCheck(this, getCurrentOrder(), mCreateNewOrderListener, code);
      }
      if ("ru.zenrenix.tmtaxicaller.api.action.CHECK_CODE_TO_ENTER".equals(action)) {
        MessageProvider.showMessage(this, R.string.promoCodeCheckSuccessMessage);
      }
    } else {
      mSettingsProvider.setInvitePromoCode("");
      MessageProvider.showMessage(this, R.string.promoCodeError);
    }
  }
}
