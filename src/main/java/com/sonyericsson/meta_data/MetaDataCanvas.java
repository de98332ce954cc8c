/*
 * Runs the music-statistics screen. The constructor reads or creates the twelve-record
 * "MetaDataRMS" store, picks a locale, builds the list and chart views and queues state 0. Each
 * pass of run() turns a pending nextState into a new SongLoaderThread, counts frames down to the
 * switch from the chart back to the list, updates and paints the visible view over an optional
 * background, and sleeps to keep frames about 30 ms apart. handleState() then acts on a state
 * number: 0 checks for at least five songs, 1 compares the library hash with the saved hashes, and
 * 2 ends the chart. pause(), resume() and stop() share the paused and exiting flags with run()
 * under the canvas monitor and save counts or play time to the store.
 */
package com.sonyericsson.meta_data;

import java.util.Calendar;
import java.util.Date;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

/**
 * Main canvas. Contains a state machine which switches between the wave-list and bar chart.
 * @see Meta_Data
 */
public final class MetaDataCanvas extends GameCanvas implements Runnable, CommandListener {
  /**
   * Set by pause() and cleared by resume(); while it is true, run() waits on this canvas's
   * monitor.
   */
  private boolean paused = false;
  public boolean exiting = false;
  private boolean hasFlip = false;
  /**
   * First character of the flip-open property; '0' holds run() in its 500 ms poll.
   */
  private char flipState = '1';
  public int localeIndex = 0;
  private String locale = LocaleStrings.locales[localeIndex];
  /**
   * Mirrors record 1; true when no chart is in progress.
   */
  private boolean statsDone;
  private int progress = 0;
  /**
   * savedHash mirrors record 3, lastHash record 10, and currentHash is the value computed in state
   * 1.
   */
  private int savedHash;
  private int lastHash;
  private int currentHash;
  public int songCount = 0;
  public int artistCount = 0;
  public int albumCount = 0;
  /**
   * -1 means no saved song time, so state 1 skips restoreState().
   */
  private long savedTime = -1L;
  private int savedMinutes = 0;
  private int savedSeconds = 0;
  public boolean tooFewSongs = false;
  public boolean resultReady = false;
  public boolean hashChecked = false;
  /**
   * Frames left before the chart gives way to the list; -1 means no switch is scheduled.
   */
  private int countdown = -1;
  private boolean pendingStats = false;
  public boolean showDecades;
  private boolean notifyPending = false;
  /**
   * Set false when a loader is created and true in handleState(); resume() waits for it to become
   * true.
   */
  private boolean loaderIdle = true;
  public boolean firstRun = true;
  /**
   * State to hand to the next SongLoaderThread; -1 means none is queued.
   */
  private int nextState = -1;
  private int frameCounter = 0;
  private int frameMs = 30;
  private long lastFrameTime = -1L;
  private long frameStart = -1L;
  private boolean daytime;
  private BarChart statsView;
  private WaveVisualizer listView;
  public boolean statsShown = false;
  private SongLoaderThread loader;
  public DataLoader songModel;
  /**
   * Play time in ms, kept in record 8 as whole seconds. playStart is the time stamp of the last
   * accumulation, or -1 when no time is being counted.
   */
  private long playMs = 0L;
  private long playStart = -1L;
  private Meta_Data midlet;
  private Thread thread = null;
  private Graphics graphics;
  private boolean emulate = false;
  private Date now;
  private Calendar calendar;
  private boolean colorTest = false;
  public Image background = null;
  /**
   * Set by hideNotify(); the next resume() does its full reset only when this is true.
   */
  private boolean hidden = false;
  private Command exitCommand;
  private Command emptyCommand;
  public static Random random;
  private boolean running = true;

