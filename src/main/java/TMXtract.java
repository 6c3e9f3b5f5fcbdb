/*
 * Extracts translation units for a chosen source and target language pair from TMX files, either
 * plain or packed in zip archives, into one UTF-16LE TMX output. With no arguments it runs a
 * graphical shell; with at least four it takes the languages, output and inputs from the command
 * line and runs importFromAll at once. importFromAll sizes all inputs, opens the output and hands
 * each input to importFrom, which routes each .tmx entry to parseTMX. parseTMX groups lines into
 * whole units with a small state machine and passes each unit to emitTU, which writes only the two
 * selected language variants. The writer, header flag, counters and interrupt flag are fields
 * shared by these calls.
 */
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

public class TMXtract {

    /**
     * States of parseTMX's line scanner: before any unit, inside a unit being buffered, and after
     * a unit has closed.
     */
    public static final short BEFORE_FIRST_TU = 0;
    public static final short COLLECTING_TU = 1;
    public static final short BETWEEN_TU = 2;

    /**
     * Reader of the file being parsed; bw and fos below refer to the same output, with fos taking
     * the raw byte-order mark.
     */
    private BufferedReader br = null;
    private BufferedWriter bw = null;
    private FileOutputStream fos = null;
    /**
     * Set once the TMX header is written. It spans every input of a run, so the header appears
     * once, and it decides whether the closing body and tmx tags are written.
     */
    private boolean isHeaderOut = false;

    /**
     * Number of units written in the current run, reset by importFromAll.
     */
    private int tuCounter;
    
    private UI UserInterface;

    private Messages messages = new Messages();
    
	private String outputFile="default.tmx";
	
	/**
	 * Index 0 holds the source code and index 1 the target; both are compared with the uppercased
	 * first two letters of each lang attribute.
	 */
	private String[] selectedLanguages=new String[2];
	
	/**
	 * Filled by calculateSizesAll, one slot per input in the order of inputFiles.
	 */
	private long inputFilesSizes[];
	 
	 private long totalSize=0;

	private String[] inputFiles;

	private String pathOfInputFiles=null;

	private static String myOwnJarName;
	
    /**
     * Running byte total across all inputs, used as the overall progress position.
     */
    private long bytesRead = 0;
    
    private String UILan;

    private static final boolean REDIRECT_OUTPUT = false;

	/**
	 * Set by emitTU when the language counter reports the pair exhausted; it ends parsing of the
	 * current file only.
	 */
	private boolean stopnow=false;
	
    /**
	 * @return the myOwnJarName
	 */
	public static String getMyOwnJarName() {
		return myOwnJarName;
	}

	/**
	 * @param JarName the myOwnJarName to set
	 */
	public static void setMyOwnJarName(String JarName) {
		myOwnJarName = JarName;
	}

	public static void main(String[] args) {
		
		// Path of the code source; when it is a jar it is stored for getMyOwnJarName.
		String tmp=TMXtract.class.getProtectionDomain().getCodeSource().getLocation().getPath();
		if (tmp.endsWith(".jar")) {
			setMyOwnJarName(tmp);
		}
		new TMXtract(args);
	}
	
	public TMXtract(String[] args) {
        // parse command line args
        if (args == null || args.length==0) {
            // GUI mode
        	try {
				if (Locale.getDefault().getDisplayLanguage()!=null) {
					setUILan(Locale.getDefault().getDisplayLanguage());
					// The shell is rebuilt each time startShell returns, until the UI language is
					// set to null.
					while (getUILan()!=null) {
						UserInterface = new SWT_UI(this);
			            UserInterface.setTuSkipDefault(1234);
					    UserInterface.startShell();
					}
				}
		    } catch (Exception e) {
		        e.printStackTrace();
				System.err.println("Error no command line");
	            printUsage(2);
		    }
        }  else {
        	// Arguments are source language, target language, output file, then one or more inputs
        	// read relative to the current directory.
        	if (args.length>=4) {
    			UserInterface = new Console_UI();
    	        setPathOfInputFiles(".");
        		setOutFile(args[2]);
        		setIsoLan(args[0],0);
        		setIsoLan(args[1],1);
        		String[] sl=new String[args.length-3];
        		for (int i=0;i<sl.length;i++) {
        			sl[i]=args[i+3];
        		}
        		setInputFiles(sl);
                importFromAll();
                UserInterface.updateProgressLastArchive();
        	} else {
				System.err.println("Error on command line");
	            printUsage(1);
        	}
        } 
	}
	

