/*
 * Forwards pointer movement over the result list to the applet's listFingered.
 */
package wise;

import java.awt.event.MouseEvent;

class ListMouseMotionAdapter extends java.awt.event.MouseMotionAdapter {
    private final NusearchApplet applet;

    ListMouseMotionAdapter (NusearchApplet adaptee) {
        this.applet = adaptee;
    }
    public void mouseMoved(MouseEvent evt) {
            applet.listFingered(evt);
    }

}
