/*
 * An auto-complete field that fetches brand suggestions from a server request and shows them in
 * its drop-down. executeSearch posts a BrandSuggestionsTask for queries of two or more characters.
 * When the task runs on the unchanged text it sends the request, and the response callback stores
 * the brands, builds the adapter and opens or closes the drop-down. A keyboard search action or a
 * picked suggestion forwards the text to the OnSearchListener. The mSearchInProgress and
 * mForceNextSearch flags are shared across these paths to hold back suggestion updates once a
 * product search has started.
 */
package pt.rocket.view.components;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.TextView;

import com.rengwuxian.materialedittext.MaterialAutoCompleteTextView;

import de.akquinet.android.androlog.Log;

import java.util.ArrayList;

import pt.rocket.framework.ErrorCode;
import pt.rocket.framework.RequestManager;
import pt.rocket.framework.requests.BaseRequest;
import pt.rocket.framework.requests.CreateProductBrandsAutocompleteRequest;
import pt.rocket.view.adapters.SearchSuggestionsAdapter;
import pt.rocket.view.interfaces.IResponseCallback;
import pt.rocket.view.listeners.OnSearchListener;
import pt.rocket.view.objects.DatasetObject;
import pt.rocket.view.objects.SearchSuggestion;
import pt.rocket.view.utils.tracking.TrackingManager;

/**
 * Class used represent the auto complete edit text with suggestions of
 * brands.
 * 
 */
public class AutoCompleteBrandEditText extends MaterialAutoCompleteTextView
{

  private static final String TAG = AutoCompleteBrandEditText.class.getSimpleName();

  private OnSearchListener mSearchListener;

  /**
   * Set when a task ran during a product search; the next applied suggestions response reads it to
   * send one more request for the current text.
   */
  private boolean mForceNextSearch;

  /**
   * True from a keyboard search action until the next executeSearch call. While it is set, tasks
   * defer their request and responses are dropped.
   */
  private boolean mSearchInProgress;
  
  /**
   * Taken from the latest executeSearch call; it decides whether an applied response closes or
   * opens the drop-down.
   */
  private boolean mDismissDropDown;
  
  /**
   * Brands from the last applied response; getBrandSelected matches the typed text against them.
   */
  private ArrayList<DatasetObject> mBrandSuggestionsArrayList;

  /**
   * Unlike the other constructors, this one registers neither the item click listener nor the
   * editor action listener.
   */
  public AutoCompleteBrandEditText(Context context)
  {
    super(context);
  }

  public AutoCompleteBrandEditText(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    applyOnItemClickEvent();
    applyOnEditorActionEvent();
  }

  public AutoCompleteBrandEditText(Context context, AttributeSet attrs, int style)
  {
    super(context, attrs, style);
    applyOnItemClickEvent();
    applyOnEditorActionEvent();
  }
  
  /**
   * Text of two or more characters on an enabled field posts a task that re-checks the text when
   * it runs. For example, "ad" posts a task, while "a" only closes the drop-down. Empty text
   * changes nothing but the flags. Every branch clears mSearchInProgress.
   */
  public void executeSearch(CharSequence text, boolean dismissDropDown)
  {
    mDismissDropDown = dismissDropDown;
    
    if ((2 <= text.length()) && isEnabled())
    {
      mSearchInProgress = false;
      post(new BrandSuggestionsTask(text.toString()));
    }
    else if (0 == text.length())
    {
      mSearchInProgress = false;
    }
    else
    {
      mSearchInProgress = false;
      dismissDropDown();
    }

    // Runs after the isEnabled check, so a disabled field skips this request but is enabled for
    // the next call.
    setEnabled(true);
  }
  
  private void applyOnItemClickEvent()
  {
    setOnItemClickListener(new AdapterView.OnItemClickListener() {
      
      @Override
      public void onItemClick(AdapterView<?> adapterView, final View view, int position, long id)
      {
        // Items are cast to Suggestions; the title goes to the listener with a null search type
        // and then becomes the field's text.
        SearchSuggestion.Suggestions selectedItem = (SearchSuggestion.Suggestions) adapterView.getItemAtPosition(position);
        
        if(selectedItem != null)
        {
          if(null != mSearchListener)
          {
            mSearchListener.searchProducts(selectedItem.getTitle().toString(), null);
          }
          setText(selectedItem.getTitle().toString());
        }
      }
    });
  }
  
  private void applyOnEditorActionEvent()
  {
    setOnEditorActionListener(new TextView.OnEditorActionListener() {
      
      @Override
      public boolean onEditorAction(TextView v, int actionId, final KeyEvent event) {
        boolean handled = true;

        // Handles the IME search action, and also a key-down that arrives with action IME_NULL.
        if ((actionId == EditorInfo.IME_ACTION_SEARCH) || ((actionId == EditorInfo.IME_NULL) && (event != null) && (event.getAction() == KeyEvent.ACTION_DOWN)))
        {
          // Set before the length check, so even a one-character query blocks suggestion responses
          // until executeSearch clears the flag.
          mSearchInProgress = true;
          String eventQuery = AutoCompleteBrandEditText.this.getText().toString();
          if(mSearchListener != null && 2 <= eventQuery.length())
          {
            mSearchListener.searchProducts(eventQuery, TrackingManager.SearchTypes.GTM_SEARCH_QUERY);
          }
        }
        else if (actionId == EditorInfo.IME_ACTION_DONE)
        {
          // Returning false for Done lets the default Done handling run. Every other action is
          // reported as handled.
          handled = false;
        }

        return handled;
      }
    });
  }
  

