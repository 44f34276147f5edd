// Stand-in written for AZMap: replaces the maker's library class, with only the members App calls.
package org.beldelin.data.feature;

import org.locationtech.jts.geom.Geometry;

/**
 * A feature: an id and a geometry.
 */
public class DefaultFeature {

    private final String id;
    private Geometry geometry;

    public DefaultFeature(String id, Geometry geometry) {
        this.id = id;
        this.geometry = geometry;
    }

    /**
     * A copy with the same id and the same geometry object.
     */
    public DefaultFeature(DefaultFeature feature) {
        this(feature.id, feature.geometry);
    }

    public String getId() {
        return id;
    }

    public Geometry getGeometry() {
        return geometry;
    }

    public void setGeometry(Geometry geometry) {
        this.geometry = geometry;
    }
}
