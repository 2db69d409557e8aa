package com.zendanex.adsdk.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zendanex.adsdk.nativeads.NativeAd;
import com.zendanex.adsdk.nativeads.NativeAdListener;
import com.zendanex.adsdk.nativeads.PreloadRequest;

import java.util.Set;

public final class RedirectResolver {

	private WebView	webView;
	private String	resolvedUrl	= null;

	// 返回解析之后的地址
	public final String getResolvedUrl() {
		return resolvedUrl;
	}

	private boolean	pageFinished	= false;

	@SuppressLint({"SetJavaScriptEnabled"})
	public final synchronized void resolve(final Context context, final String url,
			final NativeAdListener.PreloadAdListener listener,
			final PreloadRequest request, final long startTime,
			final Set<String> visitedUrls) {
		// WebView must be created and driven on the UI thread, so all work is posted there; the
		// synchronized lock covers only the posting.
		ThreadManager.getUIHandler().post(new Runnable() {

			@Override
			public void run() {
				try {
					webView = new WebView(context);
					final WebSettings webSettings = webView.getSettings();
					webSettings.setJavaScriptEnabled(true);
					webView.setWebViewClient(new WebViewClient() {
						public void onPageFinished(WebView view, String url) {
							// Any later redirect clears this flag, so the delayed check falls back
							// only if no navigation follows within 1000 ms and nothing has been
							// resolved.
							pageFinished = true;
							ThreadManager.getUIHandler().postDelayed(
									new Runnable() {
										@Override
										public void run() {
											if (pageFinished) {
												if (request == null || !request.isTimedOut()) {
													if (TextUtils
															.isEmpty(resolvedUrl)) {
														resolvedUrl = "http://recommend.example/list";
														notifyListener(listener,
																resolvedUrl);
													}
												}
											}
										}
									}, 1000L);
						}

						@Override
						public void onReceivedError(WebView view,
								int errorCode, String description,
								String failingUrl) {
						}

						@Override
						public boolean shouldOverrideUrlLoading(WebView view,
								String url) {
							// Clearing the flag voids any pending delayed fallback check.
							pageFinished = false;
							// Returning true stops loading. A repeated URL (add returns false) or
							// more than 8000 ms since startTime ends the chain.
							if (request != null && request.isTimedOut()) {
								return true;
							} else if (visitedUrls.add(url)
									&& Math.abs(System.currentTimeMillis()
											- startTime) <= 8000L) {
								// Follow redirects until a Play Store link is reached
								if (url != null
										&& (url.startsWith("market://")
												|| url.startsWith("http://play.google.com") || url
												.startsWith("https://play.google.com"))) {
									resolvedUrl = url;
									notifyListener(listener, resolvedUrl);
									return true;
								}
								return false;
							} else {
								// Repeated URL or too much time spent: fall back to the default page
								resolvedUrl = "http://recommend.example/list";
								notifyListener(listener, resolvedUrl);
								return true;
							}
						}
					});
					webView.loadUrl(url);
				} catch (Exception e) {
					// Any failure setting up the WebView still notifies the listener with the
					// fallback page.
					resolvedUrl = "http://recommend.example/list";
					notifyListener(listener, resolvedUrl);
				}
			}
		});
	}

	/**
	 * The resolved URL reaches the listener as the oid of a new NativeAd, and the WebView is
	 * released.
	 */
	void notifyListener(NativeAdListener.PreloadAdListener listener, String resolvedUrl) {
		NativeAd nativeAd = new NativeAd();
		nativeAd.setOid(resolvedUrl);
		CallbackNotifier.notifyPreloadComplete(nativeAd, listener);
		destroy();
	}

	/**
	 * 释放WebView，在UI线程上，WebView的回调结束之后
	 */
	public final void destroy() {
		ThreadManager.getUIHandler().post(new Runnable() {
			@Override
			public void run() {
				if (webView != null) {
					webView.destroy();
					webView = null;
				}
			}
		});
	}
}
