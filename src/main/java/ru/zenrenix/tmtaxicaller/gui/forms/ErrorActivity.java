package ru.zenrenix.tmtaxicaller.gui.forms;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.gc.materialdesign.views.ButtonRectangle;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.api.ApiWrapper;
import ru.zenrenix.tmtaxicaller.wrap.MessageProvider;
import ru.zenrenix.tmtaxicaller.wrap.OfficeInfoCache;

/**
 * Экран с сообщением об ошибке и возможностью отправить его по почте
 */
public class ErrorActivity extends TaxiCallerActivity {
    @Override
    protected int getTitleId() {
        return R.string.title_activity_error;
    }

    private final static String ERROR_MESSAGE_KEY = "ErrorMessage";
    /**
     * Stays null while the office info is not loaded; the send button reads it again on each tap.
     */
    private String mEmail = null; //Email куда отправить инфо об ошибке

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!isFinishing()) {
            setContentView(R.layout.activity_error);
            // getExtras() is expected non-null: ShowError always puts ERROR_MESSAGE_KEY into the
            // bundle.
            String errorMessage = getIntent().getExtras().getString(ERROR_MESSAGE_KEY);
            setupControls(errorMessage);
        }
    }

    private void setupControls(final String errorMessage) {
        TextView errorInfo = (TextView) findViewById(R.id.errorInfo);
        errorInfo.setText(getString(R.string.errorInfo, errorMessage));
        final OfficeInfoCache infoProvider = OfficeInfoCache.instance(this);
        // The cache calls back only if it is already loaded, which may happen only after the screen opens.
        final ApiWrapper.OfficeInfoListener emailListener = new ApiWrapper.OfficeInfoListener() {
            @Override
            public void onResult(String name, String phone, String site, String email, String description, String rates, Bitmap icon) {
                mEmail = email;
            }
        };
        infoProvider.get(false, emailListener);
        ButtonRectangle sendButton = (ButtonRectangle) findViewById(R.id.sendButton);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                infoProvider.get(false, emailListener);
                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                // Without a known address the user enters one in the mail app.
                if (mEmail != null)
                    emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{mEmail});
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.apiErrorSubject));
                emailIntent.putExtra(Intent.EXTRA_TEXT, errorMessage);
                // The "message/rfc822" type narrows the chooser toward email apps.
                emailIntent.setType("message/rfc822");
                try {
                    startActivity(emailIntent);
                    // The screen closes as soon as the send intent is started, whatever the mail
                    // app does.
                    finish();
                } catch (ActivityNotFoundException e) {
                    MessageProvider.showMessage(ErrorActivity.this, R.string.errorNoEmailClientFound);
                }
            }
        });
    }

    public static void ShowError(Context context, String errorMessage) {
        final Intent intent = new Intent(context, ErrorActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString(ERROR_MESSAGE_KEY, errorMessage);
        intent.putExtras(bundle);
        // FLAG_ACTIVITY_NEW_TASK is needed because the context may not be an Activity, for example
        // an application context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
