/*
 * Resizes the two halves of the layers screen from drags on a handle. Each move event compares the
 * drag offset with minDragDelta. It then adds the offset straight to the height of layerPanel or
 * frame, or, once the container's visible rectangle has crossed the fragment's margin or
 * panelBottomY, it starts a single animation that grows that view by the container's height plus
 * the margin. bounds is refreshed on each move and read again on lift, when the split ratio is
 * logged. animatingUp and animatingDown keep a second animation in one direction from starting,
 * and each is cleared by a plain resize in the other direction.
 */
package garteto.layers;

import android.animation.ValueAnimator;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.renlenex.animator.util.Geom;
import garteto.analytics.AnalyticsTracker;

/**
 * Drag handle between the preview frame and the layer panel: upward drags grow layerPanel,
 * downward drags grow frame.
 */
final class PanelResizeTouchListener implements View.OnTouchListener
{
    final LayersPreviewFragment fragment;
    final FrameLayout frame;
    /**
     * Global visible rectangle of container, filled only on ACTION_MOVE. ACTION_UP and the
     * animators read whatever it last held, so a tap before any drag logs a ratio of 0 /
     * panelBottomY = 0.
     */
    Rect bounds;
    private LinearLayout container;
    private float deltaY;
    private int dragOffset;
    private float startY;
    private int minDragDelta;
    /**
     * Set when an animation in its direction starts and cleared only by a plain resize the other
     * way, so no second animation in that direction starts until the drag reverses.
     */
    private boolean animatingDown;
    private boolean animatingUp;
    
    PanelResizeTouchListener(final LayersPreviewFragment fragment, final LinearLayout container, final FrameLayout frame) {
        super();
        this.fragment = fragment;
        this.container = container;
        this.frame = frame;
        this.bounds = new Rect();
        this.minDragDelta = 5;
        this.animatingDown = false;
        this.animatingUp = false;
    }
    
    @Override
    public final boolean onTouch(final View view, final MotionEvent motionEvent) {
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                this.startY = motionEvent.getY();
                break;
            }
            case MotionEvent.ACTION_UP: {
                // Split ratio from the last measured bounds, e.g. top 300 and panelBottomY 1200
                // give 300 / 900 ≈ 0.33.
                final float ratio = (float)this.bounds.top / (this.fragment.panelBottomY - this.bounds.top);
                AnalyticsTracker.logLayerLayoutChanged(LayersPreviewFragment.getController(this.fragment).project.getProjectRealName(), ratio);
                // Only dragOffset is reset here; startY keeps its value until the next
                // ACTION_DOWN.
                this.dragOffset = 0;
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                // deltaY is measured from the touch-down point, not the previous move, so each
                // move event adds the whole offset so far.
                this.deltaY = motionEvent.getY() - this.startY;
                // The cast truncates toward zero, e.g. a deltaY of -3.7 gives -3 and 4.9 gives 4,
                // so a drag just under 5 px down still lands in the layerPanel branch.
                this.dragOffset = (int)this.deltaY;
                // The margin and panelBottomY checks below use this rectangle, taken before this
                // move changes any height.
                this.container.getGlobalVisibleRect(this.bounds);
                // Any offset below minDragDelta (5) takes this branch, including every upward
                // drag.
                if (this.dragOffset < this.minDragDelta) {
                    if (this.bounds.top > this.fragment.margin) {
                        this.animatingDown = false;
                        // Math.abs turns an upward offset into growth, e.g. deltaY -20 adds 20 px,
                        // and a downward offset of 0 to 4 also adds its size here.
                        this.fragment.layerPanel.getLayoutParams().height += (int)Math.abs(this.deltaY);
                        this.fragment.layerPanel.requestLayout();
                    }
                    else if (!this.animatingUp) {
                        // Set before the animator starts so later move events in the same gesture
                        // don't start another one.
                        this.animatingUp = true;
                        final ValueAnimator animator = ValueAnimator.ofFloat(new float[] { 0.0f, 1.0f });
                        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                            // Start and end heights are captured when the listener is created,
                            // just before the animator starts.
                            private float startHeight = PanelResizeTouchListener.this.fragment.layerPanel.getLayoutParams().height;
                            // The target adds the container's current height and the margin, e.g.
                            // start 400, margin 16 and bounds height 600 give 1016.
                            private float endHeight = this.startHeight + PanelResizeTouchListener.this.fragment.margin + PanelResizeTouchListener.this.bounds.height();
                            
                            @Override
                            public final void onAnimationUpdate(final ValueAnimator valueAnimator) {
                                final float animatedFraction = valueAnimator.getAnimatedFraction();
                                final float height = Geom.lerp(this.startHeight, this.endHeight, animatedFraction);
                                PanelResizeTouchListener.this.fragment.layerPanel.getLayoutParams().height = (int)height;
                                PanelResizeTouchListener.this.fragment.layerPanel.requestLayout();
                            }
                        });
                        animator.start();
                    }
                }
                else if (this.bounds.bottom + this.fragment.margin < this.fragment.panelBottomY) {
                    this.animatingUp = false;
                    this.frame.getLayoutParams().height += (int)this.deltaY;
                    this.frame.requestLayout();
                }
                else if (!this.animatingDown && this.bounds.bottom + 10 < this.fragment.panelBottomY) {
                    this.animatingDown = true;
                    final ValueAnimator animator = ValueAnimator.ofFloat(new float[] { 0.0f, 1.0f });
                    animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        private float startHeight = PanelResizeTouchListener.this.frame.getLayoutParams().height;
                        private float endHeight = this.startHeight + PanelResizeTouchListener.this.bounds.height() + PanelResizeTouchListener.this.fragment.margin;
                        
                        @Override
                        public final void onAnimationUpdate(final ValueAnimator valueAnimator) {
                            final float animatedFraction = valueAnimator.getAnimatedFraction();
                            final float height = Geom.lerp(this.startHeight, this.endHeight, animatedFraction);
                            PanelResizeTouchListener.this.frame.getLayoutParams().height = (int)height;
                            PanelResizeTouchListener.this.frame.requestLayout();
                        }
                    });
                    animator.start();
                    break;
                }
                break;
            }
        }
        // Always consumes the event so this handle keeps receiving the whole gesture.
        return true;
    }
}
