/*
 * Resale-closing map record with a magenta marker. After Plot has run, it reads subdivision again
 * under SUBDIVISIN. It renders last name, address, sales price in red, subdivision, and the title
 * and mortgage companies.
 */
package com.welvinia.magicpro.data.plottypes;

import com.welvinia.magicpro.R;
import com.welvinia.magicpro.data.Plot;

import org.json.JSONException;
import org.json.JSONObject;

public class ResaleClosingPlot extends Plot {

    public ResaleClosingPlot(){
        this(new JSONObject());
    }

    public ResaleClosingPlot(JSONObject obj){
        super(obj);
        mapMarkerColor = R.color.map_marker_magenta;
        // A JSONException here is dropped, so construction still completes with subdivision as
        // Plot set it.
        try{
            subdivision = getValue(obj, "SUBDIVISIN");
        }catch(JSONException e){
        }
    }

    public String getHtml(){
        // City, state and zip are joined on one line, indented by non-breaking spaces under the
        // address.
        return String.format("Last Name: %s<br>", valueOrEmpty(lastName)) +
                String.format("Address: %s<br>", valueOrEmpty(address)) +
                String.format("&nbsp;&nbsp;&nbsp;&nbsp; %s, %s, %s<br>", valueOrEmpty(city), valueOrEmpty(state), valueOrEmpty(zip)) +
                String.format("Sales Price: <span style=\"color:red;\">%s</span><br>", valueOrEmpty(salesPrice)) +
                String.format("Subdivision: %s<br>", valueOrEmpty(subdivision)) +
                String.format("Title Company: %s<br>", valueOrEmpty(titleCompany)) +
                String.format("Mortgage Company: %s<br>", valueOrEmpty(mortgageCompany));
    }
}
