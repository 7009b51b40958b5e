/*
 * Builds the menu for a TaxiCallerActivity out of item objects in fixed groups: eleven main
 * entries, a city-or-service chooser pair, an exit entry and a profile entry. Each item decides
 * its own visibility and click action. Items are inner classes, so whenever they are asked they
 * read the owning handler's sender, ignored id and balance flag, plus the static order mode.
 * Callers get the groups through the getters or by iterating, which covers only the main list. A
 * selection goes through handle, which may skip it or finish the sender afterwards. The balance
 * entry stays hidden until the asynchronous answer requested by checkBalanceItem arrives.
 */
package ru.zenrenix.tmtaxicaller.gui.misc;

import android.content.Intent;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.api.ApiWrapper;
import ru.zenrenix.tmtaxicaller.gui.forms.BalanceInfoActivity;
import ru.zenrenix.tmtaxicaller.gui.forms.EditProfileActivity;
import ru.zenrenix.tmtaxicaller.gui.forms.HistoryActivity;
import ru.zenrenix.tmtaxicaller.gui.forms.NewsActivity;
import ru.zenrenix.tmtaxicaller.gui.forms.OfficeInfoActivity;
import ru.zenrenix.tmtaxicaller.gui.forms.PaymentSettingsActivity;
import ru.zenrenix.tmtaxicaller.gui.forms.PromoCodeActivity;
import ru.zenrenix.tmtaxicaller.gui.forms.RatesInfoActivity;
import ru.zenrenix.tmtaxicaller.gui.forms.SelectLanguageActivity;
import ru.zenrenix.tmtaxicaller.gui.forms.TaxiCallerActivity;
import ru.zenrenix.tmtaxicaller.utils.ViewUtils;
import ru.zenrenix.tmtaxicaller.wrap.ClientCache;
import ru.zenrenix.tmtaxicaller.wrap.ClientProvider;
import ru.zenrenix.tmtaxicaller.wrap.Customization;
import ru.zenrenix.tmtaxicaller.wrap.MessageProvider;
import ru.zenrenix.tmtaxicaller.wrap.ServiceListProvider;
import ru.zenrenix.tmtaxicaller.wrap.SettingsProvider;
import ru.zenrenix.tmtaxicaller.wrap.YandexMetricaWrapper;

public class CommonMenuHandler implements Iterable<CommonMenuHandler.CommonMenuItem>
{
    /**
     * Entry for the client's own referral code; its activity id equals its title, so handle skips
     * it only on the screen that registered that same id.
     */
    private class MyPromoCodeItem extends CommonMenuItem
    {
        SettingsProvider settingsProvider = new SettingsProvider(mSender);

        public MyPromoCodeItem()
        {
            super(R.string.myPromoCodeMenuItem);
        }

        public int getIconId(){
            return R.drawable.my_code;
        }

        public void onClick()
        {
            YandexMetricaWrapper.menuMyReferralCodeOpenEvent();
            PromoCodeActivity.show(mSender);
        }

        /**
         * All three must hold: the referral system is enabled, the client cache holds a referral
         * code, and an API token is stored for the sender.
         */
        public boolean isVisible() {
            return Customization.useReferralSystem() && ClientCache.isReferralCodePresent()
                    && ApiWrapper.isTokenPresent(mSender);
        }

        public int getActivityId()
        {
            return R.string.myPromoCodeMenuItem;
        }
    }

    /**
     * Reports R.string.paymentSettings as its activity id rather than its own title, so handle
     * always lets it through to onClick, and onClick compares against mIgnoredItem itself.
     */
    private class EnterPromoCodeItem extends CommonMenuItem
    {
        public EnterPromoCodeItem()
        {
            super(R.string.enterPromoCodeMenuItem);
        }

        public int getIconId() {
            return R.drawable.enter_code;
        }

