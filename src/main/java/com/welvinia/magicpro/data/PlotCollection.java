/*
 * Groups plots under a plot number so that several records can share one key, for example one map
 * position. The first plot added for a number supplies that number's location.
 */
package com.welvinia.magicpro.data;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

public class PlotCollection {
	protected HashMap<String, ArrayList<Plot>> plots = new HashMap<String, ArrayList<Plot>>();
	
	public void addPlot(Plot plot, String plotNumber) {
		// The list is created on first use; the same plot added twice is stored twice.
		if(!this.plots.containsKey(plotNumber)) {
			this.plots.put(plotNumber, new ArrayList<Plot>());
		}
		
		this.plots.get(plotNumber).add(plot);
	}
	
	public LatLng getLocationForPlotNumber(String plotNumber) {
		// Uses the first plot's location, which is itself null when that plot had unparseable
		// coordinates. An unknown number also gives null.
		return this.plots.containsKey(plotNumber) ? this.plots.get(plotNumber).get(0).location : null;
	}
	
	public ArrayList<Plot> getPlotsForPlotNumber(String plotNumber) {
		// Returns the stored list itself, so changes to it change the collection.
		return this.plots.containsKey(plotNumber) ? this.plots.get(plotNumber) : null;
	}
	
	public void clear() {
		this.plots.clear();
	}
	
	public Set<String> getPlotNumbers() {
		// The key set is a live view of the map, so clear() empties a set obtained earlier.
		return this.plots.keySet();
	}
}
