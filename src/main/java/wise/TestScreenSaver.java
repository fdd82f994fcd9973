/*
 * Shows a small window holding a text area with fixed text, sized by pack, and exits the program
 * when the window is closed.
 */
package wise;

import java.awt.BorderLayout;

import javax.swing.JFrame;
import javax.swing.JTextArea;

public class TestScreenSaver extends JFrame {

    private JTextArea jTextArea1;

    public TestScreenSaver() {
        initComponents();
    }

    private void initComponents() {//GEN-BEGIN:initComponents
        jTextArea1 = new JTextArea();

        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent evt) {
                exitForm(evt);
            }
        });

        jTextArea1.setText("here is some text!");
        getContentPane().add(jTextArea1, BorderLayout.CENTER);

        pack();
    }//GEN-END:initComponents
    
    /**
     * System.exit stops the whole JVM, including any other running threads, not just this frame.
     */
    final void exitForm(java.awt.event.WindowEvent evt) {
        System.exit(0);
    }
        
    public static void main(String[] args) {
        // show makes the frame visible once the constructor has built and sized it.
        new TestScreenSaver().show();
    }
        
}
