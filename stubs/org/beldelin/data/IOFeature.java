// Stand-in written for AZMap: replaces the maker's library class, with only the members App calls.
package org.beldelin.data;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.beldelin.data.feature.DefaultFeature;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.locationtech.jts.io.geojson.GeoJsonReader;

/**
 * Reads the features of a vector file.
 */
public class IOFeature {

    /**
     * @return one feature per feature of the file, read by its extension: .geojson
     * @throws IOException when the file cannot be read or parsed, or its extension is not read here
     */
    public static List<DefaultFeature> loadFeatures(File file) throws IOException {
        String name = file.getName().toLowerCase();
        if(name.endsWith(".geojson")) {
            return loadGeoJson(file);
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
}
