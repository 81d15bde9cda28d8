/*
 * Polygon drawn on the map: a list of coordinates plus line color, fill color and line width,
 * either given directly or taken from app resources through shapeFromPointsUsingDefaults.
 */
package com.welvinia.magicpro.data.filters;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;
import com.welvinia.magicpro.R;

import java.util.ArrayList;

public class Shape {
    private ArrayList<LatLng> points = new ArrayList<LatLng>();
    private int lineColor;
    private int fillColor;
    private Float lineWidth;

    public Shape(ArrayList<LatLng> points, int lineColor, int fillColor, float lineWidth) {
        // Copies the caller's points, so later changes to that list don't alter the shape.
        this.points = new ArrayList<LatLng>(points);
        this.lineColor = lineColor;
        this.fillColor = fillColor;
        this.lineWidth = lineWidth;
    }

    public Float getLineWidth() {
        return lineWidth;
    }

    public int getLineColor() {
        return lineColor;
    }

    public int getFillColor() {
        return fillColor;
    }

    /**
     * Returns the internal list, so changes made through it do change this shape.
     */
    public ArrayList<LatLng> getPoints() {
        return points;
    }

    public static Shape shapeFromPointsUsingDefaults(final Context ctx, final ArrayList<LatLng> points) {
        return new Shape(points,
                ctx.getResources().getColor(R.color.map_shape_line_color),
                ctx.getResources().getColor(R.color.map_shape_fill_color),
                ctx.getResources().getDimension(R.dimen.map_shape_line_width)
        );
    }
}
