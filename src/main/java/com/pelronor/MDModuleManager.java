package com.pelronor;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;

import com.pelronor.hybird.md.engine.bridge.INativieMethod;
import com.pelronor.hybird.md.engine.bridge.JSBridge;
import com.pelronor.hybird.md.engine.bridge.MDModule;
import com.pelronor.hybird.md.engine.entity.ModuleInfo;
import com.pelronor.hybird.md.engine.util.MDConfigLoad;
import com.pelronor.hybird.md.engine.util.MDModlueUtil;
import com.pelronor.hybird.md.engine.webview.MDWebview;
import com.pelronor.hybird.md.engine.window.MDActivity;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/**
 * The modules one page can call: JSBridge as "md" and those listed in res/raw/module. Pages reach
 * them through the "mdDispatcher" JavaScript interface or the md_onJsPrompt prompt.
 */
public class MDModuleManager {
    /** The name window.md's script calls JSBridge by: m.mdp('md', ...). */
    private static final String BRIDGE_NAME = "md";

    /**
     * One map per page. "md" is put first, so a listed module named "md" would replace JSBridge.
     */
    private final HashMap<String, MDModule> modules = new HashMap<>();
    /** The modules listed with "global": true, created once for the app, by name. */
    static final HashMap<String, MDModule> globalModules = new HashMap<>();
    /** The methods of modules listed with syncMethods: THREAD_SYNC when named there, else THREAD_ASYNC. */
    private final HashMap<Method, Integer> listedModels = new HashMap<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final MDWebview webview;

    public MDModuleManager(MDActivity activity, MDWebview webview) {
        this.webview = webview;
        modules.put(BRIDGE_NAME, new JSBridge(activity, webview));
        for (ModuleInfo info : MDConfigLoad.getModuleInfo(activity)) {
            try {
                // A global module is made once and reused by later pages. invokeMethod re-points
                // it at the page that calls it.
                MDModule module = info.global ? globalModules.get(info.name) : null;
                if (module == null) {
                    // Needs a public (Context, MDWebview) constructor. Any failure skips only this
                    // module and is logged.
                    module = (MDModule) Class.forName(info.className)
                            .getConstructor(Context.class, MDWebview.class).newInstance(activity, webview);
                    module.setModuleName(info.name);
                    if (info.global) {
                        globalModules.put(info.name, module);
                    }
                }
                modules.put(info.name, module);
                if (info.syncMethods != null) {
                    // getMethods includes every public method, inherited ones too, so each gets an
                    // entry, not only (String, String) methods.
                    for (Method method : module.getClass().getMethods()) {
                        listedModels.put(method, info.syncMethods.contains(method.getName())
                                ? NativeDispatcher.THREAD_SYNC : NativeDispatcher.THREAD_ASYNC);
                    }
                }
            } catch (Exception e) {
                MDModlueUtil.log("module " + info.name + " not loaded: " + e);
            }
        }
    }

    /** Adds this object as mdDispatcher (window.md) and as local_obj (the video script). */
    public void bindWebview(MDWebview webview) {
        // The same object is added under both names, so both reach the same modules.
        webview.addJavascriptInterface(this, "mdDispatcher");
        webview.addJavascriptInterface(this, "local_obj");
    }

    /**
     * Runs navObj.navMethod(param, callbackId) on the main thread. A String method's value, or that
     * of a method its module lists in syncMethods, is returned to the page as text; other methods
     * answer through the callback, and null is returned.
     */
    @JavascriptInterface
    public String dispatch(final String navObj, String navMethod, final String param, final String callbackId) {
        MDModule module = modules.get(navObj);
        // An unknown module or method is answered through the callback with an error, and nothing
        // runs.
        final ModuleExecuteInfo info = module == null ? null : module.getModuleExecuteInfo(navMethod);
        if (info == null) {
            fail(callbackId, "no method " + navObj + "." + navMethod);
            return null;
        }
        // INativieMethod modules choose the model per method name. Others use the syncMethods
        // listing first, then the method's own model.
        int model = module instanceof INativieMethod
                ? ((INativieMethod) module).threadModel(navMethod)
                : listedModels.getOrDefault(info.method, info.threadModel);
        FutureTask<Object> task = new FutureTask<>(new Callable<Object>() {
            @Override
            public Object call() {
                return invokeMethod(navObj, info.method, param, callbackId);
            }
        });
        // On the main thread the task runs inline, so task.get below does not wait on a post to
        // its own thread. JavaScript interface calls arrive off the main thread and are posted.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            handler.post(task);
        }
        // Asynchronous calls return at once, while the method still runs on the main thread.
        if (model != NativeDispatcher.THREAD_SYNC) {
            return null;
        }
        try {
            // Blocks the calling thread until the main thread has run the method. invokeMethod
            // already turned the value into a String or null.
            return (String) task.get();
        } catch (Exception e) {
            // invokeMethod reports its own errors
            return null;
        }
    }

    /** A fullscreen button of a video page was pressed: turn the screen as fullscreen video does. */
    @JavascriptInterface
    public void playing() {
        // Posted because JavaScript interface methods are called off the main thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                webview.setSreenOrientation("landscapeRight");
            }
        });
    }

    public Method findMethod(String navObj, String navMethod) {
        MDModule module = modules.get(navObj);
        ModuleExecuteInfo info = module == null ? null : module.getModuleExecuteInfo(navMethod);
        return info == null ? null : info.method;
    }

    /** What the page gets back: String for a method that answers at once, void for a listed callback method. */
    public Class<?> getMethodReturnType(Method method) {
        Integer model = listedModels.get(method);
        // A listed method maps to String or void whatever it declares. An unlisted one keeps its
        // declared return type.
        return model == null ? method.getReturnType() : model == NativeDispatcher.THREAD_SYNC ? String.class : void.class;
    }

    /**
     * Runs the method on the calling thread, a global module pointed at this page first; its value
     * comes back as text. What it throws goes to the page as the callback's error.
     */
    public Object invokeMethod(String navObj, Method method, String param, String callbackId) {
        MDModule module = modules.get(navObj);
        if (module == globalModules.get(navObj)) {
            // The shared module is pointed at this page before every call, so its answers reach
            // the page that called it.
            module.setMDWebview(webview);
            module.setContext(webview.getContext());
        }
        try {
            Object value = module instanceof INativieMethod
                    ? ((INativieMethod) module).callNative(method.getName(), param, callbackId)
                    : method.invoke(module, param, callbackId);
            return value == null ? null : value.toString();
        } catch (Exception e) {
            // method.invoke wraps the method's own exception in InvocationTargetException, so the
            // page sees the cause.
            Throwable cause = e.getCause() != null ? e.getCause() : e;
            fail(callbackId, navObj + "." + method.getName() + " failed: " + cause);
            return null;
        }
    }

    private void fail(String callbackId, String msg) {
        MDModlueUtil.log(msg);
        // escape keeps quotes or backslashes in msg from breaking the JSON.
        String error = "{\"msg\":\"" + JsCallbackHelper.escape(msg) + "\"}";
        // data is null, and the error is sent as JSON text.
        JsCallbackHelper.invokeCallback(webview, new String[]{callbackId, null, error});
    }
}
