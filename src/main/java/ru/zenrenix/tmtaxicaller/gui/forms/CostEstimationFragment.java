/*
 * Shows a fare estimate for the order being edited, or the reason no estimate can be made. The
 * order comes from the host NewOrderInfoActivity's order fragment, and a change listener is
 * attached to it once, so every order change re-runs updateCostValueAndVisibility. That method
 * first runs a silent auth check. On success, checkHasValue decides whether the route is complete
 * enough, and only then is ApiWrapper.estimateCost called. All view updates are posted to the UI
 * thread and skipped once the fragment is no longer added.
 */
package ru.zenrenix.tmtaxicaller.gui.forms;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.api.ApiConst;
import ru.zenrenix.tmtaxicaller.api.ApiWrapper;
import ru.zenrenix.tmtaxicaller.domain.Address;
import ru.zenrenix.tmtaxicaller.domain.Order;
import ru.zenrenix.tmtaxicaller.utils.ViewUtils;
import ru.zenrenix.tmtaxicaller.wrap.Customization;
import ru.zenrenix.tmtaxicaller.wrap.MessageProvider;
import ru.zenrenix.tmtaxicaller.wrap.SettingsProvider;

public class CostEstimationFragment extends Fragment {

  private View mValueView;
  private View mErrorView;
  private TextView mValue;
  private TextView mMessage;
  private TextView mErrorMessage;
  private Order mOrder;
  private View mView;

  /**
   * Lazily fetches and caches the order, so the listener is registered only on the first call. The
   * cast means the host activity must be a NewOrderInfoActivity.
   */
  private Order getOrder() {
    if (mOrder == null) {
      mOrder = ((NewOrderInfoActivity)getActivity()).getOrderFragment().getOrder();
      mOrder.addChangeListener(getChangeListener());
    }

    return mOrder;
  }

