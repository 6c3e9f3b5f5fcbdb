/*
 * Builds and runs a modal SWT dialog whose message lines and button captions both come from
 * strings split on "|". The constructor creates the shell, gives the grid one column per button,
 * puts each message segment on its own row across all columns, adds the buttons in a last row and
 * packs the shell. show opens it and runs the event loop until a button's listener records its
 * caption and disposes the shell. getClickedButton then returns that caption, or null if the shell
 * was closed in some other way.
 */
import java.util.StringTokenizer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class DialogBox extends Dialog {
    private Shell shell;
    private Display display;

    private String clickedButton;

    public String getClickedButton() {
        return clickedButton;
    }

    public DialogBox(Shell parent, String msg, int textAlignment, String buttons) {
        super(parent);
        this.shell = new Shell(parent, SWT.DIALOG_TRIM | SWT.PRIMARY_MODAL);

        display = shell.getDisplay();
        StringTokenizer st = new StringTokenizer(buttons, "|");
        // The button count sets the grid's column count, so the buttons sit side by side in one
        // row of equal-width columns.
        int numButton = st.countTokens();

        shell.setText("Dialog Example");
        shell.setLayout(new GridLayout(numButton, true));
        shell.setSize(800, 800);

        st = new StringTokenizer(msg, "|");
        while (st.hasMoreTokens()) {
            Label label = new Label(shell, textAlignment);
            label.setText(st.nextToken());
            // Each message segment spans every column, so each one gets a row of its own above the
            // buttons. Each label needs layout data of its own, as GridLayout caches sizes in it.
            GridData gridData = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
            gridData.horizontalSpan = numButton;
            label.setLayoutData(gridData);
        }

        st = new StringTokenizer(buttons, "|");
        while (st.hasMoreTokens()) {
            Button button = new Button(shell, SWT.PUSH);
            button.setText(st.nextToken());
            button.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    // The caption is read from the event source, so one listener shape serves
                    // every button without capturing its text.
                    clickedButton = ((Button) e.getSource()).getText();
                    // Disposing the shell is what ends the loop in show, so the dialog closes as
                    // soon as any button is pressed.
                    shell.dispose();
                    return;
                }
            });
            button.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL));
        }


        shell.pack();
    }

    public DialogBox(Shell parent, int style) {
        super(parent, style);
    }

    public void show() {
        shell.open();
        // Reads and dispatches events, sleeping while none are pending, until a button listener or
        // the window trim disposes the shell.
        while (!shell.isDisposed()) {
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }

    }
}