  public MetaDataCanvas(Meta_Data data) {
    super(false);
    midlet = data;
    // The device counts as having a flip only if the property exists and is not "-1".
    if(System.getProperty("com.sonyericsson.flipopen") != null && System.getProperty("com.sonyericsson.flipopen").compareTo("-1") != 0) {
      hasFlip = true;
    }

    String emulateProperty;
    if((emulateProperty = midlet.getAppProperty("EMULATE")) != null && emulateProperty.equalsIgnoreCase("true")) {
      emulate = true;
    }

    String colorTestProperty;
    if((colorTestProperty = midlet.getAppProperty("COLORTEST")) != null && colorTestProperty.equalsIgnoreCase("true")) {
      colorTest = true;
    }

    LayoutConstants.screenHeight = getHeight();
    // Screens narrower than 240 pixels switch to the compact layout.
    if((LayoutConstants.screenWidth = getWidth()) < 240) {
      LayoutConstants.applyCompactLayout();
    }

    random = new Random(System.currentTimeMillis());
    graphics = getGraphics();
    // The locale is detected before the exit command is built, so its label is in the right
    // language.
    detectLocale();
    exitCommand = new Command(LocaleStrings.exitLabels[localeIndex], Command.EXIT, 3);
    emptyCommand = new Command("", Command.ITEM, 1);
    addCommand(emptyCommand);
    addCommand(exitCommand);
    setCommandListener(this);
    RecordStore store = null;

    try {
      // Record ids are assigned in insertion order starting at 1, so the order of these adds fixes
      // the layout. 1 is the stats-done flag, 2 progress, 3 saved hash, 4 to 6 song, artist and
      // album counts, 7 the decades flag, 8 play seconds, 9 saved time, 10 last hash, and 11 and 12
      // minutes and seconds.
      if((store = RecordStore.openRecordStore("MetaDataRMS", true, 0, false)).getNumRecords() == 0) {
        // Record 1, the stats-done flag, starts at 1.
        store.addRecord(new byte[]{(byte)(1)}, 0, 1);
        // Records 2 to 6 start as the text "0".
        byte[] bytes = "0".getBytes("ISO8859_1");
        store.addRecord(bytes, 0, 1);
        store.addRecord(bytes, 0, 1);
        store.addRecord(bytes, 0, 1);
        store.addRecord(bytes, 0, 1);
        store.addRecord(bytes, 0, 1);
        // Records 7 and 8 hold a raw byte, not text, so this byte is set to zero: decades off and
        // zero seconds of play.
        bytes[0] = 0;
        store.addRecord(bytes, 0, 1);
        store.addRecord(bytes, 0, 1);
        // Record 9 holds "-1", meaning that no song time is saved yet.
        store.addRecord("-1".getBytes("ISO8859_1"), 0, 2);
        byte[] zeroBytes = "0".getBytes("ISO8859_1");
        store.addRecord(zeroBytes, 0, 1);
        store.addRecord(zeroBytes, 0, 1);
        store.addRecord(zeroBytes, 0, 1);
        statsDone = true;
        progress = 0;
        savedHash = 0;
        lastHash = 0;
        albumCount = 0;
        artistCount = 0;
        songCount = 0;
        showDecades = false;
      } else {
        byte[] record;
        // Counts are read only while a chart is unfinished; otherwise they stay at zero.
        statsDone = store.getRecord(1)[0] != 0;
        if(!statsDone) {
          record = store.getRecord(2);
          progress = Integer.parseInt(new String(record, "ISO8859_1"));
          record = store.getRecord(4);
          songCount = Integer.parseInt(new String(record, "ISO8859_1"));
          record = store.getRecord(5);
          artistCount = Integer.parseInt(new String(record, "ISO8859_1"));
          record = store.getRecord(6);
          albumCount = Integer.parseInt(new String(record, "ISO8859_1"));
          System.out.println("Progress: " + progress + " " + songCount + " " + artistCount + " " + albumCount);
        }

        record = store.getRecord(3);
        savedHash = Integer.parseInt(new String(record, "ISO8859_1"));
        showDecades = store.getRecord(7)[0] != 0;
        // Record 8 holds whole seconds as one signed byte; for example, a stored 12 gives 12000
        // ms.
        playMs = store.getRecord(8)[0];
        playMs *= 1000L;
        record = store.getRecord(9);
        savedTime = Long.parseLong(new String(record, "ISO8859_1"));
        record = store.getRecord(10);
        lastHash = Integer.parseInt(new String(record, "ISO8859_1"));
        record = store.getRecord(11);
        savedMinutes = Integer.parseInt(new String(record, "ISO8859_1"));
        record = store.getRecord(12);
        savedSeconds = Integer.parseInt(new String(record, "ISO8859_1"));
      }
    } catch (Exception e) {
      statsDone = true;
      progress = 0;
      savedHash = 0;
      albumCount = 0;
      artistCount = 0;
      songCount = 0;
    } finally {
      if(store != null) {
        try {
          store.closeRecordStore();
        } catch (Exception closeError) {
        }
      }

    }

    songModel = new DataLoader(this, emulate);
    loaderIdle = false;
    // State 0 is queued, so the first pass of run() creates the first loader.
    nextState = 0;
    now = new Date();
    calendar = Calendar.getInstance();
    calendar.setTime(now);
    // The day theme covers hours 7 to 20 inclusive.
    int hour = calendar.get(Calendar.HOUR_OF_DAY);
    // For example, hour 6 gives the night theme, 7 and 20 the day theme, and 21 night again.
    daytime = hour > 6 && hour < 21;
    listView = new WaveVisualizer(this, daytime);
    statsView = new BarChart(this, showDecades, daytime);
    showStats(false);
  }

