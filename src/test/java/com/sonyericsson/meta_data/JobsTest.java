/*
 * Runs the MIDlet end to end. Each test writes .mp3 files into the Phone rule's folder, starts the
 * emulator in its own JVM, then steers it with commands and reads canvas fields through get and
 * waitFor. await only searches past its last match, so a test's awaits must follow the order in
 * which the phone prints those lines. exitAndStart keeps the folder, so the music and the
 * file-based record store carry over into the next run.
 */
package com.sonyericsson.meta_data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;

/**
 * One test for each job of the MIDlet (shared/JOBS.md), through Meta_Data and MetaDataCanvas as
 * MicroEmulator starts them, on music files that the test writes.
 */
public class JobsTest {
    /**
     * A fresh Phone per test gives each test an empty folder, and its after() kills any process
     * still running.
     */
    @Rule
    public Phone phone = new Phone();

    /** Exits with the Exit command and starts the MIDlet again on the same phone. */
    private void exitAndStart(String... properties) throws Exception {
        phone.send("exit");
        phone.stop();
        // start resets the read positions to the current output, so later awaits ignore the lines
        // printed by the run that was just stopped.
        phone.start(properties);
    }

    /** A -D option for a time zone in which it is now the given hour. */
    private static String zoneAt(int hour) {
        // Gives an offset from -12 to 11 hours. For hour 0 at 15:00 UTC: floorMod(0 - 15 + 12, 24)
        // - 12 = 21 - 12 = 9, so GMT+9:00, where it is 24:00, i.e. 0.
        int offset = Math.floorMod(hour - ZonedDateTime.now(ZoneOffset.UTC).getHour() + 12, 24) - 12;
        return "-Duser.timezone=GMT" + (offset < 0 ? "-" : "+") + Math.abs(offset) + ":00";
    }

    private static boolean anyTitle(String labels) {
        // The leading and trailing .* let a title match anywhere in the text, since matches needs
        // the whole string to match.
        return labels.matches(".*(Alpha|Bravo|Charlie|Delta|Echo|Foxtrot).*");
    }

    @Test
    public void waveViewScrollsGraphsAndFloatsTheTitles() throws Exception {
        phone.sixSongs();
        phone.start();
        // The loading label is checked before the chart, while the list is still being read.
        assertEquals("Loading songs...", phone.get("listView.textPanel.labelLeft"));
        phone.chartAndBack();
        // The offset is taken after the chart has returned, and waitFor passes once it moves,
        // which shows the wave is scrolling.
        String offset = phone.get("listView.upperWave.offset");
        phone.waitFor("listView.upperWave.offset", now -> !now.equals(offset));
        phone.waitFor("listView.lines.text", JobsTest::anyTitle);
    }

    @Test
    public void graphThroughZeroScrollsInTheFireTheme() throws Exception {
        // A mirrored graph of 256 levels from -10 to 30, in place of the packed one.
        byte[] graph = new byte[4 + 256];
        graph[2] = 1;
        for (int i = 0; i < 256; i++) {
            // Two full sine periods, 128 samples each, ranging from -10 to 30; negative levels are
            // stored as signed bytes.
            graph[4 + i] = (byte) Math.round(20 * Math.sin(i * Math.PI / 64) + 10);
        }
        // The phone's folder comes first on its classpath, so this file takes the place of the
        // resource with that name.
        Files.write(new File(phone.getRoot(), "UpperAudioGraph2.agd").toPath(), graph);
        phone.sixSongs();
        phone.start(zoneAt(0));
        phone.chartAndBack();
        String offset = phone.get("listView.upperWave2.offset");
        phone.waitFor("listView.upperWave2.offset", now -> !now.equals(offset));
        // A line holding a tab and "at " belongs to a printed stack trace. The whole output is the
        // failure message.
        assertFalse(String.join("\n", phone.output()), String.join("\n", phone.output()).contains("\tat "));
    }

