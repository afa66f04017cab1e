/*
 * Runs a dialog-style screen where a user logs in or creates an account, using actions taken from
 * the cached login server response. onCreate styles the login layout from the home brand, and
 * onRegister swaps the same activity over to the signup layout. Click handlers check the fields in
 * a fixed order. doLogin or doRegister then finds the AUTHENTICATE or CREATE action through
 * getAction and sends the entered values from a SearchRunnable, whose doneLoading hands the
 * Response to a process method. On success that method copies the current session id into
 * DataProvider.SECURE_LOGIN_SESSION_ID, and on a server error it clears it.
 */
package com.lorranix.android.login;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.GradientDrawable.Orientation;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.lorranix.android.AppActivity;
import com.lorranix.android.data.BrandingInformation;
import com.lorranix.android.data.DataProvider;
import com.lorranix.android.data.SearchProvider;
import com.lorranix.android.lib.R;
import com.lorranix.android.search.SearchRunnable;
import com.lorranix.android.util.DataDictionary;
import com.lorranix.android.util.FlurryLogger;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.util.ServerCache;
import com.lorranix.android.xml.Action;
import com.lorranix.android.xml.AppConfig;
import com.lorranix.android.xml.Authenticate;
import com.lorranix.android.xml.AuthenticationAction;
import com.lorranix.android.xml.Response;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppLogin extends AppActivity {

	/**
	 * Home brand colors, read once in onCreate. When this is null, onCreate and onRegister stop
	 * before styling anything, and getDrawable falls back to resource colors.
	 */
	private BrandingInformation brandConfig;

	/**
	 * A single listener shared by every entry field, so touching any field removes the error that
	 * validation set on it.
	 */
	ClearEditText clearError = new ClearEditText();

	/**
	 * Shared SearchProvider instance. getAction and both searches read the login response and send
	 * their requests through it, so onCreate must set it before any of them run.
	 */
	protected SearchProvider server = null;
	/**
	 * Taken from the caller's "from" extra and used only as the Flurry "Where Used" value on
	 * signup. It stays null when onCreate returns early because there is no brand.
	 */
	String from = null;

	// Action to be used to create account
	Action createAction = null;

	Action authAction = null ;


	// Layouts, may be replaced by subclasses
	protected int LOGIN_LAYOUT =  R.layout.app_login;
	protected int SIGNUP_LAYOUT = R.layout.app_register ;


	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Stop here if the application was killed
		// while this activity was on top

		if(ProjectUtil.isAppKilled(this))
			return ; 

		// The no-title feature has to be requested before setContentView, because Android throws
		// if it is requested after the content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(LOGIN_LAYOUT);

		// update brand information
		brandConfig = SearchProvider.getHomeBrand();

		server = SearchProvider.getInstance();

		// Without a brand, the login layout stays unstyled and nothing below runs: no message is
		// shown, there is no agent link, and the register link is never hidden or opened
		// automatically.
		if(brandConfig == null) return;

		findViewById(R.id.login).setBackgroundDrawable(getDrawable());
		((Button)findViewById(R.id.login)).setTextColor(brandConfig.getHeaderTextColor());

		findViewById(R.id.cancel).setBackgroundDrawable(getDrawable());
		((Button)findViewById(R.id.cancel)).setTextColor(brandConfig.getHeaderTextColor());

		Window  window = getWindow(); 
		// The dialog spans the screen width while its height wraps its content.
		window.setLayout(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);

		from =  getIntent().getStringExtra("from");
		String message = getIntent().getStringExtra("message");

		findViewById(R.id.dialogueHeadder).setBackgroundColor(brandConfig.getHeaderColor());
		((TextView)findViewById(R.id.textView1)).setTextColor(brandConfig.getHeaderTextColor());
		((TextView)findViewById(R.id.registerLink)).setTextColor(brandConfig.getHeaderTextColor());
		TextView textView = (TextView)findViewById(R.id.textView2);
		textView.setTextColor(brandConfig.getTextColor());
		textView.setSelected(true);
		// A missing or empty "message" extra falls back to the default header text. The check
		// below still hides the view if that resource is empty as well.
		if(message == null || message.length() < 1)
			message = getString(R.string.app_login_header_txt);

		if( message != null && message.length()  > 0) {
			textView.setText(message);
			textView.setVisibility(View.VISIBLE);
		}else {
			textView.setText("");
			textView.setVisibility(View.GONE);
		}
		// The register link shows only when the login response offers a CREATE action.
		if(!this.isCreateEnabled())
			findViewById(R.id.registerLink).setVisibility(View.GONE);

		updateFindAgent();

		// Any nonzero "opento" extra, for example 1, opens straight to the signup form.
		if (this.getIntent().getIntExtra("opento", 0) != 0 )
			this.onRegister(findViewById(R.id.registerLink));	

	}

	private void updateFindAgent(){
		// Shows the find-agent row only when the app config in the login response has an
		// AGENT_OFFICE_LINK value, and uses that value as the link text. A missing response,
		// config or key hides the row.
		Response serverResp = server.getLoginServerResp();
		AppConfig appConfig = (serverResp != null) ? serverResp.getAppConfig(): null;
		String agentLinkText = (appConfig != null) ? appConfig.getValue("AGENT_OFFICE_LINK") :null;
		if(agentLinkText != null) {
			findViewById(R.id.findAgentLayout).setVisibility(View.VISIBLE);
			TextView agentLink = (TextView)findViewById(R.id.agentLink);
			agentLink.setText(agentLinkText);
			agentLink.setTextColor(brandConfig.getTextColor());
			agentLink.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					invokeOfficeAgentSearch();
				}
			});
		} else {
			findViewById(R.id.findAgentLayout).setVisibility(View.GONE);
		}
	}


	private void invokeOfficeAgentSearch(){
		// Filled in by doneLoading and passed with the intent. It stays empty unless the screen
		// response arrives without an error.
		final Map<String,Object> params = new HashMap<String, Object>();
		// doSearch fetches the office/agent screen using this device's guid and signature app id,
		// and doneLoading then routes on the result.
		SearchRunnable searcher =  new SearchRunnable(AppLogin.this,  1,getString(R.string.retreving_search_settings),false) {

			Response r = null ;

			@Override
			protected void doSearch() {					
				String guid = ProjectUtil.getGuid(AppLogin.this);
				int houseIdAndKey =ProjectUtil.getSignatureAppId(AppLogin.this);
				r =  server.reterivingOfficeAgentSearchScreen(guid,houseIdAndKey);

			}
			@Override
			protected void doneLoading() {
				if(r != null ){
					if(r.getError() == null) {
						// The parsed screen is cached under a key, and only that key travels in
						// the params, so the OfficeAgentSearch screen has to look it up in
						// DataDictionary.
						DataDictionary.getInstance().putData("officeagentScreenXML",r);
						params.put("chacheParam","officeagentScreenXML"); 
						ProjectUtil.sendIntentWithFilters(AppLogin.this, "OfficeAgentSearch", params, false);
					}else{
						// An error response still opens OfficeAgentSearch, but with no cached
						// screen key.
						ProjectUtil.sendIntentWithFilters(AppLogin.this, "OfficeAgentSearch", params, false);
					}
				}else {
					// Only a null response stops the flow here, with an alert.
					ProjectUtil.doAlertDialog(getString(R.string.temp_server_issue), AppLogin.this, false);
				}
			}
		};
		searcher.go();
	}

	private boolean isCreateEnabled(){
		return this.getCreateAction() != null ;		
	}

	/**
	 * Both lookups rescan the current login response on every call, so they reflect whatever
	 * response the server holds at that moment.
	 */
	Action getCreateAction(){
		return getAction("CREATE");
	}
	Action getAuthAction(){
		return getAction("AUTHENTICATE");
	}

	/**
	 * Walks each authentication action's list in order and returns the first action whose type
	 * equals actionName exactly. A null response, authenticate block or list, or no match at all,
	 * gives null. For example, with lists [X] and [CREATE, AUTHENTICATE], asking for AUTHENTICATE
	 * returns the second entry of the second list.
	 */
	private Action getAction(String actionName){
		Response serverResp = server.getLoginServerResp();
		if(serverResp != null) {
			Authenticate authenticate = serverResp.getAuthenticate();
			List<AuthenticationAction> authActionList = (authenticate != null) ? authenticate.getAuthenticationActionList() : null;
			if(authActionList != null) {
				for(AuthenticationAction mAction: authActionList) {
					List<Action> actionList = mAction.getActionList();
					int size = actionList != null ? actionList.size(): 0 ;
					if(size > 0) {
						for(Action tmpAct : actionList) {
							if(actionName.equals(tmpAct.getType())) {
								return tmpAct;
							}
						}
					}
				}
			}
		}
		return null ;
	}

	public void onRegister(View view){
		// Replaces this activity's view with the signup form in place, so the login fields are
		// gone and onCancel now closes the whole activity from the signup form.
		setContentView(SIGNUP_LAYOUT);
		Window  window = getWindow(); 
		window.setLayout(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		// Once a brand exists, the signup layout must contain the signup, cancel, dialogueHeadder
		// and textView1 views, because each lookup below is used without a null check.
		if(brandConfig == null) return ;
		findViewById(R.id.signup).setBackgroundDrawable(getDrawable());
		((Button)findViewById(R.id.signup)).setTextColor(brandConfig.getHeaderTextColor());

		findViewById(R.id.cancel).setBackgroundDrawable(getDrawable());
		((Button)findViewById(R.id.cancel)).setTextColor(brandConfig.getHeaderTextColor());

		findViewById(R.id.dialogueHeadder).setBackgroundColor(brandConfig.getHeaderColor());
		((TextView)findViewById(R.id.textView1)).setTextColor(brandConfig.getHeaderTextColor());
	}

	/**
	 * Builds a fresh rounded rectangle on each call, shaded from bottom to top, with a 1-pixel
	 * border and a 5-pixel corner radius. Without a brand, both colors come from resources.
	 */
	private Drawable getDrawable() {

		int headerBackgroundColor, textColor;

		if(brandConfig != null){
			headerBackgroundColor = brandConfig.getHeaderColor();
		}else {
			headerBackgroundColor = getResources().getColor(R.color.app_header_background);
		}

		if(brandConfig != null) {
			// The border uses the brand's highlighted color. Color.parseColor throws
			// IllegalArgumentException if that string is not a color format it accepts, such as
			// "#RRGGBB".
			textColor = Color.parseColor(SearchProvider.getHomeBrand().getBrinfoXmlObject().getHighlightedColor());
		}else{
			textColor = getResources().getColor(R.color.app_text_color);
		}

		// Gradient between two alpha-adjusted shades of the header color
		int[] colors = new int[]{ ProjectUtil.adjustAlpha(headerBackgroundColor, 17f), ProjectUtil.adjustAlpha(headerBackgroundColor, 85f)};
		GradientDrawable gd = new GradientDrawable(Orientation.BOTTOM_TOP,colors);


		gd.setStroke(1, textColor);
		gd.setShape(GradientDrawable.RECTANGLE);
		gd.setCornerRadius(5f);
		return gd;
	}


	@Override
	public void onStart() {
		super.onStart();
		// Flurry
		FlurryAgent.onStartSession(this, getString(R.string.flurry_key));
		// Flurry continues the same session if the app comes back within 1000 * 60 * 30 =
		// 1,800,000 ms, that is, 30 minutes.
		FlurryAgent.setContinueSessionMillis(1000 * 60 * 30);
	}

	@Override
	public void onStop() {
		super.onStop();
		// Closes the session opened in onStart; these two calls must stay paired.
		FlurryAgent.onEndSession(this);
	}


	@Override
	public void onResume(){
		super.onResume();
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
	}



	//*********************************
	// On*******Click Event Handlers
	//*********************************

	// Close the dialgue
	public void onCancel(View view) {
		// Finishes without calling setResult, from either the login or the signup form, so the
		// caller gets RESULT_CANCELED.
		finish();
	}

	/**
	 * View call - on Sign up 
	 * 
	 * @param  view Source of the event 
	 */
	public void onSignup(View view) {
		EditText emailEntry = (EditText) findViewById(R.id.email);
		EditText confirmEmailEntry = (EditText) findViewById(R.id.cemail);
		EditText passwordEntry = (EditText) findViewById(R.id.password);
		EditText confPasswordEntry = (EditText) findViewById(R.id.cpassword);	
		EditText firstNameEntry = (EditText) findViewById(R.id.firstName);
		EditText lastNameEntry = (EditText) findViewById(R.id.lastName);
		EditText phoneEntry = (EditText) findViewById(R.id.phone);

		// Listeners are attached here rather than in onRegister, so errors clear on touch only
		// after the first signup attempt.
		emailEntry.setOnTouchListener(clearError);
		confirmEmailEntry.setOnTouchListener(clearError);
		passwordEntry.setOnTouchListener(clearError);
		confPasswordEntry.setOnTouchListener(clearError);
		firstNameEntry.setOnTouchListener(clearError);
		lastNameEntry.setOnTouchListener(clearError);
		phoneEntry.setOnTouchListener(clearError);


		String firstName = ProjectUtil.textFromEntry(firstNameEntry );
		String  lastName = ProjectUtil.textFromEntry(lastNameEntry);
		String phone =	   ProjectUtil.textFromEntry(phoneEntry);
		String email =    ProjectUtil.textFromEntry(emailEntry);
		String confEmail = ProjectUtil.textFromEntry(confirmEmailEntry);
		String password =  ProjectUtil.textFromEntry(passwordEntry);
		String confPass = ProjectUtil.textFromEntry(confPasswordEntry);

		// Fields are checked from top to bottom, and the first failure focuses its field, sets its
		// error and stops. A one-letter name such as "A" fails the two-character minimum.
		if(firstName == null || firstName.length() < 1 ) {
			firstNameEntry.requestFocus();
			firstNameEntry.setError(getString(R.string.first_name_req));
			return;	
		}else if(firstName.length() < 2) {
			firstNameEntry.requestFocus();
			firstNameEntry.setError(getString(R.string.first_name_invalid));
			return;
		}

		if(lastName == null || lastName.length() < 1 ) {
			lastNameEntry.requestFocus();
			lastNameEntry.setError(getString(R.string.last_name_req));
			return;	
		}else if(lastName.length() < 2) {
			lastNameEntry.requestFocus();
			lastNameEntry.setError(getString(R.string.last_name_invalid));
			return;
		}


		// Phone is optional: an empty value skips validation and is still sent, while a non-empty
		// value must pass isValidPhone.
		if( phone != null && phone.length()  > 0 ) {
			if(!ProjectUtil.isValidPhone(phone) ){
				phoneEntry.requestFocus();
				phoneEntry.setError(getString(R.string.phone_invalid));
				return;
			}
		}

		if(email == null || email.length() < 1 ) {
			emailEntry.requestFocus();
			emailEntry.setError(getString(R.string.email_req));
			return;	
		}else if(!ProjectUtil.isValidEmail(email)) {
			emailEntry.requestFocus();
			emailEntry.setError(getString(R.string.email_invalid));
			return ;
		} else if(!email.equals(confEmail)) {
			confirmEmailEntry.requestFocus();
			confirmEmailEntry.setError(getString(R.string.conf_email_invalid));
			return;
		}

		if(password == null || password.length() < 1 ) {
			passwordEntry.requestFocus();
			passwordEntry.setError(getString(R.string.password_req));

			return;		
		}else if(password.length() < 5) {
			passwordEntry.requestFocus();
			passwordEntry.setError(getString(R.string.password_length));
			return;		
		} else if(!password.equals(confPass)) {
			confPasswordEntry.requestFocus();
			confPasswordEntry.setError(getString(R.string.conf_pass_invalid));
			return;		
		}

		if (from != null) {
			FlurryLogger.logFlurryEvent("01- Create User Account","Where Used",from);
		}

		doRegister(firstName, lastName, phone, email, password);

	}

	private void doRegister(final String firstNameStr, final String lastNameStr, final String phoneStr, final String emailStr, final String passwordStr) {
		// doSearch sends the fields as pass-through values along with the CREATE action's url and
		// parameters. If no CREATE action exists, res stays null and processRegisterResponse shows
		// the server-issue alert.
		SearchRunnable searcher = new SearchRunnable(this,1,getString(R.string.registering)) {
			@Override
			protected void doneLoading() {
				processRegisterResponse(res);
			}

			Response res = null;	
			@Override
			protected void doSearch() {
				Action action = getCreateAction();
				if(action != null){
					Map<String,String> passThroughParam = new HashMap<String, String>();
					passThroughParam.put("firstName", firstNameStr);
					passThroughParam.put("lastName", lastNameStr);
					passThroughParam.put("phone", phoneStr);
					passThroughParam.put("email", emailStr);
					passThroughParam.put("password", passwordStr);
					res = server.initiateServerActionWithPassthrough(action.getUrl(), action.getParameters(),passThroughParam);	
				}
			}
		};
		searcher.go();
	}

	/**
	 * View call - on Login 
	 * 
	 * @param  view Source of the event 
	 */
	public void onLogin(View view) {
		// Login needs only a nonempty email of at least three characters, with no format check,
		// and a nonempty password.
		EditText emailEntry = (EditText) findViewById(R.id.email); 
		EditText passwordEntry = (EditText) findViewById(R.id.password);

		passwordEntry.setOnTouchListener(clearError);
		emailEntry.setOnTouchListener(clearError);

		String email = ProjectUtil.textFromEntry(emailEntry);
		String password = ProjectUtil.textFromEntry(passwordEntry);


		if(email == null || email.length() < 1 ) {
			emailEntry.requestFocus();
			emailEntry.setError(getString(R.string.email_req));	
			return;
		}else if(email.length() < 3 ) {
			emailEntry.requestFocus();
			emailEntry.setError(getString(R.string.email_invalid));	
			return;	
		}

		if(password == null || password.length() < 1 ) {
			passwordEntry.requestFocus();
			passwordEntry.setError(getString(R.string.password_req));	
			return;		
		}	
		doLogin(email, password);
	}

	private void doLogin(final String emailText, final String passwordText) {
		SearchRunnable searcher = new SearchRunnable(this,1,getString(R.string.authenticating)) {
			Response res = null;
			@Override
			protected void doneLoading() {
				processLoginResponse(res);

			}

			@Override
			protected void doSearch() {
				// If there is no AUTHENTICATE action, res stays null and processLoginResponse
				// reports a communication error.
				Action action =  getAuthAction();

				if(action != null){
					Map<String,String> passThroughParam = new HashMap<String, String>();
					passThroughParam.put("email", emailText);
					passThroughParam.put("password", passwordText);
					res = server.initiateServerActionWithPassthrough(action.getUrl(), action.getParameters(),passThroughParam);	

					// Relogin if we were in the middle of some action and were kicked off by the server
					com.lorranix.android.xml.Error tmpError = res!= null ? res.getError() : null ;
					if(res!= null && tmpError  == null) {

						// After a successful login, any cached last server action is run again
						// with its <SESSIONID> placeholder replaced. For example,
						// "list;<SESSIONID>" becomes "list;jsessionid=" followed by the current
						// DataProvider._jsessionid.
						String lastServer = ServerCache.getCachedURL("lastServerAction");
						if(lastServer!=null){
							String tmpReplace = "jsessionid="+DataProvider._jsessionid;
							lastServer = lastServer.replace("<SESSIONID>", tmpReplace);
							server.reExecute(lastServer);
						}
						// The cache entry is cleared only after a successful login, so a failed
						// attempt keeps it for the next one.
						ServerCache.cacheServerURL("lastServerAction",null);

					}

				}
			}
		};
		searcher.go();
	}
	
	protected void processRegisterResponse(final Response res) {

		// There are three outcomes. A null response is a communication failure with no Flurry
		// event, a response without an error is success, and a response with an error shows the
		// server's message.
		com.lorranix.android.xml.Error error = (res != null) ? res.getError() : null ;
		String message = (res != null) ? res.getMessage() :null;

		if(res == null) { // communications error
			ProjectUtil.doAlertDialog(getString(R.string.server_issue), this,new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int id) {
					dialog.cancel();
				}
			});

		}else if(error==null) {
			// Copies the current session id into SECURE_LOGIN_SESSION_ID; the error branch resets
			// it to null.
			DataProvider.SECURE_LOGIN_SESSION_ID = DataProvider._jsessionid;
			FlurryLogger.logFlurryEvent("01- Create User Account","Authentication Response",message!= null ? message : "");

			// The result is set and the activity finishes only when the user dismisses the alert.
			// If the response carries a main menu, the flow first goes through LoginShim.
			ProjectUtil.doAlertDialog(message == null ? getString(R.string.registration_successful): message, this, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int id) {
					dialog.cancel();
					Intent intent=new Intent();
					setResult(RESULT_OK,intent);
					// Go through the login shim when the server sent a main menu
					Object m = (res!= null) ?  res.getMainMenu() : null;
					if(m != null) {
						ProjectUtil.sendIntentWithFilters(AppLogin.this, "LoginShim", null, true);
					}
					finish();
				}
			});	

		} else if(error != null ) {
			DataProvider.SECURE_LOGIN_SESSION_ID = null;
			FlurryLogger.logFlurryEvent("01- Create User Account","Authentication Response",error.getErrorMessage());
			ProjectUtil.doAlertDialog(error.getErrorMessage(), this,
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int id) {
					dialog.cancel();
				}
			});	  

		}
	}

	protected void processLoginResponse(final Response res) {

		com.lorranix.android.xml.Error error = (res != null) ? res.getError() : null ;
		String message = (res != null) ? res.getMessage() :null;

		if(res == null) { // communications error
			ProjectUtil.doAlertDialog(getString(R.string.server_communication_error), this,new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int id) {
					dialog.cancel();
				}
			});

		}else if(error==null) {
			// As with registration, success copies the session id. Dismissing the alert then sets
			// RESULT_OK, refreshes the home screen from this response and finishes.
			DataProvider.SECURE_LOGIN_SESSION_ID = DataProvider._jsessionid;
			FlurryLogger.logFlurryEvent("01- Login to User Account","Authentication Response",message != null  ? message : "");

			ProjectUtil.doAlertDialog(message == null ? getString(R.string.login_success): message, this, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int id) {
					dialog.cancel();
					Intent intent=new Intent();
					setResult(RESULT_OK,intent);
					ProjectUtil.refreshHomeScreen(res, AppLogin.this);
					finish();
				}
			});	  

		} else if(error != null ) {
			// A failed attempt clears the id, even if an earlier login had set it.
			DataProvider.SECURE_LOGIN_SESSION_ID = null;
			FlurryLogger.logFlurryEvent("01- Login to User Account","Authentication Response",error.getErrorMessage());
			ProjectUtil.doAlertDialog(error.getErrorMessage(), this,
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int id) {
					dialog.cancel();
				}
			});	  

		}
	}



	// Inner class - event listener to clear textview on tough
	class ClearEditText implements OnTouchListener {
		/**
		 * Removes any validation error from the touched view. Returning false leaves the event
		 * unconsumed, so the field still takes focus and places the cursor as usual.
		 */
		public boolean onTouch(View v, MotionEvent event) {
			if(v instanceof TextView) {
				((TextView)v).setError(null);	
			}
			return false;
		}		
	}


}
