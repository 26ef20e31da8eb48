/*
 * Holds materials read from Wavefront MTL text, keyed by material name, and converts them to a
 * byte form and back. loadMtlStream reads a whole stream and hands it to loadMtlString, which
 * fills one GLMaterial per newmtl line. forceTexture replaces texture paths afterwards, and
 * install binds a material's texture through the renderer. The set's toBytes and fromBytes wrap
 * each GLMaterial's own toBytes and fromBytes output, so both sides must keep the same field
 * order.
 */
package hma.gameengine;

import android.annotation.SuppressLint;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;

public class GL2Materials {
    public Hashtable<String, GLMaterial> materials = new Hashtable<String, GLMaterial>();

    /**
     * Exceptions from reading or parsing, such as a malformed number, are caught and printed here,
     * which can leave the table partly filled.
     */
    public void loadMtlStream(String texturepath, InputStream buffer, boolean addToObject){
        if(buffer != null){
            try {
                loadMtlString(texturepath, new String(Buffers.readAll(buffer)), addToObject);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }else{
            Log.e("GL2Materials", "loadMtlStream: Unable to read stream.");
        }
    }

    /**
     * Copies only the table: the new set gets its own Hashtable but shares the same GLMaterial
     * objects, so editing a material through either set changes both.
     */
    @Override
    public GL2Materials clone(){
        GL2Materials ret = new GL2Materials();
        Enumeration<String> iter = materials.keys();
        while(iter.hasMoreElements()){
            String key = iter.nextElement();
            GLMaterial val = materials.get(key);
            ret.materials.put(key, val);
        }
        return ret;
    }

    public void dispose(){
        if(materials != null) { materials.clear(); materials = null; }
    }

    public static class GLMaterial{
        public String newmtl = "";
        public float Ns[]={0};
        /**
         * Colours are RGBA arrays; parsing overwrites only as many leading entries as the line
         * supplies, so alpha keeps its default 1 when three values are given.
         */
        public float ambient[]={0,0,0,1};
        /**
         * ambientfull is not set by parsing, cloning or serialisation, so every material keeps
         * this value.
         */
        public float ambientfull[]={1,1,1,1};
        public float diffuse[]={0.8f,0.8f,0.8f,1};
        public float specular[]={0.8f,0.8f,0.8f,1};
        public float d = 1;
        public float illum = 2;
        public String map_Kd = "";

        /**
         * Returns the result of binding map_Kd through the renderer's texture set, or true when
         * the material has no texture.
         */
        public boolean install(GL2Renderer renderer){
            if(map_Kd != null && map_Kd.length() != 0){
                return renderer.tex.setTexture(renderer, map_Kd, false);
            }
            return true;
        }

        /**
         * The arrays are shared with the copy rather than duplicated, so changing an element
         * through one material changes the other.
         */
        @Override
        public GLMaterial clone(){
            GLMaterial ret = new GLMaterial();
            ret.newmtl = newmtl;
            ret.Ns = Ns;
            ret.ambient = ambient;
            ret.diffuse = diffuse;
            ret.specular = specular;
            ret.d = d;
            ret.illum = illum;
            ret.map_Kd = map_Kd;
            return  ret;
        }

        /**
         * Writes eight chunks, each passed through GL2ObjData.SignBytes, in this fixed order:
         * name, texture path, d and illum as decimal text, then Ns, ambient, diffuse and specular
         * as float bytes. Any exception is printed and null returned.
         */
        public byte[] toBytes() {
            byte[] ret= null;
            try {
                ByteArrayOutputStream outstream = new ByteArrayOutputStream();
                outstream.write(GL2ObjData.SignBytes(newmtl.getBytes()));
                outstream.write(GL2ObjData.SignBytes(map_Kd.getBytes()));
                outstream.write(GL2ObjData.SignBytes(new String("" + d).getBytes()));
                outstream.write(GL2ObjData.SignBytes(new String("" + illum).getBytes()));

                outstream.write(GL2ObjData.SignBytes(Buffers.extractBytes(Buffers.createFloatBuffer(Ns))));
                outstream.write(GL2ObjData.SignBytes(Buffers.extractBytes(Buffers.createFloatBuffer(ambient))));
                outstream.write(GL2ObjData.SignBytes(Buffers.extractBytes(Buffers.createFloatBuffer(diffuse))));
                outstream.write(GL2ObjData.SignBytes(Buffers.extractBytes(Buffers.createFloatBuffer(specular))));
                ret = outstream.toByteArray();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return ret;
        }

        // Read FromBytes, returns offset after
        public int fromBytes(byte[] bytes, int offset) {
            byte[] nameData = GL2ObjData.ReadBytes(bytes, offset);
            offset = GL2ObjData.IncOffset(nameData, offset);

            byte[] textureData = GL2ObjData.ReadBytes(bytes, offset);
            offset = GL2ObjData.IncOffset(textureData, offset);

            byte[] dData = GL2ObjData.ReadBytes(bytes, offset);
            offset = GL2ObjData.IncOffset(dData, offset);

            byte[] illumData = GL2ObjData.ReadBytes(bytes, offset);
            offset = GL2ObjData.IncOffset(illumData, offset);

            byte[] nsData = GL2ObjData.ReadBytes(bytes, offset);
            offset = GL2ObjData.IncOffset(nsData, offset);

            byte[] ambientData = GL2ObjData.ReadBytes(bytes, offset);
            offset = GL2ObjData.IncOffset(ambientData, offset);

            byte[] diffuseData = GL2ObjData.ReadBytes(bytes, offset);
            offset = GL2ObjData.IncOffset(diffuseData, offset);

            byte[] specularData = GL2ObjData.ReadBytes(bytes, offset);
            offset = GL2ObjData.IncOffset(specularData, offset);

            if(nameData != null) newmtl = new String(nameData);
            if(textureData != null) map_Kd = new String(textureData);
            if(dData != null) d = Float.parseFloat(new String(dData));
            if(illumData != null) illum = Float.parseFloat(new String(illumData));

            if(nsData != null) Ns = Buffers.extractBuffer(Buffers.createFloatBuffer(nsData));
            if(ambientData != null) ambient = Buffers.extractBuffer(Buffers.createFloatBuffer(ambientData));
            if(diffuseData != null) diffuse = Buffers.extractBuffer(Buffers.createFloatBuffer(diffuseData));
            if(specularData != null) specular = Buffers.extractBuffer(Buffers.createFloatBuffer(specularData));
            return offset;
        }
    }

    /**
     * Without addToObject the table is cleared first; otherwise new materials are merged in, and a
     * repeated name replaces the earlier entry.
     */
    @SuppressLint("DefaultLocale")
    public void loadMtlString(String texturepath, String mtl, boolean addToObject){
        if(!addToObject){
            materials.clear();
        }
        GLMaterial active_mtl = null;
        String[] lines = mtl.split("\n");
        for(int i = 0; i < lines.length; i++){
            // Trimming also drops a trailing carriage return from CRLF text.
            String line = lines[i].trim();
            int pos_space = line.indexOf(' ');
            // A line is used only if a space follows a non-empty keyword, so blank lines and bare
            // keywords are ignored; keywords are compared in lower case, so Kd and KD both match.
            if(pos_space > 0){
                String cmd = line.substring(0, pos_space).toLowerCase(Locale.ENGLISH);
                // a new material
                if(cmd.equals("newmtl")){
                    active_mtl = new GLMaterial();
                    // The name is everything after the first space, so it may contain spaces.
                    active_mtl.newmtl = line.length() > cmd.length() + 1 ? line.substring(cmd.length() + 1) : "";
                    materials.put(active_mtl.newmtl, active_mtl);
                }else{
                    // Attribute lines before the first newmtl have no material to fill and are
                    // skipped.
                    if(active_mtl == null) continue;
                    // Fill attributes
                    if(cmd.equals("ns")){
                        // Values are split on single spaces, so a doubled space yields an empty
                        // token that Float.parseFloat rejects with an exception.
                        String data[] = line.split(" ");
                        if(data.length > 1){
                            active_mtl.Ns[0] = Float.parseFloat(data[1]);
                        }
                    }else if(cmd.equals("ka")){
                        String data[] = line.split(" ");
                        for(int v = 0; v < data.length - 1; v++){
                            // Example: "Ka 0.2 0.2 0.2" overwrites entries 0 to 2 and keeps alpha
                            // at 1.
                            active_mtl.ambient[v] = Float.parseFloat(data[v+1]);
                        }
                        // NULL color override
                        if(active_mtl.ambient[0] == 0 && active_mtl.ambient[1] == 0 && active_mtl.ambient[2] == 0){
                            active_mtl.ambient = null;
                        }
                    }else if(cmd.equals("kd")){
                        String data[] = line.split(" ");
                        for(int v = 0; v < data.length - 1; v++){
                            active_mtl.diffuse[v] = Float.parseFloat(data[v+1]);
                        }
                    }else if(cmd.equals("ks")){
                        String data[] = line.split(" ");
                        for(int v = 0; v < data.length - 1; v++){
                            active_mtl.specular[v] = Float.parseFloat(data[v+1]);
                        }
                    }else if(cmd.equals("d") || cmd.equals("tr")){
                        String data[] = line.split(" ");
                        if(data.length > 1){
                            active_mtl.d = Float.parseFloat(data[1]);
                        }
                    }else if(cmd.equals("illum")){
                        String data[] = line.split(" ");
                        if(data.length > 1){
                            active_mtl.illum = Float.parseFloat(data[1]);
                        }
                    }else if(cmd.equals("map_kd") && line.length() > cmd.length() + 1){
                        // Only the text after the last backslash is kept and prefixed with
                        // texturepath: with texturepath "tex/", "map_Kd C:\maps\wood.png" becomes
                        // "tex/wood.png". Without a backslash the whole rest of the line is
                        // appended, forward slashes included.
                        if(line.contains("\\")){
                            active_mtl.map_Kd = texturepath + line.substring(line.lastIndexOf('\\')+1);
                        }else {
                            active_mtl.map_Kd = texturepath + line.substring(cmd.length() + 1);
                        }
                    }
                }
            }
        }
    }

    /**
     * Sets the same texture path on every material in the table.
     */
    public void forceTexture(String texture){
        Enumeration<GLMaterial> iter = materials.elements();
        while(iter.hasMoreElements()){
            GLMaterial mtl = iter.nextElement();
            mtl.map_Kd = texture;
        }
    }

    /**
     * Returns false and changes nothing when no material has that name.
     */
    public boolean forceTexture(String material, String texture){
        if(!materials.containsKey(material)) return false;
        else{
            materials.get(material).map_Kd = texture;
            return true;
        }
    }

    /**
     * Writes the material count as decimal text, then one chunk per material in Hashtable
     * enumeration order; the order does not matter because fromBytes keys materials by name. Any
     * exception makes it return null.
     */
    public byte[] toBytes() {
        byte[] ret=null;
        try {
            ByteArrayOutputStream outstream = new ByteArrayOutputStream();
            outstream.write(GL2ObjData.SignBytes(new String("" + materials.size()).getBytes()));
            // data
            Enumeration<GLMaterial> iter = materials.elements();
            while(iter.hasMoreElements()){
                GLMaterial mtl = iter.nextElement();
                outstream.write(GL2ObjData.SignBytes(mtl.toBytes()));
            }
            ret = outstream.toByteArray();
        }catch (Exception e){}

        return  ret;
    }

    /**
     * Reads the count, then that many chunks, each parsed by GLMaterial.fromBytes from its own
     * start. Materials are added without clearing the table, so loading into a filled set merges.
     * A null count chunk reads no materials. Returns the offset just past the last chunk read.
     */
    public int fromBytes(byte[] data, int offset){
        int cont = 0;
        byte[] countdata = GL2ObjData.ReadBytes(data, offset);
        offset = GL2ObjData.IncOffset(countdata, offset);
        if (countdata != null) {
            cont = Integer.parseInt(new String(countdata));
            for(int g = 0; g< cont; g++) {
                byte[] linedata = GL2ObjData.ReadBytes(data, offset);
                offset = GL2ObjData.IncOffset(linedata, offset);
                GLMaterial newmtl = new GLMaterial();
                // A null chunk still adds a material with default fields under the empty name.
                if(linedata != null) newmtl.fromBytes(linedata, 0);
                materials.put(newmtl.newmtl, newmtl);
            }
        }else{
            return offset;
        }

        return offset;
    }
}
