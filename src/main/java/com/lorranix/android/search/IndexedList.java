/*
 * Shows the values of a serialized key/value map as a list with an alphabetical side index, then
 * hands the picked entry back to a calling activity. onCreate reads the map, an identifier and a
 * parent class name from the intent extras. onWindowFocusChanged builds the letter index once the
 * side bar has a height. Touches and scrolls on the bar set the shared sideIndexY, and
 * displayListItem turns that coordinate into a list position. A click sends ID, KEY and VAL to the
 * parent activity and finishes this one.
 */
package com.lorranix.android.search;

import android.content.Intent;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lorranix.android.AppActivity;
import com.lorranix.android.lib.R;
import com.lorranix.android.util.IndexWrapper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

public class IndexedList extends AppActivity implements AdapterView.OnItemClickListener
{
    private GestureDetector mGestureDetector;
    /**
     * These are static, so every instance shares one side-index coordinate. The touch listener
     * sets it absolutely, and onScroll shifts it by the scroll distance.
     */
    private static float    sideIndexX;
    private static float    sideIndexY;
    private int             indexListSize;
    /**
     * Each item is {letter, first list position, last list position}, as built by createIndex. The
     * list stays null until the window first gains focus.
     */
    private ArrayList<Object[]> indexList = null;
    private int             sideIndexHeight;
    Map<String, String>     map;
    private String[]        labels        = null;
    private Intent          prevIntent;
    private Intent          parentIntent;
    private String          identifier;

