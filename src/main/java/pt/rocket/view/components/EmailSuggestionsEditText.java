package pt.rocket.view.components;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.WindowManager;
import android.widget.ArrayAdapter;

import com.rengwuxian.materialedittext.MaterialAutoCompleteTextView;

import java.util.ArrayList;

import pt.rocket.framework.RequestManager;
import pt.rocket.framework.requests.BaseRequest;
import pt.rocket.framework.requests.EmailSuggestionsRequest;
import pt.rocket.view.interfaces.IResponseCallback;
import pt.rocket.view.objects.SimpleDatasetObject;

/**
 * E-mail field that asks the server for completed addresses (executeSearch) and offers them in a
 * drop-down. The address picked from it is kept as the selected suggestion.
 */
public class EmailSuggestionsEditText extends MaterialAutoCompleteTextView {

    private SimpleDatasetObject mEmailSelected = new SimpleDatasetObject();

    public EmailSuggestionsEditText(Context context) {
        super(context);
    }

    public EmailSuggestionsEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EmailSuggestionsEditText(Context context, AttributeSet attrs, int style) {
        super(context, attrs, style);
    }

    /**
     * The suggestion picked last; its value is "" until one is picked.
     */
    public SimpleDatasetObject getEmailSelected() {
        return mEmailSelected;
    }

    /**
     * Asks for the suggestions of the typed address; they are shown when they arrive.
     */
    public void executeSearch(String email) {
        Bundle bundle = new Bundle();
        bundle.putString("email", email);
        RequestManager.newRequest(new EmailSuggestionsRequest()).setParameters(bundle).setCallback(mResponseCallback).execute();
    }

    /**
     * Called when a suggestion is picked, before the text changes, so text watchers already see it
     * as the selection.
     */
    @Override
    protected void replaceText(CharSequence text) {
        mEmailSelected = new SimpleDatasetObject(text.toString());
        super.replaceText(text);
    }

    private final IResponseCallback mResponseCallback = new IResponseCallback() {
        @Override
        public void onRequestError(BaseRequest request) {
        }

        @Override
        public void onRequestComplete(BaseRequest request) {
            ArrayList<SimpleDatasetObject> suggestions = (ArrayList<SimpleDatasetObject>) request.getResponse();
            if (suggestions == null || !hasFocus()) {
                return;
            }
            ArrayList<String> emails = new ArrayList<>();
            for (SimpleDatasetObject suggestion : suggestions) {
                emails.add(suggestion.getValue());
            }
            setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_dropdown_item_1line, emails));
            // showDropDown throws when the window is already gone (screen closed meanwhile)
            try {
                showDropDown();
            } catch (WindowManager.BadTokenException | IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
    };
}
