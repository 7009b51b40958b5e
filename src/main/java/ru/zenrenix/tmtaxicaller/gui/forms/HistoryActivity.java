/*
 * Lists saved addresses from HistoryProvider, with a delete icon on each row. In new-order mode,
 * tapping a row opens a two-item menu to start an order from or to that address. setupList appends
 * the provider's items to mItems, which the tap and delete handlers index by list position. It
 * gives the adapter the provider's own list. Before creating an order, the code checks
 * authorization. An authorized user is sent to the existing orders screen when orders already
 * exist. An unauthorized user goes straight to order creation.
 */
package ru.zenrenix.tmtaxicaller.gui.forms;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.api.ApiWrapper;
import ru.zenrenix.tmtaxicaller.domain.SuggestItem;
import ru.zenrenix.tmtaxicaller.gui.forms.dialogs.ContextMenuDialog;
import ru.zenrenix.tmtaxicaller.gui.misc.CommonMenuHandler;
import ru.zenrenix.tmtaxicaller.utils.StringUtils;
import ru.zenrenix.tmtaxicaller.wrap.HistoryProvider;

public class HistoryActivity extends TaxiCallerActivity {
    /**
     * These values must match the positions of the entries in R.array.historyMenu: 0 for "from"
     * and 1 for "to".
     */
    public static final int MENU_ITEM_ORDER_FROM = 0;
    public static final int MENU_ITEM_ORDER_TO = 1;
    private HistoryProvider mHistoryProvider;

    /**
     * Looked up by list position in the item click and delete handlers. setupList appends to it
     * without clearing it first.
     */
    private List<HistoryProvider.HistoryItem> mItems = new ArrayList<HistoryProvider.HistoryItem>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (isFinishing()) return;

        setContentView(R.layout.activity_history);

