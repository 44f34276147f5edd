package org.beldelin.azmap;

import org.locationtech.jts.geom.CoordinateSequence;
import org.locationtech.jts.geom.CoordinateSequenceFilter;

/**
 * Le filtre qui redessine une géométrie autour du centre : chaque sommet garde sa direction depuis
 * le centre, et sa distance d devient echelle.f(d). param est relu à chaque coordonnée, car App
 * réutilise le même filtre après avoir changé l'échelle.
 */
public class AZTransform implements CoordinateSequenceFilter {

    private final Param param;

    public AZTransform(Param param) {
        this.param = param;
    }

    /**
     * The function chosen by param.transform, applied to the distance d. Any code outside 1 to 4
     * is the polynomial, as in param2UI.
     */
    double f(double d) {
        if(param.transform == 1) {
            return Math.log(param.a * d);
        } else if(param.transform == 2) {
            return Math.sqrt(d);
        } else if(param.transform == 3) {
            return Math.exp(param.a * d);
        } else if(param.transform == 4) {
            return Math.pow(d, param.a);
        }
        return ((((param.a5 * d + param.a4) * d + param.a3) * d + param.a2) * d + param.a1) * d + param.a0;
    }

    @Override
    public void filter(CoordinateSequence seq, int i) {
        double dx = seq.getX(i) - param.centre.getX();
        double dy = seq.getY(i) - param.centre.getY();
        double d = Math.hypot(dx, dy);
        if(d == 0) {
            return;
        }
        double k = param.echelle * f(d) / d;
        seq.setOrdinate(i, CoordinateSequence.X, param.centre.getX() + k * dx);
        seq.setOrdinate(i, CoordinateSequence.Y, param.centre.getY() + k * dy);
    }

    @Override
    public boolean isDone() {
        return false;
    }

    @Override
    public boolean isGeometryChanged() {
        return true;
    }
}
