/*
 * Flattens the "feature" element of the settings document into a string map and answers
 * per-feature display queries. parse walks each element child, storing its attributes as
 * "name/attr" and its children's attributes as "name/child/attr". isFeatureEnable, isFeatureHide
 * and getFeatureName then look up "feat/display" or "feat/displayname". Until parse runs, every
 * query returns its default. A later parse overwrites matching keys but keeps keys that no longer
 * appear.
 */
package com.alvavan.spice;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Attr;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SunnoFeatures {
    /**
     * For example, <voip display="enable"/> is stored as "voip/display" -> "enable".
     */
    private Map<String, String> Features; 
    private Node parentNode;
    private String TAG = "SettingsServer";

    private SunnoFeatures() {
        Features = new HashMap<String, String>();        
    }

    private static SunnoFeatures ref;  
    
    public synchronized static  SunnoFeatures getInstance() {  
        if (ref == null)
            ref = new SunnoFeatures();
        return ref;  
    } 
    
    public void parse() {
        parentNode = SettingsParser.getNode("feature");

        try {         	
            // If getNode yields no node, the exception is caught and printed below and the map is
            // left unchanged.
            for (Node memberNode = parentNode.getFirstChild(); memberNode != null; memberNode = memberNode.getNextSibling()) {
                if (memberNode.getNodeType() == Node.ELEMENT_NODE) {
                    String nodeName = memberNode.getNodeName();

                    if (memberNode.hasAttributes()) {
                        NamedNodeMap attributes = memberNode.getAttributes();
                        
                        for (int i = 0; i < attributes.getLength(); i++) {
                            Attr attrib = (Attr) attributes.item(i);
                            String key = attrib.getName();
                            
                            String value = attrib.getValue();
                            Features.put(nodeName + "/" + key, value);
                        }
                    }

                    if (memberNode.hasChildNodes()) {
                        NodeList childrenNodes = memberNode.getChildNodes(); 
                        
                        // Children are not filtered by type, but text and comment nodes report no
                        // attributes, so they add no entries.
                        for (int i = 0; i < childrenNodes.getLength(); i++) {
                        	Node childNode = childrenNodes.item(i);
                        	String childNodeName = childNode.getNodeName();
                        	
                            if (childNode.hasAttributes()) {
                                NamedNodeMap attributes = childNode.getAttributes();

                    		    for (int k = 0; k < attributes.getLength(); k++) {
                        		    Attr attrib = (Attr) attributes.item(k);
                        		    String key = attrib.getName();
                        		    String value = attrib.getValue();
                        		    Features.put(nodeName + "/" + childNodeName + "/" + key, value);
                    		    }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Display values are matched case-sensitively against the exact constant names.
     */
    private enum Display {
		enable, disable, hide;
		
		/**
		 * Checked before valueOf, which would throw IllegalArgumentException for any other string.
		 */
		private static boolean contains(String test) {
	        for (Display c : Display.values()) {
	            if (c.name().equals(test)) {
	            	return true;
	            }
	        }
	        return false;
	    }
	}

    /**
     * Checks whether specific feature is enable
     * @param feat
     * @return boolean is feat enable
     */
    public boolean isFeatureEnable(String feat) {
    	// True only for exactly "enable"; a missing, empty, unknown, "disable" or "hide" value
    	// gives false.
    	boolean enable = false;
        String s = Features.get(feat + "/display");
        
        if (s != null && !s.equals("")) {
        	if (Display.contains(s)) {
        		if (Display.valueOf(s) == Display.enable) {
        			enable = true; 
		    	} else {
		    		enable = false;
	    		}
        	}  
	    }
        
        return enable;
    }
    
    /**
     * Checks whether specific feature is hide
     * @param feat
     * @return boolean is feat hide
     */
    public boolean isFeatureHide(String feat) {
    	// Defaults to hidden: a missing, empty or unknown value such as "Hide" returns true, and
    	// only "enable" or "disable" returns false.
    	boolean hide = true;
        String s = Features.get(feat + "/display");
        
        if (s != null && !s.equals("")) {
        	if (Display.contains(s)) {
        		if (Display.valueOf(s) == Display.hide) {
        			hide = true;
        		} else {
        			hide = false;
        		}
        	}
        }
        
        return hide;
    }
    
    /**
     * Gets the display name of the feature
     * @param feat
     * @return display name
     */
    public String getFeatureName(String feat) {
        // A missing display name comes back as "" rather than null.
        String s = Features.get(feat + "/displayname");
        if (s == null)
            s = "";
        return s;
    }

}
