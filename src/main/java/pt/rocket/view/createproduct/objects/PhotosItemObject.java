package pt.rocket.view.createproduct.objects;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;

import pt.rocket.view.R;
import pt.rocket.view.app.CustomApplication;

/**
 * Class that extends the PhotosItem Parcellable in order to save its data when necessary.
 */
public class PhotosItemObject extends GenericItem implements Parcelable {
	
	/**
	 * Never null by default, so getDescription, validate and getSubmitValues can call size()
	 * directly unless a null is passed to setPhotoItems.
	 */
	private ArrayList<PhotoApiItem> photoItems = new ArrayList<PhotoApiItem>();

	/**
	 * Class that represents each photo object
	 */
	public static class PhotoApiItem implements Serializable, Parcelable {

		/**
		 * Whether the photo refers to a local file.
		 */
		private boolean isLocalFile = true;

		private String photoApiFilename = "";

		/**
		 * The default is an empty path rather than null, so getAbsolutePath in writeToParcel does
		 * not fail on a photo with no local file.
		 */
		private File photoLocalFile = new File("");

		private String imageListing;

		public PhotoApiItem() {
			super();
		}

		/**
		 * Fields are read in the order writeToParcel writes them: API filename, local path, local
		 * flag, then listing.
		 */
		public PhotoApiItem(Parcel in) {
			photoApiFilename = in.readString();
			String path = in.readString();
			if (path != null) {
				photoLocalFile = new File(path);
			}
			// The boolean goes through the parcel as an int, 1 for true and 0 for false.
			isLocalFile = in.readInt() == 1;
			imageListing = in.readString();
		}

		/**
		 * @return the photoApiFilename
		 */
		public String getPhotoApiFilename() {
			return photoApiFilename;
		}

		/**
		 * @param photoApiFilename
		 *            the photoApiFilename to set
		 */
		public void setPhotoApiFilename(String photoApiFilename) {
			this.photoApiFilename = photoApiFilename;
		}

		/**
		 * @return the photoLocalFile
		 */
		public File getPhotoLocalFile() {
			return photoLocalFile;
		}

		/**
		 * @param photoLocalFile
		 *            the photoLocalFile to set
		 */
		public void setPhotoLocalFile(File photoLocalFile) {
			this.photoLocalFile = photoLocalFile;
		}

		/**
		 * @return the isLocalFile
		 */
		public boolean isLocalFile() {
			return isLocalFile;
		}

		/**
		 * @param isLocalFile
		 *            the isLocalFile to set
		 */
		public void setLocalFile(boolean isLocalFile) {
			this.isLocalFile = isLocalFile;
		}

		/**
		 * @return the imageListing
		 */
		public String getImageListing() {
			return imageListing;
		}

		/**
		 * @param imageListing
		 *            the imageListing to set
		 */
		public void setImageListing(String imageListing) {
			this.imageListing = imageListing;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(photoApiFilename);
			// The absolute path is written, so a file that had a relative path is rebuilt from its
			// absolute form when it is read back.
			dest.writeString(photoLocalFile.getAbsolutePath());
			dest.writeInt(isLocalFile ? 1 : 0);
			dest.writeString(imageListing);
		}

		public static final Creator<PhotoApiItem> CREATOR = new Creator<PhotoApiItem>() {
			@Override
			public PhotoApiItem createFromParcel(Parcel source) {
				return new PhotoApiItem(source);
			}

			@Override
			public PhotoApiItem[] newArray(int size) {
				return new PhotoApiItem[size];
			}

		};

	}

	public static final Parcelable.Creator<PhotosItemObject> CREATOR = new Parcelable.Creator<PhotosItemObject>() {
		@Override
		public PhotosItemObject createFromParcel(Parcel in) {
			return new PhotosItemObject(in);
		}

		@Override
		public PhotosItemObject[] newArray(int size) {
			return new PhotosItemObject[size];
		}
	};

	/**
	 * Public empty constructor
	 */
	public PhotosItemObject() {
	}

	/**
	 * Object used to create an item from a Parcelable. THIS ORDER HAS TO BE THE SAME AS THE
	 * "writeToParcel" METHOD
	 * 
	 * @param in
	 *            Object representing the item in the form of a Parcelable.
	 */
	private PhotosItemObject(Parcel in) {
		super(in);
		// The list is filled in place, reusing the list created by the field initializer.
		in.readTypedList(photoItems, PhotoApiItem.CREATOR);
	}

	public ArrayList<PhotoApiItem> getPhotoItems() {
		return photoItems;
	}

	public void setPhotoItems(ArrayList<PhotoApiItem> photoItems) {
		this.photoItems = photoItems;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Writes all values to the Parcelable object. THIS ORDER HAS TO BE THE SAME AS THE Constructor.
	 * @param dest Destination Parcelable object where all the data will be saved in order to be recreated later
	 */
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeTypedList(photoItems);
	}
	
	public boolean validate() {
		// The minimum photo count is only enforced when the country forces uploads; otherwise any
		// count, including zero, passes.
		return !CustomApplication.INSTANCE.getCountry().isForceUploadPictureEnabled()
				|| photoItems.size() >= CustomApplication.INSTANCE.getCountry()
						.getCreateProductMinPhotos();
	}

    /**
     * Returns the description of the form item that is shown on the form review table
     * @return Description of the form item
     */
    public String getDescription() {
        // An empty string means no photos, and no description is shown.
        if (photoItems.size() > 0) {
            return CustomApplication.INSTANCE.getApplicationContext().getString(
                    R.string.STRING_CREATE_PRODUCT_PHOTOS_ITEM_DESCRIPTION,
                    String.valueOf(photoItems.size()));
        }

        return "";
    }

	public Bundle getSubmitValues() {
		Bundle bundle = new Bundle();

		// Keys are indexed by list position, for example "ProductForm[images][0]", and each one
		// carries the API filename, not the local file.
		for (int i = 0; i < photoItems.size(); i++) {
			PhotoApiItem image = photoItems.get(i);
			bundle.putString("ProductForm[images][" + i + "]", image.getPhotoApiFilename());
		}

		return bundle;
	}

}
