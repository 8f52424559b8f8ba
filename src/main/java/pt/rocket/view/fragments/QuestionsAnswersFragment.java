/*
 * Lists a product's questions page by page and opens a question's thread in the detail screen.
 * onViewCreated requests page 1 through getMoreQA, and each QA_SEE_ALL response replaces or
 * extends mCustomerQuestions and rebuilds the adapter. The scroll listener asks for the next page
 * halfway down the list and again at its end. An item click fetches the thread by its detail link
 * and, on success, opens QA_DETAILS with the thread, product and question list. Like changes held
 * in each question are sent when leaving or before a thread opens, and onPause stores the page and
 * scroll position in the arguments.
 */
package pt.rocket.view.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import de.akquinet.android.androlog.Log;

import java.util.ArrayList;

import pt.rocket.framework.RequestManager;
import pt.rocket.framework.requests.BaseRequest;
import pt.rocket.framework.requests.GetThreadByIdRequest;
import pt.rocket.framework.requests.MessageLikeActionRequest;
import pt.rocket.framework.requests.QASeeAllRequest;
import pt.rocket.view.R;
import pt.rocket.view.adapters.QuestionsAnswersAdapter;
import pt.rocket.view.objects.CustomerQuestions;
import pt.rocket.view.objects.CustomerQuestionsList;
import pt.rocket.view.objects.MessageThread;
import pt.rocket.view.objects.Products.DetailedProduct;
import pt.rocket.view.utils.ScreenManager;
import pt.rocket.view.utils.tracking.TrackingManager;

public class QuestionsAnswersFragment extends BaseFragment {

	/**
	 * Number of the last page requested; getMoreQA increments it before sending, so 0 means
	 * nothing has been requested yet.
	 */
	private int mCurrentPage = 1;
	private ListView mQuestionsList;
	private DetailedProduct mCompleteProduct;
	private CustomerQuestionsList mCustomerQuestions;
	private View mBackToTop;
	/**
	 * Set while a page request is pending and cleared when its response arrives or the list is
	 * empty, so the scroll listener sends one page request at a time.
	 */
	private boolean mIsLoadingMore = false;
	
	public QuestionsAnswersFragment() {
		super(R.string.STRING_QA, null, true);
	}

	@Override
	public FragmentType getFragmentType() {
		return FragmentType.QUESTIONS_ANSWERS;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mBeginRequestMillis = System.currentTimeMillis();
		Bundle bundle = getArguments();

		// The product supplies the SKU for page requests and receives the loaded questions.
		mCompleteProduct = bundle.getParcelable("qa_product_key");
	}

	@Override
	public void onResume() {
		super.onResume();
		// While a page request is pending, the loading indicator stays until showThreadLayout or
		// an error handler hides it.
		if (mIsLoadingMore)
			getBaseActivity().showLoading(true);
		// The page counter keeps its value across a plain pause and resume.

		getBaseActivity().getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.d(TAG," ON CREATE VIEW ");
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.questions_answers_fragment_layout,
				container, false);
		
		mQuestionsList = (ListView) view.findViewById(R.id.questions_list);
		mQuestionsList.setOnScrollListener(mScrollListener);
		mQuestionsList.setOnItemClickListener(mOnItemClickListener);
		
		mBackToTop = view.findViewById(R.id.qa_backtotop);
		mBackToTop.setOnClickListener(mClickListener);
		
