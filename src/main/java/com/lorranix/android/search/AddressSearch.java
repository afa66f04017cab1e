/*
 * Collects a free-text address and hands it to the AddressList screen under the "address" extra.
 * The box starts filled with a gray prompt string. The first tap that finds the prompt still there
 * clears it, switches to black text and shows the soft keyboard. Enter is swallowed while the box
 * has focus, so the submit button is the only way to send. Its handler shows an alert for empty
 * text or text beginning with "Street number" instead of navigating.
 */
package com.lorranix.android.search;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;

import com.lorranix.android.ActivityCommon;
import com.lorranix.android.lib.R;
import com.lorranix.android.util.ProjectUtil;

public class AddressSearch extends ActivityCommon implements View.OnClickListener {
    protected EditText _addressBox;
    protected String _initialText;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.address_search);
        addHeaderBar(false);
        
        Button submit = (Button) findViewById(R.id.SubmitButton);
        submit.setOnClickListener(this);
        
        _addressBox = (EditText) findViewById(R.id.SearchAddress);
        // _addressBox must be assigned first, because initTextBox writes the prompt into it and
        // attaches the tap listener.
        initTextBox();
    }
    
	public boolean dispatchKeyEvent (KeyEvent key)
	{
		if (this.getCurrentFocus() == _addressBox)	// the enter key is swallowed while the address box has focus
			if (key.getKeyCode() == KeyEvent.KEYCODE_ENTER)
				return true;

		return super.dispatchKeyEvent(key);
	}
    
    //Send the address entered by the user to the next screen
	public void onClick(View arg0) {
		String address = ProjectUtil.textFromEntry(_addressBox);
		if (address.length() == 0 || address.startsWith("Street number")) {
			doAlertDialog(getString(R.string.address_entry_error), false);
		} else {
			sendIntent("com.lorranix.android.search.AddressList", "address", address);
		}

	}
	
	private void initTextBox()
	{
	    _initialText = getResources().getString(R.string.address_prompt);

	    OnClickListener listener = new OnClickListener() {

            public void onClick(View view) {
                String content = ProjectUtil.textFromEntry(_addressBox);
                // Comparing against the prompt means only a tap on untouched text clears it; later
                // taps keep what the user typed.
                if (content.equals(_initialText)) {
                    _addressBox.setTextColor(Color.BLACK);
                    _addressBox.setTextSize(16);
                    _addressBox.setText("");
                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(_addressBox, InputMethodManager.SHOW_IMPLICIT);
                }

            }
	    };
	    _addressBox.setText(_initialText);
	    // The prompt is drawn at size 15 in gray; the listener switches to 16 and black once real
	    // input begins.
	    _addressBox.setTextSize(15);
	    _addressBox.setTextColor(getResources().getColor(R.color.Gray));
	    _addressBox.setOnClickListener(listener);
	}

}