    // *******************
    // Overridden Methods.
    // *******************

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.index_layout);

        prevIntent = getIntent();

        Bundle extras = prevIntent.getExtras();
        if (extras != null)
        {
            IndexWrapper iw = (IndexWrapper) extras.getSerializable("IW");
            map = iw.getMap();
            // Entries with an empty key are dropped before the labels are built.
            map.remove("");
            identifier = extras.getString("ID");
            String parent = extras.getString("CLASS");
            if (parent != null)
            {
                parentIntent = new Intent();
                parentIntent.setClassName(this, parent);
            }
        }

        if (map != null)
        {
            // The labels come from map.values(), and onItemClick later walks map.entrySet() of the
            // same map. Both iterate in the same order, so list position i matches the i-th entry.
            Collection<String> values = map.values();
            labels = values.toArray(new String[values.size()]);
        }

        ListView listview = (ListView) findViewById(R.id.ListView01);
        listview.setAdapter(new ArrayAdapter<String>(IndexedList.this, android.R.layout.simple_list_item_1, labels));
        listview.setOnItemClickListener(this);

        mGestureDetector = new GestureDetector(this, new SideIndexGestureListener());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Touches that no view consumed arrive here and go to the gesture detector, which calls
        // onScroll.
        if (mGestureDetector.onTouchEvent(event))
            return true;
        else
            return false;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        Bundle extras = new Bundle();

        extras.putString("ID", identifier);

        String key = "";
        String val = "";

        int i = 0;
        // Walks the entries to the clicked position. If the position is past the last entry, KEY
        // and VAL are sent as empty strings.
        for (Map.Entry<String, String> entry : map.entrySet())
        {
            if (i == position)
            {
                key = entry.getKey();
                val = entry.getValue();
                break;
            }
            i++;
        }

        extras.putString("KEY", key);
        extras.putString("VAL", val);

        // Without a CLASS extra nothing is sent and the list stays open. FLAG_ACTIVITY_CLEAR_TOP
        // returns to an existing parent instance instead of stacking a new one.
        if (parentIntent != null)
        {
            parentIntent.putExtras(extras);
            parentIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(parentIntent);
            finish();
        }
    }

    class SideIndexGestureListener extends GestureDetector.SimpleOnGestureListener
    {
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
        {
            // The scroll distances are old position minus new position, so subtracting them moves
            // the coordinate with the finger. A negative coordinate is kept but does not scroll
            // the list.
            sideIndexX = sideIndexX - distanceX;
            sideIndexY = sideIndexY - distanceY;

            if (sideIndexX >= 0 && sideIndexY >= 0)
            {
                displayListItem();
            }

            return super.onScroll(e1, e2, distanceX, distanceY);
        }
    }

    /**
     * Scrolls the list view to the item matching the current side index
     * position.
     */
    public void displayListItem()
    {
        // Guards the indexList lookup below, since indexList is null before the first focus change
        // and empty when there are no labels.
        if (indexListSize < 1)
            return;

        // compute number of pixels for every side index item
        double pixelPerIndexItem = (double) sideIndexHeight / indexListSize;

        // compute the item index for given event position belongs to
        int itemPosition = (int) (sideIndexY / pixelPerIndexItem);

        // indexOld is the top pixel of the touched index item. The leftover offset inside that
        // item is spread across the item's list rows.
        int indexOld = (int) (itemPosition * pixelPerIndexItem);

        // positions below the side index fall on the last index item
        int itemIndex = itemPosition > indexListSize - 1 ? indexListSize - 1 : itemPosition;

        Object[] indexItem = indexList.get(itemIndex);
        int indexPosition = Integer.parseInt(indexItem[1].toString());

        // max(1, ...) keeps the divisor at least 1 for a letter whose first and last positions are
        // equal.
        double indexDiff = Math.max(1, Integer.parseInt(indexItem[2].toString()) - indexPosition);

        double extraPixelPerIndex = pixelPerIndexItem / indexDiff;

        ListView listView = (ListView) findViewById(R.id.ListView01);
        // Example: a height of 520 with 26 items gives 20 pixels per item. A sideIndexY of 130
        // gives itemPosition 6 and indexOld 120. If item 6 is {G, 40, 44}, then indexDiff is 4,
        // each row gets 5 pixels, and the list selects 40 + 10/5 = 42.
        listView.setSelection((int) (indexPosition + (sideIndexY - indexOld) / extraPixelPerIndex));
    }

    /**
     * Creates an array of elements describing the index list
     */

    private ArrayList<Object[]> createIndex(String[] values)
    {
        // assume values are sorted in alphabetical order
        ArrayList<Object[]> mIndexList = new ArrayList<Object[]>();

        // i holds the start position plus one, and the first change adds a placeholder for the
        // empty previousLetter, which is removed at the end. Example: [Apple, Ash, Avon, Bay,
        // Bell] gives {"", -1, -1} and {A, 0, 2}, and the last add gives {B, 3, 4}. An empty input
        // leaves only the placeholder, so the result is empty.
        String previousLetter = "";
        int i = 0;
        for (int j = 0; j < values.length; j++)
        {
            String val = values[j].substring(0, 1);
            if (!val.equals(previousLetter))
            {
                mIndexList.add(new Object[] {previousLetter, i - 1, j - 1});

                previousLetter = val;

                i = j + 1;
            }
        }

        mIndexList.add(new Object[] {previousLetter, i - 1, values.length - 1});

        if (mIndexList.size() > 0)
            mIndexList.remove(0);

        return mIndexList;
    }

    @Override
    // Overridden method to create TextView labels
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);

        double scale = 1;

        LinearLayout sideIndex = (LinearLayout) findViewById(R.id.sideIndex);
        // Heights are only known after layout, so the index is built here rather than in onCreate.
        // The method runs on every focus change, so the old letter views are removed first.
        sideIndexHeight = sideIndex.getHeight();

        sideIndex.removeAllViews();

        indexList = createIndex(labels);
        indexListSize = indexList.size();

        // Each letter needs about 20 pixels. j is halved until that many letters fit, and every
        // itemIncrement-th letter is shown. Example: a height of 300 fits 15, so 26 letters halve
        // to 13 with an increment of 2, showing letters 1, 3, ..., 25. With no letters, j becomes
        // 1 and the increment 0, and the loop never runs.
        int maxItemPerScreen = (int) Math.floor(sideIndex.getHeight() / 20);
        int j = indexListSize;

        while (j > maxItemPerScreen)
            j /= 2;

        if (j < 1)
            j = 1;

        int itemIncrement = indexListSize / j;

        double inc = 1;
        double x = inc;
        while (x <= indexListSize)
        {
            String index = indexList.get((int) x - 1)[0].toString();
            TextView tmpTV = new TextView(this);
            tmpTV.setText(index);
            tmpTV.setGravity(Gravity.CENTER);
            tmpTV.setTextSize(15 * ((float) scale));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
            tmpTV.setLayoutParams(params);
            sideIndex.addView(tmpTV);
            x += itemIncrement;
        }

        // set on touch listener for side index
        sideIndex.setOnTouchListener(new SideIndexOnTouchListener());
    }

    public class SideIndexOnTouchListener implements View.OnTouchListener
    {
        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
            // Sets absolute coordinates within the side bar. Returning false leaves the event
            // unconsumed.
            sideIndexX = event.getX();
            sideIndexY = event.getY();
            displayListItem();
            return false;
        }
    }
}
