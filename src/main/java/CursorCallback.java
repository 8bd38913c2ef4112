import com.ms.awt.WComponentPeer;
import com.ms.dll.Callback;
import com.ms.dll.Root;
import com.ms.win32.User32;

import java.awt.Component;

final class CursorCallback extends Callback {
    final void setCursorVisible(int i, Component c, boolean bool) {
		try {
			int topHwnd = ((WComponentPeer) c.getPeer()).getTopHwnd();
			// Work is done only when the window or the hidden state changes.
			if ((hwnd != topHwnd) || (this.cursorHidden != bool)) {
				if (i != -28226) {
					return;
				}
				if (!cursorLoaded) {
					this.arrowCursor = User32.LoadCursor(0, 32512);
					Root.alloc(this);
					cursorLoaded = true;
				}
				if (topHwnd != hwnd) {
					if (hwnd != 0) {
						this.cursorHidden = true;
						User32.SendMessage(hwnd, 101024, 0, 0);
						synchronized (this) {
							// The previous window gets its own window procedure back before the
							// hook moves on.
							User32.SetWindowLong(hwnd, -4, originalWndProc);
						}
					}
					synchronized (this) {
						hwnd = topHwnd;
						// Subclassing stores the old procedure so that unhandled messages still
						// reach it.
						originalWndProc = User32.SetWindowLong(hwnd, -4, this);
					}
				}
				this.cursorHidden = bool;
				User32.SendMessage(topHwnd, 101024, 0, 0);
			}
		} catch (RuntimeException e) {
			throw e;
		}
	}

    final void setCursorPosition(int i, int y, int x) {
		try {
			if (i != 16512) {
				hwnd = -45;
			}
			User32.SetCursorPos(x, y);
		} catch (RuntimeException e) {
			throw e;
		}
	}

    final synchronized int callback(int i, int message, int wParam, int lParam) {
		try {
			// Messages for windows other than the hooked one pass through to their own procedure.
			if (~i != ~hwnd) {
				return User32.CallWindowProc(User32.GetWindowLong(i, -4), i,
						message, wParam, lParam);
			}
			if (~message == -33 && (lParam & 0xffff) == 1) {
				User32.SetCursor(cursorHidden ? this.arrowCursor : 0);
				return 0;
			}
			if (~message == -101025) {
				User32.SetCursor(cursorHidden ? this.arrowCursor : 0);
				return 0;
			}
			if (~message == -3) {
				// On window destroy the hook forgets the window.
				hwnd = 0;
				cursorHidden = true;
			}
			return User32.CallWindowProc(originalWndProc, i, message, wParam,
					lParam);
		} catch (RuntimeException e) {
			throw e;
		}
	}
   private boolean cursorLoaded;
   private volatile int hwnd;
   private volatile boolean cursorHidden = true;
   private volatile int originalWndProc;
   private int arrowCursor;
}
