// Stand-in written for AZMap: replaces the maker's library class, with only the members App calls.
package org.beldelin.drawshape.layer;

import java.awt.Color;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import org.beldelin.data.feature.DefaultFeature;
import org.beldelin.drawshape.SelectableShape;
import org.beldelin.drawshape.style.LineStyle;
import org.locationtech.jts.geom.Envelope;

/**
 * A named layer that draws its features in one style.
 */
public class FeatureLayer {

    private final String name;
    private final LineStyle style;
    private List<SelectableShape> shapes;

    public FeatureLayer(String name, List<DefaultFeature> features, LineStyle style) {
        this.name = name;
        this.style = style;
        setFeatures(features);
    }

    /**
     * A layer of one feature, in a default style in which a point shows.
     */
    public FeatureLayer(String name, DefaultFeature feature) {
        this(name, List.of(feature), new LineStyle(Color.black));
    }

    public String getName() {
        return name;
    }

    public List<SelectableShape> getShapes() {
        return shapes;
    }

    public void setFeatures(List<DefaultFeature> features) {
        shapes = new ArrayList<>();
        for(DefaultFeature f : features) {
            shapes.add(new SelectableShape(f, style));
        }
    }

    /**
     * @return the envelope of the current geometries
     */
    public Rectangle2D getBounds() {
        Envelope env = new Envelope();
        for(SelectableShape s : shapes) {
            env.expandToInclude(s.getFeature().getGeometry().getEnvelopeInternal());
        }
        return new Rectangle2D.Double(env.getMinX(), env.getMinY(), env.getWidth(), env.getHeight());
    }

    @Override
    public String toString() {
        return name;
    }
}
