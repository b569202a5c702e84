/*
 * Manages page loading for the engine's web views: it sends payment and dial URLs to other apps,
 * shows a loading dialog or a thin progress bar, and when a page finishes it makes the view
 * visible, injects the init, module and view scripts in that order, and broadcasts that loading
 * ended. The urlOverridden flag ties the callbacks together: shouldOverrideUrlLoading sets it,
 * onPageStarted reads and then clears it, and onPageFinished runs its finishing steps only while
 * it is false. When a page fails to load, most URLs are replaced by a bundled error page. A
 * render-process crash on API 26+ rebuilds the main activity's root window. A separate static path
 * builds an OkHttp client from client and server stores in the assets to check a certificate
 * asynchronously.
 */
package com.pelronor;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.view.View;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsoluteLayout;
import android.widget.ProgressBar;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.internal.platform.Platform;
import com.pelronor.hybird.md.engine.context.MDApplication;
import com.pelronor.hybird.md.engine.entity.MDProgress;
import com.pelronor.hybird.md.engine.ui.MDMainActivity;
import com.pelronor.hybird.md.engine.util.DensityUtil;
import com.pelronor.hybird.md.engine.util.MDConfigLoad;
import com.pelronor.hybird.md.engine.util.MDModlueUtil;
import com.pelronor.hybird.md.engine.util.MDTextUtil;
import com.pelronor.hybird.md.engine.util.MDWebPathUtil;
import com.pelronor.hybird.md.engine.webview.MDWebview;
import com.pelronor.hybird.md.engine.window.MDActivity;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public class CustomWebViewClient extends WebViewClient {
    /**
     * Set on every shouldOverrideUrlLoading call, even when that call returns false. While it is
     * true, onPageFinished skips making the view visible, script injection, the broadcast and
     * indicator cleanup.
     */
    private boolean urlOverridden;
    /**
     * Milliseconds taken in onPageStarted. onPageFinished logs the difference, so a start at 1000
     * and a finish at 1850 logs 850.
     */
    private long pageStartTime = 0;
    /**
     * Reused across loads. A new dialog is built only when there is none or the old one is no
     * longer showing.
     */
    private ProgressDialog loadingDialog;
    /**
     * Non-null only between addProgressBar and removeProgressBar. setProgress does nothing while
     * it is null.
     */
    private ProgressBar progressBar;
    /**
     * Used to start the dial screen. Crash recovery also needs it, and recovery only runs when it
     * is an MDMainActivity.
     */
    private Context context;

    public CustomWebViewClient(Context context) {
        this.context = context;
    }

    /**
     * Returning true keeps the WebView from loading the URL, which happens for the three handled
     * schemes. Every other URL returns false and loads in place.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        this.urlOverridden = true;
        if (url.startsWith("weixin://wap/pay?")) {
            Intent intent = new Intent();
            intent.setAction("android.intent.action.VIEW");
            Uri content_url = Uri.parse(url);
            intent.setData(content_url);
            // Started from the view's context with no NEW_TASK flag, and only when some app can
            // handle it, as in the Alipay branch; the dial branch below uses the stored context
            // and sets the flag instead.
            if (intent.resolveActivity(view.getContext().getPackageManager()) != null) {
                view.getContext().startActivity(intent);
            }
            return true;
        } else if (url.startsWith("tel:")) {
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return true;
        } else if (url.contains("alipays://platformapi")) {
            Intent intent=new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // If no app can handle the intent, nothing is started but true is still returned, so
            // the WebView stays on its current page.
            if (intent.resolveActivity(view.getContext().getPackageManager()) != null) {
                view.getContext().startActivity(intent);
            }
            return true;
        }
        return false;
    }

    /**
     * Returns true in every case, telling the WebView the loss was handled. The SDK check comes
     * first, so didCrash is only called on API 26+, and recovery runs only when the stored context
     * is the main activity.
     */
    @Override
    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && detail.didCrash()) {
            MDModlueUtil.log("------onRenderProcessGone-------");
            if (context instanceof MDMainActivity) {
                // Recovery order: reset the engine state, destroy the root window, then reload the
                // index using the config info returned by handleLoadConfigInfo.
                EngineState.reset();
                ((MDActivity) context).destroyRootWindow();
                ((MDMainActivity) context).loadIndex(((MDMainActivity) context).handleLoadConfigInfo());
            }
        }
        return true;
    }

    @Override
    public void onPageStarted(final WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        // Every view given this client must be an MDWebview, or this cast throws.
        final MDWebview mdWebView = (MDWebview) view;
        showProgress(mdWebView);

        // A load that did not follow an override stays invisible until onPageFinished shows it
        // again.
        if (!urlOverridden) {
            view.setVisibility(View.INVISIBLE);
        }
        this.pageStartTime = System.currentTimeMillis();
        // Clearing the flag here means the next onPageFinished runs its full steps, unless another
        // override comes in between.
        this.urlOverridden = false;
    }

    @Override
    public void onPageFinished(final WebView view, final String url) {
        super.onPageFinished(view, url);
        final MDWebview mdWebView = (MDWebview) view;
        if (!urlOverridden) {
            if (view.getVisibility() != View.VISIBLE) {
                view.setVisibility(View.VISIBLE);
            }

            // Module scripts go in before the two view scripts.
            injectModuleScripts(mdWebView);
            ScriptInjector.inject(mdWebView, MDJsInjector.viewCreateScript);
            ScriptInjector.inject(mdWebView, MDJsInjector.viewOpenScript);

            sendLoadingFinishedBroadcast(view.getContext());
            DebugLogger.log("", DebugLogger.TARGET_MD_LOGGER, "load url cust time " + view.getUrl() + ":" + (System.currentTimeMillis() - pageStartTime), DebugLogger.LEVEL_DEBUG);

            // Both indicators are cleared. The bar is detached and its field set to null, so the
            // next onPageStarted builds a new one from the current config.
            dismissLoadingDialog();
            removeProgressBar(view);
        }

        // Runs whether or not the steps above ran. For a URL that matches a known player, it loads
        // a javascript: URL that hooks that player's fullscreen button.
        if (VideoScripts.findFullscreenButtonId(url) != null) {
            // 如果是视频 则添加一个全屏按钮的点击监听 执行播放脚本
            view.loadUrl(VideoScripts.buildFullscreenScript(url));
        }
    }

    /**
     * 内部模块脚本注入
     *
     * @param mdWebView
     */
    private void injectModuleScripts(final MDWebview mdWebView) {
        // initScript (window.md) is injected first, before the module scripts.
        ScriptInjector.inject(mdWebView, MDJsInjector.initScript);

        // Modules come from the loaded config. When the list is null, no module is injected and
        // the view's own onPageFinished hook is skipped, although initScript has already gone in.
        // An empty list still calls the hook.
        ArrayList<String> modules = MDConfigLoad.getMdModles();
        if (null != modules) {
            for (String module : modules) {
                ScriptInjector.inject(mdWebView, module);
            }
            mdWebView.onPageFinished();
        }
    }

    /**
     * 提供页面加载成功广播
     *
     * @param context
     */
    private void sendLoadingFinishedBroadcast(Context context) {
        // Delivered only to receivers registered in this process through LocalBroadcastManager,
        // and only after all scripts have been injected.
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.pelronor.html.loadingfinish"));
    }

    @Override
    public void onLoadResource(final WebView view, String url) {
        super.onLoadResource(view, url);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // The extension check is case-sensitive and looks at the end of the whole URL. So "a.pdf"
        // is exempt, while "a.PDF" and "a.pdf?x=1" load error/error.html instead of the failed
        // page.
        if (!failingUrl.endsWith(".doc") && !failingUrl.endsWith(".docx") && !failingUrl.endsWith(".pdf")
                && !failingUrl.endsWith(".excel") && !failingUrl.endsWith(".ppt") && !failingUrl.endsWith(".xls")
                && !failingUrl.endsWith(".xlsx") && !failingUrl.endsWith(".zip") && !failingUrl.endsWith(".rar")
                && !failingUrl.endsWith(".rtf") && !failingUrl.endsWith(".wav") && !failingUrl.endsWith(".mp3")
                && !failingUrl.endsWith(".gif") && !failingUrl.endsWith(".txt") && !failingUrl.endsWith(".avi")
                && !failingUrl.endsWith(".mp4") && !failingUrl.endsWith(".3gp") && !failingUrl.endsWith(".mpg")) {
            view.loadUrl(MDWebPathUtil.getUrlNativePath("error/error.html", null));
        }
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // Cancels on every certificate error, so the page is not loaded.
        handler.cancel();
    }

    /**
     * Requests the URL through the client set up by configureSsl and settles the WebView's SSL
     * handler from the result. Any response, whatever its status, calls proceed; a connection or
     * handshake failure calls cancel. Both run on OkHttp's callback thread after this method has
     * returned.
     */
    public static void verifyCertificate(final SslErrorHandler handler, String url) {
        OkHttpClient.Builder okBuilder = configureSsl(new OkHttpClient.Builder());
        Request request = new Request.Builder().url(url).build();

        okBuilder.build().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                DebugLogger.log("证书验证失败", DebugLogger.TARGET_MD_LOGGER, e.getMessage(), DebugLogger.LEVEL_ERROR);
                handler.cancel();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The whole response body is read into memory for the log before proceed is
                // called.
                DebugLogger.log("证书验证成功", DebugLogger.TARGET_MD_LOGGER, response.body().string(), DebugLogger.LEVEL_ERROR);
                handler.proceed();
            }
        });
    }

    /**
     * The client store is opened as PKCS12 and the server trust store as BKS. The two file names
     * below are asset paths.
     */
    private static final String KEYSTORE_TYPE_PKCS12 = "PKCS12";
    private static final String KEYSTORE_TYPE_BKS = "bks";
    private static final String CLIENT_CERT_FILE = "client.p12";
    private static final String SERVER_CERT_FILE = "server.p12";
    /** The system properties that hold the stores' password and the client key's password. */
    private static final String CERT_PASSWORD_PROPERTY = "md.cert.password";
    private static final String KEY_PASSWORD_PROPERTY = "md.key.password";

    /**
     * Builds a TLS context from client.p12 as key store and server.p12 as trust store, both taken
     * from the assets, opened with the passwords set in the two properties above (empty when
     * unset). Returns null if any step throws.
     */
    private static SSLContext createSslContext(Context context) {
        SSLContext ctx = null;

        try {
            KeyStore clientCert = KeyStore.getInstance(KEYSTORE_TYPE_PKCS12);
            KeyStore serverCert = KeyStore.getInstance(KEYSTORE_TYPE_BKS);

            InputStream clientCAInput = context.getResources().getAssets().open(CLIENT_CERT_FILE);
            InputStream serverCAInput = context.getResources().getAssets().open(SERVER_CERT_FILE);
            try {
                clientCert.load(clientCAInput, System.getProperty(CERT_PASSWORD_PROPERTY, "").toCharArray());
                serverCert.load(serverCAInput, System.getProperty(CERT_PASSWORD_PROPERTY, "").toCharArray());
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    // Both streams are closed whether or not loading succeeded, and errors from
                    // close are ignored.
                    clientCAInput.close();
                } catch (Exception e) {
                }
                try {
                    serverCAInput.close();
                } catch (Exception e) {
                }
            }
            ctx = SSLContext.getInstance("TLS");

            // client trustmanager
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // Only the certificates in the server store become trust anchors, not the system
            // roots.
            tmf.init(serverCert);

            // client keystore
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("X509");
            // The key password is read from its own property, so the private key can have a
            // different password than the store.
            kmf.init(clientCert, System.getProperty(KEY_PASSWORD_PROPERTY, "").toCharArray());

            // A null SecureRandom makes the context use the default source.
            ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        } catch (Exception e) {
            DebugLogger.log("tag", DebugLogger.TARGET_MD_LOGGER, e.getMessage(), DebugLogger.LEVEL_ERROR);
            ctx = null;
        }
        return ctx;
    }

    /**
     * Returns the same builder it was given. If createSslContext returns null, getSocketFactory
     * throws, the catch prints it, and the builder keeps OkHttp's default TLS setup.
     */
    private static OkHttpClient.Builder configureSsl(OkHttpClient.Builder okBuilder) {
        try {
            SSLContext ctx = createSslContext(MDApplication.getInstance());

            SSLSocketFactory ssf = ctx.getSocketFactory();

            // OkHttp's Platform pulls the X509 trust manager out of the factory, because the
            // builder takes both the factory and its trust manager.
            okBuilder.sslSocketFactory(ssf, Platform.get().trustManager(ssf));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return okBuilder;
    }

    // 显示页面加载等待状态
    private void showProgress(final MDWebview mdWebView) {
        MDProgress mdProgressInfo = mdWebView.getMdProgress();
        // Nothing is shown when the view has no progress config or its type is neither "circle"
        // nor "progressbar". The type itself must be non-null.
        if (mdProgressInfo != null) {
            String type = mdProgressInfo.type;
            if (type.equals("circle")) {
                // A dialog that is already showing is left as it is, so back-to-back page starts
                // do not stack dialogs.
                if (loadingDialog == null || !loadingDialog.isShowing()) {
                    loadingDialog = DialogHelper.createProgressDialog(mdWebView.getContext());
                    if (!MDTextUtil.isEmpty(mdProgressInfo.text)) {
                        loadingDialog.setMessage(mdProgressInfo.text);
                    }
                    loadingDialog.show();
                }
            } else if (type.equals("progressbar")) {
                addProgressBar(mdWebView, mdProgressInfo);
            }
        }
    }

    private void dismissLoadingDialog() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    // 加载条
    private void addProgressBar(final WebView webView, final MDProgress mdProgress) {
        // Only one bar exists at a time. If a second page start comes before removeProgressBar,
        // the existing bar is kept and the new config is ignored.
        if (progressBar == null) {
            DebugLogger.log("", DebugLogger.TARGET_PRIMARY, "addProgressBar", DebugLogger.LEVEL_DEBUG);
            progressBar = new ProgressBar(webView.getContext(), null, android.R.attr.progressBarStyleHorizontal);

            // The color is clipped from the left, so the visible width follows the progress:
            // setProgress(40) with a max of 100 shows the left 40%. Color.parseColor throws on a
            // color string it cannot parse.
            ClipDrawable clipDrawable = new ClipDrawable(new ColorDrawable(Color.parseColor(mdProgress.color)), Gravity.LEFT, ClipDrawable.HORIZONTAL);
            progressBar.setProgressDrawable(clipDrawable);
            progressBar.setBackgroundColor(Color.TRANSPARENT);
            progressBar.setMax(100);

            if (webView != null) {
                // Sits at 0,0 over the web content, full width and 5dp high, with the height
                // converted to pixels for the screen density.
                AbsoluteLayout.LayoutParams layoutParams = new AbsoluteLayout.LayoutParams(AbsoluteLayout.LayoutParams.MATCH_PARENT, DensityUtil.dip2px(webView.getContext(), 5), 0, 0);
                webView.addView(progressBar, layoutParams);
            }
        }
    }

    /**
     * Passes a value on to the bar, which is capped at the max of 100. Values that arrive when no
     * bar is attached are dropped.
     */
    public void setProgress(int progress) {
        if (progressBar != null) {
            progressBar.setProgress(progress);
        }
    }

    private void removeProgressBar(final WebView webView) {
        if (progressBar != null) {
            webView.removeView(progressBar);
        }
        // Cleared even when the field is already null, so the next showProgress always starts from
        // a fresh bar.
        progressBar = null;
    }

    /**
     * Rebuilds an X.509 certificate from the bundle that SslCertificate.saveState returns and
     * reads its public key. Parse errors are swallowed, and the result is false in every case.
     */
    protected boolean logCertificate(SslCertificate cert) {
        byte[] bytes = SslCertificate.saveState(cert).getByteArray("x509-certificate");
        if (bytes != null) {
            try {
                CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
                Certificate ct = certFactory.generateCertificate(new ByteArrayInputStream(bytes));
                String publicKey = ct.getPublicKey().toString();
            } catch (Exception e) {

            }
        }
        return false;
    }

    /**
     * Maps a page URL to the CSS class of its player's fullscreen button, then builds a
     * javascript: URL. That script adds a click handler on the first element with that class, and
     * the handler calls local_obj.playing().
     */
    public static class VideoScripts {
        public static String buildFullscreenScript(String url) {
            String full_script = "";
            String full_button = findFullscreenButtonId(url);
            if (full_button != null) {
                full_script = "javascript:document.getElementsByClassName('" + full_button + "')[0]"
                        + ".addEventListener('click',function"
                        + "(){local_obj.playing();return false;});";
            } else {
                // With no match the result is a bare "javascript:" URL that runs no script.
                // onPageFinished only calls this after a match.
                full_script = "javascript:";
            }
            return full_script;
        }

        /**
         * 根据URL 取得全屏按钮 ID
         *
         * @param url
         * @return
         */
        public static String findFullscreenButtonId(String url) {
            // Each check is a plain substring test on the whole URL, so a key in the host, path or
            // query matches. The first key found, in the order below, wins.
            if (url.contains("letv")) {
                return "hv_ico_screen";
            } else if (url.contains("youku")) {
                return "x-zoomin";
            } else if (url.contains("bilibili")) {
                return "icon-widescreen";
            } else if (url.contains("qq")) {
                return "tvp_fullscreen_button";
            }
            return null;
        }
    }
}