		return view;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		Bundle bundle = getArguments();
		// The flag set by an item click is cleared when the view is rebuilt.
		bundle.remove("qa_update");
		// This will cause to obtain the list from the server
		mCurrentPage = 0;
		// getMoreQA raises the counter to 1 before sending, so the response replaces the list
		// instead of appending to it.
		getMoreQA();
	}
	
	@Override
	public void onPause() {
		Log.d(TAG, "ON PAUSE");
		super.onPause();
		// Pending like changes are sent before the list state is saved.
		sendLikesEvent();
		
		Bundle bundle = getArguments();
		// The page and the first visible row are kept in the arguments; fillMessages reads the row
		// back once on the next rebuild.
		if(getArguments() != null){
			bundle.putInt("qa_list_page", mCurrentPage);
			if(mQuestionsList != null)
			bundle.putInt("qa_current_top_item", mQuestionsList.getFirstVisiblePosition());
		}
	}

	/**
	 * Will only send a like event if there has been a modification in a thread
	 */
	private void sendLikesEvent() {
		// Nothing needs syncing before the first page has loaded.
		if (mCustomerQuestions == null)
			return;
		for (CustomerQuestions question : mCustomerQuestions.getQuestions()) {
			// isLikedDuringSession holds the user's choice and isLiked the last committed state; a
			// request goes out only where they differ.
			if (question.isLiked() != question.isLikedDuringSession()) {
				Bundle bundle = new Bundle();
				bundle.putString("url",question.getLikeAction());
				bundle.putInt("unique_id", question.getThreadId());
				RequestManager.newRequest(new MessageLikeActionRequest())
						.setParameters(bundle).setCallback(mResponseCallback)
						.execute();
			}
			// Committing the choice afterwards means a second call sends nothing for the same
			// change, e.g. an item click followed by onPause.
			question.setLiked(question.isLikedDuringSession());
		}
	}

	private void showThreadLayout() {

		Log.i(TAG,"code1seeall : showThreadLayout"+mCustomerQuestions.getQuestions().size());
		fillMessages();

		// Hides the loading indicator once a page has been drawn.
		getBaseActivity().hideLoading();

	}

	/**
	 * Builds a new adapter over the whole list for every page. A new list view, which has no
	 * adapter yet, scrolls to the row saved by onPause; later rebuilds, such as after a page is
	 * appended, keep the current position.
	 */
	private void fillMessages() {
		Log.i(TAG,"code1seeall : fillMessages"+mCustomerQuestions.getQuestions().size());
		
		int topItem = mQuestionsList.getFirstVisiblePosition();
		if (mQuestionsList.getAdapter() == null)
			topItem = getArguments().getInt("qa_current_top_item", topItem);
		QuestionsAnswersAdapter adapter = new QuestionsAnswersAdapter(getBaseActivity(),mCustomerQuestions);
		
		mQuestionsList.setAdapter(adapter);
		
		getArguments().remove("qa_current_top_item");
		mQuestionsList.setSelection(topItem);
		
		

	}

	/**
	 * Requests the next page of 10 questions for the product's SKU, with the page number as a
	 * string, e.g. after page 2 this sends qa_page 3.
	 */
	private void getMoreQA() {
		mIsLoadingMore = true;
		Bundle bundle = new Bundle();
		bundle.putString("qa_sku",
				mCompleteProduct.getSku());
		bundle.putString(
				"qa_items_per_page",
				"10");
		mCurrentPage++;
		bundle.putString("qa_page",
				String.valueOf(mCurrentPage));
		RequestManager.newRequest(new QASeeAllRequest()).setParameters(bundle)
				.setCallback(mResponseCallback).execute();

	}

	/**
	 * Override method to handle the success request.
	 * 
	 * @param request
	 *            The finished request
	 */
	@Override
	protected void onSuccessEvent(BaseRequest request) {
		// For LIKE_ACTION, unique_id is read from this response bundle to find the question to
		// update.
		Bundle bundle = request.getResponseBundle();
		switch (request.getEventType()) {

		case LIKE_ACTION: {
			MessageLikeActionRequest likeThreadRequest = (MessageLikeActionRequest) request;
			CustomerQuestions response = likeThreadRequest.getResponse();
			int unique_id = bundle.getInt("unique_id");
					
						Bundle eventParams = new Bundle();
						// Server values overwrite the likes, like action and liked state of the
						// question with that thread id; an unlike result is also tracked.
						for (CustomerQuestions question : mCustomerQuestions.getQuestions()) {
							if (question.getThreadId() == unique_id) {
								question.setLikes(response.getLikes());
								question.setLikeAction(response.getLikeAction());
								question.setLiked(response.isLiked());
								if (!response.isLiked())
									TrackingManager.trackEvent(TrackingManager.TrackingEvent.QA_UNLIKE,
											eventParams);
							}
						}

			getBaseActivity().hideLoading();

			break;
		}

		case QA_SEE_ALL:

			// Page 1 replaces the list; any later page is appended to the same list, which is also
			// handed to the product below.
			if (mCurrentPage == 1) {
				mCustomerQuestions = ((QASeeAllRequest) request).getResponse();
			} else {

				// Append the product list to the existing one
				CustomerQuestionsList questionsFromRequest = ((QASeeAllRequest) request).getResponse();
				mCustomerQuestions.getQuestions().addAll(questionsFromRequest.getQuestions());

			}
			Log.i(TAG,"code1seeall : "+mCustomerQuestions.getQuestions().size());
			mCompleteProduct
			.setCustomerQuestions(mCustomerQuestions.getQuestions());

			showThreadLayout();

			// Cleared after the redraw, which lets the scroll listener request the next page.
			mIsLoadingMore = false;
			break;

		case GET_THREAD_BY_ID:
			@SuppressWarnings("unchecked")
			ArrayList<MessageThread> msgThreadByIdList = ((GetThreadByIdRequest) request).getResponse();
			// A null thread list shows a generic message instead of opening the detail screen.
			if(msgThreadByIdList != null){
				MessageThread messageThread = msgThreadByIdList.get(0);
				
				Bundle eventParams = new Bundle();
				eventParams.putString("category", "Q_A");
				eventParams.putString("action", "Click");
				// The label joins SKU and thread id, e.g. SKU ABC and thread 42 give ABC_42.
				eventParams.putString("label", mCompleteProduct.getSku() + "_" +  String.valueOf(messageThread.getId()));
				TrackingManager.trackEvent(TrackingManager.TrackingEvent.MESSAGE_QA_EVENTS, eventParams);

				// The response bundle itself becomes the detail screen's arguments and holds the
				// keys QADetailsFragment reads in onCreate.
				bundle.putParcelable("qa_message_thread",messageThread);
				bundle.putParcelable("qa_complete_product", mCompleteProduct);
				bundle.putBoolean("qa_came_from_pdv", true);
				bundle.putParcelable("qa_list", mCustomerQuestions);
				bundle.putBoolean("qa_came_as_portrait", true);

				ScreenManager.newScreen(FragmentType.QA_DETAILS)
						.setParameters(bundle).show(getBaseActivity());
			}else{
				getBaseActivity().hideLoading();
				getBaseActivity().displayInformationMessage(getString(R.string.STRING_GENERIC_ERROR_TEXT), true);
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Callback method for errors on the request. Hides the loading and, except
	 * for like actions, shows a generic error when the activity did not handle
	 * the error response.
	 * 
	 * @param request
	 * @return always TRUE
	 */
	@Override
	protected boolean onErrorEvent(BaseRequest request) {
		Bundle errorData = request.getResponseBundle();
		if (!getBaseActivity().handleErrorResponse(errorData)) {
			switch (request.getEventType()) {
			// Failed like requests only hide the loading indicator and show no generic error.
			case LIKE_ACTION:
				getBaseActivity().hideLoading();
				break;
			default:
				getBaseActivity().hideLoading();
				getBaseActivity().showGenericError(errorData);
				break;
			}

		}
		return true;
	}

	/**
	 * Item click on a question: requests its thread details
	 */
	AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {

			// Positions map directly into the question list, which is the same list the adapter
			// was built from.
			CustomerQuestions question = mCustomerQuestions.getQuestions().get(position);
			// Pending like changes are sent before leaving the list.
			sendLikesEvent();
			Bundle bundle = new Bundle();

			getBaseActivity().showLoading(false);
			// Marks in the arguments that a thread was opened; onViewCreated removes the flag
			// again.
			getArguments().putBoolean("qa_update", true);
			bundle.putBoolean("thread_use_full_path", true);
			// The detail link is passed as the url together with both full-path flags.
			bundle.putString("url", question.getLinkToDetail());
			bundle.putBoolean("use_full_path", true);
			RequestManager.newRequest(new GetThreadByIdRequest())
					.setParameters(bundle).setCallback(mResponseCallback)
					.execute();

		}

	};
	
	/**
	 * Scroll listener for the {@link ListView} in charge of showing the
	 * components.
	 */
	final AbsListView.OnScrollListener mScrollListener = new AbsListView.OnScrollListener() {
		/**
		 * Executed when the scroll state has changed.
		 * 
		 * @see #onScroll(AbsListView, int, int, int)
		 * @see android.widget.AbsListView.OnScrollListener#onScrollStateChanged(android.widget.AbsListView,
		 *      int)
		 */
		@Override
		public void onScrollStateChanged(final AbsListView view,
				final int scrollState) {

			// If the first item is on the screen and there is no scrolling in course.
			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && view.getFirstVisiblePosition() == 0) {
				mBackToTop.setVisibility(View.GONE);
			}
		}

		/**
		 * Executed when the scroll changes, either by code or by a user.
		 */
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			// Count of rows up to the last visible one, so it equals totalItemCount when the end
			// of the list is on screen.
			int lastInScreen = firstVisibleItem + visibleItemCount;

			// An empty list clears the loading flag so a later page can still load.
			if (totalItemCount == 0) {
				mIsLoadingMore = false;
				return;
			}
			
			// The trigger point is half the item count rounded up to an even number, e.g. 10 items
			// give 5, raised to 6, and 20 items give 10.
			int loadTriggerPosition = totalItemCount / 2;
			if (loadTriggerPosition % 2 != 0)
				loadTriggerPosition++;

			// If it is not loading in progress more loading items
			if (!mIsLoadingMore
					&& (lastInScreen == loadTriggerPosition || lastInScreen == totalItemCount)) {

				// More pages are requested only while the server total exceeds the rows loaded,
				// e.g. a total of 25 with 20 rows requests the next page, while 25 rows stop
				// paging.
				if (mCustomerQuestions.getTotal() > totalItemCount) {
					getMoreQA();
				}
			}

			// Check if the first item is already reached
			if (firstVisibleItem > 0) {
				mBackToTop.setVisibility(View.VISIBLE);
			} else {
				mBackToTop.setVisibility(View.GONE);
			}

		}

	};
	
	/**
	 * Handles the back-to-top button attached in onCreateView.
	 */
	final View.OnClickListener mClickListener = new View.OnClickListener() {
		
		// Set when a jump to the top starts, and cleared only by the delayed check when it still
		// has to force the position.
		private boolean mMovingToTop = false;
		
		@Override
		public void onClick(View v) {
			
				
				switch (v.getId()) {
				case R.id.qa_backtotop:
					
					// Jumps at once before also starting a smooth scroll to row 0.
					mQuestionsList.setSelection(0);
					
					mMovingToTop = true;
					/*
					 * Checks again after a short delay and jumps to the top
					 * if the smooth scroll did not get there.
					 */
					mQuestionsList.smoothScrollToPosition(0);
					mQuestionsList.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							// After 250 ms, if the list is still below row 0, it is forced to the
							// top and the saved top row is dropped so a rebuild does not return to
							// it.
							if(mMovingToTop && 0 < mQuestionsList.getFirstVisiblePosition()){
								mMovingToTop = false;
								mQuestionsList.setSelection(0);
								Bundle bundle = getArguments();
								if(bundle != null)
									bundle.remove("qa_current_top_item");
							}
						}
					}, 250);
					
					// INVISIBLE keeps the button's space in the layout, unlike the GONE used by
					// the scroll listener.
					mBackToTop.setVisibility(View.INVISIBLE);
					
					
					break;
				case R.id.textview_hide_details:
					getBaseActivity().onBackPressed();
					break;
				}
		}
	};

}
