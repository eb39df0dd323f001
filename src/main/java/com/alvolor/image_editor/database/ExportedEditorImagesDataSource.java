/*
 * Wraps one SQLite table of exported editor images. It inserts rows, reads them back as
 * ExportedEditorImage objects, updates the caption, hashtags, favourite count and trending flag,
 * and deletes rows. open must run before any insert, query, update or delete, because all of them
 * use the database handle it sets; close releases the helper. Reads build objects from a cursor
 * over TABLE.allColumns, and each update that takes an ExportedEditorImage also changes that
 * object to match the row. TABLE holds the table name, the column names and the create-table SQL.
 */
package com.alvolor.image_editor.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.alvolor.boilerplate.utils.FbbUtils;
import com.alvolor.boilerplate.utils.Size;
import com.alvolor.image_editor.controllers.HashtagManager;
import com.alvolor.image_editor.models.ExportedEditorImage;
import com.alvolor.image_editor.models.Hashtag;
import com.alvolor.image_editor.utils.CustomFontLanguage;

import java.util.ArrayList;

import org.json.JSONException;

/**
 * ExportedEditorImagesDataSource is a data source to add/get/delete items from {@link DatabaseOpenHelper}.
 * <p/>
 * Usage:
 * ExportedEditorImagesDataSource dataSource = new ExportedEditorImagesDataSource(this.getContext());
 * dataSource.open();
 * <p/>
 * // get Data
 * ExportedEditorImage itemFromDatabase = dataSource.getExportedEditorImageFromId(id);
 * * * OR
 * ExportedEditorImage itemFromDatabase2 = ExportedEditorImage.from(cursor);
 * <p/>
 * // Delete data
 * dataSource.deleteExportedEditorImage(exportedEditorImage);
 * <p/>
 * dataSource.getAllExportedEditorImages();
 * * * dataSource.getAllExportedEditorImagesOfStickerPack(stickerPackId);
 * <p/>
 * dataSource.close();
 */
public class ExportedEditorImagesDataSource {

	// Database fields
	private SQLiteDatabase database;
	/**
	 * Owns the connection; close goes through it.
	 */
	private DatabaseOpenHelper dbHelper;


	public ExportedEditorImagesDataSource(Context context) {
		dbHelper = new DatabaseOpenHelper(context);
	}

	public void open() throws SQLException {
		// Until this runs, database is null.
		database = dbHelper.getWritableDatabase();
	}

	public void close() {
		dbHelper.close();
	}


