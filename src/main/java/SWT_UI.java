/*
 * Builds the SWT window where the user picks input files, an output file and a source and target
 * language, then runs the import and shows its progress. The constructor builds the localized
 * language list, creates the Display and Shell, and lays out the widgets and the menu. Button,
 * menu and combo handlers pass each choice to the TMXtract controller and then re-check with
 * checkProceed whether Proceed may be enabled. startWork runs the import on the UI thread, and the
 * controller calls back the progress methods; each one drains pending events so the window stays
 * responsive and Interrupt can be clicked. startShell must be called after construction; it runs
 * the event loop until the shell is disposed.
 */
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;

/**
 * Class to create and run all users interactions based on SWT library. 
 * <p>
 * Implements the {@linkplain UI} interface.
 * 
 */
public class SWT_UI implements UI 
{
	/**
	 * Display names of the languages whose ISO code appears in useLans; a name's index here is its
	 * index in both language combos.
	 */
	Vector<String> LanguageLIST;
	/**
	 * Dot-separated two-letter codes, upper-cased before matching, so a bundle code such as "EN"
	 * is kept when it occurs anywhere in this string.
	 */
	final String useLans = "bg.es.cs.da.de.et.el.en.fr.ga.hr.it.lv.lt.hu.mt.nl.pl.pt.ro.sk.sl.fi.sv.";

	/** Shared Display in function of this app */
	private Display display;

	/** Shared Shell in function of this app */
	private Shell shell;
	
	private Button selectInputFilesButton;
	private Button selectOutputFileButton;
	private Button proceedButton;

	private Combo srcLanCombo;
	private Combo trgLanCombo;
	
	/**
	 * Counts files within the current archive; its maximum is the file count given to
	 * setProgressArchiveLimits.
	 */
	private ProgressBar progBarZipFiles;
	private Label labelSrcLan;
	private Label labelTrgLan;
	private Label labelProg;
	private Label labelTUcounter;	
	private Label labelFilenameInArchive;
	private Label labelArchives;
	
	/**
	 * totalFiles and currentFileNumber fill the "n of m" file label; coeffInFile turns bytes read
	 * into progress steps, and lastStepInFile holds the last step drawn.
	 */
	private int totalFiles;
	private float coeffInFile;
	private int currentFileNumber;
	private int lastStepInFile;
	
	private FileDialog dialogOpen;
	private FileDialog dialogSave;
	
	/** Central controller of the app */
	TMXtract appInstance;
	
	private Label labelInFile;
	private ProgressBar progBarFileInArchive;
	private MenuItem menuItemReadFile;
	private MenuItem menuItemWriteFile;
	private Menu subMenuUILan;

	private MenuItem menuItemUILan;


	/**
	 * Number of setActualTU calls still to skip before the TU counter label is redrawn.
	 */
	private int tuSkip;
	
	private int tuSkipDefault = 1;

	public int getTuSkipDefault() {
		return tuSkipDefault;
	}

	/**
	 * Resetting tuSkip to 0 makes the next setActualTU call redraw at once instead of finishing
	 * the old countdown.
	 */
	public void setTuSkipDefault(int tuSkipDefault) {
		this.tuSkipDefault = tuSkipDefault;
		tuSkip = 0;
	}
	
	/**
	 * Copies one entry of the given jar into the directory the jar lies in.
	 * 
	 * @return <code>true</code> only if the entry was found and written
	 */
	public boolean extractFilefromJAR(String jarFileName, String fileToExtract) 
	{
	    // Entries are scanned in order and only an exact name match is copied; the first match
	    // ends the search.
	    try (JarFile jar = new JarFile(jarFileName))
	    {	    	
	    	Enumeration<JarEntry> je = jar.entries();
	        while(je.hasMoreElements()) 
	        {
	           JarEntry file = je.nextElement();	          
	           if (file.getName().equals(fileToExtract))
	           {
	        	   File f; 
	        	   // The target sits next to the jar; if the jar name holds no separator, the
	        	   // relative name resolves against the working directory.
	        	   if (jar.getName().lastIndexOf(File.separator) > -1)
	        		   f = new File(jar.getName().substring(0, jar.getName().lastIndexOf(File.separator))+File.separator + file.getName());
	        	   else
	        		   f = new File(file.getName());

	        	   try (InputStream is = jar.getInputStream(file); FileOutputStream fos = new FileOutputStream(f))
	        	   {
	        		   // Copies one byte per read for as long as the stream reports bytes
	        		   // available.
	        		   while (is.available() > 0) 
	        			   fos.write(is.read());
	        	   }
	        	   return true;
	           }
	        }
		} catch (FileNotFoundException e) 
		{
			e.printStackTrace();
		} catch (IOException e)
		{
			e.printStackTrace();
		}
	    // Reached when no entry matches or when opening, reading or writing failed; the exception
	    // has then been printed.
	    return false;
	  }	

