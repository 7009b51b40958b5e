/*
 * Shows payment cards one row each, with the radio button checked on the card whose id equals
 * mChosenId. A tap on a row makes that card the chosen one, redraws every row so only its radio
 * button stays checked, and then tells the optional CardSelectListener. The info icon only tells
 * the listener. setData and setChosenId both redraw the whole list.
 */
package ru.zenrenix.tmtaxicaller.gui.misc;

import android.support.v7.widget.AppCompatRadioButton;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.domain.payment.Card;
import ru.zenrenix.tmtaxicaller.utils.ViewUtils;

/**
 * List of the client's payment cards. A tap on a row picks the card and marks it; the info icon asks
 * for the card's details.
 */
public class CardListAdapter extends RecyclerView.Adapter<CardListAdapter.ViewHolder> {

    /**
     * Starts empty, so getItemCount is 0 until setData is called. setData keeps the caller's list
     * itself, not a copy.
     */
    private List<Card> mCards = new ArrayList<>();
    /**
     * Null until it is set, and while it is null no radio button is checked, since equals with
     * null is false.
     */
    private String mChosenId;
    private CardSelectListener mCardSelectListener;

    public void setData(List<Card> cards) {
        mCards = cards;
        notifyDataSetChanged();
    }

    /**
     * Only marks the card with this id; an id no card has (such as the cash one) clears the mark.
     */
    public void setChosenId(String id) {
        mChosenId = id;
        notifyDataSetChanged();
    }

    public void setCardSelectListener(CardSelectListener listener) {
        mCardSelectListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_card, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final Card card = mCards.get(position);

        holder.cardNumber.setText(card.getNumber());
        ViewUtils.setImageViewWithBrand(holder.cardIcon, card.getBrand());
        // Relies on every card having a non-null id.
        holder.radioButton.setChecked(card.getId().equals(mChosenId));

        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The chosen id is updated first, so the adapter's state already names this card
                // when the listener runs.
                setChosenId(card.getId());
                // The listener is optional; without one, a tap still moves the mark.
                if (mCardSelectListener != null) {
                    mCardSelectListener.onCardSelected(card);
                }
            }
        });
        holder.infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCardSelectListener != null) {
                    mCardSelectListener.onCardInfoClicked(card);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mCards.size();
    }

    public interface CardSelectListener {
        void onCardInfoClicked(Card card);
        void onCardSelected(Card card);
    }

    /**
     * Looks up the row's views once, when the row is created, so binding only has to set their
     * content.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public View rootView;
        public AppCompatRadioButton radioButton;
        public ImageView cardIcon;
        public TextView cardNumber;
        public ImageView infoButton;

        public ViewHolder(View view) {
            super(view);
            rootView = view;
            radioButton = (AppCompatRadioButton) view.findViewById(R.id.cardRadioButton);
            cardIcon = (ImageView) view.findViewById(R.id.cardIcon);
            cardNumber = (TextView) view.findViewById(R.id.cardNumber);
            infoButton = (ImageView) view.findViewById(R.id.cardInfoButton);
        }
    }
}
