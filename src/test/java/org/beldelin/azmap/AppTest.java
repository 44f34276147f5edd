/*
 * Drives a running App through an AssertJ Swing robot, clicking its menus, radio buttons, fields
 * and file choosers as a user would. Each test starts App.main afresh, finds its frame and keeps
 * it as app. The test then reads App's package-visible fields (rootLayer, originalLayer,
 * transformLayer, centreLayer, param, features), and reads private components through reflection.
 * Helpers open files through the Ouvrir... chooser, close the expected error pane, and wait for
 * every window to be mapped before the robot touches it. Input files are written into a JUnit
 * temporary directory, and stop cleans the robot up after each test.
 */
package org.beldelin.azmap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;

import mil.nga.geopackage.GeoPackage;
import mil.nga.geopackage.GeoPackageManager;
import mil.nga.geopackage.db.TableColumnKey;
import mil.nga.geopackage.features.columns.GeometryColumns;
import mil.nga.geopackage.features.user.FeatureDao;
import mil.nga.geopackage.features.user.FeatureRow;
import mil.nga.geopackage.features.user.FeatureTableMetadata;
import mil.nga.geopackage.geom.GeoPackageGeometryData;
import mil.nga.sf.GeometryType;
import org.assertj.swing.core.BasicRobot;
import org.assertj.swing.edt.GuiActionRunner;
import org.assertj.swing.timing.Condition;
import org.assertj.swing.timing.Pause;
import org.assertj.swing.monitor.WindowMonitor;
import org.assertj.swing.core.GenericTypeMatcher;
import org.assertj.swing.core.Robot;
import org.assertj.swing.finder.JFileChooserFinder;
import org.assertj.swing.finder.JOptionPaneFinder;
import org.assertj.swing.finder.WindowFinder;
import org.assertj.swing.fixture.DialogFixture;
import org.assertj.swing.fixture.FrameFixture;
import org.assertj.swing.fixture.JFileChooserFixture;
import org.assertj.swing.fixture.JOptionPaneFixture;
import org.assertj.swing.fixture.JRadioButtonFixture;
import org.assertj.swing.fixture.JTextComponentFixture;
import org.beldelin.drawshape.PanelMap;
import org.beldelin.drawshape.layer.FeatureLayer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.Polygon;
import org.locationtech.jts.io.WKBWriter;
import org.locationtech.jts.io.geojson.GeoJsonReader;

/**
 * The jobs of App, driven through its menus, buttons and dialogs as a user would.
 */
class AppTest {

    /**
     * Three features: the 40 by 20 rectangle from (0, 0), a line to (30, 20) and a point. The
     * middle of their bounds, (20, 10), is where the tests expect the centre after opening.
     */
    static final String GRID = "{\"type\":\"FeatureCollection\",\"features\":["
            + "{\"type\":\"Feature\",\"properties\":{},\"geometry\":{\"type\":\"Polygon\",\"coordinates\":[[[0,0],[40,0],[40,20],[0,20],[0,0]]]}},"
            + "{\"type\":\"Feature\",\"properties\":{},\"geometry\":{\"type\":\"LineString\",\"coordinates\":[[0,0],[30,20]]}},"
            + "{\"type\":\"Feature\",\"properties\":{},\"geometry\":{\"type\":\"Point\",\"coordinates\":[10,5]}}]}";

    /**
     * JUnit gives each test a new directory and deletes it afterwards; write and the PNG export
     * both put their files here.
     */
    @TempDir
    Path dir;
    Robot robot;
    FrameFixture window;
    App app;

    @BeforeEach
    void start() {
        // A new AWT hierarchy makes the robot see only windows opened from now on, so frames from
        // earlier tests are not found.
        robot = BasicRobot.robotWithNewAwtHierarchy();
        // -run is the argument JavaLoader.launchGUI gives its child JVM; here the frame is
        // expected in this JVM, where findFrame waits for it and the cast gives the test App's
        // fields.
        App.main(new String[] {"-run"});
        window = WindowFinder.findFrame(App.class).using(robot);
        app = (App) window.target();
        ready(app);
    }

