/*
 * Drives the filter screen under Robolectric against AppHarness's server and checks which inputs
 * it shows and what the shared FilterManager holds once filters are applied. Each test sets the
 * data roles and opens the screen, then works its inputs through the helpers. picker follows the
 * intent an input starts into a CheckableListActivity, pick taps rows there and presses Done, and
 * loaded waits out the loading dialog. value, edit and shown read results back from the screen's
 * own views. Taps follow CheckableListActivity's rules, so in a multi-select list a tap on a
 * checked row unchecks it.
 */
package com.welvinia.magicpro;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welvinia.magicpro.common.AppHarness;
import com.welvinia.magicpro.common.EventDispatcher;
import com.welvinia.magicpro.common.SharedData;
import com.welvinia.magicpro.common.Util;
import com.welvinia.magicpro.components.FilterInput;
import com.welvinia.magicpro.data.filters.DateRangeCondition;
import com.welvinia.magicpro.data.filters.FilterManager;
import com.welvinia.magicpro.data.filters.ListCondition;
import com.welvinia.magicpro.data.filters.MinMaxCondition;
import com.welvinia.magicpro.data.filters.NameValuePairCondition;
import com.welvinia.magicpro.data.filters.TextCondition;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;


@RunWith(RobolectricTestRunner.class)
public class FilterActivityTest extends AppHarness {
    /**
     * Labels the screen shows for the default Product report type, top to bottom; three tests
     * compare against them.
     */
    private static final List<String> PRODUCT_INPUTS = asList("Report Type", "Levels", "Beds", "Baths", "Garage",
            "State", "County", "City", "Zip", "Mast Plan", "Builder", "Subdivision", "Prod Type", "Sq Ft",
            "Base Price", "Lot Width");

    private final List<String> events = new ArrayList<>();
    /**
     * Records only event names; the first test registers it for the filters-updated event before
     * opening the screen.
     */
    private final EventDispatcher.EventListener listener = (name, data) -> events.add(name);


    @Test
    public void pickedFiltersAreAppliedToTheSearch() {
        // Login needs an account on the harness server, and the test waits until login starts its
        // next activity before going on.
        AppHarness.SERVER.setAccountLevel("demo@reports.example", 1);
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        login.emailEditText.setText("demo@reports.example");
        login.passwordEditText.setText("demo1234");
        login.loginButton.performClick();
        AppHarness.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        // Registered before the screen opens, so the single event from applying is caught.
        EventDispatcher.getSharedInstance().on(EventDispatcher.EVENT_FILTERS_UPDATED, listener);
        FilterActivity a = loaded(Robolectric.buildActivity(FilterActivity.class).setup().get());
        // A fresh screen starts on the Product report type.
        assertEquals("Product", value(a.reportTypeInput));

        pick(a, a.reportTypeInput, "Resale Closings");
        // Switching the report type replaces the shown inputs, here with the Resale Closings set
        // ending in Date and COE Price.
        assertEquals(asList("Report Type", "State", "County", "City", "Zip", "Subdivision", "Date", "COE Price"), shown(a));
        // Tapping New Mexico toggles it; the applied states end as AZ alone, and counties and
        // cities narrow with it.
        pick(a, a.statesInput, "New Mexico");
        assertEquals("Gila, Navajo", value(a.countiesInput));
        assertEquals("Payson, Heber", value(a.citiesInput));
        // Tapping the checked Navajo unchecks it, leaving Gila, and the cities narrow from Payson,
        // Heber to Payson.
        pick(a, a.countiesInput, "Navajo");
        assertEquals("Payson", value(a.citiesInput));
        edit(a.zipCodeInput, R.id.valueEditText).setText("85541");
        edit(a.coePriceInput, R.id.minEditText).setText("200000");
        edit(a.coePriceInput, R.id.maxEditText).setText("300000");
        // Months are zero-based in the date dialog, where 0 is January, so these set 01/15/2024
        // and 06/30/2024.
        pickDate(a, R.id.minEditText, 2024, 0, 15);
        pickDate(a, R.id.maxEditText, 2024, 5, 30);
        assertEquals("06/30/2024", edit(a.dateInput, R.id.maxEditText).getText().toString());
        // The neutral button clears the maximum date; the main looper is idled so the change
        // reaches the field.
        datePicker(a, R.id.maxEditText).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", edit(a.dateInput, R.id.maxEditText).getText().toString());

        // The subdivision input opens SearchableListActivity; the search runs against the server,
        // so the test waits for exactly one match.
        a.subdivisionInput.getView().performClick();
        SearchableListActivity search = Robolectric.buildActivity(SearchableListActivity.class,
                shadowOf(a).getNextStartedActivity()).setup().get();
        search.searchEditText.setText("juniper");
        AppHarness.waitFor(() -> search.getListAdapter().getCount() == 1);
        shadowOf(search.listView).clickFirstItemContainingText("Juniper Ridge");
        search.doneButton.performClick();
        assertEquals("Juniper Ridge", value(a.subdivisionInput));

        // Applying fires filters-updated once, finishes the screen and leaves the choices in the
        // shared FilterManager, which is checked below.
        a.footerResultsButton.performClick();
        assertEquals(asList("filters-updated"), events);
        assertTrue(a.isFinishing());
        FilterManager fm = SharedData.getSharedInstance().getFilterManager();
        // Resale Closings is read back as source table 7, and the states and counties as their
        // values AZ and 1.
        assertEquals("7", fm.sourceTable.sourceTableId);
        assertEquals(asList("AZ"), fm.locationStates);
        assertEquals(asList("1"), fm.locationCounties);
        assertEquals(asList("1"), ((ListCondition) fm.getCondition(FilterManager.CONDITION_CITY_ID)).values);
        // The zip text, COE price range and dates land in conditions 32, 4 and 16; the cleared
        // maximum date is null.
        assertEquals("85541", ((TextCondition) fm.getCondition(32)).value);
        MinMaxCondition coePrice = (MinMaxCondition) fm.getCondition(4);
        assertEquals(asList("200000", "300000"), asList(coePrice.minValue, coePrice.maxValue));
        DateRangeCondition date = (DateRangeCondition) fm.getCondition(16);
        assertEquals("01/15/2024", Util.formatDate(date.minValue));
        assertNull(date.maxValue);
        NameValuePairCondition subdivision = (NameValuePairCondition) fm.getCondition(1024);
        // The subdivision condition holds both the value 101 and the shown name.
        assertEquals(asList("101", "Juniper Ridge"), asList(subdivision.value, subdivision.name));
    }

