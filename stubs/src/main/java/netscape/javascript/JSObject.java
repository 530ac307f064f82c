/*
 * Stand-in for the browser's netscape.javascript.JSObject. The page's script belongs to the
 * browser, so a call prints the function name and its arguments.
 */
package netscape.javascript;

import java.applet.Applet;
import java.util.Arrays;

public class JSObject {

    public static JSObject getWindow(Applet applet) {
        return new JSObject();
    }

    public Object call(String methodName, Object[] args) {
        System.out.println("JS " + methodName + Arrays.toString(args));
        // Always null; the browser's call returns the script function's result.
        return null;
    }
}