    @Test
    public void tickerTellsSongsLengthAlbumsAndArtists() throws Exception {
        phone.sixSongs();
        phone.start();
        phone.chartAndBack();
        // get prints the text "null" for a null label, so this waits for the first real ticker
        // line and appends its value and unit.
        String text = phone.waitFor("listView.textPanel.labelLeft", label -> !label.equals("null")) + phone.get("listView.textPanel.valueText")
                + phone.get("listView.textPanel.unitText");
        // From sixSongs: 60+250+300+370+380+390 = 1750 s, which is 29m 10s. The distinct albums
        // are One, Two, Three and Four; the distinct artists are Ann, Bob and Cid.
        assertTrue(text, Arrays.asList("You have 6 songs on your phone", "You have 29m 10s of music on your phone",
                "You have songs from 4 albums on your phone", "You have songs from 3 artists on your phone").contains(text));
        phone.waitFor("listView.textPanel.image", image -> !image.equals("null"));
    }

    @Test
    public void tooFewSongsAreTold() throws Exception {
        for (int i = 0; i < 4; i++) {
            // Four songs, all from one artist and album, fewer than the six used elsewhere.
            Phone.song(new File(phone.music(), i + ".mp3"), "Song " + i, "Ann", "One", "1990", 60, false);
        }
        phone.start();
        phone.waitFor("listView.lines.text", labels -> labels.contains("Sorry, too few songs."));
        phone.waitFor("listView.textPanel.labelLeft", "Sorry, too few songs.");
        assertEquals("false", phone.get("statsShown"));
    }

    @Test
    public void barChartDropsOneDiscASongByDecadeThenReturns() throws Exception {
        phone.sixSongs();
        phone.start();
        phone.await("CRC mismatch, goto stats");
        phone.await("Showing Decades");
        phone.waitFor("statsShown", "true");
        // The newest year, 2005, gives the decades 2000, 1990 and 1980.
        assertEquals("[80s, 90s, 00s]", phone.get("statsView.labels"));
        assertEquals("Song release date", phone.get("statsView.currentLabel"));
        phone.await("Done 2");
        // The years 1981, 1985 and 1989 fall in the 80s, 1995 and 1999 in the 90s, and 2005 in the
        // 00s.
        assertEquals("[3, 2, 1]", phone.get("statsView.barValues"));
        // A first showing must start with more than 120 frames; compare the resumed chart below,
        // which has 120 or fewer.
        assertTrue(Integer.parseInt(phone.waitFor("countdown", frames -> !frames.equals("-1"))) > 120);
        phone.waitFor("statsShown", "false");
    }

    @Test
    public void chartsAlternateBetweenDecadesAndLengths() throws Exception {
        phone.sixSongs();
        phone.start();
        phone.chartAndBack();
        // Without a frame header a song has no length and fits no bar of the length chart.
        Phone.song(new File(phone.music(), "g.mp3"), "Golf", "Dee", "Five", "2009", 500, false);
        // A zero-byte file has no ID3v1 tag, so its title is "h", and with no frame header its
        // length is -1.
        new File(phone.music(), "h.mp3").createNewFile();
        // Adding the two songs changes the library hash, so this start does not match the saved
        // one.
        exitAndStart();
        phone.await("CRC mismatch, goto stats");
        phone.await("Done 2");
        assertEquals("false", phone.get("showDecades"));
        assertEquals("Length of song", phone.get("statsView.currentLabel"));
        // 2250 s over the 7 songs with a length: 5:21 on average.
        assertEquals("[<5 min, 5-7 min, >7 min]", phone.get("statsView.labels"));
        // With 5 and 7 minutes as limits, 60 s and 250 s fall under 5 minutes. The 300, 370, 380
        // and 390 s songs fall under 7; 300 s is not under 5 because the test is strict. The 500 s
        // song falls above 7.
        assertEquals("[2, 4, 1]", phone.get("statsView.barValues"));
    }

