/*
 * Keeps push messages in a single SQLite table named message and builds HTML from it. onCreate
 * makes the table, onUpgrade drops and recreates it, and getMessageHtml reads it back through a
 * cursor that try-with-resources closes.
 */
package common;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

/**
 * The received push messages, kept in a SQLite database. getMessageHtml renders them, newest
 * first, for the message box.
 */
public class MessageDbHelper extends SQLiteOpenHelper {

	public MessageDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE message (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, msg TEXT, "
				+ "img_url TEXT, weblink TEXT, reg_date TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any version change discards every stored message; nothing is carried over.
		db.execSQL("DROP TABLE IF EXISTS message");
		onCreate(db);
	}

	/**
	 * Each message as a paragraph: its date, its title in bold, its text and, when it has one, its
	 * image. Text is HTML-escaped.
	 */
	public String getMessageHtml() {
		StringBuilder html = new StringBuilder();
		try (Cursor cursor = getReadableDatabase().rawQuery(
				"SELECT reg_date, title, msg, img_url FROM message ORDER BY _id DESC", null)) {
			while (cursor.moveToNext()) {
				html.append("<p>").append(escape(cursor.getString(0))).append("<br/><b>")
						.append(escape(cursor.getString(1))).append("</b><br/>")
						.append(escape(cursor.getString(2)));
				String imgUrl = cursor.getString(3);
				// A null or empty img_url adds no img tag at all.
				if (!TextUtils.isEmpty(imgUrl)) {
					html.append("<br/><img src=\"").append(escape(imgUrl)).append("\"/>");
				}
				html.append("</p>");
			}
		}
		return html.toString();
	}

	/**
	 * Null columns become empty text instead of the word null. htmlEncode escapes angle brackets,
	 * ampersands and quotes, so a stored a<b shows as text (a&lt;b) and a quote can't end the src
	 * attribute.
	 */
	private static String escape(String text) {
		return text == null ? "" : TextUtils.htmlEncode(text);
	}
}
