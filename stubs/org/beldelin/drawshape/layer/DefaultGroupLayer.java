// Stand-in written for AZMap: replaces the maker's library class, with only the members App calls.
package org.beldelin.drawshape.layer;

import java.util.ArrayList;
import java.util.List;

/**
 * An ordered group of layers; the head of the list is drawn on top. Each change is told to the
 * listeners, so that the map is redrawn and the layer tree updated.
 */
public class DefaultGroupLayer {

    private final String name;
    private final boolean expanded;
    private final List<FeatureLayer> layers = new ArrayList<>();
    private final List<Runnable> listeners = new ArrayList<>();

    /**
     * @param expanded whether the group's node starts expanded in the layer tree
     */
    public DefaultGroupLayer(String name, boolean expanded) {
        this.name = name;
        this.expanded = expanded;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public List<FeatureLayer> getLayers() {
        return layers;
    }

    public void addChangeListener(Runnable listener) {
        listeners.add(listener);
    }

    public void addLayerFirst(FeatureLayer layer) {
        layers.add(0, layer);
        listeners.forEach(Runnable::run);
    }

    /**
     * Takes the layer out; does nothing for a layer the group does not hold.
     */
    public void removeLayer(FeatureLayer layer) {
        if(layers.remove(layer)) {
            listeners.forEach(Runnable::run);
        }
    }

    @Override
    public String toString() {
        return name;
    }
}
