/*
 * Holds one stack of an inventory item: its icon texture coordinates, quantity, prices, XP
 * requirement, type code and crop growth and water data. An item is built empty, copied from a
 * template with a new quantity, built from explicit values, or restored from a save node. When
 * restored, the static data comes from the inventory database entry with the same lower-cased
 * name, while the per-stack state comes from the node. save writes the attributes that load reads,
 * storing lastUsed as an age relative to AppRenderer.TIME.
 */
package hma.farmcraft.inventory;

import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Log;
import android.view.Gravity;

import hma.farmcraft.AppRenderer;
import hma.farmcraft.SaveSystem;
import hma.gameengine.XmlRapidParser;

import java.nio.FloatBuffer;
import java.util.Locale;

public class Item implements SaveSystem.Saveable
{
	public static final int _TYPE_OTHER = 0;
	public static final int _TYPE_POT_SEED = 1;
	public static final int _TYPE_FIELD_SEED = 2;
	public static final int _TYPE_GROUND_OBJECT = 3;
	public static final int _TYPE_VINE_SEED = 4;
	public static final int _TYPE_GROUND_DECOR = 5;
    
	/**
	 * Appended to every generated key, so two items with the same name made in the same
	 * millisecond still get different keys.
	 */
	public static int KEY_COUNTER = 0;
	
	public FloatBuffer tb = null;
	public String name = "";
	/**
	 * QuickAccess uses this as the name of each button's hit area and matches touches against it.
	 */
	String key = "";
	public int quantity = 0;
	public int value = 0;
	public int purchaseValue = -1;
	/**
	 * Set by QuickAccess.setSelected; QuickAccess.add replaces the slot with the smallest value
	 * first.
	 */
	long lastUsed = 0;
	public int minXp = 0;
	public int type = 0;
	String iconTexture = null;
	public long totalGrowTimeSeconds = 0;
	public long growTimeSeconds = 0;
	public int spawnCount = 0;
	public float waterNeeded = 0;
	/**
	 * Only the explicit-value constructor sets this, to AppRenderer.TIME; otherwise it stays -1.
	 */
	public long added = -1;
	/**
	 * construct:
	 * Instantiates a new, empty item
	 */
	public Item() {
	}
	
	/**
	 * construct:
	 * instantiates an item from a saved node
	 */
	public Item (AppRenderer r, SaveSystem save, XmlRapidParser.Node n) {
		// Any exception from load, such as a missing or non-numeric attribute, is printed and
		// swallowed, so the item can be left partly filled.
		try {
			load(r, save, n);	
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Copies the template's shared data but makes a new key; iconTexture, lastUsed and added are
	 * not copied, so they keep their defaults.
	 */
	public Item (Item o, int qty) {
		this.name = o.name;
		this.quantity = qty;
		this.tb = o.tb;
		this.key = o.name + System.currentTimeMillis()+(KEY_COUNTER++);
		this.value = o.value;
		this.purchaseValue = o.purchaseValue;
		this.minXp = o.minXp;
		this.type = o.type;
		this.growTimeSeconds = o.growTimeSeconds;
		this.totalGrowTimeSeconds = o.totalGrowTimeSeconds;
		this.spawnCount = o.spawnCount;
		this.waterNeeded = o.waterNeeded;
	}
	
	/**
	 * growSeconds sets both the remaining and the total grow time, so a new item starts with the
	 * two equal.
	 */
	public Item (String name, int quantity, FloatBuffer tb, int value, int purchase_value, int minXp, int type, int growSeconds, int spawnCount, float waterNeeded) {
		this.value = value;
		this.purchaseValue = purchase_value;
		this.minXp = minXp;
		this.name = name;
		this.quantity = quantity;
		this.tb = tb;
		this.type = type;
		this.growTimeSeconds = growSeconds;
		this.totalGrowTimeSeconds = growSeconds;
		this.spawnCount = spawnCount;
		this.waterNeeded = waterNeeded;
		this.added = AppRenderer.TIME;
		this.key = name + System.currentTimeMillis() + (KEY_COUNTER++);
	}
	/**
	 * A null vb keeps whatever position pointer is already bound. A non-null tb_selected draws a
	 * background quad under the icon, and each quad is a 4-vertex triangle fan.
	 */
	public void draw(AppRenderer m, FloatBuffer vb, FloatBuffer tb_selected, float w)
	{
		if (vb != null) {
			GLES20.glVertexAttribPointer(m.aPositionHandle, 3, GLES20.GL_FLOAT, false, 12, vb);
		}
		
		if (tb_selected != null) {
			GLES20.glVertexAttribPointer (m.aTexHandle, 2, GLES20.GL_FLOAT, false, 8, tb_selected);
			GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, 4);
		}
		
		GLES20.glVertexAttribPointer (m.aTexHandle, 2, GLES20.GL_FLOAT, false, 8, tb);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, 4);
        //draw quantity (if needed)
        
        if (this.quantity>1)
		{
			m.matrixPush();
			Matrix.translateM(m.activeMatrix, 0, w*0.8f, w*0.6f,0f);
			Matrix.scaleM(m.activeMatrix, 0, .6f, .6f, 1);
			m.publishMatrix();
			m.font.drawLabel(m, "*"+this.quantity, Gravity.RIGHT);
			m.matrixPop();
			// Rebinds inventory.png after the label so the caller's next quads use the inventory
			// atlas again.
			m.tex.setTexture(m, "inventory.png",false);
		}
	}
	
