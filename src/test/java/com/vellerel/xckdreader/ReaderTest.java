/*
 * End-to-end tests of the three readers, each opened through AppStart.open: HomeScreen is
 * launched, a site button is clicked, the reader is built from the recorded intent, and its pages
 * come from the local HTTP server that the proxy properties point at. Every helper that clicks
 * something then calls AppStart.settle, so assertions see the state after the background tasks and
 * the main looper have finished. Expected values follow the data file: each site has comics 1 to
 * 3, and 3 is the newest. offline and online swap the process-wide proxy port, so tests restore it
 * in finally.
 */
package com.vellerel.xckdreader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The readers' jobs from the app's start, against the comic sites' stand-in and its data (stubs/sites/comics.txt). */
@RunWith(RobolectricTestRunner.class)
public class ReaderTest {

    /** Title, subtitle and the URL the WebView loaded, as the reader shows them. */
    private static String shown(AbstractReader reader) {
        // Title, subtitle and URL are joined with single spaces, which is the shape of every
        // expected string below.
        return reader.getActionBar().getTitle() + " " + reader.getActionBar().getSubtitle() + " "
                + shadowOf(reader.mComicWebView).getLastLoadedUrl();
    }

    /**
     * Without settle the assertion after a tap would still see the comic shown before the tap's
     * background load.
     */
    private static void tap(AbstractReader reader, int id) throws InterruptedException {
        reader.findViewById(id).performClick();
        AppStart.settle();
    }

    private static void menu(AbstractReader reader, int id) throws InterruptedException {
        shadowOf(reader).clickMenuItem(id);
        AppStart.settle();
    }

    private static boolean visible(AbstractReader reader, int id) {
        return reader.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static void choose(AbstractReader reader, String number) throws InterruptedException {
        menu(reader, R.id.choose);
        // The cast assumes the choose dialog's custom view is its EditText; the positive button
        // submits the typed text.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(number);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppStart.settle();
    }

    private static String[] favourites(AbstractReader reader) throws InterruptedException {
        menu(reader, R.id.favorites);
        // The favourites menu item fills FavListView; each entry is read back as a string by its
        // position.
        ListView list = reader.findViewById(R.id.FavListView);
        String[] items = new String[list.getCount()];
        Arrays.setAll(items, i -> (String) list.getItemAtPosition(i));
        return items;
    }

    /** The options menu as the reader prepares it each time it opens. */
    private static Menu optionsMenu(AbstractReader reader) {
        Menu menu = new RoboMenu(reader);
        // onPrepareOptionsMenu fills a fresh RoboMenu, so the tests see the items the reader
        // decides on for its current state.
        reader.onPrepareOptionsMenu(menu);
        return menu;
    }

    /** Points the proxy at a closed port, so that no site answers, until {@link #online} is called. */
    private static String offline() throws Exception {
        // launch starts the server and sets the proxy properties if they are not set yet, so the
        // port read next is the server's.
        AppStart.launch();
        String port = System.getProperty("http.proxyPort");
        // Port 0 binds a free port; the socket closes at the end of the try, so the proxy then
        // points at a port where nothing listens.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", Integer.toString(closed.getLocalPort()));
        }
        return port;
    }

    private static void online(String port) {
        System.setProperty("http.proxyPort", port);
    }

    @Test
    public void eachReaderShowsItsNewestComic() throws Exception {
        assertEquals("Tea Party #3 http://imgs.xkcd.com/comics/3.png", shown(AppStart.open("xk").get()));
        assertEquals("Cyanide and Happiness #3 http://files.explosm.net/comics/3.png",
                shown(AppStart.open("cy").get()));
        assertEquals("SMBC #3 http://www.smbc-comics.com/comics/3.png", shown(AppStart.open("smbc").get()));
    }

