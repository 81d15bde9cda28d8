/*
 * Land-sale map record with a green marker that takes all its data from the Plot constructor. It
 * shows nine labelled price and size fields in HTML and uses the buyer as its title.
 */
package com.welvinia.magicpro.data.plottypes;

import com.welvinia.magicpro.R;
import com.welvinia.magicpro.data.Plot;

import org.json.JSONObject;

public class LandSalesPlot extends Plot {

    public LandSalesPlot(){
        this(new JSONObject());
    }

    public LandSalesPlot(JSONObject obj){
        super(obj);
        mapMarkerColor = R.color.map_marker_green;
    }

    public String getHtml(){
        // The per-acre, per-lot and per-front-foot figures are shown as stored; none of them is
        // computed here.
        return String.format("Seller: %s<br>", valueOrEmpty(seller)) +
                String.format("Date: %s<br>", valueOrEmpty(date)) + String.format("Acres: %s<br>", valueOrEmpty(acres)) +
                String.format("Lots: %s<br>", valueOrEmpty(lots)) + String.format("Price: %s<br>", valueOrEmpty(price)) +
                String.format("$ / Acre: %s<br>", valueOrEmpty(pricePerAcre)) +
                String.format("$ / Lot: %s<br>", valueOrEmpty(pricePerLot)) +
                String.format("$ / Price Per Front Foot: %s<br>", valueOrEmpty(pricePerFrontFoot)) +
                String.format("Legal: %s<br>", valueOrEmpty(legal));
    }

    public String getTitle(){
        // Returns buyer as it is, without valueOrEmpty, in place of the Plot title.
        return buyer;
    }
}
