package com.lorranix.android.results;

import com.lorranix.android.AppActivity;

/**
 * Common base of the results and detail screens.
 */
public abstract class ResultsActivity extends AppActivity {
}
