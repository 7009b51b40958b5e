/*
 * Shows CrewInfo entries in a RecyclerView, one list_item_crew row per crew with the car title,
 * colour and a formatted distance. A tapped row reports its crew id to the fragment listener. The
 * adapter keeps the list it is given rather than a copy, and setCrews swaps in a new list and
 * redraws with notifyDataSetChanged. Taps are throttled through one timestamp that all rows share.
 */
package ru.zenrenix.tmtaxicaller.gui.misc;

import android.content.Context;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.domain.CrewInfo;
import ru.zenrenix.tmtaxicaller.gui.forms.CrewsListFragment;
import ru.zenrenix.tmtaxicaller.utils.GeoUtils;

/**
 * Адаптер для списка экипажей.
 */
public class CrewsListAdapter extends RecyclerView.Adapter<CrewsListAdapter.ViewHolder> {

    private List<CrewInfo> mCrews;
    private CrewsListFragment.OnListFragmentInteractionListener mCrewSelectedListener;
    /**
     * Time of the last accepted tap in elapsedRealtime milliseconds, shared across rows, so a tap
     * on any row within one second of an accepted tap anywhere is dropped.
     */
    private long mLastClickTime = 0;

    private Context mContext;

    /**
     * Конструктор.
     * @param context Контекст.
     * @param crews Список экипажей.
     */
    public CrewsListAdapter(Context context, List<CrewInfo> crews) {
        this.mContext = context;
        this.mCrews = crews;
    }

    /**
     * Конструктор.
     * @param context Контекст.
     */
    public CrewsListAdapter(Context context) {
        // Starts with an empty list so getItemCount returns 0 until setCrews is called.
        this(context, new ArrayList<CrewInfo>());
    }

    /**
     * Устанавливает экипажи.
     * @param crews Список экипажей.
     */
    public void setCrews(List<CrewInfo> crews){
        mCrews = crews;
        notifyDataSetChanged();
    }

    /**
     * Устанавливает обработчик интерфейса списка.
     * @param listener Слушатель.
     */
    public void setOnListFragmentInteractionListener(CrewsListFragment.OnListFragmentInteractionListener listener){
        mCrewSelectedListener = listener;
    }

    /**
     * Создает ViewHolder элемента.
     * @param parent родительский ViewGroup.
     * @param viewType тип.
     * @return ViewHolder.
     */
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_crew, parent, false);
        return new ViewHolder(view);
    }

    /**
     * Связывает данные с view элементами.
     * @param holder ViewHolder.
     * @param position Номер элемента.
     */
    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // The listener is set again on every bind because holders are recycled; the captured crew
        // makes a tap report the crew bound to that holder at that moment.
        final CrewInfo crew = mCrews.get(position);

        holder.carTitle.setText(crew.getCar().toString());
        holder.carColor.setText(crew.getCar().getColor());
        String crewDistanceString = getCrewDistanceString(crew.getDistance());
        holder.crewDistanceInfo.setText(crewDistanceString);

        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Example: after a tap accepted at 5000 ms, a tap at 5600 is ignored (600 < 1000)
                // and leaves the timestamp at 5000, so a tap at 6100 passes. The timestamp is
                // updated even when no listener is set.
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000){
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();
                if (mCrewSelectedListener != null){
                    mCrewSelectedListener.onCrewSelectedFromList(crew.getId());
                }

            }
        });
    }

    /**
     * Treats the distance as meters: below GeoUtils.METERS_IN_KM it is rounded to a whole number
     * for crewDistanceFormat; at or above it, it is divided down to a fractional kilometre value
     * for crewDistanceFormatKM.
     */
    private String getCrewDistanceString(double distance){
        String result;
        if (distance < GeoUtils.METERS_IN_KM){
            result = mContext.getString(R.string.crewDistanceFormat, Math.round(distance));
        }else{
            result = mContext.getString(R.string.crewDistanceFormatKM, distance / GeoUtils.METERS_IN_KM);
        }
        return result;
    }

    /**
     * Возвращает количество элементов.
     * @return Количество.
     */
    @Override
    public int getItemCount() {
        return mCrews.size();
    }


    /**
     * Класс описывает UI элементы одного экипажа.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public View rootView;
        public TextView carTitle;
        public TextView carColor;
        public TextView crewDistanceInfo;

        /**
         * The three text views are looked up once per holder, so binding only sets text.
         */
        public ViewHolder(View view) {
            super(view);
            rootView = view;
            carTitle  = (TextView)view.findViewById(R.id.carTitle);
            carColor = (TextView)view.findViewById(R.id.carColor);
            crewDistanceInfo = (TextView)view.findViewById(R.id.crewDistanceInfo);
        }
    }
}
