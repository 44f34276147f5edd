package org.beldelin.azmap;

import org.locationtech.jts.geom.Point;

/**
 * Paramètres de la transformation, lus et écrits par App (UI2Param et param2UI) et lus par
 * AZTransform à chaque coordonnée.
 */
public class Param {

    /** The centre that distances are measured from. */
    Point centre;
    /** The factor applied to the transformed distance. */
    double echelle = 1;
    /** The function: 1 log, 2 sqrt, 3 exp, 4 power, 5 polynomial. */
    int transform = 4;
    /** The parameter of functions 1 to 4. */
    double a = 0.5;
    /** The polynomial's coefficients, a0 the constant term. */
    double a0 = 0.0;
    double a1 = 0.0;
    double a2 = 0.0;
    double a3 = 0.0;
    double a4 = 0.0;
    double a5 = 0.0;
}
