// Stand-in written for AZMap: replaces the maker's library class, with only the members App calls.
package org.beldelin.drawshape.style;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;

import org.locationtech.jts.awt.ShapeWriter;
import org.locationtech.jts.geom.Geometry;

/**
 * Draws outlines (lines, polygon rings) and points (the writer's small mark) in one colour.
 */
public class LineStyle {

    private final Color color;

    public LineStyle(Color color) {
        this.color = color;
    }

    /**
     * Draws geom through writer, which turns map coordinates into screen ones.
     */
    public void draw(Graphics2D g, Geometry geom, ShapeWriter writer) {
        g.setColor(color);
        g.setStroke(new BasicStroke(1.5f));
        g.draw(writer.toShape(geom));
    }
}