	@Override
	public void load(AppRenderer r, SaveSystem save, XmlRapidParser.Node n) throws Exception {
		this.key = n.getNamedAttribute("key");
		this.name = n.getNamedAttribute("name");
		this.quantity = Integer.parseInt(n.getNamedAttribute("quantity"));
		this.lastUsed = Long.parseLong(n.getNamedAttribute("lastused"));
		// -1 means never used and survives save and load unchanged. Other values are saved as an
		// age and turned back into a time before the current AppRenderer.TIME.
		if (this.lastUsed!=-1) {
			this.lastUsed = AppRenderer.TIME - this.lastUsed;
		}
		// Lower-casing with Locale.ENGLISH keeps the lookup key the same whatever the device
		// locale is.
		Item db = r.inventory.db.get(this.name.toLowerCase(Locale.ENGLISH));
		if (db==null) {
			// On a miss, only key, name, quantity and lastUsed are set; tb stays null and the
			// growth data in the node is ignored.
			Log.e("Item.load","Cannot find "+this.name+" in database");
		} else {
			this.tb = db.tb;
			this.value = db.value;
			this.purchaseValue = db.purchaseValue;
			this.minXp = db.minXp;
			this.type = db.type;
			this.iconTexture = n.getNamedAttribute("icontexture");
			// save writes an empty string for a null icon, so it is mapped back to null here.
			if ("".equals(this.iconTexture)) {
				this.iconTexture = null;
			}
			this.growTimeSeconds = Long.parseLong(n.getNamedAttribute("growtimeseconds"));
			this.totalGrowTimeSeconds = Long.parseLong(n.getNamedAttribute("totalgrowtimeseconds"));
			this.spawnCount = Integer.parseInt(n.getNamedAttribute("spawncount"));
			this.waterNeeded = Float.parseFloat(n.getNamedAttribute("waterneeded"));
		}	
	}

	@Override
	public void save(AppRenderer r, SaveSystem save) throws Exception {
		// Only per-stack data is written; prices, XP and type are refilled from the database on
		// load. For example, TIME 10000 and lastUsed 7000 write 3000, and a later load at TIME 500
		// gives lastUsed -2500.
		save.writeData("<item name='"+this.name+"' key='"+this.key+"' quantity='"+this.quantity
					+"' lastused='"+((this.lastUsed!=-1)?AppRenderer.TIME-this.lastUsed:-1)
					+"'  icontexture='"+((this.iconTexture==null)?"":this.iconTexture)
					+"' growtimeseconds='"+this.growTimeSeconds
					+"' totalgrowtimeseconds='"+this.totalGrowTimeSeconds
					+"' spawncount='"+this.spawnCount+"' waterneeded='"+this.waterNeeded+"' />");
	}
}
