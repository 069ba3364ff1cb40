package com.welrato.fb.offline;

import android.content.Context;
import android.database.sqlite.SQLiteException;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.welrato.fb.db.Database;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.regex.Pattern;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.ByteArrayBuffer;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Utility class for offline Browsing
 * 
 * This class is used to parse html string with jsoup And Download
 * image,HTML,css by jsoup.parse. This class is used to perform HTML Convert
 * operation, store IMAGE,CSS files in SDcard
 * 
 */

public class UtilityOffline {
	String jsoupImgUrl, jsoupImgID, dateTime, Html_imports;
	Document docJsoupParser;
	Context appContext;

	private static final String PATH = "/sdcard/scudweb/";
	/**
	 * The save's start time in milliseconds names both its media folder and its HTML file. It is
	 * static so that static ConvertHtml can read it, and every call overwrites it.
	 */
	static long GlobalTitle;

	/**
	 * getJsoupParser Method is used to make a JsoupParser request for
	 * parsing HTML String
	 * 
	 */
	public void getJsoupParser(String url, Context ctx) {

		// For example, 1700000000000 gives the folder /sdcard/scudweb//1700000000000 and the page
		// /sdcard/scudweb/1700000000000.html. File collapses the doubled slash.
		GlobalTitle = System.currentTimeMillis();

		boolean isPresent = isSdPresent(ctx);

		if (isPresent) {

			try {
				appContext = ctx;
				// The page is fetched here and fetched again inside ConvertHtml.
				docJsoupParser = Jsoup.connect(url).get();

				// Every element with a src attribute is sent to the image downloader, not only img
				// tags.
				Elements media = docJsoupParser.select("[src]");

				Elements imports = docJsoupParser.select("link[href]");
				String path1 = PATH + "/" + GlobalTitle + "";
				makeFolderForMediaNotExit(path1);
				for (Element src : media) {
					jsoupImgUrl = src.attr("abs:src");
					// The name is everything after the last slash, query included. For example,
					// ".../b.png?v=2" gives "b.png?v=2", which fails isValidFileName and is
					// hashed.
					jsoupImgID = jsoupImgUrl.substring(jsoupImgUrl
							.lastIndexOf("/") + 1);
					// Each thread keeps its own copy of the current url and name
					final String imgUrl = jsoupImgUrl;
					final String imgID = jsoupImgID;
					if (src.tagName().equals("img")) {

						// These downloads are not waited for, so ConvertHtml can write the page
						// before the images land.
						new Thread() {
							public void run() {
								DownloadImgFromUrl(imgUrl, imgID,
										GlobalTitle);
							}
						}.start();

					} else {

						new Thread() {
							public void run() {
								DownloadImgFromUrl(imgUrl, imgID,
										GlobalTitle);
							}
						}.start();
					}
				}
				Log.d("Imports: ", "" + imports.size());
				for (Element link : imports) {
					if (link.tagName().equals("link")) {

						try {
							String Html_Imports = link.attr("abs:href");
							String idImport = Html_Imports
									.substring(Html_Imports.lastIndexOf("/") + 1);

							// Stylesheets download one at a time on this thread. A failure on one
							// is logged and the loop continues.
							DownloadFileFromUrl(Html_Imports, idImport,
									GlobalTitle);
						} catch (Exception e) {
							e.printStackTrace();

						}

					}
				}

			} catch (IOException e) {
				e.printStackTrace();
			}
			// This runs even when the fetch above threw IOException, because it sits outside that
			// try.
			ConvertHtml(url, appContext);
		}

	}

