package pt.rocket.view.adapters;

import java.util.ArrayList;

import pt.rocket.view.activities.BaseActivity;
import pt.rocket.view.objects.GenericObject;

/**
 * The gender options of the account forms, with the current gender (or a "gender" hint) as the
 * title row after the options.
 */
public class GenderSpinnerAdapter extends GenericSpinnerAdapter {

    public GenderSpinnerAdapter(BaseActivity activity, String title, ArrayList<GenericObject> genders) {
        super(activity, title, genders);
    }
}
