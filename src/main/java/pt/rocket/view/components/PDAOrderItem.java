package pt.rocket.view.components;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import pt.rocket.view.R;
import pt.rocket.view.adapters.PDAImagesRecyclerViewAdapter;
import pt.rocket.view.objects.BaseAction;
import pt.rocket.view.objects.OrderAction;

/**
 * Order row showing title, seller, product images and action buttons.
 */
public class PDAOrderItem extends LinearLayout {

	private RecyclerView mImagesList;
	private TextView mTitle;
	private TextView mSubTitle;
	private LinearLayout mActionButtonContainer;
	private IActionCommunicator mIActionCommunicator;


	public PDAOrderItem(Context context) {
		this(context, null);
	}

	public PDAOrderItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}


	public PDAOrderItem(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		inflate(context, R.layout.pda_order_item_layout, this);
		mTitle = ((TextView) findViewById(R.id.order_title));
		mSubTitle = ((TextView) findViewById(R.id.order_subtitle));
		mImagesList = (RecyclerView) findViewById(R.id.images_list);
		mActionButtonContainer = (LinearLayout) findViewById(R.id.action_buttons_container);
	}

	/**
	 * Clones the list so the caller's list is not modified. subList(0, 2) keeps the first two
	 * entries, and the expander marker fills the third cell. Example: 5 images show 2 images plus
	 * the expander, and the full list is passed as the subset.
	 */
	public void setupImagesAdapter(ArrayList<String> images) {
		PDAImagesRecyclerViewAdapter adapter;

		// More than three images: show the first two plus an expander cell
		if (images.size() > 3) {
			List<String> dataset = ((List) images.clone()).subList(0, 2);
			dataset.add(PDAImagesRecyclerViewAdapter.EXPANDER_VIEW);
			adapter = new PDAImagesRecyclerViewAdapter.Builder(getContext())
                    .withDataset(dataset)
                    .withSubSet(images).build();
		} else {
			adapter = new PDAImagesRecyclerViewAdapter.Builder(getContext()).withDataset(images).build();
		}

		mImagesList.setAdapter(adapter);
		// Three columns match the three cells shown at most.
		mImagesList.setLayoutManager(new GridLayoutManager(getContext(), 3));
	}

	/**
	 * Method to set Title for order number
	 * 
	 * @param orderNum , order number (String)
	 * @param orderDate , order date (String)
	 */
	public void setTitle(String orderNum, String orderDate) {
		final String part1 = getResources().getString(R.string.STRING_ORDER_NUMBER_PART_1);
		final String order = part1 + orderNum + " " + String.format(getResources().getString(R.string.STRING_ORDER_NUMBER_PART_2), orderDate);
		Spannable wordtoSpan = new SpannableString(order);

		wordtoSpan.setSpan(new ForegroundColorSpan(0xFF313131), part1.length(), part1.length() + orderNum.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		mTitle.setText(wordtoSpan);
	}

	public void setSubTitle(String seller) {
		// A space is appended to the label, so the seller span starts after it. A null seller
		// throws when its length is read.
		final String part1 = getResources().getString(R.string.STRING_SOLD_BY) + " ";
		final String order = part1 + seller;
		Spannable wordtoSpan = new SpannableString(order);

		wordtoSpan.setSpan(new ForegroundColorSpan(0xFF313131), part1.length(), 
				part1.length() + seller.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		mSubTitle.setText(wordtoSpan);
	}

	public void setActionCommunicator(IActionCommunicator communicator) {
		mIActionCommunicator = communicator;
	}

	/**
	 * Only works after setupImagesAdapter has set a PDAImagesRecyclerViewAdapter; before that the
	 * adapter is null.
	 */
	public void setExpandRecylerListener(PDAImagesRecyclerViewAdapter.IExpandRecycler listener){
        ((PDAImagesRecyclerViewAdapter)mImagesList.getAdapter()).setExpandRecylerListener(listener);
    }

    public RecyclerView  getImagesRecycler() { return mImagesList; }

	/**
	 * buttonIndex is not used. The click sends the captured action and reasonId to whichever
	 * communicator is set at the time of the click.
	 */
	private void setActionButton(CustomButton button, final OrderAction action, final int reasonId, int buttonIndex) {
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, (int) getResources().getDimension(R.dimen.dimen_48dp));
		// Action types 1 and 7 get the highlighted style
		if (action.getActionType() == BaseAction.ACTION_TYPE_IMPLICIT || action.getActionType() == BaseAction.ACTION_TYPE_RATE) {
			button.setBackgroundColor(0xFFF57C00);
			button.setTextColor(0xFFFFFFFF);
		} else {
			button.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_border_theme_1));
			button.setTextColor(0xFF313131);
		}
		// A 20 px bottom margin separates stacked buttons.
		params.setMargins(0, 0, 0, 20);
		button.setLayoutParams(params);
		button.setText(action.getActionLabel());
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mIActionCommunicator != null) {
					mIActionCommunicator.onActionSelectedClickListener(action, reasonId);
				}
			}
		});
		button.setVisibility(VISIBLE);
	}

	/**
	 * A null list leaves the container visible but unchanged. Each call reuses the buttons of an
	 * earlier call and adds only the ones still missing.
	 */
	public void setOrderActions(ArrayList<OrderAction> actions, int reasonId) {
		mActionButtonContainer.setVisibility(VISIBLE);
		if(actions != null){
			for (int i = 0; i < actions.size(); i++) {
				final CustomButton btn = i < mActionButtonContainer.getChildCount()
						? (CustomButton) mActionButtonContainer.getChildAt(i)
						: (CustomButton) inflate(getContext(), R.layout.pda_action_button, null);
				setActionButton(btn, actions.get(i), reasonId, i);
				if (btn.getParent() == null) {
					mActionButtonContainer.addView(btn);
				}
			}

			// Hides the buttons left over from an earlier call with more actions.
			for (int a = actions.size(); a < mActionButtonContainer.getChildCount(); a++) {
				mActionButtonContainer.getChildAt(a).setVisibility(GONE);
			}
		}
	}

	public interface IActionCommunicator {
		/**
		 * 
		 * @param action the current action
		 * @param reasonId the reason Id 
		 */
		void onActionSelectedClickListener(OrderAction action, int reasonId);
	}

}