    private void printUsage(int errCode) {
        System.out.println("Usage: TMXtract <source lan> <target lan> output.tmx input1.zip [input2.zip...]");
        System.exit(errCode);
    }
    
	/**
	 * Adds up the sizes of every .tmx entry in each zip and of every plain input, then gives the
	 * total and the file count to the progress display. A name ending in zip is opened as an
	 * archive and anything else is sized as a file, so an archive with three .tmx entries adds
	 * three to numFiles.
	 */
	public void calculateSizesAll() throws IOException {
	      ZipEntry ze=null;
	      String filename; 
	      File f=null; 
	      ZipFile zf = null;
	      long size;
	      totalSize=0;
	      int numFiles=0;
	      int archiveCounter=1;
	      UserInterface.setActualFile(0);
	      UserInterface.clearFile();
	      UserInterface.initProgressBarFile(0, 0);
	      if (inputFiles!=null) {
	          for (int i=0;i<inputFiles.length;i++) {
	      		if (inputFiles[i].toLowerCase().endsWith("zip")) {
	      			UserInterface.updateProgressCurrentArchive(inputFiles[i],archiveCounter++,-1);
	      			filename=pathOfInputFiles+File.separatorChar+inputFiles[i];
	      			zf = new ZipFile(filename);
	      			Enumeration<? extends ZipEntry> entries = zf.entries();
	      			while (entries.hasMoreElements() ) {
	      				ze=entries.nextElement();
	      				if (ze.getName().toLowerCase().endsWith(".tmx")) {
	      					size=ze.getSize();
	      					inputFilesSizes[i]=size; 
	      					totalSize+=size;
	      					numFiles++;
	      					}
	      				}
	      			zf.close();
	      		} else {
	      			filename=pathOfInputFiles+File.separatorChar+inputFiles[i];
	      			f=new File(filename);
	      			size=f.length();
	      			inputFilesSizes[i]=size;
	      			totalSize+=size;
	      			numFiles++;
	      			}
	      		}
	      	}
	      UserInterface.setProgressArchiveLimits(totalSize,numFiles);
	   }

	   /**
	    * Finds the first lang=" attribute whose first two value letters, uppercased, equal Lan,
	    * and returns the index of its l, or -1. For xml:lang="en-GB" the two letters give EN. A
	    * wanted HR also accepts SH, and the search resumes one character after each miss.
	    */
	   private int indexOfLanAttribute(StringBuffer tu, String Lan) {
	      int idx=0;
	      while (idx>=0 && idx<(tu.length()) ) {
	         idx=tu.indexOf("lang=\"",idx);
	         if (idx>=0) {
	        	 String tmxLan=tu.substring(idx+6,idx+8).toUpperCase();
	        	 if (tmxLan.equals(Lan) || ( Lan.equals("HR") && tmxLan.equals("SH") ) ) return idx;
	        	 idx++;
	         }
	      }
	      return -1;
	   }
	   
	   /**
	    * Writes a unit only if it holds both selected languages: first the text before the first
	    * <tuv, then each chosen variant rebuilt from its attribute value through its </tuv>, then
	    * </tu>. For <tuv lang="EN"><seg>Hi</seg></tuv>, the start index plus 6 lands on E and the
	    * end index plus 6 covers the six characters of </tuv>, giving <tuv
	    * xml:lang="EN"><seg>Hi</seg></tuv>. Units missing either language or a closing </tuv> are
	    * dropped.
	    */
	   private void emitTU(StringBuffer tu, String zipName, String filename) throws IOException {
	      int idxLan1Start,idxLan2Start,idxLan1End,idxLan2End;
	      if ( ( (idxLan1Start=indexOfLanAttribute(tu,selectedLanguages[0]))!=-1 ) 
	             && ((idxLan2Start=indexOfLanAttribute(tu,selectedLanguages[1]))!=-1) ) {
	         if ( ( (idxLan1End=tu.indexOf("</tuv>",idxLan1Start))!=-1 ) && ( (idxLan2End=tu.indexOf("</tuv>",idxLan2Start))!=-1 ) ) {
	        	 bw.write( tu.substring(0,tu.indexOf("<tuv")) );
	   		     bw.write("<tuv xml:lang=\"");
	   		     bw.write(tu.substring(idxLan1Start+6,idxLan1End+6));
	   		     bw.newLine();
	   		     bw.write("<tuv xml:lang=\"");
	   		     bw.write(tu.substring(idxLan2Start+6,idxLan2End+6));
	   		     bw.newLine();
	   		     bw.write("</tu>");
	   		     bw.newLine();
	  		     bw.newLine();
	   		     tuCounter++;
		         UserInterface.setActualTU(tuCounter);		  
	   		     // When a counter exists and decrementLans returns false, the flag ends parsing of
	   		     // the current file.
	   		     stopnow=languageCounter!=null && !languageCounter.decrementLans(zipName+"/"+filename,selectedLanguages[0],selectedLanguages[1]);
	         }
	      }
	   }

