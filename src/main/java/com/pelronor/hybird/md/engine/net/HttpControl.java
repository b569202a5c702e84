/*
 * Builds OkHttp requests from maps of values, headers and files, sends them asynchronously and
 * posts every result to the main looper. get and head put the values in the query string, while
 * put, delete and post turn them into a body. All five meet in send, which applies the URL,
 * headers, cache policy and timeout, then calls enqueue. download goes straight to enqueue with a
 * target file, so one response path serves both text and file results. Every callback call goes
 * through the handler.
 */
package com.pelronor.hybird.md.engine.net;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.pelronor.hybird.md.engine.context.MDApplication;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Runs the app's HTTP requests on one OkHttp client. Each request carries its tag, so
 * cannelTask can find it; results reach the IHttpCallback on the main thread. A timeout is in
 * milliseconds (0 keeps the client's); without cache the request always goes to the network.
 */
public class HttpControl {
    private static final Charset UTF_8 = Charset.forName("UTF-8");
    private static final long CACHE_SIZE = 10 * 1024 * 1024;
    /**
     * Created lazily, and getHttpControl is synchronized, so two threads cannot build two clients.
     */
    private static HttpControl httpControl;

    private final OkHttpClient client;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private HttpControl() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        // Without the application instance there is no cache, so cache=true requests still go to
        // the network. Because the singleton keeps this client, building it that early leaves it
        // cacheless for the process.
        if (MDApplication.getInstance() != null) {
            builder.cache(new Cache(new File(MDApplication.getInstance().getCacheDir(), "http"), CACHE_SIZE));
        }
        client = builder.build();
    }

    public static synchronized HttpControl getHttpControl() {
        if (httpControl == null) {
            httpControl = new HttpControl();
        }
        return httpControl;
    }

    public void get(String url, Map<String, String> values, Map<String, String> headers, String tag,
                    int timeout, boolean cache, IHttpCallback callback) {
        send(url, values, "GET", null, headers, tag, timeout, cache, callback);
    }

    public void head(String url, Map<String, String> values, Map<String, String> headers, String tag,
                     int timeout, boolean cache, IHttpCallback callback) {
        send(url, values, "HEAD", null, headers, tag, timeout, cache, callback);
    }

    public void put(String url, Map<String, String> values, Map<String, String> headers, String tag,
                    int timeout, boolean cache, IHttpCallback callback) {
        // OkHttp rejects a PUT without a body, so a null map still becomes an empty form rather
        // than null.
        send(url, null, "PUT", formBody(values), headers, tag, timeout, cache, callback);
    }

    public void delete(String url, Map<String, String> values, Map<String, String> headers, String tag,
                       int timeout, boolean cache, IHttpCallback callback) {
        // DELETE may go without a body, so a null or empty map sends none instead of an empty
        // form.
        send(url, null, "DELETE", values == null || values.isEmpty() ? null : formBody(values), headers, tag,
                timeout, cache, callback);
    }

    /**
     * Sends files (with the values) as multipart, else the raw body (typed by the Content-Type
     * header, plain text by default), else the values as a form.
     */
    public void post(String url, Map<String, String> values, Map<String, String> headers, Map<String, File> files,
                     String body, String tag, int timeout, boolean cache, IHttpCallback callback) {
        // Example: files {img: photo.jpg} with values {id: 7} gives a multipart body with part
        // id=7 and the file. With no files and body "{...}" under Content-Type application/json,
        // the raw JSON is sent and the values are dropped.
        RequestBody requestBody;
        if (files != null && !files.isEmpty()) {
            MultipartBody.Builder multipart = new MultipartBody.Builder().setType(MultipartBody.FORM);
            if (values != null) {
                for (Map.Entry<String, String> entry : values.entrySet()) {
                    multipart.addFormDataPart(entry.getKey(), entry.getValue());
                }
            }
            for (Map.Entry<String, File> entry : files.entrySet()) {
                File file = entry.getValue();
                // Each file goes under its map key as the field name, with its own file name,
                // always typed as octet-stream.
                multipart.addFormDataPart(entry.getKey(), file.getName(),
                        RequestBody.create(MediaType.parse("application/octet-stream"), file));
            }
            requestBody = multipart.build();
        } else if (body != null) {
            // The lookup matches the key exactly, so a lowercase content-type key leaves the
            // default plain-text type on the body.
            String type = headers == null ? null : headers.get("Content-Type");
            requestBody = RequestBody.create(MediaType.parse(type != null ? type : "text/plain; charset=utf-8"), body);
        } else {
            requestBody = formBody(values);
        }
        // The query is null, so POST values never reach the URL.
        send(url, null, "POST", requestBody, headers, tag, timeout, cache, callback);
    }

    /**
     * Saves the URL's content as dirPath/fileName, reporting progress; success hands over the
     * file's path. The URL comes encoded whole (Uri.encode) and is decoded here.
     */
    public void download(String url, String dirPath, String fileName, String tag, IHttpCallback callback) {
        // Unlike send, no headers, timeout or cache policy are applied here; the shared client's
        // defaults hold.
        Request.Builder builder = new Request.Builder().tag(tag);
        try {
            // Request.Builder.url throws on an unparseable URL, and that is reported as a status-0
            // failure instead of escaping to the caller.
            builder.url(Uri.decode(url));
        } catch (IllegalArgumentException e) {
            fail(callback, 0, e.getMessage());
            return;
        }
        // FileOutputStream does not create dirPath. A missing directory therefore raises an
        // IOException in onResponse, which becomes a failure.
        enqueue(client, builder.build(), new File(dirPath, fileName), callback);
    }

    /**
     * Cancels the queued and running requests carrying the tag; each reports a failure.
     */
    public void cannelTask(String tag) {
        // Both lists are checked because a call moves from queued to running. The tag must not be
        // null here.
        List<Call> calls = new ArrayList<>(client.dispatcher().queuedCalls());
        calls.addAll(client.dispatcher().runningCalls());
        for (Call call : calls) {
            if (tag.equals(call.request().tag())) {
                // A cancelled call ends in an IOException. Its callback gets callbackFaild with
                // status 0, and for a download the partial file is deleted.
                call.cancel();
            }
        }
    }

    /**
     * A null map yields an empty form, never null, so put and the fallback branch of post always
     * have a body.
     */
    private static RequestBody formBody(Map<String, String> values) {
        FormBody.Builder form = new FormBody.Builder();
        if (values != null) {
            for (Map.Entry<String, String> entry : values.entrySet()) {
                form.add(entry.getKey(), entry.getValue());
            }
        }
        return form.build();
    }

    private void send(String url, Map<String, String> query, String method, RequestBody body,
                      Map<String, String> headers, String tag, int timeout, boolean cache, IHttpCallback callback) {
        // HttpUrl.parse returns null rather than throwing for a malformed or non-http(s) URL, so
        // this check is what reports it.
        HttpUrl httpUrl = HttpUrl.parse(url);
        if (httpUrl == null) {
            fail(callback, 0, "Invalid URL: " + url);
            return;
        }
        if (query != null) {
            HttpUrl.Builder urlBuilder = httpUrl.newBuilder();
            for (Map.Entry<String, String> entry : query.entrySet()) {
                urlBuilder.addQueryParameter(entry.getKey(), entry.getValue());
            }
            httpUrl = urlBuilder.build();
        }
        // GET and HEAD must carry a null body, which their callers pass.
        Request.Builder builder = new Request.Builder().url(httpUrl).method(method, body).tag(tag);
        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                // header replaces an earlier value of the same name, so each map entry gives one
                // header line.
                builder.header(entry.getKey(), entry.getValue());
            }
        }
        // FORCE_NETWORK stops the request from being answered from the cache.
        if (!cache) {
            builder.cacheControl(CacheControl.FORCE_NETWORK);
        }
        // A positive timeout derives a client that shares the pool, dispatcher and cache. For
        // example, 5000 gives 5 s to connect and 5 s per read or write. Because the dispatcher is
        // shared, cannelTask still sees these calls.
        OkHttpClient httpClient = timeout <= 0 ? client : client.newBuilder()
                .connectTimeout(timeout, TimeUnit.MILLISECONDS)
                .readTimeout(timeout, TimeUnit.MILLISECONDS)
                .writeTimeout(timeout, TimeUnit.MILLISECONDS).build();
        enqueue(httpClient, builder.build(), null, callback);
    }

    /**
     * Reads the response into the file, or into text when file is null.
     */
    private void enqueue(OkHttpClient httpClient, Request request, final File file, final IHttpCallback callback) {
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A failed or cancelled download removes whatever was written, leaving no partial
                // file.
                if (file != null) {
                    //noinspection ResultOfMethodCallIgnored
                    file.delete();
                }
                fail(callback, 0, e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) {
                ResponseBody body = response.body();
                try {
                    if (!response.isSuccessful()) {
                        // A non-2xx status hands over the code and the server's text, for example
                        // 404 with its error page. No file is opened in that case.
                        fail(callback, response.code(), body.string());
                        return;
                    }
                    // response.header gives the last value per name, so a repeated header such as
                    // Set-Cookie is reduced to one value.
                    final Map<String, Object> headers = new HashMap<>();
                    for (String name : response.headers().names()) {
                        headers.put(name, response.header(name));
                    }
                    // A text response is buffered whole in memory before decoding, so multibyte
                    // characters are never split across reads.
                    OutputStream out = file == null ? new ByteArrayOutputStream() : new FileOutputStream(file);
                    try {
                        // The stream is closed even when copying fails, and a file is closed
                        // before its path is handed over.
                        copy(body, out, callback);
                    } finally {
                        out.close();
                    }
                    // The charset comes from the response's Content-Type, or UTF-8 when it has
                    // none. For example, text/html; charset=GBK decodes as GBK.
                    MediaType type = body.contentType();
                    final String result = file != null ? file.getAbsolutePath()
                            : new String(((ByteArrayOutputStream) out).toByteArray(),
                            type == null ? UTF_8 : type.charset(UTF_8));
                    // Progress posts were queued earlier on the same handler, so callbackSuccess
                    // runs after every callProcess.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.callbackSuccess(headers, result);
                        }
                    });
                } catch (IOException e) {
                    // A read or write error counts as a network failure: the file is deleted and
                    // status 0 reported, even though a response arrived.
                    onFailure(call, e);
                } finally {
                    // This runs on every path, including the early return for a failing status.
                    body.close();
                }
            }
        });
    }

    /**
     * Copies the body, reporting progress when its length is known.
     */
    private void copy(ResponseBody body, OutputStream out, final IHttpCallback callback) throws IOException {
        // contentLength is -1 when unknown, as with chunked transfer. For -1 or 0, no progress is
        // posted at all.
        final long total = body.contentLength();
        InputStream in = body.byteStream();
        // One progress message is posted per read. For example, a 20000-byte body read in full
        // chunks reports 8192, 16384 and 20000, and shorter network reads give more posts.
        byte[] buffer = new byte[8192];
        long current = 0;
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
            current += read;
            // A per-iteration copy is needed because the Runnable runs later, after current has
            // moved on.
            final long done = current;
            if (total > 0) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.callProcess(done, total);
                    }
                });
            }
        }
    }

    /**
     * Failures found synchronously in send or download are posted too, so a caller on the main
     * thread sees them only after its call returns.
     */
    private void fail(final IHttpCallback callback, final int statusCode, final String body) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.callbackFaild(statusCode, body);
            }
        });
    }
}
