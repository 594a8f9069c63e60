/*
 * Custom View that paints the page backdrop from two shaders built in onSizeChanged and reused on
 * every onDraw.
 */
package app.saf;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.view.View;

/**
 * Full-screen backdrop behind every page: a pale vertical gradient with a soft green glow in the
 * top-right corner.
 */
public final class BackgroundView extends View {
    public final Paint fill = new Paint();
    public final Paint glow = new Paint(Paint.ANTI_ALIAS_FLAG);

    public BackgroundView(Context context) {
        super(context);
    }

    /** The shaders depend on the size, so they are rebuilt only when it changes. */
    @Override
    protected final void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Math.max(1, h) keeps the gradient from collapsing to zero length before layout has given
        // a height.
        fill.setShader(new LinearGradient(0, 0, 0, Math.max(1, h), 0xfff6f7f0, 0xffe9eee3, Shader.TileMode.CLAMP));
        // Centered on the top-right corner with a radius of 70% of the width, fading from partly
        // to fully transparent.
        glow.setShader(new RadialGradient(w, 0, Math.max(1, w * 0.7f), 0x40b7d3bd, 0x00b7d3bd, Shader.TileMode.CLAMP));
    }

    @Override
    protected final void onDraw(Canvas canvas) {
        canvas.drawPaint(fill);
        // The circle uses the shader's center and radius, so the glow fades out exactly at its
        // edge.
        canvas.drawCircle(getWidth(), 0, getWidth() * 0.7f, glow);
    }
}
