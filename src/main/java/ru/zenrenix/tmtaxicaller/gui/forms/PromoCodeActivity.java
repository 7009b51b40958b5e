/*
 * Shows the user's promo code in a fragment and lets the user share it. The code comes from the
 * launching intent's extra, or from the stored code when there is none. handleShare records the
 * share time and opens a chooser for a plain-text message, offering one extra app's launcher entry
 * when that app is installed.
 */
package ru.zenrenix.tmtaxicaller.gui.forms;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import java.util.Date;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.wrap.Customization;
import ru.zenrenix.tmtaxicaller.wrap.SettingsProvider;
import ru.zenrenix.tmtaxicaller.wrap.YandexMetricaWrapper;

public class PromoCodeActivity extends TaxiCallerActivity
        implements PromoCodeFragment.OnPromoCodeFragmentInteractionListener {

    /**
     * Intent extra key; when present its value is shown instead of the stored code.
     */
    public static final String PROMO_CODE_EXTRA = "ru_zenrenix_tmtaxicaller_code";
    private static final String PROMO_CODE_FRAGMENT_TAG = "promoCodeFragmentTag";
    private String promoCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The restore setting is made before super.onCreate, and if the base class finishes the
        // activity there, setup stops.
        setRestoreActivity(true);
        super.onCreate(savedInstanceState);
        if (isFinishing()) return;
        setContentView(R.layout.activity_promo_code);
        mSettingsProvider = new SettingsProvider(this);
        setPromoCode();
        // On re-creation the fragment manager restores the fragment, so only promoCode, which
        // sharing needs, is read again.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(R.id.fragmentContainer, PromoCodeFragment.newInstance(promoCode,
                            Customization.referrerBonusSum(), Customization.referralBonusSum()),
                            PROMO_CODE_FRAGMENT_TAG).commit();
            setTitle(R.string.title_activity_promo_code);
        }
    }

    /**
     * With the extra present, that code is used and marked as shown by push. Without it, the
     * stored code is used.
     */
    private void setPromoCode() {
        promoCode = getIntent().getStringExtra(PROMO_CODE_EXTRA);
        if (promoCode == null) {
            promoCode = mSettingsProvider.getPromoCode();
        } else {
            mSettingsProvider.setLastPromoShownByPush(true);
        }
    }

    /**
     * Stores the share time in milliseconds and reports the event before building the chooser. The
     * launch intent, when found, goes into EXTRA_INITIAL_INTENTS, which the chooser lists ahead of
     * its share targets.
     */
    public void handleShare(View view) {
        mSettingsProvider.setLastPromoSharedDate(new Date().getTime());
        YandexMetricaWrapper.shareReferralCodeEvent();
        Intent sendIntent = createSendIntent();
        Intent instaIntent = createInstaIntent();
        Intent chooserIntent = Intent.createChooser(sendIntent, getString(R.string.shareTitleText));
        if (instaIntent != null) {
            Intent[] initialIntents = new Intent[] {
                    instaIntent.addCategory(Intent.CATEGORY_LAUNCHER)
            };
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, initialIntents);
        }
        startActivity(chooserIntent);
    }

    private Intent createSendIntent() {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, Customization.getReferralCodeFormatInterpolated(promoCode));
        sendIntent.setType("text/plain");
        return sendIntent;
    }

    /**
     * Returns null when the package has no launch intent, for example when the app is not
     * installed.
     */
    @Nullable
    private Intent createInstaIntent() {
        return getPackageManager().getLaunchIntentForPackage("com.instagram.android");
    }

    /**
     * CLEAR_TOP with SINGLE_TOP reuses a running instance and removes the activities above it. No
     * extra is added here, so this path shows the stored code.
     */
    public static void show(Context context) {
        Intent intent = new Intent(context, PromoCodeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    @Override
    public boolean isSupportingActivity() {
        return true;
    }

    @Override
    protected int getIgnoredMenuItemId() {
        return R.string.myPromoCodeMenuItem;
    }

    @Override
    protected int getTitleId() {
        return R.string.title_activity_promo_code;
    }

}