        public void onClick() {
            YandexMetricaWrapper.menuInputReferralCodeOpenEvent();
            // The "already used" message appears only when the cache marks the invite code as used
            // and a token is present; otherwise payment settings open with the last argument
            // forced to true, where ShowCardsItem passes the cached promo-code edit visibility
            // instead.
            boolean isCodeUsed = ClientCache.inviteReferralCodeUsed() && ApiWrapper.isTokenPresent(mSender);
            if(isCodeUsed){
                MessageProvider.showMessage(mSender, mSender.getString(R.string.theCodeIsAlreadyUsed, ClientCache.getInviteReferralCode()));
            }else if(getActivityId() != mIgnoredItem){
                // The cashless flag is true only when balance info is cached and its cashless part
                // asks for a switch; the null check keeps getCashless from being reached when
                // nothing is cached.
                PaymentSettingsActivity.show(
                        mSender, true,
                        ViewUtils.getBonusSwitchVisibility(),
                        ClientCache.getBalanceInfo() != null && ClientCache.getBalanceInfo().getCashless().showSwitch(), true);
            }
        }

        public boolean isVisible() {
            return Customization.useReferralSystem();
        }

        public int getActivityId()
        {
            return R.string.paymentSettings;
        }
    }

    private class SelectLanguageItem extends CommonMenuItem
    {
        public SelectLanguageItem()
        {
            super(R.string.title_activity_select_language);
        }

        public int getIconId(){
            return R.drawable.ic_language;
        }

        public void onClick()
        {
            YandexMetricaWrapper.menuLanguageSelectionOpenEvent();
            mSender.startActivity(new Intent(mSender, SelectLanguageActivity.class));
        }

        public int getActivityId()
        {
            return R.string.title_activity_select_language;
        }
    }

    /**
     * Being a SpecialActionMenuItem, this does not make handle finish the sender after onExit
     * runs.
     */
    private class CloseApplicationItem extends SpecialActionMenuItem
    {
        public CloseApplicationItem()
        {
            super(R.string.closeApplication);
        }

        public int getIconId(){
            return R.drawable.menu_exit;
        }

        public void onClick()
        {
            mSender.onExit();
        }

        public int getActivityId()
        {
            return R.string.closeApplication;
        }
    }

    private class AboutOfficeItem extends CommonMenuItem
    {
        public AboutOfficeItem()
        {
            super(R.string.menuAboutOffice);
        }

        public int getIconId(){
            return R.drawable.menu_about_company;
        }

        public void onClick()
        {
            YandexMetricaWrapper.menuAboutCompanyOpenEvent();
            mSender.startActivity(new Intent(mSender, OfficeInfoActivity.class));
        }

        public int getActivityId()
        {
            return R.string.menuAboutOffice;
        }
    }

    /**
     * Shared click for the city and service choosers: both log the same event and call the
     * sender's selectOffice, so subclasses only supply title, icon, visibility and activity id.
     */
    private abstract class SelectOfficeItem extends SpecialActionMenuItem
    {
        public SelectOfficeItem(int title)
        {
            super(title);
        }

        public void onClick()
        {
            YandexMetricaWrapper.menuCityVtmSelectionOpenEvent();
            mSender.selectOffice();
        }
    }

    private class SelectServiceItem extends SelectOfficeItem
    {
        public SelectServiceItem()
        {
            super(R.string.menuSelectService);
        }

        public int getIconId(){
            return R.drawable.menu_select_service;
        }

        /**
         * canSelectService and canSelectCity exclude each other, because both require service
         * selection and differ only on city selection, so at most one chooser item is visible at a
         * time.
         */
        public boolean isVisible()
        {
            return canSelectService();
        }

        public int getActivityId()
        {
            return R.string.menuSelectService;
        }
    }

    private class SelectCityItem extends SelectOfficeItem
    {
        public SelectCityItem()
        {
            super(R.string.menuSelectCity);
        }

        public int getIconId(){
            return R.drawable.menu_select_city;
        }

        public boolean isVisible()
        {
            return canSelectCity();
        }

        public int getActivityId()
        {
            return R.string.menuSelectCity;
        }
    }

    private class ViewNewsItem extends CommonMenuItem
    {
        public ViewNewsItem()
        {
            super(R.string.menuViewNews);
        }

        public int getIconId(){
            return R.drawable.menu_news;
        }

