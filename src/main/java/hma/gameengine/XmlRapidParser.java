/*
 * Parses UTF-8 bytes into a tree of Node objects in one pass, character by character, checking
 * only that each end tag matches its open element. Flags track whether the scanner is in a tag
 * name, an attribute name, a quoted attribute value or element text, and each '<' starts a fresh
 * node under the current one. Any exception, such as a mismatched end tag, is printed and stops
 * the scan, leaving root with whatever was built so far.
 */
package hma.gameengine;

import android.util.Log;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Set;

@SuppressWarnings("SpellCheckingInspection")

	public class XmlRapidParser {
		/**
		 * First node created, or null when the input holds no '<'.
		 */
		public Node root=null;

		//----------------------------------------------------------------------------------

		public XmlRapidParser(byte[] data) {
			long timer=System.currentTimeMillis();
			try {
			Node n=null;char c;
			StringBuilder buildName=new StringBuilder();
			StringBuilder buildAttName=new StringBuilder();
			StringBuilder buildAttValue=new StringBuilder();
			StringBuilder buildNodeValue=new StringBuilder();
			boolean first=false;
				boolean ok=false;
			boolean newAtt=false;
			boolean value=false;
			// '#' means the scanner is outside a quoted attribute value; otherwise it holds the
			// quote character that opened the value.
			char invertedComma='#';
			String text=new String(data, "UTF-8");
			for (int b=0;b<text.length();b++) {
				c=text.charAt(b);
			if (c=='<') {
					// Text collected since the last '>' goes to the current node; a later text run
					// for the same node replaces the earlier one.
					if ((n!=null) && (buildNodeValue.length()>0)) {
						n.value=buildNodeValue.toString();
					}
				// End tags also create a node here; it is removed again when its '>' is reached.
				n=new Node(n);
				if (root==null) root=n;
				first=true;
					invertedComma ='#';
					ok=false;
				newAtt=false;
				value=false;
				buildName.setLength(0);
				buildAttName.setLength(0);
				buildAttValue.setLength(0);
				buildNodeValue.setLength(0);
			} else
			if (value) {
				buildNodeValue.append(c);
			} else
			if (first) {
				if (c=='>') {
					String name=buildName.toString();
					if (name.startsWith("/")==true) {
						if (n.parent==null)
							throw new Exception("unexpected end tag ["+name+"]");
						// The temporary node's parent is the element being closed, so the end tag
						// must name that element; afterwards the element's own parent becomes
						// current.
						if (name.equals("/"+n.parent.name)==false)
							throw new Exception("no start tag for end tag ["+name+"]");
						n.parent.children.remove(n);
						// Leaf elements end with children null rather than an empty list.
						if (n.parent.children.isEmpty()==true) {
							n.parent.children=null;
						}
						n=n.parent.parent;
						if (n!=null) value=true; else value=false;
						first=false;
					} else {
						// A '/' right before '>' closes the element at once and returns to its
						// parent.
						if ((b>1) && (text.charAt(b-1)=='/')) {
							// Without a space before it, the slash was taken into the name.
							n.name=ok ? name : name.substring(0, name.length()-1);
							n=n.parent;
							if (n!=null) value=true; else value=false;
							first=false;
						} else {
						n.name=name;
							value=true;
						}
					}
				} else
					if ((invertedComma=='#') && ((c==' ') || (c=='='))) {
						if (ok==false) {
							n.name= buildName.toString();ok=true;
						}
						else
						if ((newAtt==false) && (buildAttName.length()>0)) newAtt=true;
				} else
				if (((c=='"') || (c=='\'')) && (invertedComma=='#')) {
					invertedComma = c;
				} else
				if ((invertedComma!='#') && (invertedComma==c) ) {
							invertedComma ='#';
					if (n.attributes==null) n.attributes=new Hashtable<String, String>();
					n.attributes.put(buildAttName.toString(),buildAttValue.toString());
					newAtt=false;
					buildAttName.setLength(0);
					buildAttValue.setLength(0);
				} else {
					if (ok==false) {
						buildName.append(c);
					} else {
				if (newAtt==false) buildAttName.append(c); else buildAttValue.append(c);
						}
				}
			}
				}
			} catch (Exception e) {e.printStackTrace();}
			Log.e("XmlRapidParse", "Parse completed in: "+(System.currentTimeMillis()-timer)+" miliseconds.");}



		//----------------------------------------------------------------------------------

		public static class Node {
			public Node parent=null;
			public String name="";
			public String value="";
			public Hashtable<String, String> attributes = null;
			public ArrayList<Node> children = null;

			public Node(Node parent) {
				// Attaches the node to the parent's child list, creating the list on first use.
				if (parent!=null)  {
					if (parent.children==null) parent.children=new ArrayList<Node>();
					parent.children.add(this);
					this.parent=parent;
				}
			}

			public Hashtable<String, String> getAttributes() {
				return (attributes);
			}

			public String getNamedAttribute(String name) {
				// Returns null when the node has no attributes or the name is null.
				if ((name==null) || (attributes==null)) return(null);
					return(attributes.get(name));
			}

			public String toString(String ident) {
				Set<String> set;
				 String r=ident+name+", value:"+value+"\n";
				if (attributes!=null) {
					set=attributes.keySet();
					for (String key:set)
						r+=ident+"[attribute#"+key+", value:"+attributes.get(key)+"]\n";
				}
				// Each level of nesting adds "---" to the indent.
				if (children !=null) for (Node n:children) {r+=n.toString(ident+"---");}
				return(r);
			}
		}
	}
