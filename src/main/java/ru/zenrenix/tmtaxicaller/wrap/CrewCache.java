/*
 * Keeps, in one lazily created instance, the crew groups and crew services (requirements) the
 * server offers, plus the client's bonus figures for orders. On creation it loads the lists saved
 * in settings. refresh fetches both lists separately, replaces the in-memory maps, notifies the
 * listener and saves the raw JSON for the next start. Each service maps to the group ids it
 * applies to, and getCrewGroups builds, for every group, a fresh CrewGroup whose requirements are
 * the services allowed for that group. updateBalance pulls client info through ClientProvider and
 * keeps the bonus figures that getBonusValue turns into the amount usable for an order.
 */
package ru.zenrenix.tmtaxicaller.wrap;

import android.content.Context;

import com.fernandocejas.frodo.annotation.RxLogObservable;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.zenrenix.tmtaxicaller.api.ApiWrapper;
import ru.zenrenix.tmtaxicaller.utils.ToolsLoader;

import rx.Observable;
import rx.functions.Func2;
import rx.subjects.AsyncSubject;

public class CrewCache {
    /**
     * Volatile, so the double-checked creation in instance() publishes a fully built object.
     */
    private volatile static CrewCache mInstance;

    /**
     * Each map is replaced as a whole and not edited in place, and it is volatile so readers pick
     * up the newest one; LinkedHashMap keeps the server's order.
     */
    private volatile Map<Integer, String> mCrewGroups;
    private volatile Map<Integer, String> mCrewServices;
    /**
     * Service id to the ids of the groups the service applies to; a null list stands for all
     * groups.
     */
    private volatile Map<Integer, List<Integer>> mGroupsForServices;
    private volatile boolean mUseBonus = false;
    /**
     * These four are filled by updateBalance and stay false or zero until it runs.
     */
    private boolean mHasBonus = false;
    private double mBonusValue = 0;
    private boolean mLimitBonus = false;
    private double mBonusLimitValue = 0;

    /**
     * The context passed to the first instance() call; later calls ignore their argument and keep
     * this one.
     */
    private Context mContext;

    /**
     * A group together with its own list of requirements, whose checked flags can be changed by
     * the holder.
     */
    public static class CrewGroup {
        private int mCrewGroupId;
        private List<Requirement> mRequirements;
        private String mName;

        public CrewGroup(int crewGroupId, String name, List<Requirement> requirements) {
            mCrewGroupId = crewGroupId;
            mRequirements = requirements;
            mName = name;
        }

        /**
         * Deep copy: each Requirement is copied too, so toggling checks on the copy leaves the
         * source group unchanged.
         */
        public CrewGroup(CrewGroup crewGroup) {
            mCrewGroupId = crewGroup.getId();
            mName = crewGroup.getName();
            mRequirements = new ArrayList<>();
            for (Requirement originRequirement : crewGroup.getRequirements()) {
                mRequirements.add(new Requirement(originRequirement));
            }
        }

        public int getId() {
            return mCrewGroupId;
        }

        public List<Requirement> getRequirements() {
            return mRequirements;
        }

        public String getName() {
            return mName;
        }
    }

    public static class Requirement {
        private int mRequirementId;
        private boolean mIsChecked;
        private String mName;

        public Requirement(int requirementId, String name, boolean isChecked) {
            mRequirementId = requirementId;
            mIsChecked = isChecked;
            mName = name;
        }

        public Requirement(Requirement requirement) {
            mRequirementId = requirement.getId();
            mIsChecked = requirement.isChecked();
            mName = requirement.getName();
        }

        /**
         * New requirements start unchecked.
         */
        public Requirement(int requirementId, String name) {
            this(requirementId, name, false);
        }

        public boolean isChecked() {
            return mIsChecked;
        }

        public void setIsChecked(boolean value) {
            mIsChecked = value;
        }

        public int getId() {
            return mRequirementId;
        }

        public String getName() {
            return mName;
        }
    }

    /**
     * Reads the saved data synchronously during construction, so the lists are usable before any
     * network refresh.
     */
    private CrewCache(Context context) {
        mContext = context;

        load();
    }

    public static CrewCache instance(Context context) {
        if (mInstance == null) {
            synchronized (CrewCache.class) {
                if (mInstance == null) {
                    mInstance = new CrewCache(context);
                }
            }
        }
        return mInstance;
    }


