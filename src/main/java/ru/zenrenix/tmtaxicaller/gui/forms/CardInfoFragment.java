/*
 * Shows one payment card's number and brand icon and offers a delete action from the options menu.
 * The card id, number and brand travel in the arguments bundle from newInstance, are read back in
 * onCreate and are placed into the views in onCreateView. The host activity must implement
 * CardInfoFragmentListener, or attaching throws. The host receives the title on resume and the
 * card id on delete, and the reference to it is cleared on detach.
 */
package ru.zenrenix.tmtaxicaller.gui.forms;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.domain.payment.Card;
import ru.zenrenix.tmtaxicaller.gui.misc.CommonFragmentListener;
import ru.zenrenix.tmtaxicaller.utils.ViewUtils;

public class CardInfoFragment extends TaxoPhoneFragment {

    private static final String CARD_BRAND = "card_brand";
    private static final String CARD_NUMBER = "card_number";
    private static final String CARD_ID = "card_id";
    private CardInfoFragmentListener presenter;
    private String cardBrand;
    private String cardNumber;
    private String cardId;
    private ImageView cardIconView;
    private TextView cardNumberView;


    public CardInfoFragment() {
        // Required empty public constructor
    }

    /**
     * Arguments are used instead of constructor parameters so the values survive the framework
     * recreating the fragment through the empty constructor.
     */
    public static CardInfoFragment newInstance(String cardId, String number, String brand) {
        CardInfoFragment fragment = new CardInfoFragment();
        Bundle args = new Bundle();
        args.putString(CARD_ID, cardId);
        args.putString(CARD_NUMBER, number);
        args.putString(CARD_BRAND, brand);
        fragment.setArguments(args);
        return fragment;
    }

    public static CardInfoFragment newInstance(Card card) {
        return CardInfoFragment.newInstance(card.getId(), card.getNumber(), card.getBrand());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the three fields stay null.
        if (getArguments() != null) {
            cardId = getArguments().getString(CARD_ID);
            cardNumber = getArguments().getString(CARD_NUMBER);
            cardBrand = getArguments().getString(CARD_BRAND);
        }
        // Needed for onCreateOptionsMenu to be called, which adds the delete item.
        setHasOptionsMenu(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        presenter.onSetTitle(getString(R.string.cardInfoTitle));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_card_info, container, false);
        cardIconView = (ImageView)rootView.findViewById(R.id.cardIcon);
        cardNumberView = (TextView)rootView.findViewById(R.id.cardNumber);
        // Runs after onCreate, so the fields read from the arguments are already set.
        setupViews();
        return rootView;
    }

    private void setupViews() {
        cardNumberView.setText(cardNumber);
        setupCardIcon();
    }

    private void setupCardIcon() {
        ViewUtils.setImageViewWithBrand(cardIconView, cardBrand);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof CardInfoFragmentListener) {
            presenter = (CardInfoFragmentListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement CardInfoFragmentListener");
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (activity instanceof CardInfoFragmentListener) {
            presenter = (CardInfoFragmentListener) activity;
        } else {
            throw new RuntimeException(activity.toString() + " must implement CardInfoFragmentListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        presenter = null;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.card_info_actions, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Delete passes the stored card id to the host and reports the item as handled. Other
        // items go to the superclass.
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.menuDelete:
                presenter.onCardDeleteButtonClicked(cardId);
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Contract the host activity implements, adding the delete callback to the common fragment
     * callbacks such as onSetTitle.
     */
    public interface CardInfoFragmentListener extends CommonFragmentListener{
        void onCardDeleteButtonClicked(String cardId);
    }

}
