package in.dortarix.godel.ui.uber;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * The button over the payment page that reopens the uber (its word comes from the layout).
 */
public class FloatingActionButton extends Button {
    public FloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
