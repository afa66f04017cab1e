/*
 * Shows a modal error dialog over this activity, taking the message text and an optional
 * next-activity class name from the launching intent's "message" and "next" extras. The dialog
 * cannot be cancelled and the back key is swallowed, so the OK button is what closes it. OK
 * finishes this activity and, when a next class was given, starts that activity.
 */
package com.lorranix.android.search;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.lorranix.android.AppActivity;
import com.lorranix.android.lib.R;

public class ErrorAction extends AppActivity
{
    private static final String APP_CONTEXT = "com.lorranix.android";
    private String              _next;

    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        String message = getIntent().getStringExtra("message");
        // Holds a fully qualified activity class name, which doNext resolves against this app's
        // package. When it is null, the error screen simply closes.
        _next = getIntent().getStringExtra("next");

        final ErrorAction handle = this;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                // The activity finishes before doNext starts the next one, so the error screen
                // does not stay in the back stack.
                dialog.cancel();
                ((Activity) handle).finish();
                if (_next != null)
                    doNext();
            }
        };

        DialogInterface.OnKeyListener keyListener = new DialogInterface.OnKeyListener()
        {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
            {
                // Consuming KEYCODE_BACK, together with setCancelable(false), keeps the dialog on
                // screen until OK is pressed.
                if (keyCode == KeyEvent.KEYCODE_BACK)
                    return true;
                else
                    return false;
            }
        };

        AlertDialog.Builder builder = (new AlertDialog.Builder(this)).setCancelable(false);
        builder.setIcon(R.drawable.icon);
        builder.setTitle(this.getString(R.string.error_title));
        builder.setMessage(message);
        builder.setOnKeyListener(keyListener);
        builder.setNeutralButton(R.string.btn_ok, listener);
        builder.create().show();
    }

    private void doNext()
    {
        Intent next = new Intent();
        next.setClassName(this, _next);

        startActivity(next);
    }
}
