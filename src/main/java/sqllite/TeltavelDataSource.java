/*
 * Wraps reads and writes of the mybooks and pages tables for the rest of the app. Most public
 * methods open the writable database through SQLHelper, run one query or statement, and close the
 * helper in finally. When anything throws, they return a default value, usually after showing an
 * alert on the stored Context. Book rows are found by user id and order id, and page rows point to
 * them through bookid, so page lookups first select matching downloaded book rows and then query
 * pages for each book id. Rows become MyBooksItem and PagesItem by reading cursor columns by
 * position, using the index constants in SQLHelper.
 */
package sqllite;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Bitmap;

import com.teltavel.TeltavelConstants;
import com.teltavel.TeltavelHelpers;
import com.teltavel.types.MyBooksItem;
import com.teltavel.types.PagesItem;

import java.util.ArrayList;

public class TeltavelDataSource {

	/**
	 * Assigned by open and used by every query; it is only meant to be used between an open and
	 * the following close.
	 */
	private SQLiteDatabase database;
	private SQLHelper dbHelper;
	/**
	 * Context handed to TeltavelHelpers.alert when an operation fails.
	 */
	Context _cont;
	
	/**
	 * Passed as the projection to every full book query, so cursor column i is the i-th name here.
	 */
	private String[] mybooks_allColumns = { "id", "uid", "orderid", "slices_xml", "downloaded", "last_page", "last_slide", "mp_data", "nev_en", "volume", "volume_title", "issue", "issue_title", "leiras_en", "chapter" };
	/**
	 * Projection for pages queries, in the order of the p_ constants; SQLite matches bookId to the
	 * bookid column regardless of case.
	 */
	private String[] pages_allColumns = { "id", "bookId", "page_name", "page_data" };
	
	public TeltavelDataSource(Context _context) {
		_cont = _context;
		dbHelper = new SQLHelper(_context);
	}

	public void open() throws SQLException {
		database = dbHelper.getWritableDatabase();
	}

	public void close() {
		dbHelper.close();
	}

	/**
	 * Gathers every page of every downloaded book row matching the user and order, book by book.
	 * On failure it alerts and returns the pages gathered before the error, or an empty list if
	 * none were.
	 */
	public ArrayList<PagesItem> loadPagesToArrayString(int _userid, String _orderid) {
		ArrayList<PagesItem> mbItems = null;
						
		try {
			mbItems = new ArrayList<PagesItem>();
			open();
			
			Cursor cur_mb = database.query("mybooks", mybooks_allColumns, "downloaded=? AND uid=? AND orderid=?", new String[] {"1",String.valueOf(_userid),_orderid}, null, null, null);
			// On an empty cursor, moveToFirst leaves isAfterLast true, so the loop body is
			// skipped.
			cur_mb.moveToFirst();
			while (!cur_mb.isAfterLast()) {
				
				MyBooksItem mbitem = cursorToMyBookItem(cur_mb);
				Cursor cur_p = database.query("pages", pages_allColumns, "bookid=?", new String[] {String.valueOf(mbitem.id)}, null, null, null);
				cur_p.moveToFirst();
				while (!cur_p.isAfterLast()) { 
					PagesItem pitem = cursorToPageItem(cur_p);
					mbItems.add(pitem);
					cur_p.moveToNext();
				}
				cur_p.close();	
				cur_mb.moveToNext();
			}
			cur_mb.close();
			
		} catch (Exception ex) {
			TeltavelHelpers.alert(_cont,"Error","Fail!"); 
		} finally {
			close();			
		}
				
		return mbItems;
	}
	
	/**
	 * Decodes the first page row that matches both book id and page name. If no row matches,
	 * getBlob throws inside the inner try, and null is returned without an alert.
	 */
	public Bitmap loadPageBitmapByName(long bookid, String name) {
		Bitmap mbItem = null; 
						
		try {			
			open();
			
			Cursor cur_p = database.query("pages", pages_allColumns, "bookid=? AND page_name=?", new String[] {String.valueOf(bookid),name}, null, null, null);
			cur_p.moveToFirst();
			try {
				mbItem = TeltavelHelpers.createBitmapFromBlob(cur_p.getBlob(SQLHelper.p_page_data_blob));	
			} catch (Exception ex) { }
			cur_p.close();
			
		} catch (Exception ex) {
			TeltavelHelpers.alert(_cont,"Error",ex.getMessage()); 
		} finally {
			close();
		}
					
		return mbItem;
	}
	
