package netscape.javascript;

import java.applet.Applet;

// TODO skeleton
public class JSObject {
    public static JSObject getWindow(Applet applet) {
        return new JSObject();
    }

    public Object call(String method, Object[] args) {
        return null;
    }
}