        mHistoryProvider = new HistoryProvider(this);
        setupList();
    }

    private void setupList() {

        ListView itemsList = (ListView) findViewById(R.id.listView);

        ArrayList<String> historyAddresses = new ArrayList<String>();
        for (HistoryProvider.HistoryItem item : mHistoryProvider.getItems()) {
            mItems.add(item);
            historyAddresses.add(item.toString());
        }

        // The adapter is built over mHistoryProvider.getItems(), not over mItems.
        itemsList.setAdapter(new HistoryListAdapter(this, R.layout.list_item_history_item, R.id.textView1, mHistoryProvider.getItems()));

        // Only in new-order mode do rows respond to taps. In other modes, deleting is the only
        // action.
        if (CommonMenuHandler.getOrderMode() == CommonMenuHandler.OrderMode.NewOrder) {
            itemsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, final int listItemPosition, long id) {
                    // The dialog's title is the tapped address, its entries come from
                    // R.array.historyMenu, and the chosen index selects the address type.
                    showDialog(new ContextMenuDialog(mItems.get(listItemPosition).toString(), getResources().getStringArray(R.array.historyMenu), new ContextMenuDialog.SelectItemListnener() {
                        @Override
                        public void onSelectItem(int menuItemPosition) {
                            switch (menuItemPosition) {
                                case HistoryActivity.MENU_ITEM_ORDER_FROM:
                                    createNewOrderWithAddress(listItemPosition, NewOrderInfoActivity.StartingAddressType.From);
                                    break;
                                case HistoryActivity.MENU_ITEM_ORDER_TO:
                                    createNewOrderWithAddress(listItemPosition, NewOrderInfoActivity.StartingAddressType.To);
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                    ));
                }
            });
        }
    }

    private void createNewOrderWithAddress(int position, final NewOrderInfoActivity.StartingAddressType addressType) {
        final HistoryProvider.HistoryItem item = mItems.get(position);

        // The progress dialog is shown before the asynchronous authorization check.
        showProgressDialog(false);

        ApiWrapper.isAuthorized(HistoryActivity.this, new ApiWrapper.BooleanListener() {
            @Override
            public void onResult(boolean isAuthorized) {
                if (isAuthorized) {
                    ApiWrapper.checkExistingOrders(HistoryActivity.this, new ApiWrapper.BooleanListener() {
                        @Override
                        public void onResult(boolean exist) {
                            if (exist) {
                                startExistingOrdersActivity();
                            } else {
                                // The "from" path passes the saved entrance, apartment and
                                // comment, with the suggest item as a JSON string or null. The
                                // "to" path passes the SuggestItem object and the address type.
                                if (addressType == NewOrderInfoActivity.StartingAddressType.From) {
                                    SuggestItem suggestItem = item.getSuggestItem();
                                    String jsonSuggestString = null;

                                    if (suggestItem != null) {
                                        jsonSuggestString = suggestItem.toJSON().toString();
                                    }

                                    NewOrderInfoActivity.createOrder(HistoryActivity.this,
                                            item.toString(),
                                            jsonSuggestString,
                                            item.getEntrance(),
                                            item.getApartment(),
                                            item.getComment());
                                } else {
                                    NewOrderInfoActivity.createOrder(HistoryActivity.this, item.toString(), item.getSuggestItem(), addressType);
                                }
                            }
                        }
                    });
                } else {
                    // Without authorization there is no existing-orders check; the order is
                    // created the same way as on the authorized path.
                    if (addressType == NewOrderInfoActivity.StartingAddressType.From) {
                        SuggestItem suggestItem = item.getSuggestItem();
                        NewOrderInfoActivity.createOrder(HistoryActivity.this,
                                item.toString(),
                                suggestItem != null ? suggestItem.toJSON().toString() : null,
                                item.getEntrance(),
                                item.getApartment(),
                                item.getComment());
                    } else {
                        NewOrderInfoActivity.createOrder(HistoryActivity.this, item.toString(), item.getSuggestItem(), addressType);
                    }
                }
            }
        });


    }

    @Override
    protected int getIgnoredMenuItemId() {
        return R.string.menuViewHistory;
    }

    @Override
    public boolean isSupportingActivity() {
        return true;
    }

    @Override
    protected int getTitleId() {
        return R.string.title_activity_history;
    }

    /**
     * super.getView fills textView1 from the item's toString. The rest of getView adds the delete
     * icon, the detail lines and a city-stripped name.
     */
    public class HistoryListAdapter extends ArrayAdapter<HistoryProvider.HistoryItem> {

        public HistoryListAdapter(Context context, int resource, int textViewResourceId, List<HistoryProvider.HistoryItem> objects) {
            super(context, resource, textViewResourceId, objects);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View result = super.getView(position, convertView, parent);

            ImageView img = (ImageView) result.findViewById(R.id.imageView1);
            // The position is captured when the row is bound. A click deletes that entry from the
            // provider and mItems, applies the provider's updates, then rebuilds the list and its
            // adapter.
            img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mHistoryProvider.deleteLast(position);
                    mItems.remove(position);
                    mHistoryProvider.applyUpdates();
                    setupList();
                }
            });

            TextView addressDetailText = (TextView) result.findViewById(R.id.addressDetailText);
            TextView nameText = (TextView) result.findViewById(R.id.textView1);
            TextView detailsText = (TextView) result.findViewById(R.id.detailsString);

            HistoryProvider.HistoryItem item = getItem(position);

            // Both branches set visibility because a recycled convertView may carry the state of a
            // previous row. The detail text shows only when the suggest item exists and its detail
            // text is not empty.
            if (item.getSuggestItem() != null && !StringUtils.isEmpty(item.getSuggestItem().getDetailText())) {
                addressDetailText.setVisibility(View.VISIBLE);
                addressDetailText.setText(item.getSuggestItem().getDetailText());
            } else {
                addressDetailText.setVisibility(View.GONE);
            }

            final String detailsString = HistoryProvider.detailsString(getContext(), item);
            // The details line is hidden when HistoryProvider returns an empty string, and shown
            // with that text otherwise.
            if (StringUtils.isEmpty(detailsString)) {
                detailsText.setVisibility(View.GONE);
            } else {
                detailsText.setVisibility(View.VISIBLE);
                detailsText.setText(detailsString);
            }

            // Replaces the toString text that super.getView set with the address stripped of its
            // city.
            nameText.setText(StringUtils.stripOfCity(item.toString()));
            return result;
        }
    }
}
