/*
 * Reads the "settings" element of the settings document into a map from element paths to lists of
 * attribute lists, with each attribute stored as a "name=value" string. parse stores each
 * top-level element's own attributes under its name, and its children's attributes under
 * "parent/child". getAttributeValue searches those strings for one attribute name, and
 * getSettingsAttributes returns a stored list as is. getSettingsFrequency reads from the node kept
 * by the last parse, so parse must run first.
 */
package com.alvavan.spice;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Attr;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Parse, store and serve application settings
 */
public class SunnoSettings {
    /**
     * For example, <server host="a" port="5"/> gives "server" -> [["host=a","port=5"]];
     * <list><item id="1"/><item id="2"/></list> gives "list/item" -> [["id=1"],["id=2"]].
     */
    private Map<String, ArrayList<ArrayList<String>>> Settings;
    private Node parentNode;
    private String TAG = "SettingsServer";
    
    private SunnoSettings() {
        Settings = new HashMap<String, ArrayList<ArrayList<String>>>(); 
    }

    private static SunnoSettings ref;  
    
    public void parse() {
        parentNode = SettingsParser.getNode("settings");
        
        try {
            // If getNode yields no node, the exception is caught and printed, and the map is left
            // unchanged.
            for (Node memberNode = parentNode.getFirstChild(); memberNode != null; memberNode = memberNode.getNextSibling()) {
                short nodeType = memberNode.getNodeType();
                
                if (nodeType == Node.ELEMENT_NODE) {
                	String nodeName = memberNode.getNodeName();
                    ArrayList<ArrayList<String>> value = new ArrayList<ArrayList<String>>();
                    ArrayList<String> attribSet = new ArrayList<String>();
                    // An element with no attributes of its own gets no entry under its bare name,
                    // though its children may still be stored.
                    if (memberNode.hasAttributes()) {
                        NamedNodeMap attributes = memberNode.getAttributes();

                        ArrayList<String> attribvalue = new ArrayList<String>();
                    	for (int i = 0; i < attributes.getLength(); i++) {
                    		Attr attrib = (Attr) attributes.item(i);
                    		String key = attrib.getName();
                    		attribvalue.add(key + "=" + attrib.getValue());
                    	}

                    	value.add(attribvalue);
                    	Settings.put(nodeName, value);
                    }
                    
                    if (memberNode.hasChildNodes()) {
                    	NodeList childrenNodes = memberNode.getChildNodes();
                    	String currentChild = null;
                    	ArrayList<ArrayList<String>> childAttribSets = new ArrayList<ArrayList<String>>();
                    	
                    	for (int i = 0; i < childrenNodes.getLength(); i++) {
                    		Node childNode = childrenNodes.item(i);
                    		String childNodeName = childNode.getNodeName();
                            // Whitespace text and comments are skipped by their DOM names, so the
                            // indentation between siblings does not end a run of same-named
                            // children.
                            if( (childNodeName.equalsIgnoreCase("#text") == false) &&
                            	(childNodeName.equalsIgnoreCase("#comment") == false) ) {

                            	if(currentChild == null) {
                            		currentChild = childNodeName;
                            	}
                            	
                            	// The comparison only decides whether a new list is needed; the
                            	// list is replaced when the child name changes.
                            	if(currentChild.equals(childNodeName)) {
                        	    	// Child node with same node name
                            	} else {
                            		// re-create childAttribSets
                            		childAttribSets = new ArrayList<ArrayList<String>>();
                            	}
                            	
                    		    if (childNode.hasAttributes()) {
                    			    NamedNodeMap attributes = childNode.getAttributes();
                    			    ArrayList<String> childvalue = new ArrayList<String>();

                    			    for (int k = 0; k < attributes.getLength(); k++) {
                    				    Attr attrib = (Attr) attributes.item(k);
                    				    String key = attrib.getName();
                    				    childvalue.add(key + "=" + attrib.getValue());
                    			    }
                    			
                    			    // childAttribSets is one shared list for a run of same-named children.
                    			    // The first child puts it into the map, and later siblings
                    			    // append to that same stored list. A name that reappears after
                    			    // a different sibling replaces its earlier entry.
                    			    childAttribSets.add(childvalue); 

                        		    Settings.put(nodeName + "/" + childNodeName, childAttribSets);
                        		}

                            	// This runs even for children without attributes, so an
                            	// attribute-less sibling still ends a run.
                            	currentChild = childNodeName;
                           }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    

	public synchronized static  SunnoSettings getInstance() {  
        if (ref == null)
            ref = new SunnoSettings();
        return ref;  
    } 
    

	/**
	 * Returns the settings polling frequency
	 * @return frequency
	 */
    public Long getSettingsFrequency() {
    	// A non-numeric attribute value makes Long.valueOf throw NumberFormatException; the long
    	// is then boxed back to Long.
    	long frequency = Long.valueOf(SettingsParser.getNodeAttributeValue(parentNode, "frequency"));
    	return frequency;
    }
    
    /**
     * Returns the stored list itself, so a caller that edits it changes the stored settings.
     */
    public ArrayList<ArrayList<String>> getSettingsAttributes(String node) {
    	if(Settings.containsKey(node)) {
    		return Settings.get(node);
    	}
    	else {
    	    return null;    		
    	}
    }
    
    /**
     * Returns the first match in list order, e.g. "port" in [["host=a","port=5"]] gives "5". An
     * unknown node returns null without logging, and a missing attribute is logged.
     */
    public String getAttributeValue(String node, String attrib) {
    	String attribValue = null;

    	if(Settings.containsKey(node)) {
            ArrayList<ArrayList<String>> attribSet = Settings.get(node);
    		for(ArrayList<String> item: attribSet) {
    			for(String entry: item) {
    				// Split at the first '=' only, so a value may hold '=' or be empty.
    				String[] nameValue = entry.split("=", 2);

    				// Every entry built by parse contains '=', so index 1 always exists.
    				if(nameValue[0].equals(attrib)) {
    					attribValue = nameValue[1];
    					break;
    				}
    			}
    			
    			if(attribValue != null) {
    				break;
    			}
    		}
    		
    		if(attribValue == null) {
    			Log.v(TAG, "Setting:" + node + ", Attribute:" + attrib + ", not found.");
    		}
    	}
    	
    	return attribValue;
    }

}
