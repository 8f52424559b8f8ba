/*
 * Maps each screen identifier to the fragment class that displays it, plus a login flag, so
 * navigation code can name screens by constant rather than by class. Constructor chaining fills
 * the two final fields. With no argument the class is null, and with one argument the flag
 * defaults to false. The constant names also serve as fragment tags: the other fragments look
 * screens up by toString() of HOME, RATINGS_AND_FEEDBACK_LIST and LIVE_CHAT_INSTANCE. Renaming a
 * constant therefore changes its tag. Several constants share a class, so a class does not
 * identify a single constant.
 */
package pt.rocket.view.fragments;

import pt.rocket.view.fragments.dialogs.ChangeItemLocationDialogFragment;

/**
 * This enum contains the FragmentType and match it to each Fragment class
 *
 */
public enum FragmentType {
    /**
     * These two constants use the no-argument constructor, so getFragmentClass() returns null for
     * them. Callers must not instantiate a class from them.
     */
    UNKNOWN,
    CLEAR_BACKSTACK,
    HOME(HomeFragment.class),
    CHOOSE_COUNTRY(ChooseCountryFragment.class),
    SEARCH_CATEGORIES(SearchCategoriesFragment.class),
    CATEGORIES(CategoriesFragment.class),
    SEARCH_NO_RESULTS(SearchNoResultsFragment.class),
    PRODUCT_DETAILS(ProductDetailViewFragment.class),
    PRODUCT_PAGE_DETAILS(TestProductFragment.class),
    PRODUCT_INFO(ProductInfoViewFragment.class),
    CATALOG(CatalogFragment.class),
    REPORT_ITEM(ProductReportFragment.class),

    LOGIN(LoginFragment.class),
    FORGOT_PASSWORD(ForgetPasswordFragment.class),
    REGISTRATION(RegistrationFragment.class),
    VALIDATE_PURCHASE(PurchaseValidationFragment.class),
    USER_VALIDATION(UserValidationFragment.class),
    TERMS_OF_SERVICE(TermsOfServiceFragment.class),

    /**
     * MY_SALES and MY_PURCHASES resolve to the same class, so the constant, not the class, tells
     * the two screens apart.
     */
    MY_SALES(MyOrdersDashboardFragment.class),
    MY_PURCHASES(MyOrdersDashboardFragment.class),
    RATINGS_AND_FEEDBACK(RatingsAndFeedbackFragment.class),
    RATINGS_AND_FEEDBACK_LIST(RatingsAndFeedbackListFragment.class),
    RATINGS_AND_FEEDBACK_DETAILED(RatingsAndFeedbackDetailedReviewFragment.class),

    PAYMENT_FAILURE(PaymentFailureFragment.class),
    MY_ORDERS_DETAIL(MyOrderDetailsFragment.class),

    ADD_NEW_ADDRESS(AddNewAddressFragment.class),
    MY_ACCOUNT_INFO(MyAccountInfoFragment.class),
    MY_BANK_ACCOUNT(MyBankAccountFragment.class),
    EDIT_ADDRESS(EditAddressFragment.class),
    BANK_ACCOUNT_INFO(BankAccountFragment.class),
    SETTINGS(SettingsFragment.class),

    CREATE_PRODUCT(CreateProductFragment.class),
    /**
     * This constant shares CategoriesFragment with CATEGORIES. A reverse lookup from class to
     * constant would be ambiguous here.
     */
    CREATE_PRODUCT_CATEGORIES(CategoriesFragment.class),
    CREATE_PRODUCT_ITEM_DETAILS(CreateProductItemDetailsFragment.class),
    CREATE_PRODUCT_SHIPPING(CreateProductShippingFragment.class),
    CREATE_PRODUCT_PREVIEW(CreateProductPreviewFragment.class),
    CREATE_PRODUCT_SUCCESS(CreateProductSuccessFragment.class),
    CREATE_PRODUCT_PHOTOS(CreateProductPhotosFragment.class),
    
    MESSAGES(MessagesFragment.class),
    MESSAGE_THREAD(MessageThreadFragment.class),

