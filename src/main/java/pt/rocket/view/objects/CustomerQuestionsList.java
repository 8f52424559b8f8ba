/*
 * Holds a total count and a list of CustomerQuestions, read from the JSON keys total and threads,
 * and carries both across Android Parcels. writeToParcel and the private Parcel constructor must
 * handle the fields in the same order, count first and then list, and the Creator is what rebuilds
 * instances.
 */
package pt.rocket.view.objects;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class CustomerQuestionsList implements Parcelable {

	@SerializedName("total")
	private int total;

	@SerializedName("threads")
	private ArrayList<CustomerQuestions> questions;

	public CustomerQuestionsList() {
	}

	public int getTotal() {
		return total;
	}

	public void setTotal(int total) {
		this.total = total;
	}

	public ArrayList<CustomerQuestions> getQuestions() {
		return questions;
	}

	public void setQuestions(ArrayList<CustomerQuestions> questions) {
		this.questions = questions;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeInt(total);
		parcel.writeList(questions);
	}
	
	public static final Parcelable.Creator<CustomerQuestionsList> CREATOR = new Parcelable.Creator<CustomerQuestionsList>() {
		public final CustomerQuestionsList createFromParcel(Parcel parcel) {
			return new CustomerQuestionsList(parcel);
		}
		
		public final CustomerQuestionsList[] newArray(int size) {
			return new CustomerQuestionsList[size];
		}
	};
	
	private CustomerQuestionsList(Parcel parcel) {
		total = parcel.readInt();
		questions = new ArrayList<CustomerQuestions>();
		// readList appends into the list created on the line above, so questions is non-null after
		// unparcelling; the CustomerQuestions class loader lets the elements be recreated.
		parcel.readList(questions,  CustomerQuestions.class.getClassLoader());
	}
}