    @Test
    public void appliedListSelectionIsKeptWhenTheListsReload() {
        FilterActivity a = open(4095);
        pick(a, a.citiesInput, "Payson");
        a.headerResultsButton.performClick();

        // A fresh screen rebuilds its lists from the server but still shows the applied city
        // selection.
        FilterActivity again = open(4095);
        assertEquals("Star Valley, Heber", value(again.citiesInput));
        // Unchecking Navajo narrows the shown cities to Star Valley, while the applied city
        // condition reads ids 2 and 4.
        pick(again, again.countiesInput, "Navajo");
        assertEquals("Star Valley", value(again.citiesInput));
        assertEquals(asList("2", "4"), ((ListCondition) SharedData.getSharedInstance().getFilterManager().getCondition(FilterManager.CONDITION_CITY_ID)).values);
    }

    @Test
    public void reportTypeMaskDecidesShownAndAppliedInputs() {
        FilterActivity a = open(4095);
        assertEquals(PRODUCT_INPUTS, shown(a));
        // Beds is a radio group, and the test clicks the child whose text is 3.
        ViewGroup beds = (ViewGroup) a.bedsInput.getView().findViewById(R.id.valueRadioGroup);
        for (int i = 0; i < beds.getChildCount(); i++) {
            if (((TextView) beds.getChildAt(i)).getText().toString().equals("3")) {
                beds.getChildAt(i).performClick();
            }
        }
        edit(a.sqftFilterInput, R.id.minEditText).setText("1500");

        // Land Sales hides beds and square feet, yet the applied filter below still carries a beds
        // value of 3.
        pick(a, a.reportTypeInput, "Land Sales");
        assertEquals(asList("Report Type", "State", "County", "City", "Zip", "Date"), shown(a));
        a.headerResultsButton.performClick();
        FilterManager fm = SharedData.getSharedInstance().getFilterManager();
        // Land Sales is read back as source table 3.
        assertEquals("3", fm.sourceTable.sourceTableId);
        assertEquals("3", fm.qConditions.get("numbdrms"));
        assertEquals("1", ((MinMaxCondition) fm.getCondition(8)).minValue);
    }

    @Test
    public void reportTypesOfferedFollowDataRolesButNeverType8() {
        // Only these two bits of the data roles are set, and only Product and Land Sales are
        // offered.
        FilterActivity a = open(4 | 128);
        assertEquals(asList("Product", "Land Sales"), rows(picker(a, a.reportTypeInput), false));
    }

    @Test
    public void pickerKeepsOneCheckedInSingleChoiceAndSelectsAllOrNoneInMultipleChoice() {
        FilterActivity a = open(4095);
        CheckableListActivity types = picker(a, a.reportTypeInput);
        // The report type picker is single-select, so its select all/none header is hidden.
        assertEquals(View.GONE, types.headerContainer.getVisibility());
        assertEquals(asList("Product"), rows(types, true));
        shadowOf(types.listView).clickFirstItemContainingText("Land Sales");
        shadowOf(types.listView).clickFirstItemContainingText("Absorption");
        shadowOf(types.listView).clickFirstItemContainingText("Absorption");
        // Single-select keeps the last tapped row checked, and tapping it again does not uncheck
        // it.
        assertEquals(asList("Absorption"), rows(types, true));
        // Cancel finishes the picker without calling its listener, so the report type and inputs
        // stay at Product.
        types.cancelButton.performClick();
        assertTrue(types.isFinishing());
        assertEquals("Product", value(a.reportTypeInput));
        assertEquals(PRODUCT_INPUTS, shown(a));

        CheckableListActivity counties = picker(a, a.countiesInput);
        // The counties picker is multi-select and shows the header.
        assertEquals(View.VISIBLE, counties.headerContainer.getVisibility());
        counties.selectNoneButton.performClick();
        assertEquals(asList(), rows(counties, true));
        counties.selectAllButton.performClick();
        shadowOf(counties.listView).clickFirstItemContainingText("Navajo");
        // Select all checks Gila, Navajo and Catron, and the tap on Navajo then unchecks it.
        assertEquals(asList("Gila", "Catron"), rows(counties, true));
        counties.doneButton.performClick();
        assertEquals("Gila, Catron", value(a.countiesInput));
    }

