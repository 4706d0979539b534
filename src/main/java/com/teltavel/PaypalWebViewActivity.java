/*
 * Shows a web payment page in a WebView, loading the URL and title passed as the intent extras
 * "url" and "title". Every link is kept inside the same WebView, and a progress dialog appears
 * during loads. A page whose URL contains "ordersuccess" sets result code 1 and closes the screen.
 * Any load error shows a toast and closes it without a result set here.
 */
package com.teltavel;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

public class PaypalWebViewActivity extends Activity {
WebView viewer;
Activity cont;
Boolean load_ok=true;
boolean redirect = false;
/**
 * loadingFinished is cleared on each intercepted navigation; a second navigation arriving while it
 * is still false sets redirect and shows the dialog again.
 */
boolean loadingFinished = true;
ProgressDialog pgd;
TextView tvTitle;
@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_paypal_webview);
		final String url=getIntent().getStringExtra("url");
		final String title=getIntent().getStringExtra("title");
		tvTitle=(TextView)findViewById(R.id.tvPaypallTitle);
		tvTitle.setText(title);
		cont=this;
		viewer=(WebView)findViewById(R.id.paypallWebView);
		pgd=new ProgressDialog(this);
		pgd.setTitle(R.string.please_wait);
		pgd.show();
        viewer.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        viewer.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        viewer.getSettings().setJavaScriptEnabled(true);
        viewer.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String urlNewString) {
                if (!loadingFinished) {
                    redirect = true;
                    pgd.show();
                }
                loadingFinished = false;
                
                // Loading the URL here and returning true keeps every navigation inside this
                // WebView instead of handing it to another app.
                viewer.loadUrl(urlNewString);
                return true;
            }

            

			@Override
			public void onReceivedError(WebView view, int errorCode, String description,
					String failingUrl) {
				load_ok=false;
				Toast.makeText(cont, "Something went wrong...", Toast.LENGTH_LONG).show();
				super.onReceivedError(view, errorCode, description, failingUrl);
				pgd.dismiss();
				cont.finish();
			}



			@Override
            public void onLoadResource(WebView view, String url) {
				
				super.onLoadResource(view, url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {  
            	
            	// Success is recognised only by the URL substring; result 1 tells the calling
            	// activity the order went through.
            	if (url.contains("ordersuccess")){
	            	setResult(1);
	            	finish();
	            	pgd.dismiss();
                }
            	// hide() rather than dismiss() keeps the dialog reusable for later navigations.
            	pgd.hide();
            	super.onPageFinished(view, url);
            	
            }
        }); 
        viewer.loadUrl(url);
	}
	
	public void onClick(View v){
		switch (v.getId()){
			case R.id.btnPayPallBack:
				finish();	
			break;
		}
	}
}
