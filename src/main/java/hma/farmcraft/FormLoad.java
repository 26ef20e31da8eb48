/*
 * Shows a horizontally scrolling strip of saved games, each a thumbnail with its name, newest
 * first, and loads the one that is tapped. The constructor finds the ".farm" files in the app's
 * private storage, builds one entry per file and measures the strip once. Drags on the background
 * change offset, which draw applies by shifting a leading spacer. A tap on a thumbnail replaces
 * the renderer's save system, inventory and notifier, then loads that file.
 */
package hma.farmcraft;

import android.util.Log;
import android.view.MotionEvent;

import hma.farmcraft.inventory.Inventory;
import hma.gameengine.Buffers;
import hma.gameengine.GL2Input;
import hma.gameengine.GL2Renderer;
import hma.gameengine.GL2Sprite;
import hma.gameengine.GL2Vector;
import hma.gameengine.forms.GL2Form;
import hma.gameengine.forms.GL2Label;
import hma.gameengine.forms.GL2Layout;
import hma.gameengine.forms.GL2PictureBox;
import hma.gameengine.forms.GL2Spacer;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

public class FormLoad extends GL2Form implements GL2Input.GL2InputEventHandler {
    /**
     * How far the strip is scrolled, kept between 0 and the overflow limit worked out in
     * onTouch3d.
     */
    private float offset = 0f;
    private float totalWidth = 0f;
    /**
     * Total drag distance since the last down on the background; any value above 0.01 stops a
     * thumbnail touch from loading.
     */
    private float scrolled = 0f;
    private float downX;
    private long downTime;
    private GL2Spacer scroll;

    public FormLoad(AppRenderer r) {
        padding = r.GL_PER_DP * 8f;

        // Thumbnails span -h..h by -h2..h2, so each is a third of the screen wide less two
        // paddings. The form's height is one thumbnail plus two paddings and 40dp for the title.
        float h = r.GL_HALF_WIDTH*2/6 - padding;
        float h2 = h*0.8f;

        formWidth = r.GL_HALF_WIDTH*2;
        formHeight = h2*2 + padding*2 + (40f*r.GL_PER_DP);

        init(r,formWidth, formHeight, GL2Sprite.getTextureFan(0f,1f, 0f,1f), Buffers.getTbFan(3,1,16,16),Buffers.getTbFan(8,4,16,16));

        hitScreen.action = -1;

        ArrayList<File> saveFileList = new ArrayList<File>();
        String[] fileNames = r.context.fileList();
        for (String item : fileNames) {
            if (item.endsWith(".farm")) {
                saveFileList.add(new File(r.context.getFilesDir(), item));
            }
        }
        File[] saveFiles = saveFileList.toArray(new File[saveFileList.size()]);
        // newest saves first
        Arrays.sort(saveFiles, new Comparator<File>(){
            @Override
            public int compare(File arg0, File arg1) {
                // Files modified later sort first. The difference is cut to whole seconds, so
                // saves made within the same second compare equal.
                return (int) ((arg1.lastModified() - arg0.lastModified())/1000L);
            }
        });

        scroll = new GL2Spacer(r,0f,0f);

        GL2Spacer spacer = new GL2Spacer(r,padding,padding);

        GL2Layout layout2 = new GL2Layout(r, true);
        layout2.add(new GL2Label(r, "Load Game:"));

        GL2Layout topLayout = new GL2Layout(r,false);
        topLayout.add(scroll);

        for (File item : saveFiles) {

            // Drops the five-character ".farm" suffix, so "myfarm.farm" becomes "myfarm". That
            // name also picks the thumbnail "sav.myfarm.jpg", and without that image
            // "mapmissing.png" is shown.
            String filename = item.getName().substring(0,item.getName().length()-5);
            Log.e("beta",filename);

            String picture = (new File(r.context.getFilesDir(), "sav."+filename +".jpg").exists() ?
                    "sav."+filename + ".jpg" : "mapmissing.png");

            GL2Layout layout = new GL2Layout(r, true);

            // The "#" prefix marks the sprite as a save entry for onTouch3d, which strips it off
            // to get the file name.
            GL2Sprite sprite = GL2Sprite.CreateSprite("#"+filename, picture,
                    GL2Sprite.getPlaneFanXY(-h, h, -h2, h2), GL2Sprite.getTextureFan(),
                    1, 150);
            layout.add(new GL2PictureBox(r, sprite));
            GL2Label label;
            layout.add(label = new GL2Label(r,filename));
            label.setWidth(0f);
            label.scale = new GL2Vector(0.6f,0.8f,1f);
            topLayout.add(layout);
            // One spacer instance is reused between all entries.
            topLayout.add(spacer);
            sprite.parentClass = this;
        }
        // Measured once here; the scroll limit in onTouch3d depends on it.
        totalWidth = topLayout.measure(r).width();
        layout2.add(topLayout);
        container = layout2;
        btnClose.parentClass = this;
    }

    @Override
    public void draw(GL2Renderer r) {

        // A negative right edge on the leading spacer shifts the whole row left by offset.
        scroll.rect.right = -offset;

        super.draw(r);

    }

    @Override
    public boolean onTouch3d(GL2Renderer rr, GL2Input.GestureEvent event) {
        AppRenderer r = (AppRenderer)rr;
        Log.e("beta",event.hitObjectName);
        switch (event.hitObjectName) {
            case "hitscreen" :

                Log.e("got here", event.eventAction + " " + downTime + "/" + r.TIME);

                if (event.eventAction == MotionEvent.ACTION_DOWN) {
                    scrolled = 0f;
                    downX = event.hitPos.x;
                    downTime = r.TIME;
                } else if (event.eventAction == MotionEvent.ACTION_MOVE) {
                    // A drag moves the strip 1.5 times the finger's movement. The limit is the
                    // total width less the screen width, plus padding: a total of 3.0, a screen of
                    // 2.0 and padding of 0.05 cap offset at 1.05. The lower clamp runs last, so a
                    // strip narrower than the screen stays at 0.
                    float add = downX-event.hitPos.x;
                    scrolled += (add<0f?-add:add);
                    offset += add*1.5f;
                    if (offset > totalWidth - r.GL_HALF_WIDTH * 2 + padding) {
                        offset = totalWidth - r.GL_HALF_WIDTH * 2 + padding;
                    }
                    if (offset < 0f) {
                        offset = 0f;
                    }
                    downX = event.hitPos.x;
                }
                break;



            case "btnclose" :
            case "resume game" :
                r.form = new FormMenu(r);
                break;

        }

        if (event.hitObjectName.startsWith("#")) {
            // A touch counts as a tap only when the drag since the last down on the background is
            // at most 0.01.
            if (!(scrolled > 0.01f)) {
                String filename = event.hitObjectName.substring(1);
                r.loading = true;

                // The previous save's chunk work and background handlers are shut down before a
                // new SaveSystem, Inventory and Notify replace them. Its farmer goes too, as in
                // newMap, so no autosave runs on the new SaveSystem before the load has set it up.
                if (r.save != null) {
                    if (r.save.chunks!=null) {
                        r.save.chunks.terminate();
                    }
                    r.dynBackgroundHandlers.clear();
                    r.backgroundHandlers = null;
                }
                r.farmer = null;
                r.save = new SaveSystem(r);
                r.inventory = new Inventory(r);
                r.notify = new Notify(r);
                Log.e("beta","loading:"+filename);
                r.save.load(r, filename);
                r.form = null;
            }
        }
        return true;
    }
}