    @Test
    public void eachReaderSaysWhenItsSiteCannotBeReached() throws Exception {
        String port = offline();
        try {
            for (String site : new String[] {"xk", "cy", "smbc"}) {
                ShadowToast.reset();
                AppStart.open(site);
                // The site string is the assertion's message, so a failure names the reader that
                // failed.
                assertEquals(site, "Failed to connect", ShadowToast.getTextOfLatestToast());
            }
            ShadowToast.reset();
            // Built directly with create() only, without HomeScreen's intent; the test expects the
            // failure toast right after create and "Save failed" when saving with no comic loaded.
            CyanideReader cyanide = Robolectric.buildActivity(CyanideReader.class).create().get();
            assertEquals("Failed to connect", ShadowToast.getTextOfLatestToast());
            shadowOf(cyanide).clickMenuItem(R.id.save);
            assertEquals("Save failed", ShadowToast.getTextOfLatestToast());
        } finally {
            online(port);
        }
    }

    @Test
    public void nextAndPrevBrowseAndHideAtBothEnds() throws Exception {
        AbstractReader reader = AppStart.open("xk").get();
        // On the newest comic Next is hidden and Prev is shown.
        assertTrue(!visible(reader, R.id.NextButton) && visible(reader, R.id.PrevButton));
        tap(reader, R.id.PrevButton);
        tap(reader, R.id.PrevButton);
        // Two Prev taps go from 3 to 1, the first comic, where Prev hides.
        assertEquals("Kite Season #1 http://imgs.xkcd.com/comics/1.png", shown(reader));
        assertTrue(visible(reader, R.id.NextButton) && !visible(reader, R.id.PrevButton));
        tap(reader, R.id.NextButton);
        assertEquals("Stairs #2 http://imgs.xkcd.com/comics/2.png", shown(reader));
        assertTrue(visible(reader, R.id.NextButton) && visible(reader, R.id.PrevButton));
    }

    @Test
    public void menuGoesToNewestRandomAndChosenComics() throws Exception {
        AbstractReader reader = AppStart.open("cy").get();
        choose(reader, "1");
        assertEquals("Cyanide and Happiness #1 http://files.explosm.net/comics/1.png", shown(reader));
        // "4" is past the newest comic, "0" is below the first and "" is empty; each is rejected
        // with a toast and comic 1 stays shown.
        for (String wrong : new String[] {"4", "0", ""}) {
            ShadowToast.reset();
            choose(reader, wrong);
            assertEquals("That comic does not exist", ShadowToast.getTextOfLatestToast());
            assertEquals(1, reader.comicNumber);
        }
        menu(reader, R.id.newest);
        assertEquals("Cyanide and Happiness #3 http://files.explosm.net/comics/3.png", shown(reader));
        menu(reader, R.id.reload);
        assertEquals("Cyanide and Happiness #3 http://files.explosm.net/comics/3.png", shown(reader));
        // Random is repeated ten times; each pick must lie in 1 to 3 and its title and URL must
        // match the same number.
        for (int i = 0; i < 10; i++) {
            menu(reader, R.id.random);
            int number = reader.comicNumber;
            assertTrue(number >= 1 && number <= 3);
            assertEquals("Cyanide and Happiness #" + number + " http://files.explosm.net/comics/" + number + ".png",
                    shown(reader));
        }
    }

