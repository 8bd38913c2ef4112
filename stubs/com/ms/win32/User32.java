package com.ms.win32;

import com.ms.dll.Callback;

// TODO skeleton
public final class User32 {
    public static int LoadCursor(int instance, int id) { return 0; }
    public static int SendMessage(int hwnd, int message, int wParam, int lParam) { return 0; }
    public static int SetWindowLong(int hwnd, int index, int value) { return 0; }
    public static int SetWindowLong(int hwnd, int index, Callback value) { return 0; }
    public static int GetWindowLong(int hwnd, int index) { return 0; }
    public static int CallWindowProc(int proc, int hwnd, int message, int wParam, int lParam) { return 0; }
    public static int SetCursor(int cursor) { return 0; }
    public static boolean SetCursorPos(int x, int y) { return true; }
}
