/*
 * Creates a ShortcutInfo.Builder for the given context and shortcut id; the caller sets the other
 * fields.
 */
package app.landing;

import android.content.Context;
import android.content.pm.ShortcutInfo;

public abstract class ShortcutFactory {
    public static ShortcutInfo.Builder newShortcutBuilder(Context context, String id) {
        return new ShortcutInfo.Builder(context, id);
    }
}
