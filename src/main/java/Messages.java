import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * This class loads messages and strings according to the selected
 * language.<br>
 * Messages are received from the language loaded into <code>RESOURCE_BUNDLE</code>
 * variable, the items are defined in a *.properties file , which is named following
 * the key contained into <code>BUNDLE_NAME</code>
 *
 */
public class Messages {
    private static final String BUNDLE_NAME = "TMXtract";

    /**
     * Starts in en_US until setLanguage replaces the bundle shared by every getString call.
     */
    private static ResourceBundle RESOURCE_BUNDLE =
            ResourceBundle.getBundle(BUNDLE_NAME, new Locale("en", "US"));

    private static String defaultLan=null; // String für die "Default Language"

    // Liste mit den Sprachen, die tatsächlich vorliegen (ermittelt im Konstruktor)
    private HashMap<String, Locale> foundLans = new HashMap<String, Locale>();

    /**
     * Collects the languages for which a resource bundle is available
     */
    Messages() {
        Locale[] al = Locale.getAvailableLocales();
        for (int i = 0; i < al.length; i++) {
            // getBundle falls back when a locale has no bundle of its own, so many locales report
            // the same RsrcLan. Only the first locale found for each value is kept.
            String s = ResourceBundle.getBundle(BUNDLE_NAME, al[i]).getString("RsrcLan");

            if (!(foundLans.containsKey(s))) {
                foundLans.put(s, al[i]);
            }
        }
    }

    /**
     * Function to read a String according to its key from the resource bundle.<br>
     * Returns: a string containing the proper message, the exclamation mark (!)
     * followed by the key, if the key is not found on the resource bundle.
     * @param key
     * @return String
     */
    public static String getString(String key) {
        try {
            return RESOURCE_BUNDLE.getString(key);
        } catch (MissingResourceException e) {
            // A missing key comes back as "!key!", so it shows up in the UI instead of failing.
            return "!" + key + "!";
        }
    }

    public static String[] getStringArray(String[] keys) {
        try {
            String[] array = new String[keys.length];
            for (int i = 0; i < keys.length; i++) {
                array[i] = RESOURCE_BUNDLE.getString(keys[i]);
            }
            return array;
        } catch (MissingResourceException e) {
            // A single missing key replaces the whole result with a one-element array.
            return new String[]{"!" + e.getKey() + "!"};
        }
    }

    public Iterator<String> foundLansIterator() {
        return foundLans.keySet().iterator();
    }

    /**
     * Sets the proper language for the output messsages
     * @param lan
     */
    public static void setLanguage(String lan) {
        defaultLan=lan;
        // Builds a locale from the language code alone, with no country.
        RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME, new Locale(defaultLan));
    }
}
