/*
 * Shows message threads in a list, one row per thread, with the sender, text and time of the
 * thread's last message and a profile image. Two lists drive it: originalThreads keeps every
 * thread handed in, and threads holds what getCount and getItem expose, so rows come only from
 * threads. DeletedFilter rebuilds threads from originalThreads without the deleted entries and
 * refreshes the list, while addAll appends to both lists. Taps on a row's image flipper are passed
 * to the listener given through setOnClickListener, and the flipper's tag holds the row position.
 */
package pt.rocket.view.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ViewAnimator;
import android.widget.ViewFlipper;

import de.akquinet.android.androlog.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import pt.rocket.view.R;
import pt.rocket.view.app.CustomApplication;
import pt.rocket.view.components.CustomTextView;
import pt.rocket.view.components.RoundedImageView;
import pt.rocket.view.objects.MessageThread;
import pt.rocket.view.utils.RocketImageLoader;
import pt.rocket.view.utils.TextUtils;

/**
 * This is the adapter for the the Messages view.
 * 
 */
public class MessagesThreadsAdapter extends ArrayAdapter<MessageThread> {
    
    private static final String TAG = MessagesThreadsAdapter.class.getSimpleName();
    
    /** The activity context. */
    private final Context mContext;
    
    /** The original thread list. */
    private ArrayList<MessageThread> originalThreads;
    
    /** The thread list. */
    private ArrayList<MessageThread> threads;
    
    /** The inflater */
    private final LayoutInflater inflater;
    
    /** The filter used to filter the original list */
    private Filter mFitler;
    
    /** Button click listener. */
    private View.OnClickListener mItemAction;
    
