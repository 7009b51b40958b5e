package ru.zenrenix.tmtaxicaller.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.text.Editable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.gui.misc.CustomTextWatcher;
import ru.zenrenix.tmtaxicaller.wrap.ClientCache;
import ru.zenrenix.tmtaxicaller.wrap.Customization;

/**
 * Small view helpers: visibility, texts, sizes and required-field checks.
 */
public class ViewUtils {

    /**
     * VISIBLE or GONE; a null view is ignored.
     */
    public static void setViewVisible(View view, boolean visible) {
        if (view != null) {
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Shows the view with the given height in dp.
     */
    public static void setViewVisible(View view, int heightDp) {
        if (view == null) return;
        ViewGroup.LayoutParams params = view.getLayoutParams();
        // A view without layout params, not yet in a parent, only has its visibility set.
        if (params != null) {
            params.height = dpToPixels(view.getContext(), heightDp);
            view.setLayoutParams(params);
        }
        view.setVisibility(View.VISIBLE);
    }

    /**
     * VISIBLE or INVISIBLE, so the view keeps its place in a horizontal row.
     */
    public static void setViewVisibleInHorizontalLayout(View view, boolean visible) {
        if (view != null) {
            view.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Sets the text on the UI thread; callers may run on a worker thread.
     */
    public static void setViewText(Activity activity, final TextView view, final String text) {
        // Called on the UI thread, runOnUiThread runs the change at once; otherwise it is posted.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                view.setText(text);
            }
        });
    }

    public static int dpToPixels(Context context, int dp) {
        // The result is rounded to nearest: 10 dp at density 1.5 is 15 px, and 3 dp at 1.5 is 4.5,
        // which gives 5.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static boolean isEmptyTextView(TextView view) {
        // Text of only whitespace counts as empty.
        return view.getText().toString().trim().length() == 0;
    }

    /**
     * False, with the error shown on the edit, when the edit is empty.
     */
    public static boolean checkRequiredEdit(Activity activity, EditText edit, int errorRes) {
        if (isEmptyTextView(edit)) {
            edit.setError(activity.getString(errorRes));
            // Focus moves to the failing edit, so its error popup appears there.
            edit.requestFocus();
            return false;
        }
        return true;
    }

    /**
     * Clears the edit's error as soon as its text changes.
     */
    public static void clearErrorOnEdit(final EditText edit) {
        edit.addTextChangedListener(new CustomTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Any change clears the error, even one that leaves the field empty, until the
                // next check.
                edit.setError(null);
            }
        });
    }

    public static void setBackground(View view, Drawable background) {
        ViewCompat.setBackground(view, background);
    }

    /**
     * There is no art per card brand, so every brand gets the common card icon.
     */
    public static void setImageViewWithBrand(ImageView view, String cardBrand) {
        view.setImageResource(R.drawable.menu_cards);
    }

    /**
     * The bonus switch is offered when the client's bonus can pay for an order.
     */
    public static boolean getBonusSwitchVisibility() {
        return ClientCache.canUseBonusForOrder();
    }

    /**
     * Shows the amount in the currency format, or hides value and prompt when it is 0.
     */
    public static void setTextAndVisibility(Activity activity, TextView value, TextView prompt, double amount) {
        setTextAndVisibility(activity, value, prompt, Customization.getCurrencyFormat(), amount, true);
    }

    /**
     * Shows the amount in the given format while visible is true and the amount is not 0.
     */
    public static void setTextAndVisibility(Activity activity, TextView value, TextView prompt,
                                            String format, double amount, boolean visible) {
        // The text is set even when the views are hidden, so it always holds the latest amount.
        value.setText(String.format(format, amount));
        // This is an exact comparison on a double: any non-zero amount shows, even one the format
        // prints as zero.
        setViewVisible(value, visible && amount != 0);
        setViewVisible(prompt, visible && amount != 0);
    }
}
