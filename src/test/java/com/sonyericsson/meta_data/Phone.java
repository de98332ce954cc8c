package com.sonyericsson.meta_data;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.Predicate;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.rules.TemporaryFolder;
import org.microemu.MIDletBridge;

/**
 * Test rule: a phone in a temporary folder. It starts the MIDlet in headless MicroEmulator in a
 * JVM of its own, the way the README starts it, and acts as the user there through commands on
 * its standard input.
 */
final class Phone extends TemporaryFolder {
    private File home;
    private Process process;
    private final List<String> lines = new ArrayList<>();
    private int seen;
    private int replied;

    /** A phone whose file system holds the folder "music". */
    @Override
    protected void before() throws Throwable {
        super.before();
        home = getRoot();
        music().mkdirs();
    }

    /** Switches the phone off, then removes its folder. */
    @Override
    protected void after() {
        try {
            stop();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        super.after();
    }

    File music() {
        return new File(home, ".microemulator/filesystem/music");
    }

    File root(String name) {
        return new File(home, ".microemulator/filesystem/" + name);
    }

    /** Writes an .mp3 of the given seconds at 32 kbps: an ID3v2 tag if asked, a frame header, and an ID3v1 tag unless title is null. */
    static void song(File file, String title, String artist, String album, String year, int seconds, boolean id3v2) throws IOException {
        file.getParentFile().mkdirs();
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            if (id3v2) {
                out.write(new byte[] {'I', 'D', '3', 3, 0, 0, 0, 0, 1, 0});
                out.setLength(10 + 128);
                out.seek(10 + 128);
            }
            out.write(new byte[] {(byte) 0xFF, (byte) 0xFB, 0x10, 0});
            out.setLength(out.getFilePointer() - 4 + seconds * 4000L);
            if (title != null) {
                out.seek(out.length());
                byte[] tag = new byte[128];
                put(tag, 0, "TAG" + field(title, 30) + field(artist, 30) + field(album, 30) + field(year, 4));
                out.write(tag);
            }
        }
    }

    private static String field(String text, int length) {
        StringBuilder field = new StringBuilder(text);
        while (field.length() < length) {
            field.append('\0');
        }
        return field.toString();
    }

