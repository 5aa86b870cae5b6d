/*
 * Draws a hexagonal game tile whose number picks its fill, border and label. A positive number
 * gets a white-to-colour gradient fill, a border chosen by its tens, and the number drawn in the
 * centre. A value of -1 draws a flat grey hexagon, and 0 draws only a light outline. Hexagon
 * outlines are built on first draw and shared through a static cache keyed by view width. The text
 * paint is also static and created once for all instances.
 */
package eu.obdalia.merge.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;

import androidx.core.content.res.ResourcesCompat;

import eu.obdalia.merge.R;
import eu.obdalia.merge.data.Tile;

public class ImageWithTextView extends View {

    /**
     * Fill palette, indexed by number mod 10, so 3 and 13 share a fill colour.
     */
    static int COLORS[] = new int[]{
            0xffaaaaaa, 0xff9999ff, 0xff99ccee, 0xff99eecc, 0xff99ff99, 0xffccee99, 0xffeecc99,
            0xffff9999, 0xffee99cc, 0xffcc99ee,
    };

    /**
     * Border palette, indexed by the number's tens mod 10, so 3 and 13 differ in border.
     */
    static int BORDERCOLORS[] = new int[]{
            0xff000000, 0xff000066, 0xff002244, 0xff004422, 0xff006600, 0xff224400, 0xff442200, 0xff660000,
            0xff440022, 0xff220044,
    };

    // Hexagon outlines cached by view width
    static SparseArray<Path> hexagonPath = new SparseArray<>();
    Paint hexagonPaint = new Paint();
    Paint hexagonBorderPaint = new Paint();
    static Paint textPaint;

    int tileKey;
    /**
     * Tile value: -1 for a grey blank, 0 for an empty outline, positive for a numbered tile.
     */
    int currentNumber;

    public ImageWithTextView(Context context) {
        super(context);
    }

    public ImageWithTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImageWithTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ImageWithTextView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public ImageWithTextView(Context context, Tile tile) {
        super(context);
        tileKey = tile.getKey();
        currentNumber = tile.type;
    }

    public ImageWithTextView setNumber(int number) {
        currentNumber = number;
        return this;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Path hexagonPath = ImageWithTextView.hexagonPath.get(getWidth());
        if (hexagonPath == null) {
            generateHexagonPath();
            // generateHexagonPath stores its path under the same width, so this second lookup
            // finds it.
            hexagonPath = ImageWithTextView.hexagonPath.get(getWidth());
        }

        if (currentNumber > 0) {
            hexagonPaint.setColor(COLORS[currentNumber % COLORS.length]);
            hexagonPaint.setStyle(Paint.Style.FILL);
            // The gradient runs diagonally from white at the top-left to the palette colour at the
            // bottom-right, rebuilt on every draw for the current size.
            hexagonPaint.setShader(new LinearGradient(0, 0, this.getWidth(), this.getHeight(),
                    Color.WHITE, hexagonPaint.getColor(), Shader.TileMode.CLAMP));
            canvas.drawPath(hexagonPath, hexagonPaint);
        }

        if (currentNumber == -1) {
            hexagonPaint.setColor(0xff777777);
            hexagonPaint.setStyle(Paint.Style.FILL);
            hexagonPaint.setShader(null);
            canvas.drawPath(hexagonPath, hexagonPaint);
        }
        // Example: 23 gives 23/10 = 2, border index 2; 105 gives 10 % 10 = 0, the black border.
        int borderColor = BORDERCOLORS[(currentNumber / 10) % BORDERCOLORS.length];
        if (currentNumber == -1) {
            borderColor = 0xff777777;
        } else if (currentNumber == 0) {
            borderColor = 0xff999999;
        }
        hexagonBorderPaint.setColor(borderColor);
        hexagonBorderPaint.setStyle(Paint.Style.STROKE);
        // Stroke is width/20, and the path inset pad is half of that. For width 100, the stroke is
        // 5 and pad is 2.5, so the left and right points stay inside the view.
        hexagonBorderPaint.setStrokeWidth(getWidth() /20.0f);
        canvas.drawPath(hexagonPath, hexagonBorderPaint);

        if (currentNumber > 0) {
            // Created once with the first drawing view's context and font. Size is set again on
            // every draw because all views share it.
            if (textPaint == null) {
                textPaint = new Paint();
                textPaint.setStyle(Paint.Style.FILL);
                textPaint.setColor(0xff000000);
                textPaint.setTextAlign(Paint.Align.CENTER);
                Typeface font = ResourcesCompat.getFont(getContext(), R.font.protestriot_regular);
                textPaint.setTypeface(font);
            }
            String text = Integer.toString(currentNumber);
            int length = text.length();
            // Shorter labels are capped at the two-digit size. At height 100, "7" and "42" get
            // size 60 and "128" gets 40.
            textPaint.setTextSize(1.2f * getHeight() / Math.max(length, 2));
            Rect bounds = new Rect();
            textPaint.getTextBounds(text, 0, text.length(), bounds);
            // The baseline sits half the text's bounds height below the centre, so the glyphs are
            // roughly centred vertically.
            canvas.drawText(text,
                    getWidth()/2.0f,
                    getHeight() / 2.0f + (bounds.bottom - bounds.top) / 2.0f,
                    textPaint);
        }
    }

    /**
     * Builds a flat-topped hexagon starting at the right point, with the side points inset by pad.
     * Top and bottom edges lie height times sqrt(3)/4 from the centre. For a 100 by 100 view they
     * sit at y of about 6.7 and 93.3, spanning x 25 to 75, with the points at x 2.5 and 97.5.
     */
    private void generateHexagonPath() {
        float pad = getWidth() / 20.0f / 2;

        float a = (float) (Math.sqrt(3) / 2);
        int width = this.getWidth();
        int height = this.getHeight();
        Path path = new Path();
        path.moveTo(width - pad, height/2.0f);
        path.lineTo((3*width)/4.0f, height/2.0f -  height * a / 2);
        path.lineTo(width/4.0f, height/2.0f -  height * a / 2);

        path.lineTo(0 +pad, height/2.0f);

        path.lineTo(width/4.0f, height/2.0f  + height * a /2.0f);
        path.lineTo((3*width)/4.0f, height/2.0f + height * a /2.0f);

        path.close();
        hexagonPath.put(getWidth(), path);
    }

    public int getTileKey() {
        return tileKey;
    }
}
