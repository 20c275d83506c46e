/*
 * Recognises intent: URIs, which a WebView cannot load, and launches them or plain URLs through
 * startActivity.
 */
package com.mivorio.dev638528.app722231;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.net.URISyntaxException;

// Links that a WebView cannot load itself: Android intent URIs ("intent:...#Intent;...;end"), which
// name the app or action that should open them. Other URLs are opened in another app by openUrl.
public final class UrlHelper {
	private UrlHelper() {
	}

	public static boolean canHandle(String url) {
		// The match is case-sensitive, so "INTENT:..." is not treated as an intent URI. A null url
		// gives false.
		return url != null && url.startsWith("intent:");
	}

	// Starts the activity the intent URI names; false when it cannot be parsed or no app takes it.
	public static boolean handle(Context context, String url) {
		// Only these two failures become false. Any other runtime exception from startActivity,
		// such as a SecurityException, still propagates to the caller.
		try {
			Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
			context.startActivity(intent);
			return true;
		} catch (URISyntaxException e) {
			return false;
		} catch (ActivityNotFoundException e) {
			return false;
		}
	}

	// Opens the URL in another app (a browser); throws ActivityNotFoundException when none takes it.
	public static void openUrl(Context context, String url) {
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}
}
