/**
 * Reports extraction progress as plain text on standard output, using console printing for the UI
 * calls and leaving the graphical-only ones empty. setProgressArchiveLimits stores the total byte
 * size and the file count. Until it is called, total_size stays -1, so archive updates print as
 * analysis, and afterwards as processing. setActualTU records the TU count that both the
 * percentage line and the final summary print. initProgressBarFile rewrites one console line in
 * place whenever the whole-number percentage changes.
 */
public class Console_UI implements UI {
    // Vars used to show the progress bar
    long total_size = -1;
    int total_files = -1;
    int tuCounter;

    int percent = 0;

    public void alert(String msg) {
        System.out.println(msg.replaceAll("[|]", " "));
    }

    public void clearFile() {

    }

    public void updateProgressCurrentFile(String filename, long tmxFileSize) {

    }

    /* (non-Javadoc)
     * @see UI#updateProgressCurrentArchive(java.lang.String, int, int)
     */
    public void updateProgressCurrentArchive(String archiveName, int actual, int number) {
        if (total_size == -1) {
            System.out.println("Analyzing file " + archiveName + " " + actual);
        } else {
            System.out.println("Processing file " + archiveName + " " + actual + " from " + number + " file" + (number > 1 ? "s" : ""));
        }
    }

    /* (non-Javadoc)
     * @see UI#setActualFile(int)
     */
    public void setActualFile(int actualFile) {

    }

    /* (non-Javadoc)
     * @see UI#setActualTU(int)
     */
    public void setActualTU(int TU) {
        tuCounter = TU;
    }

    /* (non-Javadoc)
      * @see UI#setProgressArchiveLimits(long, int)
      */
    public void setProgressArchiveLimits(long MaximumSize, int numFiles) {
        total_size = MaximumSize;
        total_files = numFiles;
        System.out.println("Total file size=" + MaximumSize + " in " + (numFiles) + " file" + ((numFiles > 1) ? "s" : ""));

    }

    public void initProgressBarFile(long Processed, long ProcessedInFile) {
        // Percent of total_size, e.g. 250 of 1000 bytes gives 25; no size known gives 0.
        int newpercent = total_size > 0 ? (int) ((100L * Processed) / total_size) : 0;
        if (newpercent != percent) {
            percent = newpercent;
            System.out.print("Done " + percent + "% " + tuCounter + " TUs written" + "\r");
        }
    }

    /* (non-Javadoc)
     * @see UI#updateProgressLastArchive()
     */
    public void updateProgressLastArchive() {
        System.out.print("Extraction finished " + tuCounter + " TUs written" + "\n");
    }

    public void startShell() {
    }

    private int tuSkipDefault = 1;

    public int getTuSkipDefault() {
        return tuSkipDefault;
    }

    public void setTuSkipDefault(int tuSkipDefault) {
        this.tuSkipDefault = tuSkipDefault;
    }

}
