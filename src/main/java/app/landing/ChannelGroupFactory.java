/*
 * Builds a NotificationChannelGroup from an id and a user-visible name.
 */
package app.landing;

import android.app.NotificationChannelGroup;

public abstract class ChannelGroupFactory {
	public static NotificationChannelGroup create(String id, CharSequence name) {
		return new NotificationChannelGroup(id, name);
	}
}