	public void restartApplication() 
	{
	    // Path to the java launcher of the JVM running now, so the restart uses the same runtime.
	    String javaBin = System.getProperty("java.home") +File.separator + "bin" + File.separator + "java";	    
	    File currentJar = new File(TMXtract.getMyOwnJarName());

	    /* is it a jar file? */
	    if(!currentJar.getName().toLowerCase().endsWith(".jar"))
	        return;

	    /* Build command: java -jar application.jar */
	    final ArrayList<String> command = new ArrayList<String>();
	    command.add(javaBin);
	    command.add("-jar");
	    command.add(currentJar.getPath());

	    // The child runs as a separate process; this JVM does not wait for it.
	    final ProcessBuilder builder = new ProcessBuilder(command);
	    
	    try {
			builder.start();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
	    // Exits even if starting the new process failed.
	    System.exit(0);
	}		
	
	public SWT_UI(TMXtract appThis) 
	{
		appInstance = appThis;
		// The message language must be set before any lookup, since NumLan and all labels below
		// come from that bundle.
		Messages.setLanguage(appThis.getUILan());
		// NumLan gives the count of IsoLan.i and Lan.i entry pairs in the bundle.
		int numLansInBundle = Integer.parseInt(Messages.getString("NumLan"));
		LanguageLIST = new Vector <String> ( numLansInBundle );
		for (int i = 0; i < numLansInBundle; i++)
		{
			if ( useLans.toUpperCase() .indexOf (Messages.getString("IsoLan." + i)) > -1)
				LanguageLIST.add(Messages.getString("Lan." + i));
		}		
		try
		{
			// Creating the Display loads the native SWT library. If that fails, the library named
			// in the error is copied out of the running jar into the jar's folder and a new JVM is
			// started. restartApplication exits this process when running from a jar. When not
			// started from a jar, or when nothing could be copied, the error is thrown on.
			display = new Display();
			shell = new Shell();
		} catch (UnsatisfiedLinkError ule)
		{			
			if (TMXtract.getMyOwnJarName() != null
					&& extractFilefromJAR(TMXtract.getMyOwnJarName(), extractUnsatisfiedLib(ule.getMessage())))
				restartApplication();
			// Reached when restartApplication returned without exiting or nothing was extracted,
			// so startup fails with the original error.
			throw ule;
		} catch (Exception e) 
		{
			e.printStackTrace();
		}
		
		shell.setMinimumSize(480, 320);
		shell.setLayout(new RowLayout());
		shell.setText(Messages.getString("TMXtract.0"));
		GridLayout gridLayout = new GridLayout(2, true);
		gridLayout.marginTop = 5;
		gridLayout.marginBottom = 5;
		gridLayout.marginRight = 5;
		gridLayout.marginLeft = 5;
		gridLayout.verticalSpacing = 8;
		gridLayout.horizontalSpacing = 8;
		// Replaces the RowLayout with a grid of two equal columns; widgets fill it in creation
		// order, two per row, and later rows span both columns.
		shell.setLayout(gridLayout);
				
		createMenu();
		
		selectInputFilesButton = new Button(shell, SWT.PUSH);
		selectInputFilesButton.setText(Messages.getString("SelectInput"));
		selectInputFilesButton.addSelectionListener(new SelectionAdapter() 
		{
			@Override
			public void widgetSelected(SelectionEvent e) 
			{
				FileOpenDialog();
			}
		});
		selectInputFilesButton.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL));

