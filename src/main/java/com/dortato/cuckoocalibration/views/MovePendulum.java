/*
 * Shows an arrow asking the user to move the pendulum up or down, a check mark when it is right,
 * or nothing at all. moveUp, moveDown, good and hide each go through updatePendulumState, which
 * records the state and picks the visibility and the image. The constructor calls hide, so the
 * view starts gone. onMeasure sizes the arrow from the offered width and height, using 40 and 50
 * through HelpFunctions.sizeByPercent.
 */
package com.dortato.cuckoocalibration.views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.dortato.cuckoocalibration.HelpFunctions;
import com.dortato.cuckoocalibration.PendulumState;
import com.dortato.cuckoocalibration.R;

public class MovePendulum extends ConstraintLayout {
    private ImageView arrow;
    private PendulumState pendulumState;

    public MovePendulum(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.move_pendulum, this);

        arrow    = findViewById(R.id.arrow);
        hide();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Sets the arrow's params to the view's full width and height; the next onMeasure sets
        // them back to the 40 and 50 based sizes.
        final  ViewGroup.LayoutParams layoutParamsArrow = arrow.getLayoutParams();
        layoutParamsArrow.width = getWidth();
        layoutParamsArrow.height = getHeight();
    }

    /**
     * The constructor sets this to HIDE, so after construction it holds the last state applied and
     * is not null.
     */
    public PendulumState pendulumState(){
        return pendulumState;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        // The arrow's params are changed before super.onMeasure so the children are measured with
        // the new arrow size.
        final  ViewGroup.LayoutParams layoutParamsArrow = arrow.getLayoutParams();
        layoutParamsArrow.width = HelpFunctions.sizeByPercent(width, 40);
        layoutParamsArrow.height = HelpFunctions.sizeByPercent(height, 50);

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }


    /**
     * The field is stored before the switch reads it back through the getter. HIDE uses GONE
     * rather than INVISIBLE, so the hidden view takes no layout space.
     */
    private void updatePendulumState(PendulumState pendulumState){
        this.pendulumState = pendulumState;
        switch (pendulumState()) {
            case MOVE_UP:
                setVisibility(View.VISIBLE);
                arrow.setImageResource(R.drawable.arrow_up);
                break;
            case MOVE_DOWN:
                setVisibility(View.VISIBLE);
                arrow.setImageResource(R.drawable.arrow_down);
                break;
            case PERFECT:
                setVisibility(View.VISIBLE);
                arrow.setImageResource(R.drawable.check_mark);
                break;
            case HIDE:
                setVisibility(View.GONE);
                break;
        }
    }

    public void hide(){
        updatePendulumState(PendulumState.HIDE);
    }

    public void moveUp(){
        updatePendulumState(PendulumState.MOVE_UP);
    }

    public void moveDown(){
        updatePendulumState(PendulumState.MOVE_DOWN);
    }

    public void good(){
        updatePendulumState(PendulumState.PERFECT);
    }
}
