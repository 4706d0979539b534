/*
 * Shows a details page for one item. onCreate reads the FirstPageItem passed in the intent extra
 * "FirstPageItem", then showLines puts the item's label in the title and appends one label/value
 * row per field to the content layout.
 */
package com.teltavel;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teltavel.types.FirstPageItem;

public class AboutPageActivity extends Activity {

	FirstPageItem lfpi;
	
	TextView tvTitle;
	LinearLayout llContent;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
				
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_book_second_page);
		
		tvTitle = (TextView)findViewById(R.id.tvAboutPageMainTitle);
		llContent = (LinearLayout)findViewById(R.id.llAboutContent);
		
		// The caller must supply the item under this exact key, and showLines reads its fields
		// right away, so this assignment must come before that call.
		lfpi = (FirstPageItem) getIntent().getSerializableExtra("FirstPageItem");
		
		showLines();
	}

	void showLines(){
		
		///*** Page Title ***///
		tvTitle.setText("About - "+lfpi.label);
		
		/// show lines ///
		addLine("Translator:", lfpi.translator);
		addLine("Publisher:", lfpi.publisher);
		addLine("Rublisher:", lfpi.releaseDate);
		addLine("Artists:", lfpi.artists);
		addLine("Colors:", lfpi.colors);
		addLine("Writers:", lfpi.writers);
		addLine("Languages:", lfpi.languages);
		addLine("Other languages:", lfpi.other_languages);
		addLine("Page count:", lfpi.page_count);
		addLine("Age rating:", lfpi.age_rating);
		addLine("Added:", lfpi.added);
		
	}
	
	/**
	 * Each call inflates a fresh two-column row and appends it, so rows appear in call order; a
	 * null value gives an empty right column rather than the text "null".
	 */
	void addLine(String left, String right){
		
		View v = getLayoutInflater().inflate(R.layout.item_left_right, null);
		
		TextView tvLeft = (TextView)v.findViewById(R.id.tvLeftText);
		tvLeft.setText(left);
		TextView tvRight = (TextView)v.findViewById(R.id.tvRightText);
		if(right != null)
			tvRight.setText(right);
		else
			tvRight.setText("");
			
		llContent.addView(v);
	}
	
	/**
	 * Only the back button is handled; a click from any other view id falls through and does
	 * nothing.
	 */
	public void onClick(View v) {
		
		int id = v.getId();
		switch (id){
		
		case R.id.btnAboutPageBack:
			finish();
			break;
				default:
			break;
		}		
	}
}