	   private LanguageCounter languageCounter=null;
	   
	   
	   /**
		 * @return the selectedLanguages at the index
		 */
		public String getSelectedLanguage(int idx) {
			return selectedLanguages[idx];
		}

		public String getOutputFile() {
			return outputFile;
		}

		public String getPath() {
			return pathOfInputFiles;
		}

		/**
		 * For a zip, builds a LanguageCounter over the archive and parses only those .tmx entries
		 * for which hasLans reports the pair, keyed as archive path/entry name. Skipped entries
		 * still advance the progress by their size. Any other name is parsed as one plain TMX
		 * file.
		 */
		public void importFrom(int fileNumber,String filename) throws IOException, FileNotFoundException, ZipException {
	        ZipEntry ze=null; 
	        File f;
	   		if (filename.toLowerCase().endsWith("zip") ) { 
				ZipFile zf = new ZipFile(filename);
		        languageCounter=new LanguageCounter(filename,zf);
				Enumeration<? extends ZipEntry> entries = zf.entries();
		        while (entries.hasMoreElements() && !isInterrupted()) {
					ze=entries.nextElement();
					if (ze.getName().toLowerCase().endsWith(".tmx")) {
                        // test if selectedLanguages are to be included in correct combinations in the ZipFile
                        if (languageCounter.hasLans(filename+"/"+ze.getName(),selectedLanguages[0],selectedLanguages[1])) {  
							parseTMX(zf.getInputStream(ze),filename,ze.getName(),ze.getSize());
                        } else {
							UserInterface.updateProgressCurrentFile(filename,ze.getSize());
	                        bytesRead+=ze.getSize();
				            UserInterface.initProgressBarFile(bytesRead,ze.getSize());
	                    }
	        		}
		        }
		        zf.close();
	    		ze=null;
			} else {
	   			f=new File(filename);
			    UserInterface.updateProgressCurrentArchive("",0,numberOfArchives);
				parseTMX(new FileInputStream(f),"",filename,f.length());
	   		}
		}

		/**
		 * Runs one whole extraction: sizes the inputs, creates the output, imports each input in
		 * order, then closes the TMX body. If no unit is ever found the header is not written, so
		 * the output stays empty.
		 */
		public void importFromAll() {
			tuCounter=0;
			bytesRead=0;
			isHeaderOut=false;
			if (inputFiles!=null) {
		        try {
		        	calculateSizesAll();
		            int archiveCounter=1;
		            UserInterface.setActualTU(0);
		            // The UTF-16LE charset writes no byte-order mark of its own; emitTMXHeader
		            // adds it through fos.
		            bw = new BufferedWriter(new OutputStreamWriter(fos=new FileOutputStream(outputFile), "UTF-16LE"));
			        for (int i = 0; i<inputFiles.length && !isInterrupted() ; i++) {
			        	String filename=pathOfInputFiles+File.separatorChar+inputFiles[i];
			        	UserInterface.updateProgressCurrentArchive(filename,archiveCounter++,numberOfArchives);
						importFrom(i,filename);
			        }
	           	    if (isHeaderOut) {
					    bw.newLine();
					    bw.write("</body>");
					    bw.newLine();
					    bw.write("</tmx>");
					    bw.newLine();
	           	    }
				    bw.close();
		            // Cleared so the finally block does not close the writer a second time.
		            bw=null;
		        } catch (FileNotFoundException fnfe) {
		            UserInterface.alert(Messages.getString("OutFileOpenError"));
		        } catch (ZipException ze) {
		        	UserInterface.alert(Messages.getString("ZipError"));
		        } catch (IOException ioe) {
		            UserInterface.alert(Messages.getString("IOError"));
		        } finally {
		        	// After a failure the writer is closed too, so what was written reaches the file.
		        	try { if (bw != null) bw.close(); } catch (IOException e) { }
		        }
			}
			// The UI is reset and Finished is reported whether or not an error was alerted, and
			// the interrupt flag is cleared for the next run.
			UserInterface.setTuSkipDefault(0);
			UserInterface.setActualTU(tuCounter);
			setInterrupted(false);
			UserInterface.alert("Finished");
	        UserInterface.setActualFile(0);
	        UserInterface.clearFile();
            UserInterface.updateProgressCurrentArchive("",0,0);
            UserInterface.initProgressBarFile(0,0);
		}
		/**
		 * @return is ready to proceed
		 */
		public boolean isReadyToProceed() {
            // True only when both languages, the input list and the output name are all set.
            if (selectedLanguages[0] != null 
                    && selectedLanguages[1] != null
                    && inputFiles != null
                    && outputFile!=null) return(true);
            else return(false);
		}
		
