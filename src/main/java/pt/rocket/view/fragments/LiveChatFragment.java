/*
 * Screen that embeds the LiveChat SDK chat window inside its own layout. It logs a screen view and
 * a usage event when created. The country from the application supplies the licence and group ids.
 * The chat window is added as a child transaction tagged with LIVE_CHAT_INSTANCE, each time the
 * view is created. The fragment sends no requests itself, so its request callbacks do nothing.
 */
package pt.rocket.view.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.livechatinc.inappchat.ChatWindowSupportFragment;

import pt.rocket.framework.requests.BaseRequest;
import pt.rocket.view.R;
import pt.rocket.view.app.CustomApplication;
import pt.rocket.view.objects.Country;
import pt.rocket.view.utils.tracking.TrackingManager;

public class LiveChatFragment extends BaseFragment {

    public LiveChatFragment() {
        super(R.string.STRING_NAV_LIVECHAT_LABEL, null, false);
    }

    @Override
    public FragmentType getFragmentType() {
        return FragmentType.LIVE_CHAT;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        trackLiveChatUsage();
    }

    /***
     * Call tracking method to track the usage of the live chat
     */
    private void trackLiveChatUsage() {
        final Bundle bundle = new Bundle();
        bundle.putString("category", "LiveChat");
        bundle.putString("action", "NavDrawer");
        // If there is no activity or no current screen type yet, the label falls back to
        // LIVE_CHAT. Otherwise it records which screen the chat was opened from.
        final String label = getBaseActivity() == null || getBaseActivity().getCurrentFragmentType() == null ? FragmentType.LIVE_CHAT.toString()
                : getBaseActivity().getCurrentFragmentType().toString();
        bundle.putString("label", label);
        bundle.putString("screen_name", getString(R.string.gtm_screen_live_chat));
        // The same bundle feeds both the screen view and the event, so both carry the category,
        // action, label and screen name.
        TrackingManager.trackScreen(TrackingManager.TrackingScreen.ZOPIM_CHAT, bundle);
        TrackingManager.trackEvent(TrackingManager.TrackingEvent.LIVE_CHAT, bundle);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        Log.d(TAG, " ON CREATE VIEW ");
        super.onCreateView(inflater, container, savedInstanceState);
        final View view = inflater.inflate(R.layout.live_chat_layout, container, false);
        // The application must already have a country set, because its licence and group ids are
        // read without a null check.
        final Country country = CustomApplication.INSTANCE.getCountry();
        long liveChatLicenceId = country.getLiveChatLicenceId();
        int liveChatGroupId = country.getLiveChatGroupId();
        // The loading indicator is hidden before the chat window is added, since no request of
        // this fragment will complete to hide it later.
        getBaseActivity().hideLoading();
        FragmentController.getInstance().startTransition(getBaseActivity(), R.id.live_chat_fragment_container,
                ChatWindowSupportFragment.newInstance(liveChatLicenceId, liveChatGroupId),
                FragmentType.LIVE_CHAT_INSTANCE.toString(), false);
        return view;
    }

    @Override
    protected void onSuccessEvent(final BaseRequest request) {

    }

    @Override
    protected boolean onErrorEvent(final BaseRequest request) {
        // No request is issued here, so no error is claimed as handled.
        return false;
    }

}
