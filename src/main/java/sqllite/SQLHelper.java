/*
 * Creates and versions the local SQLite store with two tables: mybooks holds per-user book
 * records, and pages holds page blobs linked to a book by bookid. It also exposes column positions
 * that callers use to read query cursors by index. SQLiteOpenHelper calls onCreate when the
 * database file is first made, and onUpgrade when the stored version is below DATABASE_VERSION.
 * Upgrading drops both tables and recreates them, so all saved books and pages are lost.
 */
package sqllite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SQLHelper extends SQLiteOpenHelper {

	// Database info 
	private static final String DATABASE_NAME = "teltavel.db";
	/**
	 * Raising this value makes the next open run onUpgrade, which empties both tables.
	 */
	private static final int DATABASE_VERSION = 1;
	
	// Table: mybooks
	public static final int mb_id_int=0;
	/**
	 * Indexes 0 to 14 follow the order of mybooks_allColumns in TeltavelDataSource, because
	 * cursorToMyBookItem reads by position. Reordering either one shifts every field.
	 */
	public static final int mb_uid_int=1;
	public static final int mb_orderid_vc=2;
	public static final int mb_slices_xml_text=3;
	public static final int mb_downloaded_bool=4;
	public static final int mb_last_page_int=5;
	public static final int mb_last_slide_int=6;
	public static final int mb_mp_data_blob=7;
	public static final int mb_nev_en_vc=8;
	public static final int mb_volume_vc=9;
	public static final int mb_volume_title_int=10;
	public static final int mb_issue_vc=11;
	public static final int mb_issue_title_int=12;
	public static final int mb_leiras_en_text=13;
	public static final int mb_chapter_vc=14;
	
	
	// Table: pages
	public static final int p_id_int=0;
	public static final int p_bookid_int=1;
	public static final int p_page_name_text=2;
	public static final int p_page_data_blob=3;
	
	public SQLHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// IF NOT EXISTS lets onUpgrade call this method again after its drops without failing.
		String crMybooks = "CREATE TABLE IF NOT EXISTS 'mybooks' ('id' INTEGER PRIMARY KEY, 'uid' INTEGER, 'orderid' VARCHAR(10), 'slices_xml' TEXT, " +
				"'downloaded' BOOLEAN, last_page INTEGER, last_slide INTEGER, mp_data BLOB, nev_en VARCHAR(300), volume VARCHAR(300), volume_title INTEGER, " +
				"issue VARCHAR(300), issue_title INTEGER, leiras_en TEXT, chapter VARCHAR(100) )";
		String crPages = "CREATE TABLE IF NOT EXISTS 'pages' ('id' INTEGER PRIMARY KEY, 'bookid' INTEGER, 'page_name' TEXT, 'page_data' BLOB )";
		db.execSQL(crMybooks);
        db.execSQL(crPages);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS mybooks");
        db.execSQL("DROP TABLE IF EXISTS pages");
        onCreate(db);
	}

}
