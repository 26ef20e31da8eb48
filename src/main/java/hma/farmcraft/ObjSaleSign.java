/*
 * A sale sign that is drawn only while a deed is selected, swinging back and forth, and that buys
 * the cell it stands on when touched. Touching uses up a deed, marks the cell owned, removes the
 * sign and rechecks the fences there. The swing angle and speed are saved and loaded as
 * attributes.
 */
package hma.farmcraft;

import hma.chunkengine.ChunkObject;
import hma.gameengine.GL2Input;
import hma.gameengine.GL2Object;
import hma.gameengine.GL2Renderer;
import hma.gameengine.GL2Vector;
import hma.gameengine.XmlRapidParser;

public class ObjSaleSign extends ChunkObject implements
		GL2Input.GL2InputEventHandler {
	private GL2Object oSign;
	private float rotateSign = 0, rotateDirection = .1f;

	public ObjSaleSign(AppRenderer r) {
		super(r);
		init(r);
	}

	public ObjSaleSign(AppRenderer r, long worldX, long worldY, long worldZ) {
		super(r);
		// At an edge position the sign gets no model and is not placed.
		if (!r.save.chunks.isEdge(worldX, worldY, worldZ)) {
			init(r);
			r.save.chunks.globalSetObject(worldX, worldY, worldZ, this);
		}
	}

	private void init(AppRenderer r) {
		object = r.getObject(r, "salesign.obj", "body");
		// The setup runs only on an object whose priority is not yet 10, so later calls skip it.
		if (object.priority != 10) {
			try {
				object.priority = 10;
				object.action = 1;
				object.installXobjects();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		oSign = object.getObject("sign");
		oSign.rotate = new GL2Vector();
		// The swing starts between -10 and 10, the speed is 0.1 to 0.5, and the yaw is random.
		rotateSign = (float) (Math.random() * 20) - 10f;
		rotateDirection += Math.random() * .4f;
		rotate = new GL2Vector(0, 0, (int) (Math.random() * 360));
	}

	@Override
	public void draw(AppRenderer r) {
		if ("Deed".equals(r.inventory.quickAccess.getSelName())) {
			rotateSign += rotateDirection;
			// Direction flips only after crossing ±10, so the swing can pass the limit by up to
			// one step.
			if (rotateSign < -10 || rotateSign > 10) {
				rotateDirection *= -1;
			}
			oSign.rotate.x = rotateSign;

			object.parentClass = this;
			super.draw(r);
		}
	}

	@Override
	public boolean onTouch3d(GL2Renderer rr, GL2Input.GestureEvent ge) {
		AppRenderer r = (AppRenderer) rr;
		// Without a usable deed nothing changes, yet the touch still returns true.
		if (r.inventory.useItem(r, "deed")) {
			r.achievments.onAction(r, Achievements._ACTION_OTHER,
					"Deed");
			GL2Vector v = getGlobalVector();
			r.save.chunks.setOwner(Math.round(v.x), Math.round(v.y), true);
			remove(r);
			r.checkFence(null, Math.round(v.x), Math.round(v.y));
		}
		return true;
	}

	@Override
	public void save(AppRenderer r, SaveSystem save) throws Exception {
		save.writeData("<objsalesign rotatesign='" + rotateSign
				+ "' rotatedirection='" + rotateDirection + "'>");
		super.save(r, save);
		save.writeData("</objsalesign>");
	}

	@Override
	public void load(AppRenderer r, SaveSystem saveSystem, XmlRapidParser.Node node)
			throws Exception {
		rotateSign = Float.parseFloat(node.getNamedAttribute("rotatesign"));
		rotateDirection = Float.parseFloat(node
				.getNamedAttribute("rotatedirection"));
		super.load(r, saveSystem, node);
	}
}
