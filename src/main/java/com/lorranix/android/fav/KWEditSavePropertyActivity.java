/*
 * Extends the saved-property edit screen. After the parent applies the saved data, the optional
 * luxury view is hidden, then shown again if any indicator on the saved property's record has type
 * "LX", matched ignoring case. Layouts without that view are left untouched.
 */
package com.lorranix.android.fav;

import android.view.View;

import com.lorranix.android.xml.Indicator;
import com.lorranix.android.xml.Indicators;
import com.lorranix.android.xml.SavedProperty;

import java.util.Collection;

public class KWEditSavePropertyActivity extends EditSavePropertyActivity {

    @Override
    protected void applySavedData(SavedProperty savedProperty){
        super.applySavedData(savedProperty);

        View view = findViewById(com.lorranix.android.kw.lib.R.id.luxury);
        if (view != null){
            //THis is only for KW
            view.setVisibility(View.GONE);
            Collection<Indicator> indicators = null;

            // A missing Indicators object or an empty collection leaves the view hidden.
            Indicators indicatorsObj = savedProperty.getProp().getIndicators();
            if (indicatorsObj != null){
                indicators = indicatorsObj.getIndicators();
            }

            if (indicators != null && indicators.size() > 0){
                for (Indicator indicator: indicators){
                    indicator.getType();
                    if ("LX".equalsIgnoreCase(indicator.getType())){
                        view.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }
}
