/*
 * Shows land plot search results on a Google map and lets the user narrow the search by a typed
 * location, a shape drawn by finger, or a 5-mile circle around a GPS fix. Search criteria live in
 * the shared FilterManager. Buttons, the drawing overlay and location fixes add shapes or a
 * location to it, and submitSearch then redraws the filter polygons, sends the filter data to the
 * web service and places one marker per plot number from the reply. Tapping a result marker opens
 * a ProductDetailFragment for that number's plots and recolors the marker until another tap or a
 * product-detail-closed event. Filter-updated events search at once while the fragment is resumed,
 * or set needsRefresh so the next onResume searches.
 */
package com.welvinia.magicpro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.SphericalUtil;
import com.welvinia.magicpro.api.Responses.GetPlotsResponse;
import com.welvinia.magicpro.api.WebService;
import com.welvinia.magicpro.api.WebServiceCallback;
import com.welvinia.magicpro.api.WebServiceConnection;
import com.welvinia.magicpro.common.EventDispatcher;
import com.welvinia.magicpro.common.GenericListener;
import com.welvinia.magicpro.common.HomeActivityListener;
import com.welvinia.magicpro.common.SharedData;
import com.welvinia.magicpro.common.Util;
import com.welvinia.magicpro.components.ClearableAutoCompleteTextView;
import com.welvinia.magicpro.data.Plot;
import com.welvinia.magicpro.data.PlotCollection;
import com.welvinia.magicpro.data.filters.FilterManager;
import com.welvinia.magicpro.data.filters.Shape;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Receives GPS fixes as a LocationListener once determineLocation registers it, and shared events
 * as an EventListener once onCreateView subscribes it; the hosting activity must implement both
 * listener interfaces or onAttach throws.
 */
public class MapFragment extends Fragment implements LocationListener, EventDispatcher.EventListener {

    /**
     * Log tag used when a result marker cannot be added to the map.
     */
    static final String TAG = "MapFragment";

    // Used to communicate with Activity.
    protected MapFragmentListener mapFragmentListener;
    /**
     * Used by the menu button to open the drawer; it is null between onDetach and the next
     * onAttach.
     */
    protected HomeActivityListener homeActivityListener;

    // UI
    protected RelativeLayout defaultHeaderContent;
    protected LinearLayout defaultFooterContent;
    /**
     * The draw header and footer replace the default header and footer while draw mode is on;
     * startDrawing and cancelDrawing swap their visibility.
     */
    protected RelativeLayout drawHeaderContent;
    protected RelativeLayout drawFooterContent;
    protected ImageButton menuButton;
    protected ImageButton filterButton;
    protected ClearableAutoCompleteTextView searchTextView;
    protected Button drawButton;
    protected Button clearButton;
    protected Button searchButton;
    protected Button processButton;
    protected Button myLocationButton;
    protected Button saveButton;
    protected Button loadButton;
    protected ImageView gpsImageView;
    /**
     * Visible only in draw mode, where its touch listener turns finger movement into map
     * coordinates.
     */
    protected View drawCanvasView;
    protected Button cancelButton;
    protected Button applyButton;

    // Maps.
    protected GoogleMap map;
    /**
     * The map field stays null until onMapReady runs, so code that uses map assumes the async
     * callback has already fired; mapView receives each lifecycle call this fragment gets.
     */
    protected MapView mapView;

    // Location management.
    protected LocationManager locationManager = null;
    /**
     * Reset to null at the start of each GPS request, so onStatusChanged can tell whether that
     * request has produced a fix yet.
     */
    protected Location currentLocation = null;
    /**
     * Shown only for requests made with a dialog; closed by the first fix, by its cancel button,
     * or by a provider status other than available.
     */
    protected ProgressDialog locationDialog = null;
    /**
     * Cleared by the first autoDetermineLocation call, so the automatic location search runs at
     * most once per fragment instance.
     */
    protected boolean shouldAutoDetermineLocation = true;
    /**
     * Gates onLocationChanged: while false, any incoming fix just unregisters the listener.
     */
    protected boolean isDeterminingLocation = false;
    /**
     * Grey dot at the last fix used for a "my location" search.
     */
    protected Marker centerMarker = null;
    /**
     * Result marker whose details are open; it is drawn black by setMarkerSelected.
     */
    protected Marker activeMarker = null;
    /**
     * Blue dot that follows fixes while GPS tracking is on; it is removed when tracking is turned
     * off.
     */
    protected Marker movingMarker = null;

