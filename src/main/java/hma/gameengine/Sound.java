/*
 * Plays the game's audio: short effects through a five-stream SoundPool, and a looping ambient
 * track through a MediaPlayer owned by a polling thread. The constructor starts two threads, one
 * loading every effect clip into the pool and one running the music loop. Clips become playable
 * only once the pool's load-complete callback marks them loaded, so earlier play calls just return
 * false. backgroundSoundHandle reads the camera position last stored by setCamPos, picks the
 * ambient type from the terrain and fires random ambient effects, while the music thread notices a
 * type change and cross-fades to the new track. dispose stops the music thread and releases the
 * pool.
 */
package hma.gameengine;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Build;
import android.util.Log;

import hma.chunkengine.Chunk;
import hma.chunkengine.ChunkObject;
import hma.farmcraft.AppRenderer;
import hma.farmcraft.ObjTree;
import hma.farmcraft.R;

import java.util.Enumeration;
import java.util.Hashtable;

public class Sound implements SoundPool.OnLoadCompleteListener {
	public static final int _BACKGROUND_NOTHING = 0;
	public static final int _BACKGROUND_SEA = 1;
	public static final int _BACKGROUND_FOREST = 2;
	public static final int _BACKGROUND_MOUNTAINS = 3;
	public static final int _BACKGROUND_RAINSTORM = 6;

	/**
	 * Volumes in percent, on the 0 to 100 scale that the playSound methods divide by 100.
	 */
	public static final int VOLUME_BUTTON = 70;
	public static final int VOLUME_BACKGROUND = 50;
	public static final int VOLUME_EFFECT = 70;

	/**
	 * Clips keyed by raw resource id; the pool's own sound id lives inside each Clip, so a lookup
	 * by pool id needs a linear scan.
	 */
	private Hashtable<Integer, Clip> clips = new Hashtable<Integer, Clip>();

	private int backgroundSoundType = _BACKGROUND_NOTHING;
	/**
	 * Set when the ambient type changes, so the next backgroundSoundHandle call skips its random
	 * effect.
	 */
	private boolean backgroundSoundChanged = false;

	public MusicService music;
	/**
	 * Latest camera position from setCamPos; lastCamPos is where the ambient type was last chosen,
	 * so the terrain check reruns only after the camera moves.
	 */
	private GL2Vector camPos = new GL2Vector();
	private GL2Vector lastCamPos = new GL2Vector();
	/**
	 * Time at which the next random ambient effect may play, on the AppRenderer.TIME scale; -1
	 * until the first scheduling.
	 */
	private long bgNextSound = -1;

	public SoundPool soundPool;

