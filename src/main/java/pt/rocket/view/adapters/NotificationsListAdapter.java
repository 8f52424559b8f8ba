/*
 * Backs a ListView of notifications. Each row is a MessagesItem whose image, text lines, selected
 * state and elapsed-time label come from the NotificationItem at that position. The list given to
 * the constructor is handed to ArrayAdapter and is also read directly by getCount and getView.
 * addAll appends to that same list and then refreshes the view.
 */
package pt.rocket.view.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.Collection;

import pt.rocket.view.R;
import pt.rocket.view.components.MessagesItem;
import pt.rocket.view.objects.NotificationItem;
import pt.rocket.view.utils.RocketImageLoader;
import pt.rocket.view.utils.TextUtils;

public class NotificationsListAdapter extends ArrayAdapter<NotificationItem>{

    /**
     * Holder kept in each row view's tag so recycled rows skip the findViewById lookup.
     */
    private static class Item{
    	MessagesItem mMessagesItem;
    }

    private final LayoutInflater mInflater;
    private final ArrayList<NotificationItem> mNotificationItems;
    private final Context mContext;

    public NotificationsListAdapter(Context context, ArrayList<NotificationItem> NotificationItems) {
        super(context, 0, NotificationItems);
        this.mNotificationItems = NotificationItems;
        this.mContext = context;
        this.mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }

    @Override
    public int getCount() {
        return mNotificationItems.size();
    }

    @Override
    public NotificationItem getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        final Item item;
        final View view;

        // A row is inflated and given a holder only when there is no recycled view; otherwise the
        // holder is read back from the tag set here.
        if (convertView == null) {
            view = mInflater.inflate(R.layout.notifications_item_adapter, parent, false);
            item = setItem(view, new Item());
            view.setTag(item);
        } else {
            view = convertView;
            item = (Item) view.getTag();
        }
    
        NotificationItem notificationItem = mNotificationItems.get(position);

        // Links containing "/d/" show the image in the square view and all others in the rounded
        // view; both share the progress bar and the empty-image container.
        if(notificationItem.getLink().contains("/d/")){
            RocketImageLoader.getInstance().loadImage(notificationItem.getImageUrl(),
                    item.mMessagesItem.getSquareImageView(),
                    item.mMessagesItem.getProgressBar(),
                    item.mMessagesItem.getNoImageContainerView());
        }else{
            RocketImageLoader.getInstance().loadImage(notificationItem.getImageUrl(),
                    item.mMessagesItem.getRoundedImageView(),
                    item.mMessagesItem.getProgressBar(),
                    item.mMessagesItem.getNoImageContainerView());
        }

        // Unread notifications are marked selected with the message on the first line; read ones
        // put it on the second line. Both lines are always set, which clears text left by a
        // recycled row.
        if(!notificationItem.isRead()){
            item.mMessagesItem.setSelected(true);
            item.mMessagesItem.setSecondLineText("");
            item.mMessagesItem.setFirstLineText(notificationItem.getMessage());
        }else{
            item.mMessagesItem.setFirstLineText("");
            item.mMessagesItem.setSecondLineText(notificationItem.getMessage());
            item.mMessagesItem.setSelected(false);
        }

        // The timestamp is multiplied by 1000, so it is taken as seconds: 90 becomes 90000. The L
        // suffix makes the product a long, so large timestamps do not overflow int.
        item.mMessagesItem.setDateText(TextUtils.calculateTimeElapsed(notificationItem.getTimeStamp()*1000L));
        item.mMessagesItem.resetExpandableViewState(notificationItem.isRead());

        return view;
    }

    public Item setItem(View view, Item item) {
        item.mMessagesItem = (MessagesItem) view.findViewById(R.id.messages_item);
        return item;
    }

    @SuppressLint("NewApi")
	@Override
    public void addAll(Collection<? extends NotificationItem> collection) {
        // Both branches append every element to the backing list in order; the API check only
        // decides whether items are added one at a time or in one call.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            for (NotificationItem notificationItem : collection)
                this.mNotificationItems.add(notificationItem);
        } else {
            this.mNotificationItems.addAll(collection);
        }
        // A refresh is needed because the list was changed directly rather than through
        // ArrayAdapter's own add.
        notifyDataSetChanged();
    }

}
