/*
 * Input connection for a target view that turns a one-character backward delete into a DEL key
 * press followed by a release, so views that react to key events see backspace. Every other delete
 * request goes to the base class unchanged.
 */
package in.dortarix.godel.core;

import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.InputConnection;

public class ExtenderInputConnection extends BaseInputConnection implements InputConnection {
	public ExtenderInputConnection(View targetView, boolean fullEditor) {
	    super(targetView, fullEditor);
	}

    @Override
    public boolean deleteSurroundingText(int beforeLength, int afterLength) {
        // A single backspace is delivered as a DEL key press and release
        if (beforeLength == 1 && afterLength == 0) {
            // && short-circuits, so the release is not sent when the press fails, and the result
            // is true only when both sends succeed.
            return super.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL))
                    && super.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
        } else {
            return super.deleteSurroundingText(beforeLength, afterLength);
        }
    }

}
