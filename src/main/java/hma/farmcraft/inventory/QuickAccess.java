/*
 * Draws the quick access bar of item buttons in the bottom-right corner and handles touches on it.
 * Each button registers a shared hit-only sprite renamed to that item's key, so onTouch3d finds
 * the touched item by key. Selecting an item stamps its lastUsed. For ground object and ground
 * decor items, selecting also flood-fills the owned land from the farmer's tile and highlights the
 * cubes where the item can be used. The next selection removes those highlights. add fills the
 * first empty slot, or else replaces the least recently used slot that is not the Inventory
 * button.
 */
package hma.farmcraft.inventory;

import android.opengl.GLES20;
import android.opengl.Matrix;
import android.view.Gravity;

import hma.chunkengine.Chunk;
import hma.chunkengine.ChunkCube;
import hma.chunkengine.ChunkObject;
import hma.farmcraft.AppRenderer;
import hma.farmcraft.ObjCoin;
import hma.farmcraft.ObjFarmer;
import hma.farmcraft.ObjFence;
import hma.farmcraft.R;
import hma.gameengine.Buffers;
import hma.gameengine.GL2Input;
import hma.gameengine.GL2Renderer;
import hma.gameengine.GL2Sprite;
import hma.gameengine.GL2Vector;

import java.nio.FloatBuffer;
import java.util.ArrayList;

public class QuickAccess implements GL2Input.GL2InputEventHandler {
	public Item items[] = new Item[Inventory.QUICK_ACCESS_ITEM_LIMIT];
	private Item selected = null;
	private FloatBuffer vb;
	private GL2Sprite hitobj;
	private float w, p;
	/**
	 * Cubes highlighted by the last search; each is removed and the list dropped on the next
	 * setSelected.
	 */
	private ArrayList<ChunkCube> litGround = null; 
	/**
	 * Tile coordinates in a 16x16 atlas: normal button, selected button and the quantity badge.
	 */
	private FloatBuffer tb_button = Buffers.getTbFan(1, 1, 16, 16);
	private FloatBuffer tb_button_sel = Buffers.getTbFan(2, 1, 16, 16);
	private FloatBuffer tb_quantity = Buffers.getTbFan(1, 13, 16, 16);
	
