// Stand-in written for AZMap: replaces the maker's library class, with only the members App calls.
package org.beldelin.common;

import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

/**
 * Swing helpers.
 */
public class Util {

    /**
     * Shows an open dialog that lists the files ending in one of the extensions.
     *
     * @param extensions the extensions, separated by '|', such as ".shp|.geojson"
     * @param description the filter's description
     * @return the chosen file, or null when the dialog is cancelled
     */
    public static File getFile(String extensions, String description) {
        String[] exts = extensions.toLowerCase().split("\\|");
        JFileChooser chooser = new JFileChooser();
        chooser.setFileFilter(new FileFilter() {
            @Override
            public boolean accept(File f) {
                if(f.isDirectory()) {
                    return true;
                }
                for(String ext : exts) {
                    if(f.getName().toLowerCase().endsWith(ext)) {
                        return true;
                    }
                }
                return false;
            }

            @Override
            public String getDescription() {
                return description + " (" + extensions + ")";
            }
        });
        if(chooser.showOpenDialog(null) != JFileChooser.APPROVE_OPTION) {
            return null;
        }
        return chooser.getSelectedFile();
    }
}
