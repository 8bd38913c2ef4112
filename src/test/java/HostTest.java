/*
 * Drives the browser bridge and the cursor window hook through JSObject and User32, whose static
 * cursor fields show what the hook did. The hook helper makes a recording WindowProc a window's
 * procedure and puts a CursorCallback in front of it. It sets the hook's private fields by
 * reflection. Messages sent to that window reach the hook first, and those it passes on reach the
 * recording procedure.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.ms.dll.Callback;
import com.ms.win32.User32;
import java.applet.Applet;
import java.lang.reflect.Field;
import netscape.javascript.JSObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class HostTest {
    // A window's own procedure: keeps the last message it is handed.
    static final class WindowProc extends Callback {
        int[] last;

        /**
         * Returning 77 tells a forwarded message's result apart from the hook's own 0.
         */
        int callback(int hwnd, int message, int wParam, int lParam) {
            last = new int[] {hwnd, message, wParam, lParam};
            return 77;
        }
    }

    @AfterEach
    void resetCursor() {
        User32.cursor = 0;
        User32.cursorX = 0;
        User32.cursorY = 0;
    }

    // Leaves the hook as setCursorVisible(-28226, c, shown) leaves it on a new top window; that
    // method cannot run here, as Component.getPeer() is gone from this JDK.
    private static WindowProc hook(CursorCallback hook, int hwnd, boolean shown) throws Exception {
        // Order matters: own must be installed first. SetWindowLong returns the procedure it
        // displaces, and that value becomes originalWndProc, where the hook passes messages on.
        WindowProc own = new WindowProc();
        User32.SetWindowLong(hwnd, -4, own);
        field("arrowCursor").set(hook, User32.LoadCursor(0, 32512));
        field("hwnd").set(hook, hwnd);
        field("originalWndProc").set(hook, User32.SetWindowLong(hwnd, -4, hook));
        field("cursorShown").set(hook, shown);
        return own;
    }

    private static Field field(String name) throws Exception {
        Field f = CursorCallback.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    @Test
    void browserCallReturnsWhatTheWindowMethodReturns() throws Throwable {
        Applet applet = new Applet();
        // Only the first argument differs between the two calls. With 24915 the bridge returns
        // null instead of the registered function's result.
        JSObject.getWindow(applet).register("title", args -> "page");
        assertEquals("page", JsBridge.callWindowMethod(24916, applet, "title"));
        assertNull(JsBridge.callWindowMethod(24915, applet, "title"));
    }

    @Test
    void cursorMessagesOfTheHookedWindowSetTheCursorAndOthersGoToTheirOwnProcedure() throws Exception {
        CursorCallback hook = new CursorCallback();
        hook(hook, 501, true);
        WindowProc other = new WindowProc();
        User32.SetWindowLong(502, -4, other);
        assertEquals(0, User32.SendMessage(501, 32, 0, 1));
        assertEquals(32512, User32.cursor);
        assertEquals(77, hook.callback(502, 32, 0, 1));
        assertArrayEquals(new int[] {502, 32, 0, 1}, other.last);
        // The second argument lands in cursorY and the third in cursorX.
        hook.setCursorPosition(16512, 40, 30);
        assertEquals(30, User32.cursorX);
        assertEquals(40, User32.cursorY);
    }

    @Test
    void hookedWindowPassesOnWhatItDoesNotAnswerAndRefreshesAHiddenCursorToNone() throws Exception {
        CursorCallback hook = new CursorCallback();
        WindowProc own = hook(hook, 511, false);
        // A nonzero start shows that neither forwarded message changes the cursor.
        User32.cursor = 9;
        // set-cursor outside the client area, and any other message, reach the window's own procedure
        assertEquals(77, User32.SendMessage(511, 32, 0, 2));
        assertArrayEquals(new int[] {511, 32, 0, 2}, own.last);
        assertEquals(77, User32.SendMessage(511, 15, 3, 4));
        assertArrayEquals(new int[] {511, 15, 3, 4}, own.last);
        assertEquals(9, User32.cursor);
        // the hook's own refresh message, with the cursor hidden
        assertEquals(0, User32.SendMessage(511, 101024, 0, 0));
        assertEquals(0, User32.cursor);
    }

    @Test
    void destroyMessageReachesTheWindowAndTheHookForgetsIt() throws Exception {
        CursorCallback hook = new CursorCallback();
        WindowProc own = hook(hook, 521, false);
        assertEquals(77, User32.SendMessage(521, 2, 0, 0));
        assertArrayEquals(new int[] {521, 2, 0, 0}, own.last);
        // The destroy message is passed on. The hook then clears hwnd to 0 and sets cursorShown
        // back to true, though it started false.
        assertEquals(0, field("hwnd").get(hook));
        assertEquals(true, field("cursorShown").get(hook));
    }
}
