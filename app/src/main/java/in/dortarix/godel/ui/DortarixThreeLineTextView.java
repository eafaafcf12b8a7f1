/*
 * Three stacked text lines from DortarixTwoLineTextView.addLines: the first line (index 0) is bold
 * at 16, the next two at 12. setText fills them top to bottom, title first.
 */
package in.dortarix.godel.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A title in bold over two smaller lines.
 */
public class DortarixThreeLineTextView extends LinearLayout {
    private final TextView[] lines = DortarixTwoLineTextView.addLines(this, 3, 0);

    public DortarixThreeLineTextView(Context context) {
        super(context);
    }

    public DortarixThreeLineTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setText(String title, String line2, String line3) {
        lines[0].setText(title);
        lines[1].setText(line2);
        lines[2].setText(line3);
    }
}
