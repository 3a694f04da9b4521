package com.lanrara.hyenareader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.lanrara.hyenareader.activities.ImageBrowserActivity;
import com.lanrara.hyenareader.activities.ReaderActivity;
import com.lanrara.hyenareader.activities.VolumiActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class VolumiScreenTest extends ScreenCase {

    private ReaderActivity reader;

    @Before
    public void launch() throws Exception {
        reader = Robolectric.buildActivity(ReaderActivity.class).setup().get();
        until(() -> reader.getListView().getChildCount() == 3);
    }

    /** Opens the series at this card of the launcher. */
    private VolumiActivity open(int card) throws Exception {
        touch(reader.getListView().getChildAt(card), 10);
        return next(reader);
    }

    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            ViewGroup row = list.getChildAt(i) instanceof ViewGroup ? (ViewGroup) list.getChildAt(i) : null;
            rows.add(row == null ? "# " + ((TextView) list.getChildAt(i)).getText()
                    : ((TextView) row.getChildAt(0)).getText() + " " + ((TextView) row.getChildAt(1)).getText());
        }
        return rows;
    }

    private static void cache(String titoloSerie, String json) throws Exception {
        try (FileOutputStream out = RuntimeEnvironment.getApplication().openFileOutput(titoloSerie + ".json", Context.MODE_PRIVATE)) {
            out.write(json.getBytes("UTF-8"));
        }
    }

    private static String volume(String titolo, String... capitoli) {
        StringBuilder json = new StringBuilder("{\"titolo\":\"" + titolo + "\",\"url\":\"\",\"capitoli\":[");
        for (int i = 0; i < capitoli.length; i++) {
            json.append(i > 0 ? "," : "").append("{\"titolo\":\"Capitolo ").append(i + 1)
                    .append("\",\"readUrl\":\"\",\"downloadUrl\":\"\",\"data\":\"").append(capitoli[i]).append("\"}");
        }
        return json.append("]}").toString();
    }

    @Test
    public void seriesShowsVolumesNewestFirstAndKeepsTheReply() throws Exception {
        VolumiActivity volumi = open(0);
        assertEquals("Lupi della Steppa", volumi.getTitle().toString());
        until(() -> volumi.getListView().getChildCount() == 6);
        List<String> rows = rows(volumi.getListView());
        assertEquals("# Volume 2", rows.get(0));
        assertTrue(rows.get(1).matches("Capitolo 3 \\d\\d/\\d\\d/\\d{4}"));
        assertEquals("# Volume 1", rows.get(3));
        assertEquals("Capitolo 1 03/03/2014", rows.get(4));
        assertEquals("Capitolo 2 07/03/2014", rows.get(5));
        assertTrue(new File(volumi.getFilesDir(), "Lupi della Steppa.json").exists());

        // the next visit shows the kept reply first; a failed reply keeps it and says so
        volumi.onBackPressed();
        assertEquals(ReaderActivity.class.getName(), shadowOf(volumi).getNextStartedActivity().getComponent().getClassName());
        server.stop(0);
        VolumiActivity again = open(0);
        until(() -> "Errore".equals(latestDialogTitle()));
        assertEquals(rows, rows(again.getListView()));
    }

    @Test
    public void refreshFetchesAgainAndMovesTheRows() throws Exception {
        cache("Lupi della Steppa", "[" + volume("Volume 2", "oggi") + "," + volume("Volume 1", "Lun, 2014.03.03") + "]");
        VolumiActivity volumi = open(0);
        until(() -> volumi.getListView().getChildCount() == 6);
        File kept = new File(volumi.getFilesDir(), "Lupi della Steppa.json");
        assertTrue(kept.delete());
        shadowOf(volumi).clickMenuItem(R.id.action_refresh);
        until(kept::exists);
        idle();
        assertTrue(rows(volumi.getListView()).get(2).startsWith("Capitolo 4 "));
    }

    @Test
    public void emptySeriesShowsNoRows() throws Exception {
        VolumiActivity volumi = open(2);
        until(() -> new File(volumi.getFilesDir(), "Il Giardino.json").exists());
        idle();
        assertEquals(0, volumi.getListView().getAdapter().getCount());
        assertEquals(0, volumi.getListView().getChildCount());
    }

    @Test
    public void volumesSortNewestFirstWithTiesAndWithoutChapters() throws Exception {
        StringBuilder json = new StringBuilder("[" + volume("Senza capitoli"));
        for (int i = 0; i < 40; i++) {
            json.append(",").append(volume("Volume " + i, i % 2 == 0 ? "Lun, 2014.03.07" : "Lun, 2015.03.07"));
        }
        cache("Lupi della Steppa", json.append("]").toString());
        server.stop(0);
        VolumiActivity volumi = open(0);
        until(() -> "Errore".equals(latestDialogTitle()));
        assertEquals(81, volumi.getListView().getAdapter().getCount());
        assertEquals("Capitolo 1 07/03/2015", rows(volumi.getListView()).get(1));
        assertEquals("Senza capitoli", ((com.lanrara.hyenareader.model.Volume) volumi.getListView().getAdapter().getItem(80)).getTitolo());
    }

    @Test
    public void chapterOpensItsPagesInOrder() throws Exception {
        VolumiActivity volumi = open(0);
        until(() -> volumi.getListView().getChildCount() == 6);
        shadowOf(volumi.getListView()).performItemClick(5);
        until(() -> shadowOf(volumi).peekNextStartedActivity() != null);
        ImageBrowserActivity pagine = next(volumi);
        assertEquals("Capitolo 2", pagine.getTitle().toString());
        List<String> urls = pagine.getIntent().getStringArrayListExtra("urls");
        assertEquals(List.of("http://localhost:8080/images/lupi-2.png", "http://localhost:8080/images/lupi-1.png",
                "http://localhost:8080/images/lupi-3.png"), urls);
        ViewGroup scroll = (ViewGroup) pagine.findViewById(android.R.id.content);
        assertEquals(3, ((ViewGroup) ((ViewGroup) scroll.getChildAt(0)).getChildAt(0)).getChildCount());

        // a chapter without pages
        shadowOf(volumi.getListView()).performItemClick(2);
        until(() -> "Errore".equals(latestDialogTitle()));
        assertFalse(shadowOf(volumi).peekNextStartedActivity() != null);
    }
}
