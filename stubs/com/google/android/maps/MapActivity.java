// Stand-in for the Maps v1 host activity: a plain Activity.
package com.google.android.maps;

import android.app.Activity;

public class MapActivity extends Activity {
}