	/**
	 * Returns the bitmap at zero-based position ind among a matching downloaded book's pages,
	 * counting from 0 again for each book row. When several book rows match, a later book's result
	 * at that position replaces an earlier one.
	 */
	public Bitmap loadPagesToArray(int _userid, String _orderid, int ind) {
		Bitmap mbItems = null;
		
		try {
			open();
			
			Cursor cur_mb = database.query("mybooks", mybooks_allColumns, "downloaded=? AND uid=? AND orderid=?", new String[] {"1",String.valueOf(_userid),_orderid}, null, null, null);
			cur_mb.moveToFirst();
			while ( !cur_mb.isAfterLast() ) {
				MyBooksItem mbitem = cursorToMyBookItem(cur_mb);
				Cursor cur_p = database.query("pages", pages_allColumns, "bookid=?", new String[] {String.valueOf(mbitem.id)}, null, null, null);
				cur_p.moveToFirst();
				int i = 0;
				// The loop stops once i passes ind. Example: with ind 2, if page 2 yields no
				// bitmap, ind becomes 3 and page 3 is decoded next; this repeats until a bitmap
				// results or the pages run out.
				while ( !cur_p.isAfterLast() && i<=ind ) {
					if ( ind==i ) {
						try {
							mbItems = TeltavelHelpers.createBitmapFromBlob(cur_p.getBlob(SQLHelper.p_page_data_blob));	
						} catch (Exception ex) {}						
					}
					cur_p.moveToNext();
					// no usable image on the wanted page: take the next one
					if ( ind==i && mbItems==null ) ind++; 
					i++;
				}
				cur_p.close();	
				cur_mb.moveToNext();
			}
			cur_mb.close();
			
		} catch (Exception ex) {
			TeltavelHelpers.alert(_cont,"Error",ex.getMessage());
		} finally {
			close();
		}
				
		return mbItems;
	}

	/**
	 * Sets downloaded to 1, the value that the downloaded=? filter with "1" in the page and XML
	 * lookups selects.
	 */
	public void myBookDownloadSuccess(long bookid) {		
		try {
			open();
			String sql = String.format("UPDATE 'mybooks' SET downloaded=1 WHERE id=%d", bookid);			
			database.execSQL(sql);	
 
		} catch (Exception ex) {
			TeltavelHelpers.alert(_cont,"Error","Download fail!"); 
		} finally {
			close();			
		}		
	}

	@SuppressLint("NewApi")
	public void saveBookMPData(long bookid, byte[] mp_data) {
		try {
			open();
			String sqlq = "UPDATE mybooks SET mp_data=? WHERE id=?";
			SQLiteStatement updateStmt = database.compileStatement(sqlq);
	        updateStmt.clearBindings();
	        updateStmt.bindBlob(1,mp_data);
	        updateStmt.bindLong(2, bookid);
	        updateStmt.execute();
		} catch (Exception ex) {
			TeltavelHelpers.alert(_cont,"Error","Image error!"); 
		} finally {
			close();
		}	
	}

	@SuppressLint("NewApi")
	public void saveBookData(long bookid, String book_data) {
		try {
			open();
			String sqlq = "UPDATE mybooks SET slices_xml=? WHERE id=?";
			SQLiteStatement updateStmt = database.compileStatement(sqlq);
	        updateStmt.clearBindings();
	        updateStmt.bindString(1,book_data);
	        updateStmt.bindLong(2, bookid);
	        updateStmt.execute();
		} catch (Exception ex) {
			TeltavelHelpers.alert(_cont,"Error", "Book data can't be saved!"); 
		} finally {
			close();
		}	
	}

	/**
	 * Updates every book row with this user and order id; getLastPage and getLastSlide read these
	 * values back.
	 */
	public void setLastPageSlide(int userid, String orderid, int last_page, int last_slide) {
		try {
			open();
			
			String sql = "UPDATE 'mybooks' SET last_page=?, last_slide=? WHERE uid=? AND orderid=?";
			database.execSQL(sql, new Object[] {last_page, last_slide, userid, orderid});	
			
		} catch (Exception ex) {
			TeltavelHelpers.alert(_cont,"Error", "Page Slide can't be saved!"); 
		} finally {
			close();
		}	
	}

