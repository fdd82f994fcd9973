/*
 * Forwards mouse clicks on the shared result list to the applet's listClicked, and shows a hand
 * cursor while the pointer is over the list.
 */
package wise;

import java.awt.Cursor;
import java.awt.event.MouseEvent;

class ListMouseAdapter extends java.awt.event.MouseAdapter {
    private final NusearchApplet applet;

    ListMouseAdapter (NusearchApplet adaptee) {
        this.applet = adaptee;
    }
    public void mouseClicked (MouseEvent evt) {
        applet.listClicked (evt);
    }
    
    public void mouseExited(MouseEvent evt) {
    	NusearchApplet.list.setCursor(Cursor.getDefaultCursor());
    }
    public void mouseEntered(MouseEvent evt) {
    	NusearchApplet.list.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    }
}
