/*
 * Lets the user type a query, sends it to the server as an HTTP GET through a HttpGetAsync
 * subclass, and fills llMainContent with one clickable row per result. Pressing the keyboard
 * action on the text field goes through onClick as if the send button were tapped. loadOnProgress
 * is set by StartSearch before the request and cleared after the rows are built, and onClick
 * ignores every click while it is set. The reply is a semicolon-separated list read in groups of 8
 * fields per item, and tapping a row opens FirstPageActivity with that item's id.
 */
package com.teltavel;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.teltavel.connects.HttpGetAsync;
import com.teltavel.connects.ImageDownloaderToView;
import com.teltavel.types.PreItem;

public class SearchActivity extends Activity {

	Activity cont;

	/**
	 * Set in StartSearch.onPreExecute and cleared in onPostExecute; while true, onClick ignores
	 * both back and send.
	 */
	public boolean loadOnProgress = false;
	ImageView btnSearch;
	EditText etSearch;
	LinearLayout llMainContent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_search);
		etSearch = (EditText) findViewById(R.id.etSearch);
		btnSearch = (ImageView) findViewById(R.id.btnSearchSend);
		llMainContent = (LinearLayout) findViewById(R.id.searchScreenElements);
		cont=this;
		etSearch.setOnEditorActionListener(soeListener);
	}
	/**
	 * Any editor action, whatever its actionId, starts a search by passing the send button's view
	 * to onClick so its id picks the send branch; returning true consumes the event.
	 */
	TextView.OnEditorActionListener soeListener = new TextView.OnEditorActionListener() {
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			onClick(btnSearch);
			return true;
		}
	};
	/**
	 * Views with ids other than the two handled here fall through and do nothing.
	 */
	public void onClick(View v) {
		int id=v.getId();
		if (!loadOnProgress) {
			switch (id) {
			case R.id.btnSearchBack:
				finish();
				break;
			case R.id.btnSearchSend:
				showSearchItems(etSearch.getText().toString());
				break;
			}
		}
	}
	private void showSearchItems(String param) {
		// Only the exact empty string is rejected, so a query of spaces is still sent; the
		// keyboard is hidden before the request starts.
		if(param.compareTo("")!=0){
			InputMethodManager imm = (InputMethodManager)getSystemService(Service.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(etSearch.getWindowToken(), 0);
			StartSearch ss = new StartSearch(cont,param);
			// Uri.encode escapes the query so spaces or '&' cannot break the parameter, e.g. "a b"
			// is sent as "a%20b".
			ss.execute(TeltavelConstants.baseUrl+"sitecore/php_main/mob_comics_search.php?param1="+Uri.encode(param));
		}else{
			Toast.makeText(cont, getResources().getString(R.string.minimum_1_char_to_search), Toast.LENGTH_LONG).show();						
		}
	}
	class StartSearch extends HttpGetAsync {
		String param;
		public StartSearch(Activity _context, String _param) {
			super(_context);
			param=_param;
		}
		
		@Override
		protected void onPreExecute() {
			loadOnProgress=true;
			// Old rows are removed before the new request so stale results never mix with new
			// ones.
			llMainContent.removeAllViews();
			super.onPreExecute();
		}
		
		@Override
		protected void onPostExecute(String result) {
			// The two HTML entities are removed, not decoded, so apostrophes and double quotes
			// vanish from every field.
			String ms=result.replace("&#039;", "");
			ms=ms.replace("&quot;", "");
			// A limit of -1 keeps trailing empty fields, so an item whose last field is empty
			// still has all 8 positions.
			String[] al=ms.split(";", -1);
			super.onPostExecute(ms);
			int length=al.length;
			// An empty reply splits into one empty element (length 1), so it takes the "not found"
			// branch.
			if(length>=2){
				loadOnProgress=false;
				int i=0;
				// each item takes 8 fields of the response
				PreItem fi;
				View rowItem;
				ImageView icon;
				TextView tvAgeRating;
				TextView tvTitle;
				TextView tvDescription;
				TextView tvCost;
				ImageDownloaderToView idtv;
				// Only full groups of 8 are read and a shorter remainder is dropped: with 17
				// fields, items start at i=0 and i=8, then 23<17 fails and the last field is
				// ignored.
				while (i+7<length){
					fi = new PreItem();
					fi.id=al[i];
					i++;
					fi.thumb=al[i]; 
					i++;
					fi.cost1=al[i]; 
					i++;
					fi.cost2=al[i]; 
					i++;
					fi.book=al[i]; 
					i++;
					fi.description=al[i];
					i++;
					fi.costType=al[i];
					i++;
					fi.age=al[i];
					i++;
					rowItem = getLayoutInflater().inflate(R.layout.free_item_pre, null);
					icon = (ImageView) rowItem.findViewById(R.id.ivThumb);//photo
					tvAgeRating = (TextView) rowItem.findViewById(R.id.tvAgeRating);
					tvTitle = (TextView) rowItem.findViewById(R.id.tvTitle);//comic title
					tvCost = (TextView) rowItem.findViewById(R.id.tvCost);//price
					// This is a plain string compare, so only exactly "0.00" shows the free label;
					// "0" would be shown as is.
					if(fi.cost1.compareTo("0.00")==0){
						tvCost.setText(cont.getResources().getString(R.string.free));
					} else {
						tvCost.setText(fi.cost1);
					} 
					tvDescription = (TextView) rowItem.findViewById(R.id.tvDescription);//description
					icon.setImageResource(R.drawable.item_image_bg);
					icon.setScaleType(ScaleType.FIT_CENTER);
					// The placeholder drawable stays until the download started here fills the
					// icon, from a path built from the item id and thumbnail name.
					idtv = new ImageDownloaderToView(icon);
					String s=String.format(TeltavelConstants.baseUrl + "items/%s/tb/%s", fi.id,fi.thumb);
					idtv.execute(s);
					tvTitle.setText(fi.book);		
					tvAgeRating.setText("AGE: "+fi.age);
					tvDescription.setText(fi.description);
			    	// The id is stored as the tag so the click listener reads it back from
			    	// whichever row was tapped.
			    	rowItem.setTag(fi.id);
					rowItem.setClickable(true);
					rowItem.setOnClickListener(new View.OnClickListener() {	
						public void onClick(View v) {
							String itemid=(String)v.getTag();
							Intent in = new Intent();
							in.setClass(cont, FirstPageActivity.class);
							in.putExtra("itemid", itemid);						
							// Opened with request code 2.
							cont.startActivityForResult(in, 2);
						}
					});
					llMainContent.addView(rowItem);
				}
				loadOnProgress=false;
			}else{
				// The "not found" message is shown as a button in the category_list_item layout,
				// quoting the search text.
				View contentView=getLayoutInflater().inflate(R.layout.category_list_item, null);
				Button btn=(Button)contentView.findViewById(R.id.etListItem);
				String msg="Not found like \""+param+"\"";
				btn.setText(msg);
				llMainContent.addView(contentView);
				loadOnProgress=false;
			}
		}
	}
}
