/*
 * Builds a saved-search entry from a JSON object, reading its id and name as trimmed strings and
 * its request date from a number of milliseconds embedded in parentheses. An absent or unreadable
 * date leaves requestDate null, while a JSON read error makes the factory return null.
 */
package com.welvinia.magicpro.data;

import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class SavedSearch {
    public String listId;
    public String name;
    public Date requestDate;

    public SavedSearch() {
        listId = "";
        name = "";
        requestDate = null;
    }

    protected static String getValue(JSONObject obj, String key) throws JSONException {
        return obj.has(key) ? obj.getString(key).trim() : "";
    }

    public static SavedSearch createFromJSONObject(JSONObject obj) {
        try {
            SavedSearch savedSearch = new SavedSearch();
            savedSearch.listId = getValue(obj, "Id");
            savedSearch.name = getValue(obj, "Name");

            String stringDate = getValue(obj, "RequestDate");
            // Takes the first run of digits directly enclosed in parentheses. For example,
            // "x(1000)y" gives 1000 ms after the epoch, while "(-5)" or "(123+0100)" does not
            // match, so requestDate stays null.
            Pattern pattern = Pattern.compile("\\((\\d+)\\)");
            Matcher matcher = pattern.matcher(stringDate);

            if(matcher.find()) {
                try {
                    // A digit run too long for a long throws NumberFormatException, which is
                    // caught, leaving requestDate null.
                    long time = Long.parseLong(matcher.group(1));
                    savedSearch.requestDate = new Date(time);
                }
                catch (Exception e) {

                }
            }

            return savedSearch;
        }
        catch (JSONException e) {
            // Callers must handle a null result.
            return null;
        }
    }
}