        public void onClick()
        {
            YandexMetricaWrapper.menuNewsOpenEvent();
            mSender.startActivity(new Intent(mSender, NewsActivity.class));
        }

        public int getActivityId()
        {
            return R.string.menuViewNews;
        }
    }

    private class ViewRatesItem extends CommonMenuItem
    {
        public ViewRatesItem()
        {
            super(R.string.menuViewRates);
        }

        public int getIconId(){
            return R.drawable.menu_rates;
        }

        public void onClick()
        {
            YandexMetricaWrapper.menuTariffsOpenEvent();
            mSender.startActivity(new Intent(mSender, RatesInfoActivity.class));
        }

        public int getActivityId()
        {
            return R.string.menuViewRates;
        }
    }

    /**
     * Shares the paymentSettings activity id with EnterPromoCodeItem, so the two collide on any
     * comparison with mIgnoredItem.
     */
    private class ShowCardsItem extends CommonMenuItem
    {
        public ShowCardsItem()
        {
            super(R.string.paymentSettings);
        }

        public int getIconId(){
            return R.drawable.menu_cards;
        }

        public void onClick()
        {
            // When the ignored id is paymentSettings, handle still calls onClick because it lets
            // that id through, and this check makes the click open nothing; handle may still
            // finish a supporting sender afterwards, since this item opens another activity.
            if(getActivityId() != mIgnoredItem)
            {
                YandexMetricaWrapper.menuPaymentMethodsOpenEvent();
                PaymentSettingsActivity.show(
                        mSender, true,
                        ViewUtils.getBonusSwitchVisibility(),
                        ClientCache.getBalanceInfo() != null && ClientCache.getBalanceInfo().getCashless().showSwitch(),
                        ClientCache.getPromoCodeEditVisibility());
            }
        }

        public boolean isVisible()
        {
            return mOrderMode == OrderMode.NewOrder;
        }

        public int getActivityId()
        {
            return R.string.paymentSettings;
        }
    }

    /**
     * Callback for checkBalanceItem; receives the balance item once its visibility is known so the
     * caller can refresh that entry.
     */
    public interface ResultListener
    {
        void onResult(CommonMenuItem menuItem);
    }

    private class ViewBalanceItem extends CommonMenuItem
    {
        public ViewBalanceItem()
        {
            super(R.string.menuViewBalance);
        }

        public int getIconId(){
            return R.drawable.menu_balance;
        }

        public void onClick()
        {
            YandexMetricaWrapper.menuBalanceInfoOpenEvent();
            mSender.startActivity(new Intent(mSender, BalanceInfoActivity.class));
        }

        public boolean isVisible()
        {
            // mBalanceVisible is null before the first check and again while a new check is
            // pending; both cases read as hidden.
            return mBalanceVisible == null ? false : mBalanceVisible.booleanValue();
        }

        public int getActivityId()
        {
            return R.string.menuViewBalance;
        }
    }

    private class ViewHistoryItem extends CommonMenuItem
    {
        public ViewHistoryItem()
        {
            super(R.string.menuViewHistory);
        }

        public int getIconId(){
            return R.drawable.menu_history;
        }

        public void onClick()
        {
            YandexMetricaWrapper.menuHistoryOpenEvent();
            mSender.startActivity(new Intent(mSender, HistoryActivity.class));
        }

        public int getActivityId()
        {
            return R.string.menuViewHistory;
        }
    }

    /**
     * Has no icon of its own, so getIconId returns the base value 0, and it is kept outside the
     * main list, so neither iteration nor getMenuItem reaches it.
     */
    private class EditProfileItem extends CommonMenuItem
    {
        public EditProfileItem()
        {
            super(R.string.menuEditProfile);
        }

        public void onClick()
        {
            EditProfileActivity.show(mSender);
        }

        public int getActivityId()
        {
            return R.string.menuEditProfile;
        }
    }

    private class CurrentOrderItem extends SpecialActionMenuItem
    {
        public CurrentOrderItem()
        {
            super(R.string.menuExistingOrder);
        }

        public int getIconId(){
            return R.drawable.menu_order;
        }

