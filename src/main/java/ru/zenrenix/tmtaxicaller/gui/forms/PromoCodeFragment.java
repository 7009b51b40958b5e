/*
 * Shows a promo code and a text about the bonuses tied to it. newInstance packs the code and two
 * bonus sums into the fragment's arguments, and onCreate reads them back into fields. onCreateView
 * inflates the layout and finds the two text views, and onViewCreated then fills them, so the
 * views are always looked up before any text is set. The host must implement the empty listener
 * interface: this is checked when the fragment attaches, and the reference is cleared when it
 * detaches.
 */
package ru.zenrenix.tmtaxicaller.gui.forms;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.utils.StringUtils;

public class PromoCodeFragment extends Fragment {
    private static final String PROMO_CODE_PARAM = "promo_code";
    private static final String REFERRER_BONUS_SUM_PARAM = "referrer_bonus_sum";
    private static final String REFERRAL_BONUS_SUM_PARAM = "referral_bonus_sum";

    private String promoCode;
    private double referrerBonusSum;
    private double referralBonusSum;

    private OnPromoCodeFragmentInteractionListener mListener;
    private View rootView;
    private TextView promoCodeText;
    private TextView bonusInformationText;

    public PromoCodeFragment() {
        // Required empty public constructor
    }

    /**
     * Values go into the arguments bundle rather than straight into fields, so they survive when
     * the system recreates the fragment through the empty constructor.
     */
    public static PromoCodeFragment newInstance(String promoCode, double referrerBonusSum, double referralBonusSum) {
        PromoCodeFragment fragment = new PromoCodeFragment();
        Bundle args = new Bundle();
        args.putString(PROMO_CODE_PARAM, promoCode);
        args.putDouble(REFERRER_BONUS_SUM_PARAM, referrerBonusSum);
        args.putDouble(REFERRAL_BONUS_SUM_PARAM, referralBonusSum);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, for example when built with the plain constructor, the fields keep
        // their defaults: a null code and sums of 0.0.
        if (getArguments() != null) {
            promoCode = getArguments().getString(PROMO_CODE_PARAM);
            referrerBonusSum = getArguments().getDouble(REFERRER_BONUS_SUM_PARAM);
            referralBonusSum = getArguments().getDouble(REFERRAL_BONUS_SUM_PARAM);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_promo_code, container, false);

        promoCodeText = (TextView) rootView.findViewById(R.id.promoCodeText);
        bonusInformationText = (TextView) rootView.findViewById(R.id.bonusInformation);

        return rootView;
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        promoCodeText.setText(promoCode);

        // The referral sum fills the first placeholder of bonusInformationString and the referrer
        // sum the second, so this order must match the string resource.
        bonusInformationText.setText(getString(
                R.string.bonusInformationString,
                StringUtils.formatBonusForPromoCode(referralBonusSum),
                StringUtils.formatBonusForPromoCode(referrerBonusSum)));
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the listener makes attaching fail with a RuntimeException
        // that names the host.
        if (context instanceof OnPromoCodeFragmentInteractionListener) {
            mListener = (OnPromoCodeFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnPromoCodeFragmentInteractionListener");
        }
    }

    /**
     * The same check for the Activity-based callback, which older platform versions call instead
     * of the Context one.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof OnPromoCodeFragmentInteractionListener) {
            mListener = (OnPromoCodeFragmentInteractionListener) activity;
        } else {
            throw new RuntimeException(activity.toString()
                    + " must implement OnPromoCodeFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropped so the fragment keeps no reference to its host once detached.
        mListener = null;
    }

    public interface OnPromoCodeFragmentInteractionListener {}
}
