/*
 * Represents one message in a conversation, read by Gson: id, read state, sender, receiver, epoch
 * timestamp, text, and the report fields. The Parcelable methods move all nine fields in one fixed
 * order. The public no-argument constructor lets Gson or callers create an empty message and fill
 * it through setters.
 */
package pt.rocket.view.objects;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Message implements Parcelable {
	/**
	 * The JSON keys id_message and is_read map straight onto fields of the same name.
	 */
	@Expose @SerializedName("id_message")
	private String id_message;
	@Expose @SerializedName("is_read")
	private boolean is_read;
	@Expose private String sender;
	@Expose private String receiver;
	@Expose private long timestamp;
	@Expose private String text;
	
	@SerializedName("is_reportable")
	private boolean isReportable;
	@SerializedName("report")
	private String reportUrl;
	@SerializedName("receiver_read")
	private boolean receiverRead;
	
	public String getId() {
		return id_message;
	}

	public void setId(String id_message) {
		this.id_message = id_message;
	}

	public boolean isRead() {
		return is_read;
	}

	public String getSender() {
		return sender;
	}

	public String getReceiver() {
		return receiver;
	}

	public void setReceiver(String receiver) {
		this.receiver = receiver;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public String getText() {
		return text;
	}
	
	public void setText(String text) {
		this.text = text;
	}
	
    public boolean isReportable() {
        return isReportable;
    }
    
    public void setIsReportable(boolean isReportable) {
        this.isReportable = isReportable;
    }
    
    public String getReportUrl() {
        return reportUrl;
    }
    
    public boolean isReceiverRead() {
        return receiverRead;
    }
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id_message);
		// Each boolean is written as one byte, 1 for true and 0 for false.
		dest.writeByte((byte) (is_read ? 1 : 0));
		dest.writeString(sender);
		dest.writeString(receiver);
		dest.writeLong(timestamp);
		dest.writeString(text);
		dest.writeByte((byte) (isReportable ? 1 : 0));
		dest.writeString(reportUrl);
        dest.writeByte((byte) (receiverRead ? 1 : 0));
	}

	public static final Parcelable.Creator<Message> CREATOR = new Creator<Message>() {
		@Override
		public Message createFromParcel(Parcel source) {
			return new Message(source);
		}

		@Override
		public Message[] newArray(int size) {
			return new Message[size];
		}
	};
	
	/**
	 * Reads back in the exact write order. A byte counts as true only when it equals 1, so
	 * is_read, isReportable and receiverRead round-trip unchanged.
	 */
	private Message(Parcel source) {
		id_message = source.readString();
		is_read = source.readByte() == 1;
		sender = source.readString();
		receiver = source.readString();
		timestamp = source.readLong();
		text = source.readString();
		isReportable = source.readByte() == 1;
        reportUrl = source.readString();
        receiverRead = source.readByte() == 1;
	}

	/**
	 * Leaves every field at its Java default: null strings, false flags and a zero timestamp.
	 */
	public Message() {};
}