	/**
	 * Returns -1 when no row matches, because of the isAfterLast check; with several matches, the
	 * first returned row wins.
	 */
	public long getLastPage(int userid, String orderid) {
		long lastPage = -1;
		try {
			open();
			
			Cursor cur = database.query("mybooks", new String[] {"last_page"}, "uid=? AND orderid=?", new String[] {String.valueOf(userid),orderid}, null, null, null);
			cur.moveToFirst(); 
			if ( !cur.isAfterLast() ) lastPage = cur.getInt(0);
			cur.close();
			
		} catch (Exception ex) {
			TeltavelHelpers.alert(_cont,"Error", "Last page not found?!"); 
		} finally {
			close();
		}
		return lastPage;
	}

	/**
	 * Has no empty check: with no matching row, getInt throws, an alert is shown and -1 is
	 * returned.
	 */
	public long getLastSlide(int userid, String orderid) {
		long lastSlide = -1;
		try {
			open();
			
			Cursor cur = database.query("mybooks", new String[] {"last_slide"}, "uid=? AND orderid=?", new String[] {String.valueOf(userid),orderid}, null, null, null);
			cur.moveToFirst();
			lastSlide = cur.getInt(0);
			cur.close();
			
		} catch (Exception ex) {
			TeltavelHelpers.alert(_cont,"Error", "Last slide not found?!"); 
		} finally {
			close();
		}
		return lastSlide;
	}

	/**
	 * Returns the first matching row, or null after an alert when none matches, because reading an
	 * empty cursor throws.
	 */
	public MyBooksItem getBookByOrderId(String orderid, int userid) {
		MyBooksItem mit = null;
		try {
			open();
			
			Cursor cur = database.query("mybooks", mybooks_allColumns, "uid=? AND orderid=?", new String[] {String.valueOf(userid),orderid}, null, null, null);
			cur.moveToFirst();
			mit = cursorToMyBookItem(cur);
			cur.close();
			
		} catch (Exception ex) {
			TeltavelHelpers.alert(_cont,"Error", "Last slide not found?!"); 
		} finally {
			close();
		}
		return mit;
	}

	/**
	 * Lists the user's books whether downloaded or not; the list is empty when there are none or
	 * when opening fails.
	 */
	public ArrayList<MyBooksItem> getMyBooksList(int userid) {
		ArrayList<MyBooksItem> res = new ArrayList<MyBooksItem>();
		
		try {
			open();
			
			Cursor cur = database.query("mybooks", mybooks_allColumns, "uid=?", new String[] {String.valueOf(userid)}, null, null, null);
			cur.moveToFirst();
			while ( !cur.isAfterLast() ) {
				res.add(cursorToMyBookItem(cur));
				cur.moveToNext();
			}
			cur.close();
			
		} catch (Exception ex) {
			TeltavelHelpers.alert(_cont,"Error", "GetMyBooks error?!"); 
		} finally {
			close();
		}
			
		return res;
	}

	
	// Adatbázisba ments (SQLI INSERT/UPDATE SQL)

	@SuppressLint("NewApi")
	public void savePageData(long pageid, byte[] pageData) {
		try {
			open();
			String sqlq = "UPDATE pages SET page_data=? WHERE id=?";
			SQLiteStatement updateStmt = database.compileStatement(sqlq);
	        updateStmt.clearBindings();
	        updateStmt.bindBlob(1,pageData);
	        updateStmt.bindLong(2, pageid);
	        updateStmt.execute();
		} catch (Exception ex) {
			TeltavelHelpers.alert(_cont,"Error","Image error!"); 
		}finally {
			close();
		} 				
	}

	/**
	 * Returns the new row id from SQLiteDatabase.insert, which is -1 when the insert fails; -1 is
	 * also kept if an exception is thrown.
	 */
	public long insertPage(long bookid, String page_name) {
		long insid = -1;
		try {
			open();
			ContentValues values = new ContentValues();
			values.put("bookid", bookid);
			values.put("page_name", page_name);
			insid = database.insert("pages", null, values);		
			
		} catch (Exception ex) {
			TeltavelHelpers.alert(_cont,"Error","Unkown error!"); 
		} finally {
			close();
		} 				
		return insid;
	}

