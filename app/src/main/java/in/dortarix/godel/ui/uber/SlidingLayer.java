package in.dortarix.godel.ui.uber;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * A layer over the whole activity window whose content slides in from the edge it sticks to (1 top, 2 right,
 * 3 bottom, 4 left; any other value shows it in place) and out again. A tap outside the content closes it.
 */
public class SlidingLayer extends FrameLayout {
    public interface OnInteractListener {
        void onClosed();
        void onOpened();
        void onClose();
        void onOpen();
    }

    private View content;
    private Drawable shadow;
    private int stickTo = -1;
    private boolean opened;
    private OnInteractListener listener;

    public SlidingLayer(Context context) {
        super(context);
        setVisibility(GONE);
    }

    public boolean isOpened() {
        return opened;
    }

    public View getContent() {
        return content;
    }

    public void setStickTo(int stickTo) {
        this.stickTo = stickTo;
    }

    /** Drawn around the content's panel (its first child). */
    public void setShadowDrawable(int resId) {
        shadow = getContext().getDrawable(resId);
    }

    /** Inflates the content with the layout params of root's kind. */
    public void setContentLayout(int layoutRes, View root) {
        content = LayoutInflater.from(getContext()).inflate(layoutRes, (ViewGroup) root, false);
        addView(content);
    }

    public void setOnInteractListener(OnInteractListener listener) {
        this.listener = listener;
    }

    public void attachTo(Activity activity) {
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** Opens or closes: onOpen/onClose at once, onOpened/onClosed when the slide has ended. */
    public void toggle() {
        final boolean open = opened = !opened;
        View parent = (View) getParent();
        float dx = parent == null ? 0 : stickTo == 2 ? parent.getWidth() : stickTo == 4 ? -parent.getWidth() : 0;
        float dy = parent == null ? 0 : stickTo == 3 ? parent.getHeight() : stickTo == 1 ? -parent.getHeight() : 0;
        if (open) {
            if (listener != null) listener.onOpen();
            setTranslationX(dx);
            setTranslationY(dy);
            setVisibility(VISIBLE);
        } else if (listener != null) {
            listener.onClose();
        }
        animate().translationX(open ? 0 : dx).translationY(open ? 0 : dy).withEndAction(() -> {
            if (!open) setVisibility(GONE);
            if (listener != null) {
                if (open) listener.onOpened(); else listener.onClosed();
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (opened && event.getAction() == MotionEvent.ACTION_UP) toggle();
        return opened;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (shadow != null && content instanceof ViewGroup && ((ViewGroup) content).getChildCount() > 0) {
            View panel = ((ViewGroup) content).getChildAt(0);
            Rect bounds = new Rect();
            panel.getDrawingRect(bounds);
            offsetDescendantRectToMyCoords(panel, bounds);
            int edge = Math.round(6 * getResources().getDisplayMetrics().density);
            bounds.inset(-edge, -edge);
            shadow.setBounds(bounds);
            shadow.draw(canvas);
        }
        super.dispatchDraw(canvas);
    }
}
