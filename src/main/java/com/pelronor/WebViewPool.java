/*
 * Keeps a queue of prebuilt web views so acquire can hand one out without waiting for
 * construction. Refills are posted to the main thread and top the queue up to five views. acquire
 * uses a pooled view only when its context has the current activity's class and is not finishing;
 * otherwise it builds a new one. It then binds the view to the window and posts a refill. New
 * views are built from the stored activity, so setActivity must be called before acquire.
 */
package com.pelronor;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.pelronor.hybird.md.engine.webview.MDWebview;
import com.pelronor.hybird.md.engine.window.MDActivity;
import com.pelronor.hybird.md.engine.window.MDWindow;

import java.util.concurrent.ConcurrentLinkedQueue;

public class WebViewPool {

    static WebViewPool instance;
    ConcurrentLinkedQueue<MDWebview> pool;
    MDActivity activity;
    /**
     * Target count for refills: with 2 views pooled, the posted refill adds 3.
     */
    private static int poolSize = 5;
    /**
     * handler for async run
     */
    Handler handler;

    /**
     * 单例
     */
    public static WebViewPool getInstance() {
        if (instance == null) {
            synchronized (WebViewPool.class) {
                if (instance == null) {
                    instance = new WebViewPool();
                }
            }
        }
        return instance;
    }

    public void setActivity(MDActivity activity){
        this.activity = activity;
    }

    public WebViewPool() {
        pool = new ConcurrentLinkedQueue<MDWebview>();
        // Bound to the main looper, so every pooled view is built on the UI thread.
        handler = new Handler(Looper.getMainLooper());

        refillPool();
    }

    public MDWebview acquire(MDWindow window) {
        MDWebview wv = null;

        // Falls back in order: an empty pool gives a new view. A pooled view whose context class
        // differs from the stored activity's class is dropped for a new one. Then any view whose
        // activity is finishing is replaced.
        if (pool.size() == 0) {
            wv = createWebView();
        }else{
            wv = pool.poll();
            // Compares class names only, so a view built for an older instance of the same
            // activity class passes here; the finishing check below catches it when that instance
            // is closing.
            if(!wv.getContext().getClass().getName().equals(activity.getClass().getName())){
                wv = createWebView();
            }
        }

        //解决WebView缓存Context具体到某个Activity实例问题
        if(((MDActivity)wv.getContext()).isFinishing())
            wv = createWebView();
        Log.d("WebView", wv.getContext().getClass().getName());
        wv.setMDWindow(window);
        // Posted rather than run inline, so the queue is topped up after the current main-thread
        // work finishes.
        refillPool();
        return wv;
    }

    /**
     * tops the pool up to its size on the main thread
     */
    private void refillPool() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                int filllen = poolSize - pool.size();
                for(int i=0; i<filllen; i++){
                    pool.add(createWebView());
                }
            }
        });

    }

    private MDWebview createWebView() {
        MDWebview webView = new MDWebview(activity);
        return webView;
    }
}
