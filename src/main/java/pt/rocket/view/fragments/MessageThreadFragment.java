/*
 * Shows one message thread in a scrolling list, with a header for the thread's product or image
 * and a reply box. onResume asks the server for the thread by the id in the arguments. The success
 * callback stores it in mMessageThread, draws it through showThreadLayout and fillMessages, then
 * marks it read. Replies, reports and read marks go through RequestManager with mResponseCallback,
 * so every result returns to onSuccessEvent or onErrorEvent and is sorted by event type.
 * mReportUrl and mReportedMessage carry a report from the button click through the confirm dialog
 * to the success handler.
 */
package pt.rocket.view.fragments;

import android.content.ContentValues;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import de.akquinet.android.androlog.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import pt.rocket.framework.RequestManager;
import pt.rocket.framework.requests.BaseRequest;
import pt.rocket.framework.requests.ExecuteOrderActionRequest;
import pt.rocket.framework.requests.GetThreadByIdRequest;
import pt.rocket.framework.requests.MessageMarkAsReadRequest;
import pt.rocket.framework.requests.MessageSendRequest;
import pt.rocket.view.R;
import pt.rocket.view.app.CustomApplication;
import pt.rocket.view.components.CustomTextView;
import pt.rocket.view.components.DialogGenericFragment;
import pt.rocket.view.components.ListItemWithImageAndNLines;
import pt.rocket.view.components.RoundedImageView;
import pt.rocket.view.objects.Message;
import pt.rocket.view.objects.MessageProduct;
import pt.rocket.view.objects.MessageThread;
import pt.rocket.view.utils.RocketImageLoader;
import pt.rocket.view.utils.ScreenManager;
import pt.rocket.view.utils.tracking.TrackingManager;

public class MessageThreadFragment extends BaseFragment {

    private ListItemWithImageAndNLines mHeaderView;

    private LinearLayout mThreadsContainer;

    private ScrollView mThreadScrollview;

    private MessageThread mMessageThread;

    private EditText mResponseEdittext;

    private View mSendMessageButton;

