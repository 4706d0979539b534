/*
 * Password reset form. onCreate fetches a security code and its image the same way as registration
 * and stores the code in secCode. The reset button sends the request only when the typed code
 * matches secCode locally. ResetPWSD turns the server reply "0", "1" or "2" into a message, and
 * closes the activity on "0".
 */
package com.teltavel;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.teltavel.connects.HttpGetAsync;
import com.teltavel.connects.ImageDownloaderToView;

public class ResetPasswordActivity extends Activity {
	

	EditText etEmail;
	EditText etSecCode;
	
	ImageView ivSecCode;
	
	boolean loadOnProgress = false;
	
	/**
	 * Stays null until GetSecCode succeeds, and equals(null) is false, so no reset request can be
	 * sent before then.
	 */
	String secCode;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_reset_password);
		
		etEmail = (EditText)findViewById(R.id.etRPEmail);
		etSecCode = (EditText)findViewById(R.id.etRPSecurityCode);
		
		ivSecCode = (ImageView)findViewById(R.id.ivRPSecurityImage);
		
		
		GetSecCode gsc = new GetSecCode(this);   
		 String s = String.format("%ssitecore/php_main/mob_gen_seccode.php",TeltavelConstants.baseUrl);
		 gsc.execute(new String[] { s } );
	}
	
	class GetSecCode extends HttpGetAsync {

		public GetSecCode(Activity _context) {
			super(_context);
		}

		protected void onPreExecute() {
			super.onPreExecute();
			loadOnProgress = true;
		}

		/**
		 * On a "fail" reply a fallback icon is shown and secCode stays unset. Otherwise the reply
		 * is the code, used to fetch its image.
		 */
		protected void onPostExecute(String result) {
		 if (result == "fail") {
			 ivSecCode.setImageResource(R.drawable.play_icon_right);
			 loadOnProgress = false;
			 super.onPostExecute(result);
			 return;
		 }
		 secCode = result;
		 ImageDownloaderToView idtv = new ImageDownloaderToView(ivSecCode);
		 String s = String.format("%ssitecore/php_main/mob_image.php?param1=%s",TeltavelConstants.baseUrl, secCode);
		 idtv.execute(new String[] { s } );
		 loadOnProgress = false;
		 super.onPostExecute(result);
		}

	}
	
	class ResetPWSD extends HttpGetAsync {

		public ResetPWSD(Activity _context) {
			super(_context);
		}
		
		/**
		 * Replies other than "0", "1" and "2" show no message.
		 */
		protected void onPostExecute(String result) {
			if (result.compareTo("0")==0) {
				Toast.makeText(context, "Successfull!\nThe reset password is sent youremail adress!", Toast.LENGTH_LONG).show();
				context.finish();
			}
			if (result.compareTo("1")==0) {
				Toast.makeText(context, "The security codes are different!", Toast.LENGTH_SHORT).show();
			}
			if (result.compareTo("2")==0) {
				Toast.makeText(context, "This email is not in our system!", Toast.LENGTH_SHORT).show();
			}
			super.onPostExecute(result);
		}
	}
	
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.btnRPBack:
			finish();
			break;
		case R.id.btnRPResetPassword:
			// In the URL the e-mail is passed through Uri.encode; both codes are inserted as they
			// are.
			if (etSecCode.getText().toString().trim().equals(secCode)) {
				ResetPWSD rp = new ResetPWSD(this);
				String s = String.format("%ssitecore/php_main/mob_reset_password.php?regemail=%s&security_code=%s&security_code2=%s",TeltavelConstants.baseUrl, 
						Uri.encode(etEmail.getText().toString().trim()),
						etSecCode.getText().toString().trim(),
						secCode);
				rp.execute(new String[] { s });
			} else {
				// On a mismatch the code field is cleared and refocused, and no request is sent.
				etSecCode.setText("");
				Toast.makeText(this, "The security codes are not equal", Toast.LENGTH_LONG).show();
				etSecCode.requestFocus();
			}
			break;
		}
	}

}
