/*
 * Works out drag directions from two points and paints touch and drag areas as translucent
 * overlays. getDragDirection classifies a movement into one of eight compass directions.
 * paintTouchArea dispatches on the area's type: plain areas are filled green, and drag areas olive
 * with a blue arrow for their direction. Both kinds are first scaled by an ImageZoom through
 * adjustArea on a copy, then shifted by the given offset, so the area objects passed in are not
 * changed.
 */
package com.mc.phonescout.common.helpers;

import com.mc.device.access.models.ImageZoom;
import com.mc.phonescout.common.DragArea;
import com.mc.phonescout.common.TouchArea;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Polygon;

public class TouchAreaHelper
{
    /**
     * Upper limit in pixels for the arrow size, which is otherwise half the shorter side of the
     * scaled drag area.
     */
    protected static final int s_maxArrowSize = 20;

    /**
     * An alpha of 100 out of 255 keeps the fills translucent so the image beneath shows through;
     * the arrow color has no alpha and is drawn opaque.
     */
    protected static final Color s_touchAreaColor = new Color (0, 128, 0, 100);
    protected static final Color s_dragAreaColor = new Color (128, 128, 0, 100);
    protected static final Color s_dragArrowColor = new Color (0, 128, 255);

    /**
     * Get a drag direction using a start and end point
     */
    public static DragArea.DragDirection getDragDirection (Point dragStart, Point dragEnd)
    {
        if (dragStart == null)
            throw new IllegalArgumentException ("No drag start point specified");
        if (dragEnd == null)
            throw new IllegalArgumentException ("No drag end point specified");

        // Find out what direction the drag went
        double dx = Math.abs (dragStart.x - dragEnd.x);
        // Ratios above 1.2 count as horizontal, below 0.8 as vertical, and anything between as
        // diagonal: dx 10, dy 5 gives 2.0 and a horizontal result, dx 10, dy 10 gives 1.0 and a
        // diagonal one, and dx 3, dy 10 gives 0.3 and a vertical one. A larger end y gives SOUTH.
        double dy = Math.abs (dragStart.y - dragEnd.y);

        // The division is in doubles, so a dy of 0 does not throw: a nonzero dx gives Infinity and
        // a horizontal result, while dx and dy both 0 give NaN, which fails both comparisons and
        // reaches the diagonal branch.
        if ((dx / dy) > 1.2)
        {
            if (dragStart.x < dragEnd.x)
                return DragArea.DragDirection.EAST;
            else
                return DragArea.DragDirection.WEST;
        }
        else if ((dx / dy) < 0.8)
        {
            if (dragStart.y < dragEnd.y)
                return DragArea.DragDirection.SOUTH;
            else
                return DragArea.DragDirection.NORTH;
        }
        else
        {
            if ((dragStart.x < dragEnd.x) && (dragStart.y < dragEnd.y))
                return DragArea.DragDirection.SOUTH_EAST;
            else if ((dragStart.x > dragEnd.x) && (dragStart.y < dragEnd.y))
                return DragArea.DragDirection.SOUTH_WEST;
            else if ((dragStart.x < dragEnd.x) && (dragStart.y > dragEnd.y))
                return DragArea.DragDirection.NORTH_EAST;
            else if ((dragStart.x > dragEnd.x) && (dragStart.y > dragEnd.y))
                return DragArea.DragDirection.NORTH_WEST;
            else    // ((dragStart.x == dragEnd.x) && (dragStart.y == dragEnd.y))
                return DragArea.DragDirection.NORTH;
        }
    }

    /**
     * Takes a touch area and paints it onto the given graphics, using the given zoom level to 
     * scale the area onto the image.
     */
    public static void paintTouchArea (TouchArea touchArea, ImageZoom zoom, Graphics graphics)
    {
        paintTouchArea (touchArea, 0, 0, zoom, graphics);
    }

    /**
     * Paints a touch area onto the given graphics at the given offset, scaled by the given zoom level.
     */
    public static void paintTouchArea (TouchArea touchArea, int offsetX, int offsetY, ImageZoom zoom, Graphics graphics)
    {
        // zoom is not checked here; adjustArea reads it, so a null zoom fails there.
        if (touchArea == null)
            throw new IllegalArgumentException ("No touch area specified");
        if (graphics == null)
            throw new IllegalArgumentException ("No graphics specified");

        if (touchArea instanceof DragArea)
            paintActiveDragArea ((DragArea)touchArea, offsetX, offsetY, zoom, graphics);
        else
            paintActiveTouchArea (touchArea, offsetX, offsetY, zoom, graphics);
    }

    /* Active touch areas are painted in green */
    private static void paintActiveTouchArea (TouchArea area, int offsetX, int offsetY, ImageZoom zoom, Graphics g)
    {
        // Scaling a new TouchArea built from the given one leaves the caller's area at its
        // unscaled coordinates.
        TouchArea adjustedArea = new TouchArea (area);
        adjustArea (adjustedArea, zoom);

        g.setColor (s_touchAreaColor);
        g.fillRect (offsetX + adjustedArea.x, offsetY + adjustedArea.y, adjustedArea.width, adjustedArea.height);
    }