	/**
	 * Reads MAX(id) of the named table. On an empty table the single result row holds NULL, which
	 * getInt reads as 0, so the result is 0 rather than -1.
	 */
	public long getBookMaxId(String tableName) {
		int max = -1;
		try {
			open();
			Cursor cur = database.query(tableName, new String[] {"MAX(id)"}, null, null, null, null, null);
			cur.moveToFirst();
			max = cur.getInt(0);
			cur.close();          
        } catch (Exception ex) {
        	TeltavelHelpers.alert(_cont,"Error", "Unkown Error!");
        } finally {
			close();
		}
		return max;
	}

	/**
	 * Returns 0 when nothing is found, unlike getBookIdFromOrderId(String), which returns -1.
	 */
	public long getBookIdFromOrderId(int uid, String orderid) {
		long id = 0;		
		Cursor cur = null;
		try {
			open();			
			cur = database.query("mybooks", new String[] {"id","uid","orderid"}, "uid=? AND orderid=?", new String[]{String.valueOf(uid),orderid}, null, null, null);
			cur.moveToFirst();
			// getLong on an empty cursor throws, which is how a missing row ends as 0 with an
			// alert.
			id = cur.getLong(0);
		} catch (Exception ex) {
			TeltavelHelpers.alert(_cont,"Error", "Cannot get id!");
		} finally {
			if (cur != null) cur.close();
			close();			
		}
		return id;
	}

	/**
	 * Returns an empty string after an alert when the id has no row; a NULL orderid column comes
	 * back as null.
	 */
	public String getBookOrderIdFromId(int id) {
		String orderid = "";		
		Cursor cur = null;
		try {
			open();			
			cur = database.query("mybooks", new String[] {"orderid"}, "id=?", new String[]{String.valueOf(id)}, null, null, null);
			cur.moveToFirst();
			orderid = cur.getString(0);
		} catch (Exception ex) {
			TeltavelHelpers.alert(_cont,"Error", "Cannot get orderid!");
		} finally {
			if (cur != null) cur.close();
			close();			
		}
		return orderid;
	}

	/**
	 * Matches the order id across all users and returns the first row's id, or -1 with no alert
	 * when none exists.
	 */
	public long getBookIdFromOrderId(String orderid) {
		long id = -1;		
		Cursor cur = null;
		try {
			open();			
			cur = database.query("mybooks", new String[] {"id"}, "orderid=?", new String[]{orderid}, null, null, null);
			cur.moveToFirst();
			id = cur.getLong(0);
		} catch (Exception ex) {
			
		} finally {
			if (cur != null) cur.close();
			close();			
		}
		return id;
	}

	// orderid,nev_en,volume,volume_title,issue,issue_title,leiras_en,chapter
	public long insertBook(int userid, String orderid, String nev_en, String volume, int volume_title, String issue, int issue_title, String leiras_en, String chapter ) {
		long insid = -1;
		try {
			open();
			ContentValues values = new ContentValues();
			values.put("uid", userid);
			values.put("orderid", orderid);			
			values.put("downloaded", false);
			values.put("nev_en", nev_en);
			values.put("volume", volume);
			values.put("volume_title", volume_title);
			values.put("issue", issue);
			values.put("issue_title", issue_title);
			values.put("leiras_en", leiras_en);
			values.put("chapter", chapter);			
			insid = database.insert("mybooks", null, values);		
			
		} catch (Exception ex) {
			TeltavelHelpers.alert(_cont,"Error","Error in insert book!"); 
		} finally {
			close();
		} 				
		return insid;
	}

	public boolean bookIsDownloaded(int userid, String orderid) {
		boolean down = false;		
		try {
			open();			
			// The bare downloaded term is true for any nonzero value, so it matches the 1 written
			// by myBookDownloadSuccess.
			Cursor cur = database.query("mybooks", mybooks_allColumns, "downloaded AND uid=? AND orderid=?", new String[]{String.valueOf(userid),orderid}, null, null, null);
			if ( cur.getCount()>0 ) down = true;
			cur.close();
		} catch (Exception ex) {
			TeltavelHelpers.alert(_cont,"Error", "Cannot get book downloaded state!");
		} finally {
			close();			
		}
		return down;
	}

