/*
 * Shows a pickable list of either cities or taxi services and returns the choice to the calling
 * activity as a result. A caller goes through selectCities or selectServices, which store the list
 * in a static SparseArray under a fresh id and start this activity with that id and a type in the
 * intent. onCreate then looks the list up by id and builds the matching adapter. A tap puts the
 * chosen city, or the service key and name, into the result intent and finishes. Service icons are
 * also cached by key in a static map that getBitmap reads.
 */
package ru.zenrenix.tmtaxicaller.gui.forms;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.api.ApiCaller;
import ru.zenrenix.tmtaxicaller.utils.ActivityUtils;
import ru.zenrenix.tmtaxicaller.utils.ViewUtils;
import ru.zenrenix.tmtaxicaller.wrap.MessageProvider;
import ru.zenrenix.tmtaxicaller.wrap.ServiceListProvider;
import ru.zenrenix.tmtaxicaller.wrap.ServiceListProvider.CityInfo;
import ru.zenrenix.tmtaxicaller.wrap.ServiceListProvider.LoadIconListener;
import ru.zenrenix.tmtaxicaller.wrap.ServiceListProvider.ServiceInfo;

/**
 * Активность списка
 */
public class ListActivity extends TaxiCallerActivity {
    /**
     * Intent extra keys: the id under which the list sits in mLists, and which of the two list
     * types to build.
     */
    private static final String LIST_ID_PARAM = "list_id";
    private static final String LIST_TYPE_PARAM = "list_type";

    private static final int LIST_CITES = 1;
    private static final int LIST_SERVICES = 2;

    /**
     * Lists handed from select to onCreate by id, so the objects stay in memory instead of being
     * put into the intent; being static, they last only as long as the process.
     */
    private static final SparseArray<Object> mLists = new SparseArray<>();

    /**
     * Source of list ids; generateListId hands out the current value and then increments it,
     * giving 0, 1, 2 and so on.
     */
    private static volatile int mListId = 0;

    /**
     * Service icons keyed by service key, filled by setIcon and by late icon loads, and read
     * through getBitmap.
     */
    private static Map<String, Bitmap> mBitmapList = new HashMap<>();

    private ListView mListView;
    /**
     * Kept so setupLocation can search the cities for the one containing the current position.
     */
    private List<CityInfo> mCitiesList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Returns early when the base class has already decided to finish during its own onCreate.
        if (isFinishing()) {
            return;
        }

        // After the process was restored the static map no longer holds the list; the caller then
        // gets a cancel.
        if (mLists.get(getIntent().getIntExtra(LIST_ID_PARAM, -1)) == null) {
            finish();
            return;
        }