  /**
   * Takes the state a loader step reached and marks the loader idle. State 0 queues the hash check
   * only when there are at least five songs; otherwise it sets tooFewSongs, and it sets
   * resultReady either way. State 1 restores or rebuilds the song list and chooses the chart path.
   * State 2 closes the chart.
   */
  public final void handleState(int state) {
    loader = null;
    loaderIdle = true;
    if(state == 0) {
      if(songModel.songTotal < 5) {
        tooFewSongs = true;
      } else {
        nextState = 1;
      }

      resultReady = true;
    } else {
      if(state == 1) {
        hashChecked = true;
        currentHash = songModel.computeHash();
        System.out.println(Integer.toHexString(currentHash));
        // The saved song time is restored only on the first run, when the library matches the last
        // hash and a time was saved.
        if(firstRun && lastHash == currentHash && savedTime != -1L) {
          songModel.restoreState(savedTime, savedMinutes, savedSeconds);
        }

        if(savedHash == currentHash || lastHash == currentHash) {
          if(!firstRun) {
            songModel.resumeList();
            // This branch runs when only lastHash matches. That happens, for example, after run()
            // has zeroed savedHash once 40 s of list play have passed: the library is the same,
            // but a new chart is started.
            if(savedHash != currentHash) {
              savedHash = currentHash;
              lastHash = currentHash;
              saveHashes();
              // With fewer than five songs, the counts are cleared and saved, and no state is
              // queued.
              if(songModel.songTotal < 5) {
                tooFewSongs = true;
                progress = 0;
                albumCount = 0;
                artistCount = 0;
                songCount = 0;
                saveCounts();
                return;
              }

              // A finished chart starts a new one. Flipping showDecades makes decades and lengths
              // take turns.
              if(statsDone) {
                System.out.println("CRC mismatch, goto stats");
                // A new chart flips showDecades and writes it straight to record 7, so decades and
                // lengths take turns.
                showDecades = !showDecades;
                statsView.setLabels(showDecades);
                showStats(true);
                statsDone = false;
                RecordStore store = null;

                try {
                  store = RecordStore.openRecordStore("MetaDataRMS", false);
                  byte[] flag = {0};
                  if(showDecades) {
                    flag[0] = 1;
                  }
                  store.setRecord(7, flag, 0, 1);
                } catch (Exception e) {
                } finally {
                  if(store != null) {
                    try {
                      store.closeRecordStore();
                    } catch (Exception closeError) {
                    }
                  }

                }

                // Persists statsDone as false, so a restart reads the unfinished chart's counts
                // back.
                saveStatsFlag();
                nextState = 2;
                return;
              }

              System.out.println("CRC mismatch, restart stats");
              // An unfinished chart starts its bars again from zero.
              statsView.setupBars(false);
              albumCount = 0;
              artistCount = 0;
              songCount = 0;
              progress = 0;
              showStats(true);
              saveCounts();
              nextState = 2;
              return;
            }

            if(songModel.songTotal < 5) {
              tooFewSongs = true;
              return;
            }

            // When the chart is already done, the code goes straight to state 2, and the play
            // timer runs only while savedHash is nonzero.
            if(statsDone) {
              System.out.println("CRC match, stats already shown");
              nextState = 2;
              if(savedHash != 0) {
                playStart = System.currentTimeMillis();
              }
            } else {
              System.out.println("CRC match, resuming stats");
              // setupBars(true) continues the bars from the restored counts.
              statsView.setupBars(true);
              showStats(true);
              nextState = 2;
            }
            return;
          }

          // The first run with a matching hash builds the list and then goes on to the hash
          // comparison below.
          songModel.prepareList(firstRun);
          firstRun = false;
        } else {
          songModel.prepareList(firstRun);
          firstRun = false;
        }

        // The first-run and no-match paths apply the same chart rules as the branch above.
        if(savedHash != currentHash) {
          savedHash = currentHash;
          lastHash = currentHash;
          saveHashes();
          if(songModel.songTotal < 5) {
            tooFewSongs = true;
            progress = 0;
            albumCount = 0;
            artistCount = 0;
            songCount = 0;
            saveCounts();
          } else if(statsDone) {
            System.out.println("CRC mismatch, goto stats");
            showDecades = !showDecades;
            statsView.setLabels(showDecades);
            showStats(true);
            statsDone = false;
            RecordStore store = null;

            try {
              store = RecordStore.openRecordStore("MetaDataRMS", false);
              byte[] flag = {0};
              if(showDecades) {
                flag[0] = 1;
              }
              store.setRecord(7, flag, 0, 1);
            } catch (Exception e) {
            } finally {
              if(store != null) {
                try {
                  store.closeRecordStore();
                } catch (Exception closeError) {
                }
              }

            }

            saveStatsFlag();
            nextState = 2;
          } else {
            System.out.println("CRC mismatch, restart stats");
            statsView.setupBars(false);
            albumCount = 0;
            artistCount = 0;
            songCount = 0;
            progress = 0;
            showStats(true);
            saveCounts();
            nextState = 2;
          }
        } else if(songModel.songTotal < 5) {
          tooFewSongs = true;
        } else if(statsDone) {
          System.out.println("CRC match, stats already shown");
          nextState = 2;
          if(savedHash != 0) {
            playStart = System.currentTimeMillis();
          }
        } else {
          System.out.println("CRC match, resuming stats");
          statsView.setupBars(true);
          showStats(true);
          nextState = 2;
        }
      } else if(state == 2) {
        // Leaving the stats view marks the stats done again. When the bar view is visible, it
        // schedules the return to the list: 200 frames after a fresh count, 120 after a resumed
        // one.
        statsDone = true;
        // A chart that had progress leaves pendingStats set, and run() queues state 2 again once
        // the countdown ends.
        if(progress > 0) {
          pendingStats = true;
        }

        if(statsShown) {
          if(progress == 0) {
            // At roughly 30 ms per frame, 200 frames is about 6 s and 120 frames about 3.6 s.
            countdown = 200;
          } else {
            countdown = 120;
          }

          albumCount = 0;
          artistCount = 0;
          songCount = 0;
          progress = 0;
          // The zeroed counts and the done flag are saved so that a restart does not resume this
          // chart.
          saveStatsFlag();
          saveCounts();
        }
      }

    }
  }