    @Test
    public void chartResumesFromWhereItWasLeft() throws Exception {
        phone.sixSongs();
        phone.start();
        // Exits once at least two songs have gone to the chart, so the next run has a part-filled
        // chart to resume.
        phone.waitFor("songModel.progress", progress -> Integer.parseInt(progress) >= 2);
        exitAndStart();
        phone.await("CRC match, resuming stats");
        phone.waitFor("statsShown", "true");
        // Bars that are already filled as soon as the chart shows prove it continued rather than
        // starting from zero.
        assertNotEquals("[0, 0, 0]", phone.get("statsView.barValues"));
        phone.await("Done 2");
        assertEquals("[3, 2, 1]", phone.get("statsView.barValues"));
        assertTrue(Integer.parseInt(phone.waitFor("countdown", frames -> !frames.equals("-1"))) <= 120);
    }

    @Test
    public void chartIsNotRepeatedWithin40SecondsOfWaveView() throws Exception {
        phone.sixSongs();
        phone.start();
        phone.chartAndBack();
        exitAndStart();
        phone.await("CRC match, stats already shown");
        // This gives the MIDlet time to open the chart if it were going to.
        Thread.sleep(1000);
        assertEquals("false", phone.get("statsShown"));
        // Once the saved hash reads 0, the following start no longer matches, so the chart is
        // shown again.
        phone.waitFor("savedHash", "0");
        exitAndStart();
        phone.await("CRC mismatch, goto stats");
        phone.waitFor("statsShown", "true");
    }

    @Test
    public void libraryChangedWhileHiddenIsReadAgainAndCharted() throws Exception {
        phone.sixSongs();
        phone.start();
        phone.chartAndBack();
        phone.send("hide");
        // The song is written while the canvas is hidden, so only the check made on showing can
        // find it.
        Phone.song(new File(phone.music(), "g.mp3"), "Golf", "Dee", "Five", "2009", 500, false);
        phone.send("show");
        phone.await("CRC mismatch, goto stats");
        // Seven songs means the list was read again on show and includes g.mp3.
        assertEquals("7", phone.get("songModel.songTotal"));
        phone.waitFor("statsShown", "true");
    }

    @Test
    public void hidingBlanksAndSavesAndShowingChecksTheLibraryAgain() throws Exception {
        phone.sixSongs();
        phone.start(zoneAt(12));
        phone.chartAndBack();
        phone.send("hide");
        assertEquals("true", phone.get("paused"));
        phone.send("show");
        phone.await("Resetting...");
        phone.await("CRC match, stats already shown");
        assertEquals("false", phone.get("paused"));
        // zoneAt(12) makes it noon on the phone.
        assertEquals("true", phone.get("daytime"));
        // The application manager's pauseApp and startApp, as MicroEmulator calls them on minimize.
        phone.send("pause");
        assertEquals("true", phone.get("paused"));
        phone.send("resume");
        assertEquals("false", phone.get("paused"));
    }

    @Test
    public void exitCommandEndsTheMidlet() throws Exception {
        phone.sixSongs();
        phone.start();
        // Waits until loading reports its first step, so the Exit command reaches a MIDlet that is
        // already running.
        phone.await("Done 0");
        phone.send("exit");
        phone.await("destroyMIDletContext");
        assertEquals("true", phone.get("exiting"));
    }

    @Test
    public void dayAndNightWearTheirThemes() throws Exception {
        phone.sixSongs();
        phone.start(zoneAt(12));
        phone.await("Done 0");
        assertEquals("true", phone.get("listView.waterMode"));
        assertEquals("0", phone.get("statsView.themeIndex"));
        phone.send("exit");
        phone.stop();
        // The same phone restarted at midnight, where both the list view and the chart take the
        // other theme.
        phone.start(zoneAt(0));
        phone.await("Done 0");
        assertEquals("false", phone.get("listView.waterMode"));
        assertEquals("1", phone.get("statsView.themeIndex"));
    }

