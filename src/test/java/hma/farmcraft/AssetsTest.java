/*
 * Loads every model and animation file the game uses and checks each has the root, parts and
 * animation keys the code looks up. The helpers append one line per problem to a shared buffer
 * instead of failing at once, so a single run lists every missing asset, and the test ends by
 * asserting the buffer is empty.
 */
package hma.farmcraft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import hma.chunkengine.AniSequencer;
import hma.chunkengine.ChunkObject;
import hma.device.Device;
import hma.gameengine.GL2Object;

import java.util.Hashtable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Every model and animation a job loads is there, with the parts and keys the code looks up. */
@RunWith(RobolectricTestRunner.class)
public class AssetsTest {
	/**
	 * Set at the start of the test; both helpers need it.
	 */
	private AppRenderer r;
	private final StringBuilder bad = new StringBuilder();

	private void model(String file, String root, String... parts) {
		GL2Object o = r.getObject(r, file, root);
		// A missing or unloaded model adds one line and skips its root and part checks.
		if (o == null || !o.loaded) {
			bad.append(file).append(" not loaded\n");
			return;
		}
		// A null root skips this check, for files whose root name varies.
		if (root != null && !root.equals(o.objname))
			bad.append(file).append(" root ").append(o.objname).append('\n');
		for (String p : parts)
			if (o.getObject(p) == null)
				bad.append(file).append(" lacks ").append(p).append('\n');
	}

	/** Each [start, keys...] chain, followed through next, passes every key after start. */
	private void animation(ChunkObject o, String file, String idle, String[]... chains) {
		// Idle keys need only exist; each chain is followed from its first key through next, and
		// all its keys must be passed on the way.
		Hashtable<String, AniSequencer.AniSequence> anis = o.anis;
		for (String k : idle.split(" "))
			if (!anis.containsKey(k))
				bad.append(file).append(" lacks ").append(k).append('\n');
		for (String[] chain : chains) {
			StringBuilder seen = new StringBuilder(" ");
			AniSequencer.AniSequence a = anis.get(chain[0]);
			// The cap of 20 stops the walk on chains that loop back, as next links can.
			for (int i = 0; a != null && i < 20; i++, a = a.next)
				seen.append(a.key).append(' ');
			for (String k : chain)
				if (seen.indexOf(" " + k + " ") < 0)
					bad.append(file).append(' ').append(chain[0]).append(" misses ").append(k).append('\n');
		}
	}

	@Test
	public void everyModelAndAnimationIsThere() {
		r = Device.launch().renderer;
		model("stanley.obj", "body", "rake", "sheers", "watercan", "watercanspray", "shovel", "pickaxe", "axe", "throwseed", "bag");
		model("chicken.obj", "body");
		model("crow.obj", "body");
		model("salesign.obj", "body", "sign");
		model("pinicon.obj", "pin", "grab", "sheer", "water", "pickaxe", "feed");
		// only the root is hit-tested, so the pin reaches around its icons
		GL2Object pin = r.getObject(r, "pinicon.obj", "pin"), icon = pin.getObject("water");
		assertTrue(pin.data[0].max.z >= icon.data[0].max.z - 0.002f && pin.data[0].max.x >= icon.data[0].max.x - 0.002f);
		model("rakedground.obj", "ground", "debree", "vines");
		assertTrue(r.getObject(r, "rakedground.obj", "ground").data[0].max.z > 0);
		for (String p : ("hay corn carrot wheat pea sunflower melon lettuce onion cauliflower rhubarb cucumber pumpkin potatoe broccoli "
				+ "cabbage brussel_sprout runner_bean red_grape tomato blueberry eggplant raspberry green_grape green_bell_pepper "
				+ "yellow_bell_pepper red_bell_pepper").split(" "))
			model(p.replace('_', ' ') + ".obj", "ground", "plant");
		for (String t : "apple lemon orange banana kiwi plum".split(" "))
			model(t + "tree.obj", "tree", "fruit");
		model("manuretag.obj", null, "double", "triple", "fivespeed");
		model("bushes.obj", null, "bush1", "bush2", "bush3", "bush4", "bush5");
		model("gifts.obj", null, "box1", "box2", "box3", "box4");
		model("fence.obj", null, "fence1", "fence2", "fence3", "fence4");
		for (String s : ("skybox sun moon world loadgame trophy exit clock startlocation plantpot oillamp molehead molehill coin xp "
				+ "arrow grass greenmist voxel cube tree barrel barrels picnic_table balloons1 balloons2 balloons3 balloons4 "
				+ "tractor_wheel small_silo").split(" "))
			model(s.replace('_', ' ') + ".obj", null);

		// Building the object loads its .ani file into anis.
		animation(new ObjFarmer(r), "stanley.ani", "stand2 walk10 walk climb rake seed water sheer pickaxe emptybag pickup axe throw spadehit",
				new String[] { "water", "water20", "water30" }, new String[] { "seed", "seed10", "seed20" }, new String[] { "rake", "rake30" },
				new String[] { "sheer", "sheer20" }, new String[] { "pickaxe", "pickaxe30", "pickaxe40" },
				new String[] { "emptybag", "emptybag20", "emptybag40" }, new String[] { "pickup", "pickup30" },
				new String[] { "axe", "axe30", "axe40" }, new String[] { "throw", "throw10", "throw20" },
				new String[] { "spadehit", "spadehit20", "spadehit30" });
		animation(new ObjChicken(r), "chicken.ani", "stand walk eat sick layegg", new String[] { "layegg", "layegg20" });
		animation(new ObjBird(r), "crow.ani", "fly eat stand", new String[] { "eat", "eat20" });
		// An empty buffer means every check passed; otherwise the message lists each problem.
		assertEquals("", bad.toString());
	}
}
