/*
 * Loads the startup configuration and the native module list, caches each in a static field, and
 * turns the modules into JavaScript bridge snippets. checkVersion sets the MDConstants source
 * flags from which assets are bundled, and loadConfigInfo reads those flags to choose where
 * config.json comes from. getMdModles iterates the list that getModuleInfo fills, so getModuleInfo
 * must have run first. Both caches are filled once and never reloaded.
 */
package com.pelronor.hybird.md.engine.util;

import android.content.Context;
import android.text.TextUtils;

import com.pelronor.WidgetStorage;
import com.pelronor.hybird.md.engine.context.MDApplication;
import com.pelronor.hybird.md.engine.entity.ConfigInfo;
import com.pelronor.hybird.md.engine.entity.ModuleInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MDConfigLoad {

    private static ArrayList<ModuleInfo> mdModleInfos;
    private static ConfigInfo configInfo;
    private static ArrayList<String> mdModleJs;

    public static ConfigInfo loadConfigInfo(Context c) {
        // Only a successful parse is cached. A failure returns a fresh empty ConfigInfo without
        // caching it, so the next call tries again.
        if (configInfo != null) return configInfo;
        try {
            InputStream open;
            // Source is chosen in flag order: the loader widget directory, then the bundled asset,
            // then the release widget path.
            if(MDConstants.ISAPPLOADER){
                File configFile=new File(WidgetStorage.getWidgetDir(),"config.json");
                open= new FileInputStream(configFile);
            }else if(MDConstants.PATH_MODULE){
                //读取资源
                open = c.getAssets().open("widget/config.json");
            }else {
                File configFile=new File(MDFileUtil.getRealseWidgetPath(c),"config.json");
                open= new FileInputStream(configFile);
            }
            String result = decodeInputStream(open);
            configInfo = MDGsonUtil.getInstance().fromJson(result, ConfigInfo.class);
            return configInfo;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new ConfigInfo();
    }

    public static String decodeInputStream(InputStream inputStream) throws IOException {
        // The stream is read in 4196-byte chunks into memory and closed once fully read.
        byte[] buffer = new byte[4196];
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        int line;
        while ((line = inputStream.read(buffer)) > 0) {
            byteArrayOutputStream.write(buffer, 0, line);
        }
        byteArrayOutputStream.close();
        inputStream.close();
        // Decoded as UTF-8. Only "\r\n" pairs are removed and lone "\n" stay, so "{\r\n\"a\":1}"
        // becomes "{\"a\":1}".
        String result = new String(byteArrayOutputStream.toByteArray(), "utf-8");
        result = result.replaceAll("\r\n", "");
        return result;
    }

    public static ArrayList<ModuleInfo> getModuleInfo(Context context) {
        if (mdModleInfos != null) return mdModleInfos;
        // The empty list is cached before parsing, so if parsing throws partway, the entries added
        // so far stay cached and are returned on every later call.
        mdModleInfos = new ArrayList<>();
        try {
            InputStream open = null;
            //读取raw资源
            open = context.getResources().openRawResource(MDResourcesUtil.getResRawID("module"));
            String result = decodeInputStream(open);
            if (!TextUtils.isEmpty(result)) {
                JSONArray array = new JSONArray(result);
                int length = array.length();
                for (int i = 0; i < length; i++) {
                    JSONObject jsonObject = array.getJSONObject(i);
                    ModuleInfo m = new ModuleInfo();
                    // "class", "name" and "methods" are required. A missing key throws, which ends
                    // the whole loop and keeps only the earlier modules.
                    m.className = jsonObject.getString("class");
                    m.name = jsonObject.getString("name");
                    JSONArray ma = jsonObject.getJSONArray("methods");
                    int ml = ma.length();
                    ArrayList<String> methods = new ArrayList<>();
                    for (int j = 0; j < ml; j++) {
                        methods.add(ma.getString(j));
                    }
                    m.methods = methods;
                    // "global", "launchClassMethod" and "syncMethods" are optional and are
                    // assigned only when present.
                    if(jsonObject.has("global")){
                        m.global = jsonObject.getBoolean("global");
                    }
                    if(jsonObject.has("launchClassMethod")){
                        m.launchClassMethod= jsonObject.getString("launchClassMethod");
                    }
                    if(jsonObject.has("syncMethods")){
                        JSONArray sm= jsonObject.getJSONArray("syncMethods");
                        int slength=sm.length();
                        ArrayList<String> syncMethods=new ArrayList<>();
                        for(int x=0;x<slength;x++){
                            syncMethods.add(sm.getString(x));
                        }
                        m.syncMethods=syncMethods;
                    }

                    mdModleInfos.add(m);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mdModleInfos;
    }

    /**
     * Builds one snippet per cached module, in list order, and caches the resulting list.
     */
    public static ArrayList<String> getMdModles() {
        if (mdModleJs != null) return mdModleJs;
        mdModleJs = new ArrayList<>();
        for (ModuleInfo m : mdModleInfos) {
            mdModleJs.add(parseModle(m));
        }
        return mdModleJs;
    }

    /**
     * For name "Foo" with methods ["a"] this yields javascript:(function(window){var m =
     * {};m.a=function(){return md.mdp('Foo','a',arguments)};window.Foo= m;})(window). Each method
     * forwards its module name, method name and arguments to md.mdp.
     */
    private static String parseModle(ModuleInfo m) {
        StringBuilder sb = new StringBuilder();
        sb.append("javascript");
        sb.append(":");
        sb.append("(function(window)");
        sb.append("{");
        sb.append("var m = {};");
        for (String method : m.methods) {
            sb.append("m.").append(method).append("=function()");
            sb.append("{").append("return md.mdp(");
            //MDP
            sb.append("'").append(m.name).append("','").append(method).append("',");
            //ARGUMENTS
            sb.append("arguments").append(")}");
            //END
            sb.append(";");
        }
        sb.append("window.").append(m.name).append("= m;})(window)");
        return sb.toString();
    }

    /**
     * With widget.zip in assets, the flags are left untouched. Without it, a bundled
     * widget/config.json selects PATH_MODULE and its absence selects the loader flags; either way
     * PATH_REALSE is cleared. It must run before the flags are read by loadConfigInfo.
     */
    public static void checkVersion() {
        // 判断是打widget包 还是 打壳子进行下载更新
        if (!exitWidgetZip()) {
            if (exitWidgetConfig()) {
                MDConstants.PATH_MODULE = true;
            } else {
                MDConstants.PATH_LOADER = true;
                MDConstants.ISAPPLOADER = true;
            }
            MDConstants.PATH_REALSE = false;
        }
    }

    private static boolean exitWidgetZip() {
        boolean result = false;
        InputStream in = null;
        try {
            in = MDApplication.getContext().getAssets().open("widget.zip");
            if (in != null) {
                result = true;
            }
        } catch (IOException e) {
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    private static boolean exitWidgetConfig() {
        boolean result = false;
        InputStream in = null;
        try {
            in = MDApplication.getContext().getAssets().open("widget/config.json");
            if (in != null) {
                result = true;
            }
        } catch (IOException e) {
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return result;
    }

}
