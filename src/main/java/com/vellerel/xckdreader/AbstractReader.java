/*
 * Runs a comic-reader screen: it shows a comic page in a WebView, steps through comics by number,
 * keeps favorites in a private preferences file and saves the current image as a PNG. Subclasses
 * supply the comic source through the abstract hooks: startUp runs once on a background thread
 * while no comic number is set, comicReload runs on a background thread for each load, and
 * afterComicLoad then runs on the UI thread. The fields comicNumber, highestComic, comicLink and
 * comicTitleOneLine are shared state between this class and its subclasses. The one progress
 * dialog is shown and dismissed by the WebView client and by each background task.
 */
package com.vellerel.xckdreader;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.Random;

public abstract class AbstractReader extends ActionBarActivity implements View.OnClickListener {
    /**
     * Title fields, link and hover text are filled in by subclasses; saveComic downloads from
     * comicLink, and addFav stores comicTitleOneLine as the favorite's value.
     */
    protected String comicTitle = null;
    protected String comicTitleOneLine = null;
    protected String comicLink = null;
    protected String hoverText = null;

    /**
     * A value of 0 or less means no comic has been chosen yet, which makes onResume call startUp;
     * navigation keeps it between 1 and highestComic.
     */
    protected int comicNumber = 0;
    protected int highestComic = 0;
    /**
     * Only saved to and restored from the instance-state bundle in this class.
     */
    protected String prevcomic = "";
    /**
     * Chooses which menu resource onCreateOptionsMenu inflates and is true while the favorites
     * list layout is showing.
     */
    protected boolean inFavs = false;
    /**
     * This class only ever sets it to false, before each navigation or menu-driven load.
     */
    protected boolean onAfter = false;
    protected ArrayList<String> favoritesList;

    protected ListView mMenuListView;
    protected WebView mComicWebView;
    protected ImageButton mNextButton;
    protected ImageButton mPrevButton;
    protected ImageButton mHoverTextButton;
    protected Button mFavoritesButton;