		selectOutputFileButton = new Button(shell, SWT.PUSH);
		selectOutputFileButton.setText(Messages.getString("SelectOutput"));
		selectOutputFileButton.addSelectionListener(new SelectionAdapter() 
		{
			@Override
			public void widgetSelected(SelectionEvent e) 
			{
				FileSaveDialog();
			}
		});
		selectOutputFileButton.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL));

		labelSrcLan = new Label(shell, SWT.LEFT);
		labelSrcLan.setText(Messages.getString("LabelSrcLan"));

		labelTrgLan = new Label(shell, SWT.LEFT);
		labelTrgLan.setText(Messages.getString("LabelTrgLan"));
		
		srcLanCombo = new Combo(shell, SWT.READ_ONLY);
		String ll[] = new String[LanguageLIST.size()];
		for (int i = 0; i < LanguageLIST.size(); i++)
		{
			ll[i] = LanguageLIST.get(i); 
		}
		srcLanCombo.setItems(ll);
		srcLanCombo.setVisibleItemCount(LanguageLIST.size());
		srcLanCombo.addSelectionListener(new SelectionAdapter() 
		{
			@Override
			public void widgetSelected(SelectionEvent e) 
			{
				LanComboHandler(srcLanCombo);
			}
		});
		// getIndexOfLan returns -1 when no entry matches; SWT ignores an out-of-range index,
		// leaving the combo without a selection.
		srcLanCombo.select(getIndexOfLan(appThis.getSelectedLanguage(0)));
		srcLanCombo.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL));

		trgLanCombo = new Combo(shell, SWT.READ_ONLY);
		trgLanCombo.setItems(ll);
		trgLanCombo.setVisibleItemCount(LanguageLIST.size());
		trgLanCombo.addSelectionListener(new SelectionAdapter() 
		{
			@Override
			public void widgetSelected(SelectionEvent e) 
			{
				LanComboHandler(trgLanCombo);
			}
		});
		trgLanCombo.select(getIndexOfLan(appThis.getSelectedLanguage(1)));
		trgLanCombo.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL));

		proceedButton = new Button(shell, SWT.PUSH);
		proceedButton.setText(Messages.getString("Proceed"));
		proceedButton.addSelectionListener(new SelectionAdapter() 
		{

			@Override
			public void widgetSelected(SelectionEvent e) 
			{
				// setEnabledInputs switches the text between Proceed and Interrupt, so the text
				// tells which action this click means. The Interrupt click is delivered while the
				// import is running, by the event draining in the progress callbacks.
				if (proceedButton.getText().equals(Messages.getString("Proceed")))
					startWork();
				else
					interruptApp();
			}
		});
		// Stays off until checkProceed at the end of the constructor asks the controller.
		proceedButton.setEnabled(false);
		GridData gridData = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
		gridData.horizontalSpan = 2;
		gridData.grabExcessHorizontalSpace = true;
		proceedButton.setLayoutData(gridData);
		shell.setDefaultButton(proceedButton);
		
		labelProg = new Label(shell, SWT.LEFT);
		// labelProg must be created before this call, since setOutfileLabel writes into it.
		setOutfileLabel(appThis.getOutputFile());
		gridData = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
		gridData.horizontalSpan = 2;
		labelProg.setLayoutData(gridData);
		
		labelArchives = new Label(shell, SWT.LEFT);
		labelArchives.setText("");
		gridData = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
		gridData.horizontalSpan = 2;
		labelArchives.setLayoutData(gridData);

		progBarZipFiles = new ProgressBar(shell, SWT.SMOOTH);
		
		progBarZipFiles.setBounds(10, 10, 300, 32);
		gridData = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
		gridData.horizontalSpan = 2;
		progBarZipFiles.setLayoutData(gridData);
		
		labelFilenameInArchive = new Label(shell,  SWT.LEFT);
		labelFilenameInArchive.setText("");
		gridData = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
		gridData.horizontalSpan = 2;
		labelFilenameInArchive.setLayoutData(gridData);

		progBarFileInArchive = new ProgressBar(shell, SWT.SMOOTH);
		progBarFileInArchive.setBounds(10, 10, 300, 200);
		gridData = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
		gridData.horizontalSpan = 2;
		progBarFileInArchive.setLayoutData(gridData);

		labelInFile = new Label(shell, SWT.LEFT);
		labelInFile.setText("");
		gridData = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
		gridData.horizontalSpan = 2;
		labelInFile.setLayoutData(gridData);
		
		labelTUcounter = new Label(shell, SWT.LEFT);
		labelTUcounter.setText("-");
		gridData = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
		gridData.horizontalSpan = 2;
		labelTUcounter.setLayoutData(gridData);
		

		// Sizes the shell to the preferred size of its grid before it is opened.
		shell.pack();
		checkProceed();
	}
	
	/**
	 * Derives the file name of the missing native SWT library from the link error message.
	 */
	private String extractUnsatisfiedLib(String message) 
	{
		// Takes the text from "swt-" up to the next space; for a message "no swt-win32-x in path"
		// this gives "swt-win32-x" and returns "swt-win32-x.dll". Any name without "win32", or an
		// empty one when "swt-" is absent, gets ".so".
		int posOfSWT = message.indexOf("swt-");
		String s="";
		if (posOfSWT > -1)
			s=message.substring(posOfSWT, message.indexOf(' ',posOfSWT)) ;
		if (s.indexOf("win32") != -1)
			return s +".dll";
		else
			return s +".so";

	}

	private int getIndexOfLan(String isoLan) 
	{
		// Returns -1 for a null code. Otherwise it returns the first list entry containing the
		// upper-cased code; entries carry their code in parentheses, as LanComboHandler reads it.
		// "SH" is searched as "HR".
		if (isoLan != null)
		{
			isoLan = isoLan.toUpperCase();
			if (isoLan.equals("SH"))
				isoLan = "HR";
			for (int i = 0; i < LanguageLIST.size(); i++)
			{
				if (LanguageLIST.get(i).indexOf(isoLan)> -1)	
						return i;
			}
		}
		return -1;
	}

	/**
	 * Asks the controller to stop the running import.
	 */
	protected void interruptApp() 
	{
		appInstance.setInterrupted(true);
	}
	
	/**
	 * Shows a message to the user in a dialog with an OK button.
	 * @param string the message for the user
	 */
	public void alert(String string) 
	{
		// Like every callback below, it requests interruption instead of touching widgets once the
		// window is gone.
		if (shell.isDisposed())
		{	
			interruptApp(); 
			return;
		}		
		DialogBox dialBox = new DialogBox(shell, string, SWT.CENTER, "OK");
		dialBox.show();		
	}

	private void checkProceed() 
	{
		// The controller decides readiness from the files and languages chosen so far.
		proceedButton.setEnabled(appInstance.isReadyToProceed());
	}


	private void createMenu() {
		Menu mainMenu = new Menu(shell, SWT.BAR);
		
		shell.setMenuBar(mainMenu);
		Menu menuFile = new Menu(mainMenu);
		MenuItem header = new MenuItem(mainMenu, SWT.CASCADE);
		header.setText(Messages.getString("TMXtract.2")); 
		header.setMenu(menuFile);
		new MenuItem(menuFile, SWT.SEPARATOR);
		
		menuItemReadFile = new MenuItem(menuFile, SWT.PUSH);
		String s = Messages.getString("TMXtract.3"); 
		menuItemReadFile.setText(s);
		// The shortcut is Ctrl plus the last character of the localized label, e.g. a label ending
		// in "O" gives Ctrl+O.
		menuItemReadFile.setAccelerator(SWT.CTRL | s.charAt(s.length()-1));
		menuItemReadFile.addSelectionListener(new SelectionListener() 
		{
			
			public void widgetDefaultSelected(SelectionEvent e) 
			{
				
			}
			
			public void widgetSelected(SelectionEvent e) 
			{
				FileOpenDialog();
			}
		});

		menuItemWriteFile = new MenuItem(menuFile, SWT.PUSH);
		s = Messages.getString("TMXtract.4"); 
		menuItemWriteFile.setText(s);
		menuItemWriteFile.setAccelerator(SWT.CTRL | s.charAt(s.length()-1));
		menuItemWriteFile.addSelectionListener(new SelectionListener() {
			
			public void widgetDefaultSelected(SelectionEvent e) 
			{
				
			}
			
			public void widgetSelected(SelectionEvent e) 
			{
				FileSaveDialog();
			}
		});

		menuItemUILan  = new MenuItem(menuFile, SWT.CASCADE);
		menuItemUILan.setText(Messages.getString("TMXtract.31"));
		subMenuUILan = new Menu(menuFile);
		menuItemUILan.setMenu(subMenuUILan);
		
		// One item per UI language the message bundle found.
		Iterator<String> it = appInstance.getMessages().foundLansIterator();
		while (it.hasNext())
		{
			MenuItem sub = new MenuItem(subMenuUILan, SWT.PUSH);
			sub.setText(it.next());
			sub.addSelectionListener(new SelectionListener() 
			{	
				public void widgetDefaultSelected(SelectionEvent e) 
				{
					
				}
				
				public void widgetSelected(SelectionEvent e) 
				{
					// Stores the chosen UI language and disposes the shell, which ends the loop in
					// startShell.
					MenuItem sub = (MenuItem)e.widget;
					appInstance.setUILan(sub.getText());
					System.out.println("UIlan="+sub.getText());
					shell.dispose();
				}
			});
		}
		

		new MenuItem(menuFile, SWT.SEPARATOR);

		MenuItem menuItemExit = new MenuItem(menuFile, SWT.PUSH);
		// A backslash separator gets Alt+F4 as the exit key. Otherwise, a home folder not starting
		// with "/User" gets Ctrl+Q, and one starting with it gets no shortcut.
		if (System.getProperty("file.separator").equals("\\"))
		{
			menuItemExit.setText(Messages.getString("TMXtract.32"));
			menuItemExit.setAccelerator(SWT.ALT | SWT.F4);
		}
		else if (!System.getProperty("user.home").startsWith("/User"))
		{
			menuItemExit.setText(Messages.getString("TMXtract.8"));
			menuItemExit.setAccelerator(SWT.CTRL | 'Q');
		} else
			menuItemExit.setText(Messages.getString("TMXtract.9"));
		menuItemExit.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) 
			{
				// Clears the UI language before closing, whereas the language items set one, so
				// after the loop a null value marks a plain exit.
				appInstance.setUILan(null);
				shell.dispose();
			}
		});

		MenuItem menuItemHelp = new MenuItem(mainMenu, SWT.CASCADE);
		menuItemHelp.setText(Messages.getString("TMXtract.10"));
		Menu hMenu = new Menu(menuItemHelp);
		menuItemHelp.setMenu(hMenu);

		MenuItem menuItemAbout = new MenuItem(hMenu, SWT.PUSH);
		menuItemAbout.setText(Messages.getString("TMXtract.11"));
		menuItemAbout.addSelectionListener(new SelectionListener() {
			
			public void widgetDefaultSelected(SelectionEvent e) {			}
			
			public void widgetSelected(SelectionEvent e) 
			{
				About aboutBox = new About(shell);
				aboutBox.show();
			}
		});
		
	}

	private final void FileOpenDialog() {
		// Each dialog is created once and reused, so it reopens with its last folder and filters.
		if (dialogOpen == null)
		{
			dialogOpen = new FileDialog(shell, SWT.OPEN | SWT.MULTI);
			dialogOpen.setFilterNames(Messages.getStringArray(new String[] { "FilterName.1", "FilterName.2", "FilterName.3" }));
			dialogOpen.setFilterExtensions(Messages.getStringArray(new String[] { "FilterExt.1", "FilterExt.2", "FilterExt.3" }));
			dialogOpen.setFilterPath(System.getProperty("user.dir"));
		}
		// open returns null on cancel. The selected names are relative to the filter path, so both
		// are passed on.
		if (dialogOpen.open() != null)
		{
			appInstance.setInputFiles(dialogOpen.getFileNames());
			appInstance.setPathOfInputFiles(dialogOpen.getFilterPath());
		}
		// Runs on cancel as well, which leaves readiness unchanged.
		checkProceed();
	}
	
	private final void FileSaveDialog() {
		if (dialogSave == null)
		{	
			dialogSave = new FileDialog(shell, SWT.SAVE);
			dialogSave.setFilterNames(Messages.getStringArray(new String[] { "FilterName.2", "FilterName.3" }));
			dialogSave.setFilterExtensions(Messages.getStringArray(new String[] { "FilterExt.2", "FilterExt.3" }));
			dialogSave.setFilterPath(System.getProperty("user.dir"));
		}
		if (dialogSave.open() != null) 
		{
			// The full output path is the dialog's folder, a separator and the chosen name.
			String outFile = dialogSave.getFilterPath() + File.separatorChar + dialogSave.getFileName(); 
			appInstance.setOutFile(outFile);
			
			setOutfileLabel(outFile);
		}
		
		checkProceed();
	}

	private void LanComboHandler(Combo combo) 
	{
		int iSel = combo.getSelectionIndex();
		String s = combo.getText();
		// Takes the code between the parentheses of the shown name, e.g. "English (en)" gives
		// "EN".
		s = s.substring(s.indexOf('(') + 1, s.indexOf(')')).toUpperCase();
		// Slot 0 is the source and 1 the target; (idx + 1) % 2 is the other side.
		final int idx = (combo == srcLanCombo) ? 0 : 1;
		// Picking the language already chosen on the other side clears this combo and sets this
		// side's language to null.
		if (s.equals(appInstance.getSelectedLanguage((idx + 1) % 2)))
		{
			combo.deselect(iSel);
			appInstance.setIsoLan(null, idx);
		} else
			appInstance.setIsoLan(s, idx);
		checkProceed();
	}
	
	/**
	 * Fills the archive progress bar completely.
	 */
	public void updateProgressLastArchive() 
	{
		if (shell.isDisposed())
		{	
			interruptApp(); 
			return;
		}
		// Fills the bar to its maximum, so it shows complete whatever the last file count was.
		progBarZipFiles.setSelection(progBarZipFiles.getMaximum());
	}

	public void clearFile()
	{
		if (shell.isDisposed())
		{	
			interruptApp(); 
			return;
		}		
		labelFilenameInArchive.setText("");
		labelTUcounter.setText("");
	}

	public void updateProgressCurrentFile(String tmxFilename, long tmxFileSize) 
	{
		if (shell.isDisposed())
		{	
			interruptApp(); 
			return;
		}		

		// Counts every file, but only files over 0x1FFFF (131071) bytes update the labels and
		// bars.
		currentFileNumber++;
		if (tmxFileSize > 0x1FFFF) // only larger files get their own in-file progress
		{
			labelFilenameInArchive.setText(new MessageFormat(Messages.getString("LabelFiles")).format(new Object[] {tmxFilename, currentFileNumber, totalFiles}));
			progBarZipFiles.setSelection(currentFileNumber);
			// The in-file bar's maximum is the archive bar's width in pixels. With a width of 300
			// and a file of 600000 bytes, coeffInFile is 0.0005, so 200000 bytes read give step
			// 100.
			progBarFileInArchive.setMaximum(progBarZipFiles.getSize().x);
			coeffInFile = (float)progBarZipFiles.getSize().x / (float)tmxFileSize;
			// The event loop after this drains all queued events, so the bars repaint and an
			// Interrupt click is handled during the import.
			progBarFileInArchive.setSelection(0);			
			while (display.readAndDispatch());
		}
	}

	/**
	 * Updates the label of the archive currently processed.
	 * 
	 * @param archiveNameShort name of the archive to proceed
	 * @param actual archive to proceed - order in this session
	 * @param number of archives to proceed in this session
	 */
	public void updateProgressCurrentArchive(String archiveNameShort, int actual, int number) 
	{
		if (shell.isDisposed())
		{	
			interruptApp(); 
			return;
		}		
		// An archive with a position and a total shows "n of m". A position without a total uses
		// the analyze text, and otherwise the name is shown as given.
		if (actual > 0 && number > 0)
			labelArchives.setText(new MessageFormat(Messages.getString("LabelArchives")).format(new Object[] {archiveNameShort, actual, number}));
		else if (actual > 0)
			labelArchives.setText(new MessageFormat(Messages.getString("AnalyzeArchives")).format(new Object[] {archiveNameShort}));
		else 
			labelArchives.setText(archiveNameShort);
		
		while (display.readAndDispatch());
	}

	/**
	 * Used to update UI elements depending of the actual processed and number of all files in the actual archive.
	 * 
	 * @param actual number of the file being processed.
	 */
	public void setActualFile(int actual) 
	{
		if (shell.isDisposed())
		{	
			interruptApp(); 
			return;
		}		
		
		// Also resets currentFileNumber, so later updateProgressCurrentFile calls count from this
		// position.
		progBarZipFiles.setSelection(currentFileNumber = actual);
		while (display.readAndDispatch());
	}

	public void initProgressBarFile(long sizeAllFiles, long sizeInFile) 
	{
		if (shell.isDisposed())
		{	
			interruptApp(); 
			return;
		}		
		int step;
		// Only sizeInFile is scaled by coeffInFile. The bar is redrawn only when the integer step
		// changes, which avoids a repaint for every small read.
		if ((step = (int) ((float)sizeInFile * coeffInFile)) != lastStepInFile)
			progBarFileInArchive.setSelection(lastStepInFile = step);

		while (display.readAndDispatch());
	}

	private MessageFormat LabelStatus;
	private String LabelStatusPlural;
	/**
	 * Used to set the actual number of processed TUs
	 * 
	 * @param actual The actual number of already processed TUs
	 */
	public void setActualTU(int actual) 
	{
		if (shell.isDisposed())
		{	
			interruptApp(); 
			return;
		}		
		// With tuSkipDefault 1 the label is redrawn on every second call: 0 redraws and sets 1,
		// the next call counts down to 0, and the one after redraws. The formats are read from the
		// bundle on first use and then reused.
		if (tuSkip == 0)
		{
			if (LabelStatus == null)
				LabelStatus = new MessageFormat(Messages.getString("LabelStatus"));
			if (LabelStatusPlural == null)
				LabelStatusPlural = Messages.getString("LabelStatusPlural");
			labelTUcounter.setText(LabelStatus.format(new Object[] {actual, LabelStatusPlural}));
			tuSkip = tuSkipDefault;
		} else
			tuSkip--;
		while (display.readAndDispatch());
	}

	/**
	 * If <code>false</code> disables all UI elements related to user input and turns the proceed button
	 * into an interrupt button.
	 * 
	 * @param val
	 *            <code>true</code> activate, else deactivate
	 */
	public void setEnabledInputs(boolean val) 
	{
		if (shell.isDisposed())
		{	
			interruptApp(); 
			return;
		}		

		srcLanCombo.setEnabled(val);
		trgLanCombo.setEnabled(val);
		selectInputFilesButton.setEnabled(val);
		selectOutputFileButton.setEnabled(val);
		menuItemReadFile.setEnabled(val);
		menuItemWriteFile.setEnabled(val);
		menuItemUILan.setEnabled(val);
		subMenuUILan.setEnabled(val);
		// The same button starts or interrupts the work, depending on this text.
		proceedButton.setText(Messages.getString(val ? "Proceed" : "Interrupt"));
	}


	/**
	 * Sets the number of files the archive progress bar counts up to and resets the file counter.
	 */
	public void setProgressArchiveLimits(long totalSize, int numFiles) 
	{
		if (shell.isDisposed())
		{	
			interruptApp(); 
			return;
		}		

		// The bar maximum is the file count, and the counter is reset so the first
		// updateProgressCurrentFile call shows file 1.
		progBarZipFiles.setMaximum(totalFiles = numFiles);
		currentFileNumber = 0;
	}

	/**
	 * Puts label that indicates to the user where the program will store the output file.
	 * 
	 * @param s
	 *            the path of the output file
	 */
	public void setOutfileLabel(String s) 
	{
		if (shell.isDisposed())
		{	
			interruptApp(); 
			return;
		}		

		labelProg.setText(new MessageFormat(Messages.getString("outfile")).format(new Object[]{s}));
	}

	
	public void startShell() 
	{
		// The dispose listener tells the controller when the window is gone, which the controller
		// can check during the import.
		shell.open();
		shell.addDisposeListener(new DisposeListener() 
		{
			
			public void widgetDisposed(DisposeEvent e) 
			{
				appInstance.setShellIsDisposed(true);
				
			}
		});
		// Cleared here so that, once the loop ends, only a language-menu choice leaves a UI
		// language set.
		appInstance.setUILan(null);

		// Sleeps while no events are pending and leaves the loop once the shell is disposed, by
		// exit, a language switch or closing the window.
		while (!shell.isDisposed())
		{
			if (!display.readAndDispatch()) display.sleep();
		}
		
		// The display is disposed only after the loop, as the shell and all widgets belong to it.
		display.dispose();
	}


	/**
	 * Use to run the processing.
	 * 
	 */
	public void startWork()
	{
		// The import runs synchronously on the UI thread between these calls. Inputs stay disabled
		// until it returns, normally or after an interrupt.
		setEnabledInputs(false);
		appInstance.importFromAll();
		setEnabledInputs(true);
	}
}