    // Data.
    protected PlotCollection plotCollection = new PlotCollection();
    /**
     * Polygons currently drawn for the filter shapes; fitMapToVisible reads their vertices.
     */
    protected ArrayList<Polygon> polygons = new ArrayList<Polygon>();
    protected ArrayList<Marker> markers = new ArrayList<Marker>();
    /**
     * Links each result marker to its plot number, giving the label text in setMarkerSelected and
     * the key for plot lookup when tapped; the center and moving markers are not in it, so tapping
     * them opens nothing.
     */
    protected HashMap<Marker, String> markerPlotLookup = new HashMap<Marker, String>();

    // Draw mode.
    protected Polyline drawPolyline;
    /**
     * Map coordinates of the current stroke; each finger-down restarts the list.
     */
    protected ArrayList<LatLng> drawPoints = new ArrayList<LatLng>();
    /**
     * Screen position of the last kept touch sample, used by the 10 px spacing filter.
     */
    Point lastPoint = null;

    // Subfragments.
    protected ProductDetailFragment productDetailFragment = null;

    // Internal state.
    boolean needsRefresh = false;
    /**
     * True between onResume and onPause; onEvent uses it to choose between an immediate search and
     * a deferred one.
     */
    boolean isActive = false;
    boolean gpsOn = false;
    /**
     * A value of "my_location" makes the next handled fix build a search circle; onLocationChanged
     * resets it to "" after each fix it handles.
     */
    String locationRequestSource = "";
    /**
     * Resolved from the first plot of the latest non-empty result and used for the unselected
     * marker colour; it stays null until such a result arrives.
     */
    Integer currentPlotColor = null;

    /**
     * Set on the first onResume so the shared filters are initialized only once per fragment
     * instance.
     */
    protected Boolean filtersAreInitialized = false;

    public MapFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The layout is inflated without attaching it to the container; the framework adds the
        // returned view.
        View view = inflater.inflate(R.layout.fragment_map, container, false);

