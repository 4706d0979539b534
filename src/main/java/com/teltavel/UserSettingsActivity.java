/*
 * Loads the user's billing name, address and newsletter choice when created, and lets the user
 * save them or change the password. Each action sends an HTTP GET built from baseUrl plus the
 * email and password stored by TeltavelConfigs, run by an HttpGetAsync subclass. Their
 * onPostExecute methods read plain-text replies: a semicolon list for settings, and an integer
 * where 1 means success for the two saves. GetUserSettings and SaveUserSettings set loadOnProgress
 * while they run; onClick does not check it.
 */
package com.teltavel;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.teltavel.connects.HttpGetAsync;

public class UserSettingsActivity extends Activity {
	Activity cont;
	EditText etBillName;
	EditText etBillAddress;
	CheckBox cbSubscribe;
	EditText etOldPassword;
	EditText etNewPassword;
	EditText etNewPasswordAgain;
	public boolean loadOnProgress = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_user_settings);
		cont=this;
		etBillName=(EditText)findViewById(R.id.etUsBillingName);
		etBillAddress=(EditText)findViewById(R.id.etUsBillingAddress);
		cbSubscribe=(CheckBox)findViewById(R.id.cbUsSubscribe);
		etOldPassword=(EditText)findViewById(R.id.etUsOldPassword);
		etNewPassword=(EditText)findViewById(R.id.etUsNewPassword);
		etNewPasswordAgain=(EditText)findViewById(R.id.etUsNewPasswordConfirmation);
		loadSettings();
	}
	public void onClick(View v) {
		int n = v.getId();
		switch (n) {
			case R.id.btnUserSettingsBack:
				finish();
				break;
			case R.id.btnUsChangePassword:	
				changePassword();
				break;
			case R.id.btnUsSave:
				saveSettings();
				break;
		}
	}
	/**
	 * Every check runs and its message is appended, so several errors are shown in one toast;
	 * focus goes to the first failing field in check order, e.g. a wrong old password plus a
	 * mismatch shows both messages and focuses the old password field.
	 */
	void changePassword(){
		String oldPswd=TeltavelConfigs.getUserPassword(cont);
		String oldPassword=etOldPassword.getText().toString().trim();
		String newPassword=etNewPassword.getText().toString().trim();
		String newPasswordAgain=etNewPasswordAgain.getText().toString().trim();
		String msg="";
		View firstFocus=null;
		// The typed old password is compared with the locally stored copy before anything is sent
		// to the server.
		if(oldPswd.compareTo(oldPassword)!=0){
			msg+="The old password is wrong!\n";
			etOldPassword.setText("");
			firstFocus=etOldPassword;
		}
		if(newPassword.compareTo(newPasswordAgain)!=0){
			msg+="The pasword and confirmation is different!\n";
			etNewPassword.setText("");
			etNewPasswordAgain.setText("");
			if(firstFocus==null){
				firstFocus=etNewPassword;
			}
		}
		// If both new fields are empty they match, so only this message appears for that case.
		if(newPassword.compareTo("")==0){
			msg+="The new password cannot be empty!";
			etNewPassword.setText("");
			etNewPasswordAgain.setText("");
			if(firstFocus==null){
				firstFocus=etNewPassword;
			}
		}
		if(msg.compareTo("")!=0){
			Toast.makeText(cont, msg, Toast.LENGTH_LONG).show();
			if(firstFocus!=null){
				firstFocus.requestFocus();
			}
		} else {
			SaveUserPassword sup=new SaveUserPassword(cont);
			// Trimmed old and new passwords and the confirmation are each URL-encoded into the
			// query.
			String params=String.format("%ssitecore/php_main/mob_change_pass.php?logon_name=%s&old_pass=%s&new_pass=%s&confirm_pass=%s",
			TeltavelConstants.baseUrl,	Uri.encode(TeltavelConfigs.getUserEmail(cont)),Uri.encode(oldPassword),	Uri.encode(newPassword),
			Uri.encode(newPasswordAgain));
			sup.execute(params);
		}
	}
	void saveSettings(){
		String billingName=etBillName.getText().toString();
		String billingAddress=etBillAddress.getText().toString();
		int subscr=0;
		String email=TeltavelConfigs.getUserEmail(cont);
		String password=TeltavelConfigs.getUserPassword(cont);
		// The newsletter flag is sent as 1 when checked and 0 otherwise.
		if(cbSubscribe.isChecked()){
			subscr=1;
		}
		SaveUserSettings su = new SaveUserSettings(cont);
		String params = String.format("%ssitecore/php_main/mob_save_settings.php?logon_name=%s&logon_pass=%s&billing_name=%s&billing_address=%s&newsletter=%s",
				TeltavelConstants.baseUrl,	Uri.encode(email),Uri.encode(password),	Uri.encode(billingName),Uri.encode(billingAddress),
				Uri.encode(String.valueOf(subscr)));
		su.execute(params);
	}
	void loadSettings(){
		GetUserSettings gu = new GetUserSettings(cont);
		String email=TeltavelConfigs.getUserEmail(cont);
		String password=TeltavelConfigs.getUserPassword(cont);
		String params = String.format("%ssitecore/php_main/mob_get_settings.php?logon_name=%s&logon_pass=%s",
				TeltavelConstants.baseUrl,	Uri.encode(email),Uri.encode(password));
		gu.execute(params);
	}
	class GetUserSettings extends HttpGetAsync {
		public GetUserSettings(Activity _context) {
			super(_context);
		}
		@Override
		protected void onPreExecute() {
			loadOnProgress=true;
			super.onPreExecute();
		}
		@Override
		protected void onPostExecute(String result) {
			// split without a limit drops trailing empty strings: "Name;Addr;" gives two elements,
			// so the newsletter defaults to 0; a reply with fewer than two elements leaves the
			// form untouched.
			String datas[]=result.split(";");
			if(datas.length>1){
				String billingName=datas[0];
				String billingAddress=datas[1];
				// split drops a trailing empty newsletter field
				int subscr=datas.length>2 ? Integer.parseInt(datas[2]) : 0;
				etBillName.setText(billingName);
				etBillAddress.setText(billingAddress);
				if(subscr==1){
					cbSubscribe.setChecked(true);
				} else {
					cbSubscribe.setChecked(false);
				}
			}
			super.onPostExecute(result);
			loadOnProgress=false;
		}
	}
	class SaveUserPassword extends HttpGetAsync {
		public SaveUserPassword(Activity _context) {
			super(_context);
		}
		@Override
		protected void onPostExecute(String result) {
			// Only a reply that parses to exactly 1 counts as success; unparsable text is caught
			// and leaves iop at 0, which shows the error toast.
			int iop=0;
			try {
				iop=Integer.parseInt(result);				
			} catch (Exception e) {
	
			}
			if(iop==1){
				Toast.makeText(cont, "The password changed succesfull!", Toast.LENGTH_LONG).show();
				// The new password is stored locally so later load and save requests send the
				// credentials the server now expects.
				TeltavelConfigs.savePassword(cont, etNewPassword.getText().toString().trim());
				etNewPassword.setText("");
				etNewPasswordAgain.setText("");
				etOldPassword.setText("");
			} else {
				Toast.makeText(cont, "Change error!", Toast.LENGTH_LONG).show();
			}
			super.onPostExecute(result);
		}
	}
	class SaveUserSettings extends HttpGetAsync {
		public SaveUserSettings(Activity _context) {
			super(_context);
		}
		@Override
		protected void onPreExecute() {
			loadOnProgress=true;
			super.onPreExecute();
		}
		@Override
		protected void onPostExecute(String result) {
			// Same rule as the password reply: anything but a parsed 1 is reported as failure.
			int iop=0;
			try {
			iop=Integer.parseInt(result);				
			} catch (Exception e) {

			}
			if(iop==1){
				Toast.makeText(cont, "Save is successfull", Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(cont, "Something went wrong", Toast.LENGTH_LONG).show();
			}
			super.onPostExecute(result);
			loadOnProgress=false;
		}
	}
}
