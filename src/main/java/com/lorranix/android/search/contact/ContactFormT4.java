/*
 * Contact form variant that keeps ContactFormT2's layout and validation. When trackLead reports
 * success it closes the screen silently; otherwise it shows the error dialog.
 */
package com.lorranix.android.search.contact;

import com.lorranix.android.lib.R;
import com.lorranix.android.search.SearchRunnable;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.xml.Response;

import java.net.URLEncoder;

public class ContactFormT4 extends ContactFormT2 {
	public ContactFormT4() {
		// Sets the same layout ContactFormT2's constructor already chose.
		super.VIEW_ID = R.layout.contact_form_2;
	}

	// no message dialog on success
	@Override
	protected void submitForm(final String name, final String phone, final String email, final String comment) {

		SearchRunnable sr = new SearchRunnable(this, 1, getString(R.string.submitting_form)) {
			Response response = null;

			@Override
			protected void doneLoading() {
				ContactFormT4.this.email.setBody(comment);
				// onCancel resolves to ContactFormT2's version, which only calls finish, so
				// success closes the form without a SendEmail hand-off. Example: a message of
				// "successful" counts as success, while a null response shows the error.
				if (response != null && "Successful".equalsIgnoreCase(response.getMessage()))
					onCancel(null);
				else
					ProjectUtil.doAlertDialog(getString(R.string.error_sending_message), ContactFormT4.this, false);
			}

			@Override
			protected void doSearch() {
				response = searchprovider.trackLead(name.length() > 0 ? "name=" + URLEncoder.encode(name) : "", phone.length() > 0 ? "phone=" + URLEncoder.encode(phone) : "", email.length() > 0 ? "email="
						+ URLEncoder.encode(email) : "", comment.length() > 0 ? "message=" + URLEncoder.encode(comment) : "", propId != null && propId.length() > 0 ? "propId=" + propId : "",
						ContactFormT4.this.email.getTrackingParams(), // get tracking info
						"origin=" + origin, "leadBrand=" + brandCode);
			}
		};
		sr.go();
	}
}
