/*
 * Holds the last client info fetched from the server in a class-wide field and answers payment and
 * referral questions from it. instantiate fetches the info, stores it, copies a non-empty referral
 * code into settings as the promo code, and then signals the listener. instantiateObservable turns
 * that signal into an observable with a single result. The query helpers answer false or null
 * while no info is stored.
 */
package ru.zenrenix.tmtaxicaller.wrap;

import android.content.Context;

import ru.zenrenix.tmtaxicaller.api.ApiWrapper;
import ru.zenrenix.tmtaxicaller.utils.StringUtils;
import ru.zenrenix.tmtaxicaller.utils.ToolsLoader;

import rx.Observable;
import rx.subjects.AsyncSubject;

public class ClientCache {
    /**
     * Null until setBalanceInfo stores a result; the getter and setter both lock on the
     * ClientCache class.
     */
    private static ClientProvider.ClientInfo internalClientInfo;

    public static void instantiate(Context context, final ClientInstantiationCompleteListener listener) {
        ApiWrapper.getClientInfo(context, false, new ApiWrapper.ClientInfoListener() {
            @Override
            public void onResult(ClientProvider.ClientInfo result) {
                ClientCache.setBalanceInfo(result);

                SettingsProvider settingsProvider = new SettingsProvider(context);
                // Read back from the info stored just above, so the store has to come first.
                String promoCode = ClientCache.getReferralCode();
                if (!StringUtils.isEmpty(promoCode)) {
                    settingsProvider.setPromoCode(promoCode);
                }

                listener.onComplete();
            }
        });

    }

    public static Observable<ToolsLoader.LoadResult> instantiateObservable(Context context) {
        // An AsyncSubject emits only its last value and only after completion, so a subscriber
        // that arrives after the fetch finished still gets the one LoadResult.
        final AsyncSubject<ToolsLoader.LoadResult> subject = AsyncSubject.create();

        instantiate(context, new ClientInstantiationCompleteListener() {
            @Override
            public void onComplete() {
                subject.onNext(new ToolsLoader.LoadResult());
                subject.onCompleted();
            }
        });

        return subject;
    }

    public interface ClientInstantiationCompleteListener {
        void onComplete();
    }

    public static ClientProvider.ClientInfo getBalanceInfo() {
        synchronized (ClientCache.class) {
            return internalClientInfo;
        }
    }

    public static void setBalanceInfo(ClientProvider.ClientInfo clientInfo) {
        synchronized (ClientCache.class) {
            internalClientInfo = clientInfo;
        }
    }

    public static boolean useCashlessByDefault() {
        return getBalanceInfo() != null && getBalanceInfo().getCashless().useByDefault();
    }

    public static boolean canUseCashless() {
        // showSwitch also needs the cashless balance to clear its start threshold, so default
        // cashless with too little money still gives false.
        return getBalanceInfo() != null && getBalanceInfo().getCashless().showSwitch();
    }

    public static boolean useBonus() {
        return getBalanceInfo() != null && getBalanceInfo().getBonus().use();
    }

    public static boolean canUseBonusForOrder() {
        return getBalanceInfo() != null && getBalanceInfo().getBonus().canUseForOrder();
    }

    public static String getReferralCode() {
        return getBalanceInfo() != null ? getBalanceInfo().getReferralCode() : null;
    }

    public static boolean isReferralCodePresent() {
        return !StringUtils.isEmpty(getReferralCode());
    }

    public static boolean inviteReferralCodeUsed() {
        // False while no info is loaded.
        return getBalanceInfo() != null && getBalanceInfo().inviteReferralCodeUsed();
    }

    public static String getInviteReferralCode() {
        return getBalanceInfo() != null ? getBalanceInfo().getInviteReferralCode() : null;
    }

    public static boolean getPromoCodeEditVisibility() {
        // Visible when no info is loaded or the invite code has not been used; for example, null
        // info gives true, and info with inviteReferralCodeUsed true gives false.
        return getBalanceInfo() == null || !inviteReferralCodeUsed();
    }
}