    /**
     * Waits until the component's window is mapped, then moves it where Swing believes it is: with
     * no window manager the two can differ, and the robot's clicks would miss.
     */
    void ready(Component c) {
        Window w = c instanceof Window ? (Window) c : SwingUtilities.getWindowAncestor(c);
        // Polls isWindowReady for up to 10 seconds; Pause fails the test if the window is still
        // not ready by then.
        Pause.pause(new Condition("window ready") {
            @Override
            public boolean test() {
                return WindowMonitor.instance().isWindowReady(w);
            }
        }, 10000);
        // The move and the move back run on the event thread, where Swing components must be
        // changed; the window ends where it started.
        GuiActionRunner.execute(() -> {
            Point p = w.getLocation();
            w.setLocation(p.x + 1, p.y);
            w.setLocation(p);
        });
        // Waits until the event queue is idle, so both moves are done before the caller clicks.
        robot.waitForIdle();
    }

    @AfterEach
    void stop() {
        robot.cleanUp();
    }

    /** The private Swing component that App holds in the field of that name. */
    @SuppressWarnings("unchecked")
    <T> T comp(String name) throws ReflectiveOperationException {
        // setAccessible lets the test read a private field; the cast to T is unchecked, so a field
        // of another type fails only where the caller uses it.
        java.lang.reflect.Field f = App.class.getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(app);
    }

    JTextComponentFixture text(String name) throws ReflectiveOperationException {
        return new JTextComponentFixture(robot, (JTextField) comp(name));
    }

    /** Sets the field's text, after a click: with no window manager, only a click brings the focus back. */
    JTextComponentFixture type(String name, String value) throws ReflectiveOperationException {
        return text(name).click().setText(value);
    }

    /** Types value into the field and presses Enter, which reapplies. */
    void enter(String name, String value) throws ReflectiveOperationException {
        type(name, value).pressAndReleaseKeys(KeyEvent.VK_ENTER);
        robot.waitForIdle();
    }

    File write(String name, String content) throws IOException {
        // Writes the text as UTF-8, replacing any file of that name, and returns it as a File for
        // open.
        return Files.writeString(dir.resolve(name), content).toFile();
    }

    void open(File file) {
        // Typing the full path into the chooser's name box picks the file whatever folder the
        // chooser shows; approve hands it to App.
        window.menuItemWithPath("Fichier", "Ouvrir...").click();
        JFileChooserFixture chooser = JFileChooserFinder.findFileChooser().using(robot);
        ready(chooser.target());
        chooser.fileNameTextBox().setText(file.getPath());
        chooser.approve();
        robot.waitForIdle();
    }

    void requireError(String message) {
        // The pane must be an error message titled Erreur whose text starts with message. The full
        // text is the failure message, so a mismatch shows what App said. OK must close the pane
        // before the next step.
        JOptionPaneFixture pane = JOptionPaneFinder.findOptionPane().using(robot);
        ready(pane.target());
        pane.requireErrorMessage().requireTitle("Erreur");
        assertTrue(pane.target().getMessage().toString().startsWith(message), pane.target().getMessage().toString());
        pane.okButton().click();
        robot.waitForIdle();
        assertFalse(pane.target().isShowing());
    }

    List<String> layerNames() {
        // Only meaningful after a successful open: before that rootLayer is null, as
        // cancelOpenChangesNothing checks.
        return app.rootLayer.getLayers().stream().map(FeatureLayer::getName).toList();
    }

    Coordinate firstTransformed() {
        // The first shape is the rectangle, and index 2 of its ring (0,0), (40,0), (40,20),
        // (0,20), (0,0) is the corner (40, 20) after the transform.
        return app.transformLayer.getShapes().get(0).getFeature().getGeometry().getCoordinates()[2];
    }

    @Test
    void startShowsPowerAutoScaleAndDisabledFields() throws Exception {
        // Before any file, power and automatic scale are selected, and the scale and polynomial
        // fields take no input.
        assertTrue(app.getTitle().startsWith("AZMap "));
        new JRadioButtonFixture(robot, (JRadioButton) comp("rbPower")).requireSelected();
        window.checkBox().requireSelected();
        text("txtEch").requireDisabled();
        for(int i = 0; i <= 5; i++) {
            text("a" + i + "TextField").requireDisabled();
        }
        assertTrue(robot.finder().findByType(window.target(), JTree.class).isShowing());
    }

