// Stand-in written for AZMap: replaces the maker's library class, with only the members App calls.
package org.beldelin.common;

import java.io.File;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * Starts a Swing program and reads its version.
 */
public class JavaLoader {

    /**
     * @return the Implementation-Version of the class's package, from its jar's manifest
     */
    public static String getVersion(Class<?> cls) {
        return cls.getPackage().getImplementationVersion();
    }

    /**
     * With newJVM, starts cls in a new JVM of maxMemoryMB megabytes with one argument, so that the
     * child starts in place, and exits with its exit code. Otherwise creates the frame through its
     * no-argument constructor on the event thread and shows it.
     */
    public static void launchGUI(Class<? extends JFrame> cls, boolean newJVM, int maxMemoryMB) {
        if(newJVM) {
            String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
            try {
                Process p = new ProcessBuilder(List.of(java, "-Xmx" + maxMemoryMB + "m",
                        "-cp", System.getProperty("java.class.path"), cls.getName(), "-run")).inheritIO().start();
                System.exit(p.waitFor());
            } catch (Exception e) {
                throw new IllegalStateException("Cannot start " + cls.getName(), e);
            }
        }
        SwingUtilities.invokeLater(() -> {
            try {
                cls.getDeclaredConstructor().newInstance().setVisible(true);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create " + cls.getName(), e);
            }
        });
    }
}
