// Stand-in written for AZMap: replaces the maker's library class, with only the members App calls.
package org.beldelin.drawshape;

import java.awt.Graphics2D;

import org.beldelin.data.feature.DefaultFeature;
import org.beldelin.drawshape.style.LineStyle;
import org.locationtech.jts.awt.ShapeWriter;
import org.locationtech.jts.geom.Geometry;

/**
 * What a layer draws for one feature, and what a click can hit.
 */
public class SelectableShape {

    private final DefaultFeature feature;
    private final LineStyle style;

    public SelectableShape(DefaultFeature feature, LineStyle style) {
        this.feature = feature;
        this.style = style;
    }

    public DefaultFeature getFeature() {
        return feature;
    }

    public void draw(Graphics2D g, ShapeWriter writer) {
        style.draw(g, feature.getGeometry(), writer);
    }

    /**
     * @return whether the feature lies within tolerance, in map units, of the point p
     */
    public boolean isHit(Geometry p, double tolerance) {
        return feature.getGeometry().isWithinDistance(p, tolerance);
    }
}
