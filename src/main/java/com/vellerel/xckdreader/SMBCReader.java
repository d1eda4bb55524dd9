/*
 * Reads SMBC comics by scraping the site with Jsoup into fields inherited from AbstractReader.
 * startUp fetches the home page once and sets comicNumber and highestComic from its prev link.
 * comicReload fetches the page for the current comicNumber and records the comic image source and,
 * if present, the red button image source. afterComicLoad shows one of those two images in the web
 * view and sets the action bar. The special button flips onAfter to switch between them.
 */
package com.vellerel.xckdreader;

import android.app.AlertDialog;
import android.os.Environment;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

// THIS IS ACTIVITY CLASS FOR READING SMBC COMICS

public class SMBCReader extends AbstractReader {
  private static final String TAG = SMBCReader.class.getSimpleName();
  /**
   * Set together by comicReload: the link is null whenever mRedButtonExists is false.
   */
  private String mRedButtonComicLink = null;
  private boolean mRedButtonExists = false;

  private String mBaseUrl =  "http://www.smbc-comics.com/";

  private String mComicUrl = mBaseUrl + "/?id=" +Integer.toString(comicNumber) + "#comic";
  private Document mComicDocument = null;
  private Document mHomeDocument = null;

  @Override
  public void comicReload() throws IOException {
    mComicUrl = mBaseUrl + "?id=" + Integer.toString(comicNumber) + "#comic";
    Log.i("CONNECTING", mComicUrl);

    mComicDocument = Jsoup.connect(mComicUrl).get();
    // The comic is the img with id "comic"; the red button image is the first img inside the
    // element with id "aftercomic".
    Element comicImg = mComicDocument.select("img#comic").first();
    Element redButtonImg = mComicDocument.select("#aftercomic img").first();
    // Throwing here, before any field is written, leaves the previous comic's link, title and red
    // button state in place.
    if (comicImg == null) {
      throw new IOException("No comic image on " + mComicUrl);
    }
    comicLink = comicImg.attr("src");
    if (comicLink.startsWith("http") == false) {
      comicLink = mBaseUrl + comicLink;
    }
    
    if (redButtonImg != null) {
      mRedButtonExists = true;
      mRedButtonComicLink = redButtonImg.attr("src");
      if (mRedButtonComicLink.startsWith("http") == false) {
        mRedButtonComicLink = mBaseUrl + mRedButtonComicLink;
      }
    } else {
      // Cleared explicitly, so a page without a red button does not inherit the previous comic's
      // image.
      mRedButtonExists = false;
      mRedButtonComicLink = null;
    }

    Log.d(TAG, "Comic Link: " + comicLink);
    Log.d(TAG, "Red Button Link: " + mRedButtonComicLink);
    comicTitle = "SMBC";
    // For comic 2500 this gives "2500 - SMBC".
    comicTitleOneLine = Integer.toString(comicNumber) + " - " + comicTitle;
    hoverText = "Saturday Morning Breakfast Cereal";
  
  }
  @Override
  public void afterComicLoad() {
  	
  	setButtonVisibility();
    ActionBar actionBar = getSupportActionBar();
    actionBar.setTitle(comicTitle);
    mComicWebView.loadUrl("about:blank");
    mComicWebView.setInitialScale(99);
    mComicWebView.getSettings().setBuiltInZoomControls(true);
        // Next, Prev and the menu reset onAfter, so the red button image shows only for the comic
        // it was switched on for.
        if (onAfter && mRedButtonExists) {
            mComicWebView.loadUrl("about:blank");
            mComicWebView.loadUrl(mRedButtonComicLink);
            actionBar.setSubtitle("Red Button Image");
        } else {
            mComicWebView.loadUrl("about:blank");
            mComicWebView.loadUrl(comicLink);
            actionBar.setSubtitle("#" + Integer.toString(comicNumber));  
        }
  
    setFavoriteButton();
    
  }
	@Override
	public String generateFileName() {
		// For comic 2500 this is smbc2500.png in the external storage root.
		String filename = Environment.getExternalStorageDirectory()+"/smbc"+Integer.toString(comicNumber)+".png";
		return filename;
	}
  @Override
  public void startUp() {
		// BUILD ENVIRONMENT
	    try {
	      mHomeDocument = Jsoup.connect(mBaseUrl).get();
	      Log.i("connect to home", "completed");
	    } catch (IOException e) {
	      Log.i("connect to home", "failed");
	      // startUp runs off the main thread, so the toast is handed to it.
	      runOnUiThread(() -> Toast.makeText(this, "Failed to connect", Toast.LENGTH_SHORT).show());
	      return;
	    }
		// The number is every digit in the prev link's href joined in order, e.g. "/?id=2500"
		// gives 2500, so the newest comic is 2501. With no prev link the href is empty.
		prevcomic = mHomeDocument.select("a.prev").attr("href");
		String parsednum = "";
		for (int i=0;i<prevcomic.length();i++) {
			if (Character.isDigit(prevcomic.charAt(i))){
				parsednum = parsednum+String.valueOf(prevcomic.charAt(i));
			}
		}
		if (parsednum != "") {
			comicNumber=Integer.parseInt(parsednum)+1;
		} 
        highestComic = comicNumber;
	}
	
	@Override
	public String getPrefsName() {
		return "snbcprefs";
	}
	@Override
	public void onSpecialButtonClick() {
    final AlertDialog redButtonAlert = new AlertDialog.Builder(this).create();
    // Without a red button image only the dialog is shown and onAfter stays as it was.
    if (!mRedButtonExists) {
      redButtonAlert.setTitle("Red Button");
      redButtonAlert.setMessage("No Red Button Image for this comic");
      redButtonAlert.show();
    } else {
      // Flips which image afterComicLoad picks, then reloads the current comic.
      onAfter = !onAfter;
      initComicLoad();
    }

	}
}
