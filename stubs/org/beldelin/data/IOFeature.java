// Stand-in written for AZMap: replaces the maker's library class, with only the members App calls.
package org.beldelin.data;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import mil.nga.geopackage.GeoPackage;
import mil.nga.geopackage.GeoPackageManager;
import mil.nga.geopackage.features.user.FeatureResultSet;
import mil.nga.geopackage.features.user.FeatureRow;
import org.beldelin.data.feature.DefaultFeature;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.locationtech.jts.algorithm.Orientation;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.LinearRing;
import org.locationtech.jts.geom.Polygon;
import org.locationtech.jts.io.WKBReader;
import org.locationtech.jts.io.geojson.GeoJsonReader;

/**
 * Reads the features of a vector file.
 */
public class IOFeature {

    /**
     * @return one feature per feature of the file, read by its extension: .geojson, .gpkg or .shp
     * @throws IOException when the file cannot be read or parsed, or its extension is not read here
     */
    public static List<DefaultFeature> loadFeatures(File file) throws IOException {
        String name = file.getName().toLowerCase();
        if(name.endsWith(".geojson")) {
            return loadGeoJson(file);
        } else if(name.endsWith(".gpkg")) {
            return loadGeoPackage(file);
        } else if(name.endsWith(".shp")) {
            return loadShapefile(file);
        }
        throw new IOException("Unsupported file format: " + file.getName());
    }

    /**
     * A FeatureCollection gives one feature per member; a Feature or a bare geometry gives one.
     */
    private static List<DefaultFeature> loadGeoJson(File file) throws IOException {
        String text = Files.readString(file.toPath());
        GeoJsonReader reader = new GeoJsonReader();
        List<DefaultFeature> features = new ArrayList<>();
        try {
            JSONObject root = (JSONObject) new JSONParser().parse(text);
            List<?> members = "FeatureCollection".equals(root.get("type")) ? (List<?>) root.get("features") : List.of(root);
            for(Object member : members) {
                features.add(new DefaultFeature(String.valueOf(features.size()), reader.read(((JSONObject) member).toJSONString())));
            }
        } catch (Exception e) {
            throw new IOException("Invalid GeoJSON: " + file.getName(), e);
        }
        return features;
    }

    /**
     * The rows of every feature table, each row's WKB geometry read by JTS; rows with no geometry
     * are skipped.
     */
    private static List<DefaultFeature> loadGeoPackage(File file) throws IOException {
        List<DefaultFeature> features = new ArrayList<>();
        WKBReader reader = new WKBReader();
        try(GeoPackage gpkg = GeoPackageManager.open(file, false)) {
            for(String table : gpkg.getFeatureTables()) {
                FeatureResultSet rows = gpkg.getFeatureDao(table).queryForAll();
                try {
                    for(FeatureRow row : rows) {
                        byte[] wkb = row.getGeometry() == null ? null : row.getGeometry().getWkb();
                        if(wkb != null) {
                            features.add(new DefaultFeature(table + ":" + row.getId(), reader.read(wkb)));
                        }
                    }
                } finally {
                    rows.close();
                }
            }
        } catch (Exception e) {
            throw new IOException("Invalid GeoPackage: " + file.getName(), e);
        }
        return features;
    }

    /**
     * The .shp alone: its 100-byte header, then records of a big-endian header (number, length in
     * 16-bit words) and a little-endian content (shape type, then the shape). The Z and M types hold
     * x and y where the plain ones do; what follows them is passed over by the record's length.
     */
    private static List<DefaultFeature> loadShapefile(File file) throws IOException {
        ByteBuffer buf = ByteBuffer.wrap(Files.readAllBytes(file.toPath()));
        List<DefaultFeature> features = new ArrayList<>();
        GeometryFactory gf = new GeometryFactory();
        try {
            if(buf.getInt(0) != 9994 || buf.getInt(24) * 2 != buf.limit()) {
                throw new IOException("Not a shapefile, or truncated: " + file.getName());
            }
            for(int pos = 100; pos < buf.limit(); pos += 8 + buf.getInt(pos + 4) * 2) {
                Geometry geom = readShape(buf.slice(pos + 8, buf.getInt(pos + 4) * 2).order(ByteOrder.LITTLE_ENDIAN), gf);
                if(geom != null) {
                    features.add(new DefaultFeature(String.valueOf(buf.getInt(pos)), geom));
                }
            }
        } catch (RuntimeException e) {
            throw new IOException("Invalid shapefile: " + file.getName(), e);
        }
        return features;
    }

    /**
     * @return the record's shape, or null for a Null shape
     */
    private static Geometry readShape(ByteBuffer rec, GeometryFactory gf) throws IOException {
        int type = rec.getInt(0);
        if(type == 0) {
            return null;
        } else if(type == 1 || type == 11 || type == 21) {
            return gf.createPoint(readPoints(rec, 4, 1)[0]);
        } else if(type == 8 || type == 18 || type == 28) {
            return gf.createMultiPointFromCoords(readPoints(rec, 40, rec.getInt(36)));
        } else if((type % 10 != 3 && type % 10 != 5) || type > 25) {
            throw new IOException("Unsupported shape type: " + type);
        }
        int numParts = rec.getInt(36);
        int numPoints = rec.getInt(40);
        Coordinate[][] parts = new Coordinate[numParts][];
        for(int i = 0; i < numParts; i++) {
            int start = rec.getInt(44 + 4 * i);
            int end = i + 1 < numParts ? rec.getInt(48 + 4 * i) : numPoints;
            parts[i] = readPoints(rec, 44 + 4 * numParts + 16 * start, end - start);
        }
        if(type % 10 == 3) {
            LineString[] lines = new LineString[numParts];
            for(int i = 0; i < numParts; i++) {
                lines[i] = gf.createLineString(parts[i]);
            }
            return numParts == 1 ? lines[0] : gf.createMultiLineString(lines);
        }
        // clockwise rings are shells, each counter-clockwise one a hole of the shell before it
        List<LinearRing> shells = new ArrayList<>();
        List<List<LinearRing>> holes = new ArrayList<>();
        for(Coordinate[] part : parts) {
            LinearRing ring = gf.createLinearRing(part);
            if(shells.isEmpty() || !Orientation.isCCW(part)) {
                shells.add(ring);
                holes.add(new ArrayList<>());
            } else {
                holes.get(holes.size() - 1).add(ring);
            }
        }
        Polygon[] polygons = new Polygon[shells.size()];
        for(int i = 0; i < polygons.length; i++) {
            polygons[i] = gf.createPolygon(shells.get(i), holes.get(i).toArray(new LinearRing[0]));
        }
        return polygons.length == 1 ? polygons[0] : gf.createMultiPolygon(polygons);
    }

    /**
     * @return count points of little-endian x and y doubles from offset on
     */
    private static Coordinate[] readPoints(ByteBuffer rec, int offset, int count) {
        Coordinate[] points = new Coordinate[count];
        for(int i = 0; i < count; i++) {
            points[i] = new Coordinate(rec.getDouble(offset + 16 * i), rec.getDouble(offset + 16 * i + 8));
        }
        return points;
    }
}