        public void onClick()
        {
            YandexMetricaWrapper.menuCurrentOrderOpenEvent();
            mSender.startExistingOrdersActivityWithoutDialog();
        }

        /**
         * CurrentOrderItem and NewOrderItem test opposite modes, so at most one is visible; while
         * the static mode is still null neither is, and neither is ShowCardsItem.
         */
        public boolean isVisible()
        {
            return mOrderMode == OrderMode.ExistingOrder;
        }

        public int getActivityId()
        {
            return R.string.menuExistingOrder;
        }
    }

    private class NewOrderItem extends SpecialActionMenuItem
    {
        public NewOrderItem()
        {
            super(R.string.menuCreateNewOrder);
        }

        public int getIconId(){
            return R.drawable.menu_order;
        }

        /**
         * Calls the same sender method as CurrentOrderItem; the two differ only in title, icon
         * check, visibility and the analytics event logged.
         */
        public void onClick()
        {
            YandexMetricaWrapper.menuCreateOrderOpenEvent();
            mSender.startExistingOrdersActivityWithoutDialog();
        }

        public boolean isVisible()
        {
            return mOrderMode == OrderMode.NewOrder;
        }

        public int getActivityId()
        {
            return R.string.menuCreateNewOrder;
        }
    }

    /**
     * Base of every menu entry. The title is a string resource id fixed at construction and is the
     * key getMenuItem searches by. getActivityId is the value handle compares with mIgnoredItem;
     * most items return their title, but the payment entries do not. mOpenAnotherActivity defaults
     * to true, which makes handle finish a supporting sender after the click.
     */
    public abstract class CommonMenuItem
    {
        protected boolean mOpenAnotherActivity;
        private int mTitle;

        public boolean getOpenAnoterActivity()
        {
            return mOpenAnotherActivity;
        }

        public abstract void onClick();

        public abstract int getActivityId();

        public int getTitle()
        {
            return mTitle;
        }

        public int getIconId(){
            return 0;
        }

        public CommonMenuItem(int title)
        {
            mTitle = title;
            mOpenAnotherActivity = true;
        }

        public boolean isVisible()
        {
            return true;
        }
    }

    // Пункт меню, после выбора которого текущая активность не закрывается.
    public abstract class SpecialActionMenuItem extends CommonMenuItem
    {
        public SpecialActionMenuItem(int title)
        {
            super(title);

            // Runs after the base constructor has set the flag to true, overriding it so handle
            // leaves the sender open.
            mOpenAnotherActivity = false;
        }
    }

    /**
     * Owning activity; every item launches screens, shows messages, selects offices or exits
     * through it.
     */
    private TaxiCallerActivity mSender;

    /**
     * Activity id of the screen that owns this handler; handle skips items reporting this id,
     * except paymentSettings, which is checked inside the payment items' own onClick.
     */
    private int mIgnoredItem;
    private List<CommonMenuItem> mMainItems;
    private List<CommonMenuItem> mSelectServiceItems;
    private List<CommonMenuItem> mExitItems;
    private CommonMenuItem mProfileItem;
    /**
     * Three states: null while unknown, then the last answer from checkBalanceItem.
     */
    private Boolean mBalanceVisible = null;
    /**
     * Kept as a separate reference so checkBalanceItem reports the same instance that sits in
     * mMainItems.
     */
    private CommonMenuItem mBalanceItem;

    public enum OrderMode
    {
        NewOrder, ExistingOrder
    }

    /**
     * Static, so it is shared by every handler instance and read live by the order items; it stays
     * null until setOrderMode is called.
     */
    private static OrderMode mOrderMode;