	public Sound(AppRenderer rd) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			AudioAttributes audioAttributes = new AudioAttributes.Builder()
					.setUsage(AudioAttributes.USAGE_GAME)
					.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
					.build();
			SoundPool.Builder builder= new SoundPool.Builder();
			// At most five effects sound at the same time.
			builder.setMaxStreams(5);
			builder.setAudioAttributes(audioAttributes);
			soundPool = builder.build();
		}
		else {
			soundPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
		}
		// Registered before any load starts so no completion callback is missed; BackLoader begins
		// loading right away.
		soundPool.setOnLoadCompleteListener(this);
		//load sound fx
		music = new MusicService(rd.app);
		new BackLoader(rd);
	}

	//----------------------------------------------------------------

	public class BackLoader extends Thread {
		AppRenderer rd;

		/**
		 * Starts itself, so creating the object is enough to begin loading in the background.
		 */
		public BackLoader(AppRenderer rd) {
			this.rd = rd;
			start();
		}

		@Override
		public void run() {
			// Each load returns a pool id at once, and decoding finishes asynchronously with a
			// report to onLoadComplete; clips are keyed by these R.raw ids, which play calls must
			// pass.
			loadSound(rd, R.raw.chopwood);
			loadSound(rd, R.raw.emptybag);
			loadSound(rd, R.raw.hit);
			loadSound(rd, R.raw.mining);
			loadSound(rd, R.raw.treefalling);
			loadSound(rd, R.raw.raking);
			loadSound(rd, R.raw.watering);
			loadSound(rd, R.raw.sheering);
			loadSound(rd, R.raw.malealright);
			loadSound(rd, R.raw.maleyes);
			loadSound(rd, R.raw.maleok);
			loadSound(rd, R.raw.malerightaway);
			loadSound(rd, R.raw.maleyessir);
			loadSound(rd, R.raw.cash);
			loadSound(rd, R.raw.chime);
			loadSound(rd, R.raw.crow);
			loadSound(rd, R.raw.spadehitmole);
			//background ambient
			loadSound(rd, R.raw.bgbird1);
			loadSound(rd, R.raw.bgbird2);
			loadSound(rd, R.raw.bgbird3);
			loadSound(rd, R.raw.bgbird4);
			loadSound(rd, R.raw.bgbird5);
			loadSound(rd, R.raw.bgsheep1);
			loadSound(rd, R.raw.bgsheep2);
			loadSound(rd, R.raw.bgwave1);
			loadSound(rd, R.raw.bgwave2);
			loadSound(rd, R.raw.bgwave3);
			loadSound(rd, R.raw.bgwind1);
			loadSound(rd, R.raw.bgwind2);
			loadSound(rd, R.raw.bgwolf1);
			// Drops the renderer reference once every load is queued.
			rd = null;
		}
	}

	//-----------------------------------------------------------------

	private Clip getClipFromSoundPoolId(int id) {
		Clip c;
		// Linear scan over all clips; returns null for a pool id that no clip holds.
		for (Enumeration<Clip> enu = clips.elements(); enu.hasMoreElements(); ) {
			c = enu.nextElement();
			if (c.soundPoolId == id) return (c);
		}
		return (null);
	}

	@SuppressWarnings("SpellCheckingInspection")
	private static class Clip {
		/**
		 * Set only by onLoadComplete; play and stop calls ignore the clip until then.
		 */
		boolean loaded=false;
		long created;//time when clip added to clips
		int rawFileId;
		int soundPoolId;
		/**
		 * Stream id of the last positional play, or -1; only the 3D playSound sets it, so
		 * stopSound can stop only those streams.
		 */
		public int lastId = -1;

		public Clip(long created, int rawFileId, int soundPoolId) {
			this.rawFileId = rawFileId;
			this.created = created;
			this.soundPoolId = soundPoolId;
		}
	}

	public void dispose() {
		Log.i("sound", "dispose");
		// The music thread sees this flag within one 100 ms sleep, then leaves its loop and
		// releases its own MediaPlayer.
		if (music != null) music.running = false;
		if (soundPool != null) {
			Clip c;
			for (Enumeration<Clip> e = clips.elements(); e.hasMoreElements(); ) {
				c = e.nextElement();
				if (c.loaded) soundPool.unload(c.soundPoolId);
			}
			clips.clear();
			soundPool.release();
		}
		// With the pool null, every play and stop method returns false.
		soundPool = null;
	}

	//**************************************************************************

	// s - one of the _BACKGROUND_ constants
	public void setBackgroundSoundType(int s) {
		// Only a real change raises the flag and notifies the music thread, so repeated calls with
		// the same type do nothing.
		if (backgroundSoundType != s) {
			backgroundSoundType = s;
			backgroundSoundChanged = true;
			music.setBackground(s);
		}
	}

	//----------------------------------------------------------------------------------

	public static class MusicService extends Thread {
		public boolean running = true;
		private Context ctx;
		private MediaPlayer media = null;
		/**
		 * currentBackground is the type the loop has acted on and gameBackground the type last
		 * requested; both start at -1, so nothing plays until setBackground gives a new type.
		 */
		private int currentBackground = -1;
		private int gameBackground = -1;
		/**
		 * fade is the current volume, 0 to 0.2, and fadeDir the step added on each 100 ms tick; 0
		 * means idle.
		 */
		private float fadeDir = 0;
		private float fade = 0;

		public MusicService(Context ctx) {
			setPriority(MIN_PRIORITY);
			this.ctx = ctx;
			start();
		}

		public void setBackground(int bg) {
			gameBackground = bg;
		}

		@Override
		public void run() {
			Log.i("Sound", "Music service started");
			while (running) {

				// A new request starts a fade-out from the current volume; with no player there is
				// nothing to fade, so fade is zeroed and the next tick goes straight to creating
				// the new track.
				if (currentBackground != gameBackground) {
					fadeDir = -0.03f;
					if (media == null) fade = 0;
					currentBackground = gameBackground;
				} else {
					// Steps while a player exists, or while a fade-out is pending without one,
					// which lets a start from silence reach the creation branch.
					if (fadeDir != 0 && (media != null || (fade <= 0 && fadeDir < 0))) {
						fade += fadeDir;
						if (fade >= 0) {
							// Fade-in stops at 0.2: from 0 in steps of 0.01 that takes 20 ticks,
							// about 2 s; a fade-out from 0.2 at 0.03 per tick goes negative after
							// 7 ticks, about 0.7 s.
							if (fade > 0.2f) {
								fade = 0.2f;
								fadeDir = 0;
							}
							if (media != null) media.setVolume(fade, fade);
						} else {//fade out finished, create new music
							fade = 0;
							fadeDir = 0;
							if (media != null) {
								media.stop();
								media.release();
							}
							media = null;

							// _BACKGROUND_NOTHING and any other value match no branch and leave
							// media null, so the ambient track stays silent.
							if (gameBackground == _BACKGROUND_FOREST)     media = MediaPlayer.create(ctx, R.raw.bgforest);
							if (gameBackground == _BACKGROUND_SEA)        media = MediaPlayer.create(ctx, R.raw.bgsea);
							if (gameBackground == _BACKGROUND_MOUNTAINS)  media = MediaPlayer.create(ctx, R.raw.bgmountain);
							if (gameBackground == _BACKGROUND_RAINSTORM)  media = MediaPlayer.create(ctx, R.raw.bgrainstorm);

							if (media != null) {
								// The new track loops and starts at volume 0, then fades in on
								// later ticks.
								media.setLooping(true);
								fade = 0;
								fadeDir = 0.01f;
								media.setVolume(fade,fade);
								media.start();
							}
						}
					}
				}

				try {
						Thread.sleep(100);
					} catch (Exception e) {
						Log.w("Sound", "Music thread exception:" + e.getMessage());
					}

			}
			// Reached once running is false; the player is released on this thread, which created
			// it.
			if (media != null) {
				media.stop();
				media.release();
			}
			ctx = null;
			Log.i("Sound", "Music service stopped");
		}


	}

	public void backgroundSoundHandle(AppRenderer rd) {
		// A squared distance above 1 means the camera moved more than one unit since the type was
		// last chosen; smaller moves keep the current type.
		if (GL2Vector.lengthSquared(camPos, lastCamPos) > 1) {
			//----------- change background sound, regarding to cam position  to terrain
			lastCamPos.copy(camPos);
			// z of exactly -1 selects sea and z above 15 mountains; otherwise the chunk holding
			// the camera decides.
			if (camPos.z == -1) rd.sound.setBackgroundSoundType(Sound._BACKGROUND_SEA);
			else {
				if (camPos.z > 15)
					rd.sound.setBackgroundSoundType(Sound._BACKGROUND_MOUNTAINS);
				else {
					// The cast applies to the coordinate before the integer division, so with a
					// chunk size of 16, x = 37.9 gives 37 / 16 = chunk 2.
					int chunkX = (int) camPos.x / Chunk.CHUNK_SIZE;
					int chunkY = (int) camPos.y / Chunk.CHUNK_SIZE;
					int chunkZ = (int) camPos.z / Chunk.CHUNK_SIZE;
					Chunk chunk = rd.save.chunks.getChunk(chunkX, chunkY, chunkZ);
					int treeCount = 0;
					if (chunk != null)
						for (ChunkObject o : chunk.objects)
							if (o instanceof ObjTree) treeCount++;
					// Three or more trees in that chunk count as forest; a missing chunk counts as
					// zero trees.
					if (treeCount >= 3)
						rd.sound.setBackgroundSoundType(Sound._BACKGROUND_FOREST);
					else
						rd.sound.setBackgroundSoundType(Sound._BACKGROUND_NOTHING);
				}
		    }
		}

		// On the call after a type change only the flag is cleared and no effect plays; effects
		// resume on the next call.
		if (backgroundSoundChanged) {
			Log.e("backgroundSoundChanged",""+backgroundSoundType);
			backgroundSoundChanged = false;
		} else {
			if (bgNextSound < AppRenderer.TIME) {
				// The next effect is scheduled 3000 to 13000 TIME units later, and this delay
				// restarts even when the drawn entry is silent.
				bgNextSound = AppRenderer.TIME +3000 + (long) (Math.random()*10000);
				if (bgNextSound != -1) {
					int[] sounds = null;

					// Repeated entries weight the draw: in the mountain list bgbird1 fills 5 of 8
					// slots, and in the default list the three zeros make 3 of 10 draws silent;
					// _BACKGROUND_RAINSTORM has no list, so no effects play there.
					if (backgroundSoundType == Sound._BACKGROUND_FOREST)
						sounds = new int[]{R.raw.bgbird1, R.raw.bgbird2, R.raw.bgbird3, R.raw.bgbird4, R.raw.bgbird5};

					else if (backgroundSoundType == Sound._BACKGROUND_SEA)
						sounds = new int[]{R.raw.bgwave1, R.raw.bgwave2, R.raw.bgwave3,R.raw.bgbird1,R.raw.bgbird2};

					else if (backgroundSoundType == Sound._BACKGROUND_NOTHING)
					sounds = new int[]{R.raw.bgbird1, R.raw.bgbird2, R.raw.bgbird3,R.raw.bgbird4,R.raw.bgbird5,
									   R.raw.bgsheep1,R.raw.bgsheep2,0,0,0};

					else if (backgroundSoundType == Sound._BACKGROUND_MOUNTAINS)
					sounds = new int[]{R.raw.bgbird1, R.raw.bgbird1, R.raw.bgbird1,R.raw.bgbird1,R.raw.bgbird1,
									   R.raw.bgwind1,R.raw.bgwave2,R.raw.bgwolf1};

					if (sounds !=null) {
						// Uniform index from 0 to length-1, since Math.random() stays below 1.
						int r=(int) (Math.random() * sounds.length);
						int sound = sounds[r];
						if (sound != 0) playSound(sound, 60);
					}
				}
			}
		}
	}

	public void setCamPos(long x, long y, long z) {
		camPos.set(x, y, z);
	}

	//----------------------------------------------------------------------------------

	public synchronized Clip loadSound(AppRenderer rd, int rawSoundResource) {
			 // Called from the BackLoader thread; loading the same resource again replaces its
			 // entry. Synchronized with onLoadComplete, which waits until the clip is in the table.
			 Clip c=new Clip(AppRenderer.TIME, rawSoundResource, soundPool.load(rd.app, rawSoundResource, 1));
			 clips.put(rawSoundResource,c);
			 return(c);
	}

	//----------------------------------------------------------------------------------

	@Override
	public synchronized void onLoadComplete(SoundPool soundPool, int soundId, int status) {
		// Marks the matching clip playable; a pool id with no clip is ignored.
		Clip c = getClipFromSoundPoolId(soundId);
		if (c != null) {
			c.loaded = true;
		}
	}

	/**
	 * 3D sound effect, positioned at the object's global vector
	 */

		public boolean playSound(AppRenderer rd,  ChunkObject parentObject, int resourceId, float volume) {
		// Positional playback needs the object to be attached to a parent; otherwise nothing plays
		// and false is returned.
		if ((soundPool != null)&&(parentObject!=null)&&(parentObject.parent!=null)) {
			Clip clip = clips.get(resourceId);
			if ((clip != null) && (clip.loaded)) {
				float leftVolume,rightVolume;
				float volF,offset;
				float angleCam = GL2Vector.getAngleNorm(-rd.save.camera.rotateZ);
				float angleNormal = -90;
				float distLimit = 6;//distance when sound is totally gone;
				float cameraDist = -1.6f;
				GL2Vector objPos = parentObject.getGlobalVector();
				// Object coordinates are scaled by 0.2 and compared with the negated camera
				// position shifted by 1.6 on x and y, all in the horizontal plane, so height never
				// changes the distance.
				float cameraToObjDist = GL2Vector.lengthSquared(objPos.x *0.2f, objPos.y * 0.2f, 0,
						-rd.save.camera.x-cameraDist, -rd.save.camera.y-cameraDist, 0);
				// Bearing from the camera point to the object, turned by -90 and normalised, minus
				// the camera heading; sounds more than 90 degrees off the view direction are
				// dropped.
				float deltaAngle = GL2Vector.getAngleDiff(GL2Vector.getAngleNorm(GL2Vector.getAngle(-rd.save.camera.x -cameraDist, objPos.x *0.2f, -rd.save.camera.y -cameraDist, objPos.y *0.2f)+angleNormal), angleCam);
				if ((deltaAngle < -90) || (deltaAngle > 90)) return false; // not visible
				cameraToObjDist = (float) Math.sqrt(cameraToObjDist);
				Log.e("distance",""+cameraToObjDist);
				if (cameraToObjDist>distLimit) return false; // too far away to hear
				// Linear falloff to zero at distLimit: volume 70 at distance 3 gives 70 / 6 * 3 =
				// 35.
				volF = volume / distLimit * (distLimit - cameraToObjDist); // near = max, far = min
				Log.e("volumne",""+volF);
				offset = (0.5f + (deltaAngle / 180)); // 0=left ,1=right, 0.5f=equal
				Log.e("offset",""+offset);
				// offset maps deltaAngle from -90..90 onto 0..1; with volF 35 and deltaAngle 45,
				// offset is 0.75, so left is 0.0875 and right 0.2625.
				leftVolume = (volF/100*(1-offset));
				rightVolume = (volF/100*offset);
				Log.e("volume",""+leftVolume+","+rightVolume);
				// The stream id is kept so stopSound can end this playback.
				clip.lastId = soundPool.play(clip.soundPoolId, leftVolume, rightVolume, 1, 0, 1.0f);
				return (true);
			}
			else Log.w("playSound", "Clip not found or loaded: " + resourceId);
		}
		return (false);
	}

	/*
	 *  2D - sound effect at volume 90
	 */

	public boolean playSound(int resourceId) {
		return(playSound(resourceId,90));
	}


	/*
	 *  2D - sound effect, volume in percent
	 */

	public boolean playSound(int resourceId, float volume) {
		if (soundPool != null) {
			Clip clip = clips.get(resourceId);
			if ((clip != null) && (clip.loaded)) {
			   // Percent becomes the pool's 0 to 1 scale on both channels; the stream id is not
			   // kept, so stopSound cannot stop this playback.
			   soundPool.play(clip.soundPoolId, volume / 100, volume / 100, 1, 0, 1.0f);
			   return (true);
			}
		}
		return (false);
	}

	public boolean stopSound(int resourceId) {
		if (soundPool != null) {
			Clip clip = clips.get(resourceId);
			// Returns false when the clip has no recorded stream; lastId is cleared after
			// stopping, so a second call returns false.
			if ((clip != null) && (clip.loaded) && (clip.lastId!=-1)) {
				soundPool.stop(clip.lastId);
				clip.lastId=-1;
				return (true);
		}
		}
		return (false);
	}

//-----------------------------------------------------------------

}
