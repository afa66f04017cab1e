/*
 * Shows a branded lead contact form, prefills it from a server response and submits it as a
 * tracked lead. onCreate styles the screen, copies the intent extras into fields and calls
 * getBodyText, which loads an Email on a SearchRunnable and hands it to fillData. onSend checks
 * the form with validForm, then submitForm posts the values through trackLead. When that finishes,
 * onCancel folds the fields into the Email body and passes it to the mail screen. Subclasses swap
 * the layout through VIEW_ID and override validation, filling and submission.
 */
package com.lorranix.android.search.contact;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.lorranix.android.AppActivity;
import com.lorranix.android.data.BrandingInformation;
import com.lorranix.android.data.SearchProvider;
import com.lorranix.android.lib.R;
import com.lorranix.android.search.SearchRunnable;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.xml.Email;
import com.lorranix.android.xml.Response;

import java.net.URLEncoder;

public class ContactForm extends AppActivity {
	protected SearchProvider searchprovider;
	protected BrandingInformation brandConfig;
	/**
	 * onCreate copies these from the intent extras. requestType becomes "" when absent.
	 */
	protected String propId, origin, brandCode, emailTo, requestType;
	/**
	 * Prefilled message loaded by getBodyText. Once that loading finishes it is never null, which
	 * submitForm and collectUserInput rely on when they read its tracking parameters or set its
	 * body.
	 */
	protected  Email email;
	protected ClearEditText clear = new ClearEditText();
	/**
	 * setContentView in onCreate reads this once. Subclass constructors overwrite it after this
	 * initializer runs, so their layout is the one used.
	 */
	protected int VIEW_ID = R.layout.contact_form;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Returns before any layout or field setup when the app was killed.
		if (ProjectUtil.isAppKilled(this))
			return;
		// Must come before setContentView, because Android rejects window feature requests once
		// content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(VIEW_ID);
		brandConfig = SearchProvider.getHomeBrand();
		// Without a home brand the method stops here, so the extras stay unread and the prefill
		// never starts.
		if (brandConfig == null)
			return;
		addHeaderBar();
		Button go = (Button) findViewById(R.id.send);
		Button to = (Button) findViewById(R.id.cancel);
		TextView t = (TextView) findViewById(R.id.textView1);
		TextView tl = (TextView) findViewById(R.id.textLabel);
		View v = findViewById(R.id.screen);
		v.setBackgroundColor(brandConfig.getBackgroundColor2());
		t.setTextColor(brandConfig.getTextColor2());
		tl.setTextColor(brandConfig.getTextColor2());

		// Color.parseColor throws IllegalArgumentException for a string it cannot parse, so both
		// header colors must be valid color strings.
		int hcolor = Color.parseColor(brandConfig.getBrinfoXmlObject().getHeaderColor());
		int colortext = Color.parseColor(brandConfig.getBrinfoXmlObject().getHeaderTextColor());

		// colors header bar color
		go.setTextColor(colortext);
		to.setTextColor(colortext);
		// Each button gets its own drawable: filled with the header color, with a 10-pixel border
		// in the header text color.
		GradientDrawable gd = new GradientDrawable();
		GradientDrawable gd1 = new GradientDrawable();
		gd.setColor(hcolor);
		gd1.setColor(hcolor);
		gd.setStroke(10, colortext);
		gd1.setStroke(10, colortext);

		to.setBackgroundDrawable(gd);
		go.setBackgroundDrawable(gd1);

