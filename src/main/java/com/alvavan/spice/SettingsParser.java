package com.alvavan.spice;

import android.util.Log;

import java.io.File;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/*
* Class to parse the XML settings file into a document 
*/
final class SettingsParser {
	/**
	 * Shares its log tag with SettingsServer, so both classes' messages appear under one tag.
	 */
	private static String TAG = "SettingsServer";
	private static SettingsParser ref;
	private Document doc;
	
    private SettingsParser() {}

    public void parseSettings(File f) {
    	// doc is cleared first, so a missing file or a parse failure always leaves it null and
    	// marks the settings invalid.
    	doc = null;
    	if (f.exists()) {
    		Log.e(TAG, "File exists.");
	    	buildDocument(f);
    	}
	    	
    	if (doc != null) {
    		Log.e(TAG, "Parse xml.");
    		// The feature and settings parsers read through getNode, which needs doc to be set, so
    		// they run only after a successful build.
    		SunnoFeatures.getInstance().parse();
    		SunnoSettings.getInstance().parse();
    	} else {
    		// notify settings of failure
    		Log.e(TAG, "Document is empty.");
    		SettingsServer.getInstance().setInvalid();
    	}
    }
	
    // query for the one and only SettingsParser
    public static synchronized SettingsParser getInstance() {
         // Lazily created; synchronized so concurrent callers from the UI and worker threads get
         // the same instance.
         if (ref == null)               
               ref = new SettingsParser();
         return ref;
    }   
    
    // builds an XML document from the settings file
    private void buildDocument(File f) {
		try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // do not resolve external entities where the parser allows it
            try {
                dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (ParserConfigurationException e) {
                // feature not supported by this parser
            }
            dbf.setExpandEntityReferences(false);
            DocumentBuilder db = dbf.newDocumentBuilder();
            doc = db.parse(f);
        } catch(Exception e) {
            e.printStackTrace();
        }
	}
	
    private Document getDocument() {
		return doc;
	}
    
    // returns a node in the document
    public static Node getNode(String element) {
		// Throws NullPointerException if no document has been parsed. When a tag is missing,
		// item(0) returns null.
		NodeList nodeList = getInstance().getDocument().getElementsByTagName(element);
		assert(nodeList.getLength() == 1);
		return nodeList.item(0);
	}
    
    // returns an attribute of a document node
    public static String getNodeAttributeValue(Node node, String attribute) {
		NamedNodeMap attributes = node.getAttributes();
		String value = null;
		// Names are matched case-insensitively, and the last match wins if several differ only in
		// case.
		for(int i = 0; i < attributes.getLength(); i++) {
	        Attr attrib  = (Attr) (attributes.item(i));
	        if (attrib.getName().equalsIgnoreCase(attribute))
	        	value = attrib.getValue();
	    }
		return value;
	}
}