    private static void put(byte[] to, int at, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.ISO_8859_1);
        System.arraycopy(bytes, 0, to, at, bytes.length);
    }

    /**
     * Six songs by three artists on four albums, 29m 10s in all: three in the 80s, two in the 90s,
     * one in the 00s; one under 4 minutes (the average is 4:51), two under 6, three longer.
     */
    void sixSongs() throws IOException {
        song(new File(music(), "a.mp3"), "Alpha", "Ann", "One", "1981", 60, false);
        song(new File(music(), "b.MP3"), "Bravo", "Ann", "One", "1985", 250, false);
        song(new File(music(), "sub/c.mp3"), "Charlie", "Bob", "Two", "1989", 300, true);
        song(new File(music(), "sub/d.mp3"), "Delta", "Bob", "Three", "1995", 370, false);
        song(new File(music(), "e.mp3"), "Echo", "Cid", "Four", "1999", 380, false);
        song(new File(music(), "f.mp3"), "Foxtrot", "Cid", "Four", "2005", 390, false);
    }

    /**
     * Starts the MIDlet with the given -D options and JAD lines, on the 240x320 device unless another is named.
     * A file in the phone's folder stands in for the MIDlet's resource of that name.
     */
    Phone start(String device, String[] properties, String... jad) throws IOException {
        File jadFile = new File(home, "Meta_Data.jad");
        List<String> jadLines = new ArrayList<>(Files.readAllLines(Paths.get("target/Meta_Data.jad")));
        jadLines.addAll(Arrays.asList(jad));
        Files.write(jadFile.toPath(), jadLines);
        List<String> command = new ArrayList<>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Djava.awt.headless=true", "-Duser.home=" + home, "-Dmicroedition.locale=en-GB", "-Dfileconn.dir.music=file:///music/"));
        command.addAll(Arrays.asList(properties));
        command.addAll(Arrays.asList("-cp", home + ":target/test-classes:target/classes:stubs:" + new String(Files.readAllBytes(Paths.get("target/classpath.txt"))).trim(),
                Handset.class.getName(), "--device", device == null ? "phone/device-240x320.xml" : device,
                "--impl", "org.microemu.cldc.file.FileSystem", "--rms", "file", "--appclassloader", "system",
                Meta_Data.class.getName(), "--propertiesjad", jadFile.getPath()));
        process = new ProcessBuilder(command).redirectErrorStream(true).start();
        seen = replied = lines.size();
        final BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        Thread reader = new Thread(() -> {
            try {
                for (String line; (line = out.readLine()) != null;) {
                    synchronized (lines) {
                        lines.add(line);
                        lines.notifyAll();
                    }
                }
            } catch (IOException e) {
                // the phone was switched off
            }
        });
        reader.setDaemon(true);
        reader.start();
        return this;
    }

    Phone start(String... properties) throws IOException {
        return start(null, properties);
    }

    /** Waits for a line of output since the start, or the last await, that holds text; fails after 60 s. */
    String await(String text) throws InterruptedException {
        return find(text, false);
    }

    private String find(String text, boolean reply) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        synchronized (lines) {
            for (int at = reply ? replied : seen; System.currentTimeMillis() < end; lines.wait(200)) {
                for (; at < lines.size(); at++) {
                    if (lines.get(at).startsWith(text) || !reply && lines.get(at).contains(text)) {
                        if (reply) {
                            replied = at + 1;
                        } else {
                            seen = at + 1;
                        }
                        return lines.get(at);
                    }
                }
            }
        }
        throw new AssertionError("no \"" + text + "\" in:\n" + String.join("\n", output()));
    }

    List<String> output() {
        synchronized (lines) {
            return new ArrayList<>(lines);
        }
    }

    /** Sends one command to the phone: hide, show, exit, pause, resume, or set name value. */
    void send(String command) throws InterruptedException {
        PrintStream in = new PrintStream(process.getOutputStream(), true);
        in.println(command);
        find("ok " + command, true);
    }

    /** The value of a path of fields and no-argument methods from the canvas, as text. */
    String get(String path) throws InterruptedException {
        send("get " + path);
        return find("= ", true).substring(2);
    }

    /** Polls get(path) until it gives value; fails after 60 s. */
    String waitFor(String path, String value) throws InterruptedException {
        return waitFor(path, value::equals);
    }

    /** Polls get(path) until its value passes; fails after 60 s. */
    String waitFor(String path, Predicate<String> wanted) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        String now;
        while (!wanted.test(now = get(path))) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError(path + " is still " + now);
            }
            Thread.sleep(250);
        }
        return now;
    }

    /** Lets the chart run to its end and the wave view come back. */
    void chartAndBack() throws InterruptedException {
        await("Done 2");
        waitFor("statsShown", "false");
    }

    /** Switches the phone off, as pulling its battery would. */
    void stop() throws InterruptedException {
        if (process != null) {
            process.destroyForcibly().waitFor();
        }
    }

    /** The phone's side, in the phone's JVM, which has no JUnit. */
    static final class Handset {
        /** The phone's side: starts MicroEmulator with args, then follows the commands on standard input. */
        public static void main(String[] args) throws Exception {
            org.microemu.app.Headless.main(args);
            Meta_Data midlet = (Meta_Data) MIDletBridge.getCurrentMIDlet();
            Display display = Display.getDisplay(midlet);
            while (display.getCurrent() == null) {
                Thread.sleep(50);
            }
            MetaDataCanvas canvas = (MetaDataCanvas) display.getCurrent();
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            for (String line; (line = in.readLine()) != null;) {
                try {
                    command(line, midlet, display, canvas);
                } catch (Exception e) {
                    System.out.println("= " + e);
                }
            }
        }

        private static void command(String line, Meta_Data midlet, Display display, MetaDataCanvas canvas) throws Exception {
            String[] words = line.split(" ");
            if (words[0].equals("hide") || words[0].equals("show")) {
                display.setCurrent(words[0].equals("hide") ? new Form("Incoming call") : canvas);
                // hideNotify and showNotify come on MicroEmulator's event thread, before this.
                CountDownLatch notified = new CountDownLatch(1);
                display.callSerially(notified::countDown);
                notified.await();
            } else if (words[0].equals("exit")) {
                canvas.commandAction((javax.microedition.lcdui.Command) value(canvas, "exitCommand"), canvas);
            } else if (words[0].equals("pause")) {
                MIDletBridge.getMIDletAccess(midlet).pauseApp();
            } else if (words[0].equals("resume")) {
                MIDletBridge.getMIDletAccess(midlet).startApp();
            } else if (words[0].equals("set")) {
                System.setProperty(words[1], words[2]);
            }
            System.out.println("ok " + line);
            if (words[0].equals("get")) {
                String[] path = words[1].split("\\.", 2);
                boolean fromClass = Character.isUpperCase(path[0].charAt(0));
                System.out.println("= " + text(value(fromClass ? Class.forName("com.sonyericsson.meta_data." + path[0]) : canvas, fromClass ? path[1] : words[1])));
            }
        }

        private static Object value(Object from, String path) throws Exception {
            for (String name : path.split("\\.")) {
                if (from != null && from.getClass().isArray()) {
                    Object[] each = new Object[Array.getLength(from)];
                    for (int i = 0; i < each.length; i++) {
                        each[i] = value(Array.get(from, i), name);
                    }
                    from = each;
                } else if (name.endsWith("()")) {
                    Method method = method(from.getClass(), name.substring(0, name.length() - 2));
                    method.setAccessible(true);
                    from = method.invoke(from);
                } else {
                    Field field = from instanceof Class ? ((Class<?>) from).getDeclaredField(name) : field(from.getClass(), name);
                    field.setAccessible(true);
                    from = field.get(from instanceof Class ? null : from);
                }
            }
            return from;
        }

        private static Field field(Class<?> type, String name) throws NoSuchFieldException {
            try {
                return type.getDeclaredField(name);
            } catch (NoSuchFieldException e) {
                if (type.getSuperclass() == null) {
                    throw e;
                }
                return field(type.getSuperclass(), name);
            }
        }

        private static Method method(Class<?> type, String name) throws NoSuchMethodException {
            try {
                return type.getDeclaredMethod(name);
            } catch (NoSuchMethodException e) {
                if (type.getSuperclass() == null) {
                    throw e;
                }
                return method(type.getSuperclass(), name);
            }
        }

        private static String text(Object value) {
            if (value instanceof Object[]) {
                return Arrays.deepToString((Object[]) value);
            } else if (value instanceof int[]) {
                return Arrays.toString((int[]) value);
            }
            return String.valueOf(value);
        }
    }
}
