/*
 * Runs TMXtract's console jobs in this JVM or a child JVM, on inputs built here under DIR, and
 * checks the printed text and the output file. The tmx, bytes, zip and file helpers build inputs,
 * possibly zipped and with a byte order mark. run captures System.out while the constructor runs a
 * job, and output reads the result back. WindowTest reuses DIR, file and tmx, so changing them
 * affects both suites.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

/** The console jobs, run as TMXtract.main runs them; inputs lie in a folder below the current one. */
public class ConsoleTest {

    /**
     * The path is relative to the working folder, so the tests expect to start at the project
     * root.
     */
    static final String DIR = "target/console-test";

    /** A TMX text with one unit per entry of {id, lang, seg, lang, seg, ...}. */
    static String tmx(String[]... units) {
        // The header uses srclang *all*; the tests expect the output header to carry the chosen
        // source language, such as EN-GB.
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\"?>\n<tmx version=\"1.4\">\n<header srclang=\"*all*\"/>\n<body>\n");
        for (String[] u : units) {
            sb.append("<tu tuid=\"").append(u[0]).append("\">\n");
            // Language and segment alternate from index 1, so {"2", "en-GB", "Alone"} gives one
            // tuv, a unit with no target language.
            for (int i = 1; i < u.length; i += 2)
                sb.append("<tuv xml:lang=\"").append(u[i]).append("\"><seg>").append(u[i + 1]).append("</seg></tuv>\n");
            sb.append("</tu>\n");
        }
        return sb.append("</body>\n</tmx>\n").toString();
    }

    /**
     * With an empty bom the result is just the encoded text.
     */
    static byte[] bytes(byte[] bom, String text, Charset cs) {
        byte[] body = text.getBytes(cs);
        byte[] all = new byte[bom.length + body.length];
        System.arraycopy(bom, 0, all, 0, bom.length);
        System.arraycopy(body, 0, all, bom.length, body.length);
        return all;
    }

    /**
     * Byte order marks for UTF-16 little-endian and big-endian.
     */
    static final byte[] LE = {(byte) 0xFF, (byte) 0xFE}, BE = {(byte) 0xFE, (byte) 0xFF};

    /** Writes a zip of name, content pairs into DIR and returns its path relative to the current folder. */
    static String zip(String name, Object... entries) throws Exception {
        new File(DIR).mkdirs();
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(DIR + "/" + name))) {
            for (int i = 0; i < entries.length; i += 2) {
                zos.putNextEntry(new ZipEntry((String) entries[i]));
                Object c = entries[i + 1];
                // Entries alternate name and content. A byte array is written as it is and a
                // string as UTF-8, so an odd count fails on the missing content.
                zos.write(c instanceof byte[] ? (byte[]) c : ((String) c).getBytes(StandardCharsets.UTF_8));
            }
        }
        return DIR + "/" + name;
    }

    static String file(String name, byte[] content) throws Exception {
        new File(DIR).mkdirs();
        Files.write(new File(DIR, name).toPath(), content);
        return DIR + "/" + name;
    }

    /** Runs the console in this JVM and returns what it printed. */
    static String run(String... args) {
        // The finally block restores the real stream even when the job throws, so later tests do
        // not print into this buffer.
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try {
            // The buffer is read only after the constructor returns, so the test relies on the
            // console job being done by then.
            new TMXtract(args);
        } finally {
            System.setOut(out);
        }
        return buf.toString();
    }

    /** The output's text after its byte order mark, which must be FF FE. */
    static String output(String path) throws Exception {
        byte[] b = Files.readAllBytes(new File(path).toPath());
        // Every output is expected to be UTF-16LE with the FF FE mark, whatever the input
        // encoding.
        assertArrayEquals(LE, new byte[] {b[0], b[1]});
        return new String(b, 2, b.length - 2, StandardCharsets.UTF_16LE);
    }

    @Test
    public void extractsUnitsWithBothLanguagesFromArchivesAndFiles() throws Exception {
        // The archive mixes UTF-16LE with a byte order mark, plain UTF-8, and a file_list.txt line
        // that names fr.tmx.
        String archive = zip("job1.zip",
                "le.tmx", bytes(LE, tmx(new String[] {"1", "de-DE", "Hallo", "en-GB", "Hello"},
                        new String[] {"2", "en-GB", "Alone"}), StandardCharsets.UTF_16LE),
                "utf8.tmx", tmx(new String[] {"3", "en-GB", "Über", "de-DE", "Über"}),
                "fr.tmx", tmx(new String[] {"4", "en-GB", "Ruled out", "de-DE", "Ausgeschlossen"}),
                "file_list.txt", "fr.tmx en:1 fr:1\n");
        // The loose file uses bare codes EN and DE, so the run has to match both en-GB and EN for
        // the argument EN.
        String plain = file("plain.tmx", bytes(LE, tmx(new String[] {"5", "EN", "Dog", "DE", "Hund"}), StandardCharsets.UTF_16LE));
        String out = DIR + "/job1.tmx";

        // The arguments go source language, target language, output path, then any number of
        // inputs.
        String printed = run("EN", "DE", out, archive, plain);

        String tmx = output(out);
        // The header is expected as EN-GB while the units keep their own spelling, en-GB.
        assertTrue(tmx, tmx.contains("srclang=\"EN-GB\""));
        // Unit 1 was stored de-DE first and must come out source first, en-GB then de-DE.
        assertTrue(tmx, tmx.contains("<tu tuid=\"1\">\n<tuv xml:lang=\"en-GB\"><seg>Hello</seg></tuv>\n<tuv xml:lang=\"de-DE\"><seg>Hallo</seg></tuv>\n</tu>"));
        assertTrue(tmx, tmx.contains("<tuv xml:lang=\"en-GB\"><seg>Über</seg></tuv>\n<tuv xml:lang=\"de-DE\"><seg>Über</seg></tuv>"));
        assertTrue(tmx, tmx.contains("<tuv xml:lang=\"EN\"><seg>Dog</seg></tuv>\n<tuv xml:lang=\"DE\"><seg>Hund</seg></tuv>"));
        // Unit 2 has only en-GB, so it has no target segment and is left out.
        assertFalse(tmx, tmx.contains("Alone"));
        // Unit 4 is in fr.tmx, whose file_list line names en and fr; the test expects its unit to
        // be absent.
        assertFalse(tmx, tmx.contains("Ruled out"));
        assertTrue(tmx, tmx.trim().endsWith("</body>\n</tmx>"));
        // Units 1, 3 and 5 remain of the five, giving 3.
        assertTrue(printed, printed.contains("Extraction finished 3 TUs written"));
    }

    @Test
    public void wrongUseExitsWithUsageOrPrintsTheBundleMessage() throws Exception {
        // A child JVM runs main with too few arguments, so the exit status 1 expected below ends
        // only that process.
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), "TMXtract", "EN", "DE", "out.tmx")
                .redirectErrorStream(true).start();
        String printed = new String(p.getInputStream().readAllBytes());
        assertEquals(1, p.waitFor());
        assertTrue(printed, printed.contains("Usage: TMXtract <source lan> <target lan> output.tmx input1.zip"));

        // An input that does not exist still ends the job normally: the bundle message is printed
        // and zero units are counted.
        printed = run("EN", "DE", DIR + "/missing-out.tmx", DIR + "/missing.tmx");
        assertTrue(printed, printed.contains(Messages.getString("OutFileOpenError")));
        assertTrue(printed, printed.contains("Extraction finished 0 TUs written"));
    }

    @Test
    public void usedUpCountStopsOnlyItsEntry() throws Exception {
        // counted.tmx has three units and a file_list line, while free.tmx has no line at all.
        String archive = zip("stop.zip",
                "counted.tmx", tmx(new String[] {"a1", "EN", "x", "DE", "y"}, new String[] {"a2", "EN", "x", "DE", "y"},
                        new String[] {"a3", "EN", "x", "DE", "y"}),
                "free.tmx", tmx(new String[] {"b1", "EN", "x", "DE", "y"}),
                "file_list.txt", "counted.tmx en:1 de:1\n");
        String out = DIR + "/stop.tmx";
        run("EN", "DE", out, archive);
        String tmx = output(out);
        // Only the loss of a3 and the survival of b1 are checked, not how many of a1 and a2
        // remain.
        assertFalse(tmx, tmx.contains("a3"));
        assertTrue(tmx, tmx.contains("b1"));
    }

    @Test
    public void readsUtf16BigEndianAndTakesSerboCroatianForCroatian() throws Exception {
        // The big-endian input has its sh segment first; the run asks for HR as the target.
        String plain = file("be.tmx", bytes(BE, tmx(new String[] {"1", "sh", "Pas", "en", "Dog"}), StandardCharsets.UTF_16BE));
        String out = DIR + "/be-out.tmx";
        run("EN", "HR", out, plain);
        String tmx = output(out);
        // sh stands in for HR, and the pair is reordered so the source en comes first.
        assertTrue(tmx, tmx.contains("<tuv xml:lang=\"en\"><seg>Dog</seg></tuv>\n<tuv xml:lang=\"sh\"><seg>Pas</seg></tuv>"));
    }
}
