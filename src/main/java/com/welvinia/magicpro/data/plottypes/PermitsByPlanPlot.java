/*
 * Permits-by-plan map record with a blue marker. After Plot has run, it reads square footage again
 * under SQFT. It renders plan, builder, lot size and the 12- and 6-month permit counts as HTML
 * lines.
 */
package com.welvinia.magicpro.data.plottypes;

import com.welvinia.magicpro.R;
import com.welvinia.magicpro.data.Plot;

import org.json.JSONException;
import org.json.JSONObject;

public class PermitsByPlanPlot extends Plot {

    public PermitsByPlanPlot(){
        this(new JSONObject());
    }

    public PermitsByPlanPlot(JSONObject obj){
        super(obj);
        mapMarkerColor = R.color.map_marker_blue;
        // If the SQFT read throws, the exception is swallowed and sqft keeps its Plot value.
        try{
            sqft = getValue(obj, "SQFT");
        }catch(JSONException e){
        }
    }

    public String getHtml(){
        // The permit counts are shown as stored fields; nothing is summed here.
        return String.format("Master Plan: %s<br>", valueOrEmpty(masterPlan)) +
                String.format("Builder: %s<br>", valueOrEmpty(builder)) +
                String.format("Subdivision: %s<br>", valueOrEmpty(subdivision)) +
                String.format("Lot Size: %s<br>", valueOrEmpty(lotSize)) +
                String.format("Plan Number: %s<br>", valueOrEmpty(planNumber)) +
                String.format("Sq. Footage: %s<br>", valueOrEmpty(sqft)) +
                String.format("# Permits 12 Mo.: %s<br>", valueOrEmpty(sumPermitsTwelveMonth)) +
                String.format("# Permits 6 Mo.: %s<br>", valueOrEmpty(sumPermitsSixMonth));

    }
}
