/*
 * Lists the host activity's crews in a vertical RecyclerView with a divider under every row,
 * including the last. The host must implement OnListFragmentInteractionListener, and through it
 * supplies the crew list. The adapter is also handed this listener. The activity and listener are
 * stored in onAttach and cleared in onDetach, and updateCrews pulls a fresh list from the host
 * only while the fragment is added.
 */
package ru.zenrenix.tmtaxicaller.gui.forms;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration;

import java.util.List;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.domain.CrewInfo;
import ru.zenrenix.tmtaxicaller.gui.misc.CrewsListAdapter;
import ru.zenrenix.tmtaxicaller.gui.misc.CrewsSource;

public class CrewsListFragment extends Fragment {

  private static final String TAG = "RecyclerViewFragment";

  private RecyclerView mRecyclerView;
  private RecyclerView.LayoutManager mLayoutManager;
  private CrewsListAdapter mCrewsListAdapter;
  private Activity mActivity;
  private OnListFragmentInteractionListener mListener;

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    // A host without the interface fails here, with the activity's name in the message.
    try {
      mActivity = activity;
      mListener = (OnListFragmentInteractionListener)activity;
    } catch (ClassCastException e) {
      throw new ClassCastException(activity.toString()
                                       + " must implement OnFragmentInteractionListener");
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater,
                           ViewGroup container,
                           Bundle savedInstance) {

    // Inflate the layout for this fragment
    View rootView = inflater.inflate(R.layout.fragment_drivers_list, container, false);
    // The root view is tagged with TAG.
    rootView.setTag(TAG);

    mRecyclerView = (RecyclerView)rootView.findViewById(R.id.driversRecyclerView);

    mRecyclerView.addItemDecoration(
        new HorizontalDividerItemDecoration.Builder(inflater.getContext())
            .showLastDivider()
            .build());

    mLayoutManager = new LinearLayoutManager(getActivity());

    mCrewsListAdapter = new CrewsListAdapter(mActivity);
    mCrewsListAdapter.setOnListFragmentInteractionListener(mListener);
    final List<CrewInfo> crews = mListener.getCrews();
    // A null list leaves the adapter empty until updateCrews supplies crews.
    if (crews != null) {

      mCrewsListAdapter.setCrews(crews);
      mCrewsListAdapter.notifyDataSetChanged();
    }

    mRecyclerView.setLayoutManager(mLayoutManager);

    // Set the crews adapter as the adapter for RecyclerView.
    mRecyclerView.setAdapter(mCrewsListAdapter);

    return rootView;
  }

  @Override
  public void onDetach() {
    super.onDetach();
    mActivity = null;
    mListener = null;
  }

  public void updateCrews() {
    // The isAdded check is needed because mListener is null after onDetach.
    if (isAdded()) {
      mCrewsListAdapter.setCrews(mListener.getCrews());
    }
  }

  /**
   * The host both provides the crews (as a CrewsSource) and is told the id of a crew chosen from
   * the list.
   */
  public interface OnListFragmentInteractionListener extends CrewsSource {

    void onCrewSelectedFromList(int crewId);
  }
}