    /**
     * The array order below is the order of getMainItems and of iteration; each handler builds
     * fresh item instances bound to this sender.
     */
    public CommonMenuHandler(TaxiCallerActivity sender, int ignoredItem)
    {
        mSender = sender;
        mIgnoredItem = ignoredItem;

        mMainItems = new ArrayList<>();
        mBalanceItem = new ViewBalanceItem();
        add(mMainItems, new CommonMenuItem[] {
                new NewOrderItem(),
                new CurrentOrderItem(),
                mBalanceItem,
                new ShowCardsItem(),
                new ViewHistoryItem(),
                new ViewRatesItem(),
                new ViewNewsItem(),
                new AboutOfficeItem(),
                new SelectLanguageItem(),
                new EnterPromoCodeItem(),
                new MyPromoCodeItem()
        });

        mSelectServiceItems = new ArrayList<>();
        add(mSelectServiceItems, new CommonMenuItem[]{new SelectCityItem(), new SelectServiceItem()});

        mExitItems = new ArrayList<>();
        add(mExitItems, new CommonMenuItem[]{new CloseApplicationItem()});

        mProfileItem = new EditProfileItem();
    }

    /**
     * Linear search over the main items only, returning the first whose title equals the id, or
     * null. Chooser, exit and profile items are never found, and EnterPromoCodeItem is found by
     * enterPromoCodeMenuItem, not by its paymentSettings activity id.
     */
    public CommonMenuItem getMenuItem(int title)
    {
        CommonMenuItem result = null;
        for (CommonMenuItem item : this)
        {
            if (item.getTitle() == title)
            {
                result = item;
                break;
            }
        }

        return result;
    }

    /**
     * Only activities that report themselves as supporting are closed; for any other sender,
     * handle leaves it running after a navigation click.
     */
    private void finishIfSupporting()
    {
        if (mSender.isSupportingActivity())
            mSender.finish();
    }

    /**
     * Example: with mIgnoredItem = R.string.menuViewNews, picking news does nothing, while picking
     * rates runs onClick and then finishes the sender if it is supporting. A special-action item
     * such as NewOrderItem runs without finishing it.
     */
    public void handle(CommonMenuItem menuItem)
    {
        if(menuItem.getActivityId() != mIgnoredItem || menuItem.getActivityId() == R.string.paymentSettings)
        {
            menuItem.onClick();
            if (menuItem.getOpenAnoterActivity())
                finishIfSupporting();
        }
    }

    /**
     * Appends in array order, preserving the display order chosen in the constructor.
     */
    private void add(List<CommonMenuItem> result, CommonMenuItem[] items)
    {
        for (CommonMenuItem item : items)
            result.add(item);
    }

    public static OrderMode getOrderMode()
    {
        return mOrderMode;
    }

    public static void setOrderMode(OrderMode value)
    {
        mOrderMode = value;
    }

    public int getIgnoredItem()
    {
        return mIgnoredItem;
    }

    public List<CommonMenuItem> getMainItems()
    {
        return mMainItems;
    }

    public List<CommonMenuItem> getSelectServiceItems()
    {
        return mSelectServiceItems;
    }

    public List<CommonMenuItem> getExitItems()
    {
        return mExitItems;
    }

    public CommonMenuItem getProfileItem()
    {
        return mProfileItem;
    }

    /**
     * Resets the flag to null first, so the balance item reads as hidden while the request runs.
     * Each callback stores its answer and passes mBalanceItem to the listener, so if checks
     * overlap, the answer that arrives last decides visibility.
     */
    public void checkBalanceItem(final ResultListener resultListener)
    {
        mBalanceVisible = null;

        ClientProvider.instance().checkUseBonusOrCashless(mSender, new ClientProvider.UsingResult()
        {
            public void onResult(boolean usingBonusOrCashless)
            {
                mBalanceVisible = usingBonusOrCashless;
                resultListener.onResult(mBalanceItem);
            }
        });
    }

    /**
     * Iterates only mMainItems, which is why getMenuItem cannot see the chooser, exit or profile
     * items.
     */
    public Iterator<CommonMenuItem> iterator()
    {
        return mMainItems.iterator();
    }

    /**
     * True only when both service and city selection are allowed; the reverse of canSelectService
     * on the city flag.
     */
    public static boolean canSelectCity()
    {
        ServiceListProvider serviceListProvider = ServiceListProvider.instance();
        return serviceListProvider.canSelectService() && serviceListProvider.canSelectCity();
    }

    public static boolean canSelectService()
    {
        ServiceListProvider serviceListProvider = ServiceListProvider.instance();
        return serviceListProvider.canSelectService() && !serviceListProvider.canSelectCity();
    }
}