    /**
     * Created once in setup and reused by every load, so setup must run before onResume or
     * initComicLoad touch it.
     */
    protected ProgressDialog pd;
    /**
     * Each entry maps the comic number as a decimal string to that comic's one-line title.
     */
    protected SharedPreferences mFavoritesPrefs;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The main layout must be in place before setup, because setup looks up its views by id.
        setContentView(R.layout.main);
        setup();
    }

    private void setup() {
        // setup is also called when leaving the favorites list, so this resets the menu state.
        inFavs = false;
        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        getSupportActionBar().setHomeButtonEnabled(true);

        // Indeterminate and cancelable; it stays up until a page finishes loading or fails.
        pd = ProgressDialog.show(this, "Getting Comic", "Loading", true, true);
        mComicWebView = (WebView) findViewById(R.id.webview);
        mFavoritesButton = (Button) findViewById(R.id.FavButton);
        mNextButton = (ImageButton) findViewById(R.id.NextButton);
        mPrevButton = (ImageButton) findViewById(R.id.PrevButton);
        mHoverTextButton = (ImageButton) findViewById(R.id.hoverButton);

        mFavoritesButton.setOnClickListener(this);
        mNextButton.setOnClickListener(this);
        mPrevButton.setOnClickListener(this);
        mHoverTextButton.setOnClickListener(this);

        // Opens the preferences file that holds the favorites.
        mFavoritesPrefs = getSharedPreferences(getPrefsName(), MODE_PRIVATE);

        // Built once here and reused for every page load error reported below.
        final AlertDialog ad = new AlertDialog.Builder(this).create();
        mComicWebView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Links open inside this WebView instead of an outside app; returning true tells
                // the WebView the host has handled the URL.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                pd.dismiss();
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                pd.dismiss();
                ad.setTitle("Error");
                ad.setMessage(description);
                ad.show();
            }
        });
        // Zoom plus wide viewport and overview mode let a large comic image first appear scaled to
        // fit the screen.
        mComicWebView.getSettings().setBuiltInZoomControls(true);
        mComicWebView.getSettings().setSupportZoom(true);
        mComicWebView.getSettings().setUseWideViewPort(true);
        mComicWebView.getSettings().setLoadWithOverviewMode(true);

    }

    @Override
    public void onResume() {
        super.onResume();
        // After a rotation, onRestoreInstanceState has already put back comicNumber, so startUp is
        // skipped and only the saved comic is loaded again.
        AsyncTask<Void, Void, Void> aTask = new AsyncTask<Void, Void, Void>() {

            @Override
            protected void onPreExecute() {
                pd.show();
            }

            @Override
            protected Void doInBackground(Void... params) {
                // startUp runs off the UI thread here, so it must not touch views.
                if (comicNumber <= 0) {
                    startUp();
                }
                return null;
            }

            protected void onPostExecute(Void res) {
                pd.dismiss();
                // Runs on every resume, whether or not startUp ran, so the current comic is
                // reloaded each time.
                initComicLoad();
            }
        };
        aTask.execute();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Save UI state changes to the savedInstanceState.
        // This bundle will be passed to onCreate if the process is
        // killed and restarted.
        super.onSaveInstanceState(savedInstanceState);
        // Only these five values go into the bundle; they are read back under the same keys in
        // onRestoreInstanceState.
        savedInstanceState.putString("savedTitle", comicTitle);
        savedInstanceState.putString("savedHover", hoverText);
        savedInstanceState.putInt("savedComic", comicNumber);
        savedInstanceState.putInt("savedHighest", highestComic);
        savedInstanceState.putString("savedPrev", prevcomic);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // Restore UI state from the savedInstanceState.
        // This bundle has also been passed to onCreate.
        super.onRestoreInstanceState(savedInstanceState);
        comicTitle = savedInstanceState.getString("savedTitle");
        hoverText = savedInstanceState.getString("savedHover");
        comicNumber = savedInstanceState.getInt("savedComic");
        highestComic = savedInstanceState.getInt("savedHighest");
        prevcomic = savedInstanceState.getString("savedPrev");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    public boolean setRandomComicNumber() {
        Random random = new Random();
        // nextInt returns 0 to highestComic-1, so adding 1 gives 1 to highestComic; with
        // highestComic 100 the result lies in 1..100.
        comicNumber = random.nextInt(highestComic) + 1;
        initComicLoad();
        return true;
    }

    public boolean showAbout() {
        AlertDialog ad = new AlertDialog.Builder(this).create();
        ad.setTitle("About");
        ad.setMessage("Developed by: Jordan Example, 2010");
        ad.show();
        return true;
    }

    public boolean goToNewest() {
        comicNumber = highestComic;
        initComicLoad();
        return true;
    }

    public boolean goHome() {
        // Starts HomeScreen on top of this activity with request code 0.
        Intent myIntent = new Intent(getApplicationContext(), HomeScreen.class);
        startActivityForResult(myIntent, 0);
        return true;
    }

    public boolean goToFavorites() {
        // Get the Favorites and add to ListView
        ArrayList<String> favorites = new ArrayList<String>();
        // Only the values are kept, each a one-line title; the number keys are dropped here and
        // recovered later from the title text.
        Map<String, ?> allprefs = mFavoritesPrefs.getAll();
        for (Map.Entry<String, ?> entry : allprefs.entrySet()) {
            String favorite = (String) entry.getValue();
            favorites.add(favorite);

        }
        favoritesList = favorites;
        // With no stored favorites a single placeholder row is shown instead of an empty list.
        if (favoritesList.size() == 0) {
            favoritesList.add("No Favorites");
        }
        // Replacing the layout discards the main views; they come back only when a favorite is
        // picked and setup runs again.
        setContentView(R.layout.favlist);
        inFavs = true;
        mMenuListView = (ListView) findViewById(R.id.FavListView);
        final String[] items = favoritesList.toArray(new String[favoritesList.size()]);
        // Titles sort as text, not by number, so "10 Title" comes before "9 Title".
        Arrays.sort(items);
        ArrayAdapter<String> adapt = new ArrayAdapter<String>
                (this, R.layout.fav_item, items);
        mMenuListView.setAdapter(adapt);
        mMenuListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Indexes the sorted array, which is the same array the adapter shows, so position
                // matches the row tapped.
                String selected = items[position];
                if (selected != "No Favorites") {
                    // The text before the first space must be the comic number, e.g. "327 Some
                    // Title" gives 327; a title with no space or a non-numeric prefix would throw
                    // here.
                    String tempComicNumber = selected.substring(0, selected.indexOf(" "));
                    comicNumber = Integer.parseInt(tempComicNumber);
                    // The favorites layout replaced the main one, so the views and listeners must
                    // be built again before loading.
                    setContentView(R.layout.main);
                    setup();
                    initComicLoad();
                }
            }
        });
        return true;
    }

    public boolean chooseComic() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        // The dialog shows the current upper bound so the user knows the valid range
        // 1..highestComic.
        String alertMessage = "Max: " + Integer.toString(highestComic);
        alert.setTitle("Enter Comic Number");
        alert.setMessage(alertMessage);

        // Set an EditText view to get user input
        final EditText input = new EditText(this);
        // Restricts the keyboard to digits, though an empty entry still reaches the parse below.
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        alert.setView(input);

        alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String value = input.getText().toString();
                Integer comicPicked;
                try {
                    comicPicked = Integer.parseInt(value);
                } catch (NumberFormatException e) {
                    comicPicked = null;
                }
                // A blank or non-numeric entry is rejected the same way as a number out of range.
                if (comicPicked != null && comicPicked <= highestComic && comicPicked >= 1) {
                    comicNumber = comicPicked;
                    initComicLoad();
                } else {
                    Toast.makeText(getApplicationContext(), "That comic does not exist",
                            Toast.LENGTH_SHORT).show();
                }
            }
        });

        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Canceled.
            }
        });

        alert.show();
        return true;
    }

    public boolean saveComic() {

        // The file name is computed on the UI thread before the background task starts, so it
        // names the comic shown when Save was chosen.
        final String filename = generateFileName();
        AsyncTask<Void, Void, Boolean> bgTask = new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... params) {
                URL imageURL = null;
                Bitmap picToSave = null;
                try {
                    // comicLink must have been set by an earlier load; a malformed link ends the
                    // task with false.
                    imageURL = new URL(AbstractReader.this.comicLink);
                } catch (MalformedURLException e2) {
                    e2.printStackTrace();
                    return false;
                }
                try {

                    // Download and decode happen on the background thread; an IOException leaves
                    // picToSave null.
                    HttpURLConnection conn = (HttpURLConnection) imageURL.openConnection();
                    conn.setDoInput(true);
                    conn.connect();
                    InputStream is = conn.getInputStream();
                    picToSave = BitmapFactory.decodeStream(is);
                    is.close();
                    conn.disconnect();

                } catch (IOException e1) {
                    e1.printStackTrace();
                }
                // A failed download or decode leaves nothing to write, so an earlier file stays.
                if (picToSave == null) {
                    return false;
                }
                // Stays false if the file cannot be opened or written, and becomes the compress
                // result otherwise.
                boolean saved = false;
                try {
                    FileOutputStream out = new FileOutputStream(filename);
                    // The quality value 90 has no effect for PNG, which is lossless.
                    saved = picToSave.compress(Bitmap.CompressFormat.PNG, 90, out);
                    out.flush();
                    out.close();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return saved;
            }

            @Override
            protected void onPostExecute(Boolean saved) {
                // The filename is joined to "Saved" with no space between them.
                Toast.makeText(getApplicationContext(), saved ? "Saved" + filename : "Save failed",
                        Toast.LENGTH_SHORT).show();

            }
        };
        bgTask.execute();
        return true;
    }

    /**
     * Order matters: comicReload fetches on a worker thread, then afterComicLoad updates views on
     * the UI thread; an IOException is only logged, and afterComicLoad still runs.
     */
    public void initComicLoad() {
        pd.show();

        AsyncTask<Void, Void, Void> aTask = new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    comicReload();
                } catch (IOException e) {
                    Log.e("Error", "ComicReload", e);
                }
                return null;
            }

            protected void onPostExecute(Void result) {
                // afterComicLoad runs before the dialog is dismissed, so the progress indicator
                // covers the view update.
                afterComicLoad();
                pd.dismiss();
            }

        };
        aTask.execute();

    }

    public void setFavoriteButton() {
        // Checks the same key format addFav writes, the decimal comic number.
        if (mFavoritesPrefs.contains(Integer.toString(comicNumber))) {
            mFavoritesButton.setText("-");
            Log.i("Fav", "Found Favorite");
        } else {
            mFavoritesButton.setText("+");
            Log.i("Fav", "No Favorite");
        }
    }

    public void setButtonVisibility() {
        // Next is hidden at the newest comic and Previous at comic 1, so the buttons cannot step
        // outside 1..highestComic.
        if (comicNumber == highestComic) {
            mNextButton.setVisibility(View.INVISIBLE);
        } else {
            mNextButton.setVisibility(View.VISIBLE);
        }
        if (comicNumber == 1) {
            mPrevButton.setVisibility(View.INVISIBLE);
        } else {
            mPrevButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Rebuilding on every prepare makes the menu follow inFavs whenever the layout switches.
        return onCreateOptionsMenu(menu);
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        // Clearing first keeps repeated calls from onPrepareOptionsMenu from adding duplicate
        // items.
        menu.clear();

        MenuInflater inflater = getMenuInflater();
        if (inFavs) {
            inflater.inflate(R.menu.favsmenu, menu);
        } else {
            inflater.inflate(R.menu.rmenu, menu);

        }
        return true;
    }

    public void addFav() {
        SharedPreferences.Editor faveditor = mFavoritesPrefs.edit();
        // Key is the comic number as text and the value is the one-line title; goToFavorites later
        // parses the number back out of that title.
        faveditor.putString(Integer.toString(comicNumber), comicTitleOneLine);
        mFavoritesButton.setText("-");
        // commit writes synchronously, so the entry is stored before the toast appears.
        faveditor.commit();
        Toast.makeText(getApplicationContext(), "Comic Added to Favorites", Toast.LENGTH_SHORT).show();
    }

    public void removeFav() {
        SharedPreferences.Editor faveditor = mFavoritesPrefs.edit();
        // Removing a missing key leaves the file unchanged.
        faveditor.remove(Integer.toString(comicNumber));
        mFavoritesButton.setText("+");
        faveditor.commit();
        Toast.makeText(getApplicationContext(), "Comic Removed from Favorites", Toast.LENGTH_SHORT).show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.reload:
                // Reloads the current comicNumber without changing it.
                onAfter = false;
                initComicLoad();
                return true;
            case R.id.save:
                return saveComic();
            case R.id.back:
                return goHome();
            case R.id.choose:
                return chooseComic();
            case R.id.about:
                return showAbout();

            case R.id.favorites:
                onAfter = false;
                return goToFavorites();

            case R.id.random:
                onAfter = false;
                return setRandomComicNumber();

            case R.id.newest:
                onAfter = false;
                return goToNewest();

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Called on a background thread by initComicLoad; it fetches the comic for comicNumber and may
     * throw IOException, which is logged.
     */
    public abstract void comicReload() throws IOException;

    /**
     * Called on the UI thread; the returned path is passed straight to FileOutputStream.
     */
    public abstract String generateFileName();

    /**
     * Called on the UI thread after each comicReload, including one that threw.
     */
    public abstract void afterComicLoad();

    /**
     * Called when the hover-text button is tapped.
     */
    public abstract void onSpecialButtonClick();

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.FavButton:
                // The button label holds the favorite state: "+" means not yet a favorite, as set
                // by setFavoriteButton, addFav and removeFav.
                if (mFavoritesButton.getText() == "+") {
                    addFav();
                } else {
                    removeFav();
                }
                break;

            case R.id.NextButton:
                // At the newest comic a tap does nothing.
                if (comicNumber == highestComic) {
                } else {
                    comicNumber += 1;
                    onAfter = false;
                    initComicLoad();
                }
                break;

            case R.id.PrevButton:
                // Relies on setButtonVisibility hiding this button at comic 1.
                comicNumber -= 1;
                onAfter = false;
                initComicLoad();
                break;

            case R.id.hoverButton:
                onSpecialButtonClick();
                break;
            default:
                // Nothing
                break;
        }
    }

    /**
     * Called on a background thread from onResume while comicNumber is 0 or less; it should set
     * comicNumber, and highestComic for the range checks.
     */
    public abstract void startUp();

    /**
     * Names the private preferences file that holds the favorites.
     */
    public abstract String getPrefsName();

}
