/*
 * Animates each axis of the vector between its own minimum and maximum, moving it by a per-axis
 * rate times GL2Renderer.elapsedtime on each render() call. The quickAniX/Y/Z calls set bounds,
 * start value and rate, then unpause; render() then either wraps a component to the opposite bound
 * (repeat) or clamps it and reverses every rate, so the motion bounces back and forth. The repeat
 * flag, loop count and pause flag are shared by all three axes.
 */
package hma.gameengine;

public class GL2VectorAni extends GL2Vector {

	public float minx, miny, minz;
	public float maxx, maxy, maxz;
	public float anix, aniy, aniz; 
	/**
	 * pause stops render() from changing anything; repeat picks wrapping over bouncing.
	 */
	public boolean repeat, pause;
	/**
	 * Bound hits left before pausing; -1 means unlimited.
	 */
	public int loops;
	
	public GL2VectorAni()
	{
		super();
		
		minx = 0f;
		miny = 0f;
		minz = 0f;
		
		maxx = 0f;
		maxy = 0f;
		maxz = 0f;
		
		anix = 0f;
		aniy = 0f;
		aniz = 0f;
		
		repeat = false;
		loops = -1;
		pause = true;
	}
	
	
	public GL2VectorAni(float x, float y, float z)
	{
		super(x, y, z);
		
		minx = 0f;
		miny = 0f;
		minz = 0f;
		
		maxx = 0f;
		maxy = 0f;
		maxz = 0f;
		
		anix = 0f;
		aniy = 0f;
		aniz = 0f;
		
		repeat = false;
		loops = -1;
		pause = true;
	}
	
	/** Creates an animat vector from a Vector **/
	public GL2VectorAni(GL2Vector src)
	{
		super(src);
		
		minx = 0f;
		miny = 0f;
		minz = 0f;
		
		maxx = 0f;
		maxy = 0f;
		maxz = 0f;
		
		anix = 0f;
		aniy = 0f;
		aniz = 0f;
		
		repeat = false;
		loops = -1;
		
		pause = true;
	}
	
	
	/** Creates an animat vector from a String **/
	public GL2VectorAni(String xyz)
	{
		super(xyz);
		
		minx = 0f;
		miny = 0f;
		minz = 0f;
		
		maxx = 0f;
		maxy = 0f;
		maxz = 0f;
		
		anix = 0f;
		aniy = 0f;
		aniz = 0f;
		
		repeat = false;
		loops = -1;
		
		pause = true;
	}
	
	
	
	/** Advances the animation by the renderer's elapsed time **/
	public boolean render()
	{
		// Returns false while paused, so callers can tell a stopped animation from a moving one.
		if (pause) return false;
		
		// With every rate at zero this call still runs and returns true; only the next call
		// returns false.
		if (anix == 0f && aniy == 0f && aniz == 0f) pause = true;
		
		boolean endloop = false;
		
		if (repeat)
		{
			if (anix != 0f)
			{
				x += (anix * GL2Renderer.elapsedtime);
				
				// Wraps to the opposite bound. Example: min 0, max 10, x 9, rate 2, elapsedtime 1
				// gives x 11, which becomes 0.
				if (x < minx) { x = maxx; endloop = true; }
				else if (x > maxx) { x = minx; endloop = true;}
			}
			if (aniy != 0f)
			{
				y += (aniy * GL2Renderer.elapsedtime);
				
				if (y < miny) { y = maxy; endloop = true; }
				else if (y > maxy) { y = miny; endloop = true;}
			}
			if (aniz != 0f)
			{
				z += (aniz * GL2Renderer.elapsedtime);
				
				if (z < minz) { z = maxz; endloop = true; }
				else if (z > maxz) {  z = minz; endloop = true;}
			}
		}
		else
		{
			if (anix != 0f)
			{
				x += (anix * GL2Renderer.elapsedtime);
				
				if (x < minx) { x = minx; endloop = true; }
				else if (x > maxx) { x = maxx; endloop = true;}
			}
			if (aniy != 0f)
			{
				y += (aniy * GL2Renderer.elapsedtime);
				
				if (y < miny) { y = miny; endloop = true; }
				else if (y > maxy) { y = maxy; endloop = true;}
			}
			if (aniz != 0f)
			{
				z += (aniz * GL2Renderer.elapsedtime);
				
				if (z < minz) { z = minz; endloop = true; }
				else if (z > maxz) {  z = maxz; endloop = true;}
			}
			// A hit on any one axis flips the rates of all three axes, including any axes that did
			// not reach a bound.
			if (endloop)
			{
				anix *= -1f;
				aniy *= -1f;
				aniz *= -1f;
			}
		}
		
		
		boolean running = true;
		if (endloop)
		{
			if (loops != -1)
			{
				// Counted once per call, however many axes hit a bound. With loops 2, the first
				// hit leaves 1 and the second leaves 0, which pauses the animation and returns
				// false.
				loops--;						
				if (loops <= 0) { pause = true; running = false; }
			}
		}
		
		return running;
		
	}
	
	public void quickAniX(float minx2, float x2, float maxx2, float anix2, boolean repeat, int loops) 
	{
		// Overwrites repeat and loops for all axes, so a later quickAniY or quickAniZ call
		// replaces the values set here.
		this.repeat = repeat;
		this.loops = loops;
		
		this.minx = minx2;
		this.x = x2;
		this.maxx = maxx2;
		// The given rate is divided by 1000 before it is scaled by elapsedtime; 2000 becomes 2 per
		// unit of elapsedtime.
		this.anix = anix2 / 1000;
		
		pause = false;
	}
	
	public void quickAniY(float miny2, float y2, float maxy2, float aniy2, boolean repeat, int loops) 
	{
		this.repeat = repeat;
		this.loops = loops;
		
		this.miny = miny2;
		this.y = y2;
		this.maxy = maxy2;
		this.aniy = aniy2 / 1000;
		
		pause = false;
	}
	
	public void quickAniZ(float minz2, float z2, float maxz2, float aniz2, boolean repeat, int loops) 
	{
		this.repeat = repeat;
		this.loops = loops;
		
		this.minz = minz2;
		this.z = z2;
		this.maxz = maxz2;
		this.aniz = aniz2 / 1000;
		
		pause = false;
	}
	
	
	/** Copies all of the values into another animate Vector **/
	public void copyTo(GL2VectorAni storage) {
		
		storage.x = x;
		storage.y = y;
		storage.z = z;
		
		storage.minx = minx;
		storage.miny = miny;
		storage.minz = minz;
		
		storage.maxx = maxx;
		storage.maxy = maxy;
		storage.maxz = maxz;
		
		storage.anix = anix;
		storage.aniy = aniy;
		storage.aniz = aniz;
		
		storage.pause = pause;
		storage.repeat = repeat;
		
		storage.loops = loops;
	}
	
	public GL2VectorAni clone() {
		// The new instance starts with default state, and copyTo then overwrites every field,
		// including pause.
		GL2VectorAni o = new GL2VectorAni();
		copyTo(o);
		return o;
	}
}
