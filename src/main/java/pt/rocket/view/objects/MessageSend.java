/*
 * Wraps the message id returned after sending a message, read by Gson from the message_id key and
 * passed on as a single long through a Parcel.
 */
package pt.rocket.view.objects;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;

public class MessageSend implements Parcelable {
	@Expose private long message_id;

	public long getMessageId() {
		return message_id;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(message_id);
	}
	
	public static final Parcelable.Creator<MessageSend> CREATOR = new Creator<MessageSend>() {
		@Override
		public MessageSend createFromParcel(Parcel source) {
			return new MessageSend(source);
		}

		@Override
		public MessageSend[] newArray(int size) {
			return new MessageSend[size];
		}
		
	};
	
	/**
	 * Reads the one long that writeToParcel writes. The constructor is public, so callers can also
	 * build the object straight from a Parcel.
	 */
	public MessageSend(Parcel source) {
		this.message_id = source.readLong();
	}

}
