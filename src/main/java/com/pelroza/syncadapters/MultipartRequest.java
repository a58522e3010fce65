/*
 * Sends one file plus text fields as a multipart body. Volley calls getHeaders, getBodyContentType
 * and getBody when sending, then parseNetworkResponse off the main thread and deliverResponse on
 * the delivery thread. The body is built in memory on every getBody call: text parts first, then
 * the file part, then the closing boundary. The whole file is held in memory while sending.
 */
package com.pelroza.syncadapters;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

/**
 * A Volley POST of a file and text fields as multipart/form-data. The file goes in the part
 * "file"; the answer's body is handed to the listener as a string. Its own body type replaces
 * any Content-Type among the given headers.
 */
public class MultipartRequest extends Request<String> {

    private static final String LINE_END = "\r\n";

    /**
     * Fixed once per request, so the Content-Type header and the body separators always use the
     * same value.
     */
    private final String boundary = "yello-" + System.currentTimeMillis();
    private final Response.Listener<String> listener;
    private final Map<String, String> headers = new HashMap<String, String>();
    private final File file;
    private final Map<String, String> params;

    public MultipartRequest(String url, Response.ErrorListener errorListener, Response.Listener<String> listener,
                            Map<String, String> headers, File file, Map<String, String> params) {
        super(Method.POST, url, errorListener);
        this.listener = listener;
        // Headers must not be null. Content-Type is dropped in any letter case, because Volley
        // sends getBodyContentType() instead.
        for (Map.Entry<String, String> header : headers.entrySet()) {
            if (!header.getKey().equalsIgnoreCase("Content-Type")) {
                this.headers.put(header.getKey(), header.getValue());
            }
        }
        this.file = file;
        // Params must not be null, since getBody iterates them, and their iteration order sets the
        // order of the text parts.
        this.params = params;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return headers;
    }

    @Override
    public String getBodyContentType() {
        return "multipart/form-data; boundary=" + boundary;
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try {
            for (Map.Entry<String, String> param : params.entrySet()) {
                // Each text part is a boundary line, a disposition line, a blank line, the value
                // and CRLF: key "a" with value "1" gives "--B", CRLF, "Content-Disposition:
                // form-data; name=\"a\"", CRLF, CRLF, "1", CRLF.
                write(body, "--" + boundary + LINE_END + "Content-Disposition: form-data; name=\"" + param.getKey() + "\""
                        + LINE_END + LINE_END + param.getValue() + LINE_END);
            }
            write(body, "--" + boundary + LINE_END + "Content-Disposition: form-data; name=\"file\"; filename=\""
                    + file.getName() + "\"" + LINE_END + "Content-Type: application/octet-stream" + LINE_END + LINE_END);
            InputStream in = new FileInputStream(file);
            byte[] buffer = new byte[4096];
            // Copies the file in 4096-byte chunks until read returns -1 at end of file.
            for (int n; (n = in.read(buffer)) > 0; ) {
                body.write(buffer, 0, n);
            }
            in.close();
            // The CRLF ends the file data, and "--boundary--" closes the multipart body.
            write(body, LINE_END + "--" + boundary + "--" + LINE_END);
        } catch (IOException e) {
            // getBody may throw only AuthFailureError, so a read failure is wrapped in one.
            throw new AuthFailureError("Can't read " + file, e);
        }
        return body.toByteArray();
    }

    private static void write(ByteArrayOutputStream body, String text) throws UnsupportedEncodingException {
        // Part headers and values are encoded as UTF-8 bytes.
        byte[] bytes = text.getBytes("UTF-8");
        body.write(bytes, 0, bytes.length);
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        String body;
        try {
            // Uses the charset from the response's Content-Type, or UTF-8 when none is given.
            body = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            // Falls back to the platform default charset when the named one is unsupported.
            body = new String(response.data);
        }
        // The cache entry comes from the response headers.
        return Response.success(body, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(String response) {
        listener.onResponse(response);
    }
}
