package in.dortarix.godel.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A title in bold over a smaller subtitle.
 */
public class DortarixTwoLineTextView extends LinearLayout {
    private final TextView[] lines = addLines(this, 2, 0);

    public DortarixTwoLineTextView(Context context) {
        super(context);
    }

    public void setText(String title, String subtitle) {
        lines[0].setText(title);
        lines[1].setText(subtitle);
    }

    /** Stacks count lines of text in the layout: the line at index bold in bold and larger, the others smaller. */
    static TextView[] addLines(LinearLayout layout, int count, int bold) {
        layout.setOrientation(VERTICAL);
        TextView[] lines = new TextView[count];
        for (int i = 0; i < count; i++) {
            lines[i] = new AppCompatTextView(layout.getContext());
            lines[i].setTextSize(i == bold ? 16 : 12);
            if (i == bold) lines[i].setTypeface(Typeface.DEFAULT_BOLD);
            layout.addView(lines[i]);
        }
        return lines;
    }
}
