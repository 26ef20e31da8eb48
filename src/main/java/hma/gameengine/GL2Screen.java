/*
 * Screens form a stack in renderer.screens: constructing one appends it and links its parent to
 * the previous top. closeScreen reports a result code either to a registered ScreenResult or to
 * the parent. It then removes the screen from the stack. The renderer draws from the top screen
 * down through parent links until it reaches a full-screen one.
 */
package hma.gameengine;

public abstract class GL2Screen implements GL2Input.GL2InputEventHandler {
	
	public static final int RESULT_OK = 1; 
	public static final int RESULT_CANCELED = 0; 
	
	public GL2Screen parent = null;

	/**
	 * Constructing a screen is what pushes it, so creating one makes it the renderer's active
	 * screen immediately.
	 */
	public GL2Screen(GL2Renderer renderer) {
		if(renderer.screens == null) {
			renderer.screens = new GL2Screen[1];
			renderer.screens[0] = this;
			this.parent = null;
		} else {
			GL2Screen[] screens = new GL2Screen[renderer.screens.length + 1];
			System.arraycopy(renderer.screens, 0, screens, 0, renderer.screens.length);
			screens[screens.length -1] = this;
			this.parent = screens[screens.length -2];
			renderer.screens = screens;
		}
	}
	
	/**
	 * A registered onScreenResultHandler takes precedence over the parent, which is then not
	 * notified. Removing the last screen sets screens to null, so the renderer returns to its own
	 * onDrawFrame(boolean).
	 */
	public void closeScreen(GL2Renderer renderer, int resultCode) {
		
		if(this.onScreenResultHandler != null) {
			this.onScreenResultHandler.onScreenResult(renderer, resultCode, this);
		} else if(this.parent != null) {
			this.parent.onScreenResult(renderer, resultCode, this);
		}
		this.parent = null;
		
		// remove this screen from the renderer's stack
		GL2Screen[] screens = new GL2Screen[renderer.screens.length - 1];
		int i = 0;
		for(GL2Screen screen : renderer.screens) {
			if(!screen.equals(this)) screens[i++] = screen;
		}
		if(i == screens.length) {
			if(i == 0) screens = null;
			renderer.screens = screens;
		}
			
	};
	
	public abstract void onCreate(GL2Renderer renderer, int width, int height, boolean restored);
	public abstract void onDraw(GL2Renderer renderer);
	public abstract boolean isFullScreen();

	public abstract boolean onMultiTouch(GL2Renderer renderer, int action, float x, float y);
	@Override
	public abstract boolean onTouch3d(GL2Renderer renderer, GL2Input.GestureEvent event);

	
	
	public interface ScreenResult {
		public void onScreenResult(GL2Renderer renderer, int resultCode, GL2Screen screen);
	}
	
	public ScreenResult onScreenResultHandler = null;
	
	/**
	 * Does nothing unless overridden; a parent receives a child's result here when the child has
	 * no handler.
	 */
	public void onScreenResult(GL2Renderer renderer, int resultCode, GL2Screen screen) {
	};
}
