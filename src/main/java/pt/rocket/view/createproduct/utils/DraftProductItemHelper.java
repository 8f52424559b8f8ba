/*
 * Saves product listing drafts as parceled bytes in app-private files and tracks their names in
 * six SharedPreferences slots per country. saveDraft names the file from the item's creation time,
 * records the name in a slot (replacing the oldest when all six are full) and then writes the
 * file. loadAllDrafts reads every slot and unmarshals each file that exists, and deleteDraft
 * removes a file and reports the remaining count. Slot keys are FILENAME_KEYS entries with the
 * current country ISO code appended, so drafts saved under one country are not listed while
 * another is active.
 */
package pt.rocket.view.createproduct.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import de.akquinet.android.androlog.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;

import pt.rocket.view.app.CustomApplication;
import pt.rocket.view.objects.Products.ListingItem;
import pt.rocket.view.utils.DateUtils;
import pt.rocket.view.utils.tracking.TrackingManager;

public class DraftProductItemHelper {

	/** The Constant FILENAME_KEYS. */
	private static final String[] FILENAME_KEYS = { "filename_1", "filename_2", "filename_3",
													"filename_4", "filename_5", "filename_6" };
	
	public DraftProductItemHelper() {

	}

	/**
	 * Load class file.
	 * 
	 * @param fileName
	 *            the file name
	 * @return the listing item
	 */
	public static ListingItem loadClassFile(String fileName) {

		// Returns null when the file is missing or cannot be read or unmarshalled, so callers
		// treat null as no draft.
		ListingItem newItem = null;

		try {

			File file = CustomApplication.INSTANCE.getApplicationContext().getFileStreamPath(fileName);

			if (file.exists()) {
				newItem = ParcelableHelper.unmarshall(readFile(file), ListingItem.CREATOR);
			}

		} catch (Exception e) {
			Log.v("File " + fileName, e.getMessage());
			e.printStackTrace();
			newItem = null;

		}

		return newItem;
	}

	/**
	 * Load all drafts.
	 * 
	 * @return the array list
	 */
	public static ArrayList<ListingItem> loadAllDrafts() {

		ArrayList<ListingItem> allItems = new ArrayList<ListingItem>();

		HashMap<String, String> fileValuesMap = getFilesNameList();
		Log.d("TAG", " FILES NAMES ---> " + fileValuesMap);
		ArrayList<String> finalFilesList = new ArrayList<String>();

		// A name stored in more than one slot is read once, through finalFilesList. Names whose
		// file no longer exists are skipped because loadClassFile returns null for them. The order
		// follows HashMap iteration, not slot order.
		for (String fileKey : fileValuesMap.keySet()) {
			String filename = fileValuesMap.get(fileKey);
			if (filename != null && !filename.isEmpty() && !finalFilesList.contains(filename)) {

				Log.d("TAG", " ---- READING DRAFT -> " + filename);
				ListingItem item = loadClassFile(filename);
				if (item != null) {
					allItems.add(item);
				}
				finalFilesList.add(filename);
			}
		}

		return allItems;

	}

	/**
	 * Read file.
	 * 
	 * @param file
	 *            the file
	 * @return the byte[]
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	public static byte[] readFile(File file) throws IOException {
		// Open file
		RandomAccessFile f = new RandomAccessFile(file, "r");
		try {
			// Get and check length
			long longlength = f.length();
			// A length that does not fit in an int fails here rather than allocating a truncated
			// buffer.
			int length = (int) longlength;
			if (length != longlength)
				throw new IOException("File size >= 2 GB");
			// Read file and return data
			byte[] data = new byte[length];
			f.readFully(data);
			return data;
		} finally {
			f.close();
		}
	}

	/**
	 * Save draft.
	 * 
	 * @param item
	 *            the item
	 */
	public static void saveDraft(ListingItem item) {

		// The file name is built from the creation date, so setting it once here gives the item
		// the same name for later saves and deletes.
		if (null == item.getCreationDate()) {
			item.setCreationDate(DateUtils.getDateTime());
		}

		saveDraft(getProductFileName(item), item);

	}

