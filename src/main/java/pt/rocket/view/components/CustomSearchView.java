/*
 * A support SearchView that turns typed text into product search. Its query listener shows or
 * hides the close button, posts suggestion lookups to the view's message queue, and hands
 * submissions, chosen suggestions and message queries to an OnSearchListener. Lookups go through
 * RequestManager as a SearchSugestRequest, and results return through mResponseCallback to an
 * ICategorySearchCallback. mSearchInProgress holds back lookups and their results after a
 * submission, and a lookup held back this way sets mForceNextSearch so that a later accepted
 * response reissues it. Empty text shows recent searches, read from SearchSuggestionsTableHelper,
 * in the dropdown.
 */
package pt.rocket.view.components;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.CursorAdapter;
import android.support.v7.widget.SearchView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

import de.akquinet.android.androlog.Log;

import pt.rocket.framework.RequestManager;
import pt.rocket.framework.requests.BaseRequest;
import pt.rocket.framework.requests.SearchSugestRequest;
import pt.rocket.view.R;
import pt.rocket.view.adapters.SearchSuggestionsAdapter;
import pt.rocket.view.database.SearchSuggestionsTableHelper;
import pt.rocket.view.interfaces.ICategorySearchCallback;
import pt.rocket.view.interfaces.IResponseCallback;
import pt.rocket.view.listeners.OnSearchListener;
import pt.rocket.view.objects.SearchSuggestion;
import pt.rocket.view.utils.FontLoader;
import pt.rocket.view.utils.tracking.TrackingManager;

