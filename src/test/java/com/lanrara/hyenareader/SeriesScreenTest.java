/*
 * Drives the series screens against the server. It checks the cards' text and colours, the error
 * dialog when the server is down, and the adult question surviving a rotation. It also covers a
 * long press adding and removing a favourite in MyPrefs and on the server, the way from favourites
 * to a chapter's pages, the side menu reopening each section's last screen, and Altro. Favourites
 * are set and read in the same MyPrefs "preferite" set that PreferitiActivity reads.
 */
package com.lanrara.hyenareader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import com.lanrara.hyenareader.activities.AltroActivity;
import com.lanrara.hyenareader.activities.ImageBrowserActivity;
import com.lanrara.hyenareader.activities.PreferitiActivity;
import com.lanrara.hyenareader.activities.ReaderActivity;
import com.lanrara.hyenareader.activities.VolumiActivity;
import com.lanrara.hyenareader.activities.VolumiPreferitiActivity;

import java.io.File;
import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;

public class SeriesScreenTest extends ScreenCase {

    private static TextView text(View card, int id) {
        return (TextView) card.findViewById(id);
    }

    private static void preferite(String... titoli) {
        // commit writes at once, so a screen launched right after sees the set. Set.of throws on
        // duplicate titles.
        RuntimeEnvironment.getApplication().getSharedPreferences("MyPrefs", Context.MODE_PRIVATE).edit()
                .putStringSet("preferite", Set.of(titoli)).commit();
    }

    private static Set<String> preferite() {
        // Null means the set was never written, which differs from an empty set after a removal.
        return RuntimeEnvironment.getApplication().getSharedPreferences("MyPrefs", Context.MODE_PRIVATE)
                .getStringSet("preferite", null);
    }

    private static <T extends Activity> T launch(Class<T> type, int cards) throws Exception {
        T activity = Robolectric.buildActivity(type).setup().get();
        ListView list = activity.findViewById(android.R.id.list);
        // Waits for exactly this many cards; the server's reply decides how many there are.
        until(() -> list.getChildCount() == cards);
        return activity;
    }

    private static ListView list(Activity activity) {
        return activity.findViewById(android.R.id.list);
    }

    /** Answers the dialog shown last with its button. */
    private static AlertDialog answer(int button) {
        // Idles first so that a dialog posted by the last step is shown before it is looked up.
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
        idle();
        return dialog;
    }

    /** Taps the side menu's item with this title. */
    private static void menu(Activity activity, String title) {
        // Home toggles the side menu in GenericActivity.onOptionsItemSelected. The item click must
        // close it again, as the last check requires.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        ViewGroup side = activity.findViewById(R.id.side_navigation_view);
        assertEquals(View.VISIBLE, side.getVisibility());
        for (int i = 0; i < side.getChildCount(); i++) {
            if (title.equals(((TextView) side.getChildAt(i)).getText().toString())) {
                side.getChildAt(i).performClick();
            }
        }
        assertEquals(View.GONE, side.getVisibility());
    }

    private static String startedNext(Activity activity) {
        // Consumes the started intent, as next does.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void launcherListsTheServersSeriesAsCards() throws Exception {
        // Marking "Notte Rossa" as a favourite before launch is what turns its title gold below.
        preferite("Notte Rossa");
        ReaderActivity reader = launch(ReaderActivity.class, 3);
        // Waits until the cover file named after "Il Giardino" is in the app's files before
        // checking the cards.
        until(() -> new File(reader.getFilesDir(), "Il Giardino.png").exists());

        View lupi = list(reader).getChildAt(0);
        assertEquals("Lupi della Steppa", text(lupi, R.id.titolo).getText().toString());
        assertEquals("Author: Marta Ferri", text(lupi, R.id.author).getText().toString());
        assertEquals("Artist: Luca Sanna", text(lupi, R.id.artist).getText().toString());
        assertTrue(text(lupi, R.id.descrizione).getText().toString().startsWith("Un branco di lupi"));
        // A series that is not a favourite keeps a white title.
        assertEquals(Color.WHITE, text(lupi, R.id.titolo).getCurrentTextColor());
        View notte = list(reader).getChildAt(1);
        // A missing artist or author hides its line instead of showing it empty.
        assertEquals(View.GONE, text(notte, R.id.artist).getVisibility());
        assertEquals("Author: Ada Rinaldi", text(notte, R.id.author).getText().toString());
        assertEquals("Una citta che non dorme mai e i suoi segreti.", text(notte, R.id.descrizione).getText().toString());
        assertEquals(reader.getResources().getColor(R.color.gold), text(notte, R.id.titolo).getCurrentTextColor());
        assertEquals(View.GONE, text(list(reader).getChildAt(2), R.id.author).getVisibility());
    }

    @Test
    public void stoppedServerShowsErrore() throws Exception {
        // Every request now fails, so RequestManager returns "". new JSONArray("") throws, the
        // online list stays null, and SerieTask shows "Errore" with no cards.
        server.stop(0);
        ReaderActivity reader = Robolectric.buildActivity(ReaderActivity.class).setup().get();
        until(() -> "Errore".equals(latestDialogTitle()));
        assertEquals(0, list(reader).getChildCount());
    }

