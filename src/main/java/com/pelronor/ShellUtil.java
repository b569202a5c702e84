/*
 * Runs shell commands and reads Android system properties through one lazily created instance.
 * execShell starts an sh process, sends the command on its stdin, and closes it. It then collects
 * all stdout through readStream before waiting for exit, and cleans up in finally.
 * getSystemProperty calls SystemProperties.get through reflection and returns null on any error.
 */
package com.pelronor;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;

public class ShellUtil {

    /**
     * The holder is initialized only on the first getInstance call, and JVM class initialization
     * creates INSTANCE exactly once without locking.
     */
    private static final class InstanceHolder {
        private static final ShellUtil INSTANCE = new ShellUtil();
    }

    private ShellUtil() {

    }

    public static final ShellUtil getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public String getSystemProperty(String property) {

        String systemProperty = null;

        try {
            Class<?> clazz = Class.forName("android.os.SystemProperties");
            // This looks up the one-argument get(String) and invokes it statically with a null
            // receiver. A non-String result would fail the cast and leave null.
            Method getSysProperty = clazz.getMethod("get", new Class[]{ String.class });
            Object obj = getSysProperty.invoke(null, property);
            if (obj!=null) {
                systemProperty = (String) obj;
            }
        } catch (Exception e) {

        } catch (Throwable throwable) {

        }

        return systemProperty;
    }

    public String execShell(String command) {

        String result = null;

        Process process = null;
        BufferedInputStream readerStream = null;
        BufferedOutputStream writerStream = null;

        try {
            process = Runtime.getRuntime().exec("sh");
            writerStream = new BufferedOutputStream(process.getOutputStream());
            readerStream = new BufferedInputStream(process.getInputStream());

            writerStream.write(command.getBytes());
            writerStream.write('\n');
            writerStream.flush();
            // Closing stdin gives the shell end of input, so it exits after the command and its
            // stdout reaches the end that readStream waits for.
            writerStream.close();

            // Output is read to its end before waiting, so a shell with more output than the pipe
            // holds is not left blocked. Any exception leaves result null, distinguishing failure
            // from an empty output string.
            result = readStream(readerStream);
            process.waitFor();
        } catch (Exception e) {

        } finally {
            if (writerStream!=null) {
                try {
                    writerStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (readerStream!=null) {
                try {
                    readerStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (process!=null) {
                // This ends the shell even when an exception left it running.
                process.destroy();
            }
        }

        return result;
    }

    private static String readStream(BufferedInputStream stream) {

        // A null stream yields an empty string rather than null.
        if (stream == null){
            return "";
        }

        byte[] buf = new byte[512];
        StringBuilder sb = new StringBuilder();
        int num;

        try {
            while (true) {
                num = stream.read(buf);
                if (num > 0) {
                    // Each chunk of up to 512 bytes is decoded on its own with the platform
                    // default charset.
                    sb.append(new String(buf, 0, num));
                }
                // Only the end of the stream ends the output; a short read just means the shell
                // has not written more yet.
                if (num < 0) {
                    break;
                }
            }
        } catch (Exception e) {
            // After a read error, the text gathered so far is still returned.
            e.printStackTrace();
        }

        return sb.toString();
    }
}