	/**
	 * Returns slices_xml of the first matching downloaded row. It returns an empty string with an
	 * alert when the book is absent or not downloaded, and null when the column was never saved.
	 */
	public String getBookXML(int userid, String orderid) {
		String bookXML = "";		
		Cursor cur = null;
		try {
			open();
			
			cur = database.query("mybooks", mybooks_allColumns, "downloaded=? AND uid=? AND orderid=?", new String[] {"1",String.valueOf(userid),orderid}, null, null, null);
			cur.moveToFirst();
			bookXML = cur.getString(SQLHelper.mb_slices_xml_text);
			
		} catch (Exception ex) {
			TeltavelHelpers.alert(_cont,"Error", "Cannot get book XML!");
		} finally {
			if (cur != null) cur.close();
			close();			
		}
		return bookXML;
	}

	/**
	 * Empties both tables. Rows inserted by this class get positive automatic ids, so id>0 removes
	 * them all. open sits outside the try, so a failure to open reaches the caller.
	 */
	public void drop() {
		open();
		try {
	    	database.execSQL("DELETE FROM mybooks WHERE id>0");
	    	database.execSQL("DELETE FROM pages WHERE id>0");
	    }   catch(Exception ex)   {
	       TeltavelHelpers.alert(_cont,"Error",ex.getMessage());
	    }
		close();
		
	}

	/**
	 * Deletes pages before books because the book rows are the only link from an order id to
	 * bookid. DeleteIsInProgress is cleared after the try, so it returns to false even when
	 * deletion fails.
	 */
	public void deleteBookAllData(int userid, String orderid) {
		TeltavelConstants.DeleteIsInProgress = true;
		try {
			open();
			
			Cursor cur_mb = database.query("mybooks", mybooks_allColumns, "uid=? AND orderid=?", new String[] {String.valueOf(userid),orderid}, null, null, null);
			cur_mb.moveToFirst();
			while ( !cur_mb.isAfterLast() ) {
				int bookid = cur_mb.getInt(SQLHelper.mb_id_int);
				database.execSQL(String.format("DELETE FROM pages WHERE bookid=%d", bookid));
				cur_mb.moveToNext();
			}
			cur_mb.close();
			database.execSQL("DELETE FROM mybooks WHERE uid=? AND orderid=?", new Object[] {userid, orderid});
			
		} catch (Exception e) {
			TeltavelHelpers.alert(_cont, "Error", "Fail to delete all datas!");
		} finally {
			close();			
		}
		TeltavelConstants.DeleteIsInProgress = false;		
	}

	/**
	 * The cursor must sit on a row of a mybooks_allColumns query. downloaded is true for any
	 * stored value above 0, and NULL columns read as 0 for ints and as null for strings and blobs.
	 */
	private MyBooksItem cursorToMyBookItem(Cursor cursor) {
		MyBooksItem mbitem = new MyBooksItem();
		mbitem.id = cursor.getInt(SQLHelper.mb_id_int);
		mbitem.uid = cursor.getInt(SQLHelper.mb_uid_int);
		mbitem.orderid = cursor.getString(SQLHelper.mb_orderid_vc);
		mbitem.slices_xml = cursor.getString(SQLHelper.mb_slices_xml_text);
		mbitem.downloaded = cursor.getInt(SQLHelper.mb_downloaded_bool)>0;
		mbitem.last_page = cursor.getInt(SQLHelper.mb_last_page_int);
		mbitem.last_slide = cursor.getInt(SQLHelper.mb_last_slide_int);
		mbitem.mp_data = cursor.getBlob(SQLHelper.mb_mp_data_blob);
		mbitem.nev_en = cursor.getString(SQLHelper.mb_nev_en_vc);
		mbitem.volume = cursor.getString(SQLHelper.mb_volume_vc);
		mbitem.volume_title = cursor.getInt(SQLHelper.mb_volume_title_int);
		mbitem.issue = cursor.getString(SQLHelper.mb_issue_vc);
		mbitem.issue_title = cursor.getInt(SQLHelper.mb_issue_title_int);
		mbitem.leiras_en = cursor.getString(SQLHelper.mb_leiras_en_text);
		mbitem.chapter = cursor.getString(SQLHelper.mb_chapter_vc);
		return mbitem;
	}

	/**
	 * Copies bookid, name and blob from the current row; the row's own id at position 0 is not
	 * copied.
	 */
	private PagesItem cursorToPageItem(Cursor cursor) {
		PagesItem pitem = new PagesItem();
		pitem.bookId = cursor.getInt(SQLHelper.p_bookid_int);
		pitem.page_name = cursor.getString(SQLHelper.p_page_name_text);
		pitem.page_data = cursor.getBlob(SQLHelper.p_page_data_blob);			
		return pitem;
	}
	
}
