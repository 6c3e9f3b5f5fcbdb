/*
 * Reads per-file language counts from a file_list.txt entry in a ZIP archive and answers whether a
 * file still has units in two chosen languages. The constructor scans the archive's entries. Each
 * line of the list names a file, stored as zipName + "/" + name, and is followed by tokens that
 * map an upper-cased two-letter language code to a count. hasLans checks that both languages have
 * a positive count for a listed file, and decrementLans lowers both counts by one on each call.
 * Files missing from the list pass both checks.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class LanguageCounter {

    /**
     * Maps each archive-qualified file path to its language-code-to-count table.
     */
    private HashMap<String, HashMap<String, Integer>> FileToLanNum = new HashMap<String, HashMap<String, Integer>>();

    public LanguageCounter(String zipName, ZipFile zf) throws IOException {
        Enumeration<? extends ZipEntry> entries = zf.entries();
        while (entries.hasMoreElements()) {
            ZipEntry ze = entries.nextElement();
            // Only an entry with exactly this name is read. Without one the map stays empty, and
            // hasLans and decrementLans return true for every file.
            if (ze.getName().equals("file_list.txt")) {
                try (BufferedReader br = new BufferedReader(new InputStreamReader(zf.getInputStream(ze)))) {
                    String line;
                    while ((line = br.readLine()) != null) {
                        StringTokenizer st = new StringTokenizer(line);
                        // A blank line names no file.
                        if (!st.hasMoreTokens()) continue;
                        String fn = zipName + "/" + st.nextToken();
                        HashMap<String, Integer> lan2num = null;
                        // Repeated lines for the same file share one table, so a later count for
                        // the same language replaces the earlier one.
                        if (FileToLanNum.containsKey(fn)) {
                            lan2num = FileToLanNum.get(fn);
                        } else {
                            lan2num = new HashMap<String, Integer>(32);
                            FileToLanNum.put(fn, lan2num);
                        }
                        while (st.hasMoreTokens()) {
                            String tok = st.nextToken();
                            // A token such as en:120 yields EN mapped to 120. The character at
                            // index 2 is skipped, and the rest must parse as an integer.
                            lan2num.put(tok.substring(0, 2).toUpperCase(), new Integer(tok.substring(3)));
                        }
                    }
                }
            }
        }
    }

    public boolean hasLans(String tmxFilename, String Lan1, String Lan2) {
        if (FileToLanNum.containsKey(tmxFilename)) {
            HashMap<String, Integer> lan2num = FileToLanNum.get(tmxFilename);
            if (lan2num == null) return true; // no language counts known for this file, so it is worth analyzing
            if (!(lan2num.get(Lan1) != null && lan2num.get(Lan1) > 0 && lan2num.get(Lan2) != null && lan2num.get(Lan2) > 0)) return false;
        }
        return true;
    }

    public boolean decrementLans(String tmxFilename, String Lan1, String Lan2) {
        if (FileToLanNum.containsKey(tmxFilename)) {
            HashMap<String, Integer> lan2num = FileToLanNum.get(tmxFilename);
            // Both counts are read before being lowered, so false means either one was already
            // zero, even though the other may still have been decremented on this call.
            int valLan1 = lan2num.get(Lan1);
            if (valLan1 > 0) lan2num.put(Lan1, valLan1 - 1);
            int valLan2 = lan2num.get(Lan2);
            if (valLan2 > 0) lan2num.put(Lan2, valLan2 - 1);
            if (valLan1 <= 0 || valLan2 <= 0) return false;
        }
        return true;
    }

    public String toString() {
        return FileToLanNum.toString();
    }
}
