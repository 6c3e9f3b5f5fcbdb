/*
 * Drives TMXtract's real SWT window from the JUnit thread while the program runs on a thread of
 * its own. open starts that thread and captures the controller through an overridden getMessages.
 * The helpers poll with until, run widget queries on the UI thread through ui, and fire selections
 * asynchronously so that modal dialogs do not block the test. Each test builds its inputs through
 * ConsoleTest's helpers, sets files on the controller directly, and then checks labels, buttons,
 * menus and the output. close ends the program through its window and requires the thread to stop.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Widget;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The window jobs: TMXtract opens its real window on a thread of its own, as main does with no
 * arguments, and the test drives its widgets from outside. Needs an X display (xvfb-run).
 */
public class WindowTest {

    /**
     * The English title; open looks up the main shell by it, and the German test swaps main for
     * the renamed shell.
     */
    static final String TITLE = "TMX bilingual extractor";

    /**
     * The thread that constructs TMXtract and runs its event loop; the program has ended once this
     * thread has.
     */
    private Thread ui;
    /** The controller, taken when the window asks it for its messages. */
    private volatile TMXtract app;
    private Shell main;

    @Before
    public void open() {
        // An anonymous subclass whose getMessages records the instance, because the constructor
        // does not return until the window closes.
        ui = new Thread(() -> new TMXtract(new String[0]) {
            @Override
            public Messages getMessages() {
                app = this;
                return super.getMessages();
            }
        });
        ui.start();
        // Polls until a visible shell has the English title, since the display and window appear
        // some time after start.
        main = shell(s -> s.getText().equals(TITLE));
    }

    /** Closing the window ends the program. */
    @After
    public void close() throws InterruptedException {
        // Up to 40 tries of 500 ms each, about 20 s, in case a close is missed while the window is
        // being built or rebuilt.
        for (int i = 0; i < 40 && ui.isAlive(); i++) {
            try {
                Display.findDisplay(ui).asyncExec(() -> main.close());
            } catch (RuntimeException notYetOrNoMore) {
                // no display to close
            }
            ui.join(500);
        }
        // A thread still alive here means closing the window did not end the program.
        assertFalse("the program still runs after its window closed", ui.isAlive());
    }

    // --- driving the window ---

    private Display display() {
        // This runs off the UI thread because no display exists yet to run it on; a null answer
        // keeps until polling.
        return until(() -> {
            Display d = Display.findDisplay(ui);
            return d == null || d.isDisposed() ? null : d;
        }, false);
    }

    /** Runs the query on the window's thread and returns its answer. */
    private <T> T ui(Supplier<T> query) {
        AtomicReference<T> answer = new AtomicReference<>();
        // syncExec blocks until the query has run on the window's thread, so the answer is set
        // before it is read.
        display().syncExec(() -> answer.set(query.get()));
        return answer.get();
    }

