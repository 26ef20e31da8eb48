package hma.gameengine;

import static org.junit.Assert.*;

import hma.device.Device;
import hma.gameengine.forms.GL2ObjectBox;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.SequenceInputStream;
import java.nio.FloatBuffer;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Rules of the engine parts the jobs rest on: OBJ/MTL loading, save XML, touch priority, texture cells. */
@RunWith(RobolectricTestRunner.class)
public class EngineRulesTest {

	private static void write(GL2Renderer r, String name, String text) throws Exception {
		File f = new File(r.context.getFilesDir(), name);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes());
	}

	private static GL2Object load(GL2Renderer r, String name, String parent, String text) throws Exception {
		write(r, name, text);
		return GL2Object.Load(r, name, parent, -1);
	}

	@Test
	public void objModelsFollowTheAssetRules() throws Exception {
		GL2Renderer r = Device.launch().renderer;
		write(r, "t/pal.mtl", "newmtl Pal\nKd 1 1 1\nmap_Kd pal.png\n");
		String quad = "v 0 0 0\nv 1 0 0\nv 1 1 0\nv 0 1 0\nvt 0 0\nvt 1 0\nvt 1 1\nvt 0 1\nf 1/1 2/2 3/3 4/4\n";
		// One object: the object itself, named up to its first '_', a quad is two triangles, map_Kd is beside the model.
		GL2Object one = load(r, "t/one.obj", null, "mtllib pal.mtl\no Quad_Mesh.001\nusemtl Pal\n" + quad);
		assertEquals("quad", one.objname);
		assertNull(one.children);
		assertEquals(6, one.data[0]._ibCapacity);
		assertEquals(4, one.data[0]._vbCapacity);
		assertEquals("t/pal.png", one.data[0].material.map_Kd);
		assertEquals(1f, new GL2ObjectBox(r, one).measure(r).bottom, 0f);
		// An MTL stream is read to its end, and a map_Kd path keeps only its file name.
		GL2Materials mtl = new GL2Materials();
		mtl.loadMtlStream("t/", new SequenceInputStream(new ByteArrayInputStream("newmtl A\n".getBytes()),
				new ByteArrayInputStream("map_Kd C:\\art\\tex\\pal.png\n".getBytes())), false);
		assertEquals("t/pal.png", mtl.materials.get("A").map_Kd);
		// Several objects: the root named by the caller, the others its children; indices count across the file.
		GL2Object body = load(r, "t/two.obj", "body", "o Body\n" + quad + "o Arm_R\nv 0 0 2\nv 1 0 2\nv 1 1 3\nf 5 6 7\n");
		assertEquals("body", body.objname);
		assertEquals(1, body.children.length);
		GL2Object arm = body.getObject("arm");
		assertSame(body, arm.parent);
		assertEquals(3f, arm.data[0].max.z, 0f);
		assertEquals(1f, body.data[0].max.y, 0f);
		GL2Object copy = body.clone(null);
		assertSame(copy, copy.getObject("arm").parent);
		// v//vn loads, without texture coordinates; a file with no object loads empty; an object
		// without faces has no mesh, and the objects after it are lost.
		assertEquals(3, load(r, "t/vn.obj", null, "o a\nv 0 0 0\nv 1 0 0\nv 1 1 0\nvn 0 0 1\nf 1//1 2//1 3//1\n").data[0]._ibCapacity);
		assertNull(load(r, "t/none.obj", null, "v 0 0 0\n").data);
		GL2Object empty = load(r, "t/empty.obj", null, "o a\nv 0 0 0\no b\nv 0 0 0\nv 1 0 0\nv 1 1 0\nf 2 3 4\n");
		assertNull(empty.getObject("a").data[0]._vb);
		assertNull(empty.getObject("b"));
		// Frame files past the ninth keep four digits, found by probing or named by an .ani file.
		for (int i = 1; i <= 10; i++)
			for (String dir : new String[] { "p", "q" })
				write(r, String.format("t/%s/m_%04d.obj", dir, i), "o a\nv 0 0 0\nv 1 0 0\nv 1 1 0\nf 1 2 3\n");
		write(r, "t/q/m_0001.ani", "frames,10\r\n");
		assertEquals(10, GL2Object.Load(r, "t/p/m_0001.obj").framecount);
		assertNotNull(GL2Object.Load(r, "t/q/m_0001.obj").data[9]);
	}

	@Test
	public void saveXmlParsesAsSaveSystemReadsIt() {
		XmlRapidParser.Node root = new XmlRapidParser(("<savegame application='farmcraft' timestamp=\"12\">"
				+ "<tutorial>3</tutorial><inventory><quickaccess key='red grape' /><slot/></inventory></savegame>").getBytes()).root;
		assertEquals("savegame", root.name);
		assertEquals("farmcraft", root.getNamedAttribute("application"));
		assertEquals("12", root.getNamedAttribute("timestamp"));
		assertNull(root.getNamedAttribute("version"));
		assertEquals(2, root.children.size());
		assertEquals("3", root.children.get(0).value);
		assertNull(root.children.get(0).getNamedAttribute("key"));
		XmlRapidParser.Node qa = root.children.get(1).children.get(0);
		assertEquals("quickaccess", qa.name);
		assertEquals("red grape", qa.getNamedAttribute("key"));
		assertNull(qa.children);
		assertEquals("slot", root.children.get(1).children.get(1).name);
		// A wrong end tag stops the parse; what came before it stays.
		root = new XmlRapidParser("<a><b></c><d x='1' /></a>".getBytes()).root;
		assertEquals("b", root.children.get(0).name);
		assertEquals(1, root.children.size());
	}

	private static GL2Input.GestureEvent event(GL2Input in, int priority, float distance) {
		GL2Input.HitResult hit = new GL2Input.HitResult();
		hit.distance = distance;
		GL2Input.GestureEvent e = new GL2Input.GestureEvent(hit, "e", null, 1, priority, null);
		in.registeredEvents.add(e);
		return e;
	}

	@Test
	public void touchesGoByPriorityThenDistance() {
		GL2Input in = new GL2Input();
		GL2Input.GestureEvent low = event(in, -1, 0), one = event(in, 1, 5), far = event(in, 2, 9), near = event(in, 2, 3);
		assertSame(near, in.getNextRegisteredEvent());
		assertSame(far, in.getNextRegisteredEvent());
		assertSame(one, in.getNextRegisteredEvent());
		assertSame(low, in.getNextRegisteredEvent());
		assertNull(in.getNextRegisteredEvent());
		event(in, -2, 4);
		GL2Input.GestureEvent negative = event(in, -2, 1);
		assertSame(negative, in.getNextRegisteredEvent());
		// One frame handles one motion; moves queued behind each other collapse into the last.
		in.onMultiTouch(0, 1, 1);
		in.onMultiTouch(2, 2, 2);
		in.onMultiTouch(2, 3, 3);
		event(in, 1, 1);
		in.draw();
		assertEquals(0, in.activeMotion.action);
		assertTrue(in.registeredEvents.isEmpty());
		in.draw();
		assertEquals(3f, in.activeMotion.x1, 0f);
		in.draw();
		assertNull(in.activeMotion);
	}

	@Test
	public void trianglesAndDirections() {
		// A big triangle is hit inside and missed outside; opposite vectors differ in direction.
		GL2Vector a = new GL2Vector(0, 0, 0), b = new GL2Vector(40, 0, 0), c = new GL2Vector(0, 30, 0);
		assertTrue(GL2HitTesting.hitTriangle(new GL2Vector(10, 14, 0), a, b, c));
		assertFalse(GL2HitTesting.hitTriangle(new GL2Vector(30, 10, 0), a, b, c));
		assertFalse(GL2Vector.sameDirection(new GL2Vector(1, 2, 3), new GL2Vector(-1, -2, -3)));
	}

	@Test
	public void textureCellsAreColumnRowFromTopLeft() {
		FloatBuffer b = Buffers.getTbFan(3, 2, 16, 16);
		for (int i = 0; i < 8; i += 2) {
			assertTrue(b.get(i) > 2 / 16f && b.get(i) < 3 / 16f);
			assertTrue(b.get(i + 1) > 1 / 16f && b.get(i + 1) < 2 / 16f);
		}
	}
}
