/*
 * A title-less screen that builds an email from an Email object passed in the intent, or fetches
 * one from the server when none is passed. It then hands the send intent to
 * ProjectUtil.showEmailClientOptions. The fetch runs through a SearchRunnable, where doSearch
 * loads the listing and doneLoading sends the mail.
 */
package com.lorranix.android.util;

import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.lorranix.android.AppActivity;
import com.lorranix.android.data.SearchProvider;
import com.lorranix.android.search.SearchRunnable;
import com.lorranix.android.xml.Email;
import com.lorranix.android.xml.Response;

public class SendEmail extends AppActivity {
    private SearchProvider _server;
    private Email email;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Intent extras: propid selects a listing's broker email, requestType is used when propid
        // is absent, and to is the fallback recipient.
        final String propId = getIntent().getStringExtra("propid");
        final String emailTo = getIntent().getStringExtra("to");

        final String requestType = getIntent().getStringExtra("requestType");
        email = (Email) getIntent().getSerializableExtra("email");
        _server = SearchProvider.getInstance();
        SearchRunnable sr = new SearchRunnable(this) {
            @Override
            protected void doSearch() {
                Response r = null;
                // A null or empty propid falls back to the request-type lookup; a null response
                // leaves email null.
                if (propId != null && propId.length() > 0) {
                    r = _server.getBrokerEmailListing(propId, "");
                } else {
                    r = _server.getBrokerListing(requestType);
                }
                if (r != null)
                    email = r.getEmail();
            }

            @Override
            protected void doneLoading() {
                sendEmail(email, emailTo);
            }
        };
        if (email == null) {
            sr.go();
        } else {
            sendEmail(email, emailTo);
        }
    }

    /**
     * The MIME type is fixed. When email is null the intent carries no address, subject or body. A
     * server-provided To address takes precedence over the to extra, and CC is added only when
     * present.
     */
    private void sendEmail(Email email, String emailTo) {
        final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setType("application/octet-stream");
        if (email != null) {
            if (email.getTo() != null) {
                emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{email.getTo()});
            } else {
                emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{emailTo});
            }
            if (email.getCc() != null) {
                emailIntent.putExtra(android.content.Intent.EXTRA_CC, new String[]{email.getCc()});
            }
            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, email.getBody());
            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, email.getSubject());
        }
        ProjectUtil.showEmailClientOptions(this, emailIntent, true);
    }

}
