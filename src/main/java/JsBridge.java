import java.applet.Applet;

import netscape.javascript.JSObject;

final class JsBridge {
    static final Object callWindowMethod(int check, Applet applet, String method) throws Throwable {
        try {
            // Only check 24916 calls the window method, with no arguments; other values return null.
            if (check != 24916) return null;
            return JSObject.getWindow(applet).call(method, null);
        } catch (RuntimeException e) {
            throw e;
        }
    }
}
