package hma.farmcraft;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Round progress view of the achievements screen: a grey ring with the progress drawn over it as an
 * arc of up to 360 degrees.
 */
public class ProgressWheel extends View {
	int progress = 0;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF bounds = new RectF();

	public ProgressWheel(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setStyle(Paint.Style.STROKE);
	}

	/**
	 * Progress in degrees, 0 to 360.
	 */
	public void setProgress(int progress) {
		this.progress = progress;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float stroke = Math.min(getWidth(), getHeight()) / 8f;
		paint.setStrokeWidth(stroke);
		bounds.set(stroke, stroke, getWidth() - stroke, getHeight() - stroke);
		paint.setColor(Color.LTGRAY);
		canvas.drawArc(bounds, 0, 360, false, paint);
		paint.setColor(Color.rgb(0x2e, 0x7d, 0x32));
		canvas.drawArc(bounds, -90, progress, false, paint);
	}
}
