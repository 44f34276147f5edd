package org.beldelin.azmap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Point;
import java.awt.event.KeyEvent;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.JTree;

import org.assertj.swing.core.BasicRobot;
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

/**
 * The jobs of App, driven through its menus, buttons and dialogs as a user would.
 */
class AppTest {

    static final String GRID = "{\"type\":\"FeatureCollection\",\"features\":["
            + "{\"type\":\"Feature\",\"properties\":{},\"geometry\":{\"type\":\"Polygon\",\"coordinates\":[[[0,0],[40,0],[40,20],[0,20],[0,0]]]}},"
            + "{\"type\":\"Feature\",\"properties\":{},\"geometry\":{\"type\":\"LineString\",\"coordinates\":[[0,0],[30,20]]}},"
            + "{\"type\":\"Feature\",\"properties\":{},\"geometry\":{\"type\":\"Point\",\"coordinates\":[10,5]}}]}";

    @TempDir
    Path dir;
    Robot robot;
    FrameFixture window;
    App app;

    @BeforeEach
    void start() {
        robot = BasicRobot.robotWithNewAwtHierarchy();
        App.main(new String[] {"-run"});
        window = WindowFinder.findFrame(App.class).using(robot);
        app = (App) window.target();
    }

    @AfterEach
    void stop() {
        robot.cleanUp();
    }

    /** The private Swing component that App holds in the field of that name. */
    @SuppressWarnings("unchecked")
    <T> T comp(String name) throws ReflectiveOperationException {
        java.lang.reflect.Field f = App.class.getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(app);
    }

    JTextComponentFixture text(String name) throws ReflectiveOperationException {
        return new JTextComponentFixture(robot, (JTextField) comp(name));
    }

    /** Types value into the field and presses Enter, which reapplies. */
    void enter(String name, String value) throws ReflectiveOperationException {
        text(name).setText(value).pressAndReleaseKeys(KeyEvent.VK_ENTER);
        robot.waitForIdle();
    }

    File write(String name, String content) throws IOException {
        return Files.writeString(dir.resolve(name), content).toFile();
    }

    void open(File file) throws ReflectiveOperationException {
        window.menuItemWithPath("Fichier", "Ouvrir...").click();
        JFileChooserFixture chooser = JFileChooserFinder.findFileChooser().using(robot);
        chooser.fileNameTextBox().setText(file.getPath());
        chooser.approve();
        robot.waitForIdle();
        // with no window manager, the frame gets the focus back only from a click
        text("txtX").click();
    }

    JOptionPaneFixture requireError(String message) {
        JOptionPaneFixture pane = JOptionPaneFinder.findOptionPane().using(robot);
        pane.requireErrorMessage().requireTitle("Erreur");
        assertTrue(pane.target().getMessage().toString().startsWith(message), pane.target().getMessage().toString());
        pane.okButton().click();
        robot.waitForIdle();
        assertFalse(pane.target().isShowing());
        return pane;
    }

    List<String> layerNames() {
        return app.rootLayer.getLayers().stream().map(FeatureLayer::getName).toList();
    }

    Coordinate firstTransformed() {
        return app.transformLayer.getShapes().get(0).getFeature().getGeometry().getCoordinates()[2];
    }

    @Test
    void startShowsPowerAutoScaleAndDisabledFields() throws Exception {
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
        assertEquals(List.of("Centre", "Transform", "Original"), layerNames());
        assertEquals(3, app.originalLayer.getShapes().size());
        assertEquals(new Coordinate(20, 10), app.param.centre.getCoordinate());
        text("txtX").requireText("20.0");
        text("txtEch").requireText(String.format(Locale.US, "%g", app.param.echelle)).requireDisabled();
        assertNotEquals(1.0, app.param.echelle);
        // the corner (40, 20) is 22.36 from the centre; power 0.5 then the computed scale
        double d = Math.hypot(20, 10);
        double k = app.param.echelle * Math.sqrt(d) / d;
        assertEquals(new Coordinate(20 + 20 * k, 10 + 10 * k), firstTransformed());
        // the original keeps its coordinates
        assertEquals(new Rectangle2D.Double(0, 0, 40, 20), app.originalLayer.getBounds());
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
        assertSame(original, app.originalLayer);
        assertEquals(List.of("Centre", "Transform", "Original"), layerNames());
        // an extension the program does not read
        open(write("grid.txt", GRID));
        requireError("Le fichier s\u00e9lectionn\u00e9 n'est pas utilisable");
        assertSame(original, app.originalLayer);
    }

    @Test
    void cancelOpenChangesNothing() {
        window.menuItemWithPath("Fichier", "Ouvrir...").click();
        JFileChooserFinder.findFileChooser().using(robot).cancel();
        robot.waitForIdle();
        assertNull(app.rootLayer);
        assertNull(app.features);
    }

    @Test
    void functionButtonsAndFieldsReapply() throws Exception {
        open(write("grid.geojson", GRID));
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
        text("a1TextField").setText("1");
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
        text("a0TextField").setText("0");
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
        robot.click(map, new Point(map.getWidth() / 4, map.getHeight() / 4));
        robot.waitForIdle();
        // upper left of the middle, y upwards
        Coordinate c = app.param.centre.getCoordinate();
        assertTrue(c.x < 20 && c.y > 10, c.toString());
        assertEquals(String.valueOf(c.x), text("txtX").text());
        assertEquals(c, app.centreLayer.getShapes().get(0).getFeature().getGeometry().getCoordinate());
    }

    @Test
    void exportWritesThePng() throws Exception {
        open(write("grid.geojson", GRID));
        window.button(withText("Exporter en PNG...")).click();
        JFileChooserFixture chooser = JFileChooserFinder.findFileChooser().using(robot);
        chooser.fileNameTextBox().setText(dir.resolve("map").toString());
        chooser.approve();
        robot.waitForIdle();
        BufferedImage image = ImageIO.read(dir.resolve("map.png").toFile());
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
        window.menuItemWithPath("?", "A propos...").click();
        DialogFixture about = WindowFinder.findDialog(AboutDlg.class).using(robot);
        about.requireModal();
        assertTrue(about.label().text().contains("AZMap"));
        about.button(withText("Fermer")).click();
        about.requireNotVisible();
    }

    static GenericTypeMatcher<JButton> withText(String text) {
        return new GenericTypeMatcher<>(JButton.class) {
            @Override
            protected boolean isMatching(JButton b) {
                return text.equals(b.getText());
            }
        };
    }
}
