// Stand-in written for AZMap: replaces the maker's library class, with only the members App calls.
package org.beldelin.drawshape.ui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

import org.beldelin.drawshape.PanelMap;
import org.beldelin.drawshape.SelectableShape;
import org.beldelin.drawshape.layer.DefaultGroupLayer;
import org.beldelin.drawshape.layer.FeatureLayer;

/**
 * A map viewer: the map, a tree of its layers beside it, an info area under it listing the
 * features under the last click, and an optional button that exports the map to PNG.
 */
public class MapViewer extends JPanel {

    private final PanelMap panelMap = new PanelMap();
    private final JTree tree = new JTree(new DefaultTreeModel(null));
    private final JScrollPane treePane = new JScrollPane(tree);
    private final JTextArea infoArea = new JTextArea(3, 20);
    private final JScrollPane infoPane = new JScrollPane(infoArea);
    private DefaultGroupLayer rootLayer;

    public MapViewer() {
        super(new BorderLayout());
        treePane.setPreferredSize(new Dimension(150, 0));
        treePane.setVisible(false);
        infoArea.setEditable(false);
        add(treePane, BorderLayout.WEST);
        add(panelMap, BorderLayout.CENTER);
        add(infoPane, BorderLayout.SOUTH);
        panelMap.addShapeMouseListener((p, shapes, sourceEvent, cursorMode) -> {
            StringBuilder info = new StringBuilder();
            for(SelectableShape s : shapes) {
                info.append(s.getFeature().getId()).append(" : ").append(s.getFeature().getGeometry().getGeometryType()).append('\n');
            }
            infoArea.setText(info.toString());
        });
    }

    public void setRootLayer(DefaultGroupLayer rootLayer) {
        this.rootLayer = rootLayer;
        rootLayer.addChangeListener(() -> {
            if(this.rootLayer == rootLayer) {
                updateTree();
                panelMap.repaint();
            }
        });
        updateTree();
        panelMap.setRootLayer(rootLayer);
    }

    private void updateTree() {
        DefaultMutableTreeNode root = new DefaultMutableTreeNode(rootLayer);
        for(FeatureLayer layer : rootLayer.getLayers()) {
            root.add(new DefaultMutableTreeNode(layer));
        }
        tree.setModel(new DefaultTreeModel(root));
        if(rootLayer.isExpanded()) {
            tree.expandRow(0);
        }
    }

    public void setTreeLayerVisible(boolean visible) {
        treePane.setVisible(visible);
        revalidate();
    }

    public void setCursorMode(int cursorMode) {
        panelMap.setCursorMode(cursorMode);
    }

    public void addMouseListener(PanelMap.ShapeMouseListener listener) {
        panelMap.addShapeMouseListener(listener);
    }

    public void disableInfoPanel() {
        remove(infoPane);
        revalidate();
    }

    /**
     * Adds a button that saves the map, as drawn, to a PNG file chosen in a save dialog.
     */
    public void putExportButton() {
        JButton cmdExport = new JButton("Exporter en PNG...");
        cmdExport.addActionListener(evt -> exportPNG());
        JToolBar toolBar = new JToolBar();
        toolBar.setFloatable(false);
        toolBar.add(cmdExport);
        add(toolBar, BorderLayout.NORTH);
        revalidate();
    }

    private void exportPNG() {
        JFileChooser chooser = new JFileChooser();
        chooser.setFileFilter(new FileNameExtensionFilter("Image PNG", "png"));
        if(chooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        File file = chooser.getSelectedFile();
        if(!file.getName().toLowerCase().endsWith(".png")) {
            file = new File(file.getPath() + ".png");
        }
        BufferedImage image = new BufferedImage(panelMap.getWidth(), panelMap.getHeight(), BufferedImage.TYPE_INT_RGB);
        panelMap.paint(image.createGraphics());
        try {
            ImageIO.write(image, "png", file);
        } catch (IOException e) {
            JOptionPane.showMessageDialog(this, "Export impossible :\n" + e, "Erreur", JOptionPane.ERROR_MESSAGE);
        }
    }
}
