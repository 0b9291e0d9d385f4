/*
 * Renders text onto a Canvas by laying out a TextView inside an off-screen LinearLayout. Set the
 * style, then call setText to measure and lay it out, then read its size or draw it at an offset.
 */
package com.obledor.customkeykeyboard;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;

public class CanvasCompat {
    private final LinearLayout layout;
    private final AppCompatTextView textView;

    public CanvasCompat(Context context) {
        super();
        layout = new LinearLayout(context);
        textView = new AppCompatTextView(context);
        layout.addView(textView);
    }

    public void setTextStyle(int color, int textSize, boolean bold) {
        textView.setTextColor(color);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        textView.setTypeface(null, bold ? Typeface.BOLD : Typeface.NORMAL);
    }

    public void setText(@NonNull String text, int textViewWidth, int textViewHeight) {
        textView.setText(text);

        // The width and height go in as measure specs unchanged, so their mode bits come from the
        // values as given.
        layout.measure(textViewWidth, textViewHeight);

        layout.layout(0, 0, textViewWidth, textViewHeight);
    }

    public int getTextWidth(){
        return textView.getMeasuredWidth();
    }
    public int getTextHeight() {
        return textView.getMeasuredHeight();
    }
    public void drawText(@NonNull Canvas canvas, int positionX, int positionY) {
        // Undoing the translation after drawing places the layout at the offset without leaving
        // the canvas shifted for later drawing.
        canvas.translate(positionX, positionY);
        layout.draw(canvas);
        canvas.translate(-positionX, -positionY);
    }
}
