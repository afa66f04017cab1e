/*
 * Contact form variant on the contact_form_3 layout whose validation requires only a well-formed
 * email. Name and phone are neither required nor checked, though they still get the error-clearing
 * touch listener. Submission, result dialogs and closing are inherited from ContactFormT2.
 */
package com.lorranix.android.search.contact;

import android.widget.EditText;

import com.lorranix.android.lib.R;
import com.lorranix.android.util.ProjectUtil;

public class ContactFormT3 extends ContactFormT2 {
	// No phone number
	public ContactFormT3() {
		// Overwrites the layout set by ContactFormT2's constructor, which runs first.
		super.VIEW_ID = R.layout.contact_form_3;
	}

	@Override
	protected boolean validForm() {
		EditText email = (EditText) findViewById(R.id.email);
		EditText name = (EditText) findViewById(R.id.name);
		EditText phone = (EditText) findViewById(R.id.phone);
		email.setOnTouchListener(clear);
		name.setOnTouchListener(clear);
		phone.setOnTouchListener(clear);
		String em = ProjectUtil.textFromEntry(email);
		// An empty email fails first with the required message; a non-empty but malformed one gets
		// the invalid message.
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
		return true;
	}
}
