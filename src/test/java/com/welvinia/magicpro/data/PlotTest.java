/*
 * Checks how Plot.createFromJSONObject reads one result row for a given source table id. It picks
 * the Plot subclass and marker colour, trims and defaults fields, formats numbers, and builds
 * titles and HTML. Rows are built with the plot helper from alternating key and value arguments,
 * and each test asserts the fields or text that come out.
 */
package com.welvinia.magicpro.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.maps.model.LatLng;
import com.welvinia.magicpro.R;
import com.welvinia.magicpro.data.plottypes.AbsorptionPlot;
import com.welvinia.magicpro.data.plottypes.CommClosingsPlot;
import com.welvinia.magicpro.data.plottypes.CommPermitsPlot;
import com.welvinia.magicpro.data.plottypes.FutureSubdivisionsPlot;
import com.welvinia.magicpro.data.plottypes.LandSalesPlot;
import com.welvinia.magicpro.data.plottypes.NewHomeCOEPlot;
import com.welvinia.magicpro.data.plottypes.NewHomePermitsPlot;
import com.welvinia.magicpro.data.plottypes.PermitsByPlanPlot;
import com.welvinia.magicpro.data.plottypes.ProductPlot;
import com.welvinia.magicpro.data.plottypes.ResaleClosingPlot;
import com.welvinia.magicpro.data.plottypes.SolarPoolPermitsPlot;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;

/** Robolectric for its en-US default locale: the plots format decimals with the default one. */
@RunWith(RobolectricTestRunner.class)
public class PlotTest {
    /**
     * Values are Objects so a test can pass JSONObject.NULL as well as strings. The arguments must
     * come in pairs, each key a String.
     */
    private static Plot plot(String sourceId, Object... keysAndValues) throws Exception {
        JSONObject row = new JSONObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            row.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return Plot.createFromJSONObject(row, sourceId);
    }

    @Test
    public void sourceTableChoosesPlotTypeAndMarkerColour() throws Exception {
        Object[][] types = {{"1", AbsorptionPlot.class, R.color.map_marker_grey},
                {"2", ProductPlot.class, R.color.map_marker_orange}, {"3", LandSalesPlot.class, R.color.map_marker_green},
                {"4", NewHomeCOEPlot.class, R.color.map_marker_moss}, {"5", PermitsByPlanPlot.class, R.color.map_marker_blue},
                {"6", FutureSubdivisionsPlot.class, R.color.map_marker_lightblue},
                {"7", ResaleClosingPlot.class, R.color.map_marker_magenta},
                {"9", NewHomePermitsPlot.class, R.color.map_marker_purple},
                {"10", SolarPoolPermitsPlot.class, R.color.map_marker_lightpurple},
                {"11", CommPermitsPlot.class, R.color.map_marker_red}, {"12", CommClosingsPlot.class, R.color.map_marker_yellow},
                {"8", Plot.class, 0}, {null, Plot.class, 0}};
        // Ids "8" and null are not in the table, so they fall back to the base Plot with marker
        // colour 0.
        for (Object[] type : types) {
            Plot p = plot((String) type[0]);
            assertEquals(type[1], p.getClass());
            assertEquals(type[2], p.mapMarkerColor);
        }
    }

    @Test
    public void fieldsAreTrimmedDefaultedAndConverted() throws Exception {
        Plot p = plot("1", "PlotNumber", " 7 ", "INTERNET ADDRESS", "#http://plans.example/a#", "LATITUDE", "34.095",
                "LONGITUDE", "-111.215", "PMTS6MOAVG", "3.456", "COE6MOAVG", "2", "SUBDIVISN", "Pine Hollow", "SUBDIVISIO", "x");
        // The plot number is trimmed, a missing BUILDER becomes "", and the '#' marks around the
        // address are stripped.
        assertEquals("7", p.plotNumber);
        assertEquals("", p.builder);
        assertEquals("http://plans.example/a", p.internetAddress);
        assertEquals(new LatLng(34.095, -111.215), p.location);
        // Six-month averages are rounded to two decimals under the default locale: "3.456" becomes
        // "3.46" and "2" becomes "2.00".
        assertEquals("3.46", p.paymentsSixMonthAvg);
        assertEquals("2.00", p.coeSixMonthAvg);
        // Type 1 takes its subdivision from SUBDIVISN and ignores SUBDIVISIO. Type 4 reads
        // SUBDIVISIN, and types 5 and 9 read SUBDIVISIO along with SQFT.
        assertEquals("Pine Hollow", p.subdivision);
        assertEquals("Mesa Vista", plot("4", "SUBDIVISIN", "Mesa Vista").subdivision);
        for (String permits : new String[]{"5", "9"}) {
            Plot permit = plot(permits, "SUBDIVISIO", "Juniper Ridge", "SQFT", "1850");
            assertEquals(Arrays.asList("Juniper Ridge", "1850"), Arrays.asList(permit.subdivision, permit.sqft));
        }
        Plot unrounded = plot("1", "PMTS6MOAVG", JSONObject.NULL, "COE6MOAVG", "n/a", "ZIP", "85541");
        // Values that are not numbers pass through unformatted: JSON null becomes the text "null",
        // and "n/a" stays as it is.
        assertEquals(Arrays.asList("null", "n/a", "85541"), Arrays.asList(unrounded.paymentsSixMonthAvg, unrounded.coeSixMonthAvg, unrounded.zip));
        // An empty latitude leaves the location null instead of failing.
        assertNull(plot("2", "LATITUDE", "", "LONGITUDE", "-111.215").location);
    }

