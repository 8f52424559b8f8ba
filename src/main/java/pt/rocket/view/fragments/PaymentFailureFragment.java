/*
 * Shows the result of a failed payment, using the error message and the order's next-step
 * instructions from the arguments. Each is placed in its own container, which is made visible only
 * when that text exists. The two buttons and the back key return along the back stack to product
 * details or home, but only when such an entry exists in the FragmentController. No requests are
 * sent, so the event callbacks do nothing.
 */
package pt.rocket.view.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import pt.rocket.framework.requests.BaseRequest;
import pt.rocket.view.R;
import pt.rocket.view.objects.Order;
import pt.rocket.view.utils.ScreenManager;

public class PaymentFailureFragment extends BaseFragment implements View.OnClickListener {

	@Override
	protected void onSuccessEvent(BaseRequest request) {
		// This fragment does not support network requests.
	}

	@Override
	protected boolean onErrorEvent(BaseRequest request) {
		// This fragment does not support network requests.
		return false;
	}

	public PaymentFailureFragment() {
		super(R.string.STRING_PAYMENT_FAIL, null, false);
	}

	@Override
	public FragmentType getFragmentType() {
		return FragmentType.PAYMENT_FAILURE;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState) {
		super.onCreateView(inflater, viewGroup, savedInstanceState);
		View result = inflater.inflate(R.layout.payment_failure_layout, viewGroup, false);

		final Bundle bundle = getArguments();
		LinearLayout messageContainer = (LinearLayout) result.findViewById(R.id.failure_message_container);
		LinearLayout instructionsContainer = (LinearLayout) result.findViewById(R.id.failure_instructions_content);

		((Button) result.findViewById(R.id.return_to_pdv_button)).setOnClickListener(this);
		((Button) result.findViewById(R.id.return_to_kaymu_home_button)).setOnClickListener(this);

		if (bundle != null) {
			// Both values are optional. A missing message or order, or an order without a next
			// step or next-step text, leaves its container as the layout defines it.
			String errorMessage = bundle.getString("responseerrormessage");
			Order order = bundle.getParcelable("order");

			if (errorMessage != null) {
				TextView messagesView = (TextView) result.findViewById(R.id.payment_failure_messages);

				messageContainer.setVisibility(View.VISIBLE);
				messagesView.setText(errorMessage);
			}

			if (order != null && order.getNextStep() != null) {
				String instructionsMessage = order.getNextStep().getText();
				if (instructionsMessage != null) {
					TextView instructionsView = (TextView) result.findViewById(R.id.payment_failure_instructions);

					instructionsContainer.setVisibility(View.VISIBLE);
					// The instruction text is parsed as HTML, so markup in the next-step text is
					// rendered as formatting rather than shown literally.
					instructionsView.setText(Html.fromHtml(instructionsMessage));
				}
			}

		}

		return result;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Disabling the action bar button is posted, so it runs after onResume returns and after
		// anything already queued on the main thread.
		Handler handler = new Handler();
		handler.post(new Runnable() {

			@Override
			public void run() {
				getBaseActivity().disableActionBarButton();
			}
		});
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		// Each button acts only when its target is on the back stack; otherwise the click does
		// nothing.
		case R.id.return_to_pdv_button:
			if (FragmentController.getInstance().hasEntry(FragmentType.PRODUCT_DETAILS_VIEW_PAGER.toString())) {
				ScreenManager.popBackStackUntilTag(getBaseActivity(), FragmentType.PRODUCT_DETAILS_VIEW_PAGER);
			}
			break;
		case R.id.return_to_kaymu_home_button:
			if (FragmentController.getInstance().hasEntry(FragmentType.HOME.toString())) {
				ScreenManager.popBackStackUntilTag(getBaseActivity(), FragmentType.HOME);
			}
			break;
		}

	}

	@Override
	public boolean onBackPressed() {
		
		// Back goes to home when home is on the back stack and reports the key as consumed;
		// otherwise the base class decides.
		if (FragmentController.getInstance().hasEntry(FragmentType.HOME.toString())) {
			ScreenManager.popBackStackUntilTag(getBaseActivity(), FragmentType.HOME);
		} else {
            return super.onBackPressed();
        }
		
		return true;
	}
}
