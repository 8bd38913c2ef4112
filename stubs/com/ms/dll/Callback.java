package com.ms.dll;

// Stands in for the Microsoft VM's com.ms.dll.Callback: the base of a Java object that native code
// calls back. The subclass declares a method named callback taking the native arguments (for a
// window procedure: window, message, wParam, lParam, returning an int); User32 finds it by name.
public class Callback {
}