	/**
	 * Save draft.
	 * 
	 * @param fileName
	 *            the file name
	 * @param item
	 *            the item
	 */
	private static void saveDraft(String fileName, ListingItem item) {

		try {

			// The slot is recorded before the bytes are written, so the draft count taken during
			// registration does not include this file yet.
			saveFileNameOnSharedPrefs(fileName);

			FileOutputStream fos = CustomApplication.INSTANCE.getApplicationContext().openFileOutput(fileName,
																					Context.MODE_PRIVATE);
			// The marshalled bytes are buffered and copied to the file stream in one writeTo call.
			byte[] bytes = ParcelableHelper.marshall(item);
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream(bytes.length);
			outputStream.write(bytes);
			outputStream.writeTo(fos);
			outputStream.flush();
			outputStream.close();
			fos.close();

		} catch (Exception e) {

			Log.v("File " + fileName, e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Delete draft.
	 * 
	 * @param item
	 *            the item
	 * @return true, if successful
	 */
	public static boolean deleteDraft(ListingItem item) {

		boolean ret = false;

		String fileName = getProductFileName(item);

		// getProductFileName is null when the item has no creation date; nothing is deleted then
		// and false is returned.
		if (fileName != null) {
			try {
				ret = CustomApplication.INSTANCE.getApplicationContext().deleteFile(fileName);

				Bundle deleteDraftTracking = new Bundle();
				deleteDraftTracking.putString("category", "Draft");
				deleteDraftTracking.putString("action", "Delete");
				deleteDraftTracking
						.putString("label", loadAllDrafts().size() + "");
				TrackingManager.trackEvent(TrackingManager.TrackingEvent.DELETE_DRAFT,
											deleteDraftTracking);

			} catch (Exception e) {

				Log.v("File " + fileName, e.getMessage());
				e.printStackTrace();
			}
		}
		return ret;
	}

	public static void deleteAllDrafts() {

		try {

			ArrayList<ListingItem> allItems = loadAllDrafts();

			if (!allItems.isEmpty()) {
				for (ListingItem listingItem : allItems) {
					// Each deleteDraft call reloads all drafts for its tracking label, so this
					// does one full load per draft.
					deleteDraft(listingItem);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Save file name on shared prefs.
	 * 
	 * @param filename
	 *            the filename
	 */
	private static void saveFileNameOnSharedPrefs(String filename) {

		SharedPreferences sp = CustomApplication.INSTANCE.getApplicationContext().getSharedPreferences("kaymu_prefs",
																						Context.MODE_PRIVATE);

		HashMap<String, String> fileValuesMap = getFilesNameList();

		// A name already in a slot means the same draft is being saved again, so no slot changes
		// and no tracking event is sent.
		if (!fileValuesMap.containsValue(filename)) {

			SharedPreferences.Editor edit = sp.edit();

			/* TRY TO TAKE A EMPTY SLOT */
			String keyName = FILENAME_KEYS[0] + CustomApplication.INSTANCE.getCountry().getCountryIso();
			// Slot choice: with no stored names the draft takes filename_1; with six names it
			// replaces the oldest; otherwise it takes the slot at index size, e.g. three stored
			// names lead to filename_4.
			if (fileValuesMap != null && fileValuesMap.isEmpty()) {
				edit.putString(keyName, filename);
			} else if (fileValuesMap != null && fileValuesMap.size() == FILENAME_KEYS.length) {

				// Finds the slot whose name holds the smallest timestamp. Names look like
				// draft_product_<millis>, so part 2 of the split is the time, e.g.
				// draft_product_1000 gives 1000.
				long olderDate = 9999999999999L;
				/* TAKE THE OLDER DRAFT FROM STORAGE */
				for (String key : fileValuesMap.keySet()) {

					String value = fileValuesMap.get(key);
					String[] splitValues = value.split("_");
					String date = splitValues[2];
					long dateTime = Long.decode(date);

					if (olderDate > dateTime) {
						olderDate = dateTime;
						keyName = key;
					}

				}

				edit.putString(keyName, filename);

			} else {
				keyName = FILENAME_KEYS[fileValuesMap.size()]
						+ CustomApplication.INSTANCE.getCountry().getCountryIso();
				edit.putString(keyName, filename);
			}

			Log.i("TRACK_DRAFT", "SAVE");
			Bundle createDraftTracking = new Bundle();
			createDraftTracking.putString("category", "Draft");
			createDraftTracking.putString("action", "Create");
			// The count is taken before this draft's file is written and before the edit is
			// committed, so one is added up to the six-slot cap: two drafts on disk report 3, six
			// report 6.
			int numberOfDraftsInPhone = loadAllDrafts().size();

			int drafts = numberOfDraftsInPhone < FILENAME_KEYS.length ? numberOfDraftsInPhone + 1
					: numberOfDraftsInPhone;

			createDraftTracking.putString("label", String.valueOf(drafts));
			TrackingManager.trackEvent(TrackingManager.TrackingEvent.SAVE_DRAFT, createDraftTracking);

			// commit writes synchronously, and only after it does getFilesNameList see the new
			// slot.
			edit.commit();

		}

	}

	/**
	 * Gets the files name list.
	 * 
	 * @return the files name list
	 */
	public static HashMap<String, String> getFilesNameList() {

		HashMap<String, String> fileValuesMap = new HashMap<String, String>();

		SharedPreferences sp = CustomApplication.INSTANCE.getApplicationContext().getSharedPreferences("kaymu_prefs",
																						Context.MODE_PRIVATE);

		// Only slots with a stored value enter the map, so its size counts used slots, not files
		// that exist.
		for (int i = 0; i < FILENAME_KEYS.length; i++) {
			String value = sp.getString(FILENAME_KEYS[i]
											+ CustomApplication.INSTANCE.getCountry().getCountryIso(), null);

			if (value != null) {
				fileValuesMap.put(FILENAME_KEYS[i] + CustomApplication.INSTANCE.getCountry().getCountryIso(),
						value);
			}
		}
		Log.d("TRACK_DRAFT", " STORED FILES NAMES ---> " + fileValuesMap);
		return fileValuesMap;
	}

	/**
	 * Gets the product file name.
	 * 
	 * @param item
	 *            the item
	 * @return the product file name
	 */
	private static String getProductFileName(ListingItem item) {

		// Example: a creation time of 1000 ms gives draft_product_1000, which
		// saveFileNameOnSharedPrefs later splits to recover the time.
		return null != item.getCreationDate() ? "draft_product_"
				+ item.getCreationDate().getTime() : null;

	}

}
