/*
 * Scans one page's HTML text, held in memory, for Flash movie (.swf) URLs and iframe or frame page
 * URLs, turns each relative reference into an absolute one against the page address without its
 * query string, and adds only new ones to a list the caller passes in and gets back. Flash URLs
 * come from three sources: quoted strings ending in .swf anywhere in the page, embed src
 * attributes, and swfobject, flashobject and AC_FL_RunContent calls in script blocks. Tag scans
 * run in two steps: GetAllHTMLTags cuts out each tag's text, then ParseNext walks that list
 * through the shared cursor _pos, which each scanning method resets to 0 when done. Collected
 * frame URLs can be fetched over HTTP with StartDownloadIframesContent, and the bodies read back
 * with GetAllHTMLinIFrame.
 */
package com.welrato.fb.flashsearch;

import java.net.URI;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * - This class is responsible for parsing HTMl contents 
 * - This class provide function to get/extract flash object URLs from HTML source
 */
public class HelloParser {
	protected boolean _scriptBegin;
	protected String _baseurl;
	/**
	 * Index of the next entry ParseNext reads from a tag list. GetAllIframes, GetAllframes and
	 * GetAllFlashinEmbedTag share it and each sets it back to 0 when its loop ends, so one scan
	 * must finish before another starts.
	 */
	protected int _pos;
	protected String _html;
	protected List<String> listIframeURL;
	/**
	 * Bodies fetched by StartDownloadIframesContent, in URL order. Empty or one-character bodies
	 * are skipped, so positions here need not match listIframeURL.
	 */
	protected List<String> listIframeHTML;
	int indexIframe=0;	
	int indexTotalIframe=0;
	/**
	 * Set true when a download run starts. Clearing it from elsewhere stops the run before the
	 * next URL, and GetAllHTMLinIFrame sets it back to false.
	 */
	public boolean IsAllIframeDownload=false;

	// Constructor for the parser
	public HelloParser(String html,String baseurl) {
		if(baseurl.indexOf("?")>0)
		{
			_baseurl=baseurl.substring(0, baseurl.indexOf("?"));
		}
		else
		{
			_baseurl=baseurl;
		}
		_html = html;
		_pos = 0;
	}
	
	/**
	 * get base url of current HTML page
	 * @return base url without query string
	 */
	public String getBaseUrl(){
		return _baseurl;
	}
	
	/**
	 * 
	 * @param listFlash list of urls where we want to add the new urls if we find
	 * @return updated list
	 */
	public List<String> GetFlashInHTMLString(List<String> listFlash){

		Vector<String> v = new Vector<String>();

		// The dot before swf is unescaped and matches any character. The lazy group can still
		// start at an earlier quote and span several attributes, which the lastIndexOf step below
		// trims back.
		String pattern_SingleQuote = "'(.*?).swf'";
		String pattern_DoubleQuote = "\"(.*?).swf\"";
		Pattern rgx_DoubleQuote = Pattern.compile(pattern_DoubleQuote);
		Matcher matches_DoubleQuote = rgx_DoubleQuote.matcher(_html);

		Pattern rgx_SingleQuote = Pattern.compile(pattern_SingleQuote);
		Matcher matches_SingleQuote = rgx_SingleQuote.matcher(_html);
		String sub;
		while (matches_DoubleQuote .find()) {
			sub=(_html.substring(matches_DoubleQuote.start(), matches_DoubleQuote.end()));

			// Keep from the last quote before the closing one. For the match "x" src="movie.swf",
			// the search from length-2 finds the quote opening movie.swf and gives "movie.swf"
			// with its quotes. Every match starts with a quote, so the search always finds one.
			sub=sub.substring(sub.lastIndexOf('"',sub.length()-2));
			v.add(sub);
		}

		while (matches_SingleQuote .find()) {
			sub=(_html.substring(matches_SingleQuote.start(), matches_SingleQuote.end()));

			sub=sub.substring(sub.lastIndexOf("'",sub.length()-2));
			v.add(sub);
		}

		String FlashUrl;
		// retrieving url.
		Iterator<String> itUrl=v.iterator();

		String[] arrURL;
		while (itUrl.hasNext()) {
			// Double quotes become spaces that trim then removes, and single quotes and
			// backslashes are deleted, so an escaped script string such as \"a.swf\" comes out
			// bare.
			FlashUrl = itUrl.next().replace("\\","").replace((char)34, (char) 32).replace("'","").trim();
			// Any value mentioning http: or https: anywhere is taken as absolute; all others are
			// resolved against _baseurl.
			if(FlashUrl.contains("http:") || FlashUrl.contains("https:"))
			{
				FlashUrl=GetValidFlashUrl(FlashUrl);
				// The list is checked before adding, so a URL already found by this or another
				// scan is not added twice.
				if(FlashUrl.toLowerCase().contains(".swf") && !listFlash.contains(FlashUrl.trim()))
					listFlash.add(FlashUrl.trim());
			}
			else
			{
				arrURL=_baseurl.split("/");
				if(arrURL.length>0)
				{
					if(FlashUrl.indexOf("/") ==0)
					{
						FlashUrl=arrURL[0]+"//"+arrURL[2]+FlashUrl;
					}
					else
					{
						FlashUrl=GetAbsoluteUrlOfFlash(arrURL, FlashUrl);
					}
				}
				else
				{
					FlashUrl=_baseurl+FlashUrl;
				}

				FlashUrl=GetValidFlashUrl(FlashUrl);
				if(FlashUrl.toLowerCase().contains(".swf") && !listFlash.contains(FlashUrl.trim()))
					listFlash.add(FlashUrl.trim());
			}
		}
		
		return listFlash;
	}
	
