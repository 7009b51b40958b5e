/*
 * Map screen where the user picks a pickup point, either by moving the map or through the address
 * search screen, and starts a new taxi order from it. The pickup address, coordinates, suggest
 * item, entrance, apartment and comment are kept in fields filled by onActivityResult, then copied
 * into an Order by createOrderObject. Sending an order runs a chain of asynchronous checks:
 * authorization, then existing orders, then either crew selection or a direct create call, all
 * reporting to one shared listener that opens the order info screen on success. If the user is not
 * authorized, a flag is set and onResume resumes the chain after authorization returns.
 */
package ru.zenrenix.tmtaxicaller.gui.forms;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.ImageView;

import org.json.JSONException;
import org.json.JSONObject;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.api.ApiWrapper;
import ru.zenrenix.tmtaxicaller.domain.Order;
import ru.zenrenix.tmtaxicaller.domain.SuggestItemBuilder;
import ru.zenrenix.tmtaxicaller.gui.forms.dialogs.WarningDialog;
import ru.zenrenix.tmtaxicaller.gui.misc.CommonMenuHandler;
import ru.zenrenix.tmtaxicaller.utils.ActivityUtils;
import ru.zenrenix.tmtaxicaller.utils.GeoUtils;
import ru.zenrenix.tmtaxicaller.utils.StringUtils;
import ru.zenrenix.tmtaxicaller.utils.TimeUtils;
import ru.zenrenix.tmtaxicaller.wrap.Customization;
import ru.zenrenix.tmtaxicaller.wrap.MessageProvider;
import ru.zenrenix.tmtaxicaller.wrap.YandexMetricaWrapper;

public class NewOrderMapActivity extends CustomMapActivity {

	/**
	 * Set only in immediatelyCommitNewOrder, and cleared when its callback chain ends, when
	 * authorization is needed, or on every resume.
	 */
	private boolean mIsOrderInProcess = false; // защита от повторного запуска создания заказа
	/**
	 * Null until createOrderObject runs; the listener retries, the crew result branch and the
	 * promo-code callback all send whatever order is stored here.
	 */
	private Order mOrder;
	/**
	 * Set only after immediatelyCommitNewOrder has built mOrder and started authorization, so
	 * onResume can rely on mOrder when it consumes this flag once.
	 */
	private boolean mNeedCreateOrderIfAuthorized = false;
	/**
	 * Milliseconds to wait before moving the map to a newly picked suggest item.
	 */
	public static final int MOVE_MAP_DELAY = 50;

	/** Заполнение параметров адреса */
	private String mFromEntrance;
	/**
	 * Like the entrance above, these come from the address screen's result extras and stay null
	 * when absent; they are forwarded to detail screens and copied into the order.
	 */
	private String mFromApartment;
	private String mOrderComment;

