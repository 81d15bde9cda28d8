/*
 * New-home COE map record with a moss marker. The constructor reads subdivision and lot size again
 * under its own keys, and getHtml renders nine fields with the sales price in red. getTitle adds
 * the date on a second line after the Plot title.
 */
package com.welvinia.magicpro.data.plottypes;

import com.welvinia.magicpro.R;
import com.welvinia.magicpro.data.Plot;

import org.json.JSONException;
import org.json.JSONObject;

public class NewHomeCOEPlot extends Plot {

    public NewHomeCOEPlot(){
        this(new JSONObject());
    }

    public NewHomeCOEPlot(JSONObject obj){
        super(obj);
        mapMarkerColor = R.color.map_marker_moss;
        // If the SUBDIVISIN read throws, LOTSIZE is not read; the exception is dropped and
        // construction goes on.
        try{
            subdivision = getValue(obj, "SUBDIVISIN");
            lotSize = getValue(obj, "LOTSIZE");
        }catch(JSONException e){
        }
    }

    public String getHtml(){
        // Only the sales price is wrapped in an inline red span; the other lines are plain label
        // lines.
        return String.format("Builder: %s<br>", valueOrEmpty(builder)) +
                String.format("Address: %s<br>", valueOrEmpty(address)) +
                String.format("City: %s<br>", valueOrEmpty(city)) +
                String.format("State: %s<br>", valueOrEmpty(state)) +
                String.format("Zip: %s<br>", valueOrEmpty(zip)) +
                String.format("Sales Price: <span style=\"color:red;\">%s</span><br>", valueOrEmpty(salesPrice)) +
                String.format("Lot Size: %s<br>", valueOrEmpty(lotSize)) +
                String.format("Title Company: %s<br>", valueOrEmpty(titleCompany)) +
                String.format("Mortgage Company: %s<br>", valueOrEmpty(mortgageCompany));
    }

    public String getTitle(){
        // Uses a plain newline, not <br>. For example, title T and date D give "T", a newline,
        // then "D".
        return String.format("%s\n%s", super.getTitle(), date);
    }
}
