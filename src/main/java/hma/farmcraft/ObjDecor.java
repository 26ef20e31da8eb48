/*
 * Static decoration whose model comes from the item name, lowercased with ".obj" added; that name
 * is its only saved state.
 */
package hma.farmcraft;

import hma.chunkengine.ChunkObject;
import hma.farmcraft.inventory.Item;
import hma.gameengine.XmlRapidParser;

import java.util.Locale;

public class ObjDecor extends ChunkObject implements SaveSystem.Saveable {

    private String itemName;

    /**
     * Used for loading: the model stays null until load reads the item name.
     */
    public ObjDecor(AppRenderer renderer) {
        super(renderer);
    }

    public ObjDecor(AppRenderer renderer, Item item) {
        super(renderer);

        itemName = item.name;

        object = renderer.getObject(renderer, item.name.toLowerCase(Locale.ENGLISH) + ".obj", null);

    }

    @Override
    public void load(AppRenderer renderer, SaveSystem save, XmlRapidParser.Node n) throws Exception {
        itemName = n.getNamedAttribute("itemname");
        // The model is rebuilt from the saved name before the base class restores the rest.
        object = renderer.getObject(renderer, itemName.toLowerCase(Locale.ENGLISH) + ".obj", null);
        super.load(renderer, save, n);
    }

    @Override
    public void save(AppRenderer renderer, SaveSystem save) throws Exception {
        save.writeData("<objdecor itemname='" + itemName + "'>");
        super.save(renderer, save);
        save.writeData("</objdecor>");
    }
}