		public boolean isShellDisposed() {
			return shellDisposed;
		}

		/**
		 * @param is InputStream from tmx input
		 * @param zipName archive name
		 * @param filename name inside archive
		 * @param fileSize size of the tmx input
		 * @throws IOException
		 */
		public void parseTMX(InputStream is, String zipName, String filename, long fileSize) throws IOException {
		    String line, charsetName;
		    int idx;
		    long byteCounter=0; 
		    charsetName="UTF-16LE"; // default, overridden by the BOM
		    byte[] BOM=new byte[2];
		    // stopnow is reset for each file, an archive entry or a plain input, so a stop only
		    // affects that file.
		    stopnow=false;
		    UserInterface.updateProgressCurrentFile(filename,fileSize);
	        // Two bytes are read as a byte-order mark: FE FF selects UTF-16BE, a first byte other
	        // than FF selects UTF-8, and FF FE keeps UTF-16LE. These bytes are consumed before the
	        // reader is built.
	        is.read(BOM);
	        if (BOM[0]== -2 && BOM[1]== -1) {
	            charsetName="UTF-16BE";
	        } else if (BOM[0]!= -1) charsetName="UTF-8";
	        
	        br = new BufferedReader(new InputStreamReader(is, charsetName));
		    // Scans line by line through the states above. The cases fall through on purpose, so
		    // that one line can start a unit, finish it and begin the next.
		    int state=BEFORE_FIRST_TU;
		    StringBuffer tuToBeWritten = new StringBuffer();
		    while((line = br.readLine())!= null && !stopnow && !isInterrupted()) { 
			    // The progress estimate assumes two bytes per character: a 9-character line counts
			    // (9+1)*2 = 20 bytes.
			    byteCounter+=(line.length()+1)*2; // count the line end too
	        	UserInterface.initProgressBarFile(bytesRead+byteCounter,byteCounter);
		    	switch (state) {
				    case BEFORE_FIRST_TU:
				       // The first line containing <tu starts collecting, and that whole line goes
				       // into the buffer.
				       if ((idx=line.indexOf("<tu"))==-1) break;
				       state=COLLECTING_TU;
				       // The header is written once per run, at the first unit of the first file
				       // that has one.
				       if (!isHeaderOut) emitTMXHeader(bw);
		    	       tuToBeWritten.setLength(0);
		    	   case COLLECTING_TU:
					    if ((idx=line.indexOf("</tu>"))==-1) {
					       tuToBeWritten.append(line);
					       tuToBeWritten.append("\n");
					       break;
					    } 
				        state=BETWEEN_TU;
				        // Keeps the text up to and including </tu> and checks the rest of the line
				        // for the next unit. For </tuv></tu><tu tuid="2">, the buffer gets
				        // </tuv></tu>, the unit is emitted, and <tu tuid="2"> opens the next
				        // buffer.
				        tuToBeWritten.append(line.substring(0,idx+"</tu>".length()));
				        line=line.substring(idx+"</tu>".length());
					    emitTU(tuToBeWritten, zipName, filename);
					    tuToBeWritten.setLength(0);
				     case BETWEEN_TU:
				    	// Text outside units is ignored until a line contains <tu; the buffer then
				    	// starts at that tag.
				    	if ((idx=line.indexOf("<tu"))==-1) break;
				        state=COLLECTING_TU;
				        tuToBeWritten.append(line.substring(idx));
				        tuToBeWritten.append("\n");	                	    
		    	} // switch
		    } // while
	    	// The run total advances by the real size, replacing the per-line estimate.
	    	bytesRead+=fileSize;
	    	UserInterface.initProgressBarFile(bytesRead,fileSize);
		    // Closing the reader also closes the given stream.
		    br.close();
		}

