/**
 * Receives alerts and progress from the extraction core, such as file and archive positions, byte
 * progress, unit counts and the tuSkipDefault value. The core reaches the shell and console front
 * ends only through these calls.
 */
public interface UI {

	public void alert(String txt);

	public void startShell();

	public void initProgressBarFile(long totalBytes, long fileBytes);

	public void setActualFile(int actualFile);

	public void clearFile();

	public void updateProgressCurrentFile(String tmxFilename, long tmxFileSize);
	
	public void setActualTU(int countTu);

	public void updateProgressCurrentArchive(String archiveName, int cur, int max); 

	public void setProgressArchiveLimits(long totalSize, int numFiles);

	public	void updateProgressLastArchive();

	public int getTuSkipDefault();

	public void setTuSkipDefault(int tuSkipDefault);

}
