/*
 * Holds one map record read from a JSON object whose keys are column names, storing each field as
 * a trimmed string and each absent key as "". The JSON constructor fills every field in one pass,
 * derives the map location from latitude and longitude, and rounds two averages to two decimals.
 * createFromJSONObject chooses a subtype by source id. The title and HTML methods give the base
 * output: a two-line builder/subdivision title and empty HTML.
 */
package com.welvinia.magicpro.data;

import com.google.android.gms.maps.model.LatLng;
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

import org.json.JSONException;
import org.json.JSONObject;

public class Plot {
	public String plotId, plotNumber, builder, cmPrice, coBroke, defaultSort, elecProvider, gasProvider, internetAddress;
	public String latitude, longitude, lotSize, numBaths, numBedrooms, numCarGarage, phoneNum, planName, pricePerSqft, levels, schoolDistrict, solar, specs, sqft;
	public String subdivision, subId, zip, incentives, modeled;
	public int mapMarkerColor;
    public LatLng location;
	public String avgBase, avgSales, plattedLots, availableLots, paymentsTwelveMonth, paymentsSixMonthAvg;
    public String coeTwelveMonth, coeSixMonthAvg;
    public String platNumber, newOrders;
    public String traffic;
    public String buyer, seller, date, acres, lots, price, pricePerAcre, pricePerLot, pricePerFrontFoot, legal, address, city, state;
    public String salesPrice, titleCompany, mortgageCompany, masterPlan, planNumber;
    public String sumPermitsTwelveMonth, sumPermitsSixMonth;
    public String locationLabel, lotNumber;
    public String lastName;
    public String permitDate, lot, permitNumber, workDescription, legalDescription, contractor, contractorPhone, owner, type;
    public String buyerLastName, commuse, downPayment, mortgageAmount, methodOfFinancing, propertyAddress, propertyCity, propertyState, propertyZip, sellerCode;

	/**
	 * An empty object leaves every string field "" and location null, because parsing "" as a
	 * double fails.
	 */
	public Plot() {
		this(new JSONObject());
	}

	/**
	 * A missing key gives "". A present key is read as text, so a number becomes its digits and a
	 * JSON null becomes "null", which valueOrEmpty later maps to "".
	 */
	protected static String getValue(JSONObject obj, String key) throws JSONException {
		return obj.has(key) ? obj.getString(key).trim() : "";
	}
	
