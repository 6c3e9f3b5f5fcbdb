/*
 * Builds the Help menu's About dialog from the title and version messages joined by a bar,
 * centred, with one OK button; WindowTest expects them as two labels, title then version.
 */
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Shell;

/**
 * The Help menu's About box: the program's title and version over one OK button.
 */
public class About extends DialogBox {

    public About(Shell parent) {
        super(parent, Messages.getString("TMXtract.0") + "|" + Messages.getString("Version"), SWT.CENTER, "OK");
    }
}