    /**
     * Set on every row's flipper in createItemHolder, so one instance serves all rows. It reads mItemAction
     * when the click happens, so a listener set after rows exist still gets clicks, and with none
     * set the click is dropped.
     */
    private final View.OnClickListener mOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(final View view) {
            if(null != mItemAction) {
                mItemAction.onClick(view);
            }
        }
    };

    /**
     * This adapter will receive a listing and will hold it in order to manage
     * the views.
     * 
     * @param context the application context.
     * @param threads the item list.
     */
    public MessagesThreadsAdapter(final Context context, final ArrayList<MessageThread> threads) {
        super(context, 0, threads);

        // Both lists are new copies, so later changes to the caller's list or to the list
        // ArrayAdapter keeps are not seen by getCount, getItem or the filter.
        originalThreads = new ArrayList<MessageThread>(threads);
        this.threads = new ArrayList<MessageThread>(threads);
        mContext = context;

        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        // Created here so getFilter returns the same instance on every call.
        mFitler = new DeletedFilter();
    }
    
    @Override
    public Filter getFilter() {
        if(mFitler == null) {
            mFitler = new DeletedFilter();
        }
        return mFitler;
    }

    /*
     * (non-Javadoc)
     * @see android.widget.ArrayAdapter#getItem(int)
     */
    @Override
    public MessageThread getItem(final int position) {
        // Reads from threads, not from ArrayAdapter's own storage, so after filtering a position
        // indexes the filtered list. An index outside threads throws IndexOutOfBoundsException.
        return threads.get(position);
    }

    /*
     * (non-Javadoc)
     * @see android.widget.ArrayAdapter#getCount()
     */
    @Override
    public int getCount() {
        return threads.size();
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(final int position) {
        final MessageThread item = getItem(position);
        return (item != null && item.isRead()) ? 1 : 0;
    }

    /*
     * (non-Javadoc)
     * @see android.widget.ArrayAdapter#addAll(java.util.Collection)
     */
    @Override
    public void addAll(final Collection<? extends MessageThread> collection) {
        // ArrayList.equals compares elements one by one in order, so a collection equal to either
        // current list is skipped. Any other collection, even one that overlaps the current
        // threads, is appended in full to both lists.
        if(!threads.equals(collection) && !originalThreads.equals(collection)) {
            synchronized (this) {
                threads.addAll(collection);
                originalThreads.addAll(collection);
            }
            notifyDataSetChanged();
        }
    }

    @SuppressLint("NewApi")
    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        
        View contentView = convertView;
        Item holder;
        
        MessageThread item = getItem(position);
        
        // initialize view holder or get it from the view tag.
        if (contentView == null) {
            Log.i(TAG, "code1message ");
            // The layout follows the thread's read state at the moment the row is first inflated.
            // Recycled rows come only from rows of the same view type, so their layout matches, and the
            // background colour set further down is set again on every bind.
            if(item != null && item.isRead()){
                Log.i(TAG, "code1message is read!");
                contentView = inflater.inflate(R.layout.thread_read_list_element_layout, parent, false);
            }else{
                Log.i(TAG, "code1message is NOT read!");
                contentView = inflater.inflate(R.layout.thread_list_element_layout, parent, false);
            }
            
            holder = createItemHolder(contentView);
            contentView.setTag(holder);
        } else {
            holder = (Item) contentView.getTag();
        }
        
        // Prepare elements to be shown
        if(item != null && item.getMessages().size() > 0){
            item.getProduct();
            
            // Test if item is selected.
            if (!item.isSelected()) {
                // Unselected rows show flipper child 0. The animations are cleared first so that a
                // recycled row that was showing child 1 switches back at once instead of animating
                // during scrolling.
                if (holder.viewFlipper.getDisplayedChild() != 0) {
                    holder.viewFlipper.setInAnimation(null);
                    holder.viewFlipper.setOutAnimation(null);
                    holder.viewFlipper.setDisplayedChild(0);
                }
                
                final String imageUrl = item.getReceiverProfileImage();
                
                // Validate if image was supplied.
                if (null == imageUrl || imageUrl.isEmpty()) {
                    // A null or empty URL shows the placeholder and hides both the image and the
                    // progress view. Otherwise RocketImageLoader gets all three views and switches
                    // between them itself.
                    holder.threadProductImage.setVisibility(View.GONE);
                    holder.progressView.setVisibility(View.GONE);
                    holder.productNoImageView.setVisibility(View.VISIBLE);
                } else {
                    
                    RocketImageLoader.instance.loadImage(imageUrl,
                            holder.threadProductImage, holder.progressView,
                            holder.productNoImageView);
                }
                
                // For unselected rows the background follows the read state: white when read, and
                // the fixed colour value below when unread.
                if(item != null && item.isRead()){
                    holder.container.setBackgroundColor(getContext().getResources().getColor(android.R.color.white));
                }else{
                    getContext().getResources();
                    holder.container.setBackgroundColor(0xFFE8F5FF);
                }
            } else {
                // Selected rows always get the fixed background and show flipper child 1, again
                // with no animation.
                getContext().getResources();
                holder.container.setBackgroundColor(0xFFE8F5FF);
                holder.viewFlipper.setInAnimation(null);
                holder.viewFlipper.setOutAnimation(null);
                holder.viewFlipper.setDisplayedChild(1);
            }
            // Lets the relayed click tell which row's flipper was tapped. It is set again on every
            // bind because recycled views move between positions.
            holder.viewFlipper.setTag(Integer.valueOf(position));
            
            // All text comes from the last element of getMessages(). The dash goes before the
            // sender in right-to-left mode and after it otherwise, so sender "abc" gives " - abc"
            // or "abc - ".
            if(CustomApplication.INSTANCE.isRTL()){
                holder.threadUserName.setText(" - " + item.getMessages().get(item.getMessages().size() - 1).getSender());
                holder.threadQuestion.setText(item.getMessages().get(item.getMessages().size() - 1).getText());
            }else{
                holder.threadUserName.setText(item.getMessages().get(item.getMessages().size() - 1).getSender() + " - ");
                holder.threadQuestion.setText(item.getMessages().get(item.getMessages().size() - 1).getText());
            }
            
            if(!CustomApplication.INSTANCE.isRTL()){
                Log.i("ARABE_TEXTING", " 1 ");
                holder.threadProductName.setText(item.getSubject());
            }else{
                Log.i("ARABE_TEXTING", " 2 ");
                // Check system version
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    holder.threadProductName.setText(item.getSubject());
                }else{
                    Log.i("ARABE_TEXTING", " 3 ");
                    holder.threadProductName.setText(item.getSubject());
                }
            }
            
            // Multiplying by the long literal 1000L makes the product a long, so 1,400,000,000
            // becomes 1,400,000,000,000 before TextUtils formats the elapsed time.
            holder.threadTime.setText(calculateTimeElapsed(item.getMessages().get(item.getMessages().size() - 1).getTimestamp() * 1000L));
        }
        return contentView;
        
    }

    /**
     * Set the items for the adapter.
     * 
     * @param items The sorted list.
     */
    public void setItems(final ArrayList<MessageThread> items) {
        // Both fields get their own copies, as in the constructor, so addAll appends each thread
        // once even when the caller has already added it to the given list.
        this.threads = new ArrayList<MessageThread>(items);
        originalThreads = new ArrayList<MessageThread>(items);
        notifyDataSetChanged();
    }

    /**
     * Set the listener to the buttons.
     * 
     * @param listener The listener.
     */
    public void setOnClickListener(final View.OnClickListener listener) {
        mItemAction = listener;
    }

    /**
     * Set the adapter item.
     * 
     * @param view The item container.
     * @return The Item holder.
     */
    private Item createItemHolder(final View view) {
        // Builds the holder once per inflated row and connects the flipper to the shared relay
        // listener. Every id looked up here has to exist in both row layouts, because either one
        // can be passed in.
        final Item item = new Item();
        item.container = view.findViewById(R.id.thread_item_container);
        item.viewFlipper = (ViewFlipper) view.findViewById(R.id.thread_image_flipper);
        item.viewFlipper.setOnClickListener(mOnClickListener);
        item.threadProductImage = (RoundedImageView) view.findViewById(R.id.thread_product_image);
        item.threadImageCheck = view.findViewById(R.id.thread_image_check);
        item.progressView = view.findViewById(R.id.thread_loading_progress);
        item.productNoImageView = view.findViewById(R.id.thread_product_no_image);
        item.threadUserName = (CustomTextView)  view.findViewById(R.id.thread_user_name);
        item.threadQuestion = (CustomTextView)  view.findViewById(R.id.thread_question);
        item.threadProductName = (CustomTextView)  view.findViewById(R.id.product_name);
        item.threadTime = (CustomTextView)  view.findViewById(R.id.thread_time);
        return item;
    }
    
    private String calculateTimeElapsed(final long elapsedTime){
        return TextUtils.calculateTimeElapsed(elapsedTime);     
    }

    /**
     * View holder for a thread list item.
     * 
     */
    private static class Item {

        View container;
        /**
         * Declared as ViewAnimator while createItemHolder stores a ViewFlipper; only child switching and
         * animation setters are used on it.
         */
        ViewAnimator viewFlipper;
        RoundedImageView threadProductImage;
        View threadImageCheck;
        View progressView;
        View productNoImageView;
        CustomTextView threadUserName;
        CustomTextView threadQuestion;
        CustomTextView threadProductName;
        CustomTextView threadTime;

    }
    
    /**
     * Ignores the constraint text. Any filter() call rebuilds threads as the non-deleted subset of
     * originalThreads, in their existing order.
     */
    private class DeletedFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // Runs on Filter's worker thread and builds a new list, never handing back
            // originalThreads itself.
            FilterResults result = new FilterResults();
            List<MessageThread> notDeletedThreads = new ArrayList<MessageThread>();
            synchronized (MessagesThreadsAdapter.this) {
                for(MessageThread thread : originalThreads){
                    if(!thread.isDeleted()){
                        notDeletedThreads.add(thread);
                    }
                }
            }
            result.values = notDeletedThreads;
            result.count = notDeletedThreads.size();
            return result;
        }
        
        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // The new list always replaces threads, so 5 threads with 2 deleted leave 3 rows.
            // When no thread is left, an invalidation is sent.
            // The cast holds because performFiltering always stores an ArrayList in values.
            threads = (ArrayList<MessageThread>) results.values;
            if(results.count == 0){
                notifyDataSetInvalidated();
            }else{
                notifyDataSetChanged(); 
            }
        }
        
    }
}
