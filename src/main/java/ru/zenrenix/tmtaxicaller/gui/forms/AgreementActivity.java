/*
 * Loads the agreement text from the payment gate service and shows it in a WebFragment. A progress
 * dialog stays up from creation until the fragment reports that it has loaded. A failed request,
 * an ApiResultError reply and a web load error all take the same path: the dialog is hidden and a
 * network error message is shown. The subscription is kept so that onDestroy can cancel it.
 */
package ru.zenrenix.tmtaxicaller.gui.forms;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.api.payment.ApiResult;
import ru.zenrenix.tmtaxicaller.api.payment.ApiResultError;
import ru.zenrenix.tmtaxicaller.api.payment.ApiResultSuccess;
import ru.zenrenix.tmtaxicaller.api.payment.PaymentGateServiceWrapper;
import ru.zenrenix.tmtaxicaller.wrap.MessageProvider;

import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

public class AgreementActivity extends TaxiCallerActivity implements WebFragment.WebFragmentListener {

    private String agreementText;
    private Subscription agreementSubscription;

    /**
     * Static entry point: the caller's Context starts the activity with no extras.
     */
    public static void showAgreement(Context context) {
        Intent intent = new Intent(context, AgreementActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agreement);

        showProgressDialog(false);

        // Replies are moved to the main thread because handling them commits fragments and touches
        // the dialog.
        agreementSubscription = PaymentGateServiceWrapper.instance()
                .getAgreementText()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<ApiResult<String>>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        showNetworkError();
                    }

                    @Override
                    public void onNext(ApiResult<String> stringApiResult) {
                        if (stringApiResult instanceof ApiResultError) {
                            showNetworkError();
                        }  else {
                            agreementText = ((ApiResultSuccess<String>)stringApiResult).getResult();
                            addWebFragment(agreementText);
                        }
                    }
                });
    }

    /**
     * A reply that arrives after the screen is gone is dropped, so no fragment is committed to it.
     */
    @Override
    protected void onDestroy() {
        agreementSubscription.unsubscribe();
        super.onDestroy();
    }

    private void addWebFragment(String text) {
        // replace swaps out whatever is in R.id.content, so a second reply would not stack a
        // second WebFragment.
        getFragmentManager()
                .beginTransaction()
                .replace(R.id.content, WebFragment.newInstanceFromString(text))
                .commit();
    }

    private void showNetworkError() {
        hideProgressDialog();
        MessageProvider.showMessage(this, R.string.errorNetwork);
    }

    @Override
    protected int getTitleId() {
        return R.string.title_activity_agreement;
    }

    @Override
    public void onLoadFinished() {
        // The dialog stays up after the text arrives and closes only when the WebFragment has
        // finished loading.
        hideProgressDialog();
    }

    @Override
    public void onLoadError() {
        showNetworkError();
    }
}