    @Test
    public void colorTestSwitchesTheThemeOnEveryReturn() throws Exception {
        phone.sixSongs();
        // The JAD line COLORTEST: true is added to the phone's JAD; the run starts at noon, with
        // water mode on.
        phone.start(null, new String[] {zoneAt(12)}, "COLORTEST: true");
        phone.await("Done 0");
        for (String water : new String[] {"false", "true"}) {
            phone.send("hide");
            phone.send("show");
            phone.await("Resetting...");
            // Each return flips the theme, so water mode reads false, then true.
            assertEquals(water, phone.get("listView.waterMode"));
        }
    }

    @Test
    public void labelsFollowTheLanguageAlsoWhenItChangesWhileHidden() throws Exception {
        // No songs are written, so the label stays at loading. This -D option comes after the
        // default en-GB one, and the later value of the same property wins.
        phone.start("-Dmicroedition.locale=de-DE");
        assertEquals("Beenden", phone.get("exitCommand.getLabel()"));
        assertEquals("Songs laden...", phone.get("listView.textPanel.labelLeft"));
        phone.send("hide");
        // This changes the system property inside the phone's JVM while the canvas is hidden.
        phone.send("set microedition.locale it-IT");
        phone.send("show");
        phone.await("Resetting...");
        assertEquals("Esci", phone.get("exitCommand.getLabel()"));
        assertEquals("Caricamento canzoni in corso", phone.get("listView.textPanel.labelLeft"));
    }

    @Test
    public void narrowScreenTakesTheCompactLayout() throws Exception {
        phone.sixSongs();
        // An empty options array keeps the default locale, time zone and other settings, on the
        // smaller device.
        phone.start("phone/device-176x220.xml", new String[0]);
        phone.await("Done 1");
        assertEquals("176", phone.get("getWidth()"));
        assertEquals("false", phone.get("LayoutConstants.highRes"));
        assertEquals("[120, 120]", phone.get("listView.sineImages.getWidth()"));
        assertFalse(String.join("\n", phone.output()), String.join("\n", phone.output()).contains("\tat "));
    }

    @Test
    public void closedFlipDrawsNothing() throws Exception {
        phone.sixSongs();
        // While the flip property reads 0, no song loader should run within two seconds.
        phone.start("-Dcom.sonyericsson.flipopen=0");
        Thread.sleep(2000);
        assertFalse(String.join("\n", phone.output()).contains("Running songloader"));
        phone.send("set com.sonyericsson.flipopen 1");
        phone.await("Running songloader 0");
    }

    @Test
    public void emulateReadsEveryRoot() throws Exception {
        // A second file-system root beside the music folder, holding three more songs.
        File card = phone.root("card");
        for (int i = 0; i < 3; i++) {
            Phone.song(new File(phone.music(), i + ".mp3"), "Song " + i, "Ann", "One", "1990", 60, false);
            Phone.song(new File(card, i + ".mp3"), "Card " + i, "Ann", "One", "1990", 60, false);
        }
        // With EMULATE, the loader lists every root instead of the music folder.
        phone.start(null, new String[0], "EMULATE: true");
        phone.await("Done 1");
        assertEquals("6", phone.get("songModel.songTotal"));
        // Neither root alone has more than three songs, so only the six together avoid the too-few
        // message.
        assertEquals("false", phone.get("tooFewSongs"));
    }

    @Test
    public void missingMusicFolderLeavesLoading() throws Exception {
        // Listing the music folder now fails; the loader prints one error line and keeps no song
        // list.
        phone.music().delete();
        phone.start();
        phone.await("Done -1");
        Thread.sleep(3000);
        assertEquals("false", phone.get("resultReady"));
        assertEquals("Loading songs...", phone.get("listView.textPanel.labelLeft"));
        // The error is printed as a single message line, so no stack trace may appear.
        assertFalse(String.join("\n", phone.output()), String.join("\n", phone.output()).contains("\tat "));
    }
}
