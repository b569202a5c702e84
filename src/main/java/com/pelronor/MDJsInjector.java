/*
 * Builds, once when the class loads, a javascript: URL whose script publishes a bridge object as
 * window.md in a page, along with short scripts that call optional window.onView* lifecycle hooks.
 * The static block bakes app config from MDConfigLoad and device facts from MDNativeUtils into the
 * script as constants. It then defines wrappers that all go through m.mdp into a page-global
 * mdDispatcher.dispatch call. Callbacks are stored under numeric ids that the native side fires
 * later through m.callByMDNativie, and m.setmdpinfo lets it overwrite properties. The values
 * reflect the context and config present when the class is first touched, because
 * MDApplication.getContext() is read at that moment.
 */
package com.pelronor;

import android.content.Context;

import com.pelronor.hybird.md.engine.context.MDApplication;
import com.pelronor.hybird.md.engine.entity.ConfigInfo;
import com.pelronor.hybird.md.engine.util.MDConfigLoad;
import com.pelronor.hybird.md.engine.util.MDConstants;
import com.pelronor.hybird.md.engine.util.MDNativeUtils;

/**
 * Holds only static script text, so no instance is needed.
 */
public class MDJsInjector {
    /**
     * The static block fills this during class initialization, so a read from outside the class
     * sees the built script rather than null.
     */
    public static String initScript = null;
    /**
     * Each lifecycle script checks that the page defined the hook before calling it, so a page
     * without the handler runs the script without a TypeError.
     */
    public static String viewCreateScript = "if(window.onViewCreate){window.onViewCreate();}";
    public static String viewOpenScript = "if(window.onViewOpen){window.onViewOpen();}";
    public static String viewCloseScript = "if(window.onViewClose){window.onViewClose();}";
    public static String viewDestroyScript = "if(window.onViewDestroy){window.onViewDestroy();}";
    public static String extraScript = null;


