/*
 * Shows one question-and-answer thread taken from the fragment arguments, lets the user like or
 * unlike it, and opens a poster's profile from their avatar. onCreate reads the thread and the
 * optional question list, and onCreateView binds the views. onResume reloads the thread and draws
 * the like state, the like count and the message rows through showThreadMessages, showThreadLayout
 * and fillMessages. A like tap changes only local state and the button's selected flag. onPause
 * copies that flag into the matching question of the list and sends one like request if it differs
 * from the thread's liked state.
 */
package pt.rocket.view.fragments;

import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.akquinet.android.androlog.Log;

import java.util.Date;

import pt.rocket.framework.RequestManager;
import pt.rocket.framework.requests.BaseRequest;
import pt.rocket.framework.requests.GetThreadByIdRequest;
import pt.rocket.framework.requests.MessageLikeActionRequest;
import pt.rocket.view.R;
import pt.rocket.view.components.CustomTextView;
import pt.rocket.view.components.RoundedImageView;
import pt.rocket.view.objects.CustomerQuestions;
import pt.rocket.view.objects.CustomerQuestionsList;
import pt.rocket.view.objects.Message;
import pt.rocket.view.objects.MessageThread;
import pt.rocket.view.utils.RocketImageLoader;
import pt.rocket.view.utils.ScreenManager;
import pt.rocket.view.utils.TextUtils;
import pt.rocket.view.utils.tracking.TrackingManager;

public class QADetailsFragment extends BaseFragment {
	private CustomerQuestionsList mCustomerQuestionsList;
	private LinearLayout mThreadsContainer;
	private MessageThread mMessageThread;
	private TextView mLikeButton;
	private CustomTextView mNumberOfLikes;
	private Boolean mSentLiked;
	/**
	 * Handles the like button and the hide-details view. A like tap flips the button's selected
	 * state, its label and the local like count; nothing reaches the server until onPause.
	 */
	final View.OnClickListener mClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.question_like_button:

				Bundle eventParams = new Bundle();
				// The selected state is read before it is flipped at the end, so a selected button
				// means the thread was liked and this tap unlikes it.
				if (v.isSelected()) {
					mLikeButton.setText(getString(R.string.STRING_LIKE));
					TrackingManager.trackEvent(TrackingManager.TrackingEvent.QA_UNLIKE,
							eventParams);
					mMessageThread.setLikes(mMessageThread.getLikes() - 1);
				} else {
					TrackingManager.trackEvent(TrackingManager.TrackingEvent.QA_LIKE,
							eventParams);
					mLikeButton.setText(getString(R.string.STRING_UNLIKE));
					mMessageThread.setLikes(mMessageThread.getLikes() + 1);
				}

				// Exactly one like uses the singular text. Any other count, including 0, fills the
				// plural format with the number, e.g. 3 likes gives the plural string formatted
				// with 3.
				if (mMessageThread.getLikes() == 1) {
					mNumberOfLikes.setText(getResources().getString(
							R.string.STRING_PERSON_LIKE_THIS));
				} else {
					mNumberOfLikes.setText(String.format(getResources()
							.getString(R.string.STRING_PEOPLE_LIKE_THIS),
							mMessageThread.getLikes()));
				}
				// The flip comes last so the checks above see the old state; sendLikeEvent later
				// reads this flag as the user's final choice.
				v.setSelected(!v.isSelected());
				break;

