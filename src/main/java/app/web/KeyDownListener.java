/*
 * Callback interface receiving key-down events with their key code.
 */
package app.web;

import android.view.KeyEvent;

public interface KeyDownListener {
    boolean onKeyDown(int keyCode, KeyEvent event);
}