    @Test
    public void specialButtonShowsHoverTextOrSwitchesToRedButtonImage() throws Exception {
        AbstractReader xkcd = AppStart.open("xk").get();
        tap(xkcd, R.id.hoverButton);
        AlertDialog hover = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(hover.isShowing());
        // The expected text is the title attribute of the xkcd comic page's image, taken from the
        // data file.
        assertEquals("\"Milk first\" is a position, not a question.", shadowOf(hover).getMessage());

        AbstractReader smbc = AppStart.open("smbc").get();
        tap(smbc, R.id.hoverButton);
        assertEquals("SMBC Red Button Image http://www.smbc-comics.com/comics/3after.png", shown(smbc));
        // Prev from the after-image shows comic 2's normal image, not its after-image.
        tap(smbc, R.id.PrevButton);
        assertEquals("SMBC #2 http://www.smbc-comics.com/comics/2.png", shown(smbc));
        tap(smbc, R.id.hoverButton);
        tap(smbc, R.id.hoverButton);
        // Two taps on comic 2 leave its normal image shown.
        assertEquals("SMBC #2 http://www.smbc-comics.com/comics/2.png", shown(smbc));
        tap(smbc, R.id.PrevButton);
        tap(smbc, R.id.hoverButton);
        // Comic 1 has no after-image in the data, so a dialog answers and the image is unchanged.
        assertEquals("No Red Button Image for this comic",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertEquals("SMBC #1 http://www.smbc-comics.com/comics/1.png", shown(smbc));
    }

    @Test
    public void favouritesAreAddedListedOpenedAndRemoved() throws Exception {
        AbstractReader reader = AppStart.open("smbc").get();
        // With no favourites the list holds one placeholder entry, and save is absent while the
        // list is shown.
        assertArrayEquals(new String[] {"No Favorites"}, favourites(reader));
        assertNull(optionsMenu(reader).findItem(R.id.save));
        // A new reader is opened on comic 3 in place of going back from the list.
        reader = AppStart.open("smbc").get();
        tap(reader, R.id.FavButton);
        assertEquals("Comic Added to Favorites", ShadowToast.getTextOfLatestToast());
        tap(reader, R.id.PrevButton);
        tap(reader, R.id.FavButton);
        tap(reader, R.id.NextButton);
        // Entries read "number - SMBC"; comic 2 comes first although comic 3 was added first.
        assertArrayEquals(new String[] {"2 - SMBC", "3 - SMBC"}, favourites(reader));
        assertNotNull(optionsMenu(reader).findItem(R.id.about));

        // Clicking the first entry loads comic 2 in the background, hence the settle before
        // checking.
        shadowOf((ListView) reader.findViewById(R.id.FavListView)).performItemClick(0);
        AppStart.settle();
        assertEquals("SMBC #2 http://www.smbc-comics.com/comics/2.png", shown(reader));
        assertNotNull(optionsMenu(reader).findItem(R.id.save));
        // On a comic that is already a favourite the button reads "-", and tapping it removes that
        // comic.
        assertEquals("-", ((Button) reader.findViewById(R.id.FavButton)).getText());
        tap(reader, R.id.FavButton);
        assertEquals("Comic Removed from Favorites", ShadowToast.getTextOfLatestToast());
        assertArrayEquals(new String[] {"3 - SMBC"}, favourites(reader));
    }

    @Test
    public void saveWritesTheComicAsPng() throws Exception {
        for (String site : new String[] {"xk", "cy"}) {
            AbstractReader reader = AppStart.open(site).get();
            menu(reader, R.id.save);
            // The expected file is the site key plus the newest number, in external storage, and
            // the toast is "Saved" followed by its path.
            File saved = new File(Environment.getExternalStorageDirectory(), site + "3.png");
            assertEquals("Saved" + saved, ShadowToast.getTextOfLatestToast());
            byte[] png = Files.readAllBytes(saved.toPath());
            // Bytes 1 to 3 of the PNG signature are the ASCII letters "PNG".
            assertEquals("PNG", new String(png, 1, 3, "US-ASCII"));
            // The proxy is restored in finally before the toast is asserted, so a failing save
            // cannot leave later tests offline.
            String port = offline();
            try {
                menu(reader, R.id.save);
            } finally {
                online(port);
            }
            assertEquals("Save failed", ShadowToast.getTextOfLatestToast());
            // A failed save leaves the earlier file byte for byte unchanged.
            assertArrayEquals(png, Files.readAllBytes(saved.toPath()));
        }
    }

    @Test
    public void aboutShowsDialogAndHomeReturnsToHomeScreen() throws Exception {
        AbstractReader reader = AppStart.open("xk").get();
        menu(reader, R.id.about);
        assertEquals("About", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        menu(reader, R.id.back);
        // The back item records an intent for HomeScreen rather than only finishing the reader.
        assertEquals(HomeScreen.class.getName(), shadowOf(reader).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void recreatedReaderShowsTheSameComic() throws Exception {
        ActivityController<AbstractReader> controller = AppStart.open("xk");
        tap(controller.get(), R.id.PrevButton);
        // recreate destroys the activity and builds it again from its saved state; settle lets any
        // reload finish before comic 2 and the visible Next button are checked.
        controller.recreate();
        AppStart.settle();
        AbstractReader reader = controller.get();
        assertEquals("Stairs #2 http://imgs.xkcd.com/comics/2.png", shown(reader));
        assertTrue(visible(reader, R.id.NextButton));
    }
}
