import java.applet.Applet;

import netscape.javascript.JSObject;

final class JsBridge {
    static final Object callWindowMethod(int id, Applet applet, String method) throws Throwable {
        try {
            // Only id 24916 calls the window method, with no arguments; other ids return null.
            if (id != 24916) return null;
            return JSObject.getWindow(applet).call(method, null);
        } catch (RuntimeException e) {
            throw e;
        }
    }
}