    @Test
    void openDrawsOriginalTransformAndCentre() throws Exception {
        open(write("grid.geojson", GRID));
        // Centre comes first in rootLayer's order; a failed transform leaves only Original, as
        // invalidParametersShowTheirErrors checks.
        assertEquals(List.of("Centre", "Transform", "Original"), layerNames());
        assertEquals(3, app.originalLayer.getShapes().size());
        // (20, 10) is the middle of the grid's 0..40 by 0..20 box; txtX shows it as String.valueOf
        // does.
        assertEquals(new Coordinate(20, 10), app.param.centre.getCoordinate());
        text("txtX").requireText("20.0");
        // With automatic scale ticked, the field shows the computed echelle formatted with %g in
        // the US locale, and that value is not Param's default 1.
        text("txtEch").requireText(String.format(Locale.US, "%g", app.param.echelle)).requireDisabled();
        assertNotEquals(1.0, app.param.echelle);
        // the corner (40, 20) is 22.36 from the centre; power 0.5 then the computed scale
        double d = Math.hypot(20, 10);
        // Example: d = √(400 + 100) ≈ 22.36 and √d ≈ 4.73 with power 0.5, so k =
        // echelle·4.73/22.36 and the corner moves to (20 + 20k, 10 + 10k), along its own
        // direction.
        double k = app.param.echelle * Math.sqrt(d) / d;
        assertEquals(new Coordinate(20 + 20 * k, 10 + 10 * k), firstTransformed());
        // the original keeps its coordinates
        assertEquals(new Rectangle2D.Double(0, 0, 40, 20), app.originalLayer.getBounds());
        // The polynomial fields become editable once a file is open, even with power selected.
        for(int i = 0; i <= 5; i++) {
            text("a" + i + "TextField").requireEnabled();
        }
    }

    @Test
    void openInvalidFileShowsErrorAndKeepsMap() throws Exception {
        open(write("grid.geojson", GRID));
        FeatureLayer original = app.originalLayer;
        open(write("bad.geojson", "{ not geojson"));
        requireError("Le fichier s\u00e9lectionn\u00e9 n'est pas utilisable");
        // The error keeps the earlier map: originalLayer is the same object, and all three layers
        // remain.
        assertSame(original, app.originalLayer);
        assertEquals(List.of("Centre", "Transform", "Original"), layerNames());
        // an extension the program does not read, a text file renamed .gpkg, a truncated .shp
        byte[] shp = Files.readAllBytes(Path.of("src/test/resources/poly.shp"));
        // Each file fails a different way: .txt is an extension the program does not read,
        // grid.gpkg holds GeoJSON text, and cut.shp is 20 bytes shorter than the length its header
        // gives in 16-bit words.
        for(File bad : new File[] {write("grid.txt", GRID), write("grid.gpkg", GRID),
                Files.write(dir.resolve("cut.shp"), Arrays.copyOf(shp, shp.length - 20)).toFile()}) {
            open(bad);
            requireError("Le fichier s\u00e9lectionn\u00e9 n'est pas utilisable");
            assertSame(original, app.originalLayer);
        }
    }

    @Test
    void openGeoPackageReadsEveryRow() throws Exception {
        File file = dir.resolve("grid.gpkg").toFile();
        // Builds a GeoPackage with one table, grid, whose geom column takes any geometry type with
        // SRS id 0 and no Z or M. try-with-resources closes it before App opens the file.
        GeoPackageManager.create(file);
        try(GeoPackage gpkg = GeoPackageManager.open(file)) {
            GeometryColumns columns = new GeometryColumns();
            columns.setId(new TableColumnKey("grid", "geom"));
            columns.setGeometryType(GeometryType.GEOMETRY);
            columns.setSrsId(0);
            columns.setZ((byte) 0);
            columns.setM((byte) 0);
            gpkg.createFeatureTable(FeatureTableMetadata.create(columns));
            FeatureDao dao = gpkg.getFeatureDao("grid");
            // GeoJsonReader reads the FeatureCollection as a collection of its three geometries,
            // so getGeometryN yields the polygon, then the line, then the point, each inserted as
            // WKB.
            Geometry grid = new GeoJsonReader().read(GRID);
            for(int i = 0; i < grid.getNumGeometries(); i++) {
                FeatureRow row = dao.newRow();
                row.setGeometry(GeoPackageGeometryData.createFromWkb(new WKBWriter().write(grid.getGeometryN(i))));
                dao.insert(row);
            }
        }
        open(file);
        assertEquals(List.of("Centre", "Transform", "Original"), layerNames());
        // The expected order is GRID's order, the order in which the rows were inserted.
        assertEquals(List.of("Polygon", "LineString", "Point"), geometryTypes(app.originalLayer));
        assertEquals(new Rectangle2D.Double(0, 0, 40, 20), app.originalLayer.getBounds());
    }

