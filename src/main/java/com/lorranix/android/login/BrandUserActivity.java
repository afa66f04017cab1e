/*
 * Links the app to an agent from a text code the user enters. onCreate shows the brand_user_screen
 * layout, reads the from and restartapp extras, and logs a branding event when a source is given.
 * onOk validates the code, and submitRequest sends it together with the device id, guid and
 * signature app id through a SearchRunnable. doneLoading then shows one of three alerts: a server
 * issue when there is no response, a success message when the response has no error, or otherwise
 * the server's error message. On success the activity returns RESULT_OK and, if restartapp was
 * set, sends the LoginShim intent.
 */
package com.lorranix.android.login;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.lorranix.android.AppActivity;
import com.lorranix.android.data.SearchProvider;
import com.lorranix.android.lib.R;
import com.lorranix.android.search.SearchRunnable;
import com.lorranix.android.util.FlurryLogger;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.xml.Response;

public class BrandUserActivity extends AppActivity {
	
	/**
	 * One shared listener that clears a field's error when the field is touched.
	 */
	ClearEditText clearError = new ClearEditText();
    protected SearchProvider server=null;
    String from = null;
    /**
     * Taken from the intent. When true, a successful link also launches LoginShim after the
     * activity finishes.
     */
    boolean restartapp = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		// If the app is reported killed, setup stops here: no layout is set and server stays null.
		if(ProjectUtil.isAppKilled(this)) {
            return;
        }
				
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.brand_user_screen);
        
        // The window takes the full width and only the height of its content.
        getWindow().setLayout(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        server = SearchProvider.getInstance();
        from = getIntent().getStringExtra("from");     
        restartapp = getIntent().getBooleanExtra("restartapp", false);  
        if(from!=null && from.length()> 0) {
        	FlurryLogger.logFlurryEvent("01- Manual Branding", "Where Used", from);
        }
        
	}
	
	@Override
    public void onStart(){
         super.onStart();
         FlurryAgent.onStartSession(this, getString(R.string.flurry_key));
         // A session is continued if the app returns within 30 minutes (30*60*1000 = 1,800,000
         // ms).
         FlurryAgent.setContinueSessionMillis(30*60*1000);//30min
    }
	
	@Override
    public void onStop(){
         super.onStop();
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
	
	public void onCancel(View target) {
		finish();
	}
	
	 /**
	  * Codes that are empty or shorter than two characters are rejected before any request. Only
	  * the trimmed code is submitted.
	  */
	 public void onOk(View target) 
	 {
		 EditText textCode = (EditText)findViewById(R.id.textCode);		 
		 textCode.setOnTouchListener(clearError);
		 
		 String textCodeStr = ProjectUtil.textFromEntry(textCode);	        
	        //validation
	        if(textCodeStr == null || textCodeStr.length() < 1){
	        	textCode.requestFocus();
	        	textCode.setError(getString(R.string.agent_code_needed));
	        } else if((textCodeStr.length() < 2)){
	        	textCode.requestFocus();
	        	textCode.setError(getString(R.string.agent_code_invalid));
	        }  else {	        	
	        	//submit text code
	        	submitRequest(textCodeStr.trim());
	        }
	 }
	 
	 /**
	  * The code is logged to analytics before the request, so every attempt is recorded whatever
	  * the outcome.
	  */
	 private void submitRequest(final String textCode) {
		 //log flurry event
		 FlurryLogger.logFlurryEvent("01- Manual Branding", "TextCode", textCode);
		 new SearchRunnable(this, 1,
					getString(R.string.verifying_str)) {
	            Response res=null;
	            @Override
	            protected void doneLoading() {
	            	com.lorranix.android.xml.Error error = null;
            		String infoMsg = null;
            		if(res!=null) {
            			error=res.getError();
                		infoMsg = res.getMessage();
            		}
                // A null response means the server could not be reached. A response without an
                // error counts as a successful link, and its own message is preferred over the
                // default agent_linked text.
                if(res==null) {
	                	
                	ProjectUtil.doAlertDialog(getString(R.string.server_issue),BrandUserActivity.this, new DialogInterface.OnClickListener() {
	    				
	    				@Override
	    				public void onClick(DialogInterface dialog, int which) {
	    					dialog.cancel();				
	    				}
	    			});
                //if not error
                } else if(error==null) {
                	ProjectUtil.doAlertDialog((infoMsg!=null)?infoMsg:getString(R.string.agent_linked),BrandUserActivity.this, new DialogInterface.OnClickListener() {
	    				
	    				@Override
	    				public void onClick(DialogInterface dialog, int which) {							
	    					dialog.cancel();
	    					Intent returnIntent = new Intent();					
	    					setResult(RESULT_OK,returnIntent);
	    					finish();
	    					// The LoginShim filter is sent only on this success path, and only
	    					// when restartapp was passed in.
	    					if(restartapp) {
	    						ProjectUtil.sendIntentWithFilters(BrandUserActivity.this, 
	    								"LoginShim", null, true);
	    					}
	    				}
	    			});
                	
                }
                //else display this msg
                else {
                	if(error != null) {
                		FlurryLogger.logFlurryEvent("01- Manual Branding", "Error", textCode+" - "+error.getErrorMessage());
    	                ProjectUtil.doAlertDialog(error.getErrorMessage(), BrandUserActivity.this, new DialogInterface.OnClickListener() {
    	    				
    	    				@Override
    	    				public void onClick(DialogInterface dialog, int which) {
    	    					dialog.cancel();				
    	    				}
    	    			});
                	}
                }
	            }
	            protected void doSearch() {
	            	//get DeviceID
	            	String deviceId = ProjectUtil.getDeviceID(BrandUserActivity.this);
	            	String guid = ProjectUtil.getGuid(BrandUserActivity.this);
	            	// These device and app identifiers are sent with the code so the server can
	            	// link this install.
	            	int signAppId = ProjectUtil.getSignatureAppId(BrandUserActivity.this);
	            	//call Brand user method
	            	res = server.brandUser(textCode, deviceId, guid, signAppId); 
	            }
	        }.go();
	 }
	 
	 /**
	  * onTouch returns false, so the touch is not consumed and the field still gets its normal
	  * touch handling.
	  */
	 class ClearEditText implements View.OnTouchListener {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(v instanceof TextView) {
					((TextView)v).setError(null);
				}
				return false;
			}
	        
	    }
}
