/*
 * Tests the MIDlet by writing MP3 files into the music folder of a JUnit rule, starting it,
 * sending commands such as hide, show and set, waiting for log lines, and reading expressions back
 * as strings to compare. Files must be written before start, or between hide and show, so that the
 * change is seen when the MIDlet shows again.
 */
package com.sonyericsson.meta_data;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;

/**
 * The rules that the jobs rest on: how songs are read, the hash check's branches, locale matching
 * and which bar a song falls into; each through the MIDlet as MicroEmulator starts it.
 */
public class RulesTest {
    /**
     * JUnit makes a new instance of the class for each test, so each test gets its own Phone and
     * music folder.
     */
    @Rule
    public Phone phone = new Phone();

    /**
     * Turns a bracketed list string into its items by dropping the first and last characters and
     * splitting on ", ". For example, "[80s, 90s]" gives "80s" and "90s".
     */
    private static List<String> list(String text) {
        return Arrays.asList(text.substring(1, text.length() - 1).split(", "));
    }

    @Test
    public void songsComeFromTheirTagsAndFrameHeaders() throws Exception {
        phone.sixSongs();
        Phone.song(new File(phone.music(), "untagged.mp3"), null, null, null, null, 120, false);
        new File(phone.music(), "empty.mp3").createNewFile();
        new File(phone.music(), "cover.jpg").createNewFile();
        phone.start();
        phone.await("CRC mismatch, goto stats");
        List<String> labels = list(phone.get("songModel.getSongs().getLabel()"));
        List<String> ids = list(phone.get("songModel.getSongs().getId()"));
        List<String> totals = list(phone.get("songModel.getSongs().getTotal()"));
        // Joins the three lists by index, so they must come back in the same order and have the
        // same length; sorting keeps the assertion independent of file listing order.
        List<String> songs = new ArrayList<>();
        for (int i = 0; i < labels.size(); i++) {
            songs.add(labels.get(i) + " " + ids.get(i) + " " + totals.get(i));
        }
        Collections.sort(songs);
        // Charlie has an ID3v2 tag before its frames; untagged has no ID3v1 tag, empty no frame.
        assertEquals(Arrays.asList("Alpha 1981 60000", "Bravo 1985 250000", "Charlie 1989 300000", "Delta 1995 370000",
                "Echo 1999 380000", "Foxtrot 2005 390000", "empty -1 -1", "untagged -1 120000"), songs);
        assertEquals("4", phone.get("songModel.getAlbumCount()"));
        assertEquals("3", phone.get("songModel.getArtistCount()"));
        // The sum of the seven positive totals: 60000+250000+300000+370000+380000+390000+120000;
        // the -1 of empty.mp3 is left out.
        assertEquals("1870000", phone.get("songModel.getTotalDuration()"));
        // 1870 s over the 7 songs with a length: 4:27 on average.
        assertEquals("4 27 4 6", phone.get("songModel.getMinutes()") + " " + phone.get("songModel.getSeconds()") + " "
                + phone.get("songModel.shortLength") + " " + phone.get("songModel.longLength"));
    }

    @Test
    public void hashFollowsNamesAndSizesAndDecidesHowTheChartGoesOn() throws Exception {
        phone.sixSongs();
        phone.start();
        phone.chartAndBack();
        phone.send("hide");
        // The rename changes only the file name, which is enough to alter the hash that is checked
        // on the next show.
        new File(phone.music(), "a.mp3").renameTo(new File(phone.music(), "z.mp3"));
        phone.send("show");
        phone.await("CRC mismatch, goto stats");
        // Waiting until progress is part way makes the next hide interrupt the stats, so the
        // unchanged show that follows resumes them.
        phone.waitFor("songModel.progress", progress -> progress.matches("[1-5]"));
        phone.send("hide");
        phone.send("show");
        phone.await("CRC match, resuming stats");
        phone.waitFor("songModel.progress", progress -> progress.matches("[1-5]"));
        phone.send("hide");
        // Rewriting f.mp3 with a longer length changes its size, and with it the hash.
        Phone.song(new File(phone.music(), "f.mp3"), "Foxtrot", "Cid", "Four", "2005", 700, false);
        phone.send("show");
        phone.await("CRC mismatch, restart stats");
        phone.await("Done 2");
        // The second chart counts lengths; with Foxtrot at 700 s the average is 5:43, no longer 4:51.
        assertEquals("[<5 min, 5-7 min, >7 min]", phone.get("statsView.labels"));
        assertEquals("[2, 3, 1]", phone.get("statsView.barValues"));
    }

    @Test
    public void tooFewSongsLeftAfterAChangeEndTheCharts() throws Exception {
        phone.sixSongs();
        phone.start();
        phone.chartAndBack();
        phone.send("hide");
        // Deleting three of the six songs leaves three, which the later assertion checks against
        // songModel.songTotal.
        for (String name : new String[] {"a.mp3", "b.MP3", "e.mp3"}) {
            new File(phone.music(), name).delete();
        }
        phone.send("show");
        phone.waitFor("tooFewSongs", "true");
        assertEquals("3 false", phone.get("songModel.songTotal") + " " + phone.get("statsShown"));
    }

    @Test
    public void localeMatchesWholeThenByLanguageElseEnglish() throws Exception {
        phone.start("-Dmicroedition.locale=de");
        assertEquals("1", phone.get("localeIndex"));
        // Each pair holds a locale and the expected index. The locale is passed as the assertion
        // message, so a failure names the locale that failed.
        for (String[] locale : new String[][] {{"es-MX", "4"}, {"xx-XX", "0"}, {"fr-FR", "2"}}) {
            phone.send("hide");
            phone.send("set microedition.locale " + locale[0]);
            phone.send("show");
            assertEquals(locale[0], locale[1], phone.get("localeIndex"));
        }
        // xx-XX matches no locale, neither whole nor by language, so index 0 is used and the miss
        // is logged.
        phone.await("Platform locale xx-XX not found");
    }

    @Test
    public void songsOutsideTheThreeDecadesArePassedOver() throws Exception {
        // 1975 and the empty year fall outside the bars. 1985 and 1995 give one song each, and
        // 2005 and 2006 both count as 00s, giving [1, 1, 2]. Progress still reaches 6 because
        // every song is read.
        String[] years = {"1975", "1985", "1995", "2005", "2006", ""};
        for (int i = 0; i < years.length; i++) {
            Phone.song(new File(phone.music(), i + ".mp3"), "Song " + i, "Ann", "One", years[i], 60, false);
        }
        phone.start();
        phone.await("Showing Decades");
        phone.await("Done 2");
        assertEquals("[80s, 90s, 00s]", phone.get("statsView.labels"));
        assertEquals("[1, 1, 2]", phone.get("statsView.barValues"));
        assertEquals("6", phone.get("songModel.progress"));
    }
}