        defaultHeaderContent = (RelativeLayout) view.findViewById(R.id.defaultHeaderContent);
        defaultFooterContent = (LinearLayout) view.findViewById(R.id.defaultFooterContent);
        menuButton = (ImageButton) view.findViewById(R.id.menuButton);
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                homeActivityListener.openDrawer();
            }
        });
        filterButton = (ImageButton) view.findViewById(R.id.filterButton);
        filterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The filter, process and saved-search buttons each start their activity and apply
                // the same slide-in-from-right transition.
                Intent intent = new Intent(getActivity(), FilterActivity.class);
                startActivity(intent);
                getActivity().overridePendingTransition(
                        R.anim.slide_in_from_right,
                        R.anim.slide_out_to_left);
            }
        });
        searchTextView = (ClearableAutoCompleteTextView) view.findViewById(R.id.searchTextView);
        searchTextView.setAdapter(new AutoCompleteLocationAdapter(
                getActivity(),
                android.R.layout.simple_dropdown_item_1line));
        // A threshold of 1 asks the adapter for suggestions after the first typed character.
        searchTextView.setThreshold(1);
        searchTextView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                AutoCompleteLocationAdapter.Location location = (AutoCompleteLocationAdapter.Location) parent.getItemAtPosition(position);
                searchTextView.setText(location.name);
                // The chosen suggestion becomes the filter location; submitSearch later writes its
                // name back into the box.
                SharedData.getSharedInstance().getFilterManager().location = location;
                hideKeyboard();
                submitSearch();
            }
        });
        searchTextView.setOnClearListener(new ClearableAutoCompleteTextView.OnClearListener() {
            @Override
            public void onClear() {
                searchTextView.setText("");
                // Clearing the box removes the location from the filter but does not start a new
                // search.
                SharedData.getSharedInstance().getFilterManager().clearLocation();
            }
        });
        drawButton = (Button) view.findViewById(R.id.drawButton);
        drawButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startDrawing();
            }
        });
        clearButton = (Button) view.findViewById(R.id.clearButton);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removes filter shapes, their polygons, the grey center dot and all result
                // markers; the typed location stays in the filter and no search is started.
                SharedData.getSharedInstance().getFilterManager().clearShapes();
                clearPolygons();
                if (centerMarker != null) {
                    centerMarker.remove();
                }
                clearMarkers();
            }
        });
        searchButton = (Button) view.findViewById(R.id.searchButton);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitSearch();
            }
        });
        processButton = (Button) view.findViewById(R.id.processButton);
        processButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ProcessActivity.class);
                startActivity(intent);
                getActivity().overridePendingTransition(
                        R.anim.slide_in_from_right,
                        R.anim.slide_out_to_left);
            }
        });
        myLocationButton = (Button) view.findViewById(R.id.myLocationButton);
        myLocationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Existing shapes are cleared first, so the circle built from the coming fix
                // becomes the only shape in the filter.
                SharedData.getSharedInstance().getFilterManager().clearShapes();
                locationRequestSource = "my_location";
                determineLocation(true);
            }
        });
        saveButton = (Button) view.findViewById(R.id.saveButton);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LayoutInflater inflater = getActivity().getLayoutInflater();
                View dialogLayout = inflater.inflate(R.layout.input_dialog, null);
                final EditText inputEditText = (EditText) dialogLayout.findViewById(R.id.inputEditText);
                TextView promptTextView = (TextView) dialogLayout.findViewById(R.id.promptTextView);
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("Save Search");
                promptTextView.setText("Enter a short description for your search");
                builder.setView(dialogLayout);
                builder.setPositiveButton("Save", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // A description that is empty after trimming only shows an error alert;
                        // nothing is sent.
                        String requestName = inputEditText.getText().toString().trim();
                        if ("".equals(requestName)) {
                            Util.showAlert(getActivity(), "Error", "You must enter a description for your search");
                        }
                        else {
                            final ProgressDialog progressDialog = Util.showProgressDialog(getActivity(), "Saving", "Please wait");
                            WebService ws = new WebService();
                            // Sends the current filter data with the description; the user learns
                            // the outcome only through the alert shown in the callback.
                            ws.saveUserRequest(SharedData.getSharedInstance().getFilterManager().getFilterData(), requestName, new WebServiceCallback() {
                                @Override
                                public void onSuccess(WebServiceConnection request, JSONObject responseData) {
                                    progressDialog.dismiss();
                                    // The callback can arrive after the fragment left its
                                    // activity; the isAdded check skips the alert then, because
                                    // getActivity would return null.
                                    if (isAdded()) {
                                        Util.showAlert(getActivity(), "Success", "Search saved successfully");
                                    }
                                }

                                @Override
                                public void onError(WebServiceConnection request, Exception exception) {
                                    progressDialog.dismiss();
                                    if (isAdded()) {
                                        Util.showAlert(getActivity(), "Error", "There was an error saving your search");
                                    }
                                }
                            });
                        }
                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                builder.show();
            }
        });
        loadButton = (Button) view.findViewById(R.id.loadButton);
        loadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), SavedSearchesActivity.class);
                startActivity(intent);
                getActivity().overridePendingTransition(
                        R.anim.slide_in_from_right,
                        R.anim.slide_out_to_left);
            }
        });
        drawHeaderContent = (RelativeLayout) view.findViewById(R.id.drawHeaderContent);
        drawFooterContent = (RelativeLayout) view.findViewById(R.id.drawFooterContent);
        drawCanvasView = view.findViewById(R.id.drawCanvasView);
        drawCanvasView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                boolean handled = false;

                Point point =  new Point((int) event.getX(), (int) event.getY());
                // Each touch is turned into map coordinates through the current projection, so
                // draw mode relies on onMapReady having already set map.
                LatLng latLng = map.getProjection().fromScreenLocation(point);

                switch (event.getAction()) {

                    case MotionEvent.ACTION_DOWN:

                        // A new finger-down starts the stroke over: any previous line is removed
                        // and the point list restarts at the touch position.
                        if (drawPolyline != null) {
                            drawPolyline.remove();
                            drawPolyline = null;
                        }
                        drawPoints.clear();
                        drawPoints.add(latLng);
                        lastPoint = point;
                        handled = true;
                        break;

                    case MotionEvent.ACTION_UP:

                        // On lift, the shown line is closed by drawing a copy with the first point
                        // appended; drawPoints itself stays open, and applyDrawing builds the
                        // shape from it.
                        if (drawPolyline != null) {
                            ArrayList<LatLng> finalPoints = new ArrayList<LatLng>(drawPoints);
                            finalPoints.add(drawPoints.get(0));
                            drawPolyline.setPoints(finalPoints);
                        }
                        // Drawing is complete.
                        break;

                    case MotionEvent.ACTION_MOVE:

                        if (lastPoint != null) {
                            // A move sample is dropped when it is within 10 px on both axes.
                            if (Math.abs(point.x - lastPoint.x) < 10 && Math.abs(point.y - lastPoint.y) < 10) {
                                // Ignore this point, it's too close.
                                handled = false;
                                break;
                            }
                        }
                        // For example, with the last kept sample at (100,100), a move to (105,108)
                        // is dropped, while a move to (112,104) is kept because x differs by 12.
                        lastPoint = point;

                        drawPoints.add(latLng);

                        // A line needs two points, so the polyline is created only when the second
                        // point arrives; its width is the dimension converted to pixels and
                        // tripled.
                        if (drawPoints.size() > 1) {
                            if (drawPolyline == null) {
                                // Draw line.
                                drawPolyline = map.addPolyline(new PolylineOptions()
                                        .width(Util.convertDpToPixels(getActivity(),
                                                getResources().getDimension(R.dimen.map_shape_line_width)) * 3)
                                        .color(getResources().getColor(R.color.map_shape_line_color)));
                            }
                            // The whole point list is pushed to the polyline on each kept move.
                            drawPolyline.setPoints(drawPoints);
                        }
                        break;
                }
                // Only the down event is consumed.
                return handled;
            }
        });
        cancelButton = (Button) view.findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelDrawing();
            }
        });
        applyButton = (Button) view.findViewById(R.id.applyButton);
        applyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The drawn stroke becomes a filter shape before searching, so the new search
                // includes it.
                applyDrawing();
                submitSearch();
            }
        });
        // The fragment starts in default mode with the drawing overlay hidden.
        drawHeaderContent.setVisibility(View.GONE);
        drawFooterContent.setVisibility(View.GONE);
        drawCanvasView.setVisibility(View.GONE);

        mapView = (MapView) view.findViewById(R.id.mapView);
        // The MapView must receive onCreate with the saved state before it can deliver the map
        // through getMapAsync.
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map = googleMap;

                // North stays up, and the built-in location button and toolbar are hidden;
                // location is handled by myLocationButton and gpsImageView instead.
                map.getUiSettings().setRotateGesturesEnabled(false);
                map.getUiSettings().setMyLocationButtonEnabled(false);
                map.getUiSettings().setMapToolbarEnabled(false);

                map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                    @Override
                    public boolean onMarkerClick(Marker marker) {
                        // The previous selection is recoloured and any open detail fragment is
                        // removed before the tapped marker is considered.
                        if (activeMarker != null) {
                            setMarkerSelected(activeMarker, false, currentPlotColor);
                        }
                        if (productDetailFragment != null) {
                            getFragmentManager().beginTransaction().remove(productDetailFragment).commit();
                            productDetailFragment = null;
                            setMarkerSelected(activeMarker, false, currentPlotColor);
                            activeMarker = null;
                        }
                        // Only result markers open details: the plots for the marker's number go
                        // to a new ProductDetailFragment added over the content frame.
                        if (markerPlotLookup.containsKey(marker)) {
                            setMarkerSelected(marker, true, currentPlotColor);
                            ArrayList<Plot> plots = plotCollection.getPlotsForPlotNumber(markerPlotLookup.get(marker));
                            if (plots != null && plots.size() > 0) {
                                productDetailFragment = new ProductDetailFragment();
                                productDetailFragment.setPlots(plots);
                                activeMarker = marker;
                                getFragmentManager()
                                        .beginTransaction()
                                        .add(R.id.contentFrame, productDetailFragment)
                                        .commit();
                            }
                        }
                        // Returning false keeps the map's default marker-click behaviour, which
                        // centres the camera on the marker and shows its info window.
                        return false;
                    }
                });

                LatLng jerome = new LatLng(34.0907284,-111.2180145);

                // Until a location or search result moves it, the camera starts at a fixed point
                // at zoom level 6.
                CameraUpdate center = CameraUpdateFactory.newLatLngZoom(jerome, 6f);
                map.moveCamera(center);
            }
        });
        gpsImageView = (ImageView) view.findViewById(R.id.gpsImageView);
        gpsImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles tracking, then requests fixes without a dialog; the request source is
                // not changed, so such a fix usually just moves the blue marker, and with tracking
                // off the first fix stops updates again.
                setGpsTrackingState(!gpsOn);
                determineLocation(false);
            }
        });
        // Event listeners.
        EventDispatcher.getSharedInstance().on(EventDispatcher.EVENT_FILTERS_UPDATED, this);
        // Subscribes to filter-updated and product-detail-closed events; onEvent handles both.
        EventDispatcher.getSharedInstance().on(EventDispatcher.EVENT_PRODUCT_DETAIL_CLOSED, this);

        return view;
    }

    // Hides the appearance of the keyboard.
    protected void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager)
                getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        View v = getActivity().getCurrentFocus();
        // Returns early when no view has focus or the input method is not accepting text, since
        // there is no keyboard to hide then.
        if(v == null || !imm.isAcceptingText()) {
               return;
        }
        else {
            imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Inflates a fresh marker layout and tints its layered background, the border solid and the
     * gradient from an adjusted shade to plotColor; the layout is never attached and is only
     * rendered to a bitmap.
     */
    protected RelativeLayout getMarkerBaseLayout(int plotColor) {
        // Find the correct layout.
        RelativeLayout markerLayout = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.map_marker, null);
        LayerDrawable ld = (LayerDrawable) markerLayout.findViewById(R.id.map_marker_background).getBackground();
        GradientDrawable border = (GradientDrawable) ld.findDrawableByLayerId(R.id.map_marker_background_border);
        GradientDrawable background = (GradientDrawable) ld.findDrawableByLayerId(R.id.map_marker_background_gradient);
        border.setColor(plotColor);
        // Apply gradient background.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            // setColors requires API level 16 or higher.
            background.setColors(new int[] {
                    Util.adjustColor(plotColor, 2, 0.6f),
                    plotColor
            });
        }
        else {
            // For lower API levels, simply set the solid color.
            background.setColor(plotColor);
        }
        return markerLayout;
    }

    /**
     * Rebuilds the marker bitmap from a new layout on each call: black when selected, otherwise
     * the given colour, with the plot number from markerPlotLookup as the label; a null marker is
     * ignored.
     */
    protected void setMarkerSelected(Marker marker, Boolean selected, int inactivePlotColor) {
        if (marker != null) {
            RelativeLayout markerLayout = getMarkerBaseLayout((selected ? Color.BLACK : inactivePlotColor));

            // Update label.
            TextView textView = (TextView) markerLayout.findViewById(R.id.labelTextView);
            textView.setText(markerPlotLookup.get(marker));

            marker.setIcon(BitmapDescriptorFactory.fromBitmap(Util.createDrawableFromView(getActivity(), markerLayout)));
        }
    }

    /**
     * Only swaps visible panels; the stroke itself begins at the first touch on the canvas.
     */
    protected void startDrawing() {
        defaultHeaderContent.setVisibility(View.GONE);
        defaultFooterContent.setVisibility(View.GONE);
        drawHeaderContent.setVisibility(View.VISIBLE);
        drawFooterContent.setVisibility(View.VISIBLE);
        drawCanvasView.setVisibility(View.VISIBLE);
    }

    /**
     * The same visibility reset runs after applyDrawing, so the drawn line disappears once its
     * shape is drawn as a filter polygon.
     */
    protected void cancelDrawing() {
        if (drawPolyline != null) {
            drawPolyline.remove();
            drawPoints.clear();
        }
        drawHeaderContent.setVisibility(View.GONE);
        drawFooterContent.setVisibility(View.GONE);
        drawCanvasView.setVisibility(View.GONE);
        defaultHeaderContent.setVisibility(View.VISIBLE);
        defaultFooterContent.setVisibility(View.VISIBLE);
    }

    protected void applyDrawing() {
        // Builds the shape from drawPoints as they stand, without the closing point added on lift.
        SharedData.getSharedInstance().getFilterManager().addShape(Shape.shapeFromPointsUsingDefaults(getActivity(), drawPoints));
        drawFilterPaths();
        cancelDrawing();
    }

    /**
     * Only updates the flag, the icon and the blue marker; location updates stop later, in
     * onLocationChanged, at the next fix taken while tracking is off.
     */
    public void setGpsTrackingState(Boolean state) {
        gpsOn = state;
        gpsImageView.setImageResource(gpsOn ? R.drawable.greydot_large_black : R.drawable.greydot_large);
        if (!gpsOn) {
            if (movingMarker != null) {
                movingMarker.remove();
            }
            movingMarker = null;
        }
    }

    /**
     * Replaces any existing center marker; a null location just removes it.
     */
    public void setCenterMarker(LatLng location) {
        if (centerMarker != null) {
            centerMarker.remove();
            centerMarker = null;
        }
        if (location != null) {
            centerMarker = map.addMarker(new MarkerOptions()
                    .position(location)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.greydot_large))
                    .anchor(0.5f, 0.5f)
                    .title("Current Location"));
        }
    }

    /**
     * Builds bounds from every polygon vertex and result marker and moves the camera to them with
     * 10 px padding; with no points the camera is left alone, since building empty bounds fails.
     */
    public void fitMapToVisible() {

        CameraUpdate newCamera;
        boolean hasPoints = false;

        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (Polygon polygon: polygons) {
            for (LatLng point : polygon.getPoints()) {
                builder.include(point);
                hasPoints = true;
            }
        }
        for (Marker marker: markers) {
            builder.include(marker.getPosition());
            hasPoints = true;
        }
        if (hasPoints) {
            newCamera = CameraUpdateFactory.newLatLngBounds(builder.build(), 10);
            map.moveCamera(newCamera);
        }
    }

    public void clearPolygons() {
        for (Polygon poly: polygons) {
            poly.remove();
        }
        polygons.clear();
    }

    /**
     * Markers and their plot lookup entries are cleared together, so the lookup never refers to a
     * removed marker.
     */
    public void clearMarkers() {
        for (Marker marker: markers) {
            marker.remove();
        }
        markerPlotLookup.clear();
        markers.clear();
    }

    /**
     * Redraws one polygon per filter shape, so polygons always mirror the shapes in the shared
     * FilterManager; the stroke width is the shape's line width converted to pixels and tripled.
     */
    public void drawFilterPaths() {
        clearPolygons();
        for (Shape shape: SharedData.getSharedInstance().getFilterManager().shapes) {
            PolygonOptions polyOptions = new PolygonOptions();
            for (LatLng point: shape.getPoints()) {
                polyOptions.add(point).strokeWidth(Util.convertDpToPixels(getActivity(),
                        shape.getLineWidth()) * 3);
            }
            polyOptions.strokeColor(shape.getLineColor());
            polyOptions.fillColor(shape.getFillColor());
            polygons.add(map.addPolygon(polyOptions));
        }
    }

    /**
     * Results are cleared first, then the shapes are drawn and the camera is fitted, the search
     * box shows the filter location, and the request goes out; markers are added only in the
     * success callback.
     */
    public void submitSearch() {
        // Clear any previous results.
        plotCollection.clear();
        // activeMarker is reset because its marker is removed with the others.
        clearMarkers();
        clearPolygons();
        activeMarker = null;

        // Update visual paths and map view.
        drawFilterPaths();
        // The first fit shows the searched shapes while the request runs; a second fit after
        // markers are added also covers the results.
        fitMapToVisible();

        // Update search box.
        FilterManager filterManager = SharedData.getSharedInstance().getFilterManager();
        if (filterManager.location == null) {
            searchTextView.setText("");
        }
        else {
            searchTextView.setText(filterManager.location.name);
        }

        // Submit API call.
        JSONObject filterData = filterManager.getFilterData();
        // The progress dialog is dismissed on every callback path, including success after the
        // fragment has left its activity.
        final ProgressDialog progressDialog = Util.showProgressDialog(getActivity(), "Searching", "Please wait");
        WebService ws = new WebService();
        ws.getPlots(filterData, new WebServiceCallback() {
            @Override
            public void onSuccess(WebServiceConnection request, JSONObject responseData) {
                // A screen left while the search ran only closes its dialog.
                if (!isAdded()) {
                    progressDialog.dismiss();
                    return;
                }
                // A null parse result is reported as a search error.
                GetPlotsResponse response = GetPlotsResponse.createFromJSONResponse(responseData);
                if (response == null) {
                    progressDialog.dismiss();
                    Util.showAlert(getActivity(), "Error", "There was an error performing the search");
                }
                else {
                    if (response.plots.size() == 0) {
                        progressDialog.dismiss();
                        Util.showAlert(getActivity(), "No Results", "There were no results for this location");
                    }
                    else {
                        // Prepare map marker.
                        currentPlotColor = getResources().getColor(response.plots.get(0).mapMarkerColor);
                        // One layout, coloured by the first plot, serves every marker in this
                        // result; its label is rewritten before each bitmap is rendered.
                        RelativeLayout markerLayout = getMarkerBaseLayout(currentPlotColor);
                        TextView textView = (TextView) markerLayout.findViewById(R.id.labelTextView);

                        // Populate the plots collection.
                        for (int plotIdx = 0; plotIdx < response.plots.size(); plotIdx++) {
                            Plot plot = response.plots.get(plotIdx);
                            // Plots are grouped by plot number, so several plots sharing a number
                            // get a single marker at the first plot's position.
                            plotCollection.addPlot(plot, plot.plotNumber);
                        }
                        // Add markers based on the unique plot numbers returned for the user request.
                        for (String plotNumber: plotCollection.getPlotNumbers()) {
                            // A failure while adding one marker is logged and skipped, so the
                            // remaining markers are still placed.
                            try {
                                ArrayList<Plot> plots = plotCollection.getPlotsForPlotNumber(plotNumber);
                                if (plots != null && plots.size() > 0) {
                                    Plot firstPlot = plotCollection.getPlotsForPlotNumber(plotNumber).get(0);
                                    textView.setText(firstPlot.plotNumber);
                                    Marker marker = map.addMarker(new MarkerOptions()
                                            .icon(BitmapDescriptorFactory.fromBitmap(Util.createDrawableFromView(getActivity(), markerLayout)))
                                            .position(firstPlot.location));
                                    markerPlotLookup.put(marker, plotNumber);
                                    markers.add(marker);
                                }
                            }
                            catch (Exception e) {
                                Log.w(TAG, "Failed to add a plot to the map; possibly ran out of memory trying to do too many.");
                            }
                        }
                        progressDialog.dismiss();
                        // The service can return fewer plots than it matched; for example, a total
                        // of 500 with 200 returned shows "Your search yielded 500 results …
                        // (Showing 200 results)".
                        if (response.numberOfTotalPlots > response.plots.size()) {
                            Util.showAlert(getActivity(),
                                    "Too many results",
                                    String.format("Your search yielded %d results, narrow your search to view all markers\n(Showing %d results)",
                                    response.numberOfTotalPlots,
                                    response.plots.size()));
                        }
                        fitMapToVisible();
                    }
                }
            }
            @Override
            public void onError(WebServiceConnection request, Exception exception) {
                progressDialog.dismiss();
                // The error alert is skipped when the fragment is no longer added, because
                // getActivity would be null then.
                if (isAdded()) {
                    Util.showAlert(getActivity(), "Error", "There was an error performing the search");
                }
            }
        });
    }

    @Override
    public void onResume() {
        // The MapView is resumed before the fragment's own onResume, and isActive turns on
        // afterwards.
        mapView.onResume();

        super.onResume();

        isActive = true;

        // On the first resume, the pending-refresh or auto-location choice waits until the shared
        // filters have finished loading; later resumes make that choice at once.
        if (!filtersAreInitialized) {
            // Wait until initial filters are loaded before applying it to the map.
            filtersAreInitialized = true;
            SharedData.getSharedInstance().getFilterManager().initializeFilters(new GenericListener() {
                @Override
                public void onComplete() {
                    // Nothing is left to search or locate for a screen left while loading.
                    if (!isAdded()) {
                        return;
                    }
                    // A filter change that arrived while paused is applied with a fresh search
                    // instead of the automatic location lookup.
                    if (needsRefresh) {
                        needsRefresh = false;
                        submitSearch();
                    }
                    else {
                        autoDetermineLocation();
                    }
                }
            });
        }
        else {
            if (needsRefresh) {
                needsRefresh = false;
                submitSearch();
            }
            else {
                autoDetermineLocation();
            }
        }
    }

    /**
     * Runs the "my location" circle search once per instance; unlike myLocationButton, it does not
     * clear existing shapes, so the circle is added to any shapes already in the filter.
     */
    public void autoDetermineLocation() {
        if (shouldAutoDetermineLocation) {
            // One time only.
            shouldAutoDetermineLocation = false;
            locationRequestSource = "my_location";
            determineLocation(true);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
        // Clearing isActive makes later filter events set needsRefresh instead of searching.
        isActive = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
        // GPS updates end with the screen; a new map screen asks for them again.
        if (locationManager != null) {
            // locationManager stays null until the first determineLocation call, so the check
            // covers a fragment that never requested a location.
            locationManager.removeUpdates(this);
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Check to see if the activity implements the correct interface before allowing it to be set.
        try {
            // Both casts fail fast at attach time with a message naming the missing interface.
            mapFragmentListener = (MapFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement MapFragmentListener");
        }
        try {
            homeActivityListener = (HomeActivityListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement HomeActivityListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Remove the listeners.
        mapFragmentListener = null;
        // Dropping the activity references after detach keeps the fragment from holding on to a
        // finished activity.
        homeActivityListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this fragment.
     */
    public interface MapFragmentListener { }

    protected void determineLocation(Boolean withDialog) {

        // Only the GPS provider is used; when it is disabled, no updates are requested.
        locationManager = (LocationManager) getActivity().getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        Boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        if (isGPSEnabled) {
            // Clearing the last fix lets onStatusChanged tell a request that never produced a fix.
            currentLocation = null;
            if (withDialog == true) {
                // The dialog's cancel action closes it, marks the request as finished and
                // unregisters the listener.
                locationDialog = Util.showProgressDialog(getActivity(), "Determining Location", "Please wait", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if (locationDialog != null) {
                            locationDialog.dismiss();
                            locationDialog = null;
                        }
                        // Cancel the request.
                        isDeterminingLocation = false;
                        locationManager.removeUpdates(MapFragment.this);
                    }
                });
            }
            isDeterminingLocation = true;
            // Asks for GPS fixes at most every 1500 ms with no minimum distance; each fix goes to
            // onLocationChanged.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1500, 0, this);
        }
        else {
            // With GPS disabled, the alert offers the system location settings; no request is
            // retried on return.
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                    .setTitle("Location Settings")
                    .setMessage("You must enable your GPS settings to detect your current location");
            builder.setPositiveButton("View Settings", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                    // Prompts the user to enable their GPS settings.
                    Intent gpsOptionsIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivity(gpsOptionsIntent);
                }
            });
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            });
            // Present the dialog.
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }
    }

    @Override
    public void onLocationChanged(Location location) {

        // Updates that arrive after a request has ended only unregister the listener.
        if (isDeterminingLocation == false) {
            // No longer need location update.
            locationManager.removeUpdates(this);
        }
        else {
            // Without tracking, a request is single-shot: the first fix ends it and unregisters
            // the listener.
            if (gpsOn == false) {
                isDeterminingLocation = false;
                locationManager.removeUpdates(this);
            }
            if (locationDialog != null) {
                locationDialog.dismiss();
                locationDialog = null;
            }
            // New location
            currentLocation = location;
            if (map != null) {
                LatLng position = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
                // A "my location" fix moves the grey center dot, adds a circular shape to the
                // filter, redraws, fits and searches.
                if (locationRequestSource.equals("my_location")) {
                    setCenterMarker(position);
                    // Build a 5-mile shape.
                    ArrayList<LatLng> points = new ArrayList<LatLng>();
                    for (int i = 0; i < 60; i++) {
                        // Sixty points at bearings 0, 6, … 354 degrees, each 8046.72 m (5 miles)
                        // from the fix, form the circle's outline.
                        points.add(SphericalUtil.computeOffset(position, 8046.72, i * 6));
                    }
                    // Add a shape to the filter.
                    SharedData.getSharedInstance().getFilterManager().addShape(Shape.shapeFromPointsUsingDefaults(getActivity(), points));
                    // Draw the filter shapes.
                    drawFilterPaths();
                    fitMapToVisible();
                    // Search.
                    submitSearch();
                }
                // While tracking, the blue marker is created on the first fix and moved on each
                // later one.
                if (gpsOn) {
                    if (movingMarker != null) {
                        movingMarker.setPosition(position);
                    }
                    else {
                        movingMarker = map.addMarker(new MarkerOptions()
                                .position(position)
                                .icon(BitmapDescriptorFactory.fromResource(R.drawable.greydot_large_blue))
                                .anchor(0.5f, 0.5f)
                                .title("GPS Location"));
                    }
                }
            }
            // Reset.
            locationRequestSource = "";
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        // Handle GPS status changes.
        if (status != LocationProvider.AVAILABLE) {
            // Any provider status other than available closes the location dialog.
            if (locationDialog != null) {
                locationDialog.dismiss();
                locationDialog = null;
            }
            // Failure is reported only when a request is pending and has produced no fix yet;
            // tracking is then turned off and the request source is cleared.
            if (isDeterminingLocation == true && currentLocation == null) {
                // Something went wrong!
                isDeterminingLocation = false;
                locationRequestSource = "";
                locationManager.removeUpdates(this);
                setGpsTrackingState(false);
                // Notify the user.
                Util.showAlert(getActivity(), "Error", "Unable to determine your current location");
            }
        }
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onEvent(String eventName, Object data) {
        // Closing the detail view recolours the active marker as unselected and clears the
        // selection.
        if (eventName.equals(EventDispatcher.EVENT_PRODUCT_DETAIL_CLOSED)) {
            setMarkerSelected(activeMarker, false, (currentPlotColor != null ? currentPlotColor : R.color.map_marker_orange));
            activeMarker = null;
        }
        if (eventName.equals(EventDispatcher.EVENT_FILTERS_UPDATED)) {
            // A filter change searches at once while resumed; otherwise needsRefresh defers the
            // search to the next onResume.
            if (isActive) {
                submitSearch();
            }
            else {
                needsRefresh = true;
            }
        }
    }

}
