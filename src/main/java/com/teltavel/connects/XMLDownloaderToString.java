/*
 * Reuses the parent's background GET to fetch a book's XML text without a progress dialog. On the
 * UI thread it then either stores the text and starts the page image chain, or on failure rolls
 * the book back. Success means a result that is not empty, not "fail" and not prefixed "Error: ".
 * The progress bar and buttons inside cv are shared with the page tasks that follow.
 */
package com.teltavel.connects;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import com.teltavel.R;
import com.teltavel.TeltavelConfigs;
import com.teltavel.TeltavelConstants;
import com.teltavel.TeltavelHelpers;

import sqllite.TeltavelDataSource;

public class XMLDownloaderToString extends HttpGetAsync {
	TeltavelDataSource yds;
	long bookid;
	String request,orderid,rxml="";
	View cv;
	Activity cont;
	String[] resa;
	
	public XMLDownloaderToString(Activity _context, TeltavelDataSource _yds, String _request, long _bookid, String _orderid, View _cv, String[] _resa) {
		
		super(_context);
		yds=_yds;
		bookid=_bookid;
		request=_request;
		orderid=_orderid;
		cv=_cv;
		resa=_resa;
		cont=_context;
	}

	/**
	 * This does not call super, so no dialog is created and pgd stays null. onPostExecute below
	 * likewise skips the parent's dismiss.
	 */
	@Override
	protected void onPreExecute() {
	}

	@Override
	protected void onPostExecute(String result) {
		/* On success store the book xml and advance the progress bar */
		if(result.compareTo("")!=0 && result.compareTo("fail")!=0 && !result.startsWith("Error: ")){
			rxml=result;
			/*Book xml */
			if(request.compareTo("update_book_xml")==0) {
				yds.saveBookData(bookid,rxml);
				ProgressBar pb = (ProgressBar) cv.findViewById(R.id.pgMyProgress); 
				pb.setProgress(pb.getProgress()+1);
				if(pb.getMax()<=pb.getProgress()) {//last step: hide the progress bar and show the read/delete buttons
	    		    Button btnDown = (Button) cv.findViewById(R.id.btnMyDownload);
		  				Button btnRead = (Button) cv.findViewById(R.id.btnMyRead);
		  				Button btnDelete = (Button) cv.findViewById(R.id.btnMyDelete);
		  				pb.setVisibility(View.GONE);
		  				btnDown.setVisibility(View.GONE);
		  				btnDelete.setVisibility(View.VISIBLE);	
		  				btnRead.setVisibility(View.VISIBLE);
		  				TeltavelConstants.downloadIsInProgress=false;
	    		   }
			
				// Starts the page chain at raind 1 with pageid 0, fetching resa[1]. That task
				// inserts the page records itself from then on.
				ImageDownloaderToByteArray imdbta= new  ImageDownloaderToByteArray(yds,"update_book_page" ,bookid ,orderid ,0, cv, cont, resa, 1);
				String imgUrl=String.format("%sitems/%s", TeltavelConstants.baseUrl, resa[1]);
			  	   imdbta.execute(new String[]{imgUrl});
			  	  
			}			
		}
		else { /* On failure reset the buttons and delete the partial download */
			TeltavelHelpers.alert(context, "Error!", "Sorry, the download is unsuccessfull!");
			TeltavelConstants.dtry=0;

			ProgressBar pb = (ProgressBar) cv.findViewById(R.id.pgMyProgress);
			Button btnDown = (Button) cv.findViewById(R.id.btnMyDownload);
    		Button btnRead = (Button) cv.findViewById(R.id.btnMyRead);
    		Button btnDelete = (Button) cv.findViewById(R.id.btnMyDelete);
    				  				
  				pb.setVisibility(View.GONE);
  				btnDown.setVisibility(View.VISIBLE);
  				btnDelete.setVisibility(View.GONE);	
  				btnRead.setVisibility(View.GONE);
			// Removes what was stored for this order under the current user and leaves the
			// download button visible for another attempt.
			yds.deleteBookAllData(TeltavelConfigs.getUserId(cont),orderid);
			TeltavelConstants.downloadIsInProgress=false;
		}
	}
}
