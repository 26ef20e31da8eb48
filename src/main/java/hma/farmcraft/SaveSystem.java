/*
 * Saves the game as a pair of files, an XML text stream and a binary side stream, then packs both
 * into a zip archive named after the map with a .farm extension, and loads them back the same way.
 * save opens sav.<name>.xml and sav.<name>.bin, writes a savegame root element, has the camera,
 * chunks, shadows, inventory and missions append their parts, then calls compress, which zips both
 * files and deletes them. load unzips the archive into sav.temp.* and starts a BackLoader thread
 * that parses the XML and hands each top-level tag to its owner. Parts reach the binary file
 * through pointerBin and the read and write helpers. registerClass and handleExtraTag let a tag
 * name build a Saveable by reflection.
 */
package hma.farmcraft;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Log;

import hma.chunkengine.CameraControls;
import hma.chunkengine.Chunk;
import hma.chunkengine.ChunkManager;
import hma.farmcraft.inventory.Inventory;
import hma.farmcraft.inventory.Tutor;
import hma.gameengine.XmlRapidParser;
import hma.gameengine.XmlRapidParser.Node;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Constructor;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class SaveSystem {

	/**
	 * camera is created in the constructor. chunks and missions stay null until a load sets them.
	 */
	public CameraControls camera;
	public ChunkManager chunks;
	public Missions missions;

	/**
	 * The constructor registers each of these under its lowercased last name segment, e.g.
	 * hma.farmcraft.inventory.Inventory becomes "inventory".
	 */
	private Class[] supportedClasses = { CameraControls.class, ChunkManager.class, Chunk.class, ObjFence.class, ObjBushes.class, ObjFarmer.class, ObjPlantPot.class, ObjTree.class, ObjSaleSign.class, ObjRakedGround.class, ObjPlant.class, Inventory.class, ObjLamp.class, ObjBird.class, ObjPath.class, ObjMole.class, ObjDecor.class, Missions.class, ObjGrass.class, ObjChicken.class, ObjPickup.class };

	/**
	 * save appends through writeData and writeBinary while a save is open; load gets the parsed
	 * node for its tag.
	 */
	public interface Saveable {
		public void save(AppRenderer renderer, SaveSystem save) throws Exception;
		public void load(AppRenderer renderer, SaveSystem save, Node node) throws Exception;
	}

	public Hashtable<String, Class> classes = new Hashtable<String, Class>();

	private OutputStream outStream = null;
	private OutputStream outBinStream = null;
	/**
	 * Buffered wrapper over outBinStream; writeBinary goes through it, so it must be closed before
	 * the raw stream to flush its bytes.
	 */
	private BufferedOutputStream outBufferedBinStream = null;
	public InputStream inStream = null;
	public RandomAccessFile inBinStream = null;
	
	private int pointerData = 0;
	/**
	 * Counts bytes written to the binary file during a save, and mirrors the read position of
	 * inBinStream during a load.
	 */
	private int pointerBin = 0;
	/**
	 * Milliseconds of the last save attempt or load start; -1 until either happens.
	 */
	public long lastSave = -1;
	/**
	 * Whole seconds between the saved timestamp and the load, never below zero.
	 */
	public long timePassed = 0;
	/**
	 * Base map name without extension; set by load and used by SaveThread.
	 */
	public String filename = null;

	/**
	 * While set, save returns at once without writing.
	 */
	public boolean saveLock = false;

	private static final String extension = ".farm";
	
	/**
	 * Runs at lowest priority: saves the current map, then waits up to 500 ms for
	 * renderer.screenshot to reach 0. If it is still nonzero at the deadline, no screenshot is
	 * written.
	 */
	public static class SaveThread extends Thread {
		AppRenderer renderer;

		public SaveThread(AppRenderer renderer) {
			this.renderer = renderer;
			setPriority(Thread.MIN_PRIORITY);
		}

		@Override
		public void run() {
			Log.e("save", "saving map data");
			renderer.save.save(renderer, renderer.save.filename);
			
			Log.e("save", "saving screenshot");

			long TIMEOUT = System.currentTimeMillis() + 500;
			
			try {
				while (renderer.screenshot != 0 && TIMEOUT > System.currentTimeMillis()) {
					Thread.sleep(1);
				}
				if (renderer.screenshot == 0) renderer.screenshotToFile();
				Log.e("save", "saving finished");
			} catch (Exception e) {
				Log.e("AppRenderer", "Unable to save screenshot.");
			}
		}

	}
	
	public SaveSystem(AppRenderer renderer) {
		super();
		// The renderer gets this instance before the camera is built.
		renderer.save = this;
		camera = new CameraControls(renderer);
		
		for (Class cls: supportedClasses) {
			registerClass(cls);
		}
	}

	public void registerClass(Class cls) {
		// The package part is dropped, so two classes with the same simple name in different
		// packages would share one key, the later one winning.
		String shortname = cls.getName().toLowerCase(Locale.ENGLISH);
		if (shortname.contains(".")) {
			String[] chops = shortname.split("\\.");
			shortname = chops[chops.length-1];
		}
		Log.v("SaveSystem", "Registering class:" + shortname);
		classes.put(shortname, cls);		
	}
	
	public void readBinDataSeek(int pos) throws Exception {
		// Skips the seek when the file is already at pos.
		if (pos == pointerBin) return;
		pointerBin = pos;
		inBinStream.seek(pos);
	}
	
	/**
	 * buf must hold at least len bytes; pointerBin moves by len.
	 */
	public void readBinData(byte[] buf, int len) throws Exception {
		pointerBin += len;
		inBinStream.read(buf, 0, len);
	}
	
	public void writeData(String s) throws Exception {
        // Uses the platform default charset.
        outStream.write(s.getBytes());
        pointerData += s.length();
	}

	public void writeData(byte[] buf) throws Exception {
        outStream.write(buf);
        pointerData += buf.length;
	}

	public void writeBinary(byte[] buf) throws Exception {
		outBufferedBinStream.write(buf);
		pointerBin += buf.length;
	}

	/**
	 * Resolves the tag name the same way registerClass builds keys, e.g. tag "ObjFence" finds
	 * ObjFence. The class needs a constructor taking one AppRenderer. An unknown tag, or any
	 * failure while constructing or loading, is logged and yields null rather than an exception.
	 */
	public Saveable handleExtraTag(AppRenderer renderer, Node n) throws Exception {
		String shortname = n.name.toLowerCase(Locale.ENGLISH);
		Class cls = classes.get(shortname);
		if (cls != null) {
			try {
				Constructor c = cls.getDeclaredConstructor(AppRenderer.class);
				Saveable obj = (Saveable) c.newInstance(renderer);
				obj.load(renderer, this, n);
				return obj;
			} catch (Exception e) {
				e.printStackTrace();
				Log.e("SaveSystem", "handleExtraTag: Cannot find class initiator: " + shortname);
			}
		} else {
			Log.e("SaveSystem", "handleExtraTag: Cannot find class: " + shortname);
		}
		return null;
	}

	public int getPointerData() {
		return pointerData;
	}
	
	public int getPointerBin() {
		return pointerBin;
	}
	
	/**
	 * Returns without writing when the renderer, its SaveSystem or its farmer is null, or when a
	 * save is already under way.
	 */
	public void save(AppRenderer renderer, String filename) {
		if (renderer == null) return;
		if (renderer.save == null) return;
		if (renderer.farmer == null) return;
		if (saveLock) return;
		saveLock = true;

		try {
			// Offsets start at 0 because each save writes a new binary file.
			pointerBin = 0;
			pointerData = 0;
			Log.v("SaveSystem", "Saving:" + filename + "," + Environment.getExternalStorageDirectory().getAbsolutePath());
			long timestamp = new Date().getTime();
			outStream = renderer.context.openFileOutput("sav." + filename + ".xml", Context.MODE_PRIVATE);
			outBinStream = renderer.context.openFileOutput("sav." + filename + ".bin", Context.MODE_PRIVATE);
			outBufferedBinStream = new BufferedOutputStream(outBinStream);

			// The timestamp is read back by load to compute timePassed.
			outStream.write(("<savegame application='farmcraft' version='0.01' timestamp='" + timestamp + "'>").getBytes());
			renderer.save.camera.save(renderer, this);

			// Holds the renderer lock while chunks are written, after waiting up to 500 ms for the
			// current frame to finish; past that deadline saving goes on anyway. The finally
			// clears the lock even if the chunk save throws.
			renderer.lock = true;
			try {
				long TIMEOUT = System.currentTimeMillis() + 500;
				while (renderer.drawingFrame && TIMEOUT > System.currentTimeMillis()) Thread.sleep(1);
				renderer.save.chunks.save(renderer, this);
			} finally {
				renderer.lock = false;
			}
			renderer.shadows.save(renderer, this);
			renderer.inventory.save(renderer, this);
			missions.save(renderer, this);
			// The tutorial tag is written only while a tutor exists; on load its absence leaves
			// tutor null.
			if (renderer.tutor != null) {
				outStream.write(("<tutorial>" + renderer.tutor.tutorial + "</tutorial>").getBytes());
			}
			outStream.write("</savegame>".getBytes());
			
			outBufferedBinStream.close();
			outBinStream.close();
			outStream.close();
			outBinStream = null;
			outStream = null;
			
			Log.v("SaveSystem", "Saved:" + filename);
			System.gc();

			// Runs only after both files are closed, since it reads them back.
			compress(renderer.context, filename);

			System.gc();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// A save that failed part way closes its files here; a finished one has already closed
			// them and set both to null.
			try {
				if (outStream != null) outStream.close();
				if (outBinStream != null) outBinStream.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			outStream = null;
			outBinStream = null;
		}
		// Reached after a finished or a failed save, so a failure does not leave saveLock set.
		lastSave = System.currentTimeMillis();
		saveLock = false;
	}
	
	public void rememberMap(AppRenderer renderer) {
		// The context must be an App; the map name goes under "lastmap".
		SharedPreferences sharedPref = ((App)renderer.context).getPreferences(Context.MODE_PRIVATE);
	    SharedPreferences.Editor e = sharedPref.edit();
	    e.putString("lastmap", filename);
	    e.apply();
	    Log.e("SS", "Saved last map");
	}
	
	/**
	 * Returns true once the archive is unpacked and the loader thread started, not when parsing
	 * ends. Parsing failures are not reported here. The name is remembered before the archive is
	 * opened, so a failed load still records it.
	 */
	public boolean load(AppRenderer renderer, String filename) {
		try {
			boolean finished = false;
			
			this.filename = filename;
			rememberMap(renderer);
			
			filename = filename + extension;
			
			String tryFile;
			
			// Entries sav.data.xml and sav.data.bin become sav.temp.xml and sav.temp.bin.
			if (decompress(renderer.context, filename, "temp")) {
				tryFile = "temp";
				Log.v("SaveSystem", "Loading:" + tryFile);
				inStream = renderer.context.openFileInput("sav." + tryFile + ".xml");
				File path = renderer.context.getFileStreamPath("sav." + tryFile + ".bin");
				inBinStream =  new RandomAccessFile(path, "r");

				new BackLoader(renderer, inStream, inBinStream);
				finished = true;
			}
			return finished;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Runs on the BackLoader thread and reads the whole XML into memory before parsing.
	 */
	private boolean load(AppRenderer renderer, InputStream inStream, RandomAccessFile inBinStream) {
		try {
			lastSave = System.currentTimeMillis();
			Log.v("SaveSystem", "Loading from file");
			this.inStream = inStream;
			this.inBinStream = inBinStream;
			byte[] data = new byte[inStream.available()];
			inStream.read(data);
			inStream.close();

			XmlRapidParser rapidXml = new XmlRapidParser(data);
			Node root = rapidXml.root;
			// These values are not kept, but a missing attribute throws here and the load returns
			// false.
			root.getNamedAttribute("version").toLowerCase(Locale.ENGLISH);
			root.getNamedAttribute("application").toLowerCase(Locale.ENGLISH);
			long timestamp = Long.parseLong(root.getNamedAttribute("timestamp"));
			// E.g. a save stamped 90,000 ms before now gives 90 seconds; a clock set earlier than
			// the save gives 0.
			timePassed = (new Date().getTime() - timestamp) / 1000;
			if (timePassed < 0) timePassed = 0;
			Log.w("SaveSystem", "Load time since save:" + timePassed);
			
			// Missions and tutor are reset first, so a file without those tags does not keep the
			// previous map's state.
			renderer.save.missions = new Missions(renderer);
			renderer.tutor = null;
			renderer.notify = new Notify(renderer);
			
			// Tags are handled in file order; unknown names are skipped.
			for (Node n: root.children) {
				switch (n.name) {
				case "camera":
					renderer.save.camera.load(renderer, this, n);
					break;
				case "chunkmanager":
					// The old chunk manager is terminated before it is replaced.
					if (renderer.save.chunks != null) renderer.save.chunks.terminate();
					renderer.save.chunks = new ChunkManager();
					renderer.save.chunks.load(renderer, this, n);
					break;
				case "missions":
					renderer.save.missions = new Missions(renderer);
					renderer.save.missions.load(renderer, this, n);
					break;
				case "tutorial":
					renderer.tutor = new Tutor(renderer, Integer.parseInt(n.value));
					break;
				case "shadowengine":
					renderer.shadows.load(renderer, this, n);
					break;
				case "inventory":
					renderer.inventory.load(renderer, this, n);
					break;
				}
			}

			// Lights are rechecked only after every part is loaded.
			renderer.shadows.reCheckLights(renderer);
			System.gc();

			Log.v("SaveSystem", "Loaded");
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			// A save that fails part way still closes both files, and ends the loading state once
			// its map is read; before that there is nothing to draw.
			if (renderer.save.chunks != null) renderer.loading = false;
			try {
				inBinStream.close();
				inStream.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return true;
	}

    /**
     * Entries are stored under fixed names, so decompress can map them to any target name. Errors
     * are only logged; the caller cannot tell whether the archive was written.
     */
    public void compress(Context context, String fileName) {
        OutputStream os;

        try {
            os = context.openFileOutput(fileName + extension, Context.MODE_PRIVATE);
            ZipOutputStream zos = new ZipOutputStream(os);

            try {
                compressAddToZip(context, zos, "sav." + fileName + ".xml", "sav.data.xml");
                compressAddToZip(context, zos, "sav." + fileName + ".bin", "sav.data.bin");

                zos.close();
            } finally {
                // After a failed entry the archive is left unfinished, so it does not read as
                // whole; only its file is closed.
                os.close();
            }

            File filezip = new File(context.getFilesDir(), fileName + extension);
            // Size is logged in thousands of bytes, e.g. 45,300 bytes shows as 45.
            Log.i("compress", fileName + extension + " created, " + (filezip.length() / 1000));
        } catch (Exception e) {
            Log.e("compress", "error:" + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Copies in 1024-byte blocks. An exception skips the delete below, so the source file stays.
     */
    private void compressAddToZip(Context context, ZipOutputStream zos, String sourceFile, String addAs) throws Exception {
        byte[] buffer = new byte[1024];
        InputStream is = context.openFileInput(sourceFile);
        try {
            zos.putNextEntry(new ZipEntry(addAs));
            int count;

            while( (count = is.read(buffer)) > 0 ) zos.write(buffer, 0, count);
        } finally {
            is.close();
        }

        // Delete files after they've been added to a zipfile
        context.deleteFile(sourceFile);
    }

    /**
     * Writes each entry to its name with ".data." replaced by "." plus outfileName plus ".".
     * Returns true if the whole archive was read, including one with no entries, and false on any
     * exception.
     */
    public boolean decompress(Context context, String fileName, String outfileName) {
    	try {
			InputStream is = context.openFileInput(fileName);
			ZipInputStream zis = new ZipInputStream(is);
			try {
		        byte[] buffer = new byte[2048];
		        FileOutputStream output = null;
		        ZipEntry ze;

		        while ((ze = zis.getNextEntry()) != null) {
		        	try {
			            output = context.openFileOutput(ze.getName().replace(".data.", "." + outfileName + "."), Context.MODE_PRIVATE);
	
			            int len = 0;

			            while ((len = zis.read(buffer)) > 0) output.write(buffer, 0, len);
	
			        } finally {
			            // Each entry's output is closed before the next one opens.
			            if (output != null) output.close();
			        }
		        }
			} finally {
		        zis.close();
		        is.close();
			}
	        Log.i("decompress", "Decompression complete for: " + fileName);
	        return true;
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
        return false;
    }
    
	/**
	 * Starts itself from its constructor at maximum priority after setting renderer.loading. The
	 * finally block in load clears that flag once chunks exist. run drops its references when
	 * done.
	 */
	private class BackLoader extends Thread {
		private AppRenderer renderer;
		private InputStream inStream;
		private RandomAccessFile inBinStream;
		public BackLoader(AppRenderer renderer, InputStream inStream, RandomAccessFile inBinStream) {
			this.renderer = renderer;
			renderer.loading = true;
			this.inStream = inStream;
			this.inBinStream = inBinStream;
			setPriority(Thread.MAX_PRIORITY);
			setName("BackLoader");
			start();
		}
		@Override
		public void run() {
			SaveSystem.this.load(renderer, inStream, inBinStream);
			renderer = null;
			inStream = null;
			inBinStream = null;
		}
	}
	
}