  /**
   * Order changes may be reported off the UI thread, so the refresh is posted there. The isAdded
   * check avoids calling getActivity after the fragment has been detached.
   */
  private Order.ChangeListener getChangeListener() {
    return new Order.ChangeListener() {

      @Override
      public void onChange() {
        if (isAdded()) {
          getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
              updateCostValueAndVisibility();
            }
          });
        }
      }
    };
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {

    // The inflated view is kept in mView and returned again on later calls, so the child views are
    // looked up and the first update is made only once.
    if (mView == null) {
      mView = inflater.inflate(R.layout.fragment_cost_estimation, null);
      setupView();
    }

    return mView;
  }

  private void setupView() {
    mValueView = mView.findViewById(R.id.costEstimationValue);
    mErrorView = mView.findViewById(R.id.costEstimationError);
    mMessage = (TextView)mValueView.findViewById(R.id.costMessage);
    mValue = (TextView)mValueView.findViewById(R.id.costValue);
    mErrorMessage = (TextView)mErrorView.findViewById(R.id.costErrorMessage);

    updateCostValueAndVisibility();
  }

  /**
   * Returns true only when an auth token exists and the route is complete; on false it also leaves
   * the reason in mErrorMessage. The text starts as the "no data" phrase and reasons are appended
   * to it. For example, with a token but no pickup location and an optional destination, it
   * becomes noData + needFromAddress and false is returned. It touches views, so it must run on
   * the UI thread.
   */
  private boolean checkHasValue() {
    boolean hasValue = false;

    SettingsProvider provider = new SettingsProvider(getActivity());
    if (provider.getAuthToken().length() != 0) {
      hasValue = true;

      mErrorMessage.setText(R.string.estimatedNoData);

      boolean needToAddress = false;
      // A missing destination only blocks the estimate when destinations are both usable and
      // required.
      if (Customization.canUseDestination() && Customization.isDestinationRequired()) {
        needToAddress = true;
      }

      boolean hasFromAddress = getOrder().getFrom().isLocationDefined();
      boolean hasToAddress = getOrder().getTo().isLocationDefined();

      // The branch order matters: the combined message applies only when both ends are missing and
      // the destination is required. Otherwise a missing pickup is reported before a missing
      // required destination.
      if (!hasFromAddress && !hasToAddress && needToAddress) {
        mErrorMessage.setText(mErrorMessage.getText()
                                  + getString(R.string.estimatedNeedFromAndToAddresses));
        hasValue = false;
      }
      else if (!hasFromAddress) {
        mErrorMessage.setText(mErrorMessage.getText()
                                  + getString(R.string.estimatedNeedFromAddress));
        hasValue = false;
      }
      else if (!hasToAddress && needToAddress) {
        mErrorMessage.setText(mErrorMessage.getText()
                                  + getString(R.string.estimatedNeedToAddress));
        hasValue = false;
      }

      // This check runs after the address checks, so its text can follow an address message. The
      // break makes it append at most once, whatever the number of undefined stops.
      for (Address stopAddress: getOrder().getStopOver().getStops()) {
        if (!stopAddress.isLocationDefined()) {
          mErrorMessage.setText(mErrorMessage.getText()
                                    + getString(R.string.estimatedNeedStopsAddresses));
          hasValue = false;
          break;
        }
      }
    }
    else {
      mErrorMessage.setText(R.string.estimateNeedAuth);
    }

    return hasValue;
  }

  /**
   * Shows "in progress" right away, then requests the estimate through the auth check. Each nested
   * callback re-checks isAdded, because the fragment may be detached while a request is pending.
   */
  public void updateCostValueAndVisibility() {
    if (isAdded()) {
      getActivity().runOnUiThread(new Runnable() {
        @Override
        public void run() {
          mMessage.setText(R.string.estimateInProgress);
          mValue.setText("");
        }
      });

      ApiWrapper.silentCheckAuth(getActivity(), new ApiWrapper.CheckForSuccessListener() {
        @Override
        public void onSuccess() {
          if (isAdded()) {
            getActivity().runOnUiThread(new Runnable() {
              @Override
              public void run() {
                boolean hasValue = checkHasValue();

                if (hasValue) {
                  mMessage.setText("");
                  mMessage.setText(R.string.estimateInProgress);
                  mValue.setText("");
                  ApiWrapper.estimateCost(getActivity(), getOrder(),
                                          new ApiWrapper.CostEstimationListener() {
                                            @Override
                                            public void onResult(final double cost) {
                                              if (isAdded()) {
                                                getActivity().runOnUiThread(new Runnable() {
                                                  @Override
                                                  public void run() {
                                                    boolean estimateIsFinal = Customization
                                                        .isEstimateFinal();
                                                    // The cost is formatted with the customization's
                                                    // currency pattern. The message then says whether
                                                    // that figure is final or preliminary.
                                                    String costValueString = String.format(
                                                        Customization.getCurrencyFormat(), cost);

                                                    mMessage.setText(estimateIsFinal
                                                                         ? R.string
                                                        .finalEstimatedCostMessage
                                                                         : R.string
                                                        .preliminarilyEstimatedCostMessage);
                                                    mValue.setText(costValueString);
                                                  }
                                                });
                                              }
                                            }
                                          });
                }

                // Visibility is set as soon as the request is started, so the value panel shows
                // the in-progress text until onResult fills it in.
                ViewUtils.setViewVisible(mValueView, hasValue);
                ViewUtils.setViewVisible(mErrorView, !hasValue);
              }
            });
          }
        }

        @Override
        public void onError(final int errorCode) {
          // authentication related error codes ask for a login; any other error is named in the
          // "no estimate" text, so the display does not stay "in progress"
          if (isAdded()) {
            getActivity().runOnUiThread(new Runnable() {
              @Override
              public void run() {
                if (errorCode == ApiConst.INVALID_AUTH_CODE || errorCode == ApiConst.AUTH_ERROR) {
                  mErrorMessage.setText(R.string.estimateNeedAuth);
                }
                else {
                  mErrorMessage.setText(getString(R.string.estimatedNoData)
                                            + MessageProvider.getErrorText(getActivity(), errorCode, null));
                }
                ViewUtils.setViewVisible(mValueView, false);
                ViewUtils.setViewVisible(mErrorView, true);
              }
            });
          }
        }
      });
    }
  }

  @Override
  public void onResume() {
    super.onResume();
  }
}