    private void load() {

        SettingsProvider settingsProvider = new SettingsProvider(mContext);

        JSONArray json = settingsProvider.getCrewGroups();
        // Services without their own list keep no group ids and count for every group known when
        // the requirements are read.
        mCrewGroups = json != null ? loadFromJson(json) : new LinkedHashMap<Integer, String>();
        // The same services array feeds both the names and the groups-for-services map, so the two
        // share their keys.
        json = settingsProvider.getCrewServices();
        mCrewServices = json != null ? loadFromJson(json) : new LinkedHashMap<Integer, String>();
        mGroupsForServices = json != null ? loadGroupsForServicesFromJson(json) : new LinkedHashMap<Integer, List<Integer>>();

        // The bonus choice is read from settings, where setUseBonus writes it.
        mUseBonus = settingsProvider.useBonus();
    }

    /**
     * The two requests are independent: either may finish first, and each one reports its own
     * success. Each failure calls onError, so a listener can receive onError twice when both
     * requests fail.
     */
    public void refresh(final CrewGroupsResultListener listener) {
        ApiWrapper.getCrewGroups(mContext, new ApiWrapper.GetCrewDataListener() {
            @Override
            public void onResult(JSONArray json) {
                mCrewGroups = loadFromJson(json);

                if (listener != null)
                    listener.onCrewGroupsSuccess();

                // Saved only after the parsed map is in place and the listener has run.
                new SettingsProvider(mContext).setCrewGroups(json);
            }

            @Override
            public void onError(int errorCode) {
                if (listener != null) {
                    listener.onError();
                }
            }
        });

        ApiWrapper.getCrewServices(mContext, new ApiWrapper.GetCrewDataListener() {
            @Override
            public void onResult(JSONArray json) {
                mCrewServices = loadFromJson(json);
                mGroupsForServices = loadGroupsForServicesFromJson(json);

                if (listener != null)
                    listener.onCrewServicesSuccess();

                new SettingsProvider(mContext).setCrewServices(json);
            }

            @Override
            public void onError(int errorCode) {
                if (listener != null) {
                    listener.onError();
                }
            }
        });
    }

    @RxLogObservable
    public Observable<ToolsLoader.LoadResult> refreshObservable() {

        // One single-value subject per list; each one completes when its own request succeeds.
        final AsyncSubject<Void> crewGroupsSubject = AsyncSubject.create();
        final AsyncSubject<Void> crewServicesSubject = AsyncSubject.create();

        refresh(new CrewGroupsResultListener() {
            @Override
            public void onCrewGroupsSuccess() {
                crewGroupsSubject.onNext(null);
                crewGroupsSubject.onCompleted();
            }

            @Override
            public void onCrewServicesSuccess() {
                crewServicesSubject.onNext(null);
                crewServicesSubject.onCompleted();
            }

            @Override
            public void onError() {
                // Either request failing fails both subjects, so the combined observable errors
                // whichever list failed.
                crewServicesSubject.onError(new Exception("error loading services"));
                crewGroupsSubject.onError(new Exception("error loading groups"));
            }
        });

        // combineLatest emits only after both subjects have produced their value, that is, after
        // both lists arrived; each AsyncSubject emits once, so the output is one LoadResult.
        return Observable.combineLatest(crewGroupsSubject, crewServicesSubject, new Func2<Void, Void, ToolsLoader.LoadResult>() {
            @Override
            public ToolsLoader.LoadResult call(Void aVoid, Void aVoid2) {
                return new ToolsLoader.LoadResult();
            }
        });
    }

    public void updateBalance(final ApiWrapper.SimpleListener listener) {
        // getInfo shows progress and always fetches again; ClientCache is updated as part of that
        // fetch.
        ClientProvider.instance().getInfo(mContext, new ApiWrapper.ClientInfoListener() {
            @Override
            public void onResult(ClientProvider.ClientInfo clientInfo) {

                if (clientInfo != null) {
                    ClientProvider.ClientInfo.Bonus bonus = clientInfo.getBonus();
                    // Uses canUseForOrder, so a balance at or below the start minimum counts as no
                    // bonus at all.
                    mHasBonus = bonus.canUseForOrder();
                    mBonusValue = bonus.getValue();
                    mLimitBonus = bonus.useMaximumForOrder();
                    mBonusLimitValue = bonus.getMaximumForOrder();
                }
                else {
                    // Null info resets the figures, so getBonusValue returns 0.
                    mHasBonus = false;
                    mBonusValue = 0;
                    mLimitBonus = false;
                    mBonusLimitValue = 0;
                }

                if (listener != null)
                    listener.onResult();
            }
        });
    }

