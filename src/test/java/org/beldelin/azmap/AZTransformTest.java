/*
 * Checks AZTransform by applying it to JTS geometries through Geometry.apply and reading back the
 * moved coordinates. The param helper builds a Param with centre (1, 1), scale 2 and a = 0.4. The
 * transform helper moves the point (4, 5). assertDistance turns an expected transformed distance
 * into a coordinate along the unit direction (0.6, 0.8).
 */
package org.beldelin.azmap;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;

/**
 * The five functions, the centre and the envelope that Geometry.apply resets.
 */
class AZTransformTest {

    static final GeometryFactory GF = new GeometryFactory();

    /** A point at distance 5 from the centre (1, 1), in the direction (3/5, 4/5). */
    static Coordinate transform(Param param) {
        Geometry p = GF.createPoint(new Coordinate(4, 5));
        p.apply(new AZTransform(param));
        return p.getCoordinate();
    }

    static Param param(int transform) {
        Param param = new Param();
        param.centre = GF.createPoint(new Coordinate(1, 1));
        param.transform = transform;
        param.echelle = 2;
        param.a = 0.4;
        return param;
    }

    static void assertDistance(double expected, Coordinate c) {
        // (4, 5) lies at dx 3, dy 4 from the centre, so d = 5, and a new distance r puts it at the
        // centre plus r times (3/5, 4/5).
        assertEquals(1 + 0.6 * expected, c.x, 1e-9);
        assertEquals(1 + 0.8 * expected, c.y, 1e-9);
    }

    @Test
    void eachFunctionScalesTheDistanceAlongItsDirection() {
        assertDistance(2 * Math.log(0.4 * 5), transform(param(1)));
        assertDistance(2 * Math.sqrt(5), transform(param(2)));
        assertDistance(2 * Math.exp(0.4 * 5), transform(param(3)));
        assertDistance(2 * Math.pow(5, 0.4), transform(param(4)));
        Param poly = param(5);
        poly.a0 = 1;
        poly.a1 = 2;
        poly.a2 = 3;
        poly.a3 = 4;
        poly.a4 = 5;
        poly.a5 = 6;
        // In Horner form, f gives 6·3125 + 5·625 + 4·125 + 3·25 + 2·5 + 1 = 18750 + 3125 + 500 +
        // 75 + 10 + 1 = 22461, which is then doubled by the scale.
        assertDistance(2 * (6 * 3125 + 5 * 625 + 4 * 125 + 3 * 25 + 2 * 5 + 1), transform(poly));
        // any code outside 1 to 4 is the polynomial, as in param2UI
        poly.transform = 0;
        assertDistance(2 * 22461, transform(poly));
    }

    @Test
    void pointOnTheCentreStays() {
        // The point sits on the centre, so d = 0 and filter returns before calling f; log(0.4·0)
        // is never computed into the coordinate.
        Geometry p = GF.createPoint(new Coordinate(1, 1));
        p.apply(new AZTransform(param(1)));
        assertEquals(new Coordinate(1, 1), p.getCoordinate());
    }

    @Test
    void paramIsReadAtEachCoordinateAndTheEnvelopeIsReset() {
        Param param = param(4);
        // With power and a = 1, f(d) = d, so k equals echelle: (4, 5) goes to (1 + 3·2, 1 + 4·2) =
        // (7, 9) at scale 2 and to (10, 13) at scale 3, while (1, 1) stays put.
        param.a = 1;
        AZTransform trans = new AZTransform(param);
        Geometry line = GF.createLineString(new Coordinate[] {new Coordinate(1, 1), new Coordinate(4, 5)});
        // Fills the line's cached envelope (1, 4, 1, 5) before the copies are made; the expected
        // envelopes below differ from it, so they hold only if apply, with isGeometryChanged true,
        // drops that cache.
        line.getEnvelopeInternal();
        Geometry first = line.copy();
        first.apply(trans);
        // The same filter object is reused after the scale changes; the second result differs only
        // because filter reads param.echelle at each coordinate.
        param.echelle = 3;
        Geometry second = line.copy();
        second.apply(trans);
        assertEquals(new Envelope(1, 7, 1, 9), first.getEnvelopeInternal());
        assertEquals(new Envelope(1, 10, 1, 13), second.getEnvelopeInternal());
    }
}