	/**
	 * cut the url right after its .swf extension
	 * @param strFlashUrl flash url
	 * @return url ending with .swf
	 */
	private String GetValidFlashUrl(String strFlashUrl) 
	{		
		try
		{
		    // Cut right after the first '.swf', in any case, only when at least two characters
		    // follow it. 'a.swf?v=1' becomes 'a.swf', while 'a.swf' and 'a.swf?' stay as they are.
		    // A value without '.swf' also comes back without it, so the callers' check drops it.
		    strFlashUrl=strFlashUrl.toLowerCase().indexOf(".swf")+4 < strFlashUrl.length()-1 ? strFlashUrl.substring(0,strFlashUrl.toLowerCase().indexOf(".swf")+4) : strFlashUrl;
		}
		catch(Exception e)
		{
		}
		
		
		return strFlashUrl;
	}
	
	/*
	 * strip the query string from the url
	 * @param strIfrmUrl
	 * @return url without query string
	 */
	private String GetValidIFrameUrl(String strIfrmUrl) 
	{		
		try
		{
			// As in the constructor, a '?' at index 0 is kept; otherwise everything from the first
			// '?' on is dropped.
			strIfrmUrl=strIfrmUrl.indexOf("?")>0 ? strIfrmUrl.substring(0,strIfrmUrl.indexOf("?")) : strIfrmUrl;
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		
		return strIfrmUrl;
	}
	
	/**
	 * get all iframes in this HTML source
	 * @param listAllIframe list where iframe URL should be added
	 * @return updated list with iframe URL in it
	 */
	public List<String> GetAllIframes(List<String> listAllIframe){

		// A fresh HtmlTag is made for each tag at the end of the loop, so attributes from one
		// iframe never carry into the next.
		HtmlTag objhtmltag=new HtmlTag();

		List<String> listHTMLTags= GetAllHTMLTags("IFRAME");

		String[] arrURL;
		String IframeUrl;
		while(ParseNext("IFRAME", listHTMLTags, objhtmltag))
		{
			if(objhtmltag.getAttributes().get("src")!=null)
			{
				// ParseNext keeps quotes in attribute values, e.g. src="page.html" is stored with
				// its quotes, so they are stripped here.
				IframeUrl=objhtmltag.getAttributes().get("src").replace((char)34, (char) 32).replace("'","").replace("\\","").trim();
				
				// Text from the first ';' on is dropped, so 'page.html;x' becomes 'page.html'.
				if(IframeUrl.contains(";"))
				{
					IframeUrl=IframeUrl.substring(0, IframeUrl.indexOf(";"));
				}
				if(IframeUrl.contains("http:") || IframeUrl.contains("https:"))
				{
					IframeUrl=GetValidIFrameUrl(IframeUrl);
					if( !listAllIframe.contains(IframeUrl) )
						listAllIframe.add(IframeUrl);
				}
				else
				{
					arrURL=_baseurl.split("/");
					if(arrURL.length>0)
					{
						if(IframeUrl.indexOf("/") ==0)
						{
							IframeUrl=arrURL[0]+"//"+arrURL[2]+IframeUrl;
						}
						else
						{
							// Relative names go through the same helper as Flash URLs. That helper
							// only rebuilds the path and does not look at the extension.
							IframeUrl=GetAbsoluteUrlOfFlash(arrURL, IframeUrl);
						}
					}
					else
					{
						IframeUrl=_baseurl+IframeUrl;
					}
					
					IframeUrl=GetValidIFrameUrl(IframeUrl);
					if( !listAllIframe.contains(IframeUrl) )
						listAllIframe.add(IframeUrl);
				}
			}
			
			objhtmltag=new HtmlTag();
		}

		// Reset the shared cursor so the next tag scan starts from its first entry.
		_pos=0;
		listHTMLTags.clear();		
		return listAllIframe;
	}
	
	/**
	 * Same steps as GetAllIframes, but for frame tags. The case-insensitive prefix split also
	 * picks up frameset tags, which are skipped when they have no src.
	 */
	public List<String> GetAllframes(List<String> listAllIframe){

		HtmlTag objhtmltag=new HtmlTag();

		List<String> listHTMLTags= GetAllHTMLTags("FRAME");

		String[] arrURL;
		String IframeUrl;
		while(ParseNext("FRAME", listHTMLTags, objhtmltag))
		{
			if(objhtmltag.getAttributes().get("src")!=null)
			{
				IframeUrl=objhtmltag.getAttributes().get("src").replace((char)34, (char) 32).replace("'","").replace("\\","").trim();
				
				if(IframeUrl.contains(";"))
				{
					IframeUrl=IframeUrl.substring(0, IframeUrl.indexOf(";"));
				}
				if(IframeUrl.contains("http:") || IframeUrl.contains("https:"))
				{
					IframeUrl=GetValidIFrameUrl(IframeUrl);
					if( !listAllIframe.contains(IframeUrl) )
						listAllIframe.add(IframeUrl);
				}
				else
				{
					arrURL=_baseurl.split("/");
					if(arrURL.length>0)
					{
						if(IframeUrl.indexOf("/") ==0)
						{
							IframeUrl=arrURL[0]+"//"+arrURL[2]+IframeUrl;
						}
						else
						{
							IframeUrl=GetAbsoluteUrlOfFlash(arrURL, IframeUrl);
						}
					}
					else
					{
						IframeUrl=_baseurl+IframeUrl;
					}
					
					IframeUrl=GetValidIFrameUrl(IframeUrl);
					if( !listAllIframe.contains(IframeUrl) )
						listAllIframe.add(IframeUrl);
				}
			}
			
			objhtmltag=new HtmlTag();
		}

		_pos=0;
		listHTMLTags.clear();		
		return listAllIframe;
	}
	
	/**
	 * Resolves each embed src. A URL is kept only if it still contains '.swf' after truncation and
	 * is not already in the list.
	 */
	public List<String> GetAllFlashinEmbedTag(List<String> listAllFlash){

		HtmlTag objhtmltag=new HtmlTag();

		List<String> listHTMLTags= GetAllHTMLTags("EMBED");
		
		String[] arrURL;
		String FlashUrl;
		while(ParseNext("EMBED", listHTMLTags, objhtmltag))
		{
			if(objhtmltag.getAttributes().get("src")!=null)
			{
				FlashUrl=objhtmltag.getAttributes().get("src").replace((char)34, (char) 32).replace("'","").replace("\\","").trim();
				if(FlashUrl.contains("http:") || FlashUrl.contains("https:"))
				{
					FlashUrl=GetValidFlashUrl(FlashUrl);
					if(FlashUrl.toLowerCase().contains(".swf") && !listAllFlash.contains(FlashUrl.trim()))
						listAllFlash.add(FlashUrl.trim());
				}
				else
				{
					arrURL=_baseurl.split("/");
					if(arrURL.length>0)
					{
						if(FlashUrl.indexOf("/") ==0)
						{
							FlashUrl=arrURL[0]+"//"+arrURL[2]+FlashUrl;
						}
						else
						{
							FlashUrl=GetAbsoluteUrlOfFlash(arrURL, FlashUrl);
						}
					}
					else
					{
						FlashUrl=_baseurl+FlashUrl;
					}
					
					FlashUrl=GetValidFlashUrl(FlashUrl);
					if(FlashUrl.toLowerCase().contains(".swf") && !listAllFlash.contains(FlashUrl.trim()))
						listAllFlash.add(FlashUrl.trim());
				}
			}
			
			objhtmltag=new HtmlTag();
		}

		_pos=0;
		listHTMLTags.clear();		
		return listAllFlash;
	}
	
	/*
	 * create the absolute url
	 * @param arrBaseUrl base url split on "/"
	 * @param FlashUrl relative url
	 * @return absolute url
	 */
	private String GetAbsoluteUrlOfFlash(String[] arrBaseUrl, String FlashUrl) 
	{
		String basepath="";
		
		// Every branch rebuilds the base from the split parts, each followed by "/", and appends
		// the relative part without its leading dots. The scheme and host (the first three parts)
		// always stay, however far the dots climb.
		int hostParts=Math.min(3, arrBaseUrl.length);
		if(FlashUrl.indexOf("./")==0)
		{
			if(arrBaseUrl[arrBaseUrl.length-1].contains(".") || arrBaseUrl[arrBaseUrl.length-1] == "")
			{
				basepath="";
				for(int fslashindex=0; fslashindex < Math.max(arrBaseUrl.length-1, hostParts); fslashindex++)
				{
					basepath+=arrBaseUrl[fslashindex]+"/";
				}

				return basepath+ FlashUrl.substring(2);
			}
			else
			{
				basepath="";
				for(int fslashindex=0; fslashindex < arrBaseUrl.length; fslashindex++)
				{
					basepath+=arrBaseUrl[fslashindex]+"/";
				}

				return basepath+ FlashUrl.substring(2);
			}
		}
		else if(FlashUrl.indexOf("../")==0 && FlashUrl.indexOf("../../")!=0)
		{
			if(arrBaseUrl[arrBaseUrl.length-1].contains(".") || arrBaseUrl[arrBaseUrl.length-1] == "")
			{
				basepath="";
				for(int fslashindex=0; fslashindex < Math.max(arrBaseUrl.length-2, hostParts); fslashindex++)
				{
					basepath+=arrBaseUrl[fslashindex]+"/";
				}

				return  basepath+ FlashUrl.substring(3);
			}
			else
			{
				basepath="";
				for(int fslashindex=0; fslashindex < Math.max(arrBaseUrl.length-1, hostParts); fslashindex++)
				{
					basepath+=arrBaseUrl[fslashindex]+"/";
				}

				return  basepath+ FlashUrl.substring(3);
			}
		}
		else if(FlashUrl.indexOf("../../")==0 && FlashUrl.indexOf("../../../")!=0)
		{
			// Each extra '../' removes one more part and three more leading characters. Each test
			// excludes the next deeper prefix, so only one branch applies.
			if(arrBaseUrl[arrBaseUrl.length-1].contains(".") || arrBaseUrl[arrBaseUrl.length-1] == "")
			{
				basepath="";
				for(int fslashindex=0; fslashindex < Math.max(arrBaseUrl.length-3, hostParts); fslashindex++)
				{
					basepath+=arrBaseUrl[fslashindex]+"/";
				}

				return  basepath+ FlashUrl.substring(6);
			}
			else
			{
				basepath="";
				for(int fslashindex=0; fslashindex < Math.max(arrBaseUrl.length-2, hostParts); fslashindex++)
				{
					basepath+=arrBaseUrl[fslashindex]+"/";
				}

				return  basepath+ FlashUrl.substring(6);
			}
			
		}
		else if(FlashUrl.indexOf("../../../")==0)
		{
			if(arrBaseUrl[arrBaseUrl.length-1].contains(".") || arrBaseUrl[arrBaseUrl.length-1] == "")
			{
				basepath="";
				for(int fslashindex=0; fslashindex < Math.max(arrBaseUrl.length-4, hostParts); fslashindex++)
				{
					basepath+=arrBaseUrl[fslashindex]+"/";
				}

				return  basepath+ FlashUrl.substring(9);
			}
			else
			{
				basepath="";
				for(int fslashindex=0; fslashindex < Math.max(arrBaseUrl.length-3, hostParts); fslashindex++)
				{
					basepath+=arrBaseUrl[fslashindex]+"/";
				}

				return  basepath+ FlashUrl.substring(9);
			}
			
		}
		else
		{
			if(arrBaseUrl.length>3 && (arrBaseUrl[arrBaseUrl.length-1].contains(".") || arrBaseUrl[arrBaseUrl.length-1] == ""))
			{
				basepath="";
				for(int fslashindex=0; fslashindex < arrBaseUrl.length-1; fslashindex++)
				{
					basepath+=arrBaseUrl[fslashindex]+"/";
				}

				FlashUrl=basepath+ FlashUrl;
			}
			else
			{
				basepath="";
				for(int fslashindex=0; fslashindex < arrBaseUrl.length; fslashindex++)
				{
					basepath+=arrBaseUrl[fslashindex]+"/";
				}

				FlashUrl=basepath+FlashUrl;
			}
		}

		return FlashUrl;
	}

	/**
	 * get flash URL from all javascript used in HTML source
	 * @param listAllFlash list to be updated with flash URLs
	 * @return updated list
	 */
	public List<String> GetAllFlashInJS(List<String> listAllFlash){
		// Piece 0 is the text before the first <script, so the loop starts at 1. The split ignores
		// case.
		String[] list_Javascript= splitString(_html,"<script");
		String[] arrScriptObject, arrFlashObject,arrRunContentFlashObject,arrSwfobject;
		String[] arrURL;
		String ScriptContent= "";
		for(int i=1; i < list_Javascript.length; i++  )
		{
			// Piece 0 is the script body up to '</script>', with the rest of the opening tag
			// included. Text after the closing tag is ignored.
			arrScriptObject=splitString(list_Javascript[i], "</script>");

			if(arrScriptObject.length>0)
			{
				ScriptContent=arrScriptObject[0]; 

				arrSwfobject=getSWFObjectinScript(ScriptContent);
				arrFlashObject=getFlashObjectinJavaScript(ScriptContent);
				arrRunContentFlashObject=getRunContentFlashObjectinJavaScript(ScriptContent);

				String FlashUrl; 

				// Slot 0 of each extractor's array is never filled, and failed slots stay null,
				// hence the null test.
				for(int j=0; j<arrSwfobject.length; j++)
				{
					if(arrSwfobject[j] != null)
					{
						if((arrSwfobject[j] != "") & (arrSwfobject[j].contains(".swf")))
						{
							FlashUrl= arrSwfobject[j].replace((char)34, (char) 32).replace("'","").replace("\\","").trim();
							// Only relative values are resolved; absolute ones go straight to
							// truncation.
							if(!FlashUrl.contains("http:") && !FlashUrl.contains("https:"))
							{
								arrURL=_baseurl.split("/");
								if(arrURL.length>0)
								{
									if(FlashUrl.indexOf("/") ==0)
									{
										FlashUrl=arrURL[0]+"//"+arrURL[2]+FlashUrl;
									}
									else
									{
										FlashUrl=GetAbsoluteUrlOfFlash(arrURL, FlashUrl);
									}
								}
								else
								{
									FlashUrl=_baseurl+FlashUrl;
								}
							}
							FlashUrl=GetValidFlashUrl(FlashUrl);
							if(FlashUrl.toLowerCase().contains(".swf") && !listAllFlash.contains(FlashUrl.trim()))
								listAllFlash.add(FlashUrl.trim());
						}
					}
				}

				for(int j=0; j<arrFlashObject.length; j++)
				{
					if(arrFlashObject[j] != null)
					{
						if((arrFlashObject[j] != "") & (arrFlashObject[j].contains(".swf")))
						{
							FlashUrl= arrFlashObject[j].replace((char)34, (char) 32).replace("'","").replace("\\","").trim();
							if(!FlashUrl.contains("http:") && !FlashUrl.contains("https:"))
							{
								arrURL=_baseurl.split("/");
								if(arrURL.length>0)
								{
									if(FlashUrl.indexOf("/") ==0)
									{
										FlashUrl=arrURL[0]+"//"+arrURL[2]+FlashUrl;
									}
									else
									{
										FlashUrl=GetAbsoluteUrlOfFlash(arrURL, FlashUrl);
									}
								}
								else
								{
									FlashUrl=_baseurl+FlashUrl;
								}
							}

							FlashUrl=GetValidFlashUrl(FlashUrl);
							if(FlashUrl.toLowerCase().contains(".swf") && !listAllFlash.contains(FlashUrl.trim()))
								listAllFlash.add(FlashUrl.trim());
						}
					}
				}

				// The extractor has already appended '.swf' to these values, so a src given
				// without an extension still passes the filter.
				for(int j=0; j<arrRunContentFlashObject.length; j++)
				{
					if(arrRunContentFlashObject[j] != null)
					{
						if((arrRunContentFlashObject[j] != "") & (arrRunContentFlashObject[j].contains(".swf")))
						{
							FlashUrl= arrRunContentFlashObject[j].replace((char)34, (char) 32).replace("'","").replace("\\","").trim();
							
							if(!FlashUrl.contains("http:") && !FlashUrl.contains("https:"))
							{
								arrURL=_baseurl.split("/");
								if(arrURL.length>0)
								{
									if(FlashUrl.indexOf("/") ==0)
									{
										FlashUrl=arrURL[0]+"//"+arrURL[2]+FlashUrl;
									}
									else
									{
										FlashUrl=GetAbsoluteUrlOfFlash(arrURL, FlashUrl);
									}
								}
								else
								{
									FlashUrl=_baseurl+FlashUrl;
								}									
							}
							FlashUrl=GetValidFlashUrl(FlashUrl);
							if(FlashUrl.toLowerCase().contains(".swf") && !listAllFlash.contains(FlashUrl.trim()))
								listAllFlash.add(FlashUrl.trim());

						}
					}
				}
				arrSwfobject=null;
				arrFlashObject=null;
			}
		}
		list_Javascript=null;
		return listAllFlash;
	}
	
	/**
	 * get swf objects from script
	 * @param ScriptValue javascript code source
	 * @return string array with swf objects containing extension .swf
	 */
	private String[] getSWFObjectinScript(String ScriptValue) {
		// The split is case-insensitive, so both swfobject.embedSWF(...) and new SWFObject(...)
		// split here. Each later piece starts right after the word.
		String[] arrSwfObject= splitString(ScriptValue,"swfobject");
		String[] SWFobjects=new String[arrSwfObject.length];

		for(int i=1; i<arrSwfObject.length; i++  )
		{

			try{
				// Trace: the piece .embedSWF("movie.swf", "box") has '(' at 9 and ',' at 21, so
				// argStart is 10 and argLength is 11. The slot gets "movie.swf" with its quotes,
				// which the caller strips.
				int argStart=arrSwfObject[i].indexOf("(")+1;
				int commaIndex=arrSwfObject[i].indexOf(",");
				int argLength=arrSwfObject[i].indexOf("(");
				// length of the first argument
				argLength=commaIndex - argLength - 1;
				
				// argStart is never -1. argLength is -1 only when the piece has neither '(' nor
				// ','. Other bad pieces throw in substring, and the catch leaves the slot null.
				if (argStart != -1 && argLength != -1)
				{
					SWFobjects[i]=arrSwfObject[i].substring(argStart, argStart + argLength); 					
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}

		}
		arrSwfObject=null;
		return SWFobjects;
	}

	/**
	 * flash object in JavaScript code
	 * @param ScriptValue JavaScript source 
	 * @return string array with flash object containing .swf extension
	 */
	private String[] getFlashObjectinJavaScript(String ScriptValue) {
		String[] arrFlashObject= splitString(ScriptValue,"flashobject");
		String[] Flashobjects=new String[arrFlashObject.length];

		for(int i=1; i<arrFlashObject.length; i++  )
		{

			try{
				// Takes the text between the first '(' and the first ','. If the comma comes first
				// or is missing, substring throws and the slot stays null.
				Flashobjects[i]=arrFlashObject[i].substring(arrFlashObject[i].indexOf("(")+1, arrFlashObject[i].indexOf(",")); 
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}

		}
		arrFlashObject=null;
		return Flashobjects;
	}
	
	/**
	 * get flash object from the AC_FL_RunContent calls in the source
	 * @param ScriptValue javascript code source
	 * @return string array with swf objects containing extension .swf
	 */
	private String[] getRunContentFlashObjectinJavaScript(String ScriptValue) {
		String[] arrFlashObject= splitString(ScriptValue,"AC_FL_RunContent");
		String[] Flashobjects=new String[arrFlashObject.length];

		for(int i=1; i<arrFlashObject.length; i++  )
		{

			try{

				// parameters of the AC_FL_RunContent call
				int index=arrFlashObject[i].indexOf(")");
				if(index != -1)
				{
					// Starts at 1, taking the '(' to follow the name directly, and stops at the
					// first ')'. For ('width','100','src','movie') the list holds the four quoted
					// arguments.
					String strRunContent = arrFlashObject[i].substring(1, index);
					String[] strRunContentList=strRunContent.split(",");
					for(int indexPara=0; indexPara<strRunContentList.length; indexPara++)
					{
						// Arguments come in name, value pairs. The name is matched with or without
						// single quotes, after lowercasing and trimming.
						if(strRunContentList[indexPara].toLowerCase().replace("/r/n", "").trim().equals("'src'") || strRunContentList[indexPara].toLowerCase().replace("/r/n", "").trim().equals("src"))
						{
							if(strRunContentList[indexPara+1] != null)
							{
								if(!strRunContentList[indexPara+1].contains("?"))
								{
									// The value gets '.swf' appended: 'movie' becomes movie.swf,
									// and 'movie?v=2' is cut at '?' first. A 'src' in last place
									// has no value, so indexing past the end throws and the catch
									// leaves the slot null.
									Flashobjects[i]=strRunContentList[indexPara+1].replace("'", "").trim()+".swf";
								}
								else
								{
									Flashobjects[i]=strRunContentList[indexPara+1].substring(0,strRunContentList[indexPara+1].indexOf("?")).replace("'", "").trim()+".swf";
								}
								
								// Only the first src pair of each call is used.
								break;
							}
						}
					}
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}

		}
		arrFlashObject=null;
		return Flashobjects;
	}

	/**
	 * Get the content of HTML tag
	 * @param TagName name of the tag
	 * @return list of the tag contents
	 */
	public List<String> GetAllHTMLTags(String TagName)
	{
		// The split ignores case, and each piece is rebuilt with the lower-case tag name.
		String s=TagName.toLowerCase();

		List<String> TagList= new ArrayList<String>();
		String[] arrTags = splitString(_html, "<"+s);
		String TableTagContent;
		for(int i=1; i<arrTags.length; i++  )
		{

			try{
				// Example: the piece ' src="a.html"></iframe>' has its end tag at 14, which gives
				// '<iframe src="a.html">'. Without a lower-case closing tag, the tag text ends at
				// its first '>' instead. An end tag at index 0 yields nothing.
				int indexofEndTag=arrTags[i].indexOf("</"+s+">");
				if(indexofEndTag >0 )
				{
					TableTagContent="<"+s+arrTags[i].substring(0,indexofEndTag  ); 
					TagList.add(TableTagContent);
				}
				else if(indexofEndTag == -1)
				{
					indexofEndTag=arrTags[i].indexOf(">");
					if(indexofEndTag > 0)
					{
						TableTagContent="<"+s+arrTags[i].substring(0,indexofEndTag+1 ); 
						TagList.add(TableTagContent);
					}
				}

			}
			catch(Exception e)
			{
				e.printStackTrace();
			}

		}				

		return TagList;

	}

	/**
	 * Get all the attribute value of the given tag
	 * @param TagName
	 * @param tagContents
	 * @param tag
	 * @return true if a tag was parsed
	 */
		public boolean ParseNext(String TagName,List<String> tagContents, HtmlTag tag )
	{
		boolean found=false;		
		Hashtable<String,String> attributes=null;
		String[] arrTagContent;
		String[] tagContentAttributes;
		// A null or empty list, a cursor past the end, or any exception returns false without
		// moving _pos, which ends the callers' while loops.
		if(!( (tagContents == null) ||  (tagContents.size()==0) ))
		{
			try
			{
				if(_pos < tagContents.size() )
				{
					// Piece 0 holds the tag name and attributes. Piece 1, if any, is the text up
					// to the next '>', stored as content.
					arrTagContent=tagContents.get(_pos).trim().split(">");
					if(arrTagContent.length > 1)
						tag.setContent(arrTagContent[1]); 

					// Attributes are split on single spaces and then on '='. So src="a b.swf" is
					// cut at the space, src="a.swf?x=1" keeps only "a.swf?x, and quotes stay in
					// the value.
					tagContentAttributes = arrTagContent[0].trim().split(" ");
					if(tagContentAttributes.length>0 )
					{					
						attributes=new Hashtable<String,String>();					
						tag.setAttributes(attributes);
					}

					for(int i=0; i<tagContentAttributes.length ; i++)
					{
						if(tagContentAttributes[i] != "" & tagContentAttributes[i].contains("=") )
						{
							String[] KeyValueOfTag = tagContentAttributes[i].trim().split("=");
							if(KeyValueOfTag.length >=2 )
							{
								// Keys are lowercased so SRC and src match; a repeated attribute
								// overwrites the earlier one.
								attributes.put(KeyValueOfTag[0].toLowerCase(), KeyValueOfTag[1]);
							}
						}
					}
					found=true;
					_pos =_pos + 1 ;
					return true;
				}
			}
			catch(Exception e)
			{

			}
		}

		return found;

	}
		
	/**
	 * Returns the fetched bodies only when at least one exists, else null. Handing them out also
	 * drops the URL list and clears IsAllIframeDownload.
	 */
	public List<String> GetAllHTMLinIFrame(){
		if(listIframeHTML != null && listIframeHTML.size() > 0 )
		{
			listIframeURL=null;
			IsAllIframeDownload=false;
			return listIframeHTML;
		}
		else
			return null;
	}
	
	public void StartDownloadIframesContent(List<String> listIframe)
	{
		IsAllIframeDownload=true;
		// Keeps the caller's list itself, not a copy. Downloads then run one after another on the
		// calling thread, which blocks until every URL is tried or the flag is cleared.
		listIframeURL=listIframe;
		indexTotalIframe=listIframeURL.size();	
		listIframeHTML = new ArrayList<String>();
		
		for(Iterator<String> it= listIframeURL.iterator(); it.hasNext() && IsAllIframeDownload ; )
		{
			String htmlSource=getURLContent(it.next());
			// getURLContent returns "" on any failure, so this drops failed fetches along with
			// one-character bodies.
			if(htmlSource.length()>1)
			{				
				listIframeHTML.add(htmlSource);	
			}
		}
	}
	
	public String getURLContent(String url) {
		try{
			// A new DefaultHttpClient is made per call. BasicResponseHandler returns the body for
			// a 2xx status and throws for 300 or above, which, like a malformed URI or an I/O
			// error, gives an empty string here.
			DefaultHttpClient httpClient = new DefaultHttpClient();
			HttpGet httpGet = new HttpGet(url);
			httpGet.setURI(new URI(url));
			ResponseHandler <String> resHandler = new BasicResponseHandler();
			return httpClient.execute(httpGet, resHandler);
		}
		catch (Exception e){
			e.printStackTrace();

			return "";
		}
	};

	/**
	 * - this method is similar to JAVA string split, but matches the separator case-insensitively
	 * 
	 * @param htmlSource
	 * @param separatorString
	 * @return
	 */
	public  String[] splitString(String htmlSource,
			String separatorString) 
	{
		// Unlike String.split, the separator is literal text, not a regex, and leading and
		// trailing pieces are kept even when empty. For example,
		// splitString("a<SCRIPT>b<script>c", "<script") gives "a", ">b", ">c".
		int oldindex=0,newIndex;
		String s=separatorString.toLowerCase();
		
		Vector<String> splitVector = new Vector<String>();
		
		while(oldindex != -1)
		{
			// The search runs on a lowercased copy, while the pieces are cut from the original
			// text, so their case is preserved.
			newIndex=htmlSource.toLowerCase().indexOf(s,oldindex);
			if(newIndex == -1)
			{
				String sub1= htmlSource.substring(oldindex);				
				splitVector.add(sub1);
				oldindex=-1;
			}
			if(newIndex != -1)
			{
				System.out.println("index is " + newIndex);
				String sub=htmlSource.substring(oldindex,newIndex); 
				splitVector.add(sub);
				// Resume just past the separator; an empty separator would never advance and would
				// loop forever.
				oldindex=newIndex+s.length();
			}
		}
		
		String[] arr=new String[splitVector.size()];
		splitVector.copyInto(arr);
		return arr;
	}
}
