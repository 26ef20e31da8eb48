package hma.farmcraft;

import android.opengl.GLES20;
import android.opengl.Matrix;

import hma.chunkengine.ChunkManager;
import hma.chunkengine.ChunkObject;
import hma.gameengine.GL2Renderer;
import hma.gameengine.GL2Vector;
import hma.gameengine.XmlRapidParser;

import java.util.ArrayList;

/**
 * Day and night cycle, lamps and the shadow map. By day sunAngle climbs from 0 (east) to 180
 * (west) in DAY seconds; by night it falls from 180 to 0 in NIGHT seconds while the moon crosses
 * east to west. Lights are world positions in GL units, as the shaders take them.
 */
public class ShadowEngine {

	public interface ProcessSleep {
		void processSleepTime(AppRenderer r, boolean day, long seconds);
	}

	private static final float DAY = 600, NIGHT = 300; // seconds for 180 degrees
	private static final int SIZE = 1024; // shadow map size in pixels
	private static final float SUN_DISTANCE = 5; // sun and moon stay inside the far plane of 7

	public float sunAngle = 20;
	public boolean day = true;
	public boolean firstNight = true;
	public int spotLightCount = -1; // lights uploaded, -1 when they must be uploaded again
	public GL2Vector sunVector = new GL2Vector();
	public ArrayList<ProcessSleep> sleepObject = new ArrayList<ProcessSleep>();

	private ArrayList<float[]> lights = new ArrayList<float[]>();
	private SaveSystem lightsSave = null; // a new map brings a new SaveSystem and drops the lights
	private int frameBuffer, texture;
	private float[] shadowProj = new float[16], lightView = new float[16], lightOrtho = new float[16];

