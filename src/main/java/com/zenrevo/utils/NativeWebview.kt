/*
 * Wraps one WebView in a FrameLayout, forwards navigation commands from native code to it, and
 * reports the current URL, navigation state and render process crashes back to a native handle.
 * The native constructor installs a CustomWebViewClient that holds the handle and a reference back
 * to this view. If the render process dies, that client has the view replace the WebView with a
 * new one and notify native code. The plain constructor installs no client, so it sends no
 * callbacks.
 */
package com.zenrevo.utils

import android.content.Context
import android.graphics.Bitmap
import android.util.AttributeSet
import android.view.ViewGroup
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout

import androidx.lifecycle.LifecycleObserver

import calritec.MyLog

 class NativeWebview : FrameLayout, LifecycleObserver {
  private lateinit var mWebview: WebView
  /**
   * Native handle, 0 when built with the plain constructor.
   */
  private var mCppObject: Long = 0

  private external fun webviewCrashed(cppObject: Long)
  private external fun updateNavigationState(cppObject: Long, canGoBack: Boolean, canGoForward: Boolean, isLoading: Boolean)
  private external fun updateCurrentUrl(cppObject: Long, url: String)

  /**
   * Holds its own copy of the handle. Crash recovery needs setNativeWebview; without it
   * onRenderProcessGone only logs.
   */
  inner class CustomWebViewClient(val mCppObject: Long) : WebViewClient() {

    private var mNativeWebview : NativeWebview? = null

    fun setNativeWebview(nwv: NativeWebview) {
      mNativeWebview = nwv
    }

    // Reports the back/forward state with loading set to false whenever history changes.
    override fun doUpdateVisitedHistory(view: WebView, url: String?, isReload: Boolean) {
      updateNavigationState(mCppObject, view.canGoBack(), view.canGoForward(), false)
    }

    // The URL is sent before the state that marks loading as started.
    override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
      this@NativeWebview.updateCurrentUrl(mCppObject, url)
      updateNavigationState(mCppObject, view.canGoBack(), view.canGoForward(), true)
    }

    override fun onPageFinished(view: WebView, url: String) {
      updateNavigationState(mCppObject, view.canGoBack(), view.canGoForward(), false)
    }

    // The WebView is replaced before returning, because the instance whose renderer died cannot be
    // used again.
    override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
        MyLog.e("WebView rendering process died, didCrash=${detail.didCrash()}")
        mNativeWebview?.restartCrashedWebview()
        return true // MUST return true to avoid crashing the app.
    }
  }

  /**
   * Removes and destroys the dead view, adds a full-size replacement wired to the same handle, and
   * only then tells native code; the new WebView starts with no page or history.
   */
  fun restartCrashedWebview() {
    removeView(mWebview)
    mWebview.destroy()

    mWebview = WebView(context)
    addView(mWebview, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    val customWebviewClient = CustomWebViewClient(mCppObject)
    customWebviewClient.setNativeWebview(this)
    mWebview.webViewClient = customWebviewClient
    webviewCrashed(mCppObject)
  }

  constructor(context: Context, attrs: AttributeSet? = null) : super(context, attrs) {
    mWebview = WebView(context)
    addView(mWebview, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
  }

  constructor(container: NativeContainer, cppObject: Long, context: Context, attrs: AttributeSet? = null)
      : this(context, attrs) {
    mCppObject = cppObject
    // The same client wiring that restartCrashedWebview repeats for each replacement.
    mWebview.webViewClient = CustomWebViewClient(mCppObject).also { it.setNativeWebview(this) }
  }

  // this is accessible from C++
  fun loadUrl(url: String) {
    // These commands act on the current mWebview, so after a crash restart they go to the
    // replacement.
    mWebview.loadUrl(url)
  }

  // this is accessible from C++
  fun stopLoading() {
    mWebview.stopLoading()
  }

  // this is accessible from C++
  fun reload() {
    mWebview.reload()
  }

  // this is accessible from C++
  fun goBack() {
    mWebview.goBack()
  }

  // this is accessible from C++
  fun goForward() {
    mWebview.goForward()
  }
}