    /* Active drag areas are painted in olive and have an additional colored arrow to highlight the direction */
    private static void paintActiveDragArea (DragArea area, int offsetX, int offsetY, ImageZoom zoom, Graphics g)
    {
        DragArea adjustedArea = new DragArea (area, area.getDirection());
        adjustArea (adjustedArea, zoom);

        g.setColor (s_dragAreaColor);
        g.fillRect (offsetX + adjustedArea.x, offsetY + adjustedArea.y, adjustedArea.width, adjustedArea.height);

        // A scaled 30x100 area gives min(15, 20) = 15, while an 80x100 area is capped at 20.
        int arrowSize = Math.min (Math.min (adjustedArea.width, adjustedArea.height) / 2, s_maxArrowSize);
        Polygon arrow = new Polygon();

        // Each arrow is a triangle whose tip touches the edge or corner of the area in the drag
        // direction; for straight directions its base spans the full width or height of the area.
        if (adjustedArea.direction == DragArea.DragDirection.NORTH)
        {
            arrow.addPoint (offsetX + adjustedArea.x + adjustedArea.width / 2, offsetY + adjustedArea.y);
            arrow.addPoint (offsetX + adjustedArea.x + adjustedArea.width, offsetY + adjustedArea.y + arrowSize);
            arrow.addPoint (offsetX + adjustedArea.x, offsetY + adjustedArea.y + arrowSize);
        }
        else if (adjustedArea.direction == DragArea.DragDirection.SOUTH)
        {
            arrow.addPoint (offsetX + adjustedArea.x + adjustedArea.width / 2, offsetY + adjustedArea.y + adjustedArea.height);
            arrow.addPoint (offsetX + adjustedArea.x + adjustedArea.width, offsetY + adjustedArea.y + adjustedArea.height - arrowSize);
            arrow.addPoint (offsetX + adjustedArea.x, offsetY + adjustedArea.y + adjustedArea.height - arrowSize);
        }
        else if (adjustedArea.direction == DragArea.DragDirection.EAST)
        {
            arrow.addPoint (offsetX + adjustedArea.x + adjustedArea.width - arrowSize, offsetY + adjustedArea.y);
            arrow.addPoint (offsetX + adjustedArea.x + adjustedArea.width - arrowSize, offsetY + adjustedArea.y + adjustedArea.height);
            arrow.addPoint (offsetX + adjustedArea.x + adjustedArea.width, offsetY + adjustedArea.y + adjustedArea.height / 2);
        }
        else if (adjustedArea.direction == DragArea.DragDirection.WEST)
        {
            arrow.addPoint (offsetX + adjustedArea.x + arrowSize, offsetY + adjustedArea.y);
            arrow.addPoint (offsetX + adjustedArea.x + arrowSize, offsetY + adjustedArea.y + adjustedArea.height);
            arrow.addPoint (offsetX + adjustedArea.x, offsetY + adjustedArea.y + adjustedArea.height / 2);
        }
        else if (adjustedArea.direction == DragArea.DragDirection.NORTH_WEST)
        {
            // The diagonal legs are arrowSize times roughly the square root of two, so an arrow
            // size of 20 gives legs of 28 pixels along the two edges that meet at the corner.
            int side = Math.round (arrowSize * 1.4142f);
            arrow.addPoint (offsetX + adjustedArea.x, offsetY + adjustedArea.y);
            arrow.addPoint (offsetX + adjustedArea.x + side, offsetY + adjustedArea.y);
            arrow.addPoint (offsetX + adjustedArea.x, offsetY + adjustedArea.y + side);
        }
        else if (adjustedArea.direction == DragArea.DragDirection.NORTH_EAST)
        {
            int side = Math.round (arrowSize * 1.4142f);
            arrow.addPoint (offsetX + adjustedArea.x + adjustedArea.width, offsetY + adjustedArea.y);
            arrow.addPoint (offsetX + adjustedArea.x + adjustedArea.width - side, offsetY + adjustedArea.y);
            arrow.addPoint (offsetX + adjustedArea.x + adjustedArea.width, offsetY + adjustedArea.y + side);
        }
        else if (adjustedArea.direction == DragArea.DragDirection.SOUTH_WEST)
        {
            int side = Math.round (arrowSize * 1.4142f);
            arrow.addPoint (offsetX + adjustedArea.x, offsetY + adjustedArea.y + adjustedArea.height);
            arrow.addPoint (offsetX + adjustedArea.x, offsetY + adjustedArea.y + adjustedArea.height - side);
            arrow.addPoint (offsetX + adjustedArea.x + side, offsetY + adjustedArea.y + adjustedArea.height);
        }
        else if (adjustedArea.direction == DragArea.DragDirection.SOUTH_EAST)
        {
            int side = Math.round (arrowSize * 1.4142f);
            arrow.addPoint (offsetX + adjustedArea.x + adjustedArea.width, offsetY + adjustedArea.y + adjustedArea.height);
            arrow.addPoint (offsetX + adjustedArea.x + adjustedArea.width - side, offsetY + adjustedArea.y + adjustedArea.height);
            arrow.addPoint (offsetX + adjustedArea.x + adjustedArea.width, offsetY + adjustedArea.y + adjustedArea.height - side);
        }

        if (arrow != null)
        {
            g.setColor (s_dragArrowColor);
            g.fillPolygon (arrow);
        }
    }

    /* 
     * Adjust a touch area using the zoom values defined by the image zoom. 
     * If we are zooming in, we increase the area by the zoom level.  If we are 
     * zooming out, we shrink the area. 
     * 
     * This is only ever used when drawing the area. 
     */
    private static void adjustArea (TouchArea adjustedArea, ImageZoom zoom)
    {
        // Positions and sizes are multiplied by the zoom and rounded to the nearest pixel, x
        // values with the horizontal zoom and y values with the vertical one: with zoom 1.5, x 10
        // becomes 15 and width 33 becomes 50, since 49.5 rounds up.
        adjustedArea.x = (int)Math.round (adjustedArea.x * zoom.getZoomX());
        adjustedArea.y = (int)Math.round (adjustedArea.y * zoom.getZoomY());
        adjustedArea.width = (int)Math.round (adjustedArea.width * zoom.getZoomX());
        adjustedArea.height = (int)Math.round (adjustedArea.height * zoom.getZoomY());
    }
}
