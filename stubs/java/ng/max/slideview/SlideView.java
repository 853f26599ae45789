// Stand-in for the slideview widget (ng.max.slideview), which is not served: a label on a track with a handle that is dragged to the end to confirm.
package ng.max.slideview;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

public class SlideView extends FrameLayout {

    public interface OnSlideCompleteListener {
        void onSlideComplete(SlideView view);
    }

    private final GradientDrawable track = new GradientDrawable();
    private final TextView label;
    private final View handle;
    private OnSlideCompleteListener listener;
    private boolean dragging;

    public SlideView(Context context) {
        this(context, null);
    }

    public SlideView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;

        track.setCornerRadius(28 * density);
        track.setColor(Color.LTGRAY);
        setBackground(track);

        label = new TextView(context);
        label.setGravity(Gravity.CENTER);
        // The text is centred in the track beside the handle, never under it.
        label.setPadding((int) (56 * density), 0, 0, 0);
        addView(label, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        GradientDrawable knob = new GradientDrawable();
        knob.setShape(GradientDrawable.OVAL);
        knob.setColor(Color.WHITE);
        handle = new View(context);
        handle.setBackground(knob);
        addView(handle, new LayoutParams((int) (56 * density), LayoutParams.MATCH_PARENT, Gravity.START));
    }

    public void setText(CharSequence text) {
        label.setText(text);
    }

    public void setTextColor(ColorStateList color) {
        label.setTextColor(color);
    }

    public void setSlideBackgroundColor(ColorStateList color) {
        track.setColor(color);
    }

    public void setOnSlideCompleteListener(OnSlideCompleteListener listener) {
        this.listener = listener;
    }

    /**
     * A drag starts on the handle. The handle follows the finger; let go at the end of the track,
     * the listener is called. Either way the handle goes back to the start.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float end = getWidth() - handle.getWidth();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragging = event.getX() <= handle.getRight() + handle.getTranslationX();
                if (dragging && getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                return dragging;
            case MotionEvent.ACTION_MOVE:
                if (dragging) {
                    handle.setTranslationX(Math.max(0, Math.min(end, event.getX() - handle.getWidth() / 2f)));
                }
                return dragging;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!dragging) {
                    return false;
                }
                dragging = false;
                handle.setTranslationX(0);
                if (event.getActionMasked() == MotionEvent.ACTION_UP
                        && event.getX() - handle.getWidth() / 2f >= end && listener != null) {
                    listener.onSlideComplete(this);
                }
                return true;
            default:
                return dragging;
        }
    }
}
