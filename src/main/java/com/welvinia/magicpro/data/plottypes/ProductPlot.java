/*
 * Product map record with an orange marker whose data all comes from the Plot constructor.
 * getTitleHtml gives a bold summary block. getHtml builds the detail HTML in a StringBuilder. It
 * adds a plan link when the internet address is long enough and a rounded $/SF figure when that
 * value parses. Except in the vinbs flavor, it also adds two image links keyed by subId and the
 * URL-encoded plan name.
 */
package com.welvinia.magicpro.data.plottypes;

import com.welvinia.magicpro.BuildConfig;
import com.welvinia.magicpro.R;
import com.welvinia.magicpro.data.Plot;

import java.net.URLEncoder;

import org.json.JSONObject;

public class ProductPlot extends Plot {

    public ProductPlot(){
        this(new JSONObject());
    }

    public ProductPlot(JSONObject obj){
        super(obj);
        mapMarkerColor = R.color.map_marker_orange;
    }

    public String getTitleHtml(){
        // The %% in the format string prints a literal percent sign after Co-Broke.
        return String.format("<b>Co-Broke %%:</b> %s<br><b>Phone:</b> %s<br><b>Specs:</b> %s<br><b>Incentives:</b> %s",
                valueOrEmpty(coBroke), valueOrEmpty(phoneNum), valueOrEmpty(specs), valueOrEmpty(incentives));
    }

    public String getHtml(){
        StringBuilder builder = new StringBuilder();
        // An address longer than four characters makes the plan name a link that opens in a new
        // target. An address of four characters or fewer, including an empty one, shows the name
        // as plain bold text.
        if (internetAddress.length() > 4){
            builder.append(String.format("<b>Plan Name: <a href=\"%s\" target=\"_blank\">%s</a></b><br>",
                                         valueOrEmpty(internetAddress), valueOrEmpty(planName)));
        }else{
            builder.append(String.format("<b>Plan Name: %s</b><br>", valueOrEmpty(planName)));
        }
        builder.append(String.format("Modeled: %s<br>", valueOrEmpty(modeled)));
        builder.append(String.format("Lot Size: %s<br>", valueOrEmpty(lotSize)));
        builder.append(String.format("Price: <span style=\"color:red;\">%s</span><br>", valueOrEmpty(cmPrice)));
        builder.append(String.format("SF: %s<br>", valueOrEmpty(sqft)));
        try{
            // Rounds to cents. "123.456" parses to 123.456, times 100 gives 12345.6, Math.round
            // gives 12346, and dividing by 100 prints 123.46. Text that does not parse, such as an
            // empty string, throws, and the $/SF line is left out.
            builder.append(String.format("$/SF: %.2f<br>", (float)Math.round(Float.parseFloat(valueOrEmpty(pricePerSqft)) * 100) / 100));
        }catch(Exception e){
        }
        builder.append(String.format("Levels: %s<br>", valueOrEmpty(levels)));
        builder.append(String.format("Bedrooms: %s<br/>", valueOrEmpty(numBedrooms)));
        builder.append(String.format("Baths: %s<br>", valueOrEmpty(numBaths)));
        builder.append(String.format("Gar: %s<br>", valueOrEmpty(numCarGarage)));
        builder.append(String.format("Elec Prov: %s<br>", valueOrEmpty(elecProvider)));
        builder.append(String.format("Gas Prov: %s<br>", valueOrEmpty(gasProvider)));
        builder.append(String.format("Solar: %s<br>", valueOrEmpty(solar)));
        builder.append(String.format("Specs: %s<br>", valueOrEmpty(specs)));
        // Image links are left out of the vinbs build
        if(!BuildConfig.FLAVOR.equals("vinbs")){
            // planName is URL-encoded so that spaces and symbols stay inside the name parameter.
            // If encoding throws on the first link, neither link is added, but the rest of the
            // HTML is still returned.
            try{
                builder.append(String.format("<a href=\"http://www.planviewer.example/cgi-bin/viewimage.php?type=e&id=%s&name=%s\" " +
                                "target=\"_blank\">View Elevations</a><br>", subId, URLEncoder.encode(planName, "UTF-8")));
                builder.append(String.format("<a href=\"http://www.planviewer.example/cgi-bin/viewimage.php?type=f&id=%s&name=%s\" " +
                        "target=\"_blank\">View Floorplan(s)</a><br>", subId, URLEncoder.encode(planName, "UTF-8")));
            }catch(Exception e){
            }
        }
        // The HTML ends after the Specs line in the vinbs flavor; in other flavors it ends after
        // the two image links.
        return builder.toString();
    }
}