	public ShadowEngine(AppRenderer r) {
		int[] id = new int[1];
		GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
		GLES20.glGenTextures(1, id, 0);
		texture = id[0];
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
		GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, SIZE, SIZE, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glGenRenderbuffers(1, id, 0);
		GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, id[0]);
		GLES20.glRenderbufferStorage(GLES20.GL_RENDERBUFFER, GLES20.GL_DEPTH_COMPONENT16, SIZE, SIZE);
		GLES20.glGenFramebuffers(1, id, 0);
		frameBuffer = id[0];
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffer);
		GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, texture, 0);
		GLES20.glFramebufferRenderbuffer(GLES20.GL_FRAMEBUFFER, GLES20.GL_DEPTH_ATTACHMENT, GLES20.GL_RENDERBUFFER, id[0]);
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
		// The shadow pass writes the light-space depth into red, as main_f_program_withshadows reads it.
		r.createProgram("shadowprogram",
			"uniform mat4 uMVPMatrix; uniform mat4 uPRJMatrix; attribute vec4 vPosition;\n"
			+ "void main() { gl_Position = uPRJMatrix * uMVPMatrix * vPosition; }\n",
			"precision mediump float;\nvoid main() { gl_FragColor = vec4(gl_FragCoord.z, 0.0, 0.0, 1.0); }\n");
		r.useProgram("mainprogram");
	}

	/**
	 * Runs the cycle for the given seconds, a stretch at a time up to each turn. With sleep set,
	 * every sleepObject gets each stretch in whole seconds (rounded on the running total, so the
	 * parts add up); the first night is only reported when live, as missions load after this.
	 */
	private void run(AppRenderer r, double seconds, boolean sleep) {
		double done = 0;
		while (seconds > 0) {
			double left = day ? (180 - sunAngle) * DAY / 180 : sunAngle * NIGHT / 180;
			double step = Math.min(seconds, left);
			if (sleep) {
				for (ProcessSleep p : sleepObject) p.processSleepTime(r, day, Math.round(done + step) - Math.round(done));
			}
			done += step;
			seconds -= step;
			if (step < left) {
				sunAngle += (float) (day ? step * 180 / DAY : -step * 180 / NIGHT);
			} else {
				day = !day;
				sunAngle = day ? 0 : 180;
				spotLightCount = -1; // lamps shine at night only
				if (!day && firstNight && !sleep) {
					firstNight = false;
					r.save.missions.onAction(r, "game", "firstnight");
				}
			}
		}
	}

	public void updateShadowTexture(AppRenderer r) {
		if (lightsSave != r.save) {
			lightsSave = r.save;
			lights.clear();
			spotLightCount = -1;
		}
		run(r, GL2Renderer.elapsedtime / 1000.0, false);

		// Direction towards the sun by day, towards the moon (crossing east to west) by night.
		double a = Math.toRadians(day ? sunAngle : 180 - sunAngle);
		GL2Vector dir = new GL2Vector((float) Math.cos(a), 0.3f, (float) Math.sin(a));
		dir.normalize();
		float k = day ? Math.min(1f, 2f * (float) Math.sin(a)) : 0f; // full day light from 30 degrees up
		r.dayLight.set(0.3f + 0.7f * k, 0.3f + 0.7f * k, 0.45f + 0.55f * k);

		// The camera sits at -(x, y, z) in world space; the sun is drawn at -sunVector beside it.
		float cx = -r.save.camera.x, cy = -r.save.camera.y, cz = -r.save.camera.z;
		sunVector.set(-(cx + dir.x * SUN_DISTANCE), -(cy + dir.y * SUN_DISTANCE), -(cz + dir.z * SUN_DISTANCE));

		// Light space: orthographic box around the camera, looking along the light.
		Matrix.setLookAtM(lightView, 0, cx + dir.x * 10, cy + dir.y * 10, cz + dir.z * 10, cx, cy, cz, 0, 0, 1);
		Matrix.orthoM(lightOrtho, 0, -4, 4, -4, 4, 0.1f, 20);
		Matrix.multiplyMM(shadowProj, 0, lightOrtho, 0, lightView, 0);

		// Shadow pass.
		GLES20.glDisableVertexAttribArray(r.aColorHandle);
		GLES20.glDisableVertexAttribArray(r.aTexHandle);
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffer);
		GLES20.glViewport(0, 0, SIZE, SIZE);
		GLES20.glClearColor(1f, 1f, 1f, 1f);
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
		GLES20.glEnable(GLES20.GL_DEPTH_TEST);
		GLES20.glDisable(GLES20.GL_CULL_FACE);
		r.useProgram("shadowprogram");
		GLES20.glUniformMatrix4fv(r.aPRJMatrixHandle, 1, false, shadowProj, 0);
		r.matrixIdentity();
		r.save.chunks.drawShadow(r, this);
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);

		// Back to the world pass.
		GLES20.glClearColor(0f, 0f, 0f, 1f);
		r.useProgram("mainprogram");
		GLES20.glViewport(r.viewPort[0], r.viewPort[1], r.viewPort[2], r.viewPort[3]);
		r.matrixIdentity();
		GLES20.glEnable(GLES20.GL_CULL_FACE);
		GLES20.glCullFace(GLES20.GL_FRONT);
		r.save.camera.setupMatrix(r);

		GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glUniform1i(r.aShadowTexture, 1);
		GLES20.glUniformMatrix4fv(r.aShadowProjMatrixUniform, 1, false, shadowProj, 0);
		GLES20.glUniform3f(r.aLightPosUniform, dir.x, dir.y, dir.z);
		GLES20.glUniform1f(r.aMapStepXUniform, 1f / SIZE);
		GLES20.glUniform1f(r.aMapStepYUniform, 1f / SIZE);
		if (spotLightCount == -1) {
			float[] l = new float[8 * 3];
			int count = day ? 0 : Math.min(8, lights.size());
			for (int i = 0; i < count; i++) System.arraycopy(lights.get(i), 0, l, i * 3, 3);
			GLES20.glUniform3fv(r.aLights, 8, l, 0);
			GLES20.glUniform1i(r.aLightCount, count);
			spotLightCount = count;
		}
	}

	private int findLight(float x, float y, float z) {
		for (int i = 0; i < lights.size(); i++) {
			float[] l = lights.get(i);
			if (l[0] == x && l[1] == y && l[2] == z) return i;
		}
		return -1;
	}

	/**
	 * A light already kept (restored by load before its lamp draws) is not added twice.
	 */
	public void addLight(AppRenderer r, float x, float y, float z) {
		if (findLight(x, y, z) == -1) lights.add(new float[] { x, y, z });
		spotLightCount = -1;
		reCheckLights(r);
	}

	public void removeLight(AppRenderer r, float x, float y, float z) {
		int i = findLight(x, y, z);
		if (i != -1) lights.remove(i);
		spotLightCount = -1;
		reCheckLights(r);
	}

	/**
	 * A plant, tree or pot is in light when a lamp is within 0.6 GL units (the shader's lamp
	 * reach) of its base, which lies at cell * (0.2, 0.2, 0.1) - (1.6, 1.6, 0.8) like ObjLamp's.
	 */
	public void reCheckLights(AppRenderer r) {
		ArrayList<ChunkObject> list = r.save.chunks.universalGetObjects(new ChunkManager.ObjectFilter() {
			@Override
			public boolean filter(ChunkObject o) {
				return (o instanceof ObjPlant) || (o instanceof ObjTree) || (o instanceof ObjPlantPot);
			}
		});
		for (ChunkObject o : list) {
			GL2Vector v = o.getGlobalVector();
			boolean lit = false;
			for (int i = 0; v != null && !lit && i < lights.size(); i++) {
				float[] l = lights.get(i);
				lit = GL2Vector.lengthSquared(v.x * 0.2f - 1.6f, v.y * 0.2f - 1.6f, v.z * 0.1f - 0.8f, l[0], l[1], l[2]) < 0.6f * 0.6f;
			}
			if (o instanceof ObjPlant) ((ObjPlant) o).inLight = lit;
			else if (o instanceof ObjTree) ((ObjTree) o).inLight = lit;
			else ((ObjPlantPot) o).inLight = lit;
		}
	}

	public void save(AppRenderer r, SaveSystem s) throws Exception {
		s.writeData("<shadowengine sunangle='" + sunAngle + "' day='" + day + "' firstnight='" + firstNight + "'>");
		for (float[] l : lights) {
			s.writeData("<light x='" + l[0] + "' y='" + l[1] + "' z='" + l[2] + "' />");
		}
		s.writeData("</shadowengine>");
	}

	/**
	 * The chunks (and so every sleepObject) are loaded before this. The lights are checked first,
	 * so the time since the save grows lamp-lit plants as lamp-lit.
	 */
	public void load(AppRenderer r, SaveSystem s, XmlRapidParser.Node n) throws Exception {
		sunAngle = Float.parseFloat(n.getNamedAttribute("sunangle"));
		day = Boolean.parseBoolean(n.getNamedAttribute("day"));
		firstNight = Boolean.parseBoolean(n.getNamedAttribute("firstnight"));
		lights.clear();
		if (n.children != null) {
			for (XmlRapidParser.Node c : n.children) {
				if ("light".equals(c.name)) lights.add(new float[] { Float.parseFloat(c.getNamedAttribute("x")),
					Float.parseFloat(c.getNamedAttribute("y")), Float.parseFloat(c.getNamedAttribute("z")) });
			}
		}
		lightsSave = s;
		spotLightCount = -1;
		reCheckLights(r);
		run(r, s.timePassed, true);
		sleepObject.clear();
	}
}