		searchprovider = SearchProvider.getInstance();
		// Falls back to creating the provider from the application context when no instance exists
		// yet.
		if (searchprovider == null)
			searchprovider = SearchProvider.getInstance(getApplicationContext());
		propId = getIntent().getStringExtra("propid");
		origin = getIntent().getStringExtra("origin");
		brandCode = getIntent().getStringExtra("brandCode");
		emailTo = getIntent().getStringExtra("to");
		requestType = getIntent().getStringExtra("requestType");
		// Example: with no extra, requests carry "form=true&" instead of "form=true&null".
		if (requestType == null)
			requestType = "";
		getBodyText();
	}

	/**
	 * Starts the prefill load only while email is still null; otherwise the existing Email is
	 * shown at once.
	 */
	private void getBodyText() {
		SearchRunnable sr = new SearchRunnable(this) {

			@Override
			protected void doSearch() {
				Response response;
				// A propId longer than two characters selects the property-specific broker email
				// listing. Values such as "12" or null fall back to the general broker listing.
				if (propId != null && propId.length() > 2)
					response = searchprovider.getBrokerEmailListing(propId, "form=true&" + requestType, brandCode);
				else
					response = searchprovider.getBrokerListing("form=true&"+requestType);
				if (response != null)
					email = response.getEmail();
			}

			@Override
			protected void doneLoading() {
				fillData(email);
				// A failed prefill leaves an empty Email, so the form still sends what the user types.
				if (email == null)
					email = new Email();
			}

		};
		if (email == null)
			sr.go();
		else
			fillData(email);
	}

	/**
	 * NAME Phone REPLY-TO
	 * 
	 * @param e
	 */
	protected void fillData(Email e) {
		// Null input leaves the fields untouched. A missing name or reply-to becomes empty. A
		// missing phone is taken from the device, or left empty if the device has none. The
		// reply-to goes into both the email and confirmation entries, so a prefilled form passes
		// the match check in validForm.
		if (e == null)
			return;
		EditText notes = (EditText) findViewById(R.id.editNotes);
		EditText name = (EditText) findViewById(R.id.name);
		EditText email = (EditText) findViewById(R.id.email);
		EditText cemail = (EditText) findViewById(R.id.cemail);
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
		cemail.setText(em);
	}

	protected void addHeaderBar() {
		ViewGroup h = (ViewGroup) findViewById(R.id.HeaderBar);

		// Returns quietly on layouts without a header bar.
		if (h == null)
			return;
		brandConfig = SearchProvider.getHomeBrand();
		if (brandConfig == null)
			return;
		h.setBackgroundColor(brandConfig.getHeaderColor());
		Bitmap image = brandConfig.getHeaderImage();
		Drawable d = null;
		if (image != null)
			d = new BitmapDrawable(getResources(), image);
		// Uses the bundled login_header image when the brand has no header image.
		if (d == null)
			d = new BitmapDrawable(getResources(), BitmapFactory.decodeResource(getResources(),
					R.drawable.login_header));
		if (d != null) {
			((ImageView) h.findViewById(R.id.headerimage)).setImageDrawable(d);
		}
	}

	public void onSend(View v) {
		if (validForm()) {
			// The local names are crossed against the view ids. The first argument is therefore
			// the R.id.name text and the third the R.id.email text, which matches submitForm's
			// name and email parameters.
			EditText name = (EditText) findViewById(R.id.email);
			EditText email = (EditText) findViewById(R.id.name);
			EditText phone = (EditText) findViewById(R.id.phone);
			EditText comment = (EditText) findViewById(R.id.editNotes);
			submitForm(ProjectUtil.textFromEntry(email), ProjectUtil.textFromEntry(phone),
					ProjectUtil.textFromEntry(name), ProjectUtil.textFromEntry(comment));
		}
		return;
	}

	protected void submitForm(final String name, final String phone, final String email, final String comment) {

		SearchRunnable sr = new SearchRunnable(this, 1, getString(R.string.submitting_form)) {
			Response response = null;

			@Override
			protected void doneLoading() {
				// onCancel then rebuilds the body from the form fields in collectUserInput and
				// opens the mail screen, whatever trackLead returned.
				ContactForm.this.email.setBody(comment);
				// go to sendEmail activity
				onCancel(null);
			}

			@Override
			protected void doSearch() {
				// Empty fields become "" rather than bare "name=" pairs. The entered values are
				// URL-encoded.
				response = searchprovider.trackLead(name.length() > 0 ? "name=" + URLEncoder.encode(name) : "", phone.length() > 0 ? "phone=" + URLEncoder.encode(phone) : "", email.length() > 0 ? "email="
						+ URLEncoder.encode(email) : "", comment.length() > 0 ? "message=" + URLEncoder.encode(comment) : "", propId != null && propId.length() > 0 ? "propId=" + propId : "",
						ContactForm.this.email.getTrackingParams(), // get tracking info
						"origin=" + origin, "leadBrand=" + brandCode);
			}
		};
		sr.go();
	}

	/**
	 * Checks in this order: email present, email well formed, confirmation identical, then the
	 * phone, but only if one was typed. The first failure focuses that field, sets its error and
	 * returns false. The clear listener is attached on every call, so touching a field removes its
	 * error.
	 */
	protected boolean validForm() {
		EditText email = (EditText) findViewById(R.id.email);
		EditText cemail = (EditText) findViewById(R.id.cemail);
		EditText phone = (EditText) findViewById(R.id.phone);
		email.setOnTouchListener(clear);
		cemail.setOnTouchListener(clear);
		phone.setOnTouchListener(clear);
		String ph = ProjectUtil.textFromEntry(phone);
		String em = ProjectUtil.textFromEntry(email);
		String cem = ProjectUtil.textFromEntry(cemail);
		// Focus before error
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
		if (!em.equals(cem)) {
			cemail.requestFocus();
			cemail.setError(getString(R.string.conf_email_invalid));
			return false;
		}
		// If not empty, check validity
		if (ph != null && ph.length() > 0 && !ProjectUtil.isValidPhone(ph)) {
			// show that phone isn't correct
			phone.requestFocus();
			phone.setError(getString(R.string.phone_invalid));
			return false;
		}
		return true;
	}

	/**
	 * Also serves as the success path from submitForm. The intent carries the recipient, the
	 * request type, the Email with its rebuilt body and the propid when known. CLEAR_TOP drops
	 * activities above an existing SendEmail, and finish closes this form.
	 */
	public void onCancel(View v) {
		collectUserInput();
		Intent emailIntent = new Intent();
		emailIntent.setClassName(this, "com.lorranix.android.util.SendEmail");
		emailIntent.putExtra("to", emailTo);
		emailIntent.putExtra("requestType", requestType);
		emailIntent.putExtra("email", email);
		if (propId != null)
			emailIntent.putExtra("propid", propId);
		emailIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(emailIntent);
		finish();
		return;
	}

	private void collectUserInput() {
		EditText email = (EditText) findViewById(R.id.email);
		EditText name = (EditText) findViewById(R.id.name);
		EditText phone = (EditText) findViewById(R.id.phone);
		EditText comment = (EditText) findViewById(R.id.editNotes);
		// Local names are crossed: em holds the name text and n the email text.
		String em = ProjectUtil.textFromEntry(name);
		String ph = ProjectUtil.textFromEntry(phone);
		String n = ProjectUtil.textFromEntry(email);
		String co = ProjectUtil.textFromEntry(comment);
		this.email.setBody("\nName:" + em + "\nemail:" + n + "\nPhone:" + ph + "\n\n" + co);
	}

	// Flurry //

	@Override
	public void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, getString(R.string.flurry_key));
		// 1800000 ms is 30 minutes; returning within that time continues the same analytics
		// session.
		FlurryAgent.setContinueSessionMillis(1800000L);
	}

	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Returns false so the touch is still handled normally, with focus and cursor placement, after
	 * the error is cleared.
	 */
	class ClearEditText implements View.OnTouchListener {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (v instanceof TextView)
				((TextView) v).setError(null);
			return false;
		}

	}
}