	/**
	 * Inserts a row for an already existing image, keeping its given id.
	 */
	public boolean insertExportedEditorImageForExistingImage(String uniqueId, Size size, int stickerPackId, long existingItemId) {
		// Returns true unless building the values or the insert throws; any exception is
		// swallowed.
		boolean toReturn = false;
		try {
			ContentValues values = new ContentValues();
			// The caller's id is written into the autoincrement primary key, so the row keeps the
			// image's existing id.
			values.put(TABLE.Columns.ID, existingItemId);
			values.put(TABLE.Columns.UNIQUE_ID, uniqueId);
			values.put(TABLE.Columns.STICKER_PACK_ID, stickerPackId);
			values.put(TABLE.Columns.ORDER_BY_INDEX, 0);
			try {
				// If the size cannot be serialised, image_size stays unset and the not-null column
				// rejects the row.
				values.put(TABLE.Columns.IMAGE_SIZE, size.toJsonObject().toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			values.put(TABLE.Columns.IS_SHARED_AS_TRENDING, 0);
			// An empty string rather than null, so the hashtag list starts empty.
			values.put(TABLE.Columns.HASHTAGS, "");

			database.insert(TABLE.TABLE_NAME, null, values);
			toReturn = true;
		} catch (Exception e) {

		}
		return toReturn;
	}

	public ExportedEditorImage insertExportedEditorImage(String uniqueId, Size size, int stickerPackId, long stickerIdToInsert) {
		ContentValues values = new ContentValues();
		// The id comes from the caller rather than being chosen by SQLite.
		values.put(TABLE.Columns.ID, stickerIdToInsert);
		values.put(TABLE.Columns.UNIQUE_ID, uniqueId);
		values.put(TABLE.Columns.STICKER_PACK_ID, stickerPackId);
		values.put(TABLE.Columns.ORDER_BY_INDEX, 0);
		try {
			values.put(TABLE.Columns.IMAGE_SIZE, size.toJsonObject().toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		values.put(TABLE.Columns.IS_SHARED_AS_TRENDING, 0);


		values.put(TABLE.Columns.HASHTAGS, "");

		// insert returns the new row id, which is used to read the row back, so the returned
		// object holds what was actually stored.
		long insertId = database.insert(TABLE.TABLE_NAME, null, values);
		Cursor cursor = database.query(TABLE.TABLE_NAME,
				TABLE.allColumns, TABLE.Columns.ID + " = " + insertId, null, null, null, null);

		// Positions the cursor on the matching row before ExportedEditorImage.from reads it.
		cursor.moveToFirst();
		ExportedEditorImage newExportedEditorImage = null;
		try {
			// A parse failure is logged and null is returned.
			newExportedEditorImage = ExportedEditorImage.from(cursor);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		cursor.close();

		log("ExportedEditorImage added with id: " + insertId);

		return newExportedEditorImage;
	}

	public ExportedEditorImage insertExportedEditorImage_UnUsed(String uniqueId, Size size, boolean isSharedAsTrending) {
		ContentValues values = new ContentValues();
		// No id is given here, so SQLite assigns the next autoincrement id; sticker_pack_id and
		// order_by_index take their column default of 0.
		values.put(TABLE.Columns.UNIQUE_ID, uniqueId);
		try {
			values.put(TABLE.Columns.IMAGE_SIZE, size.toJsonObject().toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// SQLite has no boolean type, so the flag is stored as 1 or 0.
		if (isSharedAsTrending) {
			values.put(TABLE.Columns.IS_SHARED_AS_TRENDING, 1);
		} else {
			values.put(TABLE.Columns.IS_SHARED_AS_TRENDING, 0);
		}

		values.put(TABLE.Columns.HASHTAGS, "");

		long insertId = database.insert(TABLE.TABLE_NAME, null, values);
		Cursor cursor = database.query(TABLE.TABLE_NAME,
				TABLE.allColumns, TABLE.Columns.ID + " = " + insertId, null, null, null, null);

		cursor.moveToFirst();
		ExportedEditorImage newExportedEditorImage = null;
		try {
			newExportedEditorImage = ExportedEditorImage.from(cursor);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		cursor.close();

		log("ExportedEditorImage added with id: " + insertId);

		return newExportedEditorImage;
	}


	public ExportedEditorImage getExportedEditorImageFromId(long id) {


		Cursor cursor = database.query(TABLE.TABLE_NAME,
				TABLE.allColumns, TABLE.Columns.ID + " = " + id, null, null, null, null);

		cursor.moveToFirst();
		ExportedEditorImage exportedEditorImage = null;
		try {
			// Any exception while reading the row is caught, and null is returned.
			exportedEditorImage = ExportedEditorImage.from(cursor);
		} catch (Exception ignored) {
			ignored.printStackTrace();
		}
		cursor.close();

		log("ExportedEditorImage returning with id: " + id + " -- " + exportedEditorImage);
		return exportedEditorImage;


	}
	public void deleteAllExportedEditorImages() {
		log("ExportedEditorImage deleting all");
		// A null where clause removes every row.
		database.delete(TABLE.TABLE_NAME, null ,null);
	}

	public void deleteExportedEditorImage(long id) {
		log("ExportedEditorImage deleted with id: " + id);
		// The id is a long concatenated into the where clause, so it needs no quoting.
		database.delete(TABLE.TABLE_NAME, TABLE.Columns.ID + " = " + id, null);
	}

	public void deleteExportedEditorImage(ExportedEditorImage exportedEditorImage) {
		long id = exportedEditorImage.getId();
		deleteExportedEditorImage(id);
	}

	public void setExportedEditorImageCaptionAndHashtags(ExportedEditorImage exportedEditorImage, String caption, CustomFontLanguage captionLanguage, ArrayList<Hashtag> hashtags) {

		ContentValues values = new ContentValues();

		// A null caption becomes empty and a null language becomes ENGLISH, and these normalised
		// values go to both the row and the object.
		if (caption == null) {
			caption = "";
		}
		if (captionLanguage == null) {
			captionLanguage = CustomFontLanguage.ENGLISH;
		}

		values.put(TABLE.Columns.CAPTION, caption);
		values.put(TABLE.Columns.CAPTION_LANGUAGE, captionLanguage.toString());
		// Null hashtags leave the stored column as it was.
		if (hashtags != null) {
			values.put(TABLE.Columns.HASHTAGS, HashtagManager.toCsvString(hashtags));
		}

		database.update(TABLE.TABLE_NAME, values,
				TABLE.Columns.ID + " = " + exportedEditorImage.getId(), null);

		// update java object accordingly
		exportedEditorImage.setHashtags(hashtags);
		// The object is updated only after the database update call.
		exportedEditorImage.setCaption(caption);
		exportedEditorImage.setCaptionLanguage(captionLanguage);

	}

	public void updateNumberOfFavorites(String fileUniqueId, int numberOfFavorites) {

		ContentValues values = new ContentValues();

		values.put(TABLE.Columns.NUMBER_OF_FAVORITES, numberOfFavorites);
		// Uses a bound argument because the unique id is text; every row with that unique id is
		// updated.
		String whereClause = TABLE.Columns.UNIQUE_ID + " = ?";
		database.update(TABLE.TABLE_NAME, values, whereClause, new String[]{String.valueOf(fileUniqueId)});
	}
	public void updateNumberOfFavorites(ExportedEditorImage exportedEditorImage, int numberOfFavorites) {

		long id = exportedEditorImage.getId();
		ContentValues values = new ContentValues();

		values.put(TABLE.Columns.NUMBER_OF_FAVORITES, numberOfFavorites);
		String whereClause = TABLE.Columns.ID + " = " + id;
		database.update(TABLE.TABLE_NAME, values, whereClause, null);

		// Keeps the passed object in step with the row.
		exportedEditorImage.setNumberOfFavorites(numberOfFavorites);
	}

	public void setExportedEditorImageAsSharedAsTrending(ExportedEditorImage exportedEditorImage, boolean isSharedAsTrending) {

		long id = exportedEditorImage.getId();
		ContentValues values = new ContentValues();

		// Stored as 1 or 0 for the same reason as on insert.
		if (isSharedAsTrending) {
			values.put(TABLE.Columns.IS_SHARED_AS_TRENDING, 1);
		} else {
			values.put(TABLE.Columns.IS_SHARED_AS_TRENDING, 0);
		}

		String whereClause = TABLE.Columns.ID + " = " + id;
		database.update(TABLE.TABLE_NAME, values, whereClause, null);

		// update java object
		exportedEditorImage.setIsSharedAsTrending(isSharedAsTrending);
	}


	public ArrayList<ExportedEditorImage> getAllExportedEditorImages(int orderByIndex) {
		ArrayList<ExportedEditorImage> exportedEditorImages = new ArrayList<ExportedEditorImage>();

		Cursor cursor;
		// -1 returns every row; any other value returns only rows whose sticker_pack_id equals it.
		// Both branches order by newest id first.
		if (orderByIndex == -1) {
			cursor = database.query(TABLE.TABLE_NAME,
					TABLE.allColumns, null, null, null, null, TABLE.Columns.ID + " desc");

		} else {
			cursor = database.query(TABLE.TABLE_NAME,
					TABLE.allColumns, TABLE.Columns.STICKER_PACK_ID + " = " + orderByIndex, null, null, null, TABLE.Columns.ID + " desc");
		}

		// For an empty result isAfterLast is true at once, so the loop does not run and an empty
		// list is returned.
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			try {
				// A row that fails to parse is logged and skipped, and the loop moves on.
				ExportedEditorImage exportedEditorImage = ExportedEditorImage.from(cursor);
				exportedEditorImages.add(exportedEditorImage);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			cursor.moveToNext();
		}
		// make sure to close the cursor
		cursor.close();

		log("Returning all ExportedEditorImages : : " + exportedEditorImages.size());

		return exportedEditorImages;
	}

	public ArrayList<ExportedEditorImage> getAllExportedEditorImages() {
		// -1 selects the unfiltered branch.
		return getAllExportedEditorImages(-1);
	}

	public ArrayList<ExportedEditorImage> getAllExportedEditorImagesOfStickerPack(int orderByIndex) {
		// Passes the value straight through as the sticker pack filter, so -1 here also returns
		// every row.
		return getAllExportedEditorImages(orderByIndex);
	}



	public static final class TABLE {
		public static final String TABLE_NAME = "exported_editor_images";

		public static final class Columns {

			public static final String ID = "id";
			public static final String _CREATION_TIMESTAMP = "_creation_timestamp";
			public static final String UNIQUE_ID = "unique_id";
			public static final String STICKER_PACK_ID = "sticker_pack_id";
			public static final String ORDER_BY_INDEX = "order_by_index";
			public static final String CAPTION = "caption";
			public static final String CAPTION_LANGUAGE = "caption_language";
			public static final String IMAGE_SIZE = "image_size";
			public static final String NUMBER_OF_FAVORITES = "number_of_favorites";
			public static final String IS_SHARED_AS_TRENDING = "is_shared_as_trending";
			public static final String HASHTAGS = "hashtags";

		}

		/**
		 * Columns read by every query; sticker_pack_id, order_by_index and _creation_timestamp are
		 * stored but not read back here.
		 */
		public static final String[] allColumns = {
				Columns.ID,
				Columns.UNIQUE_ID,
				Columns.CAPTION,
				Columns.CAPTION_LANGUAGE,
				Columns.IMAGE_SIZE,
				Columns.NUMBER_OF_FAVORITES,
				Columns.IS_SHARED_AS_TRENDING,
				Columns.HASHTAGS
		};

		// Database creation sql statement
		public static String getCreateTableSql() {


			// unique_id and image_size are not null with no default, so every insert must supply
			// both; the integer columns default to 0.
			String createTableSQL = "create table " + TABLE_NAME + " ( "
					+ Columns.ID + " integer primary key autoincrement , "
					+ Columns._CREATION_TIMESTAMP + " integer , "
					+ Columns.UNIQUE_ID + " text not null ,  "
					+ Columns.STICKER_PACK_ID + " INTEGER DEFAULT 0 ,  "
					+ Columns.ORDER_BY_INDEX + " INTEGER DEFAULT 0 ,  "
					+ Columns.CAPTION + " text  null ,  "
					+ Columns.CAPTION_LANGUAGE + " text  null ,  "
					+ Columns.IMAGE_SIZE + " text not null ,  "
					+ Columns.NUMBER_OF_FAVORITES + " INTEGER DEFAULT 0 ,  "
					+ Columns.IS_SHARED_AS_TRENDING + " INTEGER DEFAULT 0 ,  "
					+ Columns.HASHTAGS + " text null " + ");  ";

			return createTableSQL;

		}
	}

	public static void log(String data) {
		// Uses a fixed tag, since this method is static.
		FbbUtils.log("ExportedEditorImageDataSource", data);
	}


}
