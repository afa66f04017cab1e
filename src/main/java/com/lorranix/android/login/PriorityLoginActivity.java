/*
 * Dialog-style login for professional users. onCreate masks the password, shows any message passed
 * in the intent, sizes the window to the device width and wires the cancel and login buttons. A
 * find-agent link is shown only when the stored login response's app config has AGENT_OFFICE_LINK.
 * submitLogin checks that both fields have at least three characters, hashes the password with a
 * salt from ProjectUtil.getSalt, and sends the user name, salt and hash through a SearchRunnable.
 * On success it stores session and agent-id state and records analytics; after a confirmation
 * dialog it returns RESULT_OK and refreshes the home screen. The agent link fetches the office
 * agent search screen and opens OfficeAgentSearch.
 */
package com.lorranix.android.login;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.lorranix.android.AppActivity;
import com.lorranix.android.data.DataProvider;
import com.lorranix.android.data.SearchProvider;
import com.lorranix.android.lib.R;
import com.lorranix.android.search.SearchRunnable;
import com.lorranix.android.util.DataDictionary;
import com.lorranix.android.util.FlurryLogger;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.xml.AppConfig;
import com.lorranix.android.xml.Response;

import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

public class PriorityLoginActivity extends AppActivity {
	
	private static final String TAG = "PriorityLoginActivity";
	SearchProvider server = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.priority_login_input);
		this.server = SearchProvider.getInstance();
		EditText pass = (EditText)findViewById(R.id.password);
		pass.setTypeface(Typeface.DEFAULT);
        pass.setTransformationMethod(new PasswordTransformationMethod());
		String msg = getIntent().getStringExtra("message");
		TextView status = (TextView)findViewById(R.id.status);
		// A missing or empty message hides the status line instead of leaving a blank row.
		if(msg!=null && msg.length()>0) {
			status.setText(msg);
			status.setVisibility(View.VISIBLE);
		} else {
			status.setText("");
			status.setVisibility(View.GONE);
		}
		///set width
		getWindow().getAttributes().width = ProjectUtil.DEVICE_WIDTH;
		//attach listeners
		findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				Intent returnIntent = new Intent();
				// Cancel reports RESULT_CANCELED, so the caller can tell it apart from a
				// successful login.
				PriorityLoginActivity.this.setResult(RESULT_CANCELED, returnIntent);
				finish();	
			}
		});
		
		findViewById(R.id.login).setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// Clears any earlier status before a new attempt, so stale errors do not stay
				// visible.
				TextView status = (TextView)findViewById(R.id.status);
				status.setText("");
				status.setVisibility(View.GONE);
				submitLogin();
			}
		});
		updateFindAgent();
	}
	
	/**
	 * Reads AGENT_OFFICE_LINK from the app config of the stored login response. A null response,
	 * config or value hides the whole find-agent layout.
	 */
	private void updateFindAgent()
	{
		AppConfig app = null;
		Response r = server.getLoginServerResp();
		if(r!=null) {
			app = r.getAppConfig();
		}
		String line = null;
		if(app!=null) {
			line =  app.getValue("AGENT_OFFICE_LINK");
		}
		if(line != null) {
			findViewById(R.id.findAgentLayout).setVisibility(View.VISIBLE);
			TextView agentLink = (TextView)findViewById(R.id.agentLink);
			agentLink.setText(line);
			agentLink.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					invokeOfficeAgentSearch();					
				}
			});
		} else {
			findViewById(R.id.findAgentLayout).setVisibility(View.GONE);
		}
	}
	
	/**
	 * The screen Response is handed to the next screen through DataDictionary under
	 * officeagentScreenXML, with that key passed as chacheParam. On a server error
	 * OfficeAgentSearch still opens but without parameters; only a null response shows the server
	 * issue alert.
	 */
	private void invokeOfficeAgentSearch() {
		final Map<String, Object> params = new HashMap<String, Object>();
		new SearchRunnable(PriorityLoginActivity.this, 1, getString(R.string.retreving_search_settings),false) {
			Response r=null;
			@Override
			protected void doneLoading() {
				if(r!=null) {
					if(r.getError() == null) {
						DataDictionary.getInstance().putData("officeagentScreenXML", r);
						params.put("chacheParam", "officeagentScreenXML");
						ProjectUtil.sendIntentWithFilters(PriorityLoginActivity.this, "OfficeAgentSearch", params, false);	
					} else {
						ProjectUtil.sendIntentWithFilters(PriorityLoginActivity.this, "OfficeAgentSearch", params, false);	
					}
				} else {
					ProjectUtil.doAlertDialog(getString(R.string.server_issue), PriorityLoginActivity.this, false);
				}					
			}

			@Override
			protected void doSearch() {
				String guid = ProjectUtil.getGuid(PriorityLoginActivity.this);
				int signAppId = ProjectUtil.getSignatureAppId(PriorityLoginActivity.this);
				r = server.reterivingOfficeAgentSearchScreen(guid, signAppId);
			}
		}.go();
	}
	
	private void submitLogin() {
		EditText userNameField = (EditText)findViewById(R.id.userName);
		EditText passwordField = (EditText)findViewById(R.id.password);
		String userNamestr = ProjectUtil.textFromEntry(userNameField);
		String passwordText =  ProjectUtil.textFromEntry(passwordField);
		final TextView status = (TextView)findViewById(R.id.status);		
		// Both fields need at least three characters, and one shared message covers either
		// failure. For example, user "ab" fails even with a valid password.
		if(userNamestr == null || userNamestr.length() < 3 || passwordText == null || passwordText.length() < 3) {
			status.setText(R.string.invalid_user_pass);
			status.setVisibility(View.VISIBLE);
			return;
		} else {
			ProjectUtil.hideKeyboard(this, passwordField);
			status.setText("");
			status.setVisibility(View.GONE);
		}
		// Only the salted hash is sent, with the salt alongside it in priorityLogin. If the hash
		// algorithm is unavailable, the NoSuchAlgorithmException is logged and no request is made.
		try {
			final String salt = ProjectUtil.getSalt();
			final String encPass = ProjectUtil.getHash(passwordText, salt);
			// A final copy so that the anonymous SearchRunnable can capture the user name.
			final String userNamestr1 = userNamestr;
			//make server call to validate user name password
			new SearchRunnable(PriorityLoginActivity.this, 1, getString(R.string.validating)) {
				Response res = null;
				@Override
				protected void doneLoading() {
					com.lorranix.android.xml.Error error = null;
		    		String infoMessage = null;
		    		if(res!=null) {
		    			error = res.getError();
		    		}
		    		// Outcomes are checked in order: a server error message first, then a null
		    		// response showing server_issue; anything else is treated as a successful
		    		// login.
		    		if(error!=null) {
		    			String errMsg = error.getErrorMessage();
		    			status.setText(errMsg);
						status.setVisibility(View.VISIBLE);	
						FlurryLogger.logFlurryEvent("01-Pro Login", "Authentication Reponse", errMsg);
		    		} else if(res==null) {
		    			status.setText(R.string.server_issue);
						status.setVisibility(View.VISIBLE);
		    		} else{
		    			status.setVisibility(View.GONE);
		    			// The stored server response is replaced only when this response carries a
		    			// main menu.
		    			if(((res!=null)?res.getMainMenu():null)!=null){
		    				server.setServerResp(res);
		    			}
		    			if(res != null) {
		    				infoMessage = res.getMessage();
		    			}
		    			// The current session id becomes the secure session id, and the agent id
		    			// is stored both in the client variables and in preferences.
		    			DataProvider.SECURE_LOGIN_SESSION_ID = DataProvider._jsessionid;
		    			DataProvider.clientVariables.put("{AGENTID}", userNamestr1);
		    			ProjectUtil.updatePrefStringParam(PriorityLoginActivity.this, "agentid", userNamestr1);
		    			String brandName = "";
		    			if(res.getBrinfo()!=null) {
		    				brandName = res.getBrinfo().getName();
		    			}
		    			///check if this is secure user 1st time or not user
		    			String secureSession = ProjectUtil.readPrefStringParam(PriorityLoginActivity.this, "SECURE_SESSION");
		    			// An empty SECURE_SESSION preference marks the first authenticated session
		    			// and triggers the first-time event. The preference is then overwritten
		    			// with the current session id, so the event is not logged on later logins.
		    			if(secureSession==null || secureSession.length() == 0) {
		    				FlurryLogger.logFlurryEvent("01-App Sessions", "App Session Pro Users 1st time Athenticated", brandName);
		    			}
		    			ProjectUtil.updatePrefStringParam(PriorityLoginActivity.this, "SECURE_SESSION", DataProvider._jsessionid);
		    			
		    			if(infoMessage!=null) {
		    				FlurryLogger.logFlurryEvent("01-Pro Login", "Authentication Reponse", infoMessage);
		    			}
		    			 ProjectUtil.doAlertDialog("Login Successful.",PriorityLoginActivity.this, new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.cancel();
									Intent returnIntent = new Intent();
									PriorityLoginActivity.this.setResult(RESULT_OK, returnIntent);
									// RESULT_OK and the home-screen refresh happen only after the
									// user dismisses the dialog, and both happen before finish.
									ProjectUtil.refreshHomeScreen(res, PriorityLoginActivity.this);
									PriorityLoginActivity.this.finish();	
								}
							});
		    		}
					
				}

				@Override
				protected void doSearch() {
					res = server.priorityLogin(salt, userNamestr1, encPass);					
				}
			}.go();		
						
		} catch (NoSuchAlgorithmException e) {
			Log.i(TAG,"Exception in Encrypting password");
			e.printStackTrace();
		}
	}

}
