/*
 * Registration form. onCreate fetches a security code from the server with GetSecCode, keeps it in
 * seccode, and downloads its image into ivSeccode. The send button calls checkRegistration, which
 * validates every field locally, including the typed code against seccode. If any check fails, it
 * shows all failure messages in one Toast and focuses the first bad field. Otherwise it sends a
 * URL-encoded GET through DoRegister, whose reply code decides the message and whether the
 * activity closes. loadOnProgress is true while either request runs.
 */
package com.teltavel;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.teltavel.connects.HttpGetAsync;
import com.teltavel.connects.ImageDownloaderToView;

public class RegisterActivity extends Activity {
	
	/**
	 * Shows the security code image once the code has been fetched.
	 */
	ImageView ivSeccode;
	
	EditText etEmail;
	EditText etPassword;
	EditText etPasswordAgain;
	EditText etBillingName;
	EditText etBillingAddress;
	EditText etSecurityCode;
	
	CheckBox cbSubscribe;
	
	Activity cont;
	
	/**
	 * Set true in each request's onPreExecute and false when its result is handled.
	 */
	public boolean loadOnProgress = false;
	

	    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_register);
		      
		ivSeccode = (ImageView)findViewById(R.id.ivRegSecurityCode);
		etEmail = (EditText) findViewById(R.id.etRegEmailAddress);
		etPassword = (EditText) findViewById(R.id.etRegPassword);
		etPasswordAgain = (EditText) findViewById(R.id.etRegPasswordAgain);
		etBillingName = (EditText) findViewById(R.id.etRegBillingName);
		etBillingAddress = (EditText) findViewById(R.id.etRegBillingAddress);
		etSecurityCode = (EditText) findViewById(R.id.etRegSecurityCode);
		
		cbSubscribe = (CheckBox) findViewById(R.id.cbRegSubscribe);
		
		cont = this;
		
		loadSecCode();
	}  
	
	
	/**
	 * The view id picks the action: go back, open the privacy policy in WebViewActivity, or
	 * validate and send.
	 */
	public void onClick(View v) {
		int id = v.getId();
		Intent in = new Intent();
		switch (id) {
		case R.id.btnRegisterBack:
			finish();
			break;

		case R.id.tvToPrivacyPolicy:
			//openWebView
			in.putExtra("title", "Privacy Policy");
			in.putExtra("url", TeltavelConstants.baseUrl + TeltavelConstants.privacyPolicyURL);
			in.setClass(this, WebViewActivity.class);
			startActivityForResult(in, 0);
			break;
		case R.id.btnRegisterSend:
			checkRegistration();
			break;
		}
	}
	
	/**
	 * Set by GetSecCode from the server reply; checkRegistration compares the typed code with it
	 * and sends it as security_code.
	 */
	String seccode = "";
	
	class GetSecCode extends HttpGetAsync {

		public GetSecCode(Activity _context) {
			super(_context);
		}

		protected void onPreExecute() {
			super.onPreExecute();
			loadOnProgress = true;
		}

		/**
		 * On a "fail" reply a fallback icon is shown and seccode is left unchanged. Otherwise the
		 * reply is the code, passed as param1 to fetch its image.
		 */
		protected void onPostExecute(String result) {
		 if (result == "fail") {
			 ivSeccode.setImageResource(R.drawable.play_icon_right);
			 loadOnProgress = false;
			 super.onPostExecute(result);
			 return;
		 }
		 seccode = result;
		 ImageDownloaderToView idtv = new ImageDownloaderToView(ivSeccode);
		 String s = String.format("%ssitecore/php_main/mob_image.php?param1=%s",TeltavelConstants.baseUrl, seccode);
		 idtv.execute(new String[] { s } );
		 loadOnProgress = false;
		 super.onPostExecute(result);
		}

	}
	
	
	void loadSecCode() {
		 GetSecCode gsc = new GetSecCode(cont);   
		 String s = String.format("%ssitecore/php_main/mob_gen_seccode.php",TeltavelConstants.baseUrl);
		 gsc.execute(new String[] { s } );
	}

	
	void checkRegistration() {
		String email = etEmail.getText().toString().trim();
		String password = etPassword.getText().toString().trim();
		String passwordAgain = etPasswordAgain.getText().toString().trim();
		String billingName = etBillingName.getText().toString().trim();
		String billingAddress = etBillingAddress.getText().toString().trim();
		String securityCode = etSecurityCode.getText().toString().trim();
		Boolean subscribe = cbSubscribe.isChecked();
		
		String message = "";
		
		View firstFocus = null;
		
		// The checks run in order and each one adds its message; firstFocus is set only by the
		// first check that fails. Example: an invalid e-mail and an empty billing name give both
		// messages, and focus goes to the e-mail field.
		if (TeltavelHelpers.isValidEmail(email) == false) {
			message += "The e-mail adress is invalid!\n";
			firstFocus = etEmail;
		}
		
		if (password.compareTo("") == 0) {
			message += "The password field cannot be empty!\n";
			if (firstFocus == null) firstFocus = etPassword;
			// Both password fields are cleared whenever either password check fails.
			etPassword.setText("");
			etPasswordAgain.setText("");
		}
		
		if (password.compareTo(passwordAgain) != 0) {
			message += "The password fields are different!\n";
			if (firstFocus == null) firstFocus = etPassword;
			etPasswordAgain.setText("");
			etPassword.setText("");
		}
		
		if (billingName.compareTo("") == 0) {
			message += "The billing name field cannot be empty!\n";
			if (firstFocus == null) firstFocus = etBillingName;
		}
		
		if (billingAddress.compareTo("") == 0) {
			message += "The billing address field cannot be empty!\n";
			if (firstFocus == null) firstFocus = etBillingAddress;
		}
		
		// Compares the code as typed (after trim) with the one fetched from the server.
		if (securityCode.compareTo(seccode) != 0) {
			message += "The security code is different!";
			if (firstFocus == null) firstFocus = etSecurityCode;
			etSecurityCode.setText("");
		}
		
		if (message.compareTo("") != 0) {
			Toast.makeText(cont, message, Toast.LENGTH_LONG).show();
			if (firstFocus != null)
			firstFocus.requestFocus();
			
		} else {
			
			int subscr = 0;
			if (subscribe)
				subscr = 1;
			
			// Each text value is passed through Uri.encode, so characters such as & or = cannot
			// break the query. The fetched code goes in security_code, the typed one in
			// security_code2, and subscription as 1 or 0.
			String params = String.format("regemail=%s&regpass=%s&billing_name=%s&billing_address=%s&security_code=%s&security_code2=%s&regnewletter=%d",
					Uri.encode(email), Uri.encode(password), Uri.encode(billingName), Uri.encode(billingAddress), Uri.encode(seccode), Uri.encode(securityCode), subscr);
			
			
			DoRegister dr = new DoRegister(cont);
			String s = String.format("%ssitecore/php_main/mob_register.php?%s",TeltavelConstants.baseUrl, params);
			
			dr.execute(new String[] {s});
			
		}
		
	}
	
	class DoRegister extends HttpGetAsync {

		public DoRegister(Activity _context) {
			super(_context);
		}

		protected void onPreExecute() {
			super.onPreExecute();
			loadOnProgress = true;
		}

		protected void onPostExecute(String result) {
			// Starts at 5 so that a reply that cannot be parsed counts as an error. 0 means
			// success and closes the activity, 2 means the e-mail is already used, and any other
			// value shows a general error.
			int iresult = 5;
			try {
				iresult = Integer.parseInt(result);
			} catch (Exception e) {
			}
			if (iresult == 2)
				Toast.makeText(cont, "This e-mail is used!", Toast.LENGTH_LONG).show();
			else if (iresult != 0) {
				Toast.makeText(cont, "Registration error!", Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(cont, "Registration successfull!\nActivation e-mail is sent for you!", Toast.LENGTH_LONG).show();
				cont.finish();	
			}
			
			// The raw reply is shown as a second Toast whatever the outcome.
			Toast.makeText(cont, result, Toast.LENGTH_LONG).show();
			loadOnProgress = false;
			super.onPostExecute(result);
		}

	}

}
