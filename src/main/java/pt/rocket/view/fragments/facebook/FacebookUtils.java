/*
 * Static helpers around the Facebook SDK that configure a login button, log the user out and check
 * for a current access token.
 */
package pt.rocket.view.fragments.facebook;

import android.support.v4.app.Fragment;
import android.view.View;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginManager;
import com.facebook.login.widget.LoginButton;

import java.util.Arrays;

public class FacebookUtils {

    /**
     * Asks for email and public-profile read permissions and prefers the native app, falling back
     * otherwise. Results are routed to the fragment, which also receives clicks if it implements
     * OnClickListener.
     */
    public static void setFacebookLogin(LoginButton loginButton, Fragment fragment) {
        loginButton.setFragment(fragment);
        loginButton.setLoginBehavior(LoginBehavior.NATIVE_WITH_FALLBACK);
        loginButton.setReadPermissions(Arrays.asList("email", "public_profile"));
        
        if(fragment instanceof View.OnClickListener)
        loginButton.setOnClickListener((View.OnClickListener)fragment);
    }

    public static void facebookLogout() {
        // Logs out only once the SDK is initialized. Before that, the call does nothing.
        boolean isFbSdkInitialized = FacebookSdk.isInitialized();
        if (isFbSdkInitialized) {
            LoginManager.getInstance().logOut();
        }
    }
    
    /**
     * Counts as logged in whenever any current access token exists. Expiry is not checked.
     */
    public static boolean isUserLoggedIn(){
        return AccessToken.getCurrentAccessToken() != null;
    }
}
