/*
 * Checks the model classes without a screen: lists of Serie and a Volume with its Capitolo list
 * must read back what they write as JSON. It also checks the chapter date forms, how chapters
 * sort, and the status and percent updates a handler receives. The capitolo helper builds each
 * test chapter from JSON, and day reduces a Date to its calendar day so that checks ignore the
 * time of day.
 */
package com.lanrara.hyenareader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanrara.hyenareader.model.Capitolo;
import com.lanrara.hyenareader.model.Serie;
import com.lanrara.hyenareader.model.Status;
import com.lanrara.hyenareader.model.Volume;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ModelTest {

    private static Capitolo capitolo(String data) throws Exception {
        // The test below expects this title to read back as "Capitolo 7", without its "Vol.2 "
        // part.
        return new Capitolo(new JSONObject().put("titolo", "Vol.2 Capitolo 7").put("readUrl", "r")
                .put("downloadUrl", "d").put("data", data));
    }

    private static String day(Date date) {
        return new SimpleDateFormat("yyyy.MM.dd").format(date);
    }

    @Test
    public void seriesListReadsBackWhatItWrites() throws Exception {
        // Quotes and backslashes in every string field must survive the JSON text that
        // getJSONStringFromList writes.
        List<Serie> series = List.of(
                new Serie("Il \"Lupo\" \\ 2", "Author: A \\ B \"C\"", "http://x/\"a\".png", true),
                new Serie("Giardino", "", "p", false));
        List<Serie> back = Serie.getListFromJSONArray(new JSONArray(Serie.getJSONStringFromList(series)));
        assertEquals(2, back.size());
        assertEquals("Il \"Lupo\" \\ 2", back.get(0).getTitolo());
        assertEquals("Author: A \\ B \"C\"", back.get(0).getDescrizione());
        assertEquals("http://x/\"a\".png", back.get(0).getPreview());
        assertTrue(back.get(0).isAdult());
        assertFalse(back.get(1).isAdult());
        assertEquals("[]", Serie.getJSONStringFromList(new ArrayList<Serie>()));
        // One entry missing its other fields makes the whole list null, not shorter;
        // GenericActivity's SerieTask relies on that null to show its error dialog.
        assertNull(Serie.getListFromJSONArray(new JSONArray("[{\"titolo\":\"senza altro\"}]")));
    }

    @Test
    public void volumeReadsBackWhatItWrites() throws Exception {
        ArrayList<Capitolo> capitoli = new ArrayList<>();
        // The first date has a weekday before it. The second can't be read, so its date must come
        // back null, not fail the Volume.
        capitoli.add(capitolo("Lun, 2014.03.07"));
        capitoli.add(capitolo("non una data"));
        capitoli.get(0).setStatus(Status.DOWNLOADED);
        // The downloaded flag passed here must come back from isDownloaded after the round trip.
        Volume volume = new Volume("Serie", "Volume 2", "u", true, capitoli);

        // The series title is passed again because the test expects it to be supplied separately
        // when reading the JSON back.
        Volume back = new Volume(new JSONObject(volume.toJSON().toString()), "Serie");
        assertEquals("Volume 2", back.getTitolo());
        assertEquals("u", back.getUrl());
        assertTrue(back.isDownloaded());
        assertEquals(2, back.getCapitoli().size());
        Capitolo first = back.getCapitoli().get(0);
        assertEquals("Capitolo 7", first.getTitolo());
        assertEquals("r", first.getReadUrl());
        assertEquals("d", first.getDownloadUrl());
        assertEquals("2014.03.07", day(first.getData()));
        assertTrue(first.isDownloaded());
        assertNull(back.getCapitoli().get(1).getData());
    }

    @Test
    public void chapterDateReadsItsThreeForms() throws Exception {
        // A weekday prefix and a bare date give the same day, 2014.03.07. "oggi" is today and
        // "IERI" is yesterday, so case is ignored.
        assertEquals("2014.03.07", day(capitolo("Lun, 2014.03.07").getData()));
        assertEquals("2014.03.07", day(capitolo("2014.03.07").getData()));
        assertEquals(day(new Date()), day(capitolo("oggi").getData()));
        Calendar ieri = Calendar.getInstance();
        ieri.add(Calendar.DATE, -1);
        assertEquals(day(ieri.getTime()), day(capitolo("IERI").getData()));

        // earliest first, chapters with no date last by title
        Calendar marzo = Calendar.getInstance();
        // This keeps the current time of day; only the date matters for the order.
        marzo.set(2014, Calendar.MARCH, 7);
        List<Capitolo> capitoli = new ArrayList<>(List.of(new Capitolo("C", "", "", marzo.getTime(), false),
                new Capitolo("B", "", "", null, false), new Capitolo("A", "", "", new Date(), false),
                new Capitolo("0", "", "", null, false)));
        // Dated chapters come first, earliest first: C in March 2014, then A today. Chapters with
        // no date follow, ordered by title: "0" comes before "B" because the digit sorts before
        // the letter.
        Collections.sort(capitoli);
        assertEquals("C A 0 B", String.join(" ", capitoli.stream().map(Capitolo::getTitolo).toList()));
    }

    @Test
    public void statusAndPercentReachTheHandler() throws Exception {
        Capitolo capitolo = capitolo("oggi");
        final List<String> seen = new ArrayList<>();
        capitolo.setHandler(new Capitolo.CapitoloHandler() {
            public void changeCurrentStatus(Capitolo c, Status status) {
                seen.add(status.name());
            }

            public void changeCurrentPercent(Capitolo c, double percent) {
                seen.add(String.valueOf(percent));
            }
        });
        capitolo.setStatus(Status.DOWNLOADED);
        assertTrue(capitolo.isDownloaded());
        capitolo.setStatus(Status.DOWNLOADING);
        // DOWNLOADING still counts as downloaded; only TO_DOWNLOAD makes isDownloaded false.
        assertTrue(capitolo.isDownloaded());
        capitolo.setCurrentPercent(42.5);
        capitolo.setStatus(Status.TO_DOWNLOAD);
        assertFalse(capitolo.isDownloaded());
        // The handler receives each status and percent in call order, and 42.5 arrives unchanged.
        assertEquals(List.of("DOWNLOADED", "DOWNLOADING", "42.5", "TO_DOWNLOAD"), seen);

        Volume volume = new Volume("Serie", "Volume 1", "u", false, null);
        final List<String> volumeSeen = new ArrayList<>();
        volume.setHandler(new Volume.VolumeHandler() {
            public void changeCurrentStatus(Volume v, Status status) {
                volumeSeen.add(status.name());
            }

            public void changeCurrentPercent(Volume v, double percent) {
                volumeSeen.add(String.valueOf(percent));
            }
        });
        volume.setStatus(Status.DOWNLOADED);
        // The int 10 reaches the handler as the double 10.0.
        volume.setCurrentPercent(10);
        assertTrue(volume.isDownloaded());
        assertEquals(List.of("DOWNLOADED", "10.0"), volumeSeen);
        // A null chapter list given to the constructor reads back as an empty list.
        assertTrue(volume.getCapitoli().isEmpty());
    }
}
