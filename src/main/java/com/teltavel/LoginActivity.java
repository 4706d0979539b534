/*
 * Logs a user in. The login button sends the entered email and password to the logon script by
 * HTTP GET. TryLogin treats a numeric reply as the user id: it sets the global logged-in flag,
 * saves the credentials and closes the screen; any other reply is shown as a toast. The register
 * and forgot-password buttons replace this screen with their own.
 */
package com.teltavel;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import com.teltavel.connects.HttpGetAsync;

public class LoginActivity extends Activity {
	
	public Activity cont;
	
	EditText etEmail;
	EditText etPassword;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_login);
		
		etEmail = (EditText)findViewById(R.id.etListItem);
		etPassword = (EditText)findViewById(R.id.etPassword);
		
		cont = this;
	}

	public void onClick(View v) {

		int id = v.getId();
		Intent in = new Intent();
		
		switch (id){
		
		case  R.id.btnLoginBack:
			// Result 0 tells the caller that no login happened.
			cont.setResult(0);
			finish();
			break;
			
		case R.id.btnLogin:
			login();
			break;
		
		case R.id.btnRegister:
			in.setClass(this, RegisterActivity.class);
			startActivity(in);
			// Finishing after the start means going back from registration does not return here.
			finish();
			break;
			
		case R.id.btnForgotPswd:
			in.setClass(this, ResetPasswordActivity.class);
			startActivity(in);
			finish();
			break;
		}
	}
	
	public void login(){

		String email = etEmail.getText().toString();
		String password = etPassword.getText().toString();
		
		TryLogin tl = new TryLogin(cont, email, password);
		// Both values are URL-encoded, so an & in the password becomes %26 instead of splitting
		// the query.
		String datas = String.format("mob_logon.php?logon_name=%s&logon_pass=%s", Uri.encode(email), 
                 Uri.encode(password));
		String urlQuery = TeltavelConstants.baseUrl + "sitecore/php_main/" + datas;
		
		tl.execute(urlQuery);
	}
	
	
	// --------------------------------- OTHER CLASSES --------------------//
	
	class TryLogin extends HttpGetAsync{

		/**
		 * Keeps the submitted values, so saveLogin stores exactly what was sent even if the fields
		 * are edited while the request runs.
		 */
		private String email;
		private String password;
		
		public TryLogin(Activity _context, String _email, String _password) {
			super(_context);
			
			email = _email;
			password = _password;
		}
		
		@Override
		protected void onPreExecute() {
			
			super.onPreExecute();
		}
		
		@Override
		protected void onPostExecute(String result) {
			
			try{
				// Success is recognised only by the reply parsing as an int: "17" logs in as user
				// 17, while text such as an error message throws NumberFormatException and is
				// shown as it stands.
				int id = Integer.parseInt(result);
				
				TeltavelConstants.loggedIn = true;
				TeltavelConfigs.saveLogin(cont, id, email, password);
				
				cont.finish();
				
			}catch(NumberFormatException ex){
				Toast.makeText(cont, result, Toast.LENGTH_LONG).show();
			}
			
			super.onPostExecute(result);
		}
	}

}