    /**
     * Maps each object's "id" to its "name"; a repeated id keeps its first position but takes the
     * later name. A malformed entry stops parsing, yet the entries before it are kept; for
     * example, a failure at index 3 returns the entries from 0 to 2.
     */
    private Map<Integer, String> loadFromJson(JSONArray json) {
        Map<Integer, String> result = new LinkedHashMap<>();

        try {
            for (int i = 0; i < json.length(); ++i) {
                JSONObject data = json.getJSONObject(i);

                result.put(data.getInt("id"), data.getString("name"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    private Map<Integer, List<Integer>> loadGroupsForServicesFromJson(JSONArray json) {
        Map<Integer, List<Integer>> result = new LinkedHashMap<>();

        try {
            for (int i = 0; i < json.length(); ++i) {
                JSONObject data = json.getJSONObject(i);
                List<Integer> groupIds;

                // Without an explicit list a service is available for all crew groups, null here
                if (data.optJSONArray("crew_groups") != null) {
                    // Every element must be an int; a non-int ends the whole parse through the
                    // catch below.
                    groupIds = convertToIntegerList(data.optJSONArray("crew_groups"));
                } else {
                    groupIds = null;
                }

                // A missing "id" stops the loop the same way, keeping the services read so far.
                result.put(data.getInt("id"), groupIds);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    private List<Integer> convertToIntegerList(JSONArray jsonArray) throws JSONException {
        List<Integer> result = new ArrayList<>();

        for (int i = 0; i < jsonArray.length(); i++) {
            result.add(jsonArray.getInt(i));
        }

        return result;
    }

    private Map<Integer, String> internalGetCrewGroups() {
        return mCrewGroups;
    }

    private Map<Integer, String> internalGetCrewServices() {
        return mCrewServices;
    }

    private Map<Integer, List<Integer>> internalGetGroupsForServices() {
        return mGroupsForServices;
    }

    public boolean crewGroupsVisible() {
        // Empty or missing groups hide the group choice.
        return mCrewGroups != null && mCrewGroups.size() != 0;
    }

    public boolean crewSettingsVisible() {
        return mCrewServices != null && mCrewServices.size() != 0;
    }

    public boolean isAllHidden() {
        return !crewGroupsVisible() && !crewSettingsVisible();
    }

    public List<CrewGroup> getCrewGroups() {
        List<CrewGroup> result = new ArrayList<>();

        // Builds new objects on each call, so callers can change checked flags without touching
        // the cache.
        for (Map.Entry<Integer, String> entry: internalGetCrewGroups().entrySet()) {
            result.add(new CrewGroup(entry.getKey(), entry.getValue(), getGroupRequirements(entry.getKey())));
        }

        return result;
    }

    private List<Requirement> getGroupRequirements(Integer groupId) {
        List<Requirement> result = new ArrayList<>();

        for (Map.Entry<Integer, List<Integer>> entry: internalGetGroupsForServices().entrySet()) {
            // A service is attached when it has no group list or its list contains this group. For
            // example, a service with [1, 2] appears under groups 1 and 2, and a service with null
            // appears under every group.
            if (entry.getValue() == null || entry.getValue().contains(groupId))
                result.add(new Requirement(entry.getKey(), internalGetCrewServices().get(entry.getKey())));
        }

        return result;
    }

    public String getRequirementName(Integer requirementId) {
        // Returns null for an id that is not among the cached services.
        return internalGetCrewServices().get(requirementId);
    }

    public boolean useBonus() {
        return mUseBonus;
    }

    public boolean hasBonus() {
        return mHasBonus;
    }

    public void setUseBonus(boolean value) {
        // Kept both in memory and in settings, so load() restores it on the next start.
        mUseBonus = value;

        SettingsProvider settingsProvider = new SettingsProvider(mContext);

        settingsProvider.setUseBonus(value);
    }

    public double getBonusValue() {
        // For example, with a balance of 300 and a limit of 200, the limit on gives 200 and the
        // limit off gives 300; without a usable bonus the result is 0.
        return hasBonus() ? (mLimitBonus ? Math.min(mBonusLimitValue, mBonusValue) : mBonusValue) : 0;
    }

    public List<Requirement> getAllRequirements() {
        List<Requirement> result = new ArrayList<>();

        // Unlike getCrewGroups, this lists every service regardless of group, each one unchecked.
        for (Map.Entry<Integer, String> entry : mCrewServices.entrySet())
            result.add(new Requirement(entry.getKey(), entry.getValue()));

        return result;
    }

    public interface CrewGroupsResultListener {
        void onCrewGroupsSuccess();
        void onCrewServicesSuccess();
        void onError();
    }
}