		/**
		 * @param bw
		 * @throws IOException
		 */
		protected void emitTMXHeader(BufferedWriter bw) throws IOException {
			// Builds a TMX 1.1 header naming this tool, its version and today's date as
			// dd-MM-yyyy, with srclang set to the source code plus a country, such as EN-GB.
			StringBuffer  sb=new StringBuffer("<?xml version=\"1.0\" ?>\n");
			sb.append("<!DOCTYPE tmx SYSTEM \"tmx11.dtd\">\n");
			sb.append("<tmx version=\"version 1.1\">\n");
			sb.append("<header\n  creationtool=\"TMXtract ");
			sb.append(Messages.getString("Version"));
			sb.append(' ');
			DateFormat df=new SimpleDateFormat("dd-MM-yyyy");
			sb.append(df.format(new Date()));
			sb.append("\"\n  adminlang=\"EN-US\"\n");
			sb.append("  srclang=\"");
			sb.append(selectedLanguages[0]);
			sb.append("-");
			sb.append(getCountry(selectedLanguages[0]));
			sb.append("\"\n>\n</header>\n\n<body>\n");
			// The mark FF FE goes straight to the file stream ahead of the writer's first text, so
			// it must come before any buffered output.
			fos.write(0xFF);
			fos.write(0xFE);
			bw.write(sb.toString());
			isHeaderOut=true;
		}
		
		/**
		 * guess for an isoLang to isoLang-country converter
		 * 
		 * @param isoLan
		 * @return country
		 */
		private String getCountry(String isoLan) {
			// Codes found in this list map to themselves, so NL gives srclang NL-NL; unlisted
			// codes such as FI get 01.
			if ("DE ES FR IT NL PT RO".indexOf(isoLan)>-1) return isoLan;
			else if (isoLan.equals("EN")) return "GB";
			else if (isoLan.equals("SV")) return "SE"; // not ES!
			else if (isoLan.equals("GA")) return "IE";
			else if (isoLan.equals("SH") || isoLan.equals("HR")) return "HR";
			return "01";
		}

		/**
		 * @param files
		 */
		public void setInputFiles(String[] files) {
			// The array is stored and then reordered in place, so the rotation also applies to
			// inputFiles.
			inputFiles=files;
			// on Windows move the first entry to the end
			if (files.length>1 && System.getProperty("os.name").indexOf("Windows")>-1) {
				String tmp=files[0];
				for (int i=0;i<files.length-1;i++) {
					files[i]=files[i+1];
				}
				files[files.length-1]=tmp;
			}
			// for size calculations
			inputFilesSizes=new long[files.length];
			// Counts the names ending in .zip, for the archive counter in the progress display.
			numberOfArchives=0;
			for (int i=0;i<files.length;i++) {
				if (files[i].toLowerCase().endsWith(".zip")) numberOfArchives++;
			}
			// Dropped so that emitTU uses no counter until importFrom opens an archive.
			languageCounter=null;
		}

		/**
		 * @param isoLan language code
		 * @param idx 0 for source, 1 for target
		 */
		public void setIsoLan(String isoLan,int idx) {
			// idx must be 0 or 1. Only uppercase two-letter codes can match, because
			// indexOfLanAttribute uppercases what it reads.
			selectedLanguages[idx]=isoLan;
		}

		/**
		 * @param fileName set output file name
		 */
		public void setOutFile(String fileName) {
			outputFile=fileName;
		}

		/**
		 * @param path for source files
		 */
		public void setPathOfInputFiles(String path) {
			pathOfInputFiles=path;
		}

		private int numberOfArchives;
			
		private boolean shellDisposed = false;

		public void setShellIsDisposed(boolean shellIsDisposed) {
			this.shellDisposed = shellIsDisposed;
		}

		/**
		 * Checked by the import loops and the line loop; importFromAll clears it after each run.
		 */
		private boolean appInterrupted;
		
		public boolean isInterrupted() {
			return appInterrupted;
		}

		public void setInterrupted(boolean interrupted) {
			this.appInterrupted = interrupted;
		}

		public Messages getMessages() {
			return messages;
		}

		public void setMessages(Messages messages) {
			this.messages = messages;
		}

		public String getUILan() {
			return UILan;
		}

		public void setUILan(String uILan) {
			UILan = uILan;
			// A null language ends the constructor's GUI loop; a non-null one also switches the
			// message language.
			if (uILan!=null) Messages.setLanguage(uILan);
		}
	
	}
