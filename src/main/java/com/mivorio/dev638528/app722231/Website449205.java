/*
 * Shows web content in a WebView inside a toolbar activity, loading one of three sources: a
 * bundled asset page named by the launching intent, a restored saved state, or a default address
 * from resources. onCreate configures the view and attaches a chrome client for storage quota and
 * location prompts. It also attaches a loading client that sends each link either to another app
 * or back into the view. The loading client and the options menu share the loading flag and
 * refresh item, so the refresh action animates while a page loads whichever of them appears first.
 * Location prompts keep their callback and origin in fields until onRequestPermissionsResult
 * answers them.
 */
package com.mivorio.dev638528.app722231;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Website449205 extends MivorioActivity {
	/**
	 * Shared by every instance; asked whether the parent screen identified by "material" can be
	 * reached.
	 */
	private static MivorioActivity.NavigationHelper parentChecker = new MivorioActivity.NavigationHelper();

	WebView webView;
	/**
	 * -1 marks the slot as not yet resolved; onCreate fills it once from AdSlotResolver.
	 */
	int adSlot = -1;
	private int unusedIndex = -1;
	/**
	 * When true, links that are not asset URLs leave the app through UrlHelper instead of loading
	 * in place.
	 */
	private boolean openExternally = false;
	/**
	 * Set by onPageStarted and cleared by onPageFinished; lets a menu created mid-load start the
	 * refresh animation late.
	 */
	private boolean loading = false;
	private boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;
	MenuItem refreshItem;
	/**
	 * Pending location answer, held between the prompt and onRequestPermissionsResult together
	 * with geoOrigin.
	 */
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	/**
	 * Does nothing until onCreateOptionsMenu has stored refreshItem, so page loads that start
	 * before the menu exists rely on the loading flag instead.
	 */
	protected final void startRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Website";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Website449205_activity_title);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	// Calls a no-argument WebView method by reflection, ignoring any failure
	private void invokeWebViewMethod(String name) {
		// Before onCreate assigns the view there is nothing to call, so the lookup is skipped.
		if (webView != null) {
			try {
				Method m = WebView.class.getMethod(name);
				m.invoke(webView);
			} catch (NoSuchMethodException nfe) {
				// ignored
			} catch (IllegalAccessException iae) {
				// ignored
			} catch (InvocationTargetException ite) {
				// ignored
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (adSlot == -1)
			adSlot = AdSlotResolver.getAdSlot(this);

		setToolbarTitle(R.string.Website449205_activity_title);

		// The cookie sync manager must exist before onResume, onPause and onPageFinished call
		// getInstance on it.
		CookieSyncManager.createInstance(this);

		webView = findViewById(R.id.webView1);

		webView.setWebChromeClient(new ChromeClient());
		// Geolocation is switched on in the settings only when the flag is set; the chrome client
		// also checks the same flag before granting.
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}

		webView.setWebViewClient(new UrlLoadingClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// The database path is built from the package name, for example com.example gives
		// /data/data/com.example/databases/.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		// One flag drives built-in zoom, zoom support, overview mode and wide viewport together,
		// while the on-screen zoom buttons stay hidden.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		// Downloads are handed to any app that can view the URL with its MIME type; if none
		// exists, UrlHelper opens the URL instead.
		webView.setDownloadListener(new DownloadListener() {
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setDataAndType(Uri.parse(url), mimetype);

				try {
					startActivity(i);
				} catch (ActivityNotFoundException ex) {
					UrlHelper.openUrl(webView.getContext(), url);
				}
			}
		});


		String assetPath = "";

		Intent intent = getIntent();
		if (intent != null) {
			// The extra may be absent, which leaves assetPath null; the check below treats null
			// and empty alike.
			assetPath = intent.getStringExtra("com.mivorio.dev638528.app722231.NAVIGATION_PAGE");

		}
		if ((assetPath != null) && (!assetPath.equals(""))) {
			final String webViewContentPath = "file:///android_asset/Website449205" + assetPath;
			webView.loadUrl(webViewContentPath);

		} else if (savedInstanceState != null) {
			webView.restoreState(savedInstanceState);

		} else {
			final String webViewContentPath = getString(R.string.Website449205_webview_content);
			webView.loadUrl(webViewContentPath);
		}


		LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
		AdLoader.showAd(this, contentAdLayout, AdSettings.Placement.CONTENT);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		refreshItem = menu.findItem(R.id.refresh);
		// A page may already be loading when the menu is built, so the animation is started here
		// as well.
		if (loading) {
			startRefreshAnimation();
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Reload reports the item as handled even when the view is missing.
		case R.id.refresh:
			if (webView != null) {
				webView.reload();
			}
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		invokeWebViewMethod("onResume");
		// Cookie syncing runs only while the activity is in the foreground and pauses with the
		// WebView in onPause.
		CookieSyncManager.getInstance().startSync();
	}

	@Override
	protected void onPause() {
		super.onPause();

		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private final class ChromeClient extends WebChromeClient {
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize,
				long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// double the estimated database size
			quotaUpdater.updateQuota(2 * estimatedSize);
		}

		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			// With the flag off, every origin is denied without prompting.
			if (geolocationEnabled) {
				if (ContextCompat.checkSelfPermission(Website449205.this, Manifest.permission.ACCESS_FINE_LOCATION) !=
						PackageManager.PERMISSION_GRANTED) {
					// Stored so the dialog listeners and onRequestPermissionsResult can answer the
					// WebView later.
					geoCallback = callback;
					geoOrigin = origin;

					if (ActivityCompat.shouldShowRequestPermissionRationale(Website449205.this, Manifest.permission.ACCESS_FINE_LOCATION)) {
						String message = getString(R.string.location_permission_request);

						DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									// Request code 1 is the value onRequestPermissionsResult
									// matches for location.
									ActivityCompat.requestPermissions(Website449205.this,
											new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
											1);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
									geoCallback.invoke(geoOrigin, false, false);
									break;
								}
							}
						};

						DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								geoCallback.invoke(geoOrigin, false, false);
							}
						};

						new android.support.v7.app.AlertDialog.Builder(Website449205.this)
								.setMessage(message)
								.setPositiveButton(android.R.string.ok, buttonListener)
								.setNegativeButton(android.R.string.cancel, buttonListener)
								.setOnCancelListener(cancelListener)
								.create()
								.show();

					} else {
						ActivityCompat.requestPermissions(Website449205.this,
								new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
								1);
					}

				} else {
					// Permission is already held, so access is granted at once without being
					// remembered.
					callback.invoke(origin, true, false);
				}

			} else {
				callback.invoke(origin, false, false);
			}
		}
	}


	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
		case 1: { // Location permission request
			// With no pending callback, case 1 does not break and falls through to the default
			// branch, passing the result to the superclass.
			if (geoCallback != null && geoOrigin != null) {
				boolean allowed = false;

				// An empty result array, as when the request is interrupted, counts as denied.
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					allowed = true;
				}
				geoCallback.invoke(geoOrigin, allowed, false);
				// Clearing both fields ensures a later result with code 1 cannot answer the same
				// prompt twice.
				geoCallback = null;
				geoOrigin = null;
				break;
			}
		}

		default: {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		}
	}

	private final class UrlLoadingClient extends WebViewClient {
		/**
		 * Last URL loaded here, reused when the page navigates to about:blank.
		 */
		String lastUrl = "";

		public final boolean shouldOverrideUrlLoading(WebView view, String url) {
			String scheme = null;

			if (url != null && !url.equals("")) {
				Uri pageUri = Uri.parse(url);

				if (pageUri != null) {
					scheme = pageUri.getScheme();
				}

				// UrlHelper gets first claim on every non-empty URL; if it declines, scheme
				// handling continues.
				if (UrlHelper.canHandle(url)) {
					if (UrlHelper.handle(Website449205.this, url))
						return true;
				}

				if (scheme != null) {
					// Dial links open the dialer and are never loaded in the view, even when no
					// dialer exists.
					if (scheme.equals("tel")) {
						try {
							Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
							startActivity(intent);
							lastUrl = url;
							return true;
						} catch (Exception e) {
							Toast.makeText(getApplicationContext(), R.string.dialer_not_available, Toast.LENGTH_SHORT).show();
							return true;
						}
					} else if (scheme.equals("mailto")
							|| scheme.equals("geo")
							|| scheme.equals("market")) {
						try {
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
							startActivity(intent);
							lastUrl = url;
							return true;
						} catch (Exception e) {
							// No app found for handling url, just load it in the browser
							view.loadUrl(url);
							lastUrl = url;
							return true;
						}
					} else if (scheme.equals("vnd.youtube")) {
						try {
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
							startActivity(intent);
							lastUrl = url;
							return true;
						} catch (Exception e) {
							// No app found for handling url, just load it in the browser
							view.loadUrl(url);
							lastUrl = url;
							return true;
						}
					}
				}
			}

			boolean isHandled = false;

			if (openExternally) {
				try {
					// Asset URLs always stay in the view; any other URL leaves the app unless
					// opening it throws, in which case it loads in place.
					if (!URLUtil.isAssetUrl(url)) {
						try {
							UrlHelper.openUrl(view.getContext(), url);
							lastUrl = url;
							isHandled = true;

						} catch (ActivityNotFoundException ex) {
							view.loadUrl(url);
							lastUrl = url;
							isHandled = true;
						}
					} else {
						view.loadUrl(url);
						lastUrl = url;
						isHandled = true;
					}
				} catch (Exception e) {
					view.loadUrl(url);
					lastUrl = url;
					isHandled = true;
				}
			} else {

				// the webkit asset location is left to the WebView itself
				if (!url.equals("file:///android_asset/webkit/")) {
					if (!url.equals("about:blank")) {
						view.loadUrl(url);
						lastUrl = url;
					} else {
						view.loadUrl(lastUrl);
					}
					isHandled = true;
				}
			}

			return isHandled;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			loading = true;
			startRefreshAnimation();
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			loading = false;
			if (refreshItem != null) {
				android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
			}

			// Cookies set by the finished page are flushed to storage right away.
			CookieSyncManager.getInstance().sync();
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		@Override
		public void onLoadResource(WebView view, String url) {
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;

		// Back first walks the WebView history; only at its start does the key reach the activity.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			handled = true;

		} else {
			handled = super.onKeyDown(keyCode, event);
		}

		return handled;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		// The history saved here is what onCreate restores when no intent asset page is given.
		webView.saveState(state);
	}
}
