/*
 * Fills the indicator area of a listing cell from the place's long indicators, or from the short
 * ones when long indicators are absent. The status text, old price and luxury marker all start
 * hidden, and each is shown only when an indicator of a matching type appears.
 */
package com.lorranix.android;

import android.graphics.Paint;
import android.view.View;
import android.widget.TextView;

import com.lorranix.android.kw.lib.R;
import com.lorranix.android.model.AbstractPlace;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.xml.Indicator;
import com.lorranix.android.xml.Indicators;
import com.lorranix.android.xml.PriceChange;

import java.util.Collection;

public class KWHomeScreen2 extends HomeScreen2{
    @Override
    public void updateIndicators(View rootView,AbstractPlace phase) {
        Indicators indics = phase.getLongIndicators();
        if(indics==null){
            indics  = phase.getShortIndicators();
        }
        TextView txtStatus       = (TextView)rootView.findViewById(R.id.indicatorText);
        TextView txtOldPrice     = (TextView)rootView.findViewById(R.id.oldprice);
        View viewLuxury = rootView.findViewById(R.id.luxury);
        // Hidden first so the views show nothing when no indicator matches.
        txtStatus.setVisibility(View.GONE);
        viewLuxury.setVisibility(View.GONE);
        txtOldPrice.setVisibility(View.GONE);
        Collection<Indicator> indicatorValue = null;
        if(indics!=null) indicatorValue = indics.getIndicators();

        StringBuilder indicatorAdder = new StringBuilder();
        if(indicatorValue!=null && indicatorValue.size()>0){
            for(Indicator indicator:indicatorValue){
                if("NL".equalsIgnoreCase(indicator.getType())){
                    // A line separator goes only between messages, so two messages "A" and "B"
                    // become "A", a line break, then "B", with no leading break.
                    String seperator = (indicatorAdder.length()>0)?System.getProperty("line.separator"):"";
                    indicatorAdder.append(seperator).append(indicator.getMessage());
                }
                // "PR" adds its message and shows the previous price struck through; a later "PR"
                // without a previous price hides the old price again.
                if("PR".equalsIgnoreCase(indicator.getType())){
                    txtOldPrice.setVisibility(View.VISIBLE);
                    PriceChange pchange = indicator.getPchange();
                    String oldPrice = null;
                    if(pchange!=null) oldPrice = pchange.getPreviousPrice();
                    String seperator = (indicatorAdder.length()>0)?System.getProperty("line.separator"):"";
                    indicatorAdder.append(seperator).append(indicator.getMessage());
                    if(oldPrice!=null){
                        txtOldPrice.setText(ProjectUtil.formatePrice(oldPrice));
                        txtOldPrice.setPaintFlags(txtOldPrice.getPaintFlags()| Paint.STRIKE_THRU_TEXT_FLAG);
                        txtOldPrice.setVisibility(View.VISIBLE);
                    } else {
                        txtOldPrice.setVisibility(View.GONE);
                    }

                }
                // "LX" only reveals the luxury view and adds no text.
                if("LX".equalsIgnoreCase(indicator.getType())){
                    viewLuxury.setVisibility(View.VISIBLE);
                }
            }
            // Status text is shown only when some "NL" or "PR" message was collected.
            if(indicatorAdder.length()>0){
                txtStatus.setText(indicatorAdder.toString());
                txtStatus.setVisibility(View.VISIBLE);
            } else {
                txtStatus.setVisibility(View.GONE);
            }

        }
    }
}
