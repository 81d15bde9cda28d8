/*
 * Builds an absorption map record with a grey marker on top of Plot and renders its fields as HTML
 * fragments separated by <br> tags. The constructor lets Plot read the JSON first and then reads
 * two keys of its own. Both getters only read fields, so they can be called in any order once
 * construction is done.
 */
package com.welvinia.magicpro.data.plottypes;

import com.welvinia.magicpro.R;
import com.welvinia.magicpro.data.Plot;

import org.json.JSONException;
import org.json.JSONObject;

public class AbsorptionPlot extends Plot {

    public AbsorptionPlot(){
        // Delegates with an empty JSONObject, so the record is built from no keys at all.
        this(new JSONObject());
    }

    public AbsorptionPlot(JSONObject obj){
        super(obj);
        mapMarkerColor = R.color.map_marker_grey;
        // LOTSIZE is read before SUBDIVISN. If the first getValue throws, subdivision is never
        // read and keeps its value from the Plot constructor, and the exception is swallowed.
        try{
            lotSize = getValue(obj, "LOTSIZE");
            subdivision = getValue(obj, "SUBDIVISN");
        }catch(JSONException e){
        }
    }

    public String getTitleHtml(){
        // Here specs goes into the string as it is, not through valueOrEmpty as it does in
        // getHtml.
        return String.format("%s<br>Specs: %s<br>", getTitle(), specs);
    }

    public String getHtml(){
        // Sixteen label lines. Each value goes through valueOrEmpty, and the order here is the
        // order in which the lines are rendered.
        return String.format("Lot Size: %s<br>", valueOrEmpty(lotSize)) +
            String.format("AVG. Base: %s<br>", valueOrEmpty(avgBase)) +
            String.format("AVG. Sale: %s<br>", valueOrEmpty(avgSales)) +
            String.format("Platted Lots: %s<br>", valueOrEmpty(plattedLots)) +
            String.format("Available Lots: %s<br>", valueOrEmpty(availableLots)) +
            String.format("Pmts 12 Mo: %s<br>", valueOrEmpty(paymentsTwelveMonth)) +
            String.format("Pmts 6 Mo: %s<br>", valueOrEmpty(paymentsSixMonthAvg)) +
            String.format("COE 12 Mo: %s<br>", valueOrEmpty(coeTwelveMonth)) +
            String.format("COE Pmts 6 Mo Avg: %s<br>", valueOrEmpty(coeSixMonthAvg)) +
            String.format("Plat Num: %s<br>", valueOrEmpty(platNumber)) +
            String.format("Specs: %s<br>", valueOrEmpty(specs)) +
            String.format("New Orders: %s<br>", valueOrEmpty(newOrders)) +
            String.format("Traffic: %s<br>", valueOrEmpty(traffic)) +
            String.format("Elec Prov: %s<br>", valueOrEmpty(elecProvider)) +
            String.format("Gas Prov: %s<br>", valueOrEmpty(gasProvider)) +
            String.format("Solar: %s<br>", valueOrEmpty(solar));
    }
}
