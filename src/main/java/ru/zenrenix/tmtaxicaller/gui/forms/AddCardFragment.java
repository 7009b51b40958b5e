/*
 * A form fragment that collects a card number, owner name, expiry and CVV and reports them to its
 * host. The host activity must implement AddCardFragmentInteractionListener, which onAttach
 * checks. Through that listener the fragment sets the screen title on each resume, and when the
 * host calls returnCardParameters it passes the four values to onAddCard. isDataAvailable lets the
 * host ask whether anything has been typed. The edit fields exist only after onCreateView, so both
 * of those methods require the view to have been created.
 */
package ru.zenrenix.tmtaxicaller.gui.forms;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.gui.misc.CardNumberInputWatcher;
import ru.zenrenix.tmtaxicaller.gui.misc.ClearableAutoCompleteTextView;
import ru.zenrenix.tmtaxicaller.gui.misc.CommonFragmentListener;
import ru.zenrenix.tmtaxicaller.gui.misc.CvvInputFilter;
import ru.zenrenix.tmtaxicaller.utils.StringUtils;
import ru.zenrenix.tmtaxicaller.utils.ViewUtils;

public class AddCardFragment extends TaxoPhoneFragment {

    /**
     * Set in onCreateView and null until the view exists.
     */
    private ClearableAutoCompleteTextView cardNumberEdit;
    private ClearableAutoCompleteTextView cardOwnerEdit;
    private ClearableAutoCompleteTextView expiryEdit;
    private ClearableAutoCompleteTextView cvvEdit;

    /**
     * The host activity, set in onAttach and cleared in onDetach.
     */
    private AddCardFragmentInteractionListener presenter;

    public AddCardFragment() {
        // Required empty public constructor
    }

    public static AddCardFragment newInstance() {
        AddCardFragment fragment = new AddCardFragment();
        Bundle args = new Bundle();

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view =  inflater.inflate(R.layout.fragment_add_card, container, false);

        cardNumberEdit = (ClearableAutoCompleteTextView) view.findViewById(R.id.cardNumber);
        cardNumberEdit.addTextChangedListener(new CardNumberInputWatcher());
        cardOwnerEdit = (ClearableAutoCompleteTextView) view.findViewById(R.id.cardOwner);
        // The owner name is uppercased as it is typed.
        cardOwnerEdit.setFilters(new InputFilter[] {
                new InputFilter.AllCaps()
        });
        expiryEdit = (ClearableAutoCompleteTextView) view.findViewById(R.id.expiry);
        cvvEdit = (ClearableAutoCompleteTextView) view.findViewById(R.id.cvv);

        expiryEdit.setFilters(new InputFilter[] {
                new CvvInputFilter()
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // onSetTitle comes from CommonFragmentListener, since the listener interface itself
        // declares only onAddCard.
        presenter.onSetTitle(getString(R.string.newCardTitle));
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Both onAttach overloads apply the same check, so a host lacking the interface fails fast
        // whichever overload the platform calls.
        if (context instanceof AddCardFragmentInteractionListener) {
            presenter = (AddCardFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement AddCardFragmentInteractionListener");
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (activity instanceof AddCardFragmentInteractionListener) {
            presenter = (AddCardFragmentInteractionListener) activity;
        } else {
            throw new RuntimeException(activity.toString()
                    + " must implement AddCardFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        presenter = null;
    }

    /**
     * True if at least one of the four fields holds text; for example, typing only a CVV still
     * gives true.
     */
    public boolean isDataAvailable() {
        return !ViewUtils.isEmptyTextView(cardNumberEdit) ||
                !ViewUtils.isEmptyTextView(cardOwnerEdit) ||
                !ViewUtils.isEmptyTextView(expiryEdit) ||
                !ViewUtils.isEmptyTextView(cvvEdit);
    }

    public void returnCardParameters() {

        // After onDetach the presenter is null and the call does nothing. Only the card number is
        // cleaned by StringUtils, and the other three values are sent as typed.
        if (presenter != null) {
            presenter.onAddCard(
                    StringUtils.cleanCardNumber(cardNumberEdit.getText().toString()),
                    cardOwnerEdit.getText().toString(),
                    expiryEdit.getText().toString(),
                    cvvEdit.getText().toString()
            );
        }
    }

    public interface AddCardFragmentInteractionListener extends CommonFragmentListener {

        void onAddCard(String cardNumber, String cardOwner, String expiry, String cvv);

    }



}