    static {
        // The whole bridge is concatenated into one string, and each fragment continues the
        // JavaScript of the one before it. The appends must stay in this order, because a lost
        // brace or semicolon breaks the entire script.
        StringBuilder sb = new StringBuilder();
        // The immediately invoked function keeps mdcallbacks, racode and the helpers private to
        // its closure; only m leaves it, as window.md at the end.
        sb.append("javascript:(function(window){");
        // Maps callback ids to page functions. Entries are not removed when they fire, so the same
        // id can be called back more than once.
        sb.append("var mdcallbacks = {};");
        // Id counter: the first registered callback gets 100, the next gets 101, and so on.
        sb.append("var racode = 100;");
        // m becomes window.md. Every wrapper defined on it below passes the navObj 'md' and its
        // own name as navMethod, so m.alert(...) dispatches ('md','alert',...).
        sb.append("var m = {};");


        // Shared entry for every wrapper. args is the wrapper's arguments object, and isStr asks
        // for the raw dispatcher reply instead of a parsed one.
        sb.append("m.mdp = function(navObj, navMethod, args,isStr) {");
        // More than two arguments returns undefined without reaching the dispatcher. Zero
        // arguments skips both branches and dispatches with p and cb null.
        sb.append("var l = args.length;if (l > 2)return;");
        sb.append("var p = null, ");
        sb.append("cb = null, ");
        sb.append("callback,");
        sb.append("a1 = null;");

        // With one argument, an object is sent as its JSON text and a function is registered as a
        // callback. A string or number is dropped, so m.toast('hi') dispatches with p null.
        sb.append("if(l == 1){");
        sb.append("a1 = args[0];");
        sb.append("if (typeof (a1) == 'object') {");
        sb.append("p = JSON.stringify(a1);");
        sb.append("} else if(typeof (a1) == 'function') {");
        sb.append("cb = makeCbGuid();mdcallbacks[cb] = a1;};");
        // With two arguments, only an object in first place and a function in second place are
        // used. m.ajax({url:'x'}, fn) sends p = '{"url":"x"}' and cb = 100 on the first
        // registration, while a string first argument leaves p null.
        sb.append("}else if(l == 2){");
        sb.append("a1 = args[0];");
        sb.append("if (typeof (a1) == 'object') {p = JSON.stringify(a1);}");
        sb.append("callback = args[1];");
        sb.append("if (typeof (callback) == 'function') {cb = makeCbGuid();mdcallbacks[cb] = callback;}};");

        // The dispatcher is called synchronously, with p as a JSON string or null and cb as a
        // numeric id or null. Its return value is the immediate reply, while later results arrive
        // through callByMDNativie.
        sb.append("var tem = mdDispatcher.dispatch(navObj, navMethod, p, cb);");
        // Only deviceId, devices and getPrefs pass isStr, so their reply is returned untouched.
        sb.append("if(isStr) return tem;" );
        sb.append("return paseJson(tem);};");

        // Post-increment returns the current value before bumping racode, so ids are unique within
        // one page load.
        sb.append("function makeCbGuid() {return racode++};");

        // Turns a reply into an object only when it starts with '{'. '{"a":1}' becomes {a:1},
        // while '[1]', 'true' or an empty string are returned as given.
        sb.append("function paseJson(ret){" );
        sb.append("if (ret && (ret.indexOf('{') == 0)) {return JSON.parse(ret);};" );
        sb.append("return ret;};" );

        // The native side calls this with a callback id, a result and error text. An unknown id is
        // ignored, and both values go through paseJson before reaching the page function.
        sb.append("m.callByMDNativie = function(guid, ret, err) {" );
        sb.append("var callback = mdcallbacks[guid];");
        sb.append("if (callback) {callback(paseJson(ret), paseJson(err));}};");

        // Lets native code set or replace any property of m with a parsed value, including a
        // constant baked in below.
        sb.append("m.setmdpinfo = function(property, ret) {" );
        sb.append("m[property] = paseJson(ret);};");

        Context context = MDApplication.getContext();
        // Strings from the app config pass through literal so that a quote in them cannot end the
        // '...' literal. When appInfo is missing, the defaults 'loader', 'loader', '1.0.0' and ''
        // are used, and each appearance flag falls back to false when appSetting is null. Screen
        // and bar sizes are appended as bare numbers, and navBarHeight is fixed at 50.
        ConfigInfo configInfo = MDConfigLoad.loadConfigInfo(context);
        //appId
        sb.append("m.appId='").append(literal(configInfo.appInfo != null ? configInfo.appInfo.id: "loader")).append("';");
        //name
        sb.append("m.appName='").append(literal(configInfo.appInfo != null ? configInfo.appInfo.appName : "loader")).append("';");
        //version
        sb.append("m.appVersion='").append(literal(configInfo.appInfo != null ? configInfo.appInfo.version : "1.0.0")).append("';");
        //releaseTime
        sb.append("m.releaseTime='").append(literal(configInfo.appInfo != null ? configInfo.appInfo.releaseTime : "")).append("';" );
        //systemType
        sb.append("m.systemType='").append("android").append("';");
        //systemVersion
        sb.append("m.systemVersion='").append(MDNativeUtils.getOsVersion()).append("';");
        //engineVersion
        sb.append("m.engineVersion='").append("2.0.9_20170120_01").append("';");
        //deviceId
        sb.append("m.deviceId=function(){return m.mdp('md','deviceId',arguments,true)};");
        //devices
        sb.append("m.devices=function(){return m.mdp('md','devices',arguments,true)};");
        //deviceModel
        sb.append("m.deviceModel='").append(MDNativeUtils.getMoblileType()).append("';" );
        //operator
        sb.append("m.operator='").append(MDNativeUtils.getOperator(context)).append("';" );
        //connectionType
        sb.append("m.connectionType='").append(MDNativeUtils.getConnectionType(context)).append("';" );
        //screenWidth
        sb.append("m.screenWidth=").append(MDNativeUtils.getScreenWidth(context)).append(";");
        //screenHeight
        sb.append("m.screenHeight=").append(MDNativeUtils.getScreenHeight(context)).append(";");
        //statusBarHeight
        sb.append("m.statusBarHeight=").append(MDNativeUtils.getStatusBarHeight(context)).append(";");
        //navBarHeight
        sb.append("m.navBarHeight=").append(50).append(";");
        //navigationBarHeight
        sb.append("m.navigationBarHeight=").append(MDConstants.NAVIGATIONBAR_BAR_HEIGHT).append(";");

        //statusBarAppearance
        sb.append("m.statusBarAppearance=").append(configInfo.appSetting != null && configInfo.appSetting.statusBarAppearance).append(";");
        //navigationBarAppearance
        sb.append("m.navigationBarAppearance=").append(configInfo.appSetting != null && configInfo.appSetting.navigationBarAppearance).append(";");
        //navigationBarTransparent
        sb.append("m.navigationBarTransparent=").append(configInfo.appSetting != null && configInfo.appSetting.navigationBarTransparent).append(";");

        /////////////////////////////md interface

        //setScreenOrientation
        sb.append("m.setScreenOrientation=function(){return m.mdp('md','setScreenOrientation',arguments)};");

        ////window
        //openWin
        sb.append("m.openWin=function(){return m.mdp('md','openWin',arguments)};");

        //closeWin
        sb.append("m.closeWin=function(){return m.mdp('md','closeWin',arguments)};");

        //closeToWin
        sb.append("m.closeToWin=function(){return m.mdp('md','closeToWin',arguments)};");

        //setWinAttr
        sb.append("m.setWinAttr=function(){return m.mdp('md','setWinAttr',arguments)};");

        ////event
        //addEventListener
        sb.append("m.addEventListener=function(){return m.mdp('md','addEventListener',arguments)};");

        //sendEvent
        sb.append("m.sendEvent=function(){return m.mdp('md','sendEvent',arguments)};");

        //removeEventListener
        sb.append("m.removeEventListener=function(){return m.mdp('md','removeEventListener',arguments)};");

        //getEventList
        sb.append("m.getEventList=function(){return m.mdp('md','getEventList',arguments)};");

        ////frame
        //openFrame
        sb.append("m.openFrame=function(){return m.mdp('md','openFrame',arguments)};");

        //toast
        sb.append("m.toast=function(){return m.mdp('md','toast',arguments)};");

        //bringFrameToFront
        sb.append("m.bringFrameToFront=function(){return m.mdp('md','bringFrameToFront',arguments)};");

        //sendFrameToBack
        sb.append("m.sendFrameToBack=function(){return m.mdp('md','sendFrameToBack',arguments)};");

        //closeFrame
        sb.append("m.closeFrame=function(){return m.mdp('md','closeFrame',arguments)};");

        //setFrameAttr
        sb.append("m.setFrameAttr=function(){return m.mdp('md','setFrameAttr',arguments)};");

        //doFrameAnimation
        sb.append("m.doFrameAnimation=function(){return m.mdp('md','doFrameAnimation',arguments)};");

        //openFrameGroup
        sb.append("m.openFrameGroup=function(){return m.mdp('md','openFrameGroup',arguments)};");

        //closeFrameGroup
        sb.append("m.closeFrameGroup=function(){return m.mdp('md','closeFrameGroup',arguments)};");

        //setFrameGroupAttr
        sb.append("m.setFrameGroupAttr=function(){return m.mdp('md','setFrameGroupAttr',arguments)};");

        //setFrameGroupIndex
        sb.append("m.setFrameGroupIndex=function(){return m.mdp('md','setFrameGroupIndex',arguments)};");

        ////dialog
        //alert
        sb.append("m.alert=function(){return m.mdp('md','alert',arguments)};");

        //permissionAlert
        sb.append("m.permissionAlert=function(){return m.mdp('md','permissionAlert',arguments)};");

        //confirm
        sb.append("m.confirm=function(){return m.mdp('md','confirm',arguments)};");

        //prompt
        sb.append("m.prompt=function(){return m.mdp('md','prompt',arguments)};");

        //actionSheet
        sb.append("m.actionSheet=function(){return m.mdp('md','actionSheet',arguments)};");

        //showProgress
        sb.append("m.showProgress=function(){return m.mdp('md','showProgress',arguments)};");

        //hideProgress
        sb.append("m.hideProgress=function(){return m.mdp('md','hideProgress',arguments)};");

        //openPicker
        sb.append("m.openPicker=function(){return m.mdp('md','openPicker',arguments)};");

        ////net
        //ajax
        sb.append("m.ajax=function(){return m.mdp('md','ajax',arguments)};");

        //cancelAjax
        sb.append("m.cancelAjax=function(){return m.mdp('md','cancelAjax',arguments)};");

        //download
        sb.append("m.download=function(){return m.mdp('md','download',arguments)};");

        //cancelDownload
        sb.append("m.cancelDownload=function(){return m.mdp('md','cancelDownload',arguments)};");

        ////app
        //removeLaunchView
        sb.append("m.removeLaunchView=function(){return m.mdp('md','removeLaunchView',arguments)};");

        //execScript
        sb.append("m.execScript=function(){return m.mdp('md','execScript',arguments)};");

        //sendLocalNotification
        sb.append("m.sendLocalNotification=function(){return m.mdp('md','sendLocalNotification',arguments)};");

        //cancelLocalNotification
        sb.append("m.cancelLocalNotification=function(){return m.mdp('md','cancelLocalNotification',arguments)};");

        //closeKeyboard
        sb.append("m.closeKeyboard=function(){return m.mdp('md','closeKeyboard',arguments)};");

        //setPrefs
        sb.append("m.setPrefs=function(){return m.mdp('md','setPrefs',arguments)};");

        //getPrefs
        sb.append("m.getPrefs=function(){return m.mdp('md','getPrefs',arguments,true)};");

        //removePrefs
        sb.append("m.removePrefs=function(){return m.mdp('md','removePrefs',arguments)};");

        ////database
        //openDatabase
        sb.append("m.openDatabase=function(){return m.mdp('md','openDatabase',arguments)};");

        //closeDatabase
        sb.append("m.closeDatabase=function(){return m.mdp('md','closeDatabase',arguments)};");

        //executeSql
        sb.append("m.executeSql=function(){return m.mdp('md','executeSql',arguments)};");

        //transaction
        sb.append("m.transaction=function(){return m.mdp('md','transaction',arguments)};");

        //selectSql
        sb.append("m.selectSql=function(){return m.mdp('md','selectSql',arguments)};");

        ////file
        //getSystemFilePath
        sb.append("m.getSystemFilePath=function(){return m.mdp('md','getSystemFilePath',arguments)};");

        //unZip
        sb.append("m.unZip=function(){return m.mdp('md','unZip',arguments)};");

        ////location
        //startLocation
        sb.append("m.startLocation=function(){return m.mdp('md','startLocation',arguments)};");

        //stopLocation
        sb.append("m.stopLocation=function(){return m.mdp('md','stopLocation',arguments)};");

        //getAddress
        sb.append("m.getAddress=function(){return m.mdp('md','getAddress',arguments)};");

        ////call
        //call
        sb.append("m.call=function(){return m.mdp('md','call',arguments)};");

        //sms
        sb.append("m.sms=function(){return m.mdp('md','sms',arguments)};");

        //mail
        sb.append("m.mail=function(){return m.mdp('md','mail',arguments)};");

        /////system
        //getSchemeURLRealPath
        sb.append("m.getSchemeURLRealPath=function(){return m.mdp('md','getSchemeURLRealPath',arguments)};");

        //setStatusBarStyle
        sb.append("m.setStatusBarStyle=function(){return m.mdp('md','setStatusBarStyle',arguments)};");

        //locationServicesEnabled
        sb.append("m.locationServicesEnabled=function(){return m.mdp('md','locationServicesEnabled',arguments)};");

        //installApp
        sb.append("m.installApp=function(){return m.mdp('md','installApp',arguments)};");

        //openApp
        sb.append("m.openApp=function(){return m.mdp('md','openApp',arguments)}," );

        //appIsInstalled
        sb.append("m.appIsInstalled=function(){return m.mdp('md','appIsInstalled',arguments)};");

        //rebootApp
        sb.append("m.rebootApp=function(){return m.mdp('md','rebootApp',arguments)};");

        //moveTaskToBack
        sb.append("m.moveTaskToBack=function(){return m.mdp('md','moveTaskToBack',arguments)};");

        //closeApp
        sb.append("m.closeApp=function(){return m.mdp('md','closeApp',arguments)};");

        //setAppResult
        sb.append("m.setAppResult=function(){return m.mdp('md','setAppResult',arguments)};");

        ////multimedia
        //getMedia
        sb.append("m.getMedia=function(){return m.mdp('md','getMedia',arguments)};");

        //saveMediaToAlbum
        sb.append("m.saveMediaToAlbum=function(){return m.mdp('md','saveMediaToAlbum',arguments)};");

        //startRecord
        sb.append("m.startRecord=function(){return m.mdp('md','startRecord',arguments)};");

        //stopRecord
        sb.append("m.stopRecord=function(){return m.mdp('md','stopRecord',arguments)};");

        //startPlay
        sb.append("m.startPlay=function(){return m.mdp('md','startPlay',arguments)};");

        //setPlayMode
        sb.append("m.setPlayMode=function(){return m.mdp('md','setPlayMode',arguments)};");

        //stopPlay
        sb.append("m.stopPlay=function(){return m.mdp('md','stopPlay',arguments)};");

        //openVideo
        sb.append("m.openVideo=function(){return m.mdp('md','openVideo',arguments)};");

        /////nav
        //canGoBack
        sb.append("m.canGoBack=function(){return m.mdp('md','canGoBack',arguments)};");

        //goBack
        sb.append("m.goBack=function(){return m.mdp('md','goBack',arguments)};");

        //canGoForward
        sb.append("m.canGoForward=function(){return m.mdp('md','canGoForward',arguments)};");

        //goForward
        sb.append("m.goForward=function(){return m.mdp('md','goForward',arguments)};");

        //getAppIcon
        sb.append("m.getAppIcon=function(){return m.mdp('md','getAppIcon',arguments)};");

        //startMethodTracing
        sb.append("m.startMethodTracing=function(){return m.mdp('md','startMethodTracing',arguments)};");

        //stopMethodTracing
        sb.append("m.stopMethodTracing=function(){return m.mdp('md','stopMethodTracing',arguments)};");

        //setAppIconBadge
        sb.append("m.setAppIconBadge=function(){return m.mdp('md','setAppIconBadge',arguments)};");

        //setBrightness
        sb.append("m.setBrightness=function(){return m.mdp('md','setBrightness',arguments)};");

        ////////////////end

        sb.append("window.md = m;})(window)");

        // The text starts with javascript: so it can be loaded into a WebView as a URL. It is
        // assigned once here and shared by every later reader.
        initScript = sb.toString();

    }

    /** A configured value as the text of a '...' literal, its quotes and backslashes escaped. */
    private static String literal(String value) {
        // A null value first becomes the text "null" through String.valueOf, so m.appId would read
        // 'null' rather than failing. The quote replacement runs after escape, so the backslashes
        // it adds are not escaped a second time.
        return JsCallbackHelper.escape(String.valueOf(value)).replace("'", "\\'");
    }
}
