/*
 * Hosts a live chat session and keeps the screen orientation fixed while it runs. On a fresh
 * start, onCreate either resumes an existing chat by showing the chat log fragment, or initialises
 * the chat SDK with the account key and department from the intent extras and shows a chat
 * fragment behind a pre-chat form. onResume records the current orientation, and
 * onConfigurationChanged locks the screen to it. Ending the chat closes the activity.
 */
package pt.rocket.view.activities;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.zopim.android.sdk.api.Chat;
import com.zopim.android.sdk.api.ZopimChat;
import com.zopim.android.sdk.chatlog.ZopimChatLogFragment;
import com.zopim.android.sdk.model.VisitorInfo;
import com.zopim.android.sdk.prechat.ChatListener;
import com.zopim.android.sdk.prechat.PreChatForm;
import com.zopim.android.sdk.prechat.ZopimChatFragment;
import com.zopim.android.sdk.widget.ChatWidgetService;

import pt.rocket.view.R;
import pt.rocket.view.app.CustomApplication;
import pt.rocket.view.utils.tracking.TrackingManager;

/**
 * Container activity for the live chat views, keeping the screen orientation fixed.
 */
public class ZopimLiveChatActivity extends AppCompatActivity implements ChatListener {

    /**
     * Screen orientation captured on resume, restored on configuration changes
     */
    private int mCurrentScreenOrientation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = new Bundle();
        // The screen is tracked on every onCreate, including recreations after a configuration
        // change.
        bundle.putString("screen_name", this.getString(R.string.gtm_screen_live_chat));
        TrackingManager.trackScreen(TrackingManager.TrackingScreen.ZOPIM_CHAT, bundle);


        setTitle(getString(R.string.STRING_NAV_LIVECHAT_LABEL));
        setContentView(R.layout.zopim_chat_activity);

        final Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        // New fragment is created only when activity has not saved instance state bundle
        // Otherwise Fragment manager will handle recreation of fragments automatically
        if (savedInstanceState != null) {
            return;
        }

        // Service is running, it can be stopped and proceed with chat view rendering
        if (stopService(new Intent(this, ChatWidgetService.class))) {
            resumeChat();
            return;
        }

        // A RESUME_CHAT action reopens the existing chat log instead of starting a new session.
        if (getIntent() != null && "zopim.action.RESUME_CHAT".equals(getIntent().getAction())) {
            resumeChat();
            return;
        }

        // Both the account key and the department come from the launching intent's extras.
        ZopimChat.init(getIntent().getExtras().getString("account_key")).build();

        // Logged-in customers get their name, email and phone filled in; guests get empty strings,
        // which the required pre-chat fields below then ask them to fill.
        ZopimChat.setVisitorInfo(new VisitorInfo.Builder()
                .name(CustomApplication.INSTANCE.isLoggedIn() ? CustomApplication.CUSTOMER.getScreenName() : "")
                .email(CustomApplication.INSTANCE.isLoggedIn() ? CustomApplication.CUSTOMER.getEmail() : "")
                .phoneNumber(CustomApplication.INSTANCE.isLoggedIn() ? CustomApplication.CUSTOMER.getPhoneNumber() : "")
                .build());

        // Name, email and message are all required before the chat starts.
        PreChatForm preChatForm = new PreChatForm.Builder()
                .name(PreChatForm.Field.REQUIRED)
                .email(PreChatForm.Field.REQUIRED)
                .message(PreChatForm.Field.REQUIRED)
                .build();


        ZopimChat.SessionConfig config = new ZopimChat.SessionConfig().preChatForm_2(preChatForm).department(getIntent().getExtras().getString("department"));
        ZopimChatFragment fragment = ZopimChatFragment.newInstance(config);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Uses replace with a class-name tag, while resumeChat looks up the chat log fragment by
        // its own class-name tag.
        transaction.replace(R.id.chat_fragment_container, fragment, ZopimChatFragment.class.getName());
        transaction.commit();
    }


    private void resumeChat() {
        FragmentManager fragManager = getSupportFragmentManager();
        // Adds the chat log only when no fragment with that tag exists, so repeated resumes do not
        // stack copies.
        if (fragManager.findFragmentByTag(ZopimChatLogFragment.class.getName()) == null) {
            ZopimChatLogFragment fragment = new ZopimChatLogFragment();
            final FragmentTransaction transaction = fragManager.beginTransaction();
            transaction.add(R.id.chat_fragment_container, fragment, ZopimChatLogFragment.class.getName());
            transaction.commit();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Captured on every resume, so the locked orientation is the one the activity was last
        // resumed in.
        mCurrentScreenOrientation = getResources().getConfiguration().orientation;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Example: if the activity was resumed in landscape, any later configuration change
        // rewrites newConfig to landscape and requests sensor landscape before the change is
        // passed on, so rotating the device keeps a landscape layout.
        if (mCurrentScreenOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            newConfig.orientation = Configuration.ORIENTATION_LANDSCAPE;
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            newConfig.orientation = Configuration.ORIENTATION_PORTRAIT;
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onChatLoaded(Chat chat) {
        // Not in use
    }

    @Override
    public void onChatInitialized() {
        // Not in use
    }

    @Override
    public void onChatEnded() {
        // The activity closes as soon as the chat session ends.
        finish();
    }
}