  /**
   * Sends the brand autocomplete request with the query under the search_brand key; the result
   * arrives through mResponseCallback. Clearing mForceNextSearch here means a deferred search
   * causes at most one extra request.
   */
  private void searchSuggestions(final CharSequence query)
  {
    Bundle bundle = new Bundle();
    bundle.putString("search_brand", query.toString());
    RequestManager.newRequest(
        new CreateProductBrandsAutocompleteRequest()).setParameters(bundle).setCallback(mResponseCallback).execute();

    mForceNextSearch = false;
  }

  public void setOnSearchListener(OnSearchListener listerner)
  {
    mSearchListener = listerner;
  }
  
  /**
   * Returns the suggestion whose label equals the field text ignoring case, so "nike" matches a
   * "Nike" entry. If none matches, it returns a new object with key -1 and the typed text as
   * label. It returns null only when no suggestions are stored and the field is empty.
   */
  public DatasetObject getBrandSelected()
  {
    String text = getText().toString();
    DatasetObject brand = null;
    if (mBrandSuggestionsArrayList != null && !mBrandSuggestionsArrayList.isEmpty())
    {
      for (DatasetObject item : mBrandSuggestionsArrayList){
        if(text.equalsIgnoreCase(item.getLabel()))
        {
          brand = item;
          break;
        }
      }
      
      if(brand == null)
      {
        brand = new DatasetObject();
        brand.setKey(-1);
        brand.setLabel(text);
      }
    }
    else if(!text.isEmpty())
    {
      brand = new DatasetObject();
      brand.setKey(-1);
      brand.setLabel(text);
    }
    
    return brand;
  }
  
  
  private final IResponseCallback mResponseCallback = new IResponseCallback()
  {

    @Override
    public void onRequestError(BaseRequest request)
    {
      handleErrorResponse(request);
    }

    @Override
    public void onRequestComplete(BaseRequest request)
    {
      handleSuccessResponse(request);
    }
  };

  /**
   * Posted to run later on the view's thread. It sends the request only if the field still shows
   * the query it was created with, so tasks for text that has since changed do nothing.
   */
  public class BrandSuggestionsTask implements Runnable
  {

    private final String mSearchQuery;

    private BrandSuggestionsTask(String searchQuery)
    {
      mSearchQuery = searchQuery;
    }

    @Override
    public void run()
    {
      String searchInput = getText().toString();

      if (mSearchQuery.equals(searchInput))
      {
        if (mSearchInProgress)
        {
          // A product search is under way, so the request is not sent now; the next applied
          // suggestions response will request again.
          mForceNextSearch = true;
        }
        else
        {
          searchSuggestions(mSearchQuery);
        }
      }
    }
  }
  
  /**
   * A response is applied only while the current text has two or more characters, the field is
   * enabled and no product search is in progress. Otherwise the result is dropped and the stored
   * brands stay as they were.
   */
  private void handleSuccessResponse(BaseRequest request)
  {
    Log.i(TAG, "on handleSuccessResponse");
    switch (request.getEventType())
    {
      case GET_BRANDS_AUTOCOMPLETE:
        CharSequence query = getText();
        if ((2 <= query.length()) && isEnabled())
        {
          if (!mSearchInProgress)
          {
            retrieveBrandSuggestions((CreateProductBrandsAutocompleteRequest) request);
            if (null != mBrandSuggestionsArrayList)
            {
              displaySuggestions(mBrandSuggestionsArrayList);
              // Showing or dismissing the popup can throw if the window is no longer valid. The
              // exception is only printed, so the forced search below still runs.
              try {
                if(mDismissDropDown){
                  dismissDropDown();
                } else {
                  showDropDown();
                }
              } catch (WindowManager.BadTokenException | IllegalArgumentException e) {
                e.printStackTrace();
              }
              
            }
            
            // Repeats the request with the current text when a task was held back during a search.
            if (mForceNextSearch && isEnabled())
            {
              searchSuggestions(query);
            }
          }
        }
        break;
      default:
        break;
    }
  }
  
  private static void handleErrorResponse(BaseRequest request)
  {
    Log.i(TAG, "codeerror");
    ErrorCode errorCode = request.getErrorCode();
    if (errorCode.isNetworkError())
    {
      switch (request.getErrorCode())
      {
        case NO_NETWORK:
          break;
        case SERVER_IN_MAINTENANCE:
          break;
        case REQUEST_ERROR:
          break;
        default:
          break;
      }
    }
  }
  
  private void retrieveBrandSuggestions(CreateProductBrandsAutocompleteRequest request)
  {
    mBrandSuggestionsArrayList = request.getResponse();
  }
  
  /**
   * Turns each brand with a non-null label into a PopularSuggestions entry, giving an empty string
   * as the second name argument. It then replaces the adapter with a new one on every response.
   */
  private void displaySuggestions(ArrayList<DatasetObject> datasets) {

    ArrayList<SearchSuggestion.PopularSuggestions> keywordSuggestionsList = new ArrayList<SearchSuggestion.PopularSuggestions>();
    SearchSuggestion.PopularSuggestions keyWordSuggestion;
    for (DatasetObject item : datasets)
    {
      if (null != item.getLabel())
      {
        keyWordSuggestion = new SearchSuggestion.PopularSuggestions();
        ((SearchSuggestion.Suggestions) keyWordSuggestion).setName(item.getLabel(), "");
        keywordSuggestionsList.add(keyWordSuggestion);
      }
    }
    
    SearchSuggestionsAdapter searchSuggestionsAdapter = new SearchSuggestionsAdapter(getContext(),
        keywordSuggestionsList);
    setAdapter(searchSuggestionsAdapter);
  }
  
}
