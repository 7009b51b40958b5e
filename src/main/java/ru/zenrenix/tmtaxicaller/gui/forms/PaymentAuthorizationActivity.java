/*
 * Shows a WebFragment that loads the payment authorization URL from the intent. When the user
 * either confirms or presses back, it returns RESULT_OK with the payment id it was given.
 */
package ru.zenrenix.tmtaxicaller.gui.forms;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import ru.zenrenix.tmtaxicaller.R;

public class PaymentAuthorizationActivity extends TaxiCallerActivity {

    public static final String PAYMENT_AUTH_EXTRA_PATH = "ru_zenrenix_tmtaxicaller_payment_auth_url";
    public static final String PAYMENT_AUTH_EXTRA_RESULT = "ru_zenrenix_tmtaxicaller_payment_auth_result";
    public static final String PAYMENT_AUTH_EXTRA_ID = "ru_zenrenix_tmtaxicaller_payment_auth_id";

    public static final int PAYMENT_AUTH_REQUEST_CODE = 421;

    private static final String PAYMENT_AUTH_FRAGMENT_TAG = "confirmPaymentFragmentTag";

    private String url;
    private String paymentId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before the base onCreate. The isFinishing check then skips the layout work if the
        // base onCreate has already finished the activity.
        setRestoreActivity(true);
        super.onCreate(savedInstanceState);
        if (!isFinishing()) {
            setContentView(R.layout.activity_payment_auth);
            getExtra();
            // The fragment is added only on first creation. After recreation the fragment manager
            // restores the WebFragment, and a second replace would discard it.
            if (savedInstanceState == null) {
                setView();
            }
        }
    }

    @Override
    protected int getTitleId() {
        return R.string.title_activity_payment_auth;
    }

    private void getExtra() {
        url = getIntent().getStringExtra(PAYMENT_AUTH_EXTRA_PATH);
        paymentId = getIntent().getStringExtra(PAYMENT_AUTH_EXTRA_ID);
    }

    private void setView() {
        getFragmentManager()
                .beginTransaction()
                .replace(R.id.fragmentContainer, WebFragment.newInstance(url), PAYMENT_AUTH_FRAGMENT_TAG)
                .commit();

        setTitle(R.string.title_activity_payment_auth);
    }

    public void handleConfirm(View view) {
        sendResult();
    }

    @Override
    public void onBackPressed() {
        sendResult();
    }

    private void sendResult() {
        Intent returnIntent = new Intent();
        // The result carries the payment id from the intent, not an outcome, so the caller gets
        // the same data after a confirm or a back press.
        returnIntent.putExtra(PAYMENT_AUTH_EXTRA_RESULT, paymentId);
        setResult(RESULT_OK, returnIntent);
        finish();
    }
}