    @Test
    public void titleFollowsThePlotType() throws Exception {
        Object[] row = {"BUILDER", "Sample Homes", "SUBDIVISIO", "Juniper Ridge", "BUYER", "Ann Lee", "DATE", "01/02/2015", "OWNER", "Bob Ray"};
        // The same row gives a different title per type: builder and subdivision for type 2, the
        // buyer for type 3, and builder, a blank line and the date for type 4.
        assertEquals("Sample Homes\nJuniper Ridge", plot("2", row).getTitle());
        assertEquals("Ann Lee", plot("3", row).getTitle());
        assertEquals("Sample Homes\n\n01/02/2015", plot("4", row).getTitle());
        assertEquals("Bob Ray", plot("11", row).getTitle());
        // With OWNER alone, type 11 falls back to the fixed title "Commercial Permits".
        assertEquals("Commercial Permits", plot("11", "OWNER", "Bob Ray").getTitle());
        assertEquals("Sample Homes\nJuniper Ridge<br>Specs: 2<br>", plot("1", "BUILDER", "Sample Homes", "SUBDIVISN", "Juniper Ridge", "SPECS", "2").getTitleHtml());
    }

    @Test
    public void productHtmlLinksThePlanAndSkipsABadPricePerFoot() throws Exception {
        Plot linked = plot("2", "INTERNET ADDRESS", "http://plans.example/aspen", "PLAN NAME", "The Aspen", "SUBID", "101",
                "PRICE PER SQFT", "156.7", "LEVELS", "1", "COBROKE", "3", "PHONE#", JSONObject.NULL);
        String html = linked.getHtml();
        // A usable address makes the plan name a link, and "156.7" is shown as "156.70" dollars
        // per square foot.
        assertTrue(html.startsWith("<b>Plan Name: <a href=\"http://plans.example/aspen\" target=\"_blank\">The Aspen</a></b><br>"));
        assertTrue(html.contains("$/SF: 156.70<br>Levels: 1<br>"));
        // The image link uses SUBID and the plan name form-encoded, so the space in "The Aspen"
        // becomes '+'.
        assertTrue(html.contains("viewimage.php?type=f&id=101&name=The+Aspen\""));
        // The JSON null phone comes out as an empty value.
        assertEquals("<b>Co-Broke %:</b> 3<br><b>Phone:</b> <br><b>Specs:</b> <br><b>Incentives:</b> ", linked.getTitleHtml());

        // An address of "#n/a#" gives plain text with no link, and the empty price per square foot
        // drops the $/SF line entirely while Levels is still shown.
        String plain = plot("2", "INTERNET ADDRESS", "#n/a#", "PLAN NAME", "The Birch", "PRICE PER SQFT", "", "LEVELS", "2").getHtml();
        assertTrue(plain.startsWith("<b>Plan Name: The Birch</b><br>"));
        assertFalse(plain.contains("$/SF"));
        assertTrue(plain.contains("Levels: 2<br>"));
    }

    @Test
    public void collectionGroupsPlotsByPlotNumber() throws Exception {
        Plot first = plot("2", "PlotNumber", "1");
        Plot second = plot("2", "PlotNumber", "1");
        Plot other = plot("2", "PlotNumber", "2");
        PlotCollection collection = new PlotCollection();
        for (Plot p : new Plot[]{first, second, other}) {
            collection.addPlot(p, p.plotNumber);
        }
        assertEquals(new HashSet<>(Arrays.asList("1", "2")), collection.getPlotNumbers());
        // Plots sharing a number stay together in the order they were added. A number that was
        // never added gives null, not an empty list.
        assertEquals(Arrays.asList(first, second), collection.getPlotsForPlotNumber("1"));
        assertNull(collection.getPlotsForPlotNumber("3"));
    }
}
