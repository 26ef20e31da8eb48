/*
 * Buffers touch input and ranks per-frame hit events. onMultiTouch queues each touch as a Motion.
 * draw, once per frame, takes the next one as activeMotion and clears the previous frame's
 * GestureEvents. Scene code pushes GestureEvents onto registeredEvents, and getEvents hands them
 * to a handler best-first until one accepts. clearEvents drops everything.
 */
package hma.gameengine;

import android.view.MotionEvent;

import java.util.Enumeration;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Stack;

public class GL2Input {

	public static class HitResult {
		public boolean hit = false;
		public GL2Vector hitpos = null;
		/**
		 * -1 means no distance was recorded.
		 */
		public float distance = -1;
	}

	public static class GestureEvent {
		public long eventTime = -1;
		public String hitObjectName = null;
		public Object hitObject = null;
		public GL2Vector hitPos = null;
		public Object parentClass = null;
		public float distance = 0;
		public int eventAction = 0;
		public int priority = 0;

		public GestureEvent(GL2Input.HitResult hit, String name,
				Object object, int action, int priority, Object parentClass) {
			super();
			this.hitObject = object;
			this.hitObjectName = name;
			this.hitPos = hit.hitpos;
			this.distance = hit.distance;
			this.priority = priority;
			this.eventAction = action;
			// Stamps the event with the frame time at which it was registered.
			this.eventTime = GL2Renderer.TIME;
			this.parentClass = parentClass;
		}
	}

	public interface GL2InputEventHandler {
		public boolean onTouch3d(GL2Renderer renderer, GestureEvent event);
	}

	public static class Motion {
		public float x1 = 0;
		public float y1 = 0;
		public long eventTime = 0;
		public long downEventTime = 0;
		public int action = -1;
	}

	private Queue<Motion> motionEvents = null;

	public Motion activeMotion = null;

	public Stack<GestureEvent> registeredEvents = null;

	public GL2Input() {
		motionEvents = new LinkedList<Motion>();
		registeredEvents = new Stack<GestureEvent>();
	}

	public void draw() {
		activeMotion = null;

		if (!motionEvents.isEmpty()) {
			activeMotion = motionEvents.poll();
			// A move is kept only when nothing is queued after it: a queue of MOVE, MOVE, UP
			// yields UP in one frame and discards both moves.
			while (activeMotion != null && activeMotion.action == MotionEvent.ACTION_MOVE
					&& !motionEvents.isEmpty()) {
				activeMotion = motionEvents.poll();
			}
		}

		registeredEvents.clear();
	}

	/**
	 * Stops at the first handler that returns true, leaving the remaining events until the next
	 * draw clears them.
	 */
	public void getEvents(GL2Renderer renderer, GL2InputEventHandler processor){
		while(!registeredEvents.isEmpty() && !processor.onTouch3d(renderer, getNextRegisteredEvent()));
	}

	/**
	 * Highest priority wins, and ties go to the smaller distance.
	 */
	public GestureEvent getNextRegisteredEvent() {
		if (registeredEvents.empty()) {
			return null;
		}
		if (registeredEvents.size() == 1) {
			return registeredEvents.pop();
		}

		Enumeration<GL2Input.GestureEvent> e = registeredEvents.elements();
		GestureEvent output = null;
		int priority = Integer.MIN_VALUE;
		float distance = Float.MAX_VALUE;
		while (e.hasMoreElements()) {
			GestureEvent event = e.nextElement();
			// Ties in priority go to the smaller distance, and equal distances keep the earlier
			// event. Example: (1, 5.0), (2, 9.0) and (2, 3.0) select the third.
			if (event.priority >= priority) {
				if (event.priority > priority) {
					output = event;
					distance = event.distance;
					priority = event.priority;
				} else if (event.distance < distance) {
					output = event;
					distance = event.distance;
				}
			}
		}
		if (output != null) {
			registeredEvents.remove(output);
		}
		return output;
	}

	public void clearEvents() {
		registeredEvents.clear();
		motionEvents.clear();
		activeMotion = null;
	}

	/**
	 * Time of the latest ACTION_DOWN, copied into every later motion so moves and ups carry their
	 * gesture's start time.
	 */
	private long lastdown = 0; 
	public void onMultiTouch(int action, float eventX, float eventY) {
		Motion m = new Motion();
		m.x1 = eventX;
		m.y1 = eventY;
		m.eventTime = GL2Renderer.TIME;
		if(action == MotionEvent.ACTION_DOWN){
			lastdown = m.eventTime;
		}
		m.downEventTime = lastdown;
		m.action = action;
		motionEvents.add(m);
	}
}
