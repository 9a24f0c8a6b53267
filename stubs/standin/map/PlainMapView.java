package standin.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/**
 * Stand-in for the map engine (a renderer that can't be had here): draws a plain map,
 * a light ground crossed by a street grid.
 */
public class PlainMapView extends View {
    private static final int GROUND = Color.rgb(236, 232, 222);
    private static final int STREET = Color.WHITE;
    private static final int BLOCK = 96;

    private final Paint m_street = new Paint();

    public PlainMapView(Context context) {
        super(context);
        m_street.setColor(STREET);
        m_street.setStrokeWidth(8);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(GROUND);
        for (int x = BLOCK / 2; x < getWidth(); x += BLOCK) {
            canvas.drawLine(x, 0, x, getHeight(), m_street);
        }
        for (int y = BLOCK / 2; y < getHeight(); y += BLOCK) {
            canvas.drawLine(0, y, getWidth(), y, m_street);
        }
    }
}
