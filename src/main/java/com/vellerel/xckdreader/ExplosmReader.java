package com.vellerel.xckdreader;

import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Explosm reader that finds the main comic image by element id and the newest number from the home
 * page's previous-comic link.
 */
public class ExplosmReader extends AbstractReader {
    private static final String TAG = ExplosmReader.class.getSimpleName();

    /* Connecting to the site and parsing the links */
    private Document doc;
    private Document home;

    // For cyanide - siteBase = "http://explosm.net/"
    private String siteBase = "http://explosm.net/";
    private String connector;

    @Override
    public String generateFileName() {
        String filename = Environment.getExternalStorageDirectory() + "/cy" + Integer.toString(comicNumber) + ".png";
        return filename;
    }

    @Override
    public void onSpecialButtonClick() {
        // Empty method
    }

    // Handles the comic page and images
    @Override
    public void comicReload() throws IOException {
        connector = siteBase + "comics/" + Integer.toString(comicNumber);
        doc = Jsoup.connect(connector).get();
        Elements images = doc.select("img");

        // Go through images looking for the main comic
        for (Element e : images) {
            String id = e.id();
            if (id != null && id.contains("main-comic")) {
                comicTitle = "Cyanide and Happiness";
                comicLink = e.attr("src");

                // Protocol-relative links get a scheme in front
                if (comicLink.startsWith("//")) {
                    comicLink = "http:" + comicLink;
                }

                Log.i(TAG, comicLink);
            }
        }

        // If no image matched, the title from the previous load is reused here.
        comicTitleOneLine = Integer.toString(comicNumber) + " - " + comicTitle;
    }

    @Override
    public void afterComicLoad() {
        setButtonVisibility();
        getSupportActionBar().setTitle(comicTitle);
        getSupportActionBar().setSubtitle("#" + Integer.toString(comicNumber));

        // Blanking the view first stops the old comic from showing while the new one loads.
        mComicWebView.loadUrl("about:blank");
        mComicWebView.setInitialScale(99);
        mComicWebView.getSettings().setBuiltInZoomControls(true);
        mComicWebView.loadUrl(comicLink);

        setFavoriteButton();
    }

    // Sets up latest comic number
    @Override
    public void startUp() {
        // Parses front page, gets comic number of latest comic
        try {
            home = Jsoup.connect(siteBase).get();
            Log.i(TAG, "Connect to home completed");
        } catch (IOException e) {
            Log.i(TAG, "Connect to home failed");
            // startUp runs off the main thread, so the toast is handed to it.
            runOnUiThread(() -> Toast.makeText(this, "Failed to connect", Toast.LENGTH_SHORT).show());
            return;
        }

        Elements links = home.select("[href]");
        for (Element lin : links) {
            if (lin.attr("class").equals("previous-comic")) {
                prevcomic = lin.attr("href");
            }
        }

        // Parsing the <a href="/comics/999/"> to receive 999; any other shape leaves comicNumber unchanged
        try {
            int prevComicNumber = Integer.parseInt(prevcomic.substring("/comics/".length(), prevcomic.length() - 1));
            Log.i(TAG, "Prev comic num: " + prevComicNumber);
            // The latest comic follows the previous one
            comicNumber = prevComicNumber + 1;
        } catch (NumberFormatException | IndexOutOfBoundsException e) {
            Log.i(TAG, "No previous comic link");
        }
        highestComic = comicNumber;
    }

    @Override
    public String getPrefsName() {
        return "cyprefs";
    }
}