/**
 * The constructors find the search plate, text field, edit frame and close button by their ids
 * inside SearchView's own inflated layout. They then style those views and install the query
 * listener.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class CustomSearchView extends SearchView implements FontLoader.FontStyleProvider {

    private static final String TAG = CustomSearchView.class.getSimpleName();

    /**
     * Set when a query of two or more characters is submitted. While set, further submissions are
     * ignored, suggestion responses are dropped and recent searches are not shown. Text changes in
     * the active-suggestions mode and in the plain mode clear it.
     */
    private boolean mSearchInProgress;

    /**
     * Set when a queued lookup runs while a submitted search is pending. The next accepted
     * suggestion response then reissues the lookup, and searchSuggestions clears the flag.
     */
    private boolean mForceNextSearch;

    private OnSearchListener mSearchListener;

    private ICategorySearchCallback mSearchSuggestionsCallback;

    /**
     * Active suggestions takes precedence over messages mode. With both flags off, text changes
     * only re-enable the view and clear mSearchInProgress.
     */
    private boolean mActiveSuggestions = true;
    private boolean mMessagesSuggestions = false;

    private final View mSearchPlate;
    private final View mSearchFrame;
    private final SearchAutoComplete mSearchAutoComplete;
    private ImageView mCloseBtn;


    /**
     * Routes request outcomes back into the view. Successes matter only for
     * GET_SEARCH_SUGGESTIONS_EVENT.
     */
    private final IResponseCallback mResponseCallback = new IResponseCallback() {

        @Override
        public void onRequestError(BaseRequest request) {
            handleErrorResponse(request);
        }

        @Override
        public void onRequestComplete(BaseRequest request) {
            handleSuccessResponse(request);
        }
    };

    public boolean isActiveSuggestions() {
        return mActiveSuggestions;
    }

    public boolean isMessagesSuggestions() {
        return mMessagesSuggestions;
    }

    public void setActiveSuggestions(boolean activeSuggestions) {
        this.mActiveSuggestions = activeSuggestions;
    }

    public void setMessagesSuggestions(boolean messagesSuggestions) {
        this.mMessagesSuggestions = messagesSuggestions;
    }

    private final OnQueryTextListener mOnQueryTextListener = new OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String query) {
            // Submissions shorter than two characters, or made with no listener set, are consumed
            // without a search. Returning true keeps SearchView from running its default submit
            // handling.
            if(null != mSearchListener && query != null && query.length() >= 2)
            {
                // Blocks repeated submits until a text change clears the flag.
                if(!mSearchInProgress) {
                    mSearchInProgress = true;
                    mSearchListener.searchProducts(query, TrackingManager.SearchTypes.GTM_SEARCH_QUERY);
                }
            }
            return true;
        }

        @Override
        public boolean onQueryTextChange(String newText) {
            if (isActiveSuggestions()) {
                if (newText.length() > 0) {
                    mCloseBtn.setVisibility(View.VISIBLE);
                } else {
                    mCloseBtn.setVisibility(View.GONE);
                }
                // The lookup is posted rather than run here, and the task checks that the query is
                // unchanged, so a text that has already changed again is skipped. While disabled,
                // lookups are suppressed for the change that collapse or clearText produces.
                if (newText.length() >= 2 && isEnabled()) {
                    mSearchInProgress = false;
                    post(new SearchSuggestionsTask(newText));
                } else if (newText.isEmpty() && isEnabled()) {
                    mSearchInProgress = false;
                    if (null != mSearchAutoComplete && mSearchAutoComplete.isFocused()) {
                        showRecentSearches();
                    }
                    if (null != mSearchSuggestionsCallback) {
                        // reset list to when is removed
                        mSearchSuggestionsCallback.clearSearchList();
                    }

                } else {
                    // Reached for a single character, or when the view is disabled. For example,
                    // the empty text that clearText sets while disabled lands here and only closes
                    // the dropdown.
                    mSearchInProgress = false;
                    dismissDropDown();
                }
                // Re-enables the view after the one change that collapse or clearText disabled it
                // for, so following changes behave normally.
                setEnabled(true);
            } else if (isMessagesSuggestions()) {
                if (newText.length() >= 4) {
                    // Messages mode sends the text once it reaches four characters and sends null
                    // below that. This mode calls the listener without checking for null.
                    mSearchListener.searchProducts(newText, null);
                } else {
                    mSearchListener.searchProducts(null, null);
                }
            } else {
                setEnabled(true);
                mSearchInProgress = false;
            }
            return true;
        }
    };

    /**
     * Handles the right-hand icon of an adapter row. Its String tag is copied into the field with
     * the cursor placed at the end, and this triggers onQueryTextChange.
     */
    private final OnClickListener mOnClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {

            switch (v.getId()) {
                case R.id.icon_right :
                    mSearchAutoComplete.setText((String) v.getTag());
                    mSearchAutoComplete.setSelection(mSearchAutoComplete.getText().length());
                    break;
            }

        }
    };

    /**
     * Anchors the dropdown to R.id.toolbar and resets its width to MATCH_PARENT after every layout
     * change of the edit frame, then styles the view and installs the query listener.
     */
    public CustomSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mSearchPlate = findViewById(R.id.search_plate);
        mSearchAutoComplete = (SearchAutoComplete) findViewById(R.id.search_src_text);
        mSearchAutoComplete.setDropDownAnchor(R.id.toolbar);

        mSearchFrame = findViewById(R.id.search_edit_frame);
        mSearchFrame.addOnLayoutChangeListener(new OnLayoutChangeListener() {

            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom,
                    int oldLeft, int oldTop, int oldRight, int oldBottom) {
                mSearchAutoComplete.setDropDownWidth(ViewGroup.LayoutParams.MATCH_PARENT);
            }
        });

        applyAttributes();
        setOnQueryTextListener(mOnQueryTextListener);
    }

    /**
     * Performs the same setup as the attribute constructor for views created in code.
     */
    public CustomSearchView(Context context) {
        super(context);

        mSearchPlate = findViewById(R.id.search_plate);
        mSearchAutoComplete = (SearchAutoComplete) findViewById(R.id.search_src_text);
        mSearchAutoComplete.setDropDownAnchor(R.id.toolbar);

        mSearchFrame = findViewById(R.id.search_edit_frame);

        mSearchFrame.addOnLayoutChangeListener(new OnLayoutChangeListener() {

            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom,
                    int oldLeft, int oldTop, int oldRight, int oldBottom) {
                mSearchAutoComplete.setDropDownWidth(ViewGroup.LayoutParams.MATCH_PARENT);
            }
        });

        applyAttributes();
        setOnQueryTextListener(mOnQueryTextListener);
    }

    /*
     * This search view does not use a cursor based adapter.
     */
    @Override
    public void setSuggestionsAdapter(CursorAdapter adapter) {
        //do nothing > don't allow for changing this adapter
    }


    @Override
    public void onActionViewCollapsed() {
        // Disabling first makes the text change caused by the collapse skip suggestion work. That
        // change's handler then re-enables the view.
        setEnabled(false);
        super.onActionViewCollapsed();
    }

    private void handleSuccessResponse(BaseRequest request) {
        Log.i(TAG, "on handleSuccessResponse");
        switch (request.getEventType()) {

        case GET_SEARCH_SUGGESTIONS_EVENT:
            // Results are used only while the current query still has at least two characters, the
            // view is enabled and no submitted search is pending. Null or empty suggestion sets
            // are not forwarded.
            if (getQuery().length() >= 2 && isEnabled() && !mSearchInProgress) {
                SearchSuggestion suggestionResults = ((SearchSugestRequest) request).getResponse();
                if (suggestionResults != null
                        && !suggestionResults.getSuggestions(getContext()).isEmpty()) {
                    if(mSearchSuggestionsCallback != null)
                        mSearchSuggestionsCallback.updateSearchList(suggestionResults);
                }
                // A deferred lookup is reissued for the current query rather than for the text it
                // was first queued with.
                if (mForceNextSearch) {
                    if (isEnabled()) {
                        searchSuggestions(getQuery().toString());
                    }
                }
            }
            break;
        }
    }

    private static void handleErrorResponse(BaseRequest request) {
        Log.i(TAG,"codeerror");
        // Error responses are only logged, and the listed network codes take no further action.
        if (request.getErrorCode().isNetworkError()) {
            switch (request.getErrorCode()) {
            case NO_NETWORK:
            case SERVER_IN_MAINTENANCE:
            case REQUEST_ERROR:
                break;
            }
        }

    }

    /**
     * Sets the hint, plate background and white text, routes dropdown item clicks to the search
     * listener, and gives the close button its own handler. Hiding the close button is posted, so
     * it is applied on a later message-loop turn than construction.
     */
    private void applyAttributes() {
        setQueryHint(getResources().getString(R.string.STRING_ACTION_SEARCH));
        if(mSearchPlate != null)
        {
            mSearchPlate.setBackgroundResource(R.drawable.selector_action_bar_search_edit_text);
        }

        // Below Lollipop, the dropdown background comes from a color resource.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            mSearchAutoComplete.setDropDownBackgroundResource(R.color.search_text_color);

        if (mSearchAutoComplete != null) {
            mSearchAutoComplete.setTextAppearance(getContext(), R.style.Text_Subheader);
            mSearchAutoComplete.setHintTextColor(Color.WHITE);
            mSearchAutoComplete.setTextColor(Color.WHITE);
            mSearchAutoComplete.setHint(getContext().getResources().getString(R.string.STRING_ACTION_SEARCH));

            mSearchAutoComplete.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    // The suggestion type selects the listener call and the tracking type. Popular
                    // and recent run a product search by title, products open by title and URL,
                    // and categories open a catalog with the category from CategorySuggestions.
                    SearchSuggestion.Suggestions result = (SearchSuggestion.Suggestions) parent.getItemAtPosition(position);
                    if (null != mSearchListener && result != null) {
                        Log.i("SEARCH_TRACKING", " search type "+result.getType()
                                +" query "+result.getQuery()
                                +" getQuery().toString() "+getQuery().toString()
                                +" title "+result.getTitle()
                                +" "+result.getTitle().toString().replace(result.getQuery()+" in ",""));
                        switch (result.getType()) {
                        case POPULAR:
                            mSearchListener.searchProducts(result.getTitle().toString(), TrackingManager.SearchTypes.GTM_SEARCH_SUGGESTIONS);
                            break;

                        case PRODUCTS:
                            mSearchListener.openProduct(result.getTitle().toString(), result.getUrl(), TrackingManager.SearchTypes.GTM_SEARCH_PRODUCTS);
                            break;

                        case CATEGORIES:
                            SearchSuggestion.CategorySuggestions cs = (SearchSuggestion.CategorySuggestions) result;
                            mSearchListener.openCatalog(result.getQuery(),
                                    cs.getCategory(),result.getUrl(), TrackingManager.SearchTypes.GTM_SEARCH_CATEGORIES);
                            break;

                        case RECENT:
                            mSearchListener.searchProducts(result.getTitle().toString(), TrackingManager.SearchTypes.GTM_SEARCH_RECENT);
                            break;

                        default:
                            break;
                        }

                        mSearchAutoComplete.clearFocus();
                    }
                }
            });
        }
        // The close button clears text through clearText instead of SearchView's own handling.
        mCloseBtn = (ImageView) findViewById(R.id.search_close_btn);

        mCloseBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                clearText();
            }

        });

        mCloseBtn.post(new Runnable() {
            @Override
            public void run() {
                mCloseBtn.setVisibility(View.GONE);
            }
        });
    }

    public void showRecentSearches() {
        // The adapter swap is posted to run after the current text-change handling, and nothing
        // happens while disabled.
        if(isEnabled())
        {
            post(new ShowRecentSearchesTask());
        }
    }

    public SearchAutoComplete getSearchAutoCompleteView() {
        return mSearchAutoComplete;
    }

    private void searchSuggestions(CharSequence query) {
        // The query is sent as searchParam. Clearing mForceNextSearch marks any deferred lookup as
        // covered by this request.
        Bundle bundle = new Bundle();
        bundle.putString("searchParam", query.toString());
        RequestManager.newRequest(new SearchSugestRequest()).setParameters(bundle)
                .setCallback(mResponseCallback).execute();
        mForceNextSearch = false;
    }


    private void clearText() {
        // Disabling first makes the empty-text change from setQuery only close the dropdown. The
        // method then clears the callback's list, or without a callback shows recent searches
        // directly.
        setEnabled(false);
        setQuery("", false);
        if(mSearchSuggestionsCallback != null)
        {
            // reset list to when is removed
            mSearchSuggestionsCallback.clearSearchList();
        }else{
            setSearchSuggestionsAdapter();
        }
    }

    private void setSearchSuggestionsAdapter(){
        // Builds a fresh adapter over the stored recent searches on each call and opens the
        // dropdown, and is skipped while a submitted search is pending. Exceptions from
        // showDropDown are printed and not rethrown.
        if(!mSearchInProgress){
            SearchSuggestionsAdapter searchAdapter = new SearchSuggestionsAdapter(getContext(), SearchSuggestionsTableHelper.getSearchSuggestions());
            searchAdapter.setOnClickListener(mOnClickListener);
            mSearchAutoComplete.setAdapter(searchAdapter);
            try {
                // Show all suggestions
                mSearchAutoComplete.showDropDown();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void dismissDropDown() {
        if (mSearchAutoComplete != null) {
            mSearchAutoComplete.dismissDropDown();
        }
    }

    public void setOnSearchListener(OnSearchListener listener) {
        this.mSearchListener = listener;
    }

    public OnSearchListener getOnSearchListener() {
        return mSearchListener;
    }

    /**
     * Posted for each qualifying text change. For example, typing "sh" then "sho" posts two tasks,
     * and if the field already reads "sho" when the first runs, that first task sends nothing.
     */
    public class SearchSuggestionsTask implements Runnable {

        private final String mSearchQuery;

        private SearchSuggestionsTask(String query) {
            this.mSearchQuery = query;
        }

        @Override
        public void run() {
            String search = getQuery().toString();
            if (mSearchQuery.equals(search)) {

                // A lookup that meets a pending submitted search is deferred instead of being
                // sent.
                if (mSearchInProgress) {
                    mForceNextSearch = true;
                } else {
                    searchSuggestions(mSearchQuery);
                }
            }
        }
    }
    private class ShowRecentSearchesTask implements Runnable {

        @Override
        public void run() {
            setSearchSuggestionsAdapter();
        }
    }



    public void setSearchSuggestionsCallback(ICategorySearchCallback mSearchSuggestionsCallback) {
        this.mSearchSuggestionsCallback = mSearchSuggestionsCallback;
    }

    @Override
    public String getFontFamily() {
        // Reports no font family and style 0.
        return null;
    }

    @Override
    public int getFontStyle() {
        return 0;
    }

    /**
     * Any typeface applied to this view is ignored.
     */
    @Override
    public void setTypeface(Typeface tf) {
        // Nothing to do
    }
}
