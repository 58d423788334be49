/*
 * Full-screen activity showing HTML in a WebView with JavaScript and DOM storage enabled.
 * makeMavenoidIntent stores the HTML and base URL in static fields and returns an intent for this
 * activity; onCreate reads those fields later, so the intent must be built before the activity
 * starts, and a second call made before creation replaces the content shown. The page closes the
 * activity by loading a resource with the URL "close:", and a crash of the render process also
 * finishes it; the other WebView callbacks only log.
 */
package com.zenrevo.utils;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.webkit.ClientCertRequest;
import android.webkit.ConsoleMessage;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import calritec.MyLog;

import org.qtproject.qt5.android.bindings.QtActivity;

public class MavenoidView extends Activity {
	/**
	 * Static because the intent carries no data; every instance, including a recreated one, shows
	 * whatever was set last.
	 */
	static String m_baseUrl;
	static String m_htmlData;

	WebView m_webview;

	/**
	 * Holds the activity so a page request can finish it.
	 */
	static class MavenoidWebViewClient extends WebViewClient {
		protected MavenoidView m_activity = null;

		public MavenoidWebViewClient( MavenoidView activity ) {
			m_activity = activity;
		}

		@Override
		public void onLoadResource(WebView view, String url) {
			MyLog.i("MavenoidWebViewClient::onLoadResource: " + url);
			// Only the exact URL "close:" matches; loading is stopped before the activity is
			// finished.
			if (url.equals("close:")) {
				MyLog.i("Close mavenoid webview");
				view.stopLoading();
				m_activity.finish();
			}
		}
    	@Override
    	public void onPageCommitVisible(WebView view, String url) {
    		MyLog.d("MavenoidWebViewClient::onPageCommitVisible: " + url);
    	}
    	@Override
    	public void onPageFinished(WebView view, String url) {
    		MyLog.d("MavenoidWebViewClient::onPageFinished: " + url);
    	}
    	@Override
    	public void onPageStarted(WebView view, String url, Bitmap favicon) {
    		MyLog.d("MavenoidWebViewClient::onPageStarted: " + url);
    	}
    	@Override
    	public void onReceivedClientCertRequest(WebView view, ClientCertRequest request) {
    		MyLog.i("MavenoidWebViewClient::onReceivedClientCertRequest( ) " + request.toString());
    	}
    	@Override
    	public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
    		MyLog.d("MavenoidWebViewClient::onReceivedError( )");
    		MyLog.d("  request: " + request.getUrl());
    		MyLog.d("  error:   " + error.getErrorCode() + " " + error.getDescription() );
    	}
    	@Override
    	public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
    		MyLog.i("MavenoidWebViewClient::onReceivedHttpError( ) " + request.toString() + " " + errorResponse.toString());
    	}
    	@Override
    	public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
    		MyLog.i("MavenoidWebViewClient::onReceivedSslError( ) " + handler.toString() + " " + error.toString());
    	}
    	@Override
    	public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
    		MyLog.i("MavenoidWebViewClient::onRenderProcessGone( ) " + detail.toString());

			// The WebView cannot be used after its renderer is gone, so the activity is closed.
			m_activity.finish();

    		// Returning true tells the WebView the crash was handled, so the app process is not
    		// ended with it.
    		return true;
    	}
	}

	static class MavenoidWebChromeClient extends WebChromeClient {
		protected MavenoidView m_activity = null;

		public MavenoidWebChromeClient( MavenoidView activity ) {
			m_activity = activity;
		}

    	@Override
    	public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
    		MyLog.i("MavenoidWebChromeClient::onConsoleMessage: " + consoleMessage.lineNumber() + ": " + consoleMessage.message() + " " + consoleMessage.messageLevel() + " " + consoleMessage.sourceId());
    		// Returning true marks the message as handled, so it is not logged a second time by
    		// the default handling.
    		return true;
    	}
  	}

 	protected void onCreate( Bundle savedInstanceState ) {
		MyLog.d("MavenoidView.onCreate( ) ");

    	super.onCreate( savedInstanceState );

		// The WebView is built in code and fills the whole activity.
		m_webview = new WebView(this);
		setContentView(m_webview);

    	m_webview.getSettings().setJavaScriptEnabled(true);
    	m_webview.getSettings().setDomStorageEnabled(true);

    	m_webview.setWebViewClient(new MavenoidWebViewClient(this));
    	m_webview.setWebChromeClient(new MavenoidWebChromeClient(this));

		// A null MIME type makes the WebView treat the data as HTML; relative links resolve
		// against the stored base URL.
		m_webview.loadDataWithBaseURL(m_baseUrl, m_htmlData, null, null, null);
    }

    protected void onStart() {
		MyLog.d("MavenoidView.onStart( ) ");
		super.onStart();
    }

    protected void onRestart() {
		MyLog.d("MavenoidView.onRestart( ) ");
		super.onRestart();
    }

    protected void onResume() {
		MyLog.d("MavenoidView.onResume( ) ");
		super.onResume();
    }

    protected void onPause() {
		MyLog.d("MavenoidView.onPause( ) ");
		super.onPause();
    }

    protected void onStop() {
		MyLog.d("MavenoidView.onStop( ) ");
		super.onStop();
    }

    protected void onDestroy() {
		MyLog.i("MavenoidView.onDestroy( ) ");
		// The WebView is destroyed before the activity so it releases its resources.
		m_webview.destroy();
		super.onDestroy();
    }

    /**
     * The activity is only the context for the intent; the caller must start the intent.
     */
    static public Intent makeMavenoidIntent(QtActivity activity, String htmlData, String baseUrl) {
		MyLog.d("makeMavenoidIntent( ) " + baseUrl);

		m_htmlData = htmlData;
		m_baseUrl = baseUrl;

		return new Intent(activity, MavenoidView.class);
	}
}
