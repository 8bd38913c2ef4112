package com.ms.win32;

import com.ms.dll.Callback;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

// Stands in for the Microsoft VM's binding of the Win32 window functions (com.ms.win32.User32) that
// CursorCallback uses. There are no native windows: a window is its handle, whose window longs are
// kept here. A Callback set as a window long gets a handle of its own, and CallWindowProc (and so
// SendMessage, through the window's procedure at index -4) calls its callback(hwnd, message, wParam,
// lParam) method; any other procedure does nothing and returns 0. LoadCursor gives the cursor id as
// its handle; the current cursor and the cursor position are kept in the public fields.
public final class User32 {
    public static int cursor;
    public static int cursorX;
    public static int cursorY;
    private static final Map<Long, Integer> windowLongs = new HashMap<Long, Integer>();
    private static final Map<Integer, Callback> procedures = new HashMap<Integer, Callback>();

    public static int LoadCursor(int instance, int id) {
        return id;
    }

    public static int SendMessage(int hwnd, int message, int wParam, int lParam) {
        return CallWindowProc(GetWindowLong(hwnd, -4), hwnd, message, wParam, lParam);
    }

    public static int SetWindowLong(int hwnd, int index, int value) {
        Integer previous = windowLongs.put(((long) hwnd << 32) | (index & 0xffffffffL), value);
        return previous == null ? 0 : previous;
    }

    public static int SetWindowLong(int hwnd, int index, Callback value) {
        int handle = procedures.size() + 1;
        procedures.put(handle, value);
        return SetWindowLong(hwnd, index, handle);
    }

    public static int GetWindowLong(int hwnd, int index) {
        Integer value = windowLongs.get(((long) hwnd << 32) | (index & 0xffffffffL));
        return value == null ? 0 : value;
    }

    public static int CallWindowProc(int proc, int hwnd, int message, int wParam, int lParam) {
        Callback callback = procedures.get(proc);
        if (callback == null) {
            return 0;
        }
        try {
            Method method = callback.getClass().getDeclaredMethod("callback", int.class, int.class,
                    int.class, int.class);
            method.setAccessible(true);
            return (Integer) method.invoke(callback, hwnd, message, wParam, lParam);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public static int SetCursor(int cursor) {
        int previous = User32.cursor;
        User32.cursor = cursor;
        return previous;
    }

    /**
     * Always succeeds in this stub, while the Win32 SetCursorPos returns false when it fails.
     */
    public static boolean SetCursorPos(int x, int y) {
        cursorX = x;
        cursorY = y;
        return true;
    }
}
