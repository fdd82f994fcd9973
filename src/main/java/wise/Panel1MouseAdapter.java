/*
 * Forwards mouse clicks on the applet's panel to panel1MouseClicked.
 */
package wise;

import java.awt.event.MouseEvent;

class Panel1MouseAdapter extends java.awt.event.MouseAdapter {
    private final NusearchApplet applet;

    Panel1MouseAdapter (NusearchApplet adaptee) {
        this.applet = adaptee;
    }
    public void mouseClicked (MouseEvent evt) {
        applet.panel1MouseClicked (evt);
    }
}
