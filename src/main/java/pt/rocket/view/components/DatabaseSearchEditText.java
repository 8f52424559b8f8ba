/*
 * Autocomplete search field that sends non-empty text to an OnSearchListener on the search action
 * or the enter key. It fills its dropdown with category suggestions, either from a
 * CategoriesTableHelper query or from a given list, and reuses one adapter. The context-only
 * constructor installs no editor listener, so searching from the keyboard does nothing there.
 */
package pt.rocket.view.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.rengwuxian.materialedittext.MaterialAutoCompleteTextView;

import java.util.ArrayList;

import pt.rocket.view.adapters.CategoriesSearchListAdapter;
import pt.rocket.view.database.CategoriesTableHelper;
import pt.rocket.view.listeners.OnSearchListener;
import pt.rocket.view.objects.Category;

public class DatabaseSearchEditText extends MaterialAutoCompleteTextView {

    private static final String TAG = DatabaseSearchEditText.class.getSimpleName();

    private CategoriesSearchListAdapter mSearchSuggestionsAdapter;
    private OnSearchListener mSearchlistener;

    public DatabaseSearchEditText(Context context) {
        super(context);
    }

    public DatabaseSearchEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyOnEditorActionEvent();
    }

    public DatabaseSearchEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyOnEditorActionEvent();
    }

    private void applyOnEditorActionEvent() {
        setOnEditorActionListener(new OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // IME_NULL with key down covers the enter key. The handler returns true for every
                // action, so all editor actions are consumed, even ones it ignores.
                if (actionId == EditorInfo.IME_ACTION_SEARCH || (actionId == EditorInfo.IME_NULL
                        && event != null && event.getAction() == KeyEvent.ACTION_DOWN)) {
                    final String text =getText().toString();
                    // Empty text is ignored; the category argument is always null here.
                    if(1 <= text.length()) {
                        if(mSearchlistener!= null)
                            mSearchlistener.searchProducts(text,null);
                    }
                }
                return true;
            }
        });
    }

    public void clearText(){
        setText("");
        setCategoriesSearchSugesstionsAdapter("");
    }

    public void setCategoriesSearchSugesstionsAdapter(String searchTerm) {
        setEnabled(true);
        // The first call creates the adapter with the search term. Later calls pass only the new
        // options, so the adapter keeps the term it was built with.
        if (mSearchSuggestionsAdapter != null) {
            mSearchSuggestionsAdapter.updateSearchOptions(CategoriesTableHelper.searchCategoryByName( searchTerm));
        } else {
            mSearchSuggestionsAdapter = new CategoriesSearchListAdapter(this.getContext(),
                    CategoriesTableHelper.searchCategoryByName( searchTerm), searchTerm);
        }
        setAdapter(mSearchSuggestionsAdapter);

        // If the dropdown cannot be shown, for example when the window is not available, the
        // exception is printed and no suggestions appear.
        try {
            showDropDown();
        } catch (WindowManager.BadTokenException | IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    public void setCategoriesSearchSugesstionsAdapter(ArrayList<Category> categoriesList, String searchTerm) {
        setEnabled(true);

        if (mSearchSuggestionsAdapter != null) {
            mSearchSuggestionsAdapter.updateSearchOptions(categoriesList);
        } else {
            mSearchSuggestionsAdapter = new CategoriesSearchListAdapter(this.getContext(),
                    categoriesList, searchTerm);
        }
        setAdapter(mSearchSuggestionsAdapter);

        try {
            showDropDown();
        } catch (WindowManager.BadTokenException | IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    public void setOnSearchListener(OnSearchListener listener){
        this.mSearchlistener = listener;
    }

}
