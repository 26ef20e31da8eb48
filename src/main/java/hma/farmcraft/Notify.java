/*
 * Draws a stack of text notifications from the top-left corner, each with an optional inventory
 * icon, and dispatches taps on a row to that notification's handler. showNotification queues an
 * entry with a slide-in offset and an optional expiry time. Each draw advances the slide, drops
 * expired entries and renames one shared hit sprite per row to that row's list index, which
 * onTouch3d parses back to find the entry.
 */
package hma.farmcraft;

import android.opengl.GLES20;
import android.opengl.Matrix;
import android.view.Gravity;

import hma.gameengine.GL2Input;
import hma.gameengine.GL2Renderer;
import hma.gameengine.GL2Sprite;

import java.nio.FloatBuffer;
import java.util.ArrayList;

public class Notify implements GL2Input.GL2InputEventHandler
{
	private float rowHeight, padding;
	private ArrayList<Notification> notifications = new ArrayList<Notification>();
	private FloatBuffer iconVb = null;
	private GL2Sprite hitTester = null;
	public NotificationEvent closeOnTap = new CloseOnTap();

	public static class Notification
	{
		FloatBuffer icon = null;
		String caption = null;
		NotificationEvent handler = null;
		/**
		 * Absolute renderer time after which the entry is dropped, or -1 for never.
		 */
		long expires = -1;
		/**
		 * Negative horizontal shift that grows toward 0 each frame, sliding the row in from the
		 * left.
		 */
		float offset = 0;
	}

	public interface NotificationEvent // tap the notification bar
	{
		public void onNotificationClick( AppRenderer r, Notify n, Notification notify );
	}

	public static class CloseOnTap implements NotificationEvent // tap to dismiss
	{
		@Override
		public void onNotificationClick( AppRenderer r, Notify n, Notification notify )
		{
			n.removeNotification( notify );
		}
	};

	public Notify(AppRenderer r)
	{
		rowHeight = 24 * r.GL_PER_DP2;
		padding = 8 * r.GL_PER_DP2;

		// Icon quad is one row high and square, with its left edge at the row origin.
		iconVb = GL2Sprite.getPlaneFanXY( 0, rowHeight, -rowHeight/2f, rowHeight/2f );

		// Shared touch-only sprite, five rows wide; draw renames it to each row's index before
		// drawing it.
		hitTester = GL2Sprite.CreateSprite( "hittest", null, GL2Sprite.getPlaneFanXY( 0, rowHeight * 5, -rowHeight/2, rowHeight/2 ), null, 1, 100 );
		hitTester.parentClass = this;
		hitTester.hitOnly = true;
	}

	public Notification showNotification( AppRenderer r, FloatBuffer icon, String caption, long timeout, NotificationEvent handler )
	{
		Notification n = new Notification();
		n.icon = icon;
		n.caption = caption;
		n.handler = handler;
		// Starting at minus the caption width hides the text left of its place; at +0.1 per frame
		// a caption 1.5 wide settles in 15 frames.
		n.offset = -r.font.measureText( caption );
		// A timeout of zero or less gives -1, so the entry stays until removed.
		n.expires = (timeout>0?r.TIME+timeout:-1);

		notifications.add( n );
		return n;
	}

	public void removeNotification( Notification n )
	{
		notifications.remove( n );
	}

	public boolean hasNotification()
	{
		return !notifications.isEmpty();
	}

	/** @return true if something was drawn */
	public boolean draw(AppRenderer r )
	{
		int i, size;

		size = notifications.size();
		if( size <= 0 )
			return false;

		// remove after any loop is complete
		r.matrixPush();

		Matrix.translateM( r.activeMatrix, 0, -r.GL_HALF_WIDTH + padding, r.GL_HALF_HEIGHT, 0 );
		// Removal waits until after the loop so size and indices stay valid; only the last expired
		// entry found is removed per frame, the rest on later frames.
		Notification removeLater = null;
		for( i = 0; i < size; i++ )
		{
			Notification n = notifications.get(i);

			if( n.expires != -1 && n.expires < r.TIME )
				removeLater = n;

			if( n.offset < 0 )
			{
				n.offset += .1f;
				if( n.offset > 0 )
					n.offset = 0;
			}

			// Each row sits one row height below the previous, starting just under the top edge.
			Matrix.translateM( r.activeMatrix, 0, 0, -rowHeight, 0 );

			r.matrixPush();
			// The hit name is the list index, so onTouch3d can find the entry as long as the list
			// is unchanged between draw and touch.
			hitTester.name = ""+i;
			hitTester.draw(r);
			if( n.offset != 0 ) // slide in animation
				Matrix.translateM( r.activeMatrix, 0, n.offset, 0, 0 );
			r.publishMatrix();

			// image
			if( n.icon != null )
			{
				if( r.tex.setTexture( r, "inventory.png", false ) )
				{
					GLES20.glVertexAttribPointer( r.aPositionHandle, 3, GLES20.GL_FLOAT, false, 12, iconVb );
					// icon
					GLES20.glVertexAttribPointer( r.aTexHandle, 2, GLES20.GL_FLOAT, false, 8, n.icon );
					GLES20.glDrawArrays( GLES20.GL_TRIANGLE_FAN, 0, 4 );
				}
			}

			// text
			Matrix.translateM( r.activeMatrix, 0, rowHeight, 0, 0 );
			r.publishMatrix();
			r.font.drawLabel( r, n.caption, Gravity.LEFT );

			r.matrixPop();

		}

		if( removeLater != null )
			notifications.remove( removeLater );

		r.matrixPop();
		return true;
	}


	@Override
	public boolean onTouch3d(GL2Renderer renderer, GL2Input.GestureEvent event)
	{
		// Parses the row index from the hit sprite's name; every touch is reported as handled,
		// with or without a handler.
		Notification n = notifications.get( Integer.parseInt( event.hitObjectName ) );
		if( n.handler != null )
			n.handler.onNotificationClick( (AppRenderer)renderer, this, n );

		return true;
	}
}
