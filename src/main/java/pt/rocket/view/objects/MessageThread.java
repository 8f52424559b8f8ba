/*
 * Holds one message thread about a product: its id, product, messages, read and like state,
 * question, timestamp and screen names. Gson fills it from the JSON names given in
 * @SerializedName, and it travels between Android components as a Parcelable. The Parcel
 * constructor, reached through CREATOR, reads fields in exactly the order writeToParcel writes
 * them, so the two methods must change together. There are two unread figures: unreadCount comes
 * from the server's unread_messages field, while getUnreadMessageCount counts unread entries in
 * messages.
 */
package pt.rocket.view.objects;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class MessageThread implements Parcelable
{
    @Expose
    @SerializedName("thread_id")
    private int id;

    @Expose
    private String subject;

    @Expose
    private MessageProduct product;

    @Expose
    private ArrayList<Message> messages;
    
    /**
     * Gson builds this object through the no-argument constructor, so a JSON object without
     * is_read leaves this initial false in place.
     */
    @Expose
    @SerializedName("is_read")
    private boolean is_read = false;

    @SerializedName("main_question")
    private String mainQuestion;
    
    @SerializedName("timestamp")
    private long timestamp;

    @SerializedName("screen_name_user_asked")
    private String screenNameUserAsked;

    @SerializedName("screen_name_product_seller")
    private String screenNameProductSeller;

    @SerializedName("liked")
    private boolean liked;

    @SerializedName("likes")
    private int likes;

    @SerializedName("is_public")
    private boolean isPublic;

    @SerializedName("like_action")
    private String likeAction;

    /**
     * Gson skips transient fields by default, so these two flags never come from JSON; isSelected
     * is still carried through the parcel.
     */
    private transient boolean isSelected;
    private transient boolean isDeleted;

    public MessageThread()
    {
    }

    /**
     * Sets only these four fields; every other field keeps its default of null, zero or false.
     */
    public MessageThread(int id, MessageProduct product, ArrayList<Message> messages, boolean isread)
    {
        this.id = id;
        this.product = product;
        this.messages = messages;
        this.is_read = isread;
    }

    /**
     * Android looks up this static CREATOR to rebuild instances from a Parcel; it delegates to the
     * private Parcel constructor.
     */
    public static final Parcelable.Creator<MessageThread> CREATOR = new Parcelable.Creator<MessageThread>()
    {

        @Override
        public MessageThread createFromParcel(Parcel source)
        {
            return new MessageThread(source);
        }

        @Override
        public MessageThread[] newArray(int size)
        {
            return new MessageThread[size];
        }

    };

    /**
     * Each read must match the type and position of the corresponding write in writeToParcel; a
     * single mismatch shifts every later read.
     */
    private MessageThread(Parcel in)
    {
        id = in.readInt();
        product = in.readParcelable(MessageProduct.class.getClassLoader());
        // readList appends into a list the caller supplies, so an empty one is created first.
        messages = new ArrayList<Message>();
        in.readList(messages, Message.class.getClassLoader());
        // Booleans travel as one byte, written as 1 or 0; only 1 reads back as true.
        is_read = in.readByte() == 1;
        mainQuestion =  in.readString();
        timestamp =  in.readLong();
        screenNameUserAsked = in.readString();
        screenNameProductSeller = in.readString();
        liked = in.readByte() == 1;
        likes = in.readInt();
        isPublic = in.readByte() == 1;
        likeAction = in.readString();
        isSelected = in.readByte() == 1;
        subject = in.readString();
        // image and unreadCount are declared further down, but they are read here at the tail to
        // match the write order.
        image = in.readString();
        unreadCount = in.readInt();
    }

    public int getId()
    {
        return id;
    }

    public void setId(int id)
    {
        this.id = id;
    }

    public MessageProduct getProduct()
    {
        return product;
    }

    public void setProduct(MessageProduct product)
    {
        this.product = product;
    }

    public ArrayList<Message> getMessages()
    {
        return messages;
    }

    public void setMessages(ArrayList<Message> messages)
    {
        this.messages = messages;
    }

    /**
     * Walks messages and counts those whose isRead is false; for example, three messages with one
     * unread give 1. Requires messages to be set, since the no-argument constructor leaves it
     * null.
     */
    public int getUnreadMessageCount()
    {
        int count = 0;
        for(Message message : messages)
        {
            if(!message.isRead())
                count++;
        }
        return count;
    }

    public String getMainQuestion()
    {
        return mainQuestion;
    }

    public void setMainQuestion(String mainQuestion)
    {
        this.mainQuestion = mainQuestion;
    }

    public String getLikeAction()
    {
        return likeAction;
    }

    public void setLikeAction(String likeAction)
    {
        this.likeAction = likeAction;
    }

    public boolean isPublic()
    {
        return isPublic;
    }

    public void setIsPublic(boolean isPublic)
    {
        this.isPublic = isPublic;
    }

    public int getLikes()
    {
        return likes;
    }

    public void setLikes(int likes)
    {
        this.likes = likes;
    }

    public boolean isLiked()
    {
        return liked;
    }

    public void setLiked(boolean liked)
    {
        this.liked = liked;
    }

    public String getScreenNameProductSeller()
    {
        return screenNameProductSeller;
    }

    public void setScreenNameProductSeller(String screenNameProductSeller)
    {
        this.screenNameProductSeller = screenNameProductSeller;
    }

    public String getScreenNameUserAsked()
    {
        return screenNameUserAsked;
    }

    public void setScreenNameUserAsked(String screenNameUserAsked)
    {
        this.screenNameUserAsked = screenNameUserAsked;
    }

    public long getTimestamp()
    {
        return timestamp;
    }

    public void setTimestamp(long timestamp)
    {
        this.timestamp = timestamp;
    }

    public boolean isSelected()
    {
        return isSelected;
    }

    public void setIsSelected(boolean isSelected)
    {
        this.isSelected = isSelected;
    }

    public boolean isDeleted()
    {
        return isDeleted;
    }

    public void setIsDeleted(boolean isDeleted)
    {
        this.isDeleted = isDeleted;
    }

    public String getSubject()
    {
        return subject;
    }
    
    @SerializedName("receiver_profile_image")
    private String receiverProfileImage;
    
    @SerializedName("sender_profile_image")
    private String senderProfileImage;
    
    @SerializedName("product_image")
    private String image;
    
    /**
     * This is the count sent by the server and is stored as given; it is not derived from
     * messages.
     */
    @SerializedName("unread_messages")
    private int unreadCount;

    public String getImage()
    {
        return image;
    }
    
    public int getUnreadCount() {
      return unreadCount;
    }
    
    public void setUnreadCount(int unread) {
        unreadCount=unread;
    }
    
    

    /**
     * Returns 0 because no file descriptors are written.
     */
    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeInt(id);
        dest.writeParcelable(product, flags);
        dest.writeList(messages);
        dest.writeByte((byte)(is_read ? 1 : 0));
        dest.writeString(mainQuestion);
        dest.writeLong(timestamp);
        dest.writeString(screenNameUserAsked);
        dest.writeString(screenNameProductSeller);
        dest.writeByte((byte)(liked ? 1 : 0));
        dest.writeInt(likes);
        dest.writeByte((byte)(isPublic ? 1 : 0));
        dest.writeString(likeAction);
        // Selection state survives a parcel round trip even though Gson never sets it.
        dest.writeByte((byte)(isSelected ? 1 : 0));
        dest.writeString(subject);
        dest.writeString(image);
        dest.writeInt(unreadCount);
    }

    public boolean isRead()
    {
        return is_read;
    }

    public void setIsRead(boolean is_read)
    {
        this.is_read = is_read;
    }

    public String getSenderProfileImage() {
      return senderProfileImage;
    }
    
    public String getReceiverProfileImage() {
      return receiverProfileImage;
    }
}
