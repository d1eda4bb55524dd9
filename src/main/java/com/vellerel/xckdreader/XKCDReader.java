/*
 * Reads xkcd comics from the mobile site by scraping with Jsoup into fields inherited from
 * AbstractReader. startUp fetches the home page once and sets comicNumber and highestComic one
 * past the number in the link whose accesskey is "p". comicReload fetches the current comic's page
 * and takes the title, hover text and image source from the first image whose src contains
 * "comics". afterComicLoad shows that image and the number. The special button shows the hover
 * text in a dialog.
 */
package com.vellerel.xckdreader;

import android.app.AlertDialog;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

// THIS IS ACTIVITY CLASS FOR READING XKCD COMICS

public class XKCDReader extends AbstractReader {
	private String siteBase =  "http://m.xkcd.com/";
	private String connector = siteBase + Integer.toString(comicNumber);
	private Document doc = null;
	private Document home = null;
	private Elements links = null;

    @Override
	public void comicReload() throws IOException {
		connector = siteBase + Integer.toString(comicNumber);
		doc = Jsoup.connect(connector).get();
		Elements images = doc.select("img");
		// If no image matches, no exception is thrown and the title, hover text and link keep the
		// previous comic's values.
		for (Element e : images) {
			if (!e.attr("src").contains("comics")) {
		   		continue;
		   	}  
		   	comicTitle = e.attr("alt");
	        hoverText = e.attr("title");
	        comicLink = e.attr("src");
	        break;
	   	}
        // Built after the loop, so it uses whatever title is current, matched or not.
        comicTitleOneLine = Integer.toString(comicNumber) + " - " + comicTitle;
	}
	@Override
	public void afterComicLoad() {
		
    	setButtonVisibility();
	    getSupportActionBar().setTitle(comicTitle);
        getSupportActionBar().setSubtitle("#" + Integer.toString(comicNumber));
        mComicWebView.loadUrl("about:blank");
        mComicWebView.setInitialScale(99);
        mComicWebView.getSettings().setBuiltInZoomControls(true);
        mComicWebView.loadUrl(comicLink);
	    setFavoriteButton();
	    
	}
	@Override
	public String generateFileName() {
		// For comic 2500 this is xk2500.png in the external storage root.
		String filename = Environment.getExternalStorageDirectory()+"/xk"+Integer.toString(comicNumber)+".png";
		return filename;
	}
	@Override
	public void startUp() {
		// BUILD ENVIRONMENT
	    try {
	      home = Jsoup.connect(siteBase).get();
	      Log.i("connect to home", "completed");
	    } catch (IOException e) {
	      Log.i("connect to home", "failed");
	      // startUp runs off the main thread, so the toast is handed to it.
	      runOnUiThread(() -> Toast.makeText(this, "Failed to connect", Toast.LENGTH_SHORT).show());
	      return;
	    }
		links = home.select("a");
		// The loop does not stop at a match, so the last link with accesskey "p" wins; with none,
		// prevcomic keeps its earlier value.
		for (Element lin: links) {
			if (lin.attr("accesskey").equals("p")) {
				prevcomic = lin.attr("href");
			}
		}
	   	// Strips the first and last character, so an href like "/2500/" gives 2500; any other
	   	// shape leaves comicNumber unchanged, as in SMBCReader.
	   	try {
	   		int prevComicNumber = Integer.parseInt(prevcomic.substring(1,prevcomic.length()-1));
	   		comicNumber = prevComicNumber+1;
	   	} catch (NumberFormatException | IndexOutOfBoundsException e) {
	   		Log.i("connect to home", "no previous comic link");
	   	}
        highestComic = comicNumber;

	}
	
	@Override
	public String getPrefsName() {
		// Each reader uses its own preferences name, so their stored data stays apart.
		return "xkprefs";
	}
	@Override
	public void onSpecialButtonClick() {
    final AlertDialog hoverTextAlert = 
        new AlertDialog.Builder(this).create();
    hoverTextAlert.setTitle("Hover Text");
    // Shows the hover text read by the latest comicReload.
    hoverTextAlert.setMessage(hoverText);
    hoverTextAlert.show();
	}

}