    /**
     * Passing false explicitly gives the same result as the one-argument constructor. Every
     * constant in this enum ends up with the flag false.
     */
    PAYMENT_WEBVIEW(PaymentWebView.class, false),
    LIVE_CHAT(LiveChatFragment.class),
    /**
     * This constant has no class, and LiveChatFragment uses only its name, as the tag of the
     * embedded chat-window fragment.
     */
    LIVE_CHAT_INSTANCE,
    MY_DRAFTS(MyDraftsFragment.class),
    MY_LISTINGS(MyListingsFragment.class),
    CAMPAIGN(CampaignFragment.class, false),
    NEWSLETTER(NewsletterFragment.class),
    ABOUT_APP(AboutAppFragment.class, false),
    QUESTIONS_ANSWERS(QuestionsAnswersFragment.class),
    SHIPPING_CALCULATOR(ShippingCalculatorFragment.class, false),
    QA_DETAILS(QADetailsFragment.class),
    SHOP_INFO(ShopInfoFragment.class, false),

    USER_PROFILE(UserProfileFragment.class),
    USER_PROFILE_FEEDBACK(UserProfileFeedbackFragment.class),
    USER_PROFILE_PRODUCTS(UserProfileProductsFragment.class),
    USER_PROFILE_WISHLIST(UserProfileWishlistFragment.class),
    USER_PROFILE_FOLLOWERS(UserProfileFollowersFragment.class),
    USER_PROFILE_FOLLOWING(UserProfileFollowingFragment.class),

    SELLER_SHOP(SellerShopFragment.class),

    ASK_SELLER(AskSellerFragment.class),
    NOTIFICATIONS(NotificationsFragment.class),
    PRODUCT_DETAILS_VIEW_PAGER(ProductDetailsViewPagerFragment.class),
    MY_SHOP(MyShopFragment.class),
    ADDRESSES(MyAccountAddressesFragment.class),
    MORE_INFO_PAYMENT(MoreInfoPaymentFragment.class),
    CMS_CONTENT(CMSContentFragment.class),
    PUSH_NOTIFICATIONS_FRAGMENT(PushNotificationsSettingsFragment.class),
    SHIPMENT_CHANGE_SUCCESS_FRAGMENT(ShipmentChangeSuccessFragment.class),
    CART(CartFragment.class),
    MY_ORDERS_LIST(MyOrdersListFragment.class),
    CHECKOUT_STEP_ONE(CartShippingFragment.class, false),
    CHECKOUT_STEP_TWO(CartPaymentFragment.class, false),
    CHECKOUT_FINISH(CartFinishFragment.class, false),
    FEEDBACK_SCREEN(GiveFeedbackFragment.class),
    PDA_RATING_ACTIONS(PDAProductsReviewFragment.class , false),
    PDA_ORDER_ACTIONS(PDAActionsFragment.class , false),
    PDA_ERROR_SCREEN(PDAErrorScreenFragment.class , false),
    PRODUCT_REVIEWS_SCREEN(ProductReviewsFragment.class , false),
    PICKUP_SATION(PickUpStationListFragment.class),
    CREATE_PRODUCT_CHANGE_ADDRESS(ChangeItemLocationDialogFragment.class);

    /**
     * Raw Class reference to the fragment for this screen. It is null for UNKNOWN, CLEAR_BACKSTACK
     * and LIVE_CHAT_INSTANCE.
     */
    private final Class mFragmentClass;
    /**
     * Login flag, set once per constant. No constant here passes true, and the enum has no getter
     * for it.
     */
    private final boolean mNeedsLogin;

    /**
     * The cast to Class is needed so that the call picks the single-Class constructor, giving a
     * null class and a false flag.
     */
    private FragmentType() {
        this((Class) null);
    }

    /**
     * Defaults the login flag to false by delegating to the two-argument constructor.
     */
    private FragmentType(final Class fragmentClass) {
        this(fragmentClass, false);
    }

    /**
     * The only constructor that assigns the fields, so every constant goes through it exactly
     * once.
     */
    private FragmentType(final Class fragmentClass, final boolean needsLogin) {
        mFragmentClass = fragmentClass;
        mNeedsLogin = needsLogin;
    }

    /**
     * Returns the class as stored, possibly null. Nothing is created here.
     */
    public final Class getFragmentClass() {
        return mFragmentClass;
    }

}
