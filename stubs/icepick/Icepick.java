package icepick;

import android.os.Bundle;

/**
 * Stands in for the Icepick library (icepick.Icepick), which is not served here. Icepick keeps the
 * fields marked with its @State annotation across instance state saves; no field of this code is
 * marked, so for these fragments there is nothing to keep and both calls leave the bundle as it is.
 */
public class Icepick {

    public static <T> void saveInstanceState(T target, Bundle state) {
        // No @State fields: nothing to save
    }

    public static <T> void restoreInstanceState(T target, Bundle state) {
        // No @State fields: nothing to restore
    }
}
