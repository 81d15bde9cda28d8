/*
 * Future-subdivision map record with a light blue marker. After Plot has run, the constructor
 * reads subdivision and lot size again under its own keys, and getHtml renders eight labelled
 * fields.
 */
package com.welvinia.magicpro.data.plottypes;

import com.welvinia.magicpro.R;
import com.welvinia.magicpro.data.Plot;

import org.json.JSONException;
import org.json.JSONObject;

public class FutureSubdivisionsPlot extends Plot {

    public FutureSubdivisionsPlot(){
        this(new JSONObject());
    }

    public FutureSubdivisionsPlot(JSONObject obj){
        super(obj);
        mapMarkerColor = R.color.map_marker_lightblue;
        // SUBDIVISN is read first. If it throws, LOTSIZE is skipped, both fields keep their Plot
        // values and the exception is dropped.
        try{
            subdivision = getValue(obj, "SUBDIVISN");
            lotSize = getValue(obj, "LOTSIZE");
        }catch(JSONException e){
        }
    }

    public String getHtml(){
        // Every value passes through valueOrEmpty, with one label per line.
        return String.format("Buyer: %s<br>", valueOrEmpty(buyer)) +
                String.format("Seller: %s<br>", valueOrEmpty(seller)) +
                String.format("Date: %s<br>", valueOrEmpty(date)) +
                String.format("Subdivision: %s<br>", valueOrEmpty(subdivision)) +
                String.format("Location: %s<br>", valueOrEmpty(locationLabel)) +
                String.format("Acres: %s<br>", valueOrEmpty(acres)) +
                String.format("Lot Size: %s<br>", valueOrEmpty(lotSize)) +
                String.format("Lot Number: %s<br>", valueOrEmpty(lotNumber));
    }
}
