/*
 * Writes each accepted value to the log under FizzFileChooser; a value that is not a String fails
 * with ClassCastException.
 */
package app.bridge;

import android.util.Log;

import java.util.function.Consumer;

public final class FileChooserLogger implements Consumer {
    @Override
    public final void accept(Object summary) {
        Log.w("FizzFileChooser", (String) summary);
    }
}
