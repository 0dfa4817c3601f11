/*
 * Shows a levelness percentage with an image and a caption that switch between a leveled and a
 * not-leveled state. The view inflates its layout and starts hidden. Each updateLeveledPercentage
 * call stores the value, makes the view visible and picks the image and text. hide removes the
 * view from layout again.
 */
package com.dortato.cuckoocalibration.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.dortato.cuckoocalibration.R;

public class IsLeveled extends ConstraintLayout {
    private ImageView imageView;
    private TextView textPercentage;
    private TextView textLeveled;
    private int leveledPercentage;

    public IsLeveled(Context context,  AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.is_leveled, this);
        imageView         = findViewById(R.id.leveled_image);
        textPercentage    = findViewById(R.id.angle);
        textLeveled                    = findViewById(R.id.text_leveled);

        hide();
    }

    public void hide(){
        setVisibility(View.GONE);
    }

    public void updateLeveledPercentage(int leveledPercentage){
        this.leveledPercentage = leveledPercentage;
        // The number is shown as passed in, with a percent sign and no clamping, so 120 shows as
        // "120%".
        textPercentage.setText(leveledPercentage + "%");
        setVisibility(View.VISIBLE);
        if (isLeveled()){
            imageView.setImageResource(R.drawable.clock_alligned);
            textLeveled.setText(getResources().getString(R.string.level));
        } else {
            imageView.setImageResource(R.drawable.clock_not_alligned);
            textLeveled.setText(getResources().getString(R.string.not_level));
        }
    }

    /**
     * Only values above 98 count as leveled: 99 and 100 show the aligned image, while 98 shows the
     * not-aligned one.
     */
    private boolean isLeveled(){
        return leveledPercentage > 98;
    }
}
