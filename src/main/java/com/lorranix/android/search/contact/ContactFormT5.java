/*
 * Contact form screen that reuses its parent's flow with its own layout, requiring a name and an
 * email and allowing an optional phone number. validForm checks the three fields in a fixed order
 * and stops at the first problem. submitForm then sends the values as encoded name=value strings
 * to searchprovider.trackLead inside a SearchRunnable. doneLoading reads the Response that
 * doSearch stored and shows a success or an error dialog, and onCancel closes the screen.
 */
package com.lorranix.android.search.contact;

import android.view.View;
import android.widget.EditText;

import com.lorranix.android.lib.R;
import com.lorranix.android.search.SearchRunnable;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.xml.Response;

import java.net.URLEncoder;

public class ContactFormT5 extends ContactFormT2
{
  
  
  public ContactFormT5()
  {
    super();
    // Set after super() so this form's layout id replaces any value the parent constructor put in
    // VIEW_ID.
    VIEW_ID=R.layout.contact_form_5;
  }
  /**
   * Checks name, then email, then phone. The first failing field gets focus and an error message
   * and the method returns false, so only one error shows at a time. The clear touch listener is
   * attached to all three fields on every call.
   */
  @Override
  protected boolean validForm() {
    EditText emailT = (EditText) findViewById(R.id.email);
    EditText nameT = (EditText) findViewById(R.id.name);
    EditText phoneT = (EditText) findViewById(R.id.phone);
    emailT.setOnTouchListener(clear);
    nameT.setOnTouchListener(clear);
    phoneT.setOnTouchListener(clear);
    String phone = ProjectUtil.textFromEntry(phoneT);
    String email=ProjectUtil.textFromEntry(emailT);
    String name=ProjectUtil.textFromEntry(nameT);
    //need at minimum a name and email
    if(name==null || name.length()<1)//make sure some name entered
    {
      nameT.requestFocus();
      nameT.setError(getString(R.string.name_not_empty));      
      return false;
    }
    else if(!ProjectUtil.isValidName(name))
    {
      nameT.requestFocus();
      nameT.setError(getString(R.string.enter_first_last_name));
      return false;
    }
    if(email==null || email.length()<1)//make sure some email entered
    {
      emailT.requestFocus();
      emailT.setError(getString(R.string.email_req));
      return false;
    }
    else if(!ProjectUtil.isValidEmail(email))
    {
      emailT.requestFocus();
      emailT.setError(getString(R.string.email_invalid));
      return false;
    }
    // Phone is optional: null or empty skips the check, otherwise the number is checked with
    // isValidData against the pattern \d{10}.
    if(phone!=null && phone.length()>0 && !ProjectUtil.isValidData(phone,"\\d{10}"))
    {
      phoneT.requestFocus();
      phoneT.setError(getString(R.string.enter_valid_number));      
      return false;
    }
    return true;
  }
  
  @Override
  protected void submitForm(final String firstNameStr, final String phoneStr, final String emailStr,final String notes) {
       SearchRunnable runnable = new SearchRunnable(ContactFormT5.this, 1 ,getString(R.string.submitting_form))
      {
        // Written by doSearch and read by doneLoading; if it is still null there, the error dialog
        // is shown.
        private Response response = null;
        @Override
        protected void doneLoading() 
        {
          email.setBody(notes);

          // Success requires a Response whose message equals Successful, ignoring case; any other
          // message or a null response gives the error alert.
          if(response!=null && "Successful".equalsIgnoreCase(response.getMessage()))
          {
            ProjectUtil.doAlertDialog(getString(R.string.message_sent), ContactFormT5.this,true);
          }
          else
          {
            //alert the user with a generic error message
            ProjectUtil.doAlertDialog(getString(R.string.error_sending_message), ContactFormT5.this,false);
          }
        }

        @Override
        protected void doSearch() 
        {
         // An empty field is passed as an empty string rather than dropped, so trackLead always
         // gets the same arguments in this order. The entered values are URL-encoded here. A null or
         // empty propId also becomes an empty string.
         response=searchprovider.trackLead(firstNameStr.length()>0?"name="+URLEncoder.encode(firstNameStr):""
            ,phoneStr.length()>0?"phone="+URLEncoder.encode(phoneStr):""
            ,emailStr.length()>0?"email="+URLEncoder.encode(emailStr):""
            ,(notes.length()>0?"message="+URLEncoder.encode(notes):"")
            ,(propId!=null && propId.length()>0)?"propId="+propId:""
            ,email.getTrackingParams()
            ,"origin="+origin
            ,"leadBrand="+brandCode
            );
        }
        
      };
      runnable.go();    
  }

  @Override
  public void onCancel(View v) {
   // Closes this screen without sending anything.
   finish(); 
  }
}
