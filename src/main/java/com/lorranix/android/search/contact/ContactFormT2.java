/*
 * Contact form variant on the contact_form_2 layout that reports the submission result in a dialog
 * and stays on screen instead of handing off to the mail screen. Validation requires name, email
 * and phone. fillData skips the confirmation entry, and onCancel only closes the activity. Prefill
 * loading and the trackLead request are built the same way as in ContactForm.
 */
package com.lorranix.android.search.contact;

import android.view.View;
import android.widget.EditText;

import com.lorranix.android.lib.R;
import com.lorranix.android.search.SearchRunnable;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.xml.Email;
import com.lorranix.android.xml.Response;

import java.net.URLEncoder;

public class ContactFormT2 extends ContactForm {

	public ContactFormT2(){
		// Runs after ContactForm's field initializer and before onCreate, so setContentView uses
		// this layout.
		super.VIEW_ID = R.layout.contact_form_2;
	}
	
	/**
	 * Checks in this order: name present, name passes isValidName, email present, email valid,
	 * phone present, phone valid. There is no confirmation-email check. The first failure focuses
	 * the field, sets its error and returns false.
	 */
	@Override
	protected boolean validForm() {
		EditText email = (EditText) findViewById(R.id.email);
		EditText name = (EditText) findViewById(R.id.name);
		EditText phone = (EditText) findViewById(R.id.phone);
		email.setOnTouchListener(clear);
		name.setOnTouchListener(clear);
		phone.setOnTouchListener(clear);
		String ph = ProjectUtil.textFromEntry(phone);
		String em = ProjectUtil.textFromEntry(email);
		String n = ProjectUtil.textFromEntry(name);
		// Focus before error
		if (n == null || n.length() < 1) {
			name.requestFocus();
			name.setError(getString(R.string.name_not_empty));
			return false;
		}
		if (!ProjectUtil.isValidName(n)) {
			name.requestFocus();
			name.setError(getString(R.string.first_last_name));
			return false;
		}
		if (em == null || em.length() < 1) {
			email.requestFocus();
			email.setError(getString(R.string.email_req));
			return false;
		}
		if (!ProjectUtil.isValidEmail(em)) {
			// show that email isn't correct
			email.requestFocus();
			email.setError(getString(R.string.email_invalid));
			return false;
		}
		// must have a phone #
		if (ph == null || ph.length() < 1) {
			phone.requestFocus();
			phone.setError(getString(R.string.phone_not_empty));
			return false;
		}
		if (!ProjectUtil.isValidPhone(ph)) {
			// show that phone isn't correct
			phone.requestFocus();
			phone.setError(getString(R.string.phone_invalid));
			return false;
		}
		return true;
	}

	@Override
	public void onCancel(View v){
		// Only closes the form: nothing is collected into the Email and no mail screen opens.
		finish();
	}
	
	/**
	 * NAME Phone REPLY-TO
	 * 
	 * @param e
	 */
	@Override
	protected void fillData(Email e) {
		// Same defaults as ContactForm.fillData: empty name and reply-to, and a phone from the
		// device or empty. No confirmation entry is filled.
		if (e == null)
			return;
		EditText notes = (EditText) findViewById(R.id.editNotes);
		EditText name = (EditText) findViewById(R.id.name);
		EditText email = (EditText) findViewById(R.id.email);
		EditText phone = (EditText) findViewById(R.id.phone);
		String n = e.getName();
		String ph = e.getPhone();
		String em = e.getReplyTo();
		if (n == null)
			n = "";
		if (ph == null)
			ph = ProjectUtil.getDevicePhoneNumber(this);
		if (em == null)
			em = "";
		if (ph == null)
			ph = "";
		phone.setText(ph);
		name.setText(n);
		notes.setText(e.getBody());
		email.setText(em);
	}
	
	@Override
	protected void submitForm(final String name, final String phone, final String email, final String comment) {
		SearchRunnable sr = new SearchRunnable(this, 1, getString(R.string.submitting_form)) {
			Response response = null;

			@Override
			protected void doneLoading() {
				// The body is set to the comment alone; no field summary is built, since onCancel
				// here does not call collectUserInput.
				ContactFormT2.this.email.setBody(comment);
				// A null response, or any message other than "Successful" in any letter case,
				// shows the error dialog.
				if (response != null && "Successful".equalsIgnoreCase(response.getMessage()))
					ProjectUtil.doAlertDialog(getString(R.string.message_sent), ContactFormT2.this, true);
				else
					ProjectUtil.doAlertDialog(getString(R.string.error_sending_message), ContactFormT2.this, false);
			}

			@Override
			protected void doSearch() {
				response = searchprovider.trackLead(name.length() > 0 ? "name=" + URLEncoder.encode(name) : "", phone.length() > 0 ? "phone=" + URLEncoder.encode(phone) : "", email.length() > 0 ? "email="
						+ URLEncoder.encode(email) : "", comment.length() > 0 ? "message=" + URLEncoder.encode(comment) : "", propId != null && propId.length() > 0 ? "propId=" + propId : "",
						ContactFormT2.this.email.getTrackingParams(), // get tracking info
						"origin=" + origin, "leadBrand=" + brandCode);
			}
		};
		sr.go();
	}
}