  /**
   * The exit command destroys the midlet and reports it destroyed.
   */
  public final void commandAction(Command command, Displayable displayable) {
    if(exitCommand == command) {
      midlet.destroyApp(true);
      midlet.notifyDestroyed();
    }

  }

  public final void run() {
    while(!exiting) {
      synchronized(this) {
        // resume() and stop() call notify() to end this wait.
        while(paused && !exiting) {
          try {
            this.wait();
          } catch (Exception e) {
            e.printStackTrace();
          }
        }

        if(hasFlip) {
          // Only the first character of the property is checked, with '0' meaning closed.
          flipState = System.getProperty("com.sonyericsson.flipopen").charAt(0);

          // While the flip is closed, the property is polled every 500 ms and no frame is drawn.
          while(flipState == '0') {
            try {
              this.wait(500L);
            } catch (Exception e) {
              e.printStackTrace();
            }

            flipState = System.getProperty("com.sonyericsson.flipopen").charAt(0);
          }
        }
      }

      if(running && !paused) {
        // Each queued state produces exactly one new loader, and the queue is then cleared.
        if(nextState != -1 && !paused) {
          loaderIdle = false;
          loader = new SongLoaderThread(songModel, this, nextState);
          nextState = -1;
        }

        if(countdown > 0) {
          countdown--;
        } else if(countdown == 0) {
          countdown--;
          showStats(false);
          listView.stopTicker();
          if(savedHash != 0) {
            playStart = System.currentTimeMillis();
          }

          if(pendingStats) {
            pendingStats = false;
            nextState = 2;
          }
        }

        if(statsShown) {
          statsView.update();
        } else {
          listView.update();
        }

        // Requests garbage collection once every 1001 frames.
        frameCounter++;
        if(frameCounter > 1000) {
          frameCounter = 0;
          System.gc();
        }

        if(background != null) {
          try {
            // The high-resolution background is centred vertically on the screen.
            if(LayoutConstants.highRes) {
              graphics.drawImage(background, 0, LayoutConstants.screenHeight / 2, Graphics.VCENTER | Graphics.LEFT);
            } else if(statsShown) {
              // Low-resolution backgrounds are drawn at different offsets for the chart and the
              // list.
              graphics.drawImage(background, -32, -60, 0);
            } else {
              graphics.drawImage(background, -32, -48, 0);
            }
          } catch (Exception e) {
          }
        }

        if(statsShown) {
          statsView.paint(graphics);
        } else {
          listView.paint(graphics);
        }

        flushGraphics();
      }

      // requestRepaint() only sets a flag; the notify on the loader's monitor happens here, on the
      // run thread.
      if(notifyPending && loader != null) {
        notifyPending = false;
        synchronized(loader) {
          loader.notify();
        }
      }

      // Adds the time since the last stamp. For example, playMs 1000 with a stamp of 5000 and a
      // time now of 5030 gives 1030. Past 40000 ms, both hashes are zeroed and saved, so the next
      // hash check starts a new chart.
      if(playStart != -1L) {
        playMs -= playStart;
        playStart = System.currentTimeMillis();
        playMs += playStart;
        if(playMs > 40000L) {
          savedHash = 0;
          currentHash = 0;
          playMs = 0L;
          playStart = -1L;
          saveHashes();
          savePlayTime();
        }
      }

      frameStart = System.currentTimeMillis();
      // elapsed runs from the end of the previous sleep, so it covers this frame's work. A 12 ms
      // frame sleeps 18 ms. On the first pass lastFrameTime is -1, so elapsed is huge and there is
      // no sleep.
      long elapsed = frameStart - lastFrameTime;
      long remaining;
      if((remaining = frameMs - elapsed) > 0L) {
        try {
          Thread.sleep(remaining);
        } catch (Exception e) {
          System.out.println("Aj, some error while trying to sleep!");
        }
      }

      lastFrameTime = System.currentTimeMillis();
    }

    // Clearing thread lets start() create a new one.
    thread = null;
  }

