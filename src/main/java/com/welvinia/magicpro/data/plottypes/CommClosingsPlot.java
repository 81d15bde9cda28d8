/*
 * Represents a commercial-closing map record. The Plot constructor fills the shared fields from
 * the JSON object, then this subclass sets a yellow marker and reads the subdivision again under
 * its own key. getHtml lists seventeen labelled fields as one HTML fragment.
 */
package com.welvinia.magicpro.data.plottypes;

import com.welvinia.magicpro.R;
import com.welvinia.magicpro.data.Plot;

import org.json.JSONException;
import org.json.JSONObject;

public class CommClosingsPlot extends Plot {

    public CommClosingsPlot(){
        // The no-argument form builds from an empty JSONObject.
        this(new JSONObject());
    }

    public CommClosingsPlot(JSONObject obj){
        super(obj);
        // Assigned after super(obj), so it replaces any marker color that the Plot constructor
        // set.
        mapMarkerColor = R.color.map_marker_yellow;
        // A JSONException from getValue is swallowed and subdivision stays as the Plot constructor
        // left it, so construction never fails on this key.
        try{
            subdivision = getValue(obj, "SUBDIVISION");
        }catch(JSONException e){
        }
    }

    public String getHtml(){
        // Each value goes through valueOrEmpty before formatting, and the line order here is the
        // order of the rendered lines.
        return String.format("Type: %s<br>", valueOrEmpty(type)) +
                String.format("Date: %s<br>", valueOrEmpty(date)) +
                String.format("Buyer Last Name: %s<br>", valueOrEmpty(buyerLastName)) +
                String.format("Seller: %s<br>", valueOrEmpty(seller)) +
                String.format("Commuse: %s<br>", valueOrEmpty(commuse)) +
                String.format("Sale Price: %s<br>", valueOrEmpty(salesPrice)) +
                String.format("Down Payment: %s<br>", valueOrEmpty(downPayment)) +
                String.format("Mortgage Amount: %s<br>", valueOrEmpty(mortgageAmount)) +
                String.format("Method of Financing: %s<br>", valueOrEmpty(methodOfFinancing)) +
                String.format("Owner: %s<br>", valueOrEmpty(owner)) +
                String.format("Lot: %s<br>", valueOrEmpty(lot)) +
                String.format("Property Address: %s<br>", valueOrEmpty(propertyAddress)) +
                String.format("Property City: %s<br>", valueOrEmpty(propertyCity)) +
                String.format("Property State: %s<br>", valueOrEmpty(propertyState)) +
                String.format("Property Zip: %s<br>", valueOrEmpty(propertyZip)) +
                String.format("Subdivision: %s<br>", valueOrEmpty(subdivision)) +
                String.format("Seller Code: %s<br>", valueOrEmpty(sellerCode));
    }
}
