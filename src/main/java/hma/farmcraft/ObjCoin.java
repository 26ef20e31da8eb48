/*
 * Short-lived coin or XP pickup effect that flies off in a random horizontal direction, arcs down,
 * spins, and removes itself 3000 ms after creation.
 */
package hma.farmcraft;

import hma.chunkengine.ChunkObject;
import hma.gameengine.GL2Vector;

public class ObjCoin extends ChunkObject {

    public final static int _TYPE_COIN = 1,
            _TYPE_XP = 2;

    private float rotate = 0;
    private GL2Vector heading = null;
    private int type;
    private long expire;


    public ObjCoin(AppRenderer renderer, int coinType) {
        super(renderer);

        type = coinType;
        expire = renderer.TIME + 3000;
        if (coinType == _TYPE_COIN) object = renderer.getObject(renderer, "coin.obj", null);
        else if (coinType == _TYPE_XP) object = renderer.getObject(renderer, "xp.obj", null);

        // Per frame it moves 0.02 sideways and starts 0.04 upward; z drops by 0.001 each frame, so
        // it rises for 40 frames.
        heading = new GL2Vector(1, 0, 0);
        GL2Vector.rotate2(heading, (float) Math.random() * 360, 0, 0, 1);
        heading.z = 2;

        heading.divide(50);


        if (object != null && object.rotate == null) object.rotate = new GL2Vector();

    }

    @Override
    public void draw(AppRenderer renderer) {

        GL2Vector p = getGlobalVector();
        heading.z -= 0.001f;

        p.add(heading);

        renderer.save.chunks.globalSetObject(p.x, p.y, p.z, this);

        // Spins 5° per frame, wrapped back below 360.
        rotate += 5;
        if (rotate > 360) rotate -= 360;

        object.rotate.set(0, 0, rotate);

        super.draw(renderer);


        if (expire < renderer.TIME) remove(renderer);
    }


}
