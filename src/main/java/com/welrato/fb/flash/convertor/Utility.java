/*
 * Holds the server address and page names, device and display helpers, and the parser that turns
 * the server's status XML into a string table. URL is read from the fbrowserapp.url system
 * property, with a default when it is unset. Each page name is appended to URL to build a request
 * address.
 */
package com.welrato.fb.flash.convertor;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.view.WindowManager;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class Utility {
	public static final String URL = System.getProperty("fbrowserapp.url", "http://203.0.113.10/fbrowserapp/");  
	public static final String PAGE_FLASH = "flashurlan.php";
	public static final String PAGE_CONVERT_REQUEST = "flashconverteran.php";
	public static final String PAGE_DOWNLOAD_FLASH = "downloadflashwm.php";
	public static final String PAGE_FLASH_ACK = "ackdownloadflash.php";
	public static final String PAGE_FLASH_NOT_FOUND = "flashnotfoundreport.php";
	public static String getDeviceId(Context con){
		TelephonyManager tManager = (TelephonyManager)con.getSystemService(Context.TELEPHONY_SERVICE);
		return tManager.getDeviceId()+9;
	}
	
	public static int getHeight(Context context) {
        WindowManager mWinMgr = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        // Both sizes are the default display's, in pixels, and are sent with each flash entry in
        // the upload XML.
        return mWinMgr.getDefaultDisplay().getHeight();
    }
     

    public static int getWidth(Context context) {
        WindowManager mWinMgr = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        return mWinMgr.getDefaultDisplay().getWidth();
    }
    /**
     * Returns one row per flash element, found at any depth, holding four strings in the order of
     * tags; only the first matching child for each tag is read. Returns null when there is no
     * flash element or when parsing fails.
     */
    public static String[][] parseXml(String xml) {
    	String[][] data=null;
    	String[] tags={"flashid","flashurl","flashsize","status"};
          try {

           DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
           try {
               // refuse DOCTYPE declarations so no external entities get resolved
               dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
           } catch (ParserConfigurationException pce) {
               // If the parser does not support that feature, entity references are at least left
               // unexpanded.
               dbf.setExpandEntityReferences(false);
           }
           DocumentBuilder db = dbf.newDocumentBuilder();
           Document doc = db.parse(new InputSource(new StringReader(xml)));

          // normalize merges adjacent text nodes, so reading only the first child below still gets
          // the whole text of a simple element.
          doc.getDocumentElement().normalize();
           NodeList nodeList = doc.getElementsByTagName("flash");
           if(nodeList.getLength()>0){
           data=new String[nodeList.getLength()][4];
           for (int s = 0; s < nodeList.getLength(); s++) {
            Node flashNode = nodeList.item(s);
              Element flashElement = (Element) flashNode;
              for(int j=0;j<4;j++){
              Element tagElement = (Element) flashElement.getElementsByTagName(tags[j]).item(0);
            // A missing or empty tag yields "":
            // <flash><flashid>7</flashid><status>2</status></flash> gives {"7", "", "", "2"}.
            if(tagElement==null){
            	data[s][j]="";
            }else{
              NodeList tagChildren = tagElement.getChildNodes();
              if(tagChildren==null){
            	  data[s][j]="";
              }else{
            	  if ((tagChildren .getLength())>0) {
                  data[s][j]=((tagChildren.item(0)).getNodeValue());  
            	  }else{
            		  data[s][j]="";
            	  }
              }}
             }
           }
         }
          } catch (Exception e) {
          data=null;
         }
         return data;
        }
}