	public QuickAccess(AppRenderer r) {
		w = 18*r.GL_PER_DP2;
		p = 30*r.GL_PER_DP2;
		vb = GL2Sprite.getPlaneFanXY(-w, w, -w, w);
		// One hit-only sprite is shared by all buttons and renamed to each item's key just before
		// it is drawn.
		hitobj = GL2Sprite.CreateSprite("quickaccess",null,  vb, null, 1, 50);
		hitobj.hitOnly = true;
		hitobj.parentClass = this;
		for (int i=0; i<items.length; i++) {
			items[i] = null;
		}
	}
	public Item getSelected(){
		return selected;
	}
	public String getSelName() {
		return (selected==null)?null:selected.name;
	}
	public void setSelected(AppRenderer r, Item i) {
		if (litGround!=null) {
			for (ChunkCube objGround: litGround) {
				objGround.remove(r);
			}
			litGround.clear();
			litGround = null;
		}
		// Passing null selects the "walk" item, which is how a selection is turned off.
		if (i==null) i = r.inventory.get("walk");
		selected = i;
		i.lastUsed = AppRenderer.TIME;
		// The Pick Axe highlights tiles only from inventory level 3; other ground object and decor
		// items always do.
		if ((i.type == Item._TYPE_GROUND_OBJECT || i.type == Item._TYPE_GROUND_DECOR) && (r.inventory.level>=3 || !"Pick Axe".equals(i.name))) {
			//flood fill the owned land around the farmer and highlight tiles where the selected item can be used
			litGround = new ArrayList<ChunkCube>();
			GL2Vector p = r.farmer.getGlobalVector();
	 		// x and y are rounded to a tile; z is then replaced by the top height of that column.
	 		p.x = Math.round(p.x); p.y = Math.round(p.y); p.z = (int)p.z-1;
	 		p.z = r.save.chunks.getMaxZ((long)p.x, (long)p.y);
	 		int[] gridSize = new int[2];
	 		GL2Vector size = r.save.chunks.getMapSize();
	 		gridSize[0] = (int)size.x;
	 		gridSize[1] = (int)size.y;
	 		boolean[][] grid = new boolean[gridSize[0]][gridSize[1]];
	 		// Flat ground is not required for the Pick Axe, Dirt, Grass or any name containing
	 		// "Path".
	 		boolean mustBeFlat = "Pick Axe".equals(i.name)?false:true;
	 		if (mustBeFlat) mustBeFlat = "Dirt".equals(i.name)?false:true;
	 		if (mustBeFlat) mustBeFlat = "Grass".equals(i.name)?false:true;
	 		if (mustBeFlat) mustBeFlat = i.name.contains("Path")?false:true;
	 		// Soil is not required for Plant Pot, Oil Lamp or any ground decor item.
	 		boolean requireSoil = "Plant Pot".equals(i.name)?false:true;
	 		if (requireSoil) requireSoil = "Oil Lamp".equals(i.name)?false:true;
	 		if (requireSoil && i.type==Item._TYPE_GROUND_DECOR) requireSoil = false;
	 		search(r, grid, (int)p.x, (int)p.y, mustBeFlat, true, true, requireSoil);
		}
	}
	/**
	 * Recursive four-way flood fill over owned tiles, with grid marking each tile the first time
	 * it is visited. The fill spreads before the filters below run, so a tile that fails them is
	 * not highlighted but still passes the fill on to its neighbours.
	 */
	private void search(AppRenderer r, boolean[][] grid, int x, int y, boolean mustBeflat, boolean mustBeWalkeable, boolean mustBeEmpty, boolean mustBeFarmable) {
		if (!r.save.chunks.getOwner(x, y)) return;
		if (grid[x][y]) return;
		grid[x][y] = true;
		search(r, grid, x-1, y, mustBeflat, mustBeWalkeable, mustBeEmpty, mustBeFarmable);
		search(r, grid, x+1, y, mustBeflat, mustBeWalkeable, mustBeEmpty, mustBeFarmable);
		search(r, grid, x, y-1, mustBeflat, mustBeWalkeable, mustBeEmpty, mustBeFarmable);
		search(r, grid, x, y+1, mustBeflat, mustBeWalkeable, mustBeEmpty, mustBeFarmable);
		int z = (int) r.save.chunks.getMaxZ(x, y);
		
		// Tests the top block of the column, at z, while walkability is tested for the space above
		// it.
		if (mustBeflat && Chunk._G_FLAT!=r.save.chunks.globalGet(x, y, z)) return;
		if (mustBeWalkeable && !r.save.chunks.isWalkeable(r, x, y, z+1)) return;
		if (mustBeFarmable) {
			// The absolute tile code divided by 5 must be 2 or 3; for example, codes 10 to 19 or
			// -10 to -19 pass.
			byte tileCode = r.save.chunks.globalGetC(x, y, z);
			if (tileCode<0) tileCode*=-1;
			tileCode/=5;
			if (tileCode != 2 && tileCode != 3) return;
		}
		// Integer division picks the chunk, and the remainders below give the position inside it.
		int cx = x/Chunk.CHUNK_SIZE, cy=y/Chunk.CHUNK_SIZE, cz=z/Chunk.CHUNK_SIZE;
		Chunk chunk = r.save.chunks.getChunk(cx,cy,cz);
		if (mustBeEmpty && chunk!=null && chunk.objects!=null) {
			for (ChunkObject o: chunk.objects) {
				GL2Vector p = o.getGlobalVector();
				if (p==null) continue;
				// Fences, the farmer and coins never block a tile.
				if (o instanceof ObjFence || o instanceof ObjFarmer || o instanceof ObjCoin) continue;
				// An object on the surface block or the one above it blocks the tile.
				if (Math.round(p.x) == x && Math.round(p.y)==y && ((int)p.z==z+1 || (int)p.z==z)) {
					return;
				}
				
			}
		}
		int x1 = x%Chunk.CHUNK_SIZE, y1 = y%Chunk.CHUNK_SIZE, z1=z%Chunk.CHUNK_SIZE;
		ChunkCube objHit = chunk.getCube(r, x1, y1, z1);
		if (objHit!=null) {
			// The highlighted cube is tinted and scaled by 1.05, written back into the world, and
			// recorded for later removal.
			objHit.colour = r.highLight;
			objHit.scale = new GL2Vector(1.05f, 1.05f, 1.05f);
			r.save.chunks.globalSetObject(x, y, z, objHit);
			litGround.add(objHit);
		}
	}
	/**
	 * Buttons start at the bottom-right corner, inset by p, and each one moves the matrix left by
	 * 2w. Empty slots are skipped without moving, so the shown buttons pack together.
	 */
	public void draw(AppRenderer r) {
		if (selected == null) selected = r.inventory.get("walk");
		r.matrixPush();
		Matrix.translateM(r.activeMatrix,0, r.GL_HALF_WIDTH-p, -r.GL_HALF_HEIGHT+p, 0.0f);
		float pw = w*0.8f, ph = w*0.6f;
		
		GLES20.glVertexAttribPointer(r.aPositionHandle, 3, GLES20.GL_FLOAT, false, 12, this.vb);
		for (Item i: items) 
        {
			if (i==null) continue;
			//draw button outline and icon
			r.publishMatrix();
			boolean hl = false;
			// Tutorial steps 9, 10, 11, 14 and 16 tint all buttons or one named button with the
			// highlight colour.
			if (r.tutor!=null) {
				if (r.tutor.tutorial == 9) {
					hl = true;
				}
				if (r.tutor.tutorial == 10 && "Inventory".equals(i.name)) {
					hl = true;
				}
				if (r.tutor.tutorial == 11 && "Pick Axe".equals(i.name)) {
					hl = true;
				}
				if (r.tutor.tutorial == 14 && "Rake".equals(i.name)) {
					hl = true;
				}
				if (r.tutor.tutorial == 16 && "Hay Seed".equals(i.name)) {
					hl = true;
				}
				if (hl) {
					r.setColour(r.highLight.x, r.highLight.y, r.highLight.z, 1.0f);
				}
			}
			// Item does not override equals, so this is an identity check against the selected
			// item.
			GLES20.glVertexAttribPointer (r.aTexHandle, 2, GLES20.GL_FLOAT, false, 8, ((i.equals(selected))?this.tb_button_sel:this.tb_button));
	        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, 4);
	        GLES20.glVertexAttribPointer (r.aTexHandle, 2, GLES20.GL_FLOAT, false, 8, i.tb);
	        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, 4);
	        