    /** Asks until the answer is neither null nor false; onUi runs the query on the window's thread. */
    private <T> T until(Supplier<T> query, boolean onUi) {
        // The 30 s deadline covers both startup and long runs.
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            try {
                T t = onUi ? ui(query) : query.get();
                // A Boolean false counts as not ready, so until(() -> enabled("Proceed")) waits
                // for the button to become enabled.
                if (t != null && !Boolean.FALSE.equals(t)) return t;
                Thread.sleep(20);
            } catch (RuntimeException | InterruptedException e) {
                // the display is being built, or the window rebuilt
            }
        }
        // fail throws, so the return after it only satisfies the compiler.
        fail("timed out");
        return null;
    }

    private <T> T until(Supplier<T> query) {
        return until(query, true);
    }

    /** The first visible shell that matches, once there is one. */
    private Shell shell(Predicate<Shell> match) {
        // Display.getCurrent works here because until runs the query on the UI thread by default.
        return until(() -> Arrays.stream(Display.getCurrent().getShells()).filter(s -> s.isVisible() && match.test(s)).findFirst().orElse(null));
    }

    /** The open dialog box over the main window. */
    private Shell dialog() {
        // The main window has no parent shell, so any visible shell with one is taken as the open
        // dialog.
        return shell(s -> s.getParent() != null);
    }

    /**
     * Only the shell's direct children are searched, so the widgets are expected to sit directly
     * in the shell.
     */
    private <T extends Control> List<T> controls(Shell shell, Class<T> type) {
        return ui(() -> {
            List<T> found = new ArrayList<>();
            for (Control c : shell.getChildren())
                if (type.isInstance(c)) found.add(type.cast(c));
            return found;
        });
    }

    private String[] labels(Shell shell) {
        return ui(() -> controls(shell, Label.class).stream().map(Label::getText).toArray(String[]::new));
    }

    private Button button(Shell shell, String text) {
        return ui(() -> controls(shell, Button.class).stream().filter(b -> b.getText().equals(text)).findFirst().orElse(null));
    }

    /** The button with this text once it is enabled, else null. */
    private Button enabled(String text) {
        Button b = button(main, text);
        // Returns null rather than false while the button is disabled, which keeps until waiting.
        return b != null && ui(b::isEnabled) ? b : null;
    }

    private String counter() {
        String[] l = labels(main);
        // The unit counter is taken to be the last label in the main shell.
        return l[l.length - 1];
    }

    private static MenuItem item(Menu menu, String text) {
        for (MenuItem i : menu.getItems()) {
            if (i.getText().equals(text)) return i;
            // Recurses into submenus, so items are found by text wherever they sit in the menu
            // bar.
            MenuItem inner = i.getMenu() == null ? null : item(i.getMenu(), text);
            if (inner != null) return inner;
        }
        return null;
    }

    private MenuItem item(String text) {
        return ui(() -> item(main.getMenuBar(), text));
    }

    /** Selects the widget as a click does, without waiting for what it starts. */
    private void fire(Widget w) {
        // asyncExec returns at once, so a click that opens a modal dialog does not block the test
        // thread.
        display().asyncExec(() -> w.notifyListeners(SWT.Selection, new Event()));
    }

    private void choose(Combo combo, String item) {
        display().asyncExec(() -> {
            combo.select(combo.indexOf(item));
            // The listener is notified by hand, since select alone does not fire a Selection
            // event.
            combo.notifyListeners(SWT.Selection, new Event());
        });
    }

    /** Gives the controller one input in the test folder and an output there, as the file dialogs do. */
    private String files(String input, String output, int units) throws Exception {
        String[][] tus = new String[units][];
        for (int i = 0; i < units; i++)
            tus[i] = new String[] {"u" + i, "EN", "Hello " + i, "DE", "Hallo " + i};
        ConsoleTest.file(input, ConsoleTest.tmx(tus).getBytes(StandardCharsets.UTF_8));
        String out = new File(ConsoleTest.DIR, output).getAbsolutePath();
        // Sets the folder, inputs and output on the controller directly, as the file dialogs
        // would, so no native dialog opens.
        app.setPathOfInputFiles(new File(ConsoleTest.DIR).getAbsolutePath());
        app.setInputFiles(new String[] {input});
        app.setOutFile(out);
        List<Combo> combos = controls(main, Combo.class);
        // The first combo is the source language and the second the target.
        choose(combos.get(0), "English (EN)");
        choose(combos.get(1), "German (DE)");
        return out;
    }

    /** Starts a long run and waits until units are being written. */
    private String startLongRun(String output) throws Exception {
        // 40000 units keep the run going long enough to interrupt it or quit during it.
        String out = files("long.tmx", output, 40000);
        fire(until(() -> enabled("Proceed")));
        // The first digit must be 1 to 9, so a counter that still reads 0 does not count as
        // writing.
        until(() -> counter().matches("[1-9].* translation units written"));
        return out;
    }

    private static int units(String tmx) {
        // "<tu " with its space does not match "<tuv"; two units split into three pieces, which
        // gives 2.
        return tmx.split("<tu ", -1).length - 1;
    }

    // --- the jobs ---

    @Test
    public void opensWithMenusLanguageListsAndDisabledProceed() {
        List<Combo> combos = controls(main, Combo.class);
        assertEquals(2, combos.size());
        for (Combo c : combos) {
            String[] items = ui(c::getItems);
            // Each list has 24 languages, with German at index 4.
            assertEquals(24, items.length);
            assertEquals("German (DE)", items[4]);
        }
        assertNotNull(item("Select input files...\tCtrl+I"));
        assertNotNull(item("About"));
        assertTrue(String.join("|", labels(main)).contains("Output file: default.tmx"));
        // Proceed stays disabled until the languages and files are chosen.
        assertFalse(ui(button(main, "Proceed")::isEnabled));
    }

    @Test
    public void startFromAJarWhoseNativeLibraryCannotLoadEndsWithTheLoadError() throws Exception {
        File jar = new File("target/no-native/app.jar");
        jar.getParentFile().mkdirs();
        String bin = System.getProperty("java.home") + "/bin/";
        // The jar holds the compiled program only, and is put ahead of the class path so the
        // program starts from it.
        assertEquals(0, new ProcessBuilder(bin + "jar", "cf", jar.getPath(), "-C", "target/classes", ".").start().waitFor());
        // No folder can be made below a file, so SWT cannot unpack its library, and the jar holds
        // no entry of the name in the error.
        String noFolder = "=" + jar.getAbsolutePath() + "/x";
        // Both properties become "=<jar path>/x", so the value after the = sign is a path below a
        // plain file.
        Process p = new ProcessBuilder(bin + "java", "-Duser.home" + noFolder, "-Djava.io.tmpdir" + noFolder,
                "-cp", jar.getPath() + File.pathSeparator + System.getProperty("java.class.path"), "TMXtract")
                .redirectErrorStream(true).start();
        String printed = new String(p.getInputStream().readAllBytes());
        // The program has to print the load error and exit with status 1, not hang or exit with 0.
        assertEquals(printed, 1, p.waitFor());
        assertTrue(printed, printed.contains("UnsatisfiedLinkError: Could not load SWT library"));
    }

    @Test
    public void sameLanguageOnBothSidesClearsTheSecondAndProceedWaitsForAll() throws Exception {
        files("choose.tmx", "choose-out.tmx", 1);
        Combo target = controls(main, Combo.class).get(1);
        Button proceed = button(main, "Proceed");
        until(() -> enabled("Proceed"));
        // Picking the source language as the target again is expected to clear the target
        // selection to -1.
        choose(target, "English (EN)");
        assertEquals(-1, (int) ui(target::getSelectionIndex));
        // Once the target is cleared, Proceed is disabled again until both languages are set.
        assertFalse(ui(proceed::isEnabled));
    }

    @Test
    public void proceedWritesTheOutputAndSaysFinished() throws Exception {
        String out = files("window.tmx", "window-out.tmx", 2);
        fire(until(() -> enabled("Proceed")));
        Shell finished = dialog();
        // The Finished dialog is modal, so the counter and output are checked while it is still
        // open.
        assertArrayEquals(new String[] {"Finished"}, labels(finished));
        assertEquals("2 translation units written", counter());
        fire(button(finished, "OK"));
        // Proceed becomes enabled again only after the dialog is dismissed.
        until(() -> enabled("Proceed"));
        assertEquals(2, units(ConsoleTest.output(out)));
    }

    @Test
    public void interruptStopsTheRunWithAValidShorterOutput() throws Exception {
        String out = startLongRun("interrupted.tmx");
        fire(button(main, "Interrupt"));
        // Interrupting brings up a dialog, and its OK has to be pressed before the window accepts
        // input again.
        fire(button(dialog(), "OK"));
        // The run is over only when Proceed and the source combo are both enabled again.
        until(() -> enabled("Proceed") != null && controls(main, Combo.class).get(0).isEnabled());
        String tmx = ConsoleTest.output(out);
        assertTrue(tmx.trim().endsWith("</body>\n</tmx>"));
        // The interrupted file still closes its body and tmx elements, and holds some but not all
        // of the 40000 units.
        assertTrue(units(tmx) > 0 && units(tmx) < 40000);
    }

    @Test
    public void choosingGermanRebuildsTheWindowKeepingTheChoices() throws Exception {
        files("lan.tmx", "kept.tmx", 1);
        until(() -> enabled("Proceed"));
        assertNotNull(item("en"));
        // Choosing German rebuilds the window, disposing the old shell, so main is looked up again
        // by its German title.
        fire(item("de"));
        main = shell(s -> s.getText().equals("TMX-Zweisprachen-Extraktor"));
        List<Combo> combos = controls(main, Combo.class);
        assertEquals("Englisch (EN)", ui(combos.get(0)::getText));
        assertEquals("Deutsch (DE)", ui(combos.get(1)::getText));
        // The output path set before the switch appears in the rebuilt German label.
        assertTrue(String.join("|", labels(main)).contains("Ausgabedatei: " + new File(ConsoleTest.DIR, "kept.tmx").getAbsolutePath()));
        assertNotNull(enabled("Starten"));
    }

    @Test
    public void aboutShowsTitleAndVersion() {
        fire(item("About"));
        Shell about = dialog();
        // The two labels come from the bar-joined text built in About.
        assertArrayEquals(new String[] {TITLE, "1.0"}, labels(about));
        for (Label l : controls(about, Label.class))
            assertTrue("label cut off", ui(() -> l.getSize().x >= l.computeSize(SWT.DEFAULT, SWT.DEFAULT).x));
        fire(button(about, "OK"));
        // Waits until the About shell is disposed, which shows OK closed it.
        until(about::isDisposed);
    }

    @Test
    public void quitDuringARunEndsTheProgram() throws Exception {
        startLongRun("quit.tmx");
        fire(item("Quit\tCtrl+Q"));
        // Quit during a long run has to end the UI thread within 20 s.
        ui.join(20000);
        assertFalse(ui.isAlive());
    }
}
