/*
 * New-home permit map record with a purple marker. After Plot has run, it reads square footage
 * again under the SQFT key. getHtml renders permit, plan, builder and address details with the
 * square footage shown in red.
 */
package com.welvinia.magicpro.data.plottypes;

import com.welvinia.magicpro.R;
import com.welvinia.magicpro.data.Plot;

import org.json.JSONException;
import org.json.JSONObject;

public class NewHomePermitsPlot extends Plot {

    public NewHomePermitsPlot(){
        this(new JSONObject());
    }

    public NewHomePermitsPlot(JSONObject obj){
        super(obj);
        mapMarkerColor = R.color.map_marker_purple;
        // A JSONException from the SQFT read is swallowed, leaving sqft as Plot set it.
        try{
            sqft = getValue(obj, "SQFT");
        }catch(JSONException e){
        }
    }

    public String getHtml(){
        // City, state and zip share one line. Four non-breaking spaces indent that line under the
        // address, since ordinary spaces at the start of the line would collapse in HTML.
        return String.format("Permit Date: %s<br>", valueOrEmpty(permitDate)) +
                String.format("Master Plan: %s<br>", valueOrEmpty(masterPlan)) +
                String.format("Builder: %s<br>", valueOrEmpty(builder)) +
                String.format("Subdivision: %s<br>", valueOrEmpty(subdivision)) +
                String.format("Lot: %s<br>", valueOrEmpty(lot)) +
                String.format("Address: %s<br>", valueOrEmpty(address)) +
                String.format("&nbsp;&nbsp;&nbsp;&nbsp; %s, %s, %s<br>", valueOrEmpty(city), valueOrEmpty(state), valueOrEmpty(zip)) +
                String.format("Sq Footage: <span style=\"color:red;\">%s</span><br>", valueOrEmpty(sqft));
    }
}
