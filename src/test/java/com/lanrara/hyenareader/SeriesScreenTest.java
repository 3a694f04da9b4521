package com.lanrara.hyenareader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lanrara.hyenareader.activities.ReaderActivity;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class SeriesScreenTest extends ScreenCase {

    private static TextView text(View card, int id) {
        return (TextView) card.findViewById(id);
    }

    @Test
    public void launcherListsTheServersSeriesAsCards() throws Exception {
        ReaderActivity reader = Robolectric.buildActivity(ReaderActivity.class).setup().get();
        ListView list = reader.getListView();
        until(() -> list.getChildCount() == 3 && new File(reader.getFilesDir(), "Il Giardino.png").exists());

        View lupi = list.getChildAt(0);
        assertEquals("Lupi della Steppa", text(lupi, R.id.titolo).getText().toString());
        assertEquals("Author: Marta Ferri", text(lupi, R.id.author).getText().toString());
        assertEquals("Artist: Luca Sanna", text(lupi, R.id.artist).getText().toString());
        assertTrue(text(lupi, R.id.descrizione).getText().toString().startsWith("Un branco di lupi"));
        assertEquals(View.GONE, text(list.getChildAt(1), R.id.artist).getVisibility());
        assertEquals(View.GONE, text(list.getChildAt(2), R.id.author).getVisibility());
    }

    @Test
    public void stoppedServerShowsErrore() throws Exception {
        server.stop(0);
        ReaderActivity reader = Robolectric.buildActivity(ReaderActivity.class).setup().get();
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Errore", org.robolectric.Shadows.shadowOf(dialog).getTitle().toString());
        assertEquals(0, reader.getListView().getChildCount());
    }
}
