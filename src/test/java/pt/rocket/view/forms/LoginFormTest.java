/*
 * Parses a fixed login form JSON with Gson and the FormAdapter the requests register, then builds
 * its views with FormFactory. The test then changes the field values step by step so each
 * validation outcome shows up in turn before the values are saved. The error helper reads the
 * message a field's control displays.
 */
package pt.rocket.view.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.GsonBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import pt.rocket.framework.responses.adapters.FormAdapter;
import pt.rocket.view.forms.pojo.DynamicForm;
import pt.rocket.view.forms.pojo.DynamicFormItem;

/** A login form as the stub server shapes its forms, built by FormFactory, filled, validated and saved. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LoginFormTest {
    /**
     * There are two fields, both required. The password also has a minimum of 6 with its own
     * message. Each field's "key" is used to look it up, and its "name" becomes the key of the
     * saved value.
     */
    static final String LOGIN = "{\"id\":\"login\",\"form\":\"LoginForm\",\"method\":\"post\","
            + "\"action\":\"http://localhost:8080/mobapi/customer/login/\",\"submit\":\"Save\",\"label\":\"\",\"fields\":["
            + "{\"type\":\"email\",\"key\":\"email\",\"name\":\"LoginForm[email]\",\"label\":\"E-mail\","
            + "\"rules\":{\"required\":true,\"required_message\":\"Enter your e-mail\"}},"
            + "{\"type\":\"password\",\"key\":\"password\",\"name\":\"LoginForm[password]\",\"label\":\"Password\","
            + "\"rules\":{\"required\":true,\"required_message\":\"Enter your password\",\"min\":6,\"match_message\":\"At least 6 characters\"}}]}";

    /**
     * The error text is taken from the last child of the field's control. This assumes the control
     * is a ViewGroup whose last child is a TextView.
     */
    private static String error(DynamicFormItem item) {
        ViewGroup control = (ViewGroup) item.getControl();
        return ((TextView) control.getChildAt(control.getChildCount() - 1)).getText().toString();
    }

    @Test
    public void loginFormValidatesAndGivesLoginValues() {
        // parsed as BaseRequest's Gson parses forms
        Form form = new GsonBuilder().registerTypeAdapter(Form.class, new FormAdapter()).create().fromJson(LOGIN, Form.class);
        DynamicForm dynamicForm = FormFactory.getSingleton().createForm(0, RuntimeEnvironment.getApplication(), form);
        // There is one child view per field.
        assertEquals(2, dynamicForm.getBase().getChildCount());

        DynamicFormItem email = dynamicForm.getItemByKey("email");
        DynamicFormItem password = dynamicForm.getItemByKey("password");
        email.setValue("ana@example.com");
        // The password is still empty, so checkRequired is false. setValidationErrors also returns
        // false and writes the required message into the password's error view.
        assertFalse(dynamicForm.checkRequired());
        assertFalse(dynamicForm.setValidationErrors());
        assertEquals("Enter your password", error(password));

        // "secr" has 4 characters, below the minimum of 6. The required message is replaced by the
        // match message.
        password.setValue("secr");
        assertFalse(dynamicForm.setValidationErrors());
        assertEquals("At least 6 characters", error(password));

        password.setValue("secret1");
        assertTrue(dynamicForm.setValidationErrors());
        // The saved values are keyed by each field's form name, such as "LoginForm[email]", not by
        // its key.
        ContentValues values = dynamicForm.save();
        assertEquals(2, values.size());
        assertEquals("ana@example.com", values.getAsString("LoginForm[email]"));
        assertEquals("secret1", values.getAsString("LoginForm[password]"));
    }
}