	public Plot(JSONObject obj) {
		// A JSONException from any read ends parsing, so the fields after that point keep the Java
		// default null rather than "".
		try {
			plotId = getValue(obj, "PlotId");
			plotNumber = getValue(obj, "PlotNumber");
			builder = getValue(obj, "BUILDER");
			cmPrice = getValue(obj, "CM PRICE");
			coBroke = getValue(obj, "COBROKE");
			defaultSort = getValue(obj, "DefaultSort");
			elecProvider = getValue(obj, "ELECPROV");
			gasProvider = getValue(obj, "GASPROV");
			internetAddress = getValue(obj, "INTERNET ADDRESS");

			// One leading and one trailing '#' are removed, so "#abc#" becomes "abc"; inner '#'
			// characters stay.
			if(internetAddress.startsWith("#")) {
			    internetAddress = internetAddress.substring(1);
			}

			if(internetAddress.endsWith("#")) {
				internetAddress = internetAddress.substring(0, internetAddress.length() - 1);
			}

			latitude = getValue(obj, "LATITUDE");
			longitude = getValue(obj, "LONGITUDE");
			lotSize = getValue(obj, "LOT SIZE");
			numBaths = getValue(obj, "NUM BATHS");
			numBedrooms = getValue(obj, "NUM BDRMS");
			numCarGarage = getValue(obj, "NUM GAR");
			phoneNum = getValue(obj, "PHONE#");
			planName = getValue(obj, "PLAN NAME");
			pricePerSqft = getValue(obj, "PRICE PER SQFT");
			levels = getValue(obj, "LEVELS");
			schoolDistrict = getValue(obj, "SCHOOL DIST");
			solar = getValue(obj, "SOLAR");
			specs = getValue(obj, "SPECS");
			sqft = getValue(obj, "SQ FT");
			subdivision = getValue(obj, "SUBDIVISIO");
			subId = getValue(obj, "SUBID");
			zip = getValue(obj, "ZIP");
			incentives = getValue(obj, "incentives");
			modeled = getValue(obj, "MODELED");
			try {
				location = new LatLng(Double.parseDouble(latitude), Double.parseDouble(longitude));
			}
			catch(NumberFormatException e) {
				// Missing or malformed coordinates leave the location unset
				location = null;
			}
			avgBase = getValue(obj, "AVGBASE");
			avgSales = getValue(obj, "AVGSALE");
			plattedLots = getValue(obj, "PLATTEDLOTS");
			availableLots = getValue(obj, "AVAILLOTS");
			paymentsTwelveMonth = getValue(obj, "PMTS12MO");
			paymentsSixMonthAvg = getValue(obj, "PMTS6MOAVG");
			// Rounds to two decimals, so "3.456" becomes "3.46". Text that is not a number, such as
			// a JSON null's "null", is kept as it came.
			try {
				paymentsSixMonthAvg = paymentsSixMonthAvg.length() > 0 ? String.format("%.2f", Float.parseFloat(paymentsSixMonthAvg)) : paymentsSixMonthAvg;
			}
			catch(NumberFormatException e) {
			}
			coeTwelveMonth = getValue(obj, "COE12MO");
			coeSixMonthAvg = getValue(obj, "COE6MOAVG");
			// Same two-decimal formatting, keeping text that is not a number.
			try {
				coeSixMonthAvg = coeSixMonthAvg.length() > 0 ? String.format("%.2f", Float.parseFloat(coeSixMonthAvg)) : coeSixMonthAvg;
			}
			catch(NumberFormatException e) {
			}
			platNumber = getValue(obj, "PLATNUM");
			newOrders = getValue(obj, "NEWORDERS");
			traffic = getValue(obj, "TRAFFIC");
            buyer = getValue(obj, "BUYER");
			seller = getValue(obj, "SELLER");
            date = getValue(obj, "DATE");
            acres = getValue(obj, "ACRES");
            lots = getValue(obj, "LOTS");
            price = getValue(obj, "PRICE");
            pricePerAcre = getValue(obj, "PRICE PR AC");
            pricePerLot = getValue(obj, "PRICE PER LOT");
            pricePerFrontFoot = getValue(obj, "PRICE PER FRONT FOOT");
            legal = getValue(obj, "LEGAL");
            address = getValue(obj, "ADDRESS");
            city = getValue(obj, "CITY");
            state = getValue(obj, "STATE");

            salesPrice = getValue(obj, "SALEPRICE");
            titleCompany = getValue(obj, "TITLECO");
            mortgageCompany = getValue(obj, "MORTGAGECO");
            masterPlan = getValue(obj, "MASTPLAN");
            planNumber = getValue(obj, "PLANNUM");

            sumPermitsTwelveMonth = getValue(obj, "PSUM12MO");
            sumPermitsSixMonth = getValue(obj, "PSUM6MO");

            locationLabel = getValue(obj, "LOCATION");
            lotNumber = getValue(obj, "LOT NUM");

            lastName = getValue(obj, "LASTNAME");
            permitDate = getValue(obj, "PERMIT DATE");
            lot = getValue(obj, "LOT");
            permitNumber = getValue(obj, "PERMIT NUM");
            workDescription = getValue(obj, "WORK DESCR");
            legalDescription = getValue(obj, "LEGAL DESC");
            contractor = getValue(obj, "CONTRACTOR");
            contractorPhone = getValue(obj, "CONTRACTOR PHONE");
            owner = getValue(obj, "OWNER");
            type = getValue(obj, "TYPE");

            buyerLastName = getValue(obj, "BUYER LAST NAME");
            commuse = getValue(obj, "COMMUSE");
            downPayment = getValue(obj, "DOWNPAYMNT");
            mortgageAmount = getValue(obj, "MTGAMOUNT");
            methodOfFinancing = getValue(obj, "METHOD OF FIN");
            propertyAddress = getValue(obj, "PROPERTY ADDRESS");
            propertyCity = getValue(obj, "PROPCITY");
            propertyState = getValue(obj, "PROPSTATE");
            propertyZip = getValue(obj, "PROPZIP");
            sellerCode = getValue(obj, "SELLER CODE");
		}
		catch(JSONException e) {
		}
	}

    public static Plot createFromJSONObject(JSONObject obj, String sourceId) {
        // Source ids are compared as exact strings, so "01", null, "8" or any unlisted id falls
        // through to a base Plot.
        if("1".equals(sourceId))        return new AbsorptionPlot(obj);
        else if("2".equals(sourceId))   return new ProductPlot(obj);
        else if("3".equals(sourceId))   return new LandSalesPlot(obj);
        else if("4".equals(sourceId))   return new NewHomeCOEPlot(obj);
        else if("5".equals(sourceId))   return new PermitsByPlanPlot(obj);
        else if("6".equals(sourceId))   return new FutureSubdivisionsPlot(obj);
        else if("7".equals(sourceId))   return new ResaleClosingPlot(obj);
        else if("9".equals(sourceId))   return new NewHomePermitsPlot(obj);
        else if("10".equals(sourceId))  return new SolarPoolPermitsPlot(obj);
        else if("11".equals(sourceId))  return new CommPermitsPlot(obj);
        else if("12".equals(sourceId))  return new CommClosingsPlot(obj);
        else                            return new Plot(obj);
    }

    public String getTitle() {
        // Builder and subdivision go on separate lines; an empty builder leaves the first line
        // blank.
        return String.format("%s\n%s", this.builder, this.subdivision);
    }

    /**
     * Both return "" here, so a plain Plot has no HTML title or body.
     */
    public String getTitleHtml() { return ""; }
	public String getHtml() { return ""; }


    public String valueOrEmpty(String s) {
        // Treats null and the literal text "null", which a JSON null produces through getValue, as
        // empty.
        return s == null || s.equals("null") ? "" : s;
    }
}