    @Test
    void openShapefileReadsItsShapes() throws Exception {
        open(new File("src/test/resources/lines.shp").getAbsoluteFile());
        assertEquals(List.of("LineString", "MultiLineString"), geometryTypes(app.originalLayer));
        assertEquals(new Rectangle2D.Double(0, 0, 30, 10), app.originalLayer.getBounds());
        // Opening a second file replaces the first: there are still exactly three layers, and
        // Original now holds poly.shp's shapes.
        open(new File("src/test/resources/poly.shp").getAbsoluteFile());
        assertEquals(List.of("Centre", "Transform", "Original"), layerNames());
        assertEquals(List.of("Polygon", "MultiPolygon"), geometryTypes(app.originalLayer));
        // the counter-clockwise ring is the hole of the shell before it
        Polygon withHole = (Polygon) app.originalLayer.getShapes().get(0).getFeature().getGeometry();
        assertEquals(1, withHole.getNumInteriorRing());
        assertEquals(700, withHole.getArea());
    }

    List<String> geometryTypes(FeatureLayer layer) {
        return layer.getShapes().stream().map(s -> s.getFeature().getGeometry().getGeometryType()).toList();
    }

    @Test
    void cancelOpenChangesNothing() {
        window.menuItemWithPath("Fichier", "Ouvrir...").click();
        JFileChooserFixture chooser = JFileChooserFinder.findFileChooser().using(robot);
        ready(chooser.target());
        chooser.cancel();
        robot.waitForIdle();
        // Cancelling leaves App as it was at start, with no root layer and no features.
        assertNull(app.rootLayer);
        assertNull(app.features);
    }

    @Test
    void functionButtonsAndFieldsReapply() throws Exception {
        // before any file, Appliquer and a function button have nothing to apply, and throw nothing
        List<Throwable> thrown = new java.util.concurrent.CopyOnWriteArrayList<>();
        // Exceptions thrown on the event thread reach the default uncaught handler. The list is a
        // CopyOnWriteArrayList because the handler adds to it from that thread. The handler is
        // removed before the assertion, so a failure cannot leave it set.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> thrown.add(e));
        window.button(withText("Appliquer")).click();
        new JRadioButtonFixture(robot, (JRadioButton) comp("rbLog")).click();
        robot.waitForIdle();
        Thread.setDefaultUncaughtExceptionHandler(null);
        assertEquals(List.of(), thrown);
        open(write("grid.geojson", GRID));
        // In this order the buttons set transform 1 to 5, the codes AZTransform.f tests. Each
        // click must build a new Transform layer and keep the three layers in order.
        String[] buttons = {"rbLog", "rbSqrt", "rbExp", "rbPower", "rbPoly"};
        for(int i = 0; i < buttons.length; i++) {
            FeatureLayer before = app.transformLayer;
            new JRadioButtonFixture(robot, (JRadioButton) comp(buttons[i])).click();
            robot.waitForIdle();
            assertEquals(i + 1, app.param.transform);
            assertNotSame(before, app.transformLayer);
            assertEquals(List.of("Centre", "Transform", "Original"), layerNames());
        }
        // the polynomial's fields, a0 + a1.d with a1 = 1 as typed, through Appliquer
        type("a1TextField", "1");
        // Appliquer reads the typed field into param.a1 while the polynomial is selected.
        window.button(withText("Appliquer")).click();
        robot.waitForIdle();
        assertEquals(1.0, app.param.a1);
        // Enter in a centre field
        enter("txtX", "10");
        assertEquals(new Coordinate(10, 10), app.centreLayer.getShapes().get(0).getFeature().getGeometry().getCoordinate());
    }