  public final void requestRepaint() {
    notifyPending = true;
  }

  public final int getProgress() {
    return progress;
  }

  /**
   * Loads the incoming view's background before the flag flips, so the run loop never paints a
   * view without its background. The chart's labels are built again from the song model's decades
   * and limits, which the hash check may have changed since the chart was made.
   */
  private void showStats(boolean show) {
    if(show) {
      statsView.updateLabels();
      statsView.loadBackground();
    } else {
      listView.loadBackground();
    }

    statsShown = show;
  }

  /**
   * Writes statsDone to record 1 as one byte; store errors are ignored.
   */
  private void saveStatsFlag() {
    RecordStore store = null;

    try {
      store = RecordStore.openRecordStore("MetaDataRMS", false);
      byte[] flag = {0};
      if(statsDone) {
        flag[0] = 1;
      }
      store.setRecord(1, flag, 0, 1);
    } catch (Exception e) {
    } finally {
      if(store != null) {
        try {
          store.closeRecordStore();
        } catch (Exception closeError) {
        }
      }

    }

  }

  /**
   * Stores both hashes as decimal text, savedHash in record 3 and lastHash in record 10; -5, for
   * example, becomes "-5".
   */
  private void saveHashes() {
    RecordStore store = null;

    try {
      (store = RecordStore.openRecordStore("MetaDataRMS", false)).setRecord(3, Integer.toString(savedHash).getBytes("ISO8859_1"), 0, Integer.toString(savedHash).getBytes("ISO8859_1").length);
      store.setRecord(10, Integer.toString(lastHash).getBytes("ISO8859_1"), 0, Integer.toString(lastHash).getBytes("ISO8859_1").length);
    } catch (Exception e) {
    } finally {
      if(store != null) {
        try {
          store.closeRecordStore();
        } catch (Exception closeError) {
        }
      }

    }

  }