	/**
	 * One instance serves every createNewOrder call; the retry callbacks pass it again, so each
	 * retry's outcome is handled by these same methods.
	 */
	private ApiWrapper.CreateOrderListener mCreateNewOrderListener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The base onCreate may already have finished the activity, and then no listener is
		// created.
		if (!isFinishing()) {
			CommonMenuHandler.setOrderMode(CommonMenuHandler.OrderMode.NewOrder);
			setupFindAddress();

			mCreateNewOrderListener = new ApiWrapper.CreateOrderListener() {
				@Override
				public void onResult(int orderId) {
					Intent orderIntent = new Intent(NewOrderMapActivity.this, OrderInfoActivity.class);
					Bundle orderBundle = new Bundle();
					// The id goes out as a string extra, e.g. 42 becomes "42".
					orderBundle.putString("order_id", Integer.valueOf(orderId).toString());
					orderIntent.putExtras(orderBundle);
					startActivityForResult(orderIntent, ActivityUtils.ORDER_INFO_REQUEST);
					// The map screen finishes once the order exists, so it is not left behind the
					// order info screen.
					finish();
				}

				@Override
				public void onCannotAssignCrewForPreliminaryOrder() {
					// не удалось назначить экипаж для предварительного заказа
					mOrder.getCrewInfo().setId(0); // сбрасываем назначенный экипаж
					// Crew id 0 means no crew is assigned, and the same listener receives the
					// result of the repeated request.
					ApiWrapper.createNewOrder(NewOrderMapActivity.this, mOrder, mCreateNewOrderListener); // повторяем попытку
				}

				@Override
				public void onCrewUnavailable() {
					// выбранный экипаж недоступен
					mOrder.getCrewInfo().setId(0); // сбрасываем назначенный экипаж
					ApiWrapper.createNewOrder(NewOrderMapActivity.this, mOrder, mCreateNewOrderListener); // повторяем попытку
				}

				@Override
				public void onError() {
					hideProgressDialog();
					// The window hidden while the order went with the selected crew is shown again.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							setVisible(true);
						}
					});
				}
			};
		}
	}

	/**
	 * Tapping the address card logs an analytics event and opens address search, and the expand
	 * arrow is shown as a visual cue; the null checks let layouts without these views still work.
	 */
	private void setupFindAddress() {
		CardView cardView = (CardView) findViewById(R.id.card_view);
		if (cardView != null) {
			cardView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					YandexMetricaWrapper.addressSearchOpenFromMapEvent();
					findAddress();
				}
			});
		}
		ImageView expandAddressImg = (ImageView) findViewById(R.id.expandAddress);
		if (expandAddressImg != null) {
			expandAddressImg.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Hands the current address, coordinates and suggest item to the search screen; its answer
	 * arrives in the FROM_ADDRESS_REQUEST branch of onActivityResult.
	 */
	protected void findAddress() {
		startActivityForResult(ActivityUtils.getSelectAddressFromNewOrderMapIntent(SelectAddressActivity.class, this, mOrderAddress,
				mOrderLatitude, mOrderLongitude, getString(R.string.fromAddressTitle), mSuggestItem, -1, ActivityUtils.FROM_ADDRESS_REQUEST),
				ActivityUtils.FROM_ADDRESS_REQUEST);
	}

	@Override
	protected void setupMap() {
		super.setupMap();

		mMapFragment.setAllowAutoChangeMyLocation();
		// The first position report and the switch to this activity as location listener run 1000
		// ms after base setup, on a Handler bound to the current thread.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				onPositionChange(mMapFragment.getMapCenter(), true);
				setMapLocationListenerToThis();
			}
		}, 1000);

	}

	@Override
	protected void onResume() {
		super.onResume();
		TimeUtils.checkCacheRefreshByTime(this);
		// Cleared on every resume, so a commit left pending while another screen was on top can be
		// started again.
		mIsOrderInProcess = false;
		// 1) пользователь нажимает кнопку "Новый заказ"
		// 2) если нет авторизации, то запускается окно авторизации
		// 3) после прохождения авторизации управление возвращается обратно в эту активность. Но т.к. активность никуда не уходила, то такой метод, как onActionResult(), не сработает
		// 4) поэтому для продолжения работы сохраняем инфу о том, что мы ждем авторизации в mNeedCreateOrderIfAuthorized и проверяем эту переменную при возврате на экран
		// (тут в методе onResume())
		if (ExistingOrdersActivity.needGoToOrderList())
			finish();
		if (mNeedCreateOrderIfAuthorized) {
			// Cleared before the asynchronous check starts, so a second resume does not launch a
			// second chain.
			mNeedCreateOrderIfAuthorized = false;
			ApiWrapper.isAuthorized(this, new ApiWrapper.BooleanListener() {
				@Override
				public void onResult(boolean value) {
					// If the user came back without signing in, the screen closes instead of
					// sending the order.
					if (!value) {
						finish();
					} else {
						ApiWrapper.checkExistingOrders(NewOrderMapActivity.this, new ApiWrapper.BooleanListener() {
							@Override
							public void onResult(boolean result) {
								if (result) {
									startExistingOrdersActivity();
								} else {
								    // An order outside the current time limit skips crew selection
								    // and goes to the listener's retry path, which resets the crew
								    // id to 0 and creates the order.
								    if(!mOrder.getTime().isInCurrentTimeLimit()){
										mCreateNewOrderListener.onCannotAssignCrewForPreliminaryOrder();
									}
									else {
					                    // With crew selection allowed, the order is rebuilt from
					                    // the current fields before the crew screen opens; a
					                    // chosen crew comes back through SELECT_CREW_REQUEST,
					                    // which sends the order.
					                    if (Customization.canSelectCrew()) {
						                    createOrderObject();
						                    setCurrentOrder(mOrder);
	                                        selectCrew(false);
                                        } else
	                                        ApiWrapper.createNewOrder(NewOrderMapActivity.this, mOrder, mCreateNewOrderListener);
                                    }
								}
							}
						});
					}
				}
			});
		}
	}

	@Override
	public void onBackPressed() {
		// Back only closes an open drawer; otherwise it exits the application instead of returning
		// to an earlier screen.
		if (isNavigationDrawerOpened())
			super.onBackPressed();
		else
			ExitActivity.exitApplication(this);
	}

	@Override
	protected boolean onCheckAddress() {
		// Returns true only when the pickup passes both customization checks: an empty address
		// means a null view or text that is blank after trimming, and an unrecognized one means
		// non-empty text whose coordinates are both exactly 0.0. Either failure shows the same
		// warning and returns false.
		boolean canCreateOrder = false;
		boolean allowEmptyRequiredAddressesSetting = Customization.getAllowEmptyRequiredAddressesSetting();
		boolean allowUnrecognizedRequiredAddressesSetting = Customization.getAllowUnrecognizedRequiredAddressesSetting();
		if (!allowEmptyRequiredAddressesSetting
				&& (mOrderAddressText == null || mOrderAddressText.getText().toString().trim().length() == 0)) {
			showDialog(new WarningDialog(this, R.string.notRecognizedOrEmptyAddressesAlert, getString(R.string.fromAddressTitle)));
		} else if (!allowUnrecognizedRequiredAddressesSetting && mOrderLatitude == 0.0 && mOrderLongitude == 0.0
				&& !StringUtils.isTextViewEmpty(mOrderAddressText)) {
			showDialog(new WarningDialog(this, R.string.notRecognizedOrEmptyAddressesAlert, getString(R.string.fromAddressTitle)));
		} else {
			canCreateOrder = true;
		}
		return canCreateOrder;
	}

	@Override
	protected int getIgnoredMenuItemId() {
		return R.string.menuCreateNewOrder;
	}

	@Override
	protected void createNewOrder() {
		// In this class this dialog is hidden only by the create-order listener's onError.
		showProgressDialog(false);
		// Unauthorized users still move on; authorization is demanded only later, in
		// immediatelyCommitNewOrder.
		ApiWrapper.isAuthorized(NewOrderMapActivity.this, new ApiWrapper.BooleanListener() {
			@Override
			public void onResult(boolean isAuthorized) {
				if (isAuthorized) {
					ApiWrapper.checkExistingOrders(NewOrderMapActivity.this, new ApiWrapper.BooleanListener() {
						@Override
						public void onResult(boolean hasExistingOrders) {
							// An existing order opens the list of orders instead of creating a
							// second one.
							if (hasExistingOrders) {
								startExistingOrdersActivity();
							} else {
								internalCreateNewOrder();
							}
						}
					});
				} else {
					internalCreateNewOrder();
				}
			}
		});
	}

	private void internalCreateNewOrder() {
		// When every order wish is hidden, the order is committed from this screen; otherwise the
		// clarification screen or the order form takes over, carrying the pickup fields.
		if (Customization.areAllOrderWishesHidden(this)) {
			immediatelyCommitNewOrder();
		} else {
			if (Customization.needShowAddressClarificationScreen())
				startActivity(ActivityUtils.getFromAddressDetailsIntent(this, mOrderAddress, mSuggestItem, mFromEntrance, mFromApartment, mOrderComment));
			else
				NewOrderInfoActivity.createOrder(this, mOrderAddress, mSuggestItem, mFromEntrance, mFromApartment, mOrderComment);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK with a known request code is handled here; every other combination goes
		// to the base class.
		switch (resultCode) {
			case RESULT_OK:
				switch (requestCode) {
					case ActivityUtils.FROM_ADDRESS_REQUEST:
						mOrderAddress = data.getStringExtra("source");
						// A missing coordinate defaults to 0, which onCheckAddress treats as
						// unrecognized when both are 0.
						mOrderLatitude = data.getDoubleExtra("latitude", 0);
						mOrderLongitude = data.getDoubleExtra("longitude", 0);

						String suggestItemJSONString = data.getStringExtra("suggest_item_param");
						// A non-empty JSON string replaces the suggest item and moves the map to
						// its point after MOVE_MAP_DELAY ms. An empty one clears it, and malformed
						// JSON leaves the previous item in place without moving the map.
						if (!StringUtils.isEmpty(suggestItemJSONString)) {
							try {
								JSONObject suggestItemJSONObject = new JSONObject(suggestItemJSONString);
								mSuggestItem = SuggestItemBuilder.getSuggestItemFromJSON(this, suggestItemJSONObject);

								new Handler().postDelayed(new Runnable() {
									@Override
									public void run() {
										mMapFragment.setMyLocationPosition(mSuggestItem.getGeoPoint(), false);
									}
								}, MOVE_MAP_DELAY);

							} catch (JSONException e) {
								e.printStackTrace();
							}
						} else
							mSuggestItem = null;

						mFromEntrance = data.getStringExtra("entrance");
						mFromApartment = data.getStringExtra("apartment");
						mOrderComment = data.getStringExtra("comment");
						mOrderAddressText.setText(StringUtils.stripOfCity(mOrderAddress));
						// The detail line prefers the suggest item's text and falls back to the
						// city parsed from the address; an empty result hides the line.
						String detailText = mSuggestItem != null ? mSuggestItem.getDetailText() : StringUtils.getCityFromAddress(mOrderAddress);

						if (StringUtils.isEmpty(detailText)) {
							mAddressDetailText.setVisibility(View.GONE);
						} else {
							mAddressDetailText.setVisibility(View.VISIBLE);
							mAddressDetailText.setText(detailText);
						}
						break;
					case ActivityUtils.SELECT_CREW_REQUEST:
						mOrder.getCrewInfo().setId(data.getIntExtra("crew_id", 0)); // 0 - crew not selected
						ApiWrapper.createNewOrder(NewOrderMapActivity.this, mOrder, mCreateNewOrderListener);
						// The window stays hidden while the order is sent; onError shows it again,
						// and success finishes the screen.
						setVisible(false);
						break;
					default:
						super.onActivityResult(requestCode, resultCode, data);
				}
				break;
			default:
				super.onActivityResult(requestCode, resultCode, data);
		}
	}

	private void immediatelyCommitNewOrder() {
		// Repeated taps while a chain is pending are ignored.
		if (!mIsOrderInProcess) {
			mIsOrderInProcess = true;
			// The order is built before the authorization check, so it already exists if the flow
			// resumes in onResume after authorization.
			createOrderObject();
			ApiWrapper.isAuthorized(this, new ApiWrapper.BooleanListener() {
				@Override
				public void onResult(boolean value) {
					if (value) {
						ApiWrapper.checkExistingOrders(NewOrderMapActivity.this, new ApiWrapper.BooleanListener() {
							@Override
							public void onResult(boolean result) {
								if (result)
									startExistingOrdersActivity();
								else {
									if(!mOrder.getTime().isInCurrentTimeLimit()){
										mCreateNewOrderListener.onCannotAssignCrewForPreliminaryOrder();
									}
									else {
										if (Customization.canSelectCrew()) {
											createOrderObject();
											setCurrentOrder(mOrder);
											selectCrew(false);
										} else
											ApiWrapper.createNewOrder(NewOrderMapActivity.this, mOrder, mCreateNewOrderListener);
									}
								}
								// Reset after every branch, including when the crew screen or the
								// existing orders list was started.
								mIsOrderInProcess = false;
							}
						});
					} else {
						mIsOrderInProcess = false;
						mNeedCreateOrderIfAuthorized = true;
						ApiWrapper.checkAuth(NewOrderMapActivity.this); // запускаем процесс авторизации
					}
				}
			});
		}
	}

	// Создаем объект заказа
	private void createOrderObject() {
		// Each call replaces mOrder with a fresh Order; the suggest item is set only when one
		// exists, and the other pickup fields are copied even when null.
		mOrder = new Order(this);
		mOrder.getFrom().setSource(mOrderAddress);
		if (mSuggestItem != null)
			mOrder.getFrom().setSuggestItem(mSuggestItem);
		mOrder.getFrom().setEntrance(mFromEntrance);
		mOrder.getFrom().setApartment(mFromApartment);
		mOrder.getFrom().setComment(mOrderComment);
	}

	@Override
	protected void setupLocation() {
		super.setupLocation();
		GeoUtils.CommonGeoPoint location = new GeoUtils.CommonGeoPoint(mLastLocation.getLatitude(), mLastLocation.getLongitude());
		// After the base setup, the map's own-location marker is placed at mLastLocation.
		mMapFragment.setMyLocationPosition(location, true);
	}

	@Override
	public void onPromoCodeCheckSuccess(String promoCode, boolean isSuccess, String requestingAction) {
		// A valid code sends the current mOrder together with the code through the shared
		// listener; an invalid one only shows an error and nothing is sent.
		if (isSuccess){
			ApiWrapper.createNewOrderAfterCodeCheck(NewOrderMapActivity.this, mOrder, mCreateNewOrderListener, promoCode);
		} else {
			MessageProvider.showMessage(this, R.string.promoCodeError);
		}
	}

}
