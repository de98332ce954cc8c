package com.sonyericsson.meta_data;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

/**
 * Song model. Lists the .mp3 files of the phone's music folder through JSR-75, reads their ID3v1
 * tags and lengths, and hands the songs to the bar chart one at a time.
 */
public final class DataLoader {
  /**
   * MPEG-1 Layer III bitrates in kbps for the bitrate indexes 1 to 14.
   */
  private static final int[] bitrates = {32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
  public int songTotal = 0;
  /**
   * Songs in the chart; set by prepareList and resumeList.
   */
  public int total = 0;
  public int scannedCount = 0;
  /**
   * Index of the next song resumeLoading hands to the chart.
   */
  public int progress = 0;
  public int firstDecade = 1980;
  public int secondDecade = 1990;
  public int thirdDecade = 2000;
  public int shortLength = 3;
  public int longLength = 5;
  private MetaDataCanvas canvas;
  private boolean emulate;
  private StatsRecord[] songs = null;
  private String[] urls;
  private long[] sizes;
  private boolean[] tagged;
  private int artistCount = 0;
  private int albumCount = 0;
  private long totalDuration = 0L;
  private long timeLimit = -1L;
  private int minutes = 0;
  private int seconds = 0;
  private boolean restored = false;
  private boolean relist = false;
  private boolean paused = false;
  private boolean error = false;
  private int pendingBar = -1;

  /**
   * @param emulate if true every file-system root is read instead of the music folder
   */
  public DataLoader(MetaDataCanvas canvas, boolean emulate) {
    this.canvas = canvas;
    this.emulate = emulate;
  }

  /**
   * Lists the songs and reads the tags of the first count of them.
   */
  public final void loadSongs(int count) {
    if(listSongs()) {
      for(int i = 0; i < count && i < songTotal; ++i) {
        readTag(i);
      }
    }
  }

  /**
   * Reads every song's tags, counting distinct artists and albums. Lists the songs again first
   * when restart() was called.
   */
  public final void loadMetaData() {
    if(relist) {
      relist = false;
      if(!listSongs()) {
        return;
      }
    }

    Hashtable artists = new Hashtable();
    Hashtable albums = new Hashtable();
    for(int i = 0; i < songTotal; ++i) {
      String[] tag = readTag(i);
      if(tag[2].length() > 0) {
        artists.put(tag[2], tag[2]);
      }
      if(tag[3].length() > 0) {
        albums.put(tag[3], tag[3]);
      }
      artistCount = artists.size();
      albumCount = albums.size();
      scannedCount = i + 1;
    }
  }

  /**
   * Collects the URL and size of every .mp3 file, in the music folder and its sub-folders, or
   * under every root when emulating. Any failure sets the error and keeps the last list.
   */
  private boolean listSongs() {
    Vector found = new Vector();
    Vector foundSizes = new Vector();
    try {
      if(emulate) {
        Enumeration roots = FileSystemRegistry.listRoots();
        while(roots.hasMoreElements()) {
          listFolder("file:///" + roots.nextElement(), found, foundSizes);
        }
      } else {
        listFolder(System.getProperty("fileconn.dir.music"), found, foundSizes);
      }
    } catch (Exception e) {
      System.out.println("Error listing songs: " + e);
      error = true;
      return false;
    }

    int count = found.size();
    urls = new String[count];
    sizes = new long[count];
    tagged = new boolean[count];
    StatsRecord[] records = new StatsRecord[count];
    for(int i = 0; i < count; ++i) {
      urls[i] = (String)found.elementAt(i);
      sizes[i] = ((Long)foundSizes.elementAt(i)).longValue();
      records[i] = new StatsRecord(urls[i]);
    }
    scannedCount = 0;
    songTotal = count;
    songs = records;
    return true;
  }

  private void listFolder(String url, Vector found, Vector foundSizes) throws IOException {
    FileConnection folder = (FileConnection)Connector.open(url, Connector.READ);
    try {
      Enumeration names = folder.list();
      while(names.hasMoreElements()) {
        String name = (String)names.nextElement();
        if(name.endsWith("/")) {
          listFolder(url + name, found, foundSizes);
        } else if(name.toLowerCase().endsWith(".mp3")) {
          FileConnection file = (FileConnection)Connector.open(url + name, Connector.READ);
          try {
            foundSizes.addElement(new Long(file.fileSize()));
          } finally {
            file.close();
          }
          found.addElement(url + name);
        }
      }
    } finally {
      folder.close();
    }
  }

  /**
   * Reads the ID3v1 tag, the file's last 128 bytes when they start with "TAG", into the song's
   * record: title as label and year as id. Without a tag the title is the file name less ".mp3".
   *
   * @return title, year, artist and album; the last three empty without a tag
   */
  private String[] readTag(int index) {
    String url = urls[index];
    String[] tag = {url.substring(url.lastIndexOf('/') + 1, url.length() - 4), "", "", ""};
    byte[] bytes = new byte[128];
    FileConnection file = null;
    InputStream in = null;
    try {
      file = (FileConnection)Connector.open(url, Connector.READ);
      in = file.openInputStream();
      if(sizes[index] >= 128 && skip(in, sizes[index] - 128) && read(in, bytes) == 128 && bytes[0] == 'T' && bytes[1] == 'A' && bytes[2] == 'G') {
        tagged[index] = true;
        String title = text(bytes, 3, 30);
        if(title.length() > 0) {
          tag[0] = title;
        }
        tag[2] = text(bytes, 33, 30);
        tag[3] = text(bytes, 63, 30);
        tag[1] = text(bytes, 93, 4);
      }
    } catch (Exception e) {
      System.out.println("Error reading " + url + ": " + e);
      error = true;
    } finally {
      close(file, in);
    }
    songs[index].loadWithTotal(tag, songs[index].getTotal());
    return tag;
  }

  /**
   * The length in ms from the bitrate of the first MPEG audio frame header after any ID3v2 tag:
   * the audio bytes (the file less its ID3v2 and ID3v1 tags) x 8 / kbps. -1 without a header.
   */
  private int readLength(int index) {
    FileConnection file = null;
    InputStream in = null;
    try {
      file = (FileConnection)Connector.open(urls[index], Connector.READ);
      in = file.openInputStream();
      byte[] header = new byte[10];
      int headerLength = read(in, header);
      int next = 0;
      long audioStart = 0L;
      if(headerLength == 10 && header[0] == 'I' && header[1] == 'D' && header[2] == '3') {
        // The ID3v2 size is a syncsafe int: seven bits a byte.
        audioStart = 10 + ((header[6] & 0x7F) << 21 | (header[7] & 0x7F) << 14 | (header[8] & 0x7F) << 7 | header[9] & 0x7F);
        next = headerLength;
        if(!skip(in, audioStart - headerLength)) {
          return -1;
        }
      }

      // The last three bytes read, the oldest in the top byte: 0xFF, then a byte whose top three
      // bits are set, then the byte holding the bitrate index.
      int window = 0;
      while(true) {
        int b;
        if(next < headerLength) {
          b = header[next++] & 0xFF;
        } else if((b = in.read()) == -1) {
          return -1;
        }
        window = (window << 8 | b) & 0xFFFFFF;
        int bitrate = window >> 4 & 0x0F;
        if((window & 0xFFE000) == 0xFFE000 && bitrate > 0 && bitrate < 15) {
          long audioBytes = sizes[index] - audioStart - (tagged[index] ? 128 : 0);
          return (int)(audioBytes * 8L / bitrates[bitrate - 1]);
        }
      }
    } catch (Exception e) {
      return -1;
    } finally {
      close(file, in);
    }
  }

  private static String text(byte[] bytes, int offset, int length) throws IOException {
    int end = offset;
    while(end < offset + length && bytes[end] != 0) {
      ++end;
    }
    return new String(bytes, offset, end - offset, "ISO8859_1").trim();
  }

  private static boolean skip(InputStream in, long count) throws IOException {
    while(count > 0L) {
      long skipped = in.skip(count);
      if(skipped <= 0L) {
        return false;
      }
      count -= skipped;
    }
    return true;
  }

  private static int read(InputStream in, byte[] buffer) throws IOException {
    int length = 0;
    int count;
    while(length < buffer.length && (count = in.read(buffer, length, buffer.length - length)) > 0) {
      length += count;
    }
    return length;
  }

  private static void close(FileConnection file, InputStream in) {
    try {
      if(in != null) {
        in.close();
      }
      if(file != null) {
        file.close();
      }
    } catch (IOException e) {
      ;
    }
  }

  /**
   * True when the music folder could not be listed or read, or when resumeLoading was cut short
   * by pause().
   */
  public final boolean hasError() {
    return error;
  }

  /**
   * Changes with every song added, removed or changed in size.
   */
  public final int computeHash() {
    int hash = songTotal;
    for(int i = 0; i < songTotal; ++i) {
      hash += urls[i].hashCode() * 31 + (int)sizes[i];
    }
    return hash;
  }

  public final StatsRecord[] getSongs() {
    return songs;
  }

  public final int getAlbumCount() {
    return albumCount;
  }

  public final int getArtistCount() {
    return artistCount;
  }

  public final long getTotalDuration() {
    return totalDuration;
  }

  /**
   * -1 while the lengths are counted, afterwards the whole length in ms.
   */
  public final long getTimeLimit() {
    return timeLimit;
  }

  public final long getTime() {
    return totalDuration;
  }

  public final int getMinutes() {
    return minutes;
  }

  public final int getSeconds() {
    return seconds;
  }

  /**
   * Takes back the whole length and the average song length that saveSongInfo stored, so that
   * prepareList(true) need not read the lengths again.
   */
  public final void restoreState(long time, int minutes, int seconds) {
    totalDuration = time;
    timeLimit = time;
    this.minutes = minutes;
    this.seconds = seconds;
    restored = true;
  }

  /**
   * Reads every song's length into the total, unless a first run restored it, then sets the
   * length chart's limits from the average song length and saves it.
   */
  public final void prepareList(boolean firstRun) {
    if(!firstRun || !restored) {
      timeLimit = -1L;
      totalDuration = 0L;
      int counted = 0;
      for(int i = 0; i < songTotal; ++i) {
        int length = readLength(i);
        songs[i].setTotal(length);
        if(length > 0) {
          totalDuration += length;
          ++counted;
        }
      }
      timeLimit = totalDuration;
      long average = counted == 0 ? 0L : totalDuration / counted;
      minutes = (int)(average / 60000L);
      seconds = (int)(average % 60000L / 1000L);
    }
    restored = false;
    shortLength = minutes;
    longLength = minutes + 2;
    resumeList();
    canvas.saveSongInfo();
  }

  /**
   * Sets the chart's song total and its decades: the newest year's decade and the two before it.
   */
  public final void resumeList() {
    total = songTotal;
    int newest = -1;
    for(int i = 0; i < songTotal; ++i) {
      if(songs[i].getId() > newest) {
        newest = songs[i].getId();
      }
    }
    if(newest > 0) {
      thirdDecade = newest - newest % 10;
      secondDecade = thirdDecade - 10;
      firstDecade = thirdDecade - 20;
    }
  }

  /**
   * Hands the songs from start on to the bar chart while it is shown, one at a time, and waits on
   * thread's monitor until the canvas tells that the disc has landed.
   */
  public final void resumeLoading(SongLoaderThread thread, int start) {
    for(progress = start; progress < songTotal && canvas.statsShown && !paused; ++progress) {
      int bar = barOf(progress);
      if(bar != -1) {
        synchronized(thread) {
          pendingBar = bar;
          try {
            thread.wait();
          } catch (InterruptedException e) {
            ;
          }
        }
      }
      if(paused) {
        break;
      }
    }
    pendingBar = -1;
    if(paused) {
      error = true;
    }
  }

  /**
   * The bar of a song: by decade when the chart shows decades, else by length under shortLength
   * minutes, under longLength, or longer. -1 when it fits none.
   */
  private int barOf(int index) {
    StatsRecord song = songs[index];
    if(canvas.showDecades) {
      int year = song.getId();
      if(year < firstDecade || year >= firstDecade + 30) {
        return -1;
      }
      return (year - firstDecade) / 10;
    }

    if(song.getTotal() == -1) {
      song.setTotal(readLength(index));
    }
    int length = song.getTotal();
    if(length < 0) {
      return -1;
    } else if(length < shortLength * 60000) {
      return 0;
    } else if(length < longLength * 60000) {
      return 1;
    }
    return 2;
  }

  /**
   * The bar waiting to drop, once; -1 when none.
   */
  public final int nextBar() {
    int bar = pendingBar;
    pendingBar = -1;
    return bar;
  }

  /**
   * Makes resumeLoading stop.
   */
  public final void pause() {
    paused = true;
  }

  /**
   * Clears pause() and the error, and makes the next loadMetaData list the songs again.
   */
  public final void restart() {
    paused = false;
    error = false;
    relist = true;
  }
}