        // A missing type extra reads as 0, which matches neither case, so no layout is set.
        int type = getIntent().getIntExtra(LIST_TYPE_PARAM, 0);
        switch (type) {
            case LIST_CITES:
                // Asks the base class for a location; the city containing it is filled in later by
                // setupLocation in this layout's current-location item.
                getCurrentLocation();
                setContentView(R.layout.activity_city_list);
                mListView = (ListView) findViewById(R.id.listView);
                // The raw cast works because selectCities stored a List of CityInfo under this id.
                setupCities((List) mLists.get(getIntent().getIntExtra(LIST_ID_PARAM, -1)));
                break;
            case LIST_SERVICES:
                setContentView(R.layout.activity_list);
                mListView = (ListView) findViewById(R.id.listView);
                setupServices((List) mLists.get(getIntent().getIntExtra(LIST_ID_PARAM, -1)));
                break;
        }
    }

    @Override
    protected boolean needCustomizationForStart() {
        return false;
    }

    @Override
    protected boolean isNavigationDrawerEnabled() {
        return false;
    }

    /**
     * One row per service, with the position used as the item id; a tap returns the service key as
     * "selected_service" and its name as "selected_service_name" with RESULT_OK.
     */
    private void setupServices(final List<ServiceInfo> services) {
        mActionBar.setTitle(R.string.menuSelectService);

        mListView.setAdapter(new BaseAdapter() {

            @Override
            public int getCount() {
                return services.size();
            }

            @Override
            public Object getItem(int position) {
                return services.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Rows are recycled: a view is inflated only when the list has none to reuse, and
                // setServiceViewData rewrites every field of it.
                if (convertView == null) {
                    convertView = View.inflate(ListActivity.this, R.layout.list_item_company, null);
                }
                setServiceViewData(services.get(position), convertView);

                return convertView;
            }
        });

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent resultData = new Intent();
                resultData.putExtra("selected_service", services.get(position).getKey());
                resultData.putExtra("selected_service_name", services.get(position).getName());
                setResult(RESULT_OK, resultData);
                finish();
            }
        });
    }

    /**
     * Fills a row with the service name and its cities joined by ", " (two cities A and B show as
     * "A, B"). It highlights the row when the service equals the provider's selected one and wires
     * the info icon. The icon is set at once, or later when it loads.
     */
    private void setServiceViewData(final ServiceInfo service, final View view) {
        TextView taxiName = (TextView) view.findViewById(R.id.taxiName);
        taxiName.setText(service.getName());
        TextView taxiArea = (TextView) view.findViewById(R.id.taxiArea);
        taxiArea.setText(TextUtils.join(", ", service.getCitiesForShow()));
        final ImageView infoIcon = (ImageView) view.findViewById(R.id.infoIcon);
        final ImageView taxiIcon = (ImageView) view.findViewById(R.id.taxiIcon);
        // The row's service, so a late icon is not set on a row recycled for another service.
        taxiIcon.setTag(service);

        ServiceInfo selectedService = ServiceListProvider.instance().getSelectedService();
        boolean isSelectedService = service.equals(selectedService);
        // Set for every row, so a recycled row does not keep the accent background.
        view.setBackgroundColor(isSelectedService ? getResources().getColor(R.color.accent) : Color.TRANSPARENT);

        infoIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTaxiInfo(service);
            }
        });

        // Holds the service's monitor while checking for the icon and registering the listener, so
        // another thread synchronizing on the same service cannot interleave between those two
        // steps.
        synchronized (service) {
            if (service.getIcon() != null) {
                setIcon(taxiIcon, service);
            } else {
                // One listener per service: a recycled row that registers again replaces the
                // earlier one, which may point at an ImageView now showing a different service;
                // the tag tells.
                service.setListener(new LoadIconListener() {
                    @Override
                    public void onLoad() {
                        // The views are touched only on the UI thread, so the work is posted
                        // there.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (taxiIcon.getTag() == service) {
                                    setIcon(taxiIcon, service);
                                } else {
                                    // The row has been reused for another service, so the icon is
                                    // only cached, letting getBitmap still find it by key.
                                    mBitmapList.put(service.getKey(), service.getIcon());
                                }
                            }
                        });
                    }
                });
            }
        }
    }

    /**
     * Requests the office info with a timeout taken from resources. On error code 0 it copies the
     * "data" object, adds "key" with the service key and passes it as a JSON string to
     * OfficeInfoActivity. A non-zero code goes to MessageProvider. Null data does nothing, and a
     * missing "data" object only prints a stack trace.
     */
    private void showTaxiInfo(final ServiceInfo service) {
        int timeout = getResources().getInteger(R.integer.check_connection_timeout);
        ApiCaller.getCustomOfficeInfo(this, service.getKey(), timeout, new ApiCaller.ResultListener() {
            @Override
            public void onResult(int errorCode, JSONObject dataObj) {
                if (errorCode == 0) {
                    if (dataObj != null) {
                        try {
                            JSONObject obj = dataObj.getJSONObject("data");
                            obj.put("key", service.getKey());
                            Intent intent = new Intent(ListActivity.this, OfficeInfoActivity.class);
                            intent.putExtra("data", obj.toString());
                            startActivity(intent);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    MessageProvider.showError(ListActivity.this, errorCode, dataObj);
                }
            }
        });
    }

    /**
     * Shows the icon and caches it by service key for getBitmap.
     */
    private void setIcon(ImageView taxiIcon, ServiceInfo service) {
        Bitmap icon = service.getIcon();
        taxiIcon.setImageBitmap(icon);
        mBitmapList.put(service.getKey(), icon);
    }

    /**
     * Stores the list for setupLocation; a tapped row returns city.toString() as "selected_city".
     */
    private void setupCities(final List<ServiceListProvider.CityInfo> cities) {
        mCitiesList = cities;
        mActionBar.setTitle(R.string.menuSelectCity);

        mListView.setAdapter(new BaseAdapter() {

            @Override
            public int getCount() {
                return cities.size();
            }

            @Override
            public Object getItem(int position) {
                return cities.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = View.inflate(ListActivity.this, R.layout.list_item_city, null);
                }
                setCityViewData(cities.get(position), convertView);

                return convertView;
            }
        });

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectCity(cities.get(position).toString());
            }
        });
    }

    private void setCityViewData(CityInfo city, View view) {
        TextView textView = (TextView) view.findViewById(R.id.textView1);
        textView.setText(city.toString());

        String selectedCity = ServiceListProvider.instance().getSelectedCity();
        // Compares getName, not the toString shown in the row; a null selected city leaves every
        // check mark hidden.
        boolean visible = city.getName().equals(selectedCity);
        ImageView selectedImage = (ImageView) view.findViewById(R.id.selectedMark);
        ViewUtils.setViewVisible(selectedImage, visible);
    }


    /**
     * The first city whose area contains the last location wins, because the loop breaks on it. If
     * one is found, the item shows its name and, on a tap, returns that name rather than toString.
     * Otherwise the item shows the not-found text and has no click handler.
     */
    @Override
    protected void setupLocation() {
        final TextView currentLocationItem = (TextView) findViewById(R.id.currentLocationItem);

        String cityName = null;
        for (CityInfo city : mCitiesList) {
            if (city.isWithin(mLastLocation.getLatitude(), mLastLocation.getLongitude())) {
                cityName = city.getName();
                break;
            }
        }

        final String currentCityName = cityName;
        if (currentCityName != null) {
            currentLocationItem.setText(currentCityName);
            currentLocationItem.setBackgroundResource(R.drawable.list_selector);
            currentLocationItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectCity(currentCityName);
                }
            });
        } else {
            currentLocationItem.setText(R.string.cityNotFound);
        }
    }

    /**
     * Shared exit for a list tap and the current-location item: returns the city under
     * "selected_city" with RESULT_OK.
     */
    private void selectCity(String city) {
        Intent resultData = new Intent();
        resultData.putExtra("selected_city", city);
        setResult(RESULT_OK, resultData);
        finish();
    }

    /**
     * The caller's onActivityResult tells the two list types apart by the request code
     * (SELECT_CITY_REQUEST for cities, SELECT_SERVICE_REQUEST for services).
     */
    private static void select(TaxiCallerActivity parent, Object list, int type, int requestCode) {
        Intent intent = new Intent(parent, ListActivity.class);
        int listId = generateListId();
        // Stored before the activity starts, so onCreate can find the list by the id in the
        // intent.
        mLists.append(listId, list);
        intent.putExtra(LIST_ID_PARAM, listId);
        intent.putExtra(LIST_TYPE_PARAM, type);
        parent.startActivityForResult(intent, requestCode);
    }

    public static void selectCities(TaxiCallerActivity parent, List<CityInfo> cities) {
        select(parent, cities, LIST_CITES, ActivityUtils.SELECT_CITY_REQUEST);
    }

    public static void selectServices(TaxiCallerActivity parent, List<ServiceInfo> services) {
        select(parent, services, LIST_SERVICES, ActivityUtils.SELECT_SERVICE_REQUEST);
    }

    private static int generateListId() {
        return mListId++;
    }

    /**
     * Returns null for a key whose icon has not been set or loaded yet.
     */
    public static Bitmap getBitmap(String officeKey) {
        return mBitmapList.get(officeKey);
    }
}
