/*
 * Shows the signed-in user's books as a scrollable list of rows, each with download, read and
 * delete buttons, and drives downloading and removing them. On start, if the network is up and a
 * user id is stored, it fetches a semicolon-separated record list from the server. It parses that
 * list into MyBooksItem objects and merges in downloaded books held only in the local data source.
 * Otherwise it builds the list from local storage alone. Downloads and deletes are guarded by two
 * shared flags in TeltavelConstants, which also stop the user leaving the screen while either is
 * set. A download first rewrites the local book record, then GetBookDatas fetches the book's file
 * list and starts one XML downloader per XML entry.
 */
package com.teltavel;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.teltavel.connects.HttpGetAsync;
import com.teltavel.connects.ImageDownloaderToView;
import com.teltavel.connects.XMLDownloaderToString;
import com.teltavel.types.MyBooksItem;

import java.util.ArrayList;

import sqllite.TeltavelDataSource;

public class MyBooksActivity extends Activity {
	/**
	 * Holds one inflated row per shown book; listMyBooks clears and refills it on every refresh.
	 */
	LinearLayout llContainer;
	TeltavelDataSource datasrc;
	/**
	 * List parsed from the last server response; downloadBook indexes into it when a row has no
	 * local book id.
	 */
	public ArrayList<MyBooksItem> al;
	Activity cont;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_mybooks);
        llContainer=(LinearLayout)findViewById(R.id. llMyBooksContainer);
        datasrc=new TeltavelDataSource(this);
        cont=this;
        if(TeltavelHelpers.isNetworkAvailable(cont)){
             getMyBooks(true);
        }else getMyBooks(false);
        
	}
	
	/**
	 * The server is queried only when the caller reports a network and a user id other than -1 is
	 * stored; every other case renders the locally stored list.
	 */
	public void getMyBooks(boolean isOnline){
		if(isOnline && TeltavelConfigs.getUserId(cont)!=-1){
        	LoadMyBooksItems lmi=new LoadMyBooksItems(cont);
        	// Email and password are URI-encoded so characters such as & or + cannot break the
        	// query string.
        	lmi.execute(String.format("%ssitecore/php_main/mob_mybooks.php?logon_name=%s&logon_pass=%s",TeltavelConstants.baseUrl,Uri.encode(TeltavelConfigs.getUserEmail(cont)),Uri.encode(TeltavelConfigs.getUserPassword(cont))));
        	
        	
        }else{
        	listMyBooks(null);
        }
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
	}
	
	public void onClick(View v){
		switch (v.getId()){
			case R.id.btnMyBooksBack:
				// Leaving is refused while a download or delete is flagged, so the user is told to
				// wait instead of closing the screen mid-operation.
				if(TeltavelConstants.downloadIsInProgress){
					TeltavelHelpers.alert(this, "Please wait", "Download is in progress...");
				}else if(TeltavelConstants.DeleteIsInProgress){
					TeltavelHelpers.alert(cont, "Please wait", "Removing is in progress!");
				}else{
					finish();
				}
			break;
	  	}
	}
	
	@Override
	public void onBackPressed() {
		// Same guard as the back button, applied to the hardware back key.
		if(TeltavelConstants.downloadIsInProgress){
			TeltavelHelpers.alert(this, "Please wait", "Download is in progress...");
		}else if(TeltavelConstants.DeleteIsInProgress){
			TeltavelHelpers.alert(cont, "Please wait", "Removing is in progress!");
		}else super.onBackPressed();
	}    
	
	class LoadMyBooksItems extends HttpGetAsync{
		public LoadMyBooksItems(Activity _context) {
			super(_context);
		}
	   @Override
	   protected void onPreExecute() {
		   super.onPreExecute();
	   }
	   @Override  
	    protected void onPostExecute(String result){
        	// An empty or "fail" response falls back to the locally stored list.
        	if(result.compareTo("")!=0 && result.compareTo("fail")!=0){
        		al=new ArrayList<MyBooksItem>();
        		// Encoded apostrophes and quotes are removed outright, not decoded, before the
        		// text is split into fields.
        		result=result.replace("&#039;","").replace("&quot;","");
        		String resa[]=result.split(";");
        		// Each record is 11 consecutive fields, and field 5 is never read; with 23 fields,
        		// records start at 0 and 11, and at i=22 the test 32<23 fails, so the leftover
        		// field is dropped.
        		for(int i=0;i+10<resa.length;i+=11){
        			MyBooksItem it=new MyBooksItem();
        			it.orderid=resa[i+0];
        			it.thumb=resa[i+1];
        			it.nev_en=resa[i+2];
        			try{
						// A non-numeric volume or issue title becomes 0 instead of aborting the
						// parse.
						it.volume_title=Integer.parseInt(resa[i+3]);
					}catch(Exception e){
						it.volume_title=0;
					}
        			try{
						it.issue_title=Integer.parseInt(resa[i+4]);
					}catch(Exception e){
						it.issue_title=0;
					}
        			it.last_page=0;
        			it.last_slide=-1;
        			it.volume=resa[i+6];
        			it.issue=resa[i+7];
        			// Only the exact text "0" marks an item as not deleted; any other value marks
        			// it deleted.
        			if(resa[i+8].compareTo("0")==0){
        				it.deleted=false;
        			}else{
        				it.deleted=true;
        			}
        			it.chapter=resa[i+9];
        			it.leiras_en=resa[i+10];
        			it.id=datasrc.getBookIdFromOrderId(it.orderid);
        			it.downloaded=datasrc.bookIsDownloaded(TeltavelConfigs.getUserId(cont),it.orderid);
        			// Items the server marks deleted stay listed only while a local download of
        			// them still exists.
        			if(it.deleted){
        				if(datasrc.bookIsDownloaded(TeltavelConfigs.getUserId(cont),it.orderid)){
        					al.add(it);
        				}
        			}else{
        				al.add(it);
        			}
        		}
        		// Adds local books missing from the server list, matched by exact order id text,
        		// but only if they are downloaded.
        		ArrayList<MyBooksItem> mbit=datasrc.getMyBooksList(TeltavelConfigs.getUserId(cont));
        		for(int i=0;i<mbit.size();i++){
        			boolean found=false;
        			for(int v=0;v<al.size();v++){
        				if(al.get(v).orderid.compareTo(mbit.get(i).orderid)==0){
        					found=true;
        				}
        			}
        			if(!found && mbit.get(i).downloaded){
        				al.add(mbit.get(i));
        			}
        		}
        		
        	 	listMyBooks(al);
        	}else listMyBooks(null);
        	// The parent's post-execute runs after the list has been rendered.
        	super.onPostExecute(result);
	   }
	}
	
	
	
	/**
	 * A null list means "use local storage". Offline, only downloaded items get a row; online,
	 * every item does. count records how many rows were added, so an empty-state message appears
	 * even when the list is non-empty but nothing qualified.
	 */
	void  listMyBooks(ArrayList<MyBooksItem> _al){
		ArrayList<MyBooksItem> al=_al;
		if(_al==null)  al=datasrc.getMyBooksList(TeltavelConfigs.getUserId(cont));
		llContainer.removeAllViews();
		int alsize=al.size();
		int count=0;
		boolean isnet=TeltavelHelpers.isNetworkAvailable(cont);
		if(alsize>0){
			for(int i=0;i<alsize;i++){
				boolean isdown=al.get(i).downloaded;
				// Equivalent to isnet || isdown.
				if((isdown && !isnet) || isnet){
					count++;
				View contentView=getLayoutInflater().inflate(R.layout.my_item_pre, null);
				TextView tvTitle=(TextView)contentView.findViewById(R.id.tvMyTitle);
				tvTitle.setText(al.get(i).nev_en);
				TextView tvDescription=(TextView)contentView.findViewById(R.id.tvMyDescription);
				tvDescription.setText(al.get(i).leiras_en);
				
				ProgressBar pgDown=(ProgressBar)contentView.findViewById(R.id.pgMyProgress);
				Button btnDown=(Button)contentView.findViewById(R.id.btnMyDownload);
				Button btnDelete=(Button)contentView.findViewById(R.id.btnMyDelete);
				Button btnRead=(Button)contentView.findViewById(R.id.btnMyRead);
				
				if(isdown){
					pgDown.setVisibility(View.GONE);
					btnDown.setVisibility(View.GONE);
					btnRead.setVisibility(View.VISIBLE);
					btnDelete.setVisibility(View.VISIBLE);
				}else{
					pgDown.setVisibility(View.GONE);
					btnDown.setVisibility(View.VISIBLE);
					btnRead.setVisibility(View.GONE);
					btnDelete.setVisibility(View.GONE);
				}
				
				// Tag shared by the row's three buttons: ind is the position in the list being
				// rendered, id the local book id (-1 when none), and cv the row so handlers can
				// change its buttons.
				MyItemObj mio=new MyItemObj();
				mio.ind=i;
				mio.id=al.get(i).id;
				mio.orderId=al.get(i).orderid;
				mio.cv=contentView;
				btnDelete.setTag(mio);
				// Without a local record there is nothing to delete, so the button stays hidden.
				if(mio.id==-1){
					btnDelete.setVisibility(View.GONE);
				}
				btnDelete.setOnClickListener(new View.OnClickListener() {
				   @Override
					public void onClick(final View v) {
					   if(TeltavelConstants.downloadIsInProgress){
							TeltavelHelpers.alert(cont, "Please wait", "A download progress is running");
						}else if(TeltavelConstants.DeleteIsInProgress){
							TeltavelHelpers.alert(cont, "Please wait", "A delete progress is running");
						}else{
							new AlertDialog.Builder(cont).setIcon(android.R.drawable.ic_dialog_alert).setTitle("Delete").setMessage("Do you really want to remove this comics from the device?").setPositiveButton("Yes", new DialogInterface.OnClickListener()
					        {
					            @Override
								public void onClick(DialogInterface dialog, int which) {
					            	// The tag is read from the clicked view when the dialog is
					            	// confirmed, not when the button was set up.
					            	MyItemObj tags=(MyItemObj)v.getTag();
					            	ProgressDialog pgd= new ProgressDialog(cont);
					            	pgd.setTitle("Please wait");
					            	pgd.setCancelable(false);
					            	pgd.show();
					            	datasrc.deleteBookAllData(TeltavelConfigs.getUserId(cont),tags.orderId);
					            	pgd.dismiss();
					            	// Reloads using the network state captured when this list was
					            	// built, not the current one.
					            	getMyBooks(isnet);
					            }
					        }).setNegativeButton("NO", null).show();
						}
					}
				});
				
				btnDown.setTag(mio);
				btnDown.setOnClickListener(new View.OnClickListener() {
				   @Override
					public void onClick(View v) {
					   MyItemObj tags=(MyItemObj)v.getTag();
					   // With a local id, the book is looked up by order id; otherwise the row
					   // index travels in the id argument with an empty order id, and downloadBook
					   // reads the item from al at that index.
					   if(tags.id!=-1)downloadBook(tags.id,tags.orderId,tags.cv);
					   else downloadBook(tags.ind,"",tags.cv);
					}
				});
				
				btnRead.setTag(mio);
				btnRead.setOnClickListener(new View.OnClickListener() {
				   @Override
					public void onClick(View v) {
					   Intent in=new Intent();
					   MyItemObj tags=(MyItemObj)v.getTag();
					   in.setClass(cont, ViewerActivity.class);
					   in.putExtra("itemid", tags.orderId);
					   // The viewer is opened by order id with bookid -1, using request code 4.
					   in.putExtra("bookid", -1);
					   startActivityForResult(in,4);
					}
				});
				
				try{
					ImageView tvThumb=(ImageView)contentView.findViewById(R.id.ivMyThumb);
					// Online, a thumbnail not stored as a blob is fetched from
					// items/<orderid>/tb/<thumb>; offline, the stored blob is always used. Any
					// failure is swallowed so the row is still added.
					if(isnet){
						ImageDownloaderToView idtv=new ImageDownloaderToView(tvThumb);
						if(al.get(i).mp_data==null){
							idtv.execute(String.format(TeltavelConstants.baseUrl+"items/%s/tb/%s",al.get(i).orderid,al.get(i).thumb));
						}else{
							tvThumb.setImageBitmap(TeltavelHelpers.createBitmapFromBlob(al.get(i).mp_data));
						}
					}else{
						tvThumb.setImageBitmap(TeltavelHelpers.createBitmapFromBlob(al.get(i).mp_data));
					}
				}catch(Exception e){}
				llContainer.addView(contentView);
				}
			}
			// Covers a non-empty list where every item was filtered out, for example offline with
			// nothing downloaded.
			if(count==0){
				View contentView=getLayoutInflater().inflate(R.layout.category_list_item, null);
				Button btn=(Button)contentView.findViewById(R.id.etListItem);
				
				String msg;
				
				if(!isnet){
					msg="There is no downloaded item in mybooks";
				}else{
					msg="There is no item in mybooks";
				}
				btn.setText(msg);
				llContainer.addView(contentView);
			}
		}else{
			View contentView=getLayoutInflater().inflate(R.layout.category_list_item, null);
			Button btn=(Button)contentView.findViewById(R.id.etListItem);
			String msg;
			if(!isnet){
				msg="There is no downloaded item in mybooks";
			}else{
				msg="There is no item in mybooks";
			}
			btn.setText(msg);
			llContainer.addView(contentView);
		}
	}
	
	public class MyItemObj{
		public long id;
		public long ind;
		public String orderId;
		public View cv;
	}
	
	/**
	 * An empty orderid means id is a position in al, not a database id. The in-progress flag is
	 * set before any work; in this file it is cleared only when GetBookDatas gets a response
	 * without "xml".
	 */
	void downloadBook(long id,String orderid,View cv){
		if(TeltavelConstants.downloadIsInProgress){
			TeltavelHelpers.alert(cont, "Please wait", "Download is in progress!");
		}else if(TeltavelConstants.DeleteIsInProgress){
			TeltavelHelpers.alert(cont, "Please wait", "Removing is in progress!");
		}else{
			TeltavelConstants.downloadIsInProgress=true;
			MyBooksItem mit=new MyBooksItem();
			if(orderid.compareTo("")!=0){
				mit=datasrc.getBookByOrderId(orderid,TeltavelConfigs.getUserId(cont));
			}else{
				mit=al.get((int)id);
			}
		// Existing local data for the book is removed before re-inserting it, so a download always
		// starts from a fresh record. The new row id is handed to GetBookDatas.
		datasrc.deleteBookAllData(TeltavelConfigs.getUserId(cont), mit.orderid);
		long insertBook=datasrc.insertBook(TeltavelConfigs.getUserId(cont),
								 mit.orderid,
								 mit.nev_en,
								 mit.volume,
								 mit.volume_title,
								 mit.issue,
								 mit.issue_title,
								 mit.leiras_en,
								 mit.chapter);
		Button btnDown=(Button)cv.findViewById(R.id.btnMyDownload);
		Button btnRead=(Button)cv.findViewById(R.id.btnMyRead);
		Button btnDelete=(Button)cv.findViewById(R.id.btnMyDelete);
		// All three buttons are hidden while downloading; the GetBookDatas constructor shows the
		// progress bar.
		btnDown.setVisibility(View.GONE);
		btnDelete.setVisibility(View.GONE);
		btnRead.setVisibility(View.GONE);
		
		// Reading position is reset to page 0, slide -1 for the new copy.
		datasrc.setLastPageSlide(TeltavelConfigs.getUserId(cont),mit.orderid, 0, -1);	
		GetBookDatas gbd=new GetBookDatas(cont, datasrc, insertBook,mit.orderid,cv);
		
		String url=String.format("%ssitecore/php_main/mob_mybook_download.php?param1=%s&logon_name=%s&logon_pass=%s", 
						TeltavelConstants.baseUrl,
						mit.orderid,
						Uri.encode(TeltavelConfigs.getUserEmail(cont)),
						Uri.encode(TeltavelConfigs.getUserPassword(cont))
						);
		
		gbd.execute(url);
		}
	}
	
	/**
	 * Fetches the book's file list and starts the per-file XML downloads for one row. The row's
	 * progress bar becomes visible as soon as the task is constructed.
	 */
	class GetBookDatas extends HttpGetAsync{
		long id;
		String orderid;
		View cv;
		TeltavelDataSource datasrc;
		public GetBookDatas(Activity _context,TeltavelDataSource _datasrc,long _id,String _orderid,View _cv) {
			super(_context);
			id=_id;
			orderid=_orderid;
			cv=_cv;
			datasrc=_datasrc;
			ProgressBar pb=(ProgressBar)cv.findViewById(R.id.pgMyProgress);
			pb.setHorizontalScrollBarEnabled(true);
			pb.setVisibility(View.VISIBLE);
			
		}
		
		/**
		 * Left empty, so the parent's pre-execute step does not run for this task.
		 */
		@Override
		protected void onPreExecute() {
			
		};
		
		@Override
		protected void onPostExecute(String result) {
			// A response without "xml" anywhere counts as a failure. The row returns to download
			// and delete buttons, and the shared download flag is released.
			if(!result.contains("xml")){
				TeltavelHelpers.alert(cont, "Error", "Sorry, there is a problem with tis book");
				ProgressBar pb=(ProgressBar)cv.findViewById(R.id.pgMyProgress);
				Button btnDown=(Button)cv.findViewById(R.id.btnMyDownload);
				Button btnRead=(Button)cv.findViewById(R.id.btnMyRead);
				Button btnDelete=(Button)cv.findViewById(R.id.btnMyDelete);
				pb.setVisibility(View.GONE);
				btnDown.setVisibility(View.VISIBLE);
				btnDelete.setVisibility(View.VISIBLE);
				btnRead.setVisibility(View.GONE);
				TeltavelConstants.downloadIsInProgress=false;
			}else{
				Button btnDown=(Button)cv.findViewById(R.id.btnMyDownload);
				Button btnRead=(Button)cv.findViewById(R.id.btnMyRead);
				Button btnDelete=(Button)cv.findViewById(R.id.btnMyDelete);
				
				btnDown.setVisibility(View.GONE);
				btnDelete.setVisibility(View.GONE);
				btnRead.setVisibility(View.GONE);
				
				result=result.replace("&#039;","").replace("&quot;","");
				String[] resa=result.split(";");
				ProgressBar pb=(ProgressBar)cv.findViewById(R.id.pgMyProgress);
				// The progress maximum is the total field count, not only the XML entries. Each
				// XML entry gets its own downloader, which receives the whole field array, the row
				// view and the new book id.
				pb.setMax(resa.length);
				for(int i=0;i<resa.length;i++){
					if(resa[i].contains("xml")){
						XMLDownloaderToString xmldts=new XMLDownloaderToString(cont,datasrc,"update_book_xml",id,orderid,cv,resa);
						String xmlUrl=String.format("%sitems/%s",TeltavelConstants.baseUrl,resa[i]);
						xmldts.execute(xmlUrl);
					}
				}
			}
		};
	}
}
