package com.lorranix.android;

import android.os.Bundle;

import com.lorranix.android.util.ProjectUtil;

/**
 * Reached through the "LoginShim" action. Restarts the app: initializes it again and opens the
 * login screen with the activity stack cleared.
 */
public class LoginShim extends AppActivity
{
	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		// AppActivity has already relaunched a destroyed app and finished this screen.
		if( !isFinishing( ) )
		{
			ProjectUtil.restartApp( this );
		}
	}
}