	        //draw quantity (if needed)
	        if (i.quantity >1) {
	        	GLES20.glVertexAttribPointer (r.aTexHandle, 2, GLES20.GL_FLOAT, false, 8, this.tb_quantity);
	    		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, 4);
				r.matrixPush();
				Matrix.translateM(r.activeMatrix, 0, pw, ph, 0);
				Matrix.scaleM(r.activeMatrix, 0, .6f, .6f, 1);
				r.publishMatrix();
				r.font.drawLabel(r, ""+i.quantity, Gravity.RIGHT);
				r.matrixPop();
				r.tex.setTexture(r, "inventory.png",false);
				// Rebinds the button quad after the label, since the label drawing used its own
				// geometry.
				GLES20.glVertexAttribPointer(r.aPositionHandle, 3, GLES20.GL_FLOAT, false, 12, this.vb);
	        }
	        
	        
	        // The hit area is registered only while a touch motion is active.
	        if (r.input.activeMotion!=null)  {
		        //register the button's hit area for touch input
	        	hitobj.name = i.key;
	        	hitobj.draw(r);
	        }
	        Matrix.translateM(r.activeMatrix, 0, -w-w, 0, 0); 
			// Resets the aDayLight uniform to opaque white before the next button.
			GLES20.glUniform4f(r.aDayLight, 1f, 1f, 1f, 1.0f);
        }
		r.matrixPop();
	}
	/**
	 * Adding an item that is already in the bar does nothing. Otherwise the first empty slot wins;
	 * if there is none, the slot with the smallest lastUsed that is not "Inventory" is used. For
	 * example, with lastUsed values [Inventory, 500, 200, 900], slot 2 is replaced.
	 */
	public void add(Item i) {
		for (Item i2: items) {
			if (i.equals(i2)) return;
		}
		int selindex = -1;
		long oldAble = -1;
		for (int j=0; j<items.length; j++) {
			if ((items[j]==null || oldAble==-1 || oldAble>items[j].lastUsed)
					&& (items[j]==null || !items[j].name.equals("Inventory")) ) { //inventory button can't be over written
				selindex = j;
				if (items[j]==null) {
					selindex=j;
					break;
				}
				oldAble = items[j].lastUsed;
			}
		}
		items[selindex] = i;
	}
	/**
	 * Clears only the first matching slot and leaves the gap; draw skips empty slots.
	 */
	public void remove (Item i) {
		for (int j=0; j<items.length; j++) {
			if (i.equals(items[j])) {
				items[j] = null;
				break;
			}
		}
	}

	@Override
	public boolean onTouch3d(GL2Renderer rend, GL2Input.GestureEvent e) {
		AppRenderer r = (AppRenderer)rend;
		Inventory inv = r.inventory;
		for (Item i: items)
		{ if (i == null) continue;
			if (i.key.equals(e.hitObjectName)) {
				if (i.equals(selected)) {
					setSelected(r, null);
					if (i.name.equals("Inventory")) r.form = null;
				} else {
					setSelected(r,i);
					if (i.name.equals("Inventory")) {
						r.form = new FormInventory(r);
					}
				}
				r.sound.playSound(R.raw.hit, 80f);
				return true;
			}
		}
		return false;
	}
	
}