	/**
	 * DownloadFileFromUrl() Method is used to download an external css files
	 * and create a new Content inside SDcard
	 * 
	 */
	private void DownloadFileFromUrl(String fileUrl, String fileName,
			long GlobalTitle) {
		// Invalid names are stored under their MD5 hex, as DownloadImgFromUrl does and as
		// ConvertHtml points the page's links.
		if (!isValidFileName(fileName))
			fileName = md5(fileName);
		try {

			HttpClient client = new DefaultHttpClient();
			HttpGet request = new HttpGet(fileUrl);
			InputStream in = client.execute(request).getEntity().getContent();

			BufferedReader reader = new BufferedReader(new InputStreamReader(in));
			String line;
			StringBuilder content = new StringBuilder();
			while ((line = reader.readLine()) != null) {
				content.append(line).append("\n");
			}

			in.close();
			String docFile = content.toString();

			File mFile = new File(PATH + GlobalTitle + "/" + fileName);
			if (!mFile.exists()) {
				if (!mFile.createNewFile()) {
					Log.i("Unable to create File", "");
				}
			}  
			
			// The file opens in append mode, so writing the same name twice in one folder
			// concatenates the contents.
			BufferedOutputStream fos = new BufferedOutputStream(new FileOutputStream(mFile,true));

			
			fos.write(docFile.getBytes());
			fos.flush();
			fos.close();

		}

		catch (IOException e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * DownloadImgFromUrl() Method is used to download an external images and
	 * create a new Content inside SDcard
	 * 
	 */
	private void DownloadImgFromUrl(String imgUrl, String fileName,
			long GlobalTitle) {

		String fileNameVal = "";
		// Names that fail the filename check are replaced by their MD5 hex, matching the rename
		// ConvertHtml applies to img sources.
		if (!isValidFileName(fileName)) {
			fileNameVal = md5(fileName);
		} else {
			fileNameVal = fileName;
		}

		try {

			File mFile = new File(PATH + GlobalTitle + "/"
					+ fileNameVal);
			if (!mFile.exists()) {
				mFile.createNewFile();
			}

			/* Open a connection to that URL. */
			URL url = new URL(imgUrl);
			URLConnection ucon = url.openConnection();
			// A URL whose scheme is not HTTP throws ClassCastException here, which the generic
			// catch below logs.
			HttpURLConnection httpConn = (HttpURLConnection) ucon;
			httpConn.connect();

			/*
			 * Define InputStreams to read from the URLConnection.
			 */
			InputStream is = ucon.getInputStream();
			BufferedInputStream bis = new BufferedInputStream(is);

			/*
			 * Read bytes to the Buffer until there is nothing more to read(-1).
			 */

			ByteArrayBuffer baf = new ByteArrayBuffer(5000);
			int current = 0;
			while ((current = bis.read()) != -1) {
				baf.append((byte) current);
			}

			/* Write the bytes read to the file. */
			
			
			FileOutputStream fos = new FileOutputStream(mFile);
			
			
			fos.write(baf.toByteArray());
			fos.flush();
			fos.close(); 
			
		} catch (MalformedURLException malformedURLException) {
			malformedURLException.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * ConvertHtml() Method is used to Parse HTML with Jsoup, Set external
	 * imports by setting local path, Set images by setting local path,
	 * Store HTML file in SDcard, And Store Domain, Title, URL file inside
	 * Database.
	 * 
	 */
	public static void ConvertHtml(String url, Context cxt) {

		Document docConvertHtml;
		Context DbContext = null;
		String PathDB = "";
		String titleDB = "";
		
		try {

			docConvertHtml = Jsoup.connect(url).get();
			docConvertHtml.select("[src]");
			Elements imports = docConvertHtml.select("link[href]");
			Elements imgTag = docConvertHtml.getElementsByTag("img");

			String imgUrl[] = null, imgName[] = null;
			ArrayList<String> imgAttributeValue = new ArrayList<String>();
			ArrayList<String> importAttributeValue = new ArrayList<String>();

			titleDB = docConvertHtml.title();
			docConvertHtml.absUrl(url);
			DbContext = cxt;

			/* get sourcepath of images */

			for (Element src : imgTag) {

				imgAttributeValue.add(src.attr("abs:src"));
			}
			imgUrl = new String[imgAttributeValue.size()];
			imgName = new String[imgAttributeValue.size()];

			/* Point image sources at the locally saved copies */
			for (int i = 0; i < imgAttributeValue.size(); i++) {
				imgUrl[i] = imgAttributeValue.get(i);
				imgName[i] = imgUrl[i].substring(imgUrl[i].lastIndexOf("/") + 1);
				if (!isValidFileName(imgName[i])) {
					imgName[i] = md5(imgName[i]);
				}
				// The src is rewritten to the relative path "<GlobalTitle>/<name>", so
				// /sdcard/scudweb/<t>.html resolves to the folder /sdcard/scudweb/<t>/.
				imgTag.get(i)
						.attr("src", "" + GlobalTitle + "" + "/" + imgName[i]);
			}

			/* get sourcepath of imports */
			for (Element link : imports) {
				importAttributeValue.add(link.attr("abs:href"));
			}
			String[] importUrl = new String[importAttributeValue.size()];
			String[] importName = new String[importAttributeValue.size()];
			for (int i = 0; i < importAttributeValue.size(); i++) {
				importUrl[i] = importAttributeValue.get(i);
				importName[i] = importUrl[i]
						.substring(importUrl[i].lastIndexOf("/") + 1);
				if (!isValidFileName(importName[i])) {
					importName[i] = md5(importName[i]);
				}
				imports.get(i)
						.attr("href", "" + GlobalTitle + "" + "/" + importName[i]);
			}

			// The page file sits beside its media folder and shares its timestamp name.
			String path = PATH + GlobalTitle + ".html";

			PathDB = path;
			/* Every time new HTML file is made */
			Log.d("Path 353-->", path);
			File mFile = new File(path);

			if (!mFile.exists()) {
				if (!mFile.createNewFile()) {
					Log.i("Unable to create line 198", "");
				}
			}
			byte[] strConvertHtml = docConvertHtml.toString().getBytes();

			BufferedOutputStream fos = new BufferedOutputStream(
					new FileOutputStream(mFile,true));

			
			fos.write(strConvertHtml);
			fos.flush();
			fos.close();
		} catch (IllegalStateException e) {
			e.printStackTrace();
			return;
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}

		// The record is inserted only once the page file is written.
		InsertintoDB(DbContext, PathDB, titleDB, url, getDateTime());

	}

	/**
	 * InsertintoDB() Method is used to insert the operation of Offline Request
	 * in Database.
	 * 
	 */
	private static void InsertintoDB(Context dbContext, String pathDB,
			String titleDB, String domainDB, String dateDB) {
		Database db;
		try {
			db = new Database(dbContext);
			db.insertValue(pathDB, titleDB, domainDB, dateDB);
			db.close();
		} catch (SQLiteException e) {
			e.printStackTrace();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * makeFolderForMediaNotExit() Method is used to make a Archive folder inside
	 * SDcard to store offline files. It is called every time before parsing
	 * the html string for checking correct path.
	 * 
	 */
	public static boolean makeFolderForMediaNotExit(String folderName) {
		boolean isDone = false;
		
		try {
			File folder = new File(folderName);
			if (folder.exists()) {
				isDone = true;
			} else {
				// Returns true if the folder already exists or mkdirs creates it, and false
				// otherwise.
				isDone = folder.mkdirs();
			}
		} catch (Exception e) {
			isDone = false;
		}
		return isDone;
	}

	/**
	 * isValidFileName() Method is used to check that the text is a valid
	 * Windows file name.
	 * 
	 */
	public static boolean isValidFileName(String text) {
		// COMMENTS mode drops bare whitespace and # text, so the space in the last class must be
		// escaped. The match rejects reserved names such as "CON.txt", names ending in a space or
		// dot, and names with no characters.
		Pattern pattern = Pattern
				.compile("# Match a valid Windows filename (unspecified file system).          \n"
						+ "^                                # Anchor to start of string.        \n"
						+ "(?!                              # Assert filename is not: CON, PRN, \n"
						+ "  (?:                            # AUX, NUL, COM1, COM2, COM3, COM4, \n"
						+ "    CON|PRN|AUX|NUL|             # COM5, COM6, COM7, COM8, COM9,     \n"
						+ "    COM[1-9]|LPT[1-9]            # LPT1, LPT2, LPT3, LPT4, LPT5,     \n"
						+ "  )                              # LPT6, LPT7, LPT8, and LPT9...     \n"
						+ "  (?:\\.[^.]*)?                  # followed by optional extension    \n"
						+ "  $                              # and end of string                 \n"
						+ ")                                # End negative lookahead assertion. \n"
						+ "[^<>:\"/\\\\|?*\\x00-\\x1F]*     # Zero or more valid filename chars.\n"
						+ "[^<>:\"/\\\\|?*\\x00-\\x1F\\ .]  # Last char is not a space or dot.  \n"
						+ "$                                # Anchor to end of string.            ",
						Pattern.CASE_INSENSITIVE + Pattern.COMMENTS);
		return pattern.matcher(text).matches();
	}

	/**
	 * isSdPresent() Method is used to check SDcard Presents or Not.
	 * It will return true if SDcard present in External Device Otherwise False..
	 * 
	 */
	public static boolean isSdPresent(Context context) {

		boolean isSDPresent = Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);

		if (isSDPresent) {

			return true;
		} else {

			Toast.makeText(context, "SD-card Not present", Toast.LENGTH_LONG)
					.show();
			return false;
		}
	}

	private final static String md5(final String input) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(input.getBytes());
			byte[] messageDigest = md.digest();
			StringBuffer hexString = new StringBuffer();
			for (int i = 0; i < messageDigest.length; i++) {
				String h = Integer.toHexString(0xFF & messageDigest[i]);
				// Bytes below 0x10 are padded, for example 0x0a becomes "0a", so the result is
				// always 32 hex characters.
				while (h.length() < 2)
					h = "0" + h;
				hexString.append(h);
			}
			return hexString.toString();

		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * getDateTime() Method is used to get Date and time which is Compulsory for
	 * creating time stamp of Offline Request
	 * 
	 */

	public static String getDateTime() {
		// hh runs from 1 to 12, so aa is needed to tell morning from afternoon. With a month
		// abbreviation, these strings do not sort by time.
		DateFormat df = new SimpleDateFormat("yyyy-MMM-dd hh:mm:ss aa");
		return df.format(System.currentTimeMillis());
	}

	public static boolean isDone = false;

}