			case R.id.textview_hide_details:
				getBaseActivity().onBackPressed();
				break;
			}

		}
	};

	public QADetailsFragment() {
		super(R.string.STRING_QA_DETAILS_TITLE, null, true);
	}

	@Override
	public FragmentType getFragmentType() {
		return FragmentType.QA_DETAILS;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle bundle = getArguments();

		// getArguments must be non-null here because the bundle is used directly; the thread is
		// required by onResume and onPause, while a null question list only skips the sync in
		// sendLikeEvent.
		mMessageThread = bundle.getParcelable("qa_message_thread");
		mBeginRequestMillis = System.currentTimeMillis();
		mCustomerQuestionsList = bundle
				.getParcelable("qa_list");

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.d(TAG," ON CREATE VIEW ");
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.qa_details_fragment_layout,
				container, false);
		View topContainer = view
				.findViewById(R.id.thread_description_container);
		// The thread description block is always hidden on this screen.
		topContainer.setVisibility(View.GONE);
		mNumberOfLikes = (CustomTextView) view
				.findViewById(R.id.qa_details_number_likes);
		mLikeButton = (TextView) view.findViewById(R.id.question_like_button);
		mLikeButton.setOnClickListener(mClickListener);
		mThreadsContainer = (LinearLayout) view.findViewById(R.id.qa_details_messages_container);

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Make sure we have the newest info
		mMessageThread = getArguments().getParcelable(
				"qa_message_thread");
		// The selected flag is reset from the last liked state sent, or else the reloaded thread's
		// liked state, which is the baseline sendLikeEvent compares against.
		mLikeButton.setSelected(isLikedState());
		if (isLikedState())
			mLikeButton.setText(getString(R.string.STRING_UNLIKE));
		else
			mLikeButton.setText(getString(R.string.STRING_LIKE));
		
		showThreadMessages();

		// When this fragment has no parent and the device is in tablet landscape mode, the screen
		// closes itself right after drawing.
		if (this.getParentFragment() == null && isTabletLandscapeMode())
			getBaseActivity().onBackPressed();

	}

	@Override
	public void onPause() {
		super.onPause();
		// Likes are sent only when leaving, so several taps collapse into at most one request.
		sendLikeEvent();
	}

	/**
	 * Copies the final like choice into the question with the same thread id, then sends a
	 * MessageLikeActionRequest only if that choice differs from the thread's liked state. Example:
	 * the thread is not liked and is tapped twice, the button ends unselected, and no request is
	 * sent.
	 */
	private void sendLikeEvent() {
		if (mCustomerQuestionsList != null) {
			// Sync with the other object:
			for (CustomerQuestions question : mCustomerQuestionsList.getQuestions())
				if (question.getThreadId() == mMessageThread.getId())
					question.setLiked(mLikeButton.isSelected());
		}
		// The request carries the thread's like action URL and its id as unique_id; the response
		// goes to mResponseCallback.
		if (isLikedState() != mLikeButton.isSelected()) {
			Bundle bundle = new Bundle();
			bundle.putString("url",
					mMessageThread.getLikeAction());
			bundle.putInt("unique_id",
					mMessageThread.getId());
			RequestManager.newRequest(new MessageLikeActionRequest())
					.setParameters(bundle).setCallback(mResponseCallback)
					.execute();
			mSentLiked = mLikeButton.isSelected();
		}
	}

	private boolean isLikedState() {
		return mSentLiked != null ? mSentLiked : mMessageThread.isLiked();
	}

	/**
	 * Redraws the thread and sets the window to resize for the soft keyboard; called from onResume
	 * and after a thread reload.
	 */
	private void showThreadMessages() {
		showThreadLayout();
		getBaseActivity().getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
	}

	@Override
	protected void onSuccessEvent(BaseRequest request) {
		switch (request.getEventType()) {

		case GET_THREAD_BY_ID:
			GetThreadByIdRequest getThreadByIdRequest = (GetThreadByIdRequest) request;
			// Only the first thread of the response is used; it replaces the thread from the
			// arguments until the next onResume reads them again.
			mMessageThread = getThreadByIdRequest.getResponse().get(0);
			showThreadMessages();

			break;

		default:
			break;
		}
	}

	/**
	 * Callback method for errors on the request. Shows a generic error when
	 * the activity did not handle the error response.
	 * 
	 * @param request
	 * @return always TRUE
	 */
	@Override
	protected boolean onErrorEvent(BaseRequest request) {
		Bundle errorData = request.getResponseBundle();
		// The activity gets the first chance to handle the error; every request type falls to
		// default, so the loading indicator is hidden as well.
		if (!getBaseActivity().handleErrorResponse(errorData)) {
			switch (request.getEventType()) {

			default:
				getBaseActivity().hideLoading();
				getBaseActivity().showGenericError(errorData);
				break;
			}

		}
		return true;
	}

	private void showThreadLayout() {

		// Same singular or plural rule as the like handler, here using the count of the loaded
		// thread.
		if (mMessageThread.getLikes() == 1)
			mNumberOfLikes.setText(getResources().getString(
					R.string.STRING_PERSON_LIKE_THIS));
		else
			mNumberOfLikes.setText(String.format(getResources().getString(
					R.string.STRING_PEOPLE_LIKE_THIS), mMessageThread
					.getLikes()));

		fillMessages();
		

		// Hides the loading indicator that QuestionsAnswersFragment shows on an item click before
		// it opens this screen.
		getBaseActivity().hideLoading();

	}

	/**
	 * Rebuilds all message rows from scratch, so repeated calls never duplicate rows. A message is
	 * drawn as a seller row when its sender equals the thread's seller screen name, ignoring case
	 * and surrounding spaces; every other sender is drawn as a customer row.
	 */
	private void fillMessages() {

		LayoutInflater inflater = LayoutInflater.from(getBaseActivity());
		mThreadsContainer.removeAllViews();
		boolean isFirst = true;

		boolean lastWasSeller = false;
		boolean lastWasCustomer= false;

		for (Message element : mMessageThread.getMessages()) {

			View newView;
			boolean seller = false;
			if (element.getSender().trim()
					.equalsIgnoreCase(mMessageThread.getScreenNameProductSeller().trim())) {
				seller = true;
				newView = inflater.inflate(
						R.layout.qa_details_seller_message_element_layout,
						mThreadsContainer, false);
			} else {
				newView = inflater.inflate(
						R.layout.qa_details_customer_message_element_layout,
						mThreadsContainer, false);
			}
			CustomTextView messageText = (CustomTextView) newView
					.findViewById(R.id.thread_message_text);
			// Only the first message in the thread gets this text color.
			if (isFirst) {
				isFirst = false;
				messageText
						.setTextColor(0xDD000000);
			}
			CustomTextView timeText = (CustomTextView) newView
					.findViewById(R.id.thread_time);
			RoundedImageView avatarImage = (RoundedImageView) newView
					.findViewById(R.id.message_profile_image);
			Log.i(TAG,"code1tag element ix : "+element.getSender());
			// Each avatar opens the user profile of that message's sender and adds it to the back
			// stack.
			avatarImage.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Bundle bundle = new Bundle();
					Log.i(TAG,"code1tag "+element.getSender());
					bundle.putString("seller_screen_name", element.getSender());
					ScreenManager.newScreen(FragmentType.USER_PROFILE)
					.setParameters(bundle).addToBackstack().show(getBaseActivity());
					
				}
			});
			// Seller rows load the thread's receiver image and customer rows load its sender
			// image. Within a run of rows from the same side only the first row shows its avatar,
			// e.g. customer, customer, seller, customer gives shown, hidden, shown, shown.
			if (seller) {
				RocketImageLoader.getInstance().loadImage(mMessageThread.getReceiverProfileImage(), avatarImage);
				
				// Hide the image if was already sent by the same person
				if (lastWasSeller)
					avatarImage.setVisibility(View.GONE);

				lastWasCustomer = false;
				lastWasSeller = true;
			} else {

				RocketImageLoader.getInstance().loadImage(mMessageThread.getSenderProfileImage(), avatarImage);
				// Hide the image if was already sent by the same person
				if (lastWasCustomer)
					avatarImage.setVisibility(View.GONE);

				lastWasSeller = false;
				lastWasCustomer = true;
			}
			messageText.setText(element.getText());
			// The timestamp is multiplied by 1000 to turn seconds into milliseconds; 1000L makes
			// the multiplication a long so an int seconds value cannot overflow.
			timeText.setText(element.getSender()+" - "+calculateTimeElapsed(element.getTimestamp() * 1000L));
			mThreadsContainer.addView(newView);
		}

	}

	/**
	 * Returns an abbreviated relative span, with seconds as the smallest unit, when the time falls
	 * in the current calendar year as compared through Date.getYear; earlier times fall back to
	 * TextUtils.formatDate.
	 */
	private static String calculateTimeElapsed(long time) {
		Date now = new Date();
		Date then = new Date(time);
		if (then.getYear() == now.getYear()) {
			return (String) DateUtils.getRelativeTimeSpanString(time,
					now.getTime(), DateUtils.SECOND_IN_MILLIS,
					DateUtils.FORMAT_ABBREV_ALL);
		} else {
			return TextUtils.formatDate(then);
		}
	}

}
