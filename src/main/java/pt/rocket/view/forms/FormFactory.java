package pt.rocket.view.forms;

import android.content.Context;
import android.widget.LinearLayout;

import java.util.ArrayList;

import pt.rocket.view.forms.pojo.DynamicForm;
import pt.rocket.view.forms.pojo.DynamicFormItem;

/**
 * Builds the views of server forms.
 */
public class FormFactory {

    private static FormFactory sInstance;

    public static FormFactory getSingleton() {
        if (sInstance == null) {
            sInstance = new FormFactory();
        }
        return sInstance;
    }

    /**
     * Creates a DynamicForm with an item per field, the shown ones stacked in field order. A
     * "phone" field is placed inside the "dial_code" item when the form has both. A null form
     * gives an empty DynamicForm.
     *
     * @param type the caller's form kind (1 address create, 6 address edit, 12 order action, 13
     *            newsletter, 15 push settings); every kind is laid out the same way
     */
    public DynamicForm createForm(int type, Context context, Form form) {
        LinearLayout base = new LinearLayout(context);
        base.setOrientation(LinearLayout.VERTICAL);
        ArrayList<DynamicFormItem> items = new ArrayList<>();
        DynamicForm dynamicForm = new DynamicForm(form, base, items);
        if (form == null) {
            return dynamicForm;
        }
        for (FormField field : form.fields) {
            items.add(new DynamicFormItem(context, field));
        }
        DynamicFormItem dialCode = dynamicForm.getItemByKey("dial_code");
        DynamicFormItem phone = dynamicForm.getItemByKey("phone");
        if (dialCode != null && phone != null) {
            dialCode.setPhoneItem(phone);
        }
        for (DynamicFormItem item : items) {
            if (item.isShown() && item.getControl().getParent() == null) {
                base.addView(item.getControl());
            }
        }
        return dynamicForm;
    }
}
