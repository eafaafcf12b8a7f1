/*
 * Three stacked text lines from DortarixTwoLineTextView.addLines: the middle line (index 1) is
 * bold at 16, the other two at 12. setText fills them top to bottom.
 */
package in.dortarix.godel.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A small label over its value in bold and a smaller line of detail.
 */
public class DortarixThreeLineAlternateTextView extends LinearLayout {
    /**
     * Field initializers run after super returns, so both constructors build the three lines,
     * including inflation from XML.
     */
    private final TextView[] lines = DortarixTwoLineTextView.addLines(this, 3, 1);

    public DortarixThreeLineAlternateTextView(Context context) {
        super(context);
    }

    public DortarixThreeLineAlternateTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setText(String label, String value, String detail) {
        lines[0].setText(label);
        lines[1].setText(value);
        lines[2].setText(detail);
    }
}
