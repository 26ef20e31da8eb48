/*
 * A start marker that founds a new farm when touched. It removes every start marker, claims the
 * land around itself, spawns a bird and the farmer, and names a new save file. While the tutorial
 * is below step 7 it is not drawn; after that it turns each frame toward a point taken from the
 * camera.
 */
package hma.farmcraft;

import hma.chunkengine.ChunkManager;
import hma.chunkengine.ChunkObject;
import hma.gameengine.GL2Input;
import hma.gameengine.GL2Renderer;
import hma.gameengine.GL2Vector;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class ObjStart extends ChunkObject implements
		GL2Input.GL2InputEventHandler {

	public ObjStart(AppRenderer r) {
		super(r);
		object = r.getObject(r, "startlocation.obj", null);
		object.action = 1;
		object.priority = 50;
		object.rotate = new GL2Vector();
	}

	@Override
	public void draw(AppRenderer r) {
		if (r.tutor != null && r.tutor.tutorial < 7) {
			return;
		}
		float o = -1.6f;
		GL2Vector v = getGlobalVector();
		object.rotate.z = GL2Vector.getAngle(
				v.x * 0.2f, -r.save.camera.x - o, v.y
						* 0.2f, -r.save.camera.y - o);
		object.parentClass = this;
		super.draw(r);
	}

	@Override
	public boolean onTouch3d(GL2Renderer rr, GL2Input.GestureEvent ge) {
		AppRenderer r = (AppRenderer) rr;
		GL2Vector v = getGlobalVector();

		ArrayList<ChunkObject> result = r.save.chunks
				.universalGetObjects(new ChunkManager.ObjectFilter() {
					@Override
					public boolean filter(ChunkObject co) {
						return (co instanceof ObjStart);
					}
				});
		for (ChunkObject co : result) {
			co.remove(r);
		}

		int size = 8;
		// A marker at 10,10 with size 8 gives ox = oy = 6, so owned cells are x and y 6..14.
		int ox = Math.round(v.x) - (int) (size / 2d);
		int oy = Math.round(v.y) - (int) (size / 2d);
		// Both bounds are inclusive, so 9 by 9 cells are claimed.
		for (int x = 0; x <= size; x++) {
			for (int y = 0; y <= size; y++) {
				r.save.chunks.setOwner(x + ox, y + oy, true);
			}
		}
		r.checkFence(null, ox, oy);
		// Moves the last save time 350000 back.
		r.save.lastSave = AppRenderer.TIME - 350000;

		r.save.chunks.globalSetObject(ox, oy, 15.0, new ObjBird(r));
		r.shadows.firstNight = true;
		r.farmer = new ObjFarmer(r);
		// ox + 4 equals the marker's rounded cell, so the farmer starts where the marker stood.
		r.save.chunks.globalSetObject(ox + 4, oy + 4, -1.0, r.farmer);
		r.save.camera.lookAt(r, r.farmer);

		Date d = new Date();
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		String fn = format.format(d) + " map ";
		int id = 1;
		// Takes the first free number: if map 1 exists for today, it tries map 2, and so on.
		while (new File(r.context.getFilesDir(), fn + id + ".farm").exists()) {
			id++;
		}
		r.save.filename = fn + id;
		r.save.rememberMap(r);
		r.inventory.incXp(r, r.farmer, 50);
		r.save.missions.onAction(r, "farm", "init");
		return true;
	}
}
