/*
 * Stand-in for the browser's LiveConnect class (no registry serves it, and JDK 17's jdk.jsobject
 * module has no getWindow). The window it gives prints each JavaScript call the applet makes,
 * the function's name and its arguments, and returns null. Compiled and run with
 * --limit-modules java.se so this class is used.
 */
package netscape.javascript;

import java.applet.Applet;

public class JSObject {

    protected JSObject() {
    }

    public static JSObject getWindow(Applet applet) {
        return new JSObject();
    }

    public Object call(String function, Object[] args) {
        StringBuffer line = new StringBuffer("JavaScript: " + function + "(");
        for (int i = 0; args != null && i < args.length; i++) {
            line.append(i > 0 ? ", " : "").append(args[i]);
        }
        System.out.println(line.append(")"));
        return null;
    }
}