  /**
   * Stores progress and the song, artist and album counts as decimal text in records 2, 4, 5 and
   * 6.
   */
  private void saveCounts() {
    RecordStore store = null;

    try {
      (store = RecordStore.openRecordStore("MetaDataRMS", false)).setRecord(2, Integer.toString(progress).getBytes("ISO8859_1"), 0, Integer.toString(progress).getBytes("ISO8859_1").length);
      store.setRecord(4, Integer.toString(songCount).getBytes("ISO8859_1"), 0, Integer.toString(songCount).getBytes("ISO8859_1").length);
      store.setRecord(5, Integer.toString(artistCount).getBytes("ISO8859_1"), 0, Integer.toString(artistCount).getBytes("ISO8859_1").length);
      store.setRecord(6, Integer.toString(albumCount).getBytes("ISO8859_1"), 0, Integer.toString(albumCount).getBytes("ISO8859_1").length);
    } catch (Exception e) {
    } finally {
      if(store != null) {
        try {
          store.closeRecordStore();
        } catch (Exception closeError) {
        }
      }

    }

  }

  private void savePlayTime() {
    RecordStore store = null;

    try {
      store = RecordStore.openRecordStore("MetaDataRMS", false);
      byte[] seconds = {0};
      // round the play time up to whole seconds
      long wholeSeconds = playMs / 1000L;
      if(playMs % 1000L != 0L) {
        ++wholeSeconds;
      }

      seconds[0] = (byte)wholeSeconds;
      store.setRecord(8, seconds, 0, 1);
    } catch (Exception e) {
    } finally {
      if(store != null) {
        try {
          store.closeRecordStore();
        } catch (Exception closeError) {
        }
      }

    }

  }

  /**
   * Saves the song model's time and its minutes and seconds to records 9, 11 and 12; the
   * constructor reads these back for state 1's restoreState().
   */
  public final void saveSongInfo() {
    RecordStore store = null;

    try {
      store = RecordStore.openRecordStore("MetaDataRMS", false);
      byte[] timeBytes = Long.toString(songModel.getTime()).getBytes("ISO8859_1");
      store.setRecord(9, timeBytes, 0, timeBytes.length);
      byte[] minuteBytes = Integer.toString(songModel.getMinutes()).getBytes("ISO8859_1");
      store.setRecord(11, minuteBytes, 0, minuteBytes.length);
      byte[] secondBytes = Integer.toString(songModel.getSeconds()).getBytes("ISO8859_1");
      store.setRecord(12, secondBytes, 0, secondBytes.length);
    } catch (Exception e) {
    } finally {
      if(store != null) {
        try {
          store.closeRecordStore();
        } catch (Exception closeError) {
        }
      }

    }

  }

  /**
   * The first call creates the run thread, refreshes the locale and starts the thread; later calls
   * only resume a paused canvas.
   */
  public final void start() {
    if(thread == null) {
      thread = new Thread(this);
      thread.setPriority(Thread.NORM_PRIORITY);
      int previousLocale = localeIndex;
      detectLocale();
      // When the platform locale has changed, the exit command is rebuilt and both views are
      // relabelled.
      if(localeIndex != previousLocale) {
        removeCommand(exitCommand);
        exitCommand = new Command(LocaleStrings.exitLabels[localeIndex], Command.EXIT, 3);
        addCommand(exitCommand);
        statsView.updateLabels();
        listView.refreshSelection(previousLocale);
      }

      thread.start();
    } else if(paused) {
      resume();
    }

  }

  protected final void showNotify() {
    midlet.refreshCanvas();
  }

  /**
   * Marks the canvas hidden, so the next resume() rebuilds state and checks the hash again.
   */
  protected final void hideNotify() {
    hidden = true;
    midlet.pauseApp();
  }

