/*
 * Builds JavaScript text for injection into a WebView, mostly by reading text assets. getJS reads
 * one asset line by line. getFilesContent walks an asset directory recursively and joins the
 * contents of every file it finds. Read failures in getCoreJS are rethrown wrapped, while
 * getCommonJS and getFilesContent log them and return empty or partial text.
 */
package com.valnotro.cloudlib.config;

import android.content.Context;

import com.valnotro.cloudlib.utils.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class JSExport {
    private static String CALLBACK_PARAM = "_callback";
    private static String CATCHALL_OPTIONS_PARAM = "_options";

    public static String getGlobalJS(Context context,boolean debug) {
        // Gives, for example, "window.jscallback.DEBUG = true;".
        return "window.jscallback.DEBUG = " + debug + ";";
    }

    public static String getCoreJS(Context context) throws Exception {
        try {
            // A read failure is turned into a checked Exception that keeps the IOException as its
            // cause.
            return getJS(context, "buildInScript.js");
        } catch (IOException ex) {
            throw new Exception("Unable to load native-bridge.js. Capacitor will not function!", ex);
        }
    }

    private static String getJS(Context context, String path) throws IOException {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.getAssets().open(path)))) {
            StringBuffer s = new StringBuffer();
            String line;
            while ((line = reader.readLine()) != null) {
                // Each line, the last one included, gets a trailing newline, so joined files never
                // run together.
                s.append(line + "\n");
            }
            return s.toString();
        } catch(IOException ex) {
            throw ex;
        }
    }

    public static String getCommonJS(Context context) {
        String js = "";
        try {
            js = getJS(context, "common.js");
        } catch (IOException e) {
            Logger.error("Unable to read common.js file");
        }
        return js;
    }

    /*
     * Recursively parse JS asset files
     */
    public static String getFilesContent(Context context, String path) {
        StringBuilder sb = new StringBuilder();
        try {
            String[] children = context.getAssets().list(path);

            // An empty listing is treated as a file and read directly. For a missing path getJS
            // throws, and the failure is logged below.
            if (children.length <= 0) {
                return getJS(context, path);
            }

            for (String child : children) {
                // Child paths are built with "/" and visited in the order the asset listing
                // returns them.
                sb.append(getFilesContent(context, path + "/" + child));
            }
        } catch (IOException e) {
            // On failure, any content gathered before the error is still returned.
            Logger.error("Unable to read file at path " + path);
        }
        return sb.toString();
    }
}
