/*
 * Shows the page named by the "url" extra in a WebView, with the "title" extra in the header. A
 * progress dialog is shown until the page finishes loading. On a load error it shows a toast,
 * dismisses the dialog and closes the activity.
 */
package com.teltavel;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

public class WebViewActivity extends Activity {
	WebView viewer;
	Boolean load_ok = true;
	ProgressDialog pgd;
	TextView title;
	Activity cont;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_webview);
		String url = getIntent().getStringExtra("url");
		String title = getIntent().getStringExtra("title");
		TextView tv=(TextView)findViewById(R.id.tvSearchTitle);
		tv.setText(title);
		cont = this;
		viewer = (WebView) findViewById(R.id.infoWebView);
		pgd = new ProgressDialog(this);
		pgd.setTitle(R.string.please_wait);
		// The dialog is shown before loadUrl, and is dismissed by whichever callback runs: page
		// finished or error.
		pgd.show();
		viewer.setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				load_ok = false;
				Toast.makeText(cont, "Something went wrong...",
						Toast.LENGTH_LONG).show();
				super.onReceivedError(view, errorCode, description, failingUrl);
				// The dialog is dismissed before finish so it does not outlive the activity's
				// window.
				pgd.dismiss();
				cont.finish();
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				pgd.dismiss();
				super.onPageFinished(view, url);
			}
		});
		viewer.loadUrl(url);
	}
	public void onClick(View v) {
		int id = v.getId();
		// The back button in this layout uses the btnSearchBack id.
		if (id == R.id.btnSearchBack) {
			finish();
		}
	}
}