    /** The device turns: the screen is made again, with the dialog it shows. */
    private static <T extends Activity> T turn(ActivityController<T> screen, int cards) throws Exception {
        // The recreated screen finds the series already kept in StackManager, so its cards come
        // back without a new request.
        screen.recreate();
        until(() -> list(screen.get()).getChildCount() == cards);
        return screen.get();
    }

    @Test
    public void adultSeriesAsksFirst() throws Exception {
        ActivityController<ReaderActivity> screen = Robolectric.buildActivity(ReaderActivity.class).setup();
        ReaderActivity reader = screen.get();
        until(() -> list(reader).getChildCount() == 3);
        // The second card's series needs the adult confirmation; "Annulla" must start nothing.
        touch(list(reader).getChildAt(1), 10);
        assertEquals("Attenzione", shadowOf(answer(AlertDialog.BUTTON_NEGATIVE)).getTitle().toString());
        assertNull(shadowOf(reader).getNextStartedActivity());

        touch(list(reader).getChildAt(1), 10);
        // The question is asked before the rotation and answered after it. The recreated
        // ConfirmAdultFragment keeps the title in its arguments and opens the volumes from the new
        // screen.
        ReaderActivity turned = turn(screen, 3);
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Notte Rossa", next(turned).getTitle().toString());
    }

    @Test
    public void longPressAddsAndRemovesAFavourite() throws Exception {
        ActivityController<ReaderActivity> screen = Robolectric.buildActivity(ReaderActivity.class).setup();
        until(() -> list(screen.get()).getChildCount() == 3);
        // 900 ms counts as a long press and asks about the favourite; the rotation before the
        // answer checks that the question survives.
        touch(list(screen.get()).getChildAt(0), 900);
        ReaderActivity reader = turn(screen, 3);
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(Set.of("Lupi della Steppa"), preferite());
        // Becoming a favourite turns the title gold on the card already shown.
        assertEquals(reader.getResources().getColor(R.color.gold), text(list(reader).getChildAt(0), R.id.titolo).getCurrentTextColor());
        // Waits until StandInServer.preferite("") reports one entry; the check after the removal
        // waits for zero.
        until(() -> StandInServer.preferite("") != null && StandInServer.preferite("").length() == 1);

        PreferitiActivity preferiti = launch(PreferitiActivity.class, 1);
        touch(list(preferiti).getChildAt(0), 900);
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(Set.of(), preferite());
        // Removing a favourite on this screen drops its card at once.
        assertEquals(0, list(preferiti).getChildCount());
        until(() -> StandInServer.preferite("").length() == 0);
    }

    @Test
    public void favouritesScreenOpensItsSeriesAndChapters() throws Exception {
        preferite("Lupi della Steppa");
        PreferitiActivity preferiti = launch(PreferitiActivity.class, 1);
        assertEquals("Lupi della Steppa", text(list(preferiti).getChildAt(0), R.id.titolo).getText().toString());
        touch(list(preferiti).getChildAt(0), 10);
        ActivityController<VolumiPreferitiActivity> screen = Robolectric.buildActivity(VolumiPreferitiActivity.class,
                shadowOf(preferiti).getNextStartedActivity()).setup();
        VolumiPreferitiActivity volumi = screen.get();
        until(() -> list(volumi).getChildCount() == 6);
        // Row 4 is a chapter whose pages open in ImageBrowserActivity. peekNextStartedActivity
        // doesn't consume the intent, so next can still take it.
        shadowOf(list(volumi)).performItemClick(4);
        until(() -> shadowOf(volumi).peekNextStartedActivity() != null);
        ImageBrowserActivity pagine = next(volumi);
        assertEquals("Capitolo 1", pagine.getTitle().toString());
        assertEquals(2, pagine.getIntent().getStringArrayListExtra("urls").size());

        // leaving during a refresh takes its dialog and touch block away
        shadowOf(volumi).clickMenuItem(R.id.action_refresh);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Pausing during the refresh must dismiss its dialog and clear FLAG_NOT_TOUCHABLE, or the
        // screen would stay blocked.
        screen.pause();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(0, volumi.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    @Test
    public void sideMenuReopensEachSectionsLastScreen() throws Exception {
        ReaderActivity reader = launch(ReaderActivity.class, 3);
        touch(list(reader).getChildAt(0), 10);
        VolumiActivity volumi = next(reader);
        until(() -> list(volumi).getChildCount() == 6);

        menu(volumi, "Preferite");
        PreferitiActivity preferiti = next(volumi);
        // Switching section finishes the screen that is left.
        assertTrue(volumi.isFinishing());
        // With the server down, the reopened volumes can only come from what StackManager kept.
        server.stop(0);
        menu(preferiti, "Reader Online");
        VolumiActivity reopened = next(preferiti);
        idle();
        assertEquals("Lupi della Steppa", reopened.getTitle().toString());
        assertEquals(6, list(reopened).getChildCount());

        // Back from volumes reached through the side menu starts ReaderActivity, whose three cards
        // come from the kept list.
        reopened.onBackPressed();
        ReaderActivity back = next(reopened);
        assertEquals(3, list(back).getChildCount());
    }

    @Test
    public void altroOpensFromTheMenu() throws Exception {
        ReaderActivity reader = launch(ReaderActivity.class, 3);
        menu(reader, "Altro");
        AltroActivity altro = next(reader);
        assertEquals("Altro", altro.getTitle().toString());
        // Back finishes the Altro screen.
        altro.onBackPressed();
        assertTrue(altro.isFinishing());
    }
}
