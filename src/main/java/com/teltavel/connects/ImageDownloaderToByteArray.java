/*
 * Downloads an image URL into a Bitmap off the UI thread, then back on the UI thread stores it
 * through the data source as the request string directs: a book thumbnail, a thumbnail followed by
 * opening the books screen, or one page of a book. Pages form a chain: a finished page task
 * advances the progress bar in cv, inserts the next page record and starts at most one new task
 * for it. TeltavelConstants.dtry counts failures across the chain. downloadIsInProgress is cleared
 * once the bar fills.
 */
package com.teltavel.connects;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.teltavel.MyBooksActivity;
import com.teltavel.R;
import com.teltavel.TeltavelConstants;
import com.teltavel.TeltavelHelpers;

import java.io.InputStream;
import java.net.URL;

import sqllite.TeltavelDataSource;

public class ImageDownloaderToByteArray extends AsyncTask<String, Void, Bitmap> {
    TeltavelDataSource yds;
    long bookid,pageid;
    /**
     * url keeps this task's address so that a failed page can be fetched again. resa holds the
     * page entries the chain walks through.
     */
    String request,orderid,resa[],url;
    View cv;
    Bitmap bmImage;
    Activity act;
    /**
     * On success the next task gets raind+1; the chain stops once raind reaches resa.length. A
     * failed page is fetched again from the same url with the same raind.
     */
    int raind; //REKURZIO

    public ImageDownloaderToByteArray(TeltavelDataSource _yds, String _request, long _bookid, String _orderid, long _pageid, View _cv,  Activity cont, String[] _resa,int _raind) {
       yds=_yds;
       bookid=_bookid;
       request=_request;
       orderid=_orderid;
       pageid=_pageid;
       act=cont;
       cv=_cv;
       raind=_raind;
       resa=_resa;
    }

    /**
     * Any exception while opening or decoding returns null instead of propagating.
     */
    protected Bitmap doInBackground(String... urls) {
        url = urls[0];
        Bitmap mIcon = null;
        try (InputStream in = new URL(url).openStream()) {
            mIcon = BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            // a failed download leaves the result null
        }
        return mIcon;
    }

    protected void onPostExecute(Bitmap result) {
       bmImage=result;
       
       byte[] data;
       
       /* Book thumbnail */
       if(request.compareTo("update_book_thumbnail_and_open")==0) {
    	   data=TeltavelHelpers.getBytesFromBitmap(bmImage);
    	   yds.saveBookMPData(bookid,data);
    		
    	   if(act!=null){
    		   Intent in = new Intent();
    		    in.setClass(act, MyBooksActivity.class);
    		    act.startActivity(in);
    		    act.finish();
    		}
    	}
       
       if(request.compareTo("update_book_thumbnail")==0) {
    	   data=TeltavelHelpers.getBytesFromBitmap(bmImage);
    	   yds.saveBookMPData(bookid,data);
       }
       
       if(request.compareTo("update_book_page")==0) {
    	   data=TeltavelHelpers.getBytesFromBitmap(bmImage);
    	   ProgressBar pb = (ProgressBar) cv.findViewById(R.id.pgMyProgress); 
    	   boolean hiba=false;
    	   if(data==null) {
    		   // Failures in successive tasks add up here, and only a successful page resets the
    		   // count, so the 11th failure in a row aborts.
    		   TeltavelConstants.dtry++;
    		   hiba=true;
    		   /* Download failed, give up after more than 10 retries */
    		   if(TeltavelConstants.dtry > 10) { 
    			   Toast.makeText(act, "Sorry, the download is unsuccessfull!",
					       Toast.LENGTH_LONG).show();
	    		   TeltavelConstants.dtry=0;
	    		   // Returning here skips the retry below, which ends the chain.
	    		   act.finish();
    			   return;
    		   }
    	   }
    	   else {    		   
        	   pb.setProgress(pb.getProgress()+1);
        	   TeltavelConstants.dtry=0;
        	   yds.savePageData(pageid,data);
        	   if(pb.getMax()<=pb.getProgress()) {//last page: show the buttons and mark the book as downloaded
        		    Button btnDown = (Button) cv.findViewById(R.id.btnMyDownload);
 	  				Button btnRead = (Button) cv.findViewById(R.id.btnMyRead);
 	  				Button btnDelete = (Button) cv.findViewById(R.id.btnMyDelete);
 	  				pb.setVisibility(View.GONE);
 	  				btnDown.setVisibility(View.GONE);
 	  				btnDelete.setVisibility(View.VISIBLE);	
 	  				btnRead.setVisibility(View.VISIBLE);
 	  				yds.myBookDownloadSuccess(bookid);
 	  				/* Cover thumbnail */
 	  				String[] imgda=resa[1].split("/");
 	  				// This task needs only yds and bookid, so the view, page list and page id are
 	  				// passed empty. The file name is the third slash-separated segment of resa[1].
 	  				ImageDownloaderToByteArray idba= new ImageDownloaderToByteArray(yds,"update_book_thumbnail" ,bookid ,orderid ,0, null, act, null,0);
 	  				String thUrl=String.format("%sitems/%s/tb/%s", TeltavelConstants.baseUrl, orderid, imgda[2]);
 	  				idba.execute(new String[]{thUrl});
 	  				TeltavelConstants.downloadIsInProgress=false;
        	   }
    	  }
    	   
   	  // Example: the task started with raind 1 saves into pageid 0, then inserts the page for
   	  // resa[1] and starts raind 2 on it. From then on, the task with raind k fills the page for
   	  // resa[k-1]. The task whose raind equals resa.length starts nothing more unless it failed.
   	  if(raind < resa.length || hiba){
	  			int next=raind+1;
	  			if(!hiba) {
	  				String[] rowdatas=resa[raind].split("/");
	  				// The new record's id goes into this task's pageid field and on to the next
	  				// task, which saves its bytes there.
	  				pageid=yds.insertPage(bookid, rowdatas[2]);
	  			}
	  			else {
	  				next=raind;
	  			}
	  			   
	        	ImageDownloaderToByteArray imdbta= new ImageDownloaderToByteArray(yds,"update_book_page" ,bookid ,orderid ,pageid ,cv ,act,resa,next );
	        	// A retry reuses the same url, pageid and raind.
	        	String imgUrl=hiba ? url : String.format("%sitems/%s", TeltavelConstants.baseUrl, resa[raind]);
	        	imdbta.execute(new String[]{imgUrl});
   	  } 
   	  
       }
    }
}