    @Test
    void invalidParametersShowTheirErrors() throws Exception {
        open(write("grid.geojson", GRID));
        // With a0TextField set to 0, the log button must raise the a > 0 error and leave only
        // Original on the map; the polynomial must then raise the precision error, again leaving
        // only Original.
        type("a0TextField", "0");
        new JRadioButtonFixture(robot, (JRadioButton) comp("rbLog")).click();
        requireError("Le param\u00e8tre a doit \u00eatre sup\u00e9rieur \u00e0 z\u00e9ro avec la fonction log !");
        assertEquals(List.of("Original"), layerNames());
        new JRadioButtonFixture(robot, (JRadioButton) comp("rbPoly")).click();
        requireError("Probl\u00e8me de pr\u00e9cision !");
        assertEquals(List.of("Original"), layerNames());
    }

    @Test
    void typedScaleIsUsedUntilAutomaticScaleIsTickedAgain() throws Exception {
        open(write("grid.geojson", GRID));
        // auto keeps the computed scale. Unticking enables txtEch, and Enter with 2 gives k =
        // 2·4.73/22.36 ≈ 0.42 for the corner. Ticking again restores auto within 1e-9.
        double auto = app.param.echelle;
        window.checkBox().click();
        text("txtEch").requireEnabled();
        enter("txtEch", "2");
        double d = Math.hypot(20, 10);
        double k = 2 * Math.sqrt(d) / d;
        assertEquals(new Coordinate(20 + 20 * k, 10 + 10 * k), firstTransformed());
        window.checkBox().click();
        robot.waitForIdle();
        text("txtEch").requireDisabled();
        assertEquals(auto, app.param.echelle, 1e-9);
    }

    @Test
    void mapClickMovesTheCentre() throws Exception {
        open(write("grid.geojson", GRID));
        PanelMap map = robot.finder().findByType(window.target(), PanelMap.class);
        // The click lands left of and above the panel's middle. Screen y grows downward but map y
        // upward, so the centre must get x < 20 and y > 10.
        robot.click(map, new Point(map.getWidth() / 4, map.getHeight() / 4));
        robot.waitForIdle();
        // upper left of the middle, y upwards
        Coordinate c = app.param.centre.getCoordinate();
        assertTrue(c.x < 20 && c.y > 10, c.toString());
        // txtX shows the new x as String.valueOf, and the centre layer's point moves to the same
        // coordinate.
        assertEquals(String.valueOf(c.x), text("txtX").text());
        assertEquals(c, app.centreLayer.getShapes().get(0).getFeature().getGeometry().getCoordinate());
    }

    @Test
    void exportWritesThePng() throws Exception {
        open(write("grid.geojson", GRID));
        window.button(withText("Exporter en PNG...")).click();
        JFileChooserFixture chooser = JFileChooserFinder.findFileChooser().using(robot);
        ready(chooser.target());
        // The name is typed without an extension, and the file read back is map.png, so the export
        // must add the .png.
        chooser.fileNameTextBox().setText(dir.resolve("map").toString());
        chooser.approve();
        robot.waitForIdle();
        BufferedImage image = ImageIO.read(dir.resolve("map.png").toFile());
        // Scans until it finds a pixel exactly equal to Color.red; the export must contain at
        // least one.
        boolean red = false;
        for(int x = 0; x < image.getWidth() && !red; x++) {
            for(int y = 0; y < image.getHeight() && !red; y++) {
                red = image.getRGB(x, y) == Color.red.getRGB();
            }
        }
        assertTrue(red);
    }

    @Test
    void aboutShowsNameAndCloses() {
        // The dialog is reached through the ? menu. It must be modal and name AZMap in its label,
        // and it must be hidden after Fermer disposes it.
        window.menuItemWithPath("?", "A propos...").click();
        DialogFixture about = WindowFinder.findDialog(AboutDlg.class).using(robot);
        ready(about.target());
        about.requireModal();
        assertTrue(about.label().text().contains("AZMap"));
        about.button(withText("Fermer")).click();
        robot.waitForIdle();
        about.requireNotVisible();
    }

    static GenericTypeMatcher<JButton> withText(String text) {
        // Matches a JButton by its exact text, so Appliquer, Exporter en PNG... and Fermer are
        // found without knowing their field names.
        return new GenericTypeMatcher<>(JButton.class) {
            @Override
            protected boolean isMatching(JButton b) {
                return text.equals(b.getText());
            }
        };
    }
}
