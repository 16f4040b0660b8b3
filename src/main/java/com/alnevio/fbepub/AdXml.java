/*
 * Downloads advertising settings as XML and keeps them in fields that the getters read. adXml()
 * parses one document into a cover tag, an array of content tags and filename/tag pairs for
 * special chapters. callAdItemXml(tagName) parses a per-tag document and appends one map with keys
 * id, image and link for each ad element to dataCache. Both parses run on the calling thread and
 * swallow their failures, so the getters return null or earlier values until a parse succeeds.
 */
package com.alnevio.fbepub;

import android.util.Log;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class AdXml {
	
	private ArrayList<HashMap<String, String>> dataCache = new ArrayList<HashMap<String, String>>(); 
	private String coverTag;
	private String[] contentTag;
	private String[][] specialTag;
	
	public AdXml() {
	}
	
	/**
	 * Runs the parse that fills coverTag, contentTag and specialTag; call it before reading those
	 * getters.
	 */
	public void adXml(){
		adXml("");
	}
	
	//呼叫 ItemXml
	public void callAdItemXml(String tagName) {
		// The tag name sits between a fixed base path and the .xml suffix, so "a1" loads a1.xml
		// from that folder, and the results are appended to getAdData().
		adItemXml("http://store.example/joy/ad_data/"+tagName+".xml");
	}

	public String getCoverTag(){
		return coverTag;
	}
	
	public String[] getContentTag(){
		return contentTag;
	}
	
	/**
	 * Each row holds the chapter filename at index 0 and its ad tag at index 1; null before
	 * parsing or when the special section failed.
	 */
	public String[][] getSpecialTag(){
		return specialTag;
	}
	
	//回傳view數據的array list
	public ArrayList<HashMap<String, String>> getAdData(){
		// Hands out the list itself, so the caller sees later appends and its own changes reach
		// this object.
		return dataCache;
	}
	
	//解析 xml  
	private void adXml(String url_link){
		try {

            URL url = new URL("http://files.example/app/ad.xml");

            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            //禁止 DOCTYPE,避免解析外部實體
            try {
            	dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException pce) {
            	// Fallback for parsers that reject the feature: entity references are then left
            	// unexpanded instead.
            	dbf.setExpandEntityReferences(false);
            }
            DocumentBuilder db = dbf.newDocumentBuilder();
            // Download and parse run on the calling thread; any network or parse failure jumps to
            // the outer catch and leaves all three fields as they were.
            Document doc = db.parse(new InputSource(url.openStream()));
            doc.getDocumentElement().normalize();
            
            
            // Each section has its own try, so a missing cover, content or special block does not
            // stop the others.
            try{
            	//取得封面廣告 tag
            	NodeList nl_cover = doc.getElementsByTagName("cover");
	            Element e_cover = (Element) nl_cover.item(0);
	            NodeList nl_cover_tag = e_cover.getElementsByTagName("tag");
	            // Reads the first text child of the first tag element; a missing cover element or
	            // an empty tag has no such node, throws, and leaves coverTag as "".
	            coverTag = nl_cover_tag.item(0).getChildNodes().item(0).getNodeValue();
            }catch(Exception e){
            	e.printStackTrace();
            	coverTag = "";
            }    

            try{
            	//取得章節廣告 tag
	            NodeList nl_content = doc.getElementsByTagName("content");
				Element e_content = (Element) nl_content.item(0);
				NodeList nl_content_tag = e_content.getElementsByTagName("tag");
				// getElementsByTagName counts descendants at any depth inside the first content
				// element; one empty tag element throws in the loop and discards the whole array
				// as null.
				contentTag = new String[nl_content_tag.getLength()];
				for(int i=0; i<nl_content_tag.getLength(); i++)
				{
					//取得每章的廣告 tag
					contentTag[i] = nl_content_tag.item(i).getChildNodes().item(0).getNodeValue();
				}
            }catch(Exception e){
            	e.printStackTrace();
            	contentTag = null;
            }
			
            try{
            	//取得 special 廣告 tag
            	NodeList nl_special = doc.getElementsByTagName("special");
				Element e_special = (Element) nl_special.item(0);
				NodeList nl_special_tag = e_special.getElementsByTagName("chapter");
				specialTag = new String[nl_special_tag.getLength()][2];  //0: 章節名稱(檔名)   1: 廣告tag
				for(int i=0; i<nl_special_tag.getLength(); i++)
				{
					//取得每章的廣告 tag
					Element eData = (Element) nl_special_tag.item(i);
					// DOM getAttribute returns an empty string for a missing attribute, so rows
					// never hold null for an absent filename or tag.
					specialTag[i][0] = eData.getAttribute("filename");
					specialTag[i][1] = eData.getAttribute("tag");
					Log.v("", "check specialTag:"+specialTag[i][0]+"    "+ specialTag[i][1]);
				}
            }catch(Exception e){
            	e.printStackTrace();
            	specialTag = null;
            }	

            
    	} catch (Exception e) {
            System.out.println("XML Pasing Excpetion = " + e);
    	}
	}

	private void adItemXml(String url_link){
		try {
			Log.v("", "url_link:"+url_link);
            URL url = new URL(url_link);

            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            //禁止 DOCTYPE,避免解析外部實體
            try {
            	dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException pce) {
            	dbf.setExpandEntityReferences(false);
            }
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(new InputSource(url.openStream()));
            doc.getDocumentElement().normalize();
			
            NodeList nl = doc.getElementsByTagName("ad");
			int length = nl.getLength();
			for (int i = 0; i < length; i++) {
				HashMap<String, String> item = new HashMap<String, String>();
				Element e = (Element) nl.item(i);
				String id="";
				// A missing or empty id element throws here and id stays ""; image and link below
				// follow the same rule.
				try{
					NodeList nl_id = e.getElementsByTagName("id");
					id = nl_id.item(0).getChildNodes().item(0).getNodeValue();
				}catch(Exception e2){}
				item.put("id", id);
				
				String image="";
				try{
					NodeList nl_image = e.getElementsByTagName("image");
					image = nl_image.item(0).getChildNodes().item(0).getNodeValue();
				}catch(Exception e2){}
				item.put("image", image);
				
				String link="";
				try{
					NodeList nl_link = e.getElementsByTagName("link");
					link = nl_link.item(0).getChildNodes().item(0).getNodeValue();
				}catch(Exception e2){}
				item.put("link", link);
				// Appends and never replaces, so calling callAdItemXml twice with the same tag
				// stores every ad twice.
				dataCache.add(item);
			}
			
    	} catch (Exception e) {
            System.out.println("XML Pasing Excpetion = " + e);
    	}
	}
}
