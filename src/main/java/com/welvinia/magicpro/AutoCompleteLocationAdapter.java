package com.welvinia.magicpro;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import com.welvinia.magicpro.api.WebService;
import com.welvinia.magicpro.api.WebServiceCallback;
import com.welvinia.magicpro.api.WebServiceConnection;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Location suggestions for the typed text, asked from the location service. The service replies
 * {"locations": [{"name": ..., "value": ...}, ...]}; the list is replaced when the reply arrives,
 * which refreshes the drop-down, and stays as it was when the request fails.
 */
public class AutoCompleteLocationAdapter extends ArrayAdapter<AutoCompleteLocationAdapter.Location> {

    /**
     * The resource is the row layout; rows show each Location's toString(), its name.
     */
    public AutoCompleteLocationAdapter(Context context, int resource) {
        super(context, resource);
    }

    @Override
    public Filter getFilter() {
        return filter;
    }

    protected final Filter filter = new Filter() {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // Returns nothing on the filter thread. The list is filled later from the reply, not
            // from these results.
            return new FilterResults();
        }

        /**
         * Runs on the main thread, where the request is started; its reply comes back there too.
         */
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // The view filters with no text when its text is shorter than the threshold.
            if (constraint == null) {
                return;
            }
            new WebService().getLocations(constraint.toString(), new WebServiceCallback() {
                @Override
                public void onSuccess(WebServiceConnection request, JSONObject response) {
                    try {
                        JSONArray locationsArr = response.getJSONArray("locations");
                        ArrayList<Location> locations = new ArrayList<>();
                        for (int i = 0; i < locationsArr.length(); i++) {
                            JSONObject obj = locationsArr.getJSONObject(i);
                            // getString throws when an entry lacks name or value, so one bad entry
                            // drops the whole reply and keeps the old list.
                            locations.add(new Location(obj.getString("name"), obj.getString("value")));
                        }
                        // clear and addAll each notify the view by default, so the drop-down
                        // redraws with the new suggestions.
                        clear();
                        addAll(locations);
                    } catch (JSONException e) {
                        // A reply without a "locations" array leaves the previous suggestions in
                        // place.
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(WebServiceConnection request, Exception ex) {
                }
            });
        }
    };

    /**
     * A suggested location: name is shown in the list and the search box, value is what the
     * filter sends.
     */
    public static class Location {
        public String name;
        public String value;

        public Location(String name, String value) {
            this.name = name;
            this.value = value;
        }

        @Override
        public String toString() {
            // The drop-down row and the text put into the box after a pick both come from
            // toString, so both show the name.
            return this.name;
        }
    }
}