    /**
     * Keeps the send button enabled only while the reply box holds text. It scrolls the thread to
     * the bottom only when the length is 0 or 1, that is when typing starts or the box is cleared,
     * not on every key.
     */
    private final TextWatcher mTextWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
            mSendMessageButton.setEnabled(s.length() > 0);
            if (s.length() == 0 || s.length() == 1) {
                // Posted so the scroll runs after the view has been laid out again; fullScroll
                // straight away would use the old height.
                mThreadScrollview.post(new Runnable() {

                    @Override
                    public void run() {
                        mThreadScrollview.fullScroll(ScrollView.FOCUS_DOWN);
                    }
                });
            }
        }

        @Override
        public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
        }

        @Override
        public void afterTextChanged(final Editable s) {
        }
    };

    /**
     * Public constructor
     */
    public MessageThreadFragment() {
        super(R.string.STRING_MESSAGES, null, true);
    }

    /*
     * (non-Javadoc)
     * @see pt.rocket.view.fragments.BaseFragment#getFragmentType()
     */
    @Override
    public FragmentType getFragmentType() {
        return FragmentType.MESSAGE_THREAD;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // ADJUST_RESIZE shrinks the window when the soft keyboard opens, so the reply box and the
        // bottom of the thread stay in view and are not covered.
        getBaseActivity().getWindow().setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // Records when the fragment was created, in the mBeginRequestMillis field inherited from
        // BaseFragment.
        mBeginRequestMillis = System.currentTimeMillis();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        Log.d(TAG, " ON CREATE VIEW ");
        super.onCreateView(inflater, container, savedInstanceState);
        final View v = inflater.inflate(R.layout.message_thread_fragment_layout, container, false);
        mHeaderView = (ListItemWithImageAndNLines) v.findViewById(R.id.thread_description_container);
        mHeaderView.setOnClickListener(mOnClickListener);
        mSendMessageButton = v.findViewById(R.id.send_message_button);
        mSendMessageButton.setOnClickListener(mOnClickListener);
        // Starts disabled because the box begins empty; mTextWatcher enables it once text appears.
        mSendMessageButton.setEnabled(false);
        mResponseEdittext = (EditText) v.findViewById(R.id.response_edittext);
        // The watcher is added before the saved draft is restored, so setText below fires
        // onTextChanged and enables the send button for a restored draft.
        mResponseEdittext.addTextChangedListener(mTextWatcher);
        if (savedInstanceState != null && savedInstanceState.containsKey("message_text")) {
            mResponseEdittext.setText(savedInstanceState.getString("message_text"));
        }
        mThreadsContainer = (LinearLayout) v.findViewById(R.id.threads_container);
        mThreadScrollview = (ScrollView) v.findViewById(R.id.thread_scrollview);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reset on every resume so a missing "selected_tab" argument gives an empty tracking
        // section, never a stale one.
        mCurrentTab = "";
        final Bundle bundle = getArguments();
        if (bundle != null && bundle.containsKey("selected_tab")) {
            mCurrentTab = bundle.getString("selected_tab");
        }
        // The thread is fetched again on each resume. The loading indicator shown here is hidden
        // by showThreadLayout on success, or by onErrorEvent on failure.
        getBaseActivity().showLoading(true);
        performGetMsgsByThreadRequest();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        // Only a non-empty draft is saved; onCreateView puts it back under the same "message_text"
        // key.
        if (mResponseEdittext != null && !mResponseEdittext.getText().toString().isEmpty()) {
            outState.putString("message_text", mResponseEdittext.getText().toString());
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Requests the thread with the id given in the arguments
     */
    private void performGetMsgsByThreadRequest() {
        // The argument key "message_thread_id" differs from the request key "thread_id". A missing
        // argument sends -1 as the id.
        final Integer threadId = getArguments().getInt("message_thread_id", -1);
        final Bundle bundle = new Bundle();
        bundle.putInt("thread_id", threadId);
        RequestManager.newRequest(new GetThreadByIdRequest()).setParameters(bundle).setCallback(mResponseCallback).execute();
    }

    private void showThreadMessages() {
        showThreadLayout();
    }

    /* (non-Javadoc)
     * @see pt.rocket.view.fragments.BaseFragment#onSuccessEvent(pt.rocket.framework.requests.BaseRequest)
     */
    @Override
    protected void onSuccessEvent(final BaseRequest request) {

        switch (request.getEventType()) {
            // A reply the server accepted: track it as public or private, plus a general submit
            // event. Then show it locally without fetching the thread again.
            case SEND_MESSAGE_EVENT:
                final Bundle bundle = new Bundle();
                bundle.putString("threadId", String.valueOf(mMessageThread.getId()));
                bundle.putString("userName", CustomApplication.CUSTOMER.getScreenName());
                if (mMessageThread.isPublic()) {
                    TrackingManager.trackEvent(TrackingManager.TrackingEvent.SEND_MESSAGE_PUBLIC, bundle);
                } else {
                    TrackingManager.trackEvent(TrackingManager.TrackingEvent.SEND_MESSAGE_PRIVATE, bundle);
                }
                TrackingManager.trackEvent(TrackingManager.TrackingEvent.MESSAGE_SUBMIT, bundle);
                getBaseActivity().hideLoading();
                getBaseActivity().displayInformationMessage(
                        getResources().getString(R.string.STRING_MESSAGE_SENT_SUCCESSFULLY), false);
                // The text is read before the box is cleared on the next line; in the other order
                // an empty row would be added.
                addSentMessage(mResponseEdittext.getText().toString());
                mResponseEdittext.setText("");
                break;
            case GET_THREAD_BY_ID:
                final GetThreadByIdRequest getMsgsThreadRequest = (GetThreadByIdRequest) request;
                // Only the first thread in the response is used. Marking it read comes after
                // drawing, so mMessageThread is already set when markThreadAsRead reads its id for
                // tracking.
                mMessageThread = getMsgsThreadRequest.getResponse().get(0);
                showThreadMessages();
                markThreadAsRead(mMessageThread.getId());
                break;
            // A confirmed report: the reported message is removed from the thread's list and
            // everything is redrawn. showThreadLayout hides the loading indicator again.
            case EXECUTE_ORDER_ACTION:
                getBaseActivity().showLoading(true);
                if (mReportedMessage != null) {
                    mMessageThread.getMessages().remove(mReportedMessage);
                    showThreadLayout();
                }
                getBaseActivity().displayInformationMessage(getResources().getString(R.string.STRING_MESSAGE_REPORT_SUCCESSFULLY),
                                false);
                break;
            default:
                break;
        }
    }

    /* (non-Javadoc)
     * @see pt.rocket.view.fragments.BaseFragment#onErrorEvent(pt.rocket.framework.requests.BaseRequest)
     */
    @Override
    protected boolean onErrorEvent(final BaseRequest request) {
        final Bundle bundle = request.getResponseBundle();
        // The activity's shared error handling goes first; the per-event handling below runs only
        // when it reports the error as not handled. The method always returns true.
        if (!getBaseActivity().handleErrorResponse(bundle)) {

            switch (request.getEventType()) {
                // A failed read mark is ignored, so the user sees no error for it.
                case MARK_MESSAGES_READ_EVENT:
                    // Do nothing
                    break;
                case SEND_MESSAGE_EVENT:
                    final Bundle trackingBundle = new Bundle();
                    TrackingManager.trackEvent(TrackingManager.TrackingEvent.MESSAGE_ERROR, trackingBundle);
                    // Server validation messages sit under "validate" in the
                    // "responseerrormessage" map. They are joined with ", ", so ["too short",
                    // "blocked"] shows as "too short, blocked". With no such list the message
                    // shown is empty.
                    final HashMap<String, List<String>> errorListMessages = (HashMap<String, List<String>>) bundle
                                    .getSerializable("responseerrormessage");
                    final StringBuilder messageStringError = new StringBuilder();
                    boolean hasValidations = false;
                    if (errorListMessages != null && !errorListMessages.isEmpty()) {
                        if (errorListMessages.get("validate") != null) {
                            final List<String> validateList = errorListMessages.get("validate");
                            for (final String messageValidate : validateList) {
                                if (hasValidations) {
                                    messageStringError.append(", "); //$NON-NLS-1$
                                }
                                messageStringError.append(messageValidate);
                                hasValidations = true;
                            }
                        }
                    }
                    getBaseActivity().hideLoading();
                    getBaseActivity().displayInformationMessage(messageStringError.toString(), true);
                    break;
                case EXECUTE_ORDER_ACTION:
                    // Same joining of "validate" messages as for a failed reply, applied to a
                    // failed report.
                    final HashMap<String, List<String>> reportErrorMessages = (HashMap<String, List<String>>) bundle
                                    .getSerializable("responseerrormessage");
                    final StringBuilder reportErrorText = new StringBuilder();
                    boolean hasReportValidations = false;
                    if (reportErrorMessages != null && !reportErrorMessages.isEmpty()) {
                        if (reportErrorMessages.get("validate") != null) {
                            final List<String> reportValidateList = reportErrorMessages.get("validate");
                            for (final String reportValidateMessage : reportValidateList) {
                                if (hasReportValidations) {
                                    reportErrorText.append(", "); //$NON-NLS-1$
                                }
                                reportErrorText.append(reportValidateMessage);
                                hasReportValidations = true;
                            }
                        }
                    }
                    getBaseActivity().hideLoading();
                    getBaseActivity().displayInformationMessage(reportErrorText.toString(), true);
                    break;
                default:
                    // Any other failed request, such as the thread fetch, gets the generic error
                    // display.
                    getBaseActivity().hideLoading();
                    getBaseActivity().showGenericError(bundle);
                    break;
            }
        }
        return true;
    }

    /**
     * Method to show the thread header and its messages
     */
    private void showThreadLayout() {
                            
                            // The header image is the product image when the thread has a product,
                            // and the thread's own image otherwise.
                            final MessageProduct product = mMessageThread.getProduct();
                            RocketImageLoader.getInstance().loadImage(product != null ? product.getImage() : mMessageThread.getImage(),
                                            mHeaderView.getImageView());
                            mHeaderView.setFirstLineText(mMessageThread.getSubject());
                            // The second line names the other party in upper case. If the first
                            // message was sent by the current customer, the receiver is shown,
                            // otherwise the sender; both names are trimmed and compared ignoring
                            // case. With no messages or no customer the line is left unchanged.
                            if (!mMessageThread.getMessages().isEmpty() && CustomApplication.CUSTOMER != null) {
                                if (mMessageThread.getMessages().get(0).getSender().trim()
                                                .equalsIgnoreCase(CustomApplication.CUSTOMER.getScreenName().trim())) {
                                    mHeaderView.setSecondLineText(mMessageThread.getMessages().get(0).getReceiver().toUpperCase());
                                } else {
                                    mHeaderView.setSecondLineText(mMessageThread.getMessages().get(0).getSender().toUpperCase());
                                }
                            }
                            // fillMessages rebuilds every row, so this method serves both the
                            // first draw and the redraw after a report.
                            fillMessages();
                            getBaseActivity().hideLoading();
    }

    /**
     * Report endpoint of the message whose report button was last tapped; the dialog listener
     * sends it when the report is confirmed.
     */
    private String mReportUrl = "";

    /**
     * Message from that same tap. onSuccessEvent removes it from the thread after the report
     * request succeeds.
     */
    private Message mReportedMessage;

    /**
     * One click handler shared by the send button, the header, the report buttons and profile
     * images. It dispatches on the clicked view's id.
     */
    private final View.OnClickListener mOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(final View v) {
            Log.i(TAG, "code1response : clicked");
            final int viewId = v.getId();
            if (viewId == R.id.send_message_button) {
                final String responseText = mResponseEdittext.getText().toString();
                Log.i(TAG, "code1response : " + responseText);
                // An empty reply is ignored; the button is normally disabled then anyway.
                if (!responseText.isEmpty()) {
                    getBaseActivity().hideSoftKeyboard();
                    getBaseActivity().showLoading(false);
                    final Bundle bundle = new Bundle();
                    final ContentValues values = new ContentValues();
                    final MessageProduct product = mMessageThread.getProduct();
                    // Sent as a "reply" form to the thread id. The sku is an empty string when the
                    // thread has no product.
                    values.put("MessageForm[sku]", product != null ? product.getSku() : "");
                    values.put("MessageForm[text]", responseText);
                    values.put("MessageForm[type]", "reply");
                    values.put("MessageForm[message]", Integer.valueOf(mMessageThread.getId()));
                    bundle.putParcelable("form_data", values);
                    RequestManager.newRequest(new MessageSendRequest()).setParameters(bundle).setCallback(mResponseCallback).execute();
                }
            } else if (viewId == R.id.thread_message_report) {
                // Both tags are set on the report button by fillMessages, so this branch relies on
                // rows built there.
                mReportUrl = (String) v.getTag(R.id.REPORT_URL);
                mReportedMessage = (Message) v.getTag(R.id.REPORTED_MESSAGE);
                // The flag is checked again because resetReportMessageStatus clears it after the
                // user replies.
                if (mReportedMessage.isReportable()) {
                    mDialog = DialogGenericFragment.newInstance(null, getString(R.string.STRING_OK), getString(R.string.STRING_CANCEL),
                                    R.layout.dialog_layout_text_only, null, mGenericDialogListener, 0,
                                    DialogGenericFragment.DialogType.DIALOG_TEXT_TWO_BUTTONS, null,
                                    getString(R.string.STRING_MESSAGES_REPORT_MESSAGE));
                    // The dialog is shown only while the fragment's UI is active; otherwise the
                    // click does nothing visible.
                    if (isFragmentUIActive()) {
                        mDialog.show(getFragmentManager(), null);
                    }
                }
            } else {
                if (viewId == R.id.thread_description_container) {
                    final MessageProduct product = mMessageThread.getProduct();
                    // Threads without a product have no product page to open
                    if (product != null) {
                        final Bundle bundle = new Bundle();
                        bundle.putString("productSKU", product.getSku());
                        ScreenManager.newScreen(FragmentType.PRODUCT_DETAILS).setParameters(bundle).addToBackstack()
                                        .show(getBaseActivity());
                    }
                } else if (viewId == R.id.message_profile_image) {
                    final Bundle bundle = new Bundle();
                    // Opens the profile of the other side of the thread. If the current customer
                    // is the user who asked, the product seller's profile opens; otherwise the
                    // asker's profile opens. Only rows for received messages get this listener in
                    // fillMessages.
                    bundle.putString(
                                    "seller_screen_name",
                                    CustomApplication.CUSTOMER.getScreenName().trim()
                                                    .equalsIgnoreCase(mMessageThread.getScreenNameUserAsked().trim()) ? mMessageThread
                                                    .getScreenNameProductSeller() : mMessageThread.getScreenNameUserAsked());
                    ScreenManager.newScreen(FragmentType.USER_PROFILE).setParameters(bundle).addToBackstack().show(getBaseActivity());
                }
            }
        }
    };

    /**
     * Tab the thread was opened from. It is read from the arguments in onResume and sent as
     * "section" in tracking events.
     */
    private String mCurrentTab;

    private final DialogGenericFragment.GenericDialogListener mGenericDialogListener = new DialogGenericFragment.GenericDialogListener() {

        @Override
        public void onDialogItemSelected(final DialogGenericFragment.DialogType dialogType, final Object item, final int position) {
            // Any choice other than cancelling confirms the report. The request posts to
            // mReportUrl and its result reaches onSuccessEvent as EXECUTE_ORDER_ACTION.
            if (dialogType != DialogGenericFragment.DialogType.DIALOG_CANCELED) {

                final Bundle bundle = new Bundle();
                bundle.putString("url", mReportUrl);
                RequestManager.newRequest(new ExecuteOrderActionRequest()).setParameters(bundle).setCallback(mResponseCallback)
                                .execute();
                // Tracking is skipped when either the thread or the reported message is missing;
                // the request above has already gone out either way.
                if (null != mReportedMessage && null != mMessageThread) {
                    final Bundle bundleTracking = new Bundle();
                    bundleTracking.putString("threadId", String.valueOf(mMessageThread.getId()));
                    bundleTracking.putString("userName", mReportedMessage.getSender());
                    bundleTracking.putString("section", mCurrentTab);
                    TrackingManager.trackEvent(TrackingManager.TrackingEvent.MESSAGE_REPORT, bundleTracking);
                }

            }
        }
    };

    /**
     * Method to add the sent message to the view
     * 
     * @param text
     */
    private void addSentMessage(final String text) {

        final LayoutInflater inflater = LayoutInflater.from(getBaseActivity());

        // Decides which profile image the new row shows, with the same rule fillMessages uses for
        // the current user's own messages.
        final boolean isCurrentUserSender = CustomApplication.CUSTOMER
                        .getScreenName()
                        .trim()
                        .equalsIgnoreCase(mMessageThread.getScreenNameUserAsked().trim());
        // Built with the sender-side layout, as for the customer's own messages in fillMessages.
        // The row is only added to the view, not to mMessageThread's list, so a later fillMessages
        // redraw shows only the loaded messages until the next fetch.
        final View threadElement = inflater.inflate(R.layout.qa_details_seller_message_element_layout, mThreadsContainer,
                        false);

        final CustomTextView messageText = (CustomTextView) threadElement.findViewById(R.id.thread_message_text);
        final CustomTextView timeText = (CustomTextView) threadElement.findViewById(R.id.thread_time);

        final RoundedImageView profileImage = (RoundedImageView) threadElement.findViewById(R.id.message_profile_image);
        Log.i(TAG, "code1addSentMessage : isCurrentUser : true isCurrentUserSender : " + isCurrentUserSender);
        if (isCurrentUserSender) {
            RocketImageLoader.getInstance().loadImage(mMessageThread.getSenderProfileImage(), profileImage);
        } else {
            RocketImageLoader.getInstance().loadImage(mMessageThread.getReceiverProfileImage(), profileImage);
        }

        messageText.setText(text);
        // The time is taken from now, so the relative text describes a message just sent, labelled
        // with the customer's screen name.
        timeText.setText(CustomApplication.CUSTOMER.getScreenName() + " - " + calculateTimeElapsed(new Date().getTime()));

        final ImageView sentIcon = (ImageView) threadElement.findViewById(R.id.thread_sent_icon);
        final ImageView readIcon = (ImageView) threadElement.findViewById(R.id.thread_read_icon);

        // A new reply cannot have been read yet, so only the sent icon is shown.
        sentIcon.setVisibility(View.VISIBLE);
        readIcon.setVisibility(View.GONE);

        // Once the user has replied, earlier received messages lose their report buttons here.
        resetReportMessageStatus();

        mThreadsContainer.addView(threadElement);
        // Posted so the scroll to the new bottom happens after the added row is laid out.
        mThreadScrollview.post(new Runnable() {

            @Override
            public void run() {
                mThreadScrollview.fullScroll(ScrollView.FOCUS_DOWN);
            }
        });
    }

    /**
     * Hides the report buttons and marks their messages as no longer reportable
     */
    private void resetReportMessageStatus() {
        final int childCount = mThreadsContainer.getChildCount();

        for (int i = 0; i < childCount; i++) {
            final View row = mThreadsContainer.getChildAt(i);
            // Rows without a report button, such as sender rows or the public warning, return null
            // and are skipped.
            final View reportButton = row.findViewById(R.id.thread_message_report);
            if (reportButton != null) {
                final Message reportedMessage = (Message) reportButton.getTag(R.id.REPORTED_MESSAGE);
                if (reportedMessage != null) {
                    // Clearing the flag on the Message object, not only hiding the button, keeps
                    // the button hidden when fillMessages rebuilds the rows and blocks the click
                    // branch.
                    reportedMessage.setIsReportable(false);
                }
                reportButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Method to fill the message in the layout
     */
    private void fillMessages() {

        // The consecutive flags carry over between loop passes so that a run of messages from one
        // side shows the profile image only on its first message. If CUSTOMER is null, isSender
        // and isCurrentUser keep their previous values.
        boolean isSender = false, isCurrentUser = false, hadSentMessageConsecutive = false, hadReceivedMessageConsecutive = false;
        final LayoutInflater inflater = LayoutInflater.from(getBaseActivity());

        // Cleared first so that repeated calls, for example after a report, do not stack duplicate
        // rows.
        mThreadsContainer.removeAllViews();

        if (mMessageThread.isPublic()) {
            final View publicWarning = inflater.inflate(R.layout.message_thread_warning_layout, mThreadsContainer, false);
            final String PublicAlertTitle = getString(R.string.STRING_PUBLIC_WARNING_TITLE);
            // The warning text is the title followed by the body, so the span from 0 to the
            // title's length covers exactly the title.
            final String completePublicAlert = getString(R.string.STRING_PUBLIC_WARNING_TITLE) + " "
                            + getString(R.string.STRING_PUBLIC_WARNING);

            final SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(completePublicAlert);

            try {
                getBaseActivity().getResources();
                spannableStringBuilder.setSpan(new ForegroundColorSpan(0x89000000), 0, PublicAlertTitle.length(),
                                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            } catch (final IndexOutOfBoundsException e) {
                e.printStackTrace();
            }
            final TextView publicWarningText = (TextView) publicWarning.findViewById(R.id.thread_product_public_warning);

            publicWarningText.setText(spannableStringBuilder);

            mThreadsContainer.addView(publicWarning);
        }

        // Messages are added in list order, each with a sender-side or receiver-side layout.
        // Sender and thread owner are compared by trimmed screen name, ignoring case.
        for (final Message message : mMessageThread.getMessages()) {
            View threadElement;
            if (CustomApplication.CUSTOMER != null) {
                isSender = CustomApplication.CUSTOMER.getScreenName().trim().equalsIgnoreCase(message.getSender().trim());
                isCurrentUser = CustomApplication.CUSTOMER.getScreenName().trim()
                                .equalsIgnoreCase(mMessageThread.getScreenNameUserAsked().trim());
            }
            if (isSender) {
                threadElement = inflater.inflate(R.layout.qa_details_seller_message_element_layout, mThreadsContainer, false);
            } else {
                threadElement = inflater.inflate(R.layout.qa_details_customer_message_element_layout, mThreadsContainer, false);
                // Only received messages can carry a report button. Its tags give the click
                // handler the URL and Message to report.
                final View reportButton = threadElement.findViewById(R.id.thread_message_report);
                if (message.isReportable()) {
                    reportButton.setVisibility(View.VISIBLE);
                    reportButton.setTag(R.id.REPORT_URL, message.getReportUrl());
                    reportButton.setTag(R.id.REPORTED_MESSAGE, message);
                    reportButton.setOnClickListener(mOnClickListener);
                } else {
                    reportButton.setVisibility(View.GONE);
                }
            }

            final CustomTextView messageText = (CustomTextView) threadElement.findViewById(R.id.thread_message_text);
            final CustomTextView timeText = (CustomTextView) threadElement.findViewById(R.id.thread_time);
            final RoundedImageView profileImage = (RoundedImageView) threadElement.findViewById(R.id.message_profile_image);

            // The current user's own messages get no profile click. The image chosen depends on
            // whether the current user is the one who asked in the thread.
            if (isSender) {
                profileImage.setOnClickListener(null);
                if (isCurrentUser) {
                    RocketImageLoader.getInstance().loadImage(mMessageThread.getSenderProfileImage(), profileImage);
                } else {
                    RocketImageLoader.getInstance().loadImage(mMessageThread.getReceiverProfileImage(), profileImage);
                }
            } else {
                if (isCurrentUser) {
                    RocketImageLoader.getInstance().loadImage(mMessageThread.getReceiverProfileImage(), profileImage);
                } else {
                    RocketImageLoader.getInstance().loadImage(mMessageThread.getSenderProfileImage(), profileImage);
                }
                profileImage.setOnClickListener(mOnClickListener);
            }
            // check if last message was from same sender to hide image
            if (isSender) {
                if (hadSentMessageConsecutive) {
                    profileImage.setVisibility(View.GONE);
                }
                hadSentMessageConsecutive = true;
                hadReceivedMessageConsecutive = false;
            } else {
                if (hadReceivedMessageConsecutive) {
                    profileImage.setVisibility(View.GONE);
                }
                hadSentMessageConsecutive = false;
                hadReceivedMessageConsecutive = true;
            }

            messageText.setText(message.getText());
            // getTimestamp is scaled by 1000 to reach the milliseconds that calculateTimeElapsed
            // expects.
            timeText.setText(message.getSender() + " - " + calculateTimeElapsed(message.getTimestamp() * 1000L));

            if (isSender) {
                final ImageView sentIcon = (ImageView) threadElement.findViewById(R.id.thread_sent_icon);
                final ImageView readIcon = (ImageView) threadElement.findViewById(R.id.thread_read_icon);

                // A read own message shows the read icon, loaded with a profile image, but only on
                // the latest read message from that sender. Earlier read messages show no icon at
                // all. An unread message shows the sent icon.
                if (message.isReceiverRead()) {
                    if (!isCurrentUser) {
                        RocketImageLoader.getInstance().loadImage(mMessageThread.getSenderProfileImage(), readIcon);
                    } else {
                        RocketImageLoader.getInstance().loadImage(mMessageThread.getReceiverProfileImage(), readIcon);
                    }
                    if (isLastMessageRead(message, mMessageThread.getMessages())) {
                        readIcon.setVisibility(View.VISIBLE);
                        sentIcon.setVisibility(View.GONE);
                    } else {
                        readIcon.setVisibility(View.GONE);
                        sentIcon.setVisibility(View.GONE);
                    }
                } else {
                    readIcon.setVisibility(View.GONE);
                    sentIcon.setVisibility(View.VISIBLE);
                }
            }
            mThreadsContainer.addView(threadElement);
        }

        // Posted so the scroll to the last message runs after the new rows are laid out.
        mThreadScrollview.post(new Runnable() {

            @Override
            public void run() {
                mThreadScrollview.fullScroll(ScrollView.FOCUS_DOWN);
            }
        });
    }

    /**
     * Checks that no later message from the same sender has been read
     */
    private static boolean isLastMessageRead(final Message message, final ArrayList<Message> allMessages) {
        // Scans every message after the given one by list position. Example: with [A1 read, B1, A2
        // read], A1 returns false because A2 from the same sender is read, and A2 returns true.
        // With no later match it stays true.
        boolean isLastMessageRead = true;
        for (final Message checkMessage : allMessages) {
            // Positions come from indexOf, which returns the first equal element, so each
            // comparison rescans the list.
            if (allMessages.indexOf(checkMessage) > allMessages.indexOf(message)) {
                if (checkMessage.getSender().equals(message.getSender())) {
                    if (checkMessage.isReceiverRead()) {
                        isLastMessageRead = false;
                        break;
                    }
                }
            }
        }
        return isLastMessageRead;
    }

    
    private void markThreadAsRead(final int threadId) {
        final Bundle bundle = new Bundle();
        final ContentValues values = new ContentValues();
        // The server takes a list of thread ids as indexed form fields; only index 0 is filled,
        // for this one thread.
        values.put("threads_ids[0]", Integer.valueOf(threadId));
        values.put("type", "read");
        bundle.putParcelable("form_data", values);
        RequestManager.newRequest(new MessageMarkAsReadRequest()).setParameters(bundle).setCallback(mResponseCallback).execute();
        final Bundle bundlTracking = new Bundle();
        bundlTracking.putString("threadId", String.valueOf(mMessageThread.getId()));
        // The user name is added only when a customer is known; the thread id and section are
        // always tracked.
        if (CustomApplication.CUSTOMER != null) {
            bundlTracking.putString("userName", CustomApplication.CUSTOMER.getScreenName());
        }
        bundlTracking.putString("section", mCurrentTab);
        TrackingManager.trackEvent(TrackingManager.TrackingEvent.MESSAGES_MARK_AS_READ, bundlTracking);
    }

    /**
     * Returns the time elapsed since the given time in milliseconds, as relative text
     */
    private static String calculateTimeElapsed(final long time) {
        // Measures from now with a one-second minimum unit and abbreviated words. A future time
        // gives "in ..." text instead of "... ago".
        return (String) DateUtils.getRelativeTimeSpanString(time, new Date().getTime(), DateUtils.SECOND_IN_MILLIS,
                        DateUtils.FORMAT_ABBREV_ALL);
    }

}
