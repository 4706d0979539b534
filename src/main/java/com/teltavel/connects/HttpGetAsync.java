/*
 * Fetches one URL as text on a background thread while a progress dialog titled from a string
 * resource is shown. onPreExecute creates and shows the dialog, doInBackground runs the GET, and
 * onPostExecute dismisses the dialog. A subclass that skips creating the dialog must therefore
 * also skip the parent's onPostExecute. The result is the body on a final status of 200, an empty
 * string on any other status, or text starting "Error: " when a call throws.
 */
package com.teltavel.connects;

import android.app.Activity;
import android.app.ProgressDialog;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;

import com.teltavel.R;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

public class HttpGetAsync extends AsyncTask<String, Integer, String> {
	protected Activity context=null;  
	public ProgressDialog pgd; 
	public HttpGetAsync(Activity _context) {
		context=_context;
	}

	
	@Override
	protected void onPreExecute() {
		pgd = new ProgressDialog(context);    
		pgd.setTitle(context.getResources().getString(R.string.please_wait));
		pgd.show();	
		super.onPreExecute();
	}


	@Override
	protected void onCancelled() {
		super.onCancelled();
	}

	@Override
	protected String doInBackground(String... urls) {
		String ret="";
	    // Each run creates a new client, and the finally block closes it whether the request
	    // succeeds or not.
	    AndroidHttpClient httpClient =  AndroidHttpClient.newInstance("Android");
	    String url = urls[0];
	    HttpGet httpGet = new HttpGet(url);
	    try {
	    	 HttpResponse res = httpClient.execute(httpGet);
	    	 /* Follow a single "moved permanently" redirect */	    	 
	    	 if (res.getStatusLine().getStatusCode() == 301) {
	    		 // If a 301 has no Location header, this line throws, and the catch turns that
	    		 // into an "Error: " result.
	    		 String redirectURL = res.getFirstHeader("Location").getValue();
		    	 httpGet = new HttpGet(redirectURL);
		    	 res = httpClient.execute(httpGet);
	    	 }
	    	 
		     if(res.getStatusLine().getStatusCode() == 200) {				     
		    	 HttpEntity entity = res.getEntity();
		    	 if (entity != null)		          		
		    		 ret = EntityUtils.toString(entity, "UTF-8");
		     }
	    } catch (Exception e)  {
	    	ret = "Error: "+e.getMessage();
	    } finally {
	        if (httpClient != null) {
	            httpClient.close();
	        }
	    }
		return ret;
	}


	@Override
	protected void onProgressUpdate(Integer... values) {
	}


	@Override
	protected void onPostExecute(String result) {
		/* Download finished, dismiss the progress dialog */
		pgd.dismiss();	
		super.onPostExecute(result);
	}

	
	
}
