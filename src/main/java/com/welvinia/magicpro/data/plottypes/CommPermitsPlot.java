/*
 * Commercial permit map record with a red marker that reads no keys beyond what Plot reads. It
 * overrides the title so that it falls back to a fixed label, and it renders twelve labelled
 * fields as an HTML fragment.
 */
package com.welvinia.magicpro.data.plottypes;

import com.welvinia.magicpro.R;
import com.welvinia.magicpro.data.Plot;

import org.json.JSONObject;

public class CommPermitsPlot extends Plot {

    public CommPermitsPlot(){
        this(new JSONObject());
    }

    public CommPermitsPlot(JSONObject obj){
        super(obj);
        // Set after super(obj), so it overrides any color that Plot assigned.
        mapMarkerColor = R.color.map_marker_red;
    }

    /**
     * Returns owner only when both date and owner are non-empty. For example, owner "X" with an
     * empty date still yields the fixed label.
     */
    public String getTitle(){
        if(date.isEmpty() || owner.isEmpty()){
            return "Commercial Permits";
        }
        return owner;
    }

    public String getHtml(){
        // Every field is used as the Plot constructor filled it, since this class assigns none of
        // them.
        return String.format("Owner: %s<br>", valueOrEmpty(owner)) +
                String.format("Permit Date: %s<br>", valueOrEmpty(permitDate)) +
                String.format("Work Description: %s<br>", valueOrEmpty(workDescription)) +
                String.format("Sq. Footage: %s<br>", valueOrEmpty(sqft)) +
                String.format("Lot: %s<br>", valueOrEmpty(lot)) +
                String.format("Address: %s<br>", valueOrEmpty(address)) +
                String.format("City: %s<br>", valueOrEmpty(city)) +
                String.format("State: %s<br>", valueOrEmpty(state)) +
                String.format("Zip: %s<br>", valueOrEmpty(zip)) +
                String.format("Legal Description: %s<br>", valueOrEmpty(legalDescription)) +
                String.format("Contractor: %s<br>", valueOrEmpty(contractor)) +
                String.format("Contractor Phone: %s<br>", valueOrEmpty(contractorPhone));
    }
}
