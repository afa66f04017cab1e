/*
 * Drives sign-up and sign-in on top of AppLogin, using its own login and register layouts.
 * onSignup reads the form, checks the fields in a fixed order and stops at the first failure,
 * marking and focusing that field; only a fully valid form reaches doRegister. doRegister and
 * doLogin each hand the server call to a SearchRunnable. Its doSearch posts a passthrough map of
 * the entered values to the create or auth action's URL and parameters, and its doneLoading passes
 * the resulting Response, which may be null, to the inherited process method. After a login with
 * no error, a cached last server action is run again with the new session id, and the cache entry
 * is then cleared.
 */
package com.lorranix.android.login;

import android.view.View;
import android.widget.EditText;

import com.lorranix.android.data.DataProvider;
import com.lorranix.android.lib.R;
import com.lorranix.android.search.SearchRunnable;
import com.lorranix.android.util.FlurryLogger;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.util.ServerCache;
import com.lorranix.android.xml.Action;
import com.lorranix.android.xml.Response;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class AppLoginT3 extends AppLogin {

	/**
	 * Points the inherited layout fields at this variant's login and register screens.
	 */
	public AppLoginT3() {
        LOGIN_LAYOUT = R.layout.app_login_t3;
        SIGNUP_LAYOUT = R.layout.app_register_t3;
    }
	/**
	 * The checks run in this order: first name, last name, optional phone, email, email
	 * confirmation, user id, password format, password confirmation. Each failing check returns,
	 * so only the first problem is shown. For example, a first name of "A" passes the empty check
	 * but fails the two-character check and shows first_name_invalid.
	 */
	@Override
	public void onSignup(View target) 
    { 
        EditText email = (EditText)findViewById(R.id.email);
        EditText cemail = (EditText)findViewById(R.id.cemail);
        final EditText password = (EditText)findViewById(R.id.password);
        EditText cpassword = (EditText)findViewById(R.id.cpassword);
        EditText firstName = (EditText)findViewById(R.id.firstName);
        EditText lastName = (EditText)findViewById(R.id.lastName);
        EditText phone = (EditText)findViewById(R.id.phone);
        final EditText username = (EditText)findViewById(R.id.username);
        
        //add on touch listener to clear errors
        email.setOnTouchListener(clearError);
        cemail.setOnTouchListener(clearError);
        password.setOnTouchListener(clearError);
        cpassword.setOnTouchListener(clearError);
        firstName.setOnTouchListener(clearError);
        lastName.setOnTouchListener(clearError);
        phone.setOnTouchListener(clearError);
        username.setOnTouchListener(clearError);
        
        // While the password field has focus it shows the password rule message, and it clears the
        // message when focus leaves. The listener is installed during a submit, so it governs
        // focus changes from then on.
        View.OnFocusChangeListener onFocusOffListener = new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus) {
					password.setError(getString(R.string.password_validation_message));
				} else {
					password.setError(null);
				}
				
			}
		};
		password.setOnFocusChangeListener(onFocusOffListener);
        
        //get Text from user
        String firstNameStr = ProjectUtil.textFromEntry(firstName);
        String lastNameStr = ProjectUtil.textFromEntry(lastName);
        String phoneStr = ProjectUtil.textFromEntry(phone);
        String emailStr = ProjectUtil.textFromEntry(email);
        String cemailStr = ProjectUtil.textFromEntry(cemail);
        String passwordStr = ProjectUtil.textFromEntry(password);
        String cpasswordStr = ProjectUtil.textFromEntry(cpassword);
        String useridStr = ProjectUtil.textFromEntry(username);
        // With no create action, or one without a regex, passReg is null and the password format
        // is not checked.
        String passReg = getCreateAction() != null ? getCreateAction().getPasswordRegx() : null;
      //validations
        if(firstNameStr == null || firstNameStr.length() < 1) {
        	firstName.requestFocus();
        	firstName.setError(getString(R.string.first_name_req));
        	return;
        } else if (firstNameStr.length() < 2) {
        	firstName.requestFocus();
        	firstName.setError(getString(R.string.first_name_invalid));
        	return;
        }
        
        if(lastNameStr == null || lastNameStr.length() < 1) {
	       	lastName.requestFocus();
	        lastName.setError(getString(R.string.last_name_req));
	       	return;
        } else if (lastNameStr.length() < 2) {
       		lastName.requestFocus();
        	lastName.setError(getString(R.string.last_name_invalid));
        	return;
        }
        
        // Phone is optional. A null or empty value skips the format check and is still passed to
        // registration unchanged.
        if(phoneStr != null && phoneStr.length() > 0) {
        	if(!ProjectUtil.isValidPhone(phoneStr)) {
	        	phone.requestFocus();
	        	phone.setError(getString(R.string.phone_invalid));
	        	return;
        	}
        }
        
        if(emailStr == null || emailStr.length() < 1) {
         	email.requestFocus();
           	email.setError(getString(R.string.email_req));
           	return;
        } else if (!ProjectUtil.isValidEmail(emailStr)) {
        	email.requestFocus();
        	email.setError(getString(R.string.email_invalid));
        	return;
        }
        if(!emailStr.equals(cemailStr)) {
         	cemail.requestFocus();
           	cemail.setError(getString(R.string.conf_email_invalid));
           	return;
        }
        // Only emptiness is checked for the user id here.
        if(useridStr == null || useridStr.length() < 1) {
          	username.requestFocus();
           	username.setError(getString(R.string.username_notempty));
           	return;
        }
        // Pattern.matches requires the whole password to match the regex, not just part of it.
        if(passReg != null && !Pattern.matches(passReg, passwordStr)) {
           	password.requestFocus();
        	password.setError(getString(R.string.password_length));
        	return;
        }
        if(!passwordStr.equals(cpasswordStr)) {
           	cpassword.requestFocus();
        	cpassword.setError(getString(R.string.conf_pass_invalid));
        	return;
        }
        
        // The analytics event is sent only when the inherited from value is set.
        if(from != null) {
        	FlurryLogger.logFlurryEvent("01- Create User Account", "Where Used", from);
        }
        //do Register
        doRegister(firstNameStr, lastNameStr, phoneStr, emailStr, passwordStr, useridStr);
    } 

    /**
     * doSearch stores the server response in res and doneLoading hands it to
     * processRegisterResponse. res stays null when there is no create action.
     */
    private void doRegister(final String firstNameStr, final String lastNameStr, 
    		final String phoneStr, final String emailStr, final String passwordStr, final String useridStr) {
    	new SearchRunnable(this, 1, getString(R.string.registering)){
            Response res=null;
            @Override
            protected void doneLoading() {
                processRegisterResponse(res);
            }
            protected void doSearch() {
            	Action ca = getCreateAction();
            	 if(ca!=null) {
            		 // Each form value is sent under its own key. The phone entry may be empty
            		 // because it is optional.
            		 Map<String, String>passThrough = new HashMap<String, String>();
            		 passThrough.put("firstName", firstNameStr);
            		 passThrough.put("lastName", lastNameStr);
            		 passThrough.put("phone", phoneStr);
            		 passThrough.put("email", emailStr);
            		 passThrough.put("password", passwordStr);
            		 passThrough.put("password", passwordStr);
            		 passThrough.put("userid", useridStr);
            		 res = server.initiateServerActionWithPassthrough(ca.getUrl(), ca.getParameters(), passThrough);
            	 }                
            }
        }.go(); 
    }

    
    /**
     * Requires a non-empty username field of at least three characters, then a non-empty password.
     * The first failing check marks its field, and no login is attempted.
     */
    @Override
    public void onLogin(View target) 
    {
        // extract login and password from UI
        EditText username = (EditText)findViewById(R.id.username);
        EditText password = (EditText)findViewById(R.id.password);
        //clear errors on touch
        password.setOnTouchListener(clearError);
        username.setOnTouchListener(clearError);
        
        String eml = ProjectUtil.textFromEntry(username);
        String pass = ProjectUtil.textFromEntry(password);
        //validation
        if(eml == null || eml.length() < 1){
        	username.requestFocus();
        	username.setError(getString(R.string.email_req));
        } else if((username.length() < 3)){
        	username.requestFocus();
        	username.setError(getString(R.string.email_invalid));
        } else if(pass == null || pass.length() < 1) {
        	password.requestFocus();
        	password.setError(getString(R.string.password_req));
        } else {
        	doLogin(eml,pass);
        }
    }
    
    /**
     * Posts the entered user id and password to the auth action. doneLoading passes the Response,
     * or null when there is no auth action, to processLoginResponse.
     */
    private void doLogin(final String useridText, final String passwordText){
    	new SearchRunnable(this, 1, getString(R.string.authenticating)){
            Response res=null;
            @Override
            protected void doneLoading() {
                processLoginResponse(res);
            }
            protected void doSearch() {
            	//get Auth action
            	Action aa = getAuthAction();
            	 if(aa!=null) {
            		 Map<String, String>passThrough = new HashMap<String, String>();
            		 passThrough.put("userid", useridText);
            		 passThrough.put("password", passwordText);
            		 res = server.initiateServerActionWithPassthrough(aa.getUrl(), aa.getParameters(), passThrough);
            		 //process response
            		 com.lorranix.android.xml.Error e = null;
            		 if(res!=null) {
            			 e = res.getError();
            		 }
            		 // Success means a non-null response with no error. A cached lastServerAction
            		 // URL holds a <SESSIONID> placeholder that is replaced with the current
            		 // session, so "a;<SESSIONID>" becomes "a;jsessionid=" followed by
            		 // DataProvider._jsessionid before it is run again.
            		 if(res!=null && e==null) {
            			 //authentication is success
            			 //get url from local cache
            			 String url = ServerCache.getCachedURL("lastServerAction");
            			 // The cached entry is cleared after every successful login, even when no
            			 // URL was cached, so a later login does not repeat the action.
            			 if(url!=null) {
            				 url = url.replace("<SESSIONID>", "jsessionid=" + DataProvider._jsessionid);
            				 //execute this server action again
            				 server.reExecute(url);
            			 }
            			 //delete the saved server url
            			 ServerCache.cacheServerURL("lastServerAction", null);
            		 }
            	 }                
            }
        }.go(); 
    }
}
