/*
 * Draws one of a fixed set of stroke icons. The constructor picks the shape by name and records it
 * once into path, in coordinates on a 24-unit grid. onDraw then scales the canvas so that grid
 * fills the view's bounds.
 */
package app.saf;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

/**
 * A line icon drawn on a 24 x 24 grid and scaled to the view. Names: back, arrow, shield, link,
 * layers, check, clock; any other name draws nothing.
 */
public final class IconView extends View {
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Path path = new Path();

    public IconView(Context context, String name, int color) {
        super(context);
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2f);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        Path p = path;
        // A null name throws NullPointerException, since a switch on a Java string dereferences
        // its value; an unknown name leaves the path empty.
        switch (name) {
            case "back":
                p.moveTo(15, 5); p.lineTo(8, 12); p.lineTo(15, 19);
                break;
            case "arrow":
                p.moveTo(5, 12); p.lineTo(19, 12);
                p.moveTo(13, 6); p.lineTo(19, 12); p.lineTo(13, 18);
                break;
            case "shield":
                p.moveTo(12, 3); p.lineTo(19, 6); p.lineTo(19, 11);
                p.cubicTo(19, 15.5f, 16, 19, 12, 21);
                p.cubicTo(8, 19, 5, 15.5f, 5, 11);
                p.lineTo(5, 6); p.close();
                break;
            case "link": {
                // Two overlapping rounded links, turned 45 degrees about the centre.
                p.addRoundRect(new RectF(2, 9, 13, 15), 3, 3, Path.Direction.CW);
                p.addRoundRect(new RectF(11, 9, 22, 15), 3, 3, Path.Direction.CW);
                Matrix turn = new Matrix();
                // Applied after both rectangles are added, so the pair turns as one shape and
                // stays inside the grid.
                turn.setRotate(-45, 12, 12);
                p.transform(turn);
                break;
            }
            case "layers":
                p.moveTo(12, 4); p.lineTo(20, 8); p.lineTo(12, 12); p.lineTo(4, 8); p.close();
                p.moveTo(4, 12); p.lineTo(12, 16); p.lineTo(20, 12);
                p.moveTo(4, 16); p.lineTo(12, 20); p.lineTo(20, 16);
                break;
            case "check":
                p.moveTo(5, 12.5f); p.lineTo(10, 17); p.lineTo(19, 7);
                break;
            case "clock":
                // A radius of 9 about the centre leaves 3 units on each side, so the 2-unit stroke
                // is not clipped.
                p.addCircle(12, 12, 9, Path.Direction.CW);
                p.moveTo(12, 7); p.lineTo(12, 12); p.lineTo(15.5f, 14);
                break;
        }
    }

    @Override
    protected final void onDraw(Canvas canvas) {
        canvas.save();
        // The stroke width scales with the canvas: in a 48 x 48 view both factors are 2, so (12,
        // 12) lands at pixel (24, 24) and lines draw 4 px wide. A non-square view stretches the
        // icon.
        canvas.scale(getWidth() / 24f, getHeight() / 24f);
        canvas.drawPath(path, paint);
        canvas.restore();
    }
}
