/*
 * Builds a modal About dialog for AZMap whose label shows the name, the package's version read by
 * JavaLoader.getVersion, and one line on what the program does. Fermer disposes it.
 */
package org.beldelin.azmap;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.beldelin.common.JavaLoader;

/**
 * Boîte de dialogue "A propos..." d'AZMap.
 */
public class AboutDlg extends JDialog {

    public AboutDlg(JFrame parent) {
        // The true argument makes the dialog modal, so setVisible on it blocks the caller until
        // Fermer disposes it.
        super(parent, "A propos d'AZMap", true);
        JPanel panel = new JPanel(new BorderLayout(10, 10));
        panel.setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));
        // JLabel renders text that begins with <html> as HTML, so <br> breaks the lines and <b>
        // sets the name and version in bold.
        panel.add(new JLabel("<html><b>AZMap " + JavaLoader.getVersion(App.class) + "</b><br><br>"
                + "Redessine une carte vectorielle autour d'un centre : chaque point garde sa direction<br>"
                + "depuis le centre, et sa distance d devient echelle.f(d).</html>"), BorderLayout.CENTER);
        JButton cmdClose = new JButton("Fermer");
        cmdClose.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                dispose();
            }
        });
        JPanel buttons = new JPanel();
        buttons.add(cmdClose);
        panel.add(buttons, BorderLayout.SOUTH);
        setContentPane(panel);
        // pack sizes the dialog to its label and button first, so setLocationRelativeTo centres it
        // on the parent using its real size.
        pack();
        setLocationRelativeTo(parent);
    }
}