    @Test
    public void resetRestoresTheClearedState() {
        FilterActivity a = open(4095);
        edit(a.lotWidthInput, R.id.maxEditText).setText("80");
        edit(a.zipCodeInput, R.id.valueEditText).setText("85541");
        pick(a, a.reportTypeInput, "Land Sales");
        pick(a, a.statesInput, "New Mexico");
        pickDate(a, R.id.minEditText, 2024, 0, 15);

        // Reset reloads, so the test waits for the loading dialog before checking.
        a.resetButton.performClick();
        loaded(a);
        assertEquals("Product", value(a.reportTypeInput));
        assertEquals("Arizona, New Mexico", value(a.statesInput));
        assertEquals("Gila, Navajo, Catron", value(a.countiesInput));
        assertEquals(PRODUCT_INPUTS, shown(a));
        // Reset gives the lot width maximum 300 back, rather than keeping the typed 80 or clearing
        // it.
        assertEquals("300", edit(a.lotWidthInput, R.id.maxEditText).getText().toString());
        assertEquals("", edit(a.zipCodeInput, R.id.valueEditText).getText().toString());
        assertEquals("", edit(a.dateInput, R.id.minEditText).getText().toString());
    }

    private static FilterActivity open(int dataRoles) {
        // Set before building, so the screen sees these roles from its first setup.
        SharedData.getSharedInstance().dataRoles = dataRoles;
        return loaded(Robolectric.buildActivity(FilterActivity.class).setup().get());
    }

    /** Waits until the loading dialog of the screen's requests is gone. */
    private static FilterActivity loaded(FilterActivity a) {
        // Done when no dialog has been shown at all, or when the latest one is hidden again.
        AppHarness.waitFor(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog == null || !dialog.isShowing();
        });
        return a;
    }

    private static CheckableListActivity picker(FilterActivity a, FilterInput input) {
        input.getView().performClick();
        Intent intent = shadowOf(a).getNextStartedActivity();
        // Fails the test when the input started any other screen.
        assertEquals(CheckableListActivity.class.getName(), intent.getComponent().getClassName());
        // Built from the started intent, so the picker gets its items, mode and listener id from
        // the extras.
        return Robolectric.buildActivity(CheckableListActivity.class, intent).setup().get();
    }

    /** Taps these rows in the input's picker, then Done. */
    private static void pick(FilterActivity a, FilterInput input, String... rows) {
        CheckableListActivity picker = picker(a, input);
        for (String row : rows) {
            shadowOf(picker.listView).clickFirstItemContainingText(row);
        }
        picker.doneButton.performClick();
        // Done on the picker may start requests on the filter screen, so this waits out any
        // loading dialog.
        loaded(a);
    }

    private static List<String> rows(CheckableListActivity picker, boolean checkedOnly) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < picker.getListAdapter().getCount(); i++) {
            CheckableListActivity.ListItem item = (CheckableListActivity.ListItem) picker.getListAdapter().getItem(i);
            // With checkedOnly false, every row is listed, checked or not.
            if (item.isChecked || !checkedOnly) {
                rows.add(item.text);
            }
        }
        return rows;
    }

    private static DatePickerDialog datePicker(FilterActivity a, int field) {
        a.dateInput.getView().findViewById(field).performClick();
        // Idling the main looper lets the click's dialog show before it is read as the latest
        // dialog.
        shadowOf(Looper.getMainLooper()).idle();
        return (DatePickerDialog) ShadowDialog.getLatestDialog();
    }

    private static void pickDate(FilterActivity a, int field, int year, int month, int day) {
        DatePickerDialog picker = datePicker(a, field);
        // month is zero-based, as in the dialog.
        picker.updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static TextView edit(FilterInput input, int id) {
        // Looks the id up inside the input's own view, since several inputs share ids such as
        // minEditText.
        return (TextView) input.getView().findViewById(id);
    }

    private static String value(FilterInput input) {
        return edit(input, R.id.valueTextView).getText().toString();
    }

    /** Labels of the inputs the screen shows, top to bottom. */
    private static List<String> shown(FilterActivity a) {
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < a.filtersContainer.getChildCount(); i++) {
            View row = a.filtersContainer.getChildAt(i);
            // Hidden rows stay in the container, so only visible ones count.
            if (row.getVisibility() == View.VISIBLE) {
                labels.add(((TextView) row.findViewById(R.id.labelTextView)).getText().toString());
            }
        }
        return labels;
    }
}
