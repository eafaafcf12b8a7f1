/*
 * Two stacked text lines from DortarixTwoLineTextView.addLines: the second line (index 1) is bold
 * at 16, the first at 12.
 */
package in.dortarix.godel.ui;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A small label over its value in bold.
 */
public class DortarixTwoLineAlternateTextView extends LinearLayout {
    private final TextView[] lines = DortarixTwoLineTextView.addLines(this, 2, 1);

    public DortarixTwoLineAlternateTextView(Context context) {
        super(context);
    }

    public void setText(String label, String value) {
        lines[0].setText(label);
        lines[1].setText(value);
    }
}
