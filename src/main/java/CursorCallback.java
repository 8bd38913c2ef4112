/*
 * Hides or shows the mouse pointer over a component's top-level window, and moves the pointer.
 * setCursorVisible hooks that window by making this callback its window procedure, after restoring
 * any window hooked earlier, then sends a private message so the new state takes effect. callback
 * answers cursor requests with the arrow cursor or none and passes everything else to the saved
 * procedure. hwnd, cursorShown and originalWndProc are shared between the caller's thread and the
 * window's message thread.
 */
import com.ms.awt.WComponentPeer;
import com.ms.dll.Callback;
import com.ms.dll.Root;
import com.ms.win32.User32;

import java.awt.Component;

final class CursorCallback extends Callback {
    final void setCursorVisible(int check, Component component, boolean visible) {
		try {
			int topHwnd = ((WComponentPeer) component.getPeer()).getTopHwnd();
			// Work is done only when the window or the shown state changes.
			if ((hwnd != topHwnd) || (this.cursorShown != visible)) {
				if (check != -28226) {
					return;
				}
				if (!cursorLoaded) {
					this.arrowCursor = User32.LoadCursor(0, 32512);
					Root.alloc(this);
					cursorLoaded = true;
				}
				if (topHwnd != hwnd) {
					if (hwnd != 0) {
						// The old window gets its cursor back and its own procedure restored
						// before the new window is hooked.
						this.cursorShown = true;
						User32.SendMessage(hwnd, 101024, 0, 0);
						synchronized (this) {
							User32.SetWindowLong(hwnd, -4, originalWndProc);
						}
					}
					synchronized (this) {
						hwnd = topHwnd;
						originalWndProc = User32.SetWindowLong(hwnd, -4, this);
					}
				}
				this.cursorShown = visible;
				User32.SendMessage(topHwnd, 101024, 0, 0);
			}
		} catch (RuntimeException e) {
			throw e;
		}
	}

    final void setCursorPosition(int check, int y, int x) {
		try {
			if (check != 16512) {
				hwnd = -45;
			}
			User32.SetCursorPos(x, y);
		} catch (RuntimeException e) {
			throw e;
		}
	}

    final synchronized int callback(int window, int message, int wParam, int lParam) {
		try {
			if (window != hwnd) {
				return User32.CallWindowProc(User32.GetWindowLong(window, -4), window,
						message, wParam, lParam);
			}
			// WM_SETCURSOR over the client area and the private message both apply the current
			// shown state.
			if (message == 32 && (lParam & 0xffff) == 1) {
				User32.SetCursor(cursorShown ? this.arrowCursor : 0);
				return 0;
			}
			if (message == 101024) {
				User32.SetCursor(cursorShown ? this.arrowCursor : 0);
				return 0;
			}
			// On WM_DESTROY the window is forgotten, so the next setCursorVisible call hooks
			// afresh.
			if (message == 2) {
				hwnd = 0;
				cursorShown = true;
			}
			return User32.CallWindowProc(originalWndProc, window, message, wParam,
					lParam);
		} catch (RuntimeException e) {
			throw e;
		}
	}
   private boolean cursorLoaded;
   private volatile int hwnd;
   private volatile boolean cursorShown = true;
   private volatile int originalWndProc;
   private int arrowCursor;
}