  /**
   * Blanks the screen and pauses the song model. If the chart is showing, its bar values and
   * progress are saved; otherwise the running play time is folded into playMs and saved. Repeated
   * calls do nothing.
   */
  public final synchronized void pause() {
    if(paused) {
      return;
    }

    graphics.setColor(0x000000);
    graphics.fillRect(0, 0, LayoutConstants.screenWidth, LayoutConstants.screenHeight);
    flushGraphics();
    paused = true;
    songModel.pause();
    if(statsShown) {
      // Bar values come in the order songs, artists, albums.
      songCount = statsView.getBarValues()[0];
      artistCount = statsView.getBarValues()[1];
      albumCount = statsView.getBarValues()[2];
      progress = songModel.progress;
      saveCounts();
    } else {
      if(playStart != -1L) {
        // Turns the stamp into minus the elapsed time. With a stamp of 5000 and a time now of
        // 5300, playStart becomes -300 and playMs grows by 300.
        playStart -= System.currentTimeMillis();
        playMs -= playStart;
        playStart = -1L;
      }

      savePlayTime();
    }

    // Wakes any thread waiting on the loader's monitor.
    if(loader != null) {
      synchronized(loader) {
        loader.notify();
      }
    }

  }

  /**
   * After a hide, it resets the frame and countdown counters, re-evaluates the day theme, returns
   * to the list, waits for any loader to finish, restarts the song model and queues the state 1
   * hash check. In every case it refreshes the locale and wakes run().
   */
  private synchronized void resume() {
    if(paused) {
      if(hidden) {
        hidden = false;
        System.out.println("Resetting...");
        frameCounter = 0;
        countdown = -1;
        now.setTime(System.currentTimeMillis());
        calendar.setTime(now);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        boolean day;
        if(colorTest) {
          // With COLORTEST set, each resume toggles the theme, whatever the hour.
          day = !daytime;
        } else {
          day = hour > 6 && hour < 21;
        }

        if(day != daytime) {
          listView.applyTheme(day);
          statsView.setTheme(day);
          daytime = day;
        }

        showStats(false);
        // This monitor is already held; wait(100) releases it, so handleState can set loaderIdle
        // meanwhile.
        synchronized(this) {
          while(!loaderIdle) {
            try {
              this.wait(100L);
            } catch (Exception e) {
            }
          }
        }

        hashChecked = false;
        songModel.restart();
        nextState = 1;
      }
    }

    int previousLocale = localeIndex;
    detectLocale();
    if(localeIndex != previousLocale) {
      removeCommand(exitCommand);
      exitCommand = new Command(LocaleStrings.exitLabels[localeIndex], Command.EXIT, 3);
      addCommand(exitCommand);
      statsView.updateLabels();
      listView.refreshSelection(previousLocale);
    }

    // Clearing paused and notifying ends run()'s paused wait.
    paused = false;
    this.notify();
  }

  /**
   * Sets exiting so the run loop ends after its current frame, or wakes it from its paused wait to
   * end, then saves the same state as pause().
   */
  public final synchronized void stop() {
    exiting = true;
    this.notify();
    songModel.pause();
    if(statsShown) {
      songCount = statsView.getBarValues()[0];
      artistCount = statsView.getBarValues()[1];
      albumCount = statsView.getBarValues()[2];
      progress = songModel.progress;
      saveCounts();
    } else {
      if(playStart != -1L) {
        playStart -= System.currentTimeMillis();
        playMs -= playStart;
        playStart = -1L;
      }

      savePlayTime();
    }

    if(loader != null) {
      synchronized(loader) {
        loader.notify();
      }
    }

  }

  /**
   * The first pass takes an exact match or a platform locale equal to a language part, so "de"
   * gives 1. The second pass compares only the first two characters, so "fr-CA" gives 2. With no
   * match the index is 0. The property must be non-null and at least two characters long.
   */
  private void detectLocale() {
    int i = 0;
    locale = System.getProperty("microedition.locale");

    for(i = 0; i < LocaleStrings.locales.length; ++i) {
      if(locale.equals(LocaleStrings.locales[i]) || locale.equals(LocaleStrings.locales[i].substring(0, 2))) {
        localeIndex = i;
        return;
      }
    }

    for(i = 0; i < LocaleStrings.locales.length; ++i) {
      if(locale.substring(0, 2).equals(LocaleStrings.locales[i].substring(0, 2))) {
        localeIndex = i;
        return;
      }
    }

    System.out.println("Platform locale " + locale + " not found in application defined locale list, will use English for labels");
    localeIndex = 0;
  }
}
