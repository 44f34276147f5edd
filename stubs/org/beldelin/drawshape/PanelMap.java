// Stand-in written for AZMap: replaces the maker's library class, with only the members App calls.
package org.beldelin.drawshape;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;

import org.beldelin.drawshape.layer.DefaultGroupLayer;
import org.beldelin.drawshape.layer.FeatureLayer;
import org.locationtech.jts.awt.PointShapeFactory;
import org.locationtech.jts.awt.ShapeWriter;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.GeometryFactory;

/**
 * The map panel: draws the root layer's layers fitted to their joint bounds, one scale for x and
 * y, y upwards, and tells its listeners where a click falls in map coordinates.
 */
public class PanelMap extends JPanel {

    /**
     * Told of each click on the map.
     */
    public interface ShapeMouseListener {
        /**
         * @param p the click in map coordinates
         * @param shapes the shapes within a few pixels of the click
         * @param cursorMode the viewer's current mode
         */
        void mouseClicked(Point2D p, List<SelectableShape> shapes, MouseEvent sourceEvent, int cursorMode);
    }

    private static final int MARGIN = 10;
    private static final double HIT_PIXELS = 4;

    private DefaultGroupLayer rootLayer;
    private int cursorMode;
    private final List<ShapeMouseListener> listeners = new ArrayList<>();

    public PanelMap() {
        setBackground(Color.white);
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                fireClicked(e);
            }
        });
    }

    public void setRootLayer(DefaultGroupLayer rootLayer) {
        this.rootLayer = rootLayer;
        repaint();
    }

    public void setCursorMode(int cursorMode) {
        this.cursorMode = cursorMode;
    }

    public void addShapeMouseListener(ShapeMouseListener listener) {
        listeners.add(listener);
    }

    /**
     * @return the map to screen transform that fits the layers' joint bounds in the panel
     */
    private AffineTransform getMapTransform() {
        Rectangle2D bounds = null;
        for(FeatureLayer layer : rootLayer.getLayers()) {
            Rectangle2D b = layer.getBounds();
            bounds = bounds == null ? b : bounds.createUnion(b);
        }
        double scale = Math.min((getWidth() - 2 * MARGIN) / bounds.getWidth(), (getHeight() - 2 * MARGIN) / bounds.getHeight());
        if(Double.isInfinite(scale)) {
            scale = 1;
        }
        AffineTransform t = AffineTransform.getTranslateInstance(getWidth() / 2.0, getHeight() / 2.0);
        t.scale(scale, -scale);
        t.translate(-bounds.getCenterX(), -bounds.getCenterY());
        return t;
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        if(rootLayer == null || rootLayer.getLayers().isEmpty()) {
            return;
        }
        Graphics2D g2 = (Graphics2D) g;
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        AffineTransform t = getMapTransform();
        ShapeWriter writer = new ShapeWriter((src, dest) -> t.transform(new Point2D.Double(src.x, src.y), dest), new PointShapeFactory.Circle(7));
        List<FeatureLayer> layers = rootLayer.getLayers();
        for(int i = layers.size() - 1; i >= 0; i--) {
            for(SelectableShape s : layers.get(i).getShapes()) {
                s.draw(g2, writer);
            }
        }
    }

    private void fireClicked(MouseEvent e) {
        if(rootLayer == null || rootLayer.getLayers().isEmpty()) {
            return;
        }
        AffineTransform t = getMapTransform();
        Point2D p;
        try {
            p = t.inverseTransform(e.getPoint(), null);
        } catch (NoninvertibleTransformException ex) {
            return;
        }
        org.locationtech.jts.geom.Point click = new GeometryFactory().createPoint(new Coordinate(p.getX(), p.getY()));
        List<SelectableShape> shapes = new ArrayList<>();
        for(FeatureLayer layer : rootLayer.getLayers()) {
            for(SelectableShape s : layer.getShapes()) {
                if(s.isHit(click, HIT_PIXELS / t.getScaleX())) {
                    shapes.add(s);
                }
            }
        }
        for(ShapeMouseListener l : new ArrayList<>(listeners)) {
            l.mouseClicked(p, shapes, e, cursorMode);
        }
    }
}
