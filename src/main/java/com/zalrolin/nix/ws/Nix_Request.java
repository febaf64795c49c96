/*
 * Builds one HTTP request over HttpURLConnection, sends it, and stores the reply as text, parsed
 * JSON, raw bytes or a file on disk. Callers set the URL, method, headers, form parameters, JSON
 * body or multipart uploads, then call send. send runs the request inline when sync is true, or on
 * a new low-priority thread otherwise, and returns a Nix_Promise. Every outcome flows through
 * setStatus, which fires the matching delegate callback and resolves or rejects the promise; the
 * callback runs directly when sync and is posted to a main-looper Handler when async. Cancelling
 * sets a flag checked between upload parts and after the response headers arrive, and an
 * IOException seen while canceled is reported as STATUS_CANCELED.
 */
package com.zalrolin.nix.ws;

import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import com.zalrolin.nix.Nix_ByteUtils;
import com.zalrolin.nix.Nix_FileUtils;
import com.zalrolin.nix.Nix_Utils;
import com.zalrolin.nix.Nlog;
import com.zalrolin.nix.core.Nix_Promise;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings({"unused", "UnusedReturnValue"})
public class Nix_Request {

    public static boolean isSSLInitOK() {
        return SSLInitOK;
    }

    private static boolean SSLInitOK = false;
    // Used whenever timeoutSeconds is 0, for both the connect and read timeouts. Being public and
    // static, a change applies to every request sent afterwards.
    public static int TIMEOUT_SECS_DEFAULT = 60;

    // Internal lifecycle codes, not HTTP codes, even where they resemble them; the real reply code
    // is kept in httpStatus. CREATED and WORKING count as working in isWorking, the other three as
    // finished in isFinished.
    public static final int STATUS_CREATED = 1;
    public static final int STATUS_WORKING = 2;
    public static final int STATUS_FINISH_OK = 200;
    public static final int STATUS_ERROR_IO = 401;
    public static final int STATUS_CANCELED = 900;

    // Selects how the body is kept. The two JSON types and TYPE_STRING all decode to
    // stringResponse first, TYPE_BYTE keeps the raw bytes, and TYPE_FILE streams into fileToStore
    // without holding the body in memory.
    public static final int TYPE_JSON_OBJECT = 1;
    public static final int TYPE_JSON_ARRAY = 2;
    public static final int TYPE_STRING = 3;
    public static final int TYPE_BYTE = 4;
    public static final int TYPE_FILE = 5;

    // The _JSON and POST_FILE values are not HTTP verbs. buildAndSendURLConnection maps each _JSON
    // value to POST, PUT or DELETE with a JSON body, and POST_FILE writes a multipart body without
    // calling setRequestMethod.
    public static final String METHOD_DELETE = "DELETE";
    public static final String METHOD_GET = "GET";
    public static final String METHOD_POST = "POST";
    public static final String METHOD_PUT = "PUT";
    public static final String METHOD_POST_JSON = "JSON_POST";
    public static final String METHOD_DELETE_JSON = "DELETE_JSON";
    public static final String METHOD_PUT_JSON = "JSON_PUT";
    public static final String METHOD_POST_FILE = "POST_FILE";

    // The default size is both the starting response buffer and the block added when the length is
    // unknown. The minimum is the free space kept in that growing buffer and the chunk size for
    // copying upload files.
    private static final int BUFFER_DEFAULT_SIZE = 256 * 1024;
    private static final int BUFFER_MIN_SIZE = 64 * 1024;
    private static final int MESSAGE_PROGRESS = 201;
    // Line terminator required between multipart boundaries, part headers and part bodies.
    private static final String CRLF = "\r\n";

    private int dataType;
    private File fileToStore;
    private String url;
    // Ordered name/value pairs with duplicates kept. They are sent as a urlencoded body for POST,
    // PUT and DELETE and as text parts for POST_FILE; GET and the _JSON methods ignore them.
    private ArrayList<Pair<String, String>> parameters = null;
    // Applied in insertion order with setRequestProperty, so a later pair with the same name
    // replaces an earlier one. The body branches set Content-Type and Content-Length after these,
    // so those two cannot be overridden here.
    private ArrayList<Pair<String, String>> listHeaders = null;
    private Map<String, List<String>> responseHeaders = null;
    // If both this and jsonArrayPostParameter are set, the array is sent because it is encoded
    // second.
    private JSONObject jsonPostParameter = null;
    private JSONArray jsonArrayPostParameter = null;
    private String stringResponse = null;
    private JSONObject jsonObjectResponse = null;
    private JSONArray jsonArrayResponse = null;
    private byte[] byteResponse = null;
    private boolean cache = false;
    private String userAgent = null;
    // setStatus ignores a status equal to this one, so each transition notifies only once.
    private int status = STATUS_CREATED;
    private boolean canceled;
    private String method = METHOD_GET;
    private int httpStatus = 0;
    private String httpResponseMessage = "";
    private String httpMethodUsed = "";
    private String httpContentEncoding = "";
    private boolean debug = false;
    private int customTag = 0;
    private boolean syncRequest = false;
    // Posts callbacks to the main thread. It stays null for sync sends and is cleared by cancel(),
    // which drops later callbacks.
    private Handler handler;
    // A new promise is created on each send; setStatus settles it and sendProgressToDelegate feeds
    // it progress.
    private Nix_Promise result;

    // 0 selects TIMEOUT_SECS_DEFAULT.
    private int timeoutSeconds = 0;
    private ArrayList<FileToUpload> filesToUpload;
    private Nix_RequestDelegate delegate;
    // Cleared at the start of each send and set only when the request ends as STATUS_ERROR_IO. It
    // stays null for an error HTTP status with no exception and for cancellations.
    private Exception lastException = null;
    // Filled by manageHeaders only when debug is on.
    private String debugHeadersResponse;
    // Used to encode the request body, URL-encode form fields, label multipart text parts and
    // decode text replies.
    private String charset;

    public interface Nix_RequestDelegate {
        /**
         * Called on the transition to STATUS_WORKING, before the connection is opened.
         */
        void onRequestWillBegin(Nix_Request sender);

        /**
         * Solo se ejecuta si el estado http es OK (200 y 2xx).
         * Pero es posible saltearse esta validacion,
         * usando el metodo onRequestIsHttpStatusOK()
         *
         * @param sender sender.
         */
        void onRequestOK(Nix_Request sender);

        /**
         * Este delegado sirve para el caso en que se requiera
         * procesar una respuesta con codigo http diferente a 200 y 2xx.
         * Por ejemplo, la respuesta 422 es util para procesar los errores
         * de validacion de forms.
         *
         * @param sender sender.
         * @param httpStatus httpStatus.
         * @return true si el estado http debe tratarse como OK.
         */
        boolean onRequestIsHttpStatusOK(Nix_Request sender, int httpStatus);

        /**
         * e is null when the server answered with a status treated as not OK. Otherwise it is the
         * exception that ended the request, including JSON parse failures and a missing JSON body.
         */
        void onRequestException(Nix_Request sender, int status, Exception e);

        /**
         * Not called after cancel() or cancel(true), since those clear the delegate; cancel(false)
         * keeps it.
         */
        void onRequestCanceled(Nix_Request sender, int status);

        /**
         * Receives the expected total as length and the bytes read so far as totalSent, with one
         * call per chunk read. progress stays 0 while Content-Length is unknown.
         */
        void onRequestUpdate(Nix_Request sender, int length, int totalSent, float progress);
    }

    // One multipart file part, backed either by a file read at send time or by an in-memory byte
    // array; isData decides which.
    private static class FileToUpload {
        private File file;
        private String name;
        private String filename;
        private String contentType;
        private byte[] data = null;

        /**
         * The part's filename is the file's own name, taken now.
         */
        public FileToUpload(File file, String name, String mimeType) {
            this.file = file;
            this.name = name;
            this.filename = file.getName();
            this.contentType = mimeType;
        }

        public FileToUpload(byte[] data, String name, String filename, String contentType) {
            this.data = data;
            this.name = name;
            this.filename = filename;
            this.contentType = contentType;
        }

        private boolean isData() {
            return this.data != null;
        }
    }

    // Every constructor ends here. charset starts as UTF-8 and the method as GET.
    public Nix_Request(Nix_RequestDelegate delegate, String url, int dataType) {
        this.url = url;
        this.dataType = dataType;
        this.delegate = delegate;
        this.canceled = false;
        this.charset = "UTF-8";
    }

    // Seconds, used for both the connect and the read timeout; 0 means the default.
    public void setTimeoutSeconds(int secs) {
        this.timeoutSeconds = secs;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public String getMethod() {
        return method;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public int getCustomTag() {
        return customTag;
    }

    public void setCustomTag(int customTag) {
        this.customTag = customTag;
    }

    public String getHttpResponseMessage() {
        return httpResponseMessage;
    }

    public String getHttpMethodUsed() {
        return httpMethodUsed;
    }

    public String getHttpContentEncoding() {
        return httpContentEncoding;
    }

    @Deprecated
    public void setHttpMethod(String method) {
        this.method = method;
    }

    // Files are sent only when the method is METHOD_POST_FILE; other methods ignore the list.
    public void addFileToUpload(File file, String name, String mimeType) {
        if (this.filesToUpload == null) {
            this.filesToUpload = new ArrayList<>();
        }
        this.filesToUpload.add(new FileToUpload(file, name, mimeType));
    }

    public void addFileToUpload(byte[] data, String name, String filename, String contentType) {
        if (this.filesToUpload == null) {
            this.filesToUpload = new ArrayList<>();
        }
        this.filesToUpload.add(new FileToUpload(data, name, filename, contentType));
    }

    // The MIME type is looked up from the file through Nix_FileUtils.mimeFromFile.
    public void addFileToUpload(File file, String name) {
        addFileToUpload(file, name, Nix_FileUtils.mimeFromFile(file));
    }

    public int getHttpStatus() {
        return httpStatus;
    }

    public JSONObject getJsonPostParameter() {
        return jsonPostParameter;
    }

    // Sent only for the _JSON methods. One of this or the array body must be set for them, or the
    // send fails.
    public void setJsonPostParameter(JSONObject jsonPostParameter) {
        this.jsonPostParameter = jsonPostParameter;
    }

    public JSONArray getJsonArrayPostParameter() {
        return jsonArrayPostParameter;
    }

    public void setJsonArrayPostParameter(JSONArray jsonArrayPostParameter) {
        this.jsonArrayPostParameter = jsonArrayPostParameter;
    }

    // url starts null, so setUrl must be called before send.
    public Nix_Request() {
        this(null, null, TYPE_STRING);
    }

    public Nix_Request(String urlRequest) {
        this(null, urlRequest, TYPE_STRING);
    }

    public Nix_Request(String url, int dataType) {
        this(null, url, dataType);
    }

    // There is no matching disable call. With caching on, useCaches is set and the no-cache header
    // is left out.
    public void setCacheEnabled() {
        cache = true;
    }

    // Appends rather than replaces, and returns the new pair's index in the list.
    public int addPostParameter(String name, String value) {
        if (parameters == null) {
            parameters = new ArrayList<>();
        }
        parameters.add(new Pair<>(name, value));
        return parameters.size() - 1;
    }

    // String.valueOf on a null Integer gives the text "null", which is then sent as the value.
    public int addPostParameter(String name, Integer value) {
        return addPostParameter(name, String.valueOf(value));
    }

    public void setDelegate(Nix_RequestDelegate delegate) {
        this.delegate = delegate;
    }

    @Deprecated
    public int putPostParameter(String name, String value) {
        return addPostParameter(name, value);
    }

    @Deprecated
    public int putPostParameter(String name, Integer value) {
        return addPostParameter(name, String.valueOf(value));
    }

    // Despite its name, this appends. Setting the same header twice keeps both pairs, and the
    // later one wins when they are applied. Returns the pair's index.
    public int setHeader(String headerName, String headerValue) {
        if (listHeaders == null) {
            listHeaders = new ArrayList<>();
        }
        listHeaders.add(new Pair<>(headerName, headerValue));
        return listHeaders.size() - 1;
    }

    public int setHeader(String headerName, Integer headerValue) {
        return setHeader(headerName, String.valueOf(headerValue));
    }

    // With detachDelegate false, the delegate and handler stay and only the flag is set, so
    // onRequestCanceled can still be delivered.
    public void cancel(boolean detachDelegate) {
        if (detachDelegate) {
            cancel();
        } else {
            this.canceled = true;
        }
    }

    // Clears the delegate and handler before raising the flag, so later callbacks are dropped,
    // though the promise is still rejected. send resets the flag, so calling this before send has
    // no effect.
    public void cancel() {
        this.delegate = null;
        this.handler = null;
        this.canceled = true;
    }

    public boolean isCanceled() {
        return this.canceled;
    }

    public int getDataType() {
        return dataType;
    }

    public void setDataType(int dataType) {
        this.dataType = dataType;
    }

    @Deprecated
    public void setStringCharset(String charset) {
        this.charset = charset;
    }

    /**
     * Charset del cuerpo del request y de las respuestas de texto (por defecto UTF-8).
     *
     * @param charsetName nombre del charset.
     */
    public void setCharset(String charsetName) {
        this.charset = charsetName;
    }

    /**
     * Charset del cuerpo del request y de las respuestas de texto (por defecto UTF-8).
     *
     * @return nombre del charset.
     */
    public String getCharset() {
        return charset;
    }

    // Sent as User-Agent only when non-null.
    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public String getUserAgent() {
        return userAgent;
    }

    // Response getters return what the last send stored. send does not clear them, so a send that
    // fails before decoding leaves the earlier values in place.
    public byte[] getByteResponse() {
        return byteResponse;
    }

    public JSONObject getJsonObjectResponse() {
        return jsonObjectResponse;
    }

    public String getStringResponse() {
        return stringResponse;
    }

    public JSONArray getJsonArrayResponse() {
        return jsonArrayResponse;
    }

    public String getDebugHeadersResponse() {
        return debugHeadersResponse;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    // Cancellation surfaces as an IOException so the catch in send can report it as
    // STATUS_CANCELED.
    private void throwIOExIfCanceled() throws IOException {
        if (this.canceled) {
            throw new IOException("Nix_Request canceled!");
        }
    }

    /**
     * Recordar que es GET es el metodo por default, si no se especifica otro con setMethod
     * Tambien el JSON_POST se realiza con  metodo POST, elegir JSON_POST es por tipo de
     * contenido, tipo JSON enviado en el cuerpo del Request.
     * El POST_FILE envia los parametros en el cuerpo del request,
     * por multiples partes (multipart/form-data)
     *
     * @return La conexión con el servidor ya realizada. HttpURLConnection.
     */
    private HttpURLConnection buildAndSendURLConnection() throws IOException {
        // Abre la conexion, GET por default.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();

        // Converts seconds to milliseconds. timeoutSeconds 0 with the default of 60 gives 60000,
        // and timeoutSeconds 5 gives 5000. The last step covers a default set to 0. A negative
        // value makes setConnectTimeout throw IllegalArgumentException, which send reports as
        // STATUS_ERROR_IO.
        int timeout = timeoutSeconds == 0 ? TIMEOUT_SECS_DEFAULT : timeoutSeconds;
        timeout = timeout * 1000;
        timeout = timeout == 0 ? 60000 : timeout;

        connection.setConnectTimeout(timeout);
        connection.setReadTimeout(timeout);
        connection.setInstanceFollowRedirects(true);
        connection.setUseCaches(cache);
        connection.setRequestProperty("Accept-Charset", charset);

        if (!cache)
            connection.setRequestProperty("Cache-Control", "no-cache");

        if (userAgent != null)
            connection.setRequestProperty("User-Agent", userAgent);

        // Custom headers go after the defaults, so they can replace Accept-Charset, Cache-Control
        // or User-Agent.
        if (listHeaders != null) {
            for (Pair<String, String> header : listHeaders)
                connection.setRequestProperty(header.first, header.second);
        }

        if (method.equals(METHOD_POST_JSON)
                || method.equals(METHOD_PUT_JSON)
                || method.equals(METHOD_DELETE_JSON)) {

            if (method.equals(METHOD_POST_JSON)) connection.setRequestMethod(METHOD_POST);
            if (method.equals(METHOD_PUT_JSON)) connection.setRequestMethod(METHOD_PUT);
            if (method.equals(METHOD_DELETE_JSON)) connection.setRequestMethod(METHOD_DELETE);

            connection.setRequestProperty("Content-Type", "application/json");

            // Stays null when neither JSON body is set. The .length below then throws
            // NullPointerException, which send reports as STATUS_ERROR_IO.
            byte[] jsonPostParamInBytes = null;

            if (jsonPostParameter != null)
                jsonPostParamInBytes = jsonPostParameter.toString().getBytes(charset);

            if (jsonArrayPostParameter != null)
                jsonPostParamInBytes = jsonArrayPostParameter.toString().getBytes(charset);

            // The length is counted in encoded bytes, not characters. In UTF-8 the body {"a":"ñ"}
            // has 9 characters but is 10 bytes.
            connection.setRequestProperty("Content-Length", String.valueOf(jsonPostParamInBytes.length));
            connection.setDoOutput(true);
            // The stream is left open here; send reads the reply afterwards through
            // getResponseCode.
            connection.getOutputStream().write(jsonPostParamInBytes);
        }

        if (method.equals(METHOD_POST_FILE)) {

            /*
             * Todos los post file se envían como multipart.
             */

            String boundary = "NixRequest" + Long.toHexString(System.currentTimeMillis()) + Nix_Utils.randomString(32);
            // The boundary joins a fixed prefix, the current time in hex and 32 random characters,
            // so it varies on each send.
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

            // A local copy that shadows the field for the multipart writer and the text-part
            // headers.
            String charset = this.charset;
            String atBoundary = "--" + boundary;
            connection.setDoOutput(true);

            OutputStream out = connection.getOutputStream();
            // autoFlush only acts on println, printf and format, so each append chain ends with an
            // explicit flush. That keeps the text ahead of the file bytes written straight to out.
            PrintWriter writer = new PrintWriter(new OutputStreamWriter(out, charset), true);

            //region Parameters

            if (parameters != null) {
                // Each parameter becomes --boundary, CRLF, a Content-Disposition line, a
                // text/plain Content-Type line, a blank line, the value and a CRLF. Cancellation
                // is checked before each part.
                for (Pair<String, String> parameter : parameters) {

                    throwIOExIfCanceled();
                    writer.append(atBoundary).append(CRLF);

                    writer.append("Content-Disposition: form-data; name=\"" + parameter.first + "\"").append(CRLF);
                    writer.append("Content-Type: text/plain; charset=" + charset).append(CRLF);
                    writer.append(CRLF).append(parameter.second).append(CRLF).flush();

                }
            }
            //endregion

            //region File Upload

            if (filesToUpload != null) {
                for (FileToUpload uploadFile : filesToUpload) {

                    throwIOExIfCanceled();
                    writer.append(atBoundary).append(CRLF);

                    writer.append("Content-Disposition: form-data; name=\"" + uploadFile.name + "\"; filename=\"" + uploadFile.filename + "\"").append(CRLF);

                    // Text types get the charset label; any other type is marked as binary
                    // transfer.
                    if (uploadFile.contentType.startsWith("text")) {
                        writer.append("Content-Type: " + uploadFile.contentType + "; charset=" + charset).append(CRLF);
                    } else {
                        writer.append("Content-Type: " + uploadFile.contentType).append(CRLF);
                        writer.append("Content-Transfer-Encoding: binary").append(CRLF);
                    }

                    writer.append(CRLF).flush();

                    if (!uploadFile.isData()) {

                        // File contents are copied in 64 KiB chunks directly to the raw stream,
                        // bypassing the writer.
                        FileInputStream in = new FileInputStream(uploadFile.file);
                        byte[] buffer = new byte[BUFFER_MIN_SIZE];
                        int rd;

                        while ((rd = in.read(buffer, 0, buffer.length)) > 0) {
                            out.write(buffer, 0, rd);
                            out.flush();
                        }

                        in.close();

                    } else {
                        out.write(uploadFile.data);
                        out.flush();
                    }

                    // Ends the part body so the next boundary starts on its own line.
                    writer.append(CRLF).flush();
                }
            }
            //endregion

            // End of multipart/form-data.
            writer.append(atBoundary + "--").append(CRLF).flush();
        }

        // Form-encoded body for the plain verbs, sent even when empty. For the pairs (a, 1) and
        // (b, "x y") the body is a=1&b=x+y, 9 bytes, since URLEncoder turns a space into +.
        if (method.equals(METHOD_POST)
                || method.equals(METHOD_PUT)
                || method.equals(METHOD_DELETE)) {

            if (method.equals(METHOD_POST)) connection.setRequestMethod(METHOD_POST);
            if (method.equals(METHOD_PUT)) connection.setRequestMethod(METHOD_PUT);
            if (method.equals(METHOD_DELETE)) connection.setRequestMethod(METHOD_DELETE);

            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=" + charset);

            final StringBuilder formBody = new StringBuilder();
            byte[] postData = null;

            if (parameters != null) {
                for (Pair<String, String> p : parameters) {

                    throwIOExIfCanceled();

                    if (formBody.length() > 0)
                        formBody.append("&");

                    formBody.append(URLEncoder.encode(p.first, charset));
                    formBody.append("=");
                    formBody.append(URLEncoder.encode(p.second, charset));
                }
            }

            postData = formBody.toString().getBytes(charset);

            connection.setRequestProperty("Content-Length", String.valueOf(postData.length));
            connection.setDoOutput(true);
            connection.getOutputStream().write(postData);
        }

        // GET sends no body. A method string that matches none of the constants reaches here with
        // no verb set and keeps the connection's default.
        if (method.equals(METHOD_GET))
            connection.setRequestMethod(METHOD_GET);

        return connection;
    }

    private void debug_printStringResponse(String responseString) {
        if (!debug) return;
        debug_print(responseString, "Response");
    }

    // Logging goes through Nlog.a only when debug is on.
    private void debug_print(String data, String title) {
        if (!debug) return;
        Nlog.a("NixRequest-Debug " + title + " --- \n" + data);
    }

    private void debug_print(String data) {
        if (!debug) return;
        Nlog.a("NixRequest-Debug --- \n" + data);
    }

    // region Send

    public boolean isWorking() {
        // A request that was never sent reports CREATED, so it counts as working here and not as
        // finished.
        return status == STATUS_WORKING || status == STATUS_CREATED;
    }

    public boolean isFinished() {
        return status == STATUS_FINISH_OK || status == STATUS_CANCELED || status == STATUS_ERROR_IO;
    }

    public int getStatus() {
        return this.status;
    }

    private void setStatus(int status) {
        setStatus(status, null);
    }

    // Each transition fires one delegate callback, and the final states also settle the promise.
    // For STATUS_ERROR_IO the callback is issued before lastException is set. In sync mode a
    // delegate reading getLastException therefore still sees null and should use its e argument.
    private void setStatus(final int status, final Exception e) {
        if (status == this.status) return;

        this.status = status;

        switch (status) {
            case STATUS_FINISH_OK:
                notifyDelegate(new Runnable() {
                    @Override
                    public void run() {
                        delegate.onRequestOK(getThisInstance());
                    }
                });
                result.resolve(this);
                break;
            case STATUS_ERROR_IO:
                notifyDelegate(new Runnable() {
                    @Override
                    public void run() {
                        delegate.onRequestException(getThisInstance(), status, e);
                    }
                });
                lastException = e;
                result.reject(this);
                break;
            case STATUS_CANCELED:
                notifyDelegate(new Runnable() {
                    @Override
                    public void run() {
                        delegate.onRequestCanceled(getThisInstance(), STATUS_CANCELED);
                    }
                });
                result.reject(this);
                break;
            case STATUS_WORKING:
                notifyDelegate(new Runnable() {
                    @Override
                    public void run() {
                        delegate.onRequestWillBegin(getThisInstance());
                    }
                });
                break;
        }
    }

    // Values are passed to onRequestUpdate as (total, sent), the reverse of this method's order;
    // the promise gets (progress, sent, total).
    private void sendProgressToDelegate(final int downloadedSize, final int totalSize, final float progress) {

        notifyDelegate(new Runnable() {
            @Override
            public void run() {
                delegate.onRequestUpdate(getThisInstance(), totalSize, downloadedSize, progress);
            }
        });

        result.updateProgress(progress, downloadedSize, totalSize);

    }

    // Runs the callback on the sending thread for sync requests and otherwise posts it to the
    // main-looper handler. The callback is dropped when there is no delegate, or when there is no
    // handler after cancel().
    private void notifyDelegate(final Runnable r) {
        if (delegate == null) return;

        if (syncRequest) {
            r.run();
        } else {
            if (handler != null) {
                // A cancel() between posting and running clears the delegate; the call is dropped.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (delegate != null) r.run();
                    }
                });
            }
        }
    }

    public Nix_Promise send() {
        return send(false);
    }

    // With sync true the whole exchange runs on the calling thread before returning. On the
    // Android main thread that network access throws NetworkOnMainThreadException, which ends as
    // STATUS_ERROR_IO.
    public Nix_Promise send(boolean sync) {
        this.syncRequest = sync;

        if (!syncRequest) {
            this.handler = new Handler(Looper.getMainLooper());
        }

        this.result = new Nix_Promise();
        // Reset here, so a cancel made before send is forgotten; lastException is cleared too.
        this.canceled = false;
        this.lastException = null;

        final Runnable run = new Runnable() {
            @Override
            public void run() {

                FileOutputStream fileDownloadOutput = null; // write
                HttpURLConnection connection = null;
                InputStream response;
                // A failed status reads its body as text for this response only; the type asked
                // for is put back at the end, so a resend reads as asked.
                final int requestedDataType = dataType;

                try {
                    setStatus(STATUS_WORKING);

                    // fileToStore must be set first, since it is opened for writing before
                    // connecting. A request that fails or gets a non-OK reply therefore still
                    // leaves an empty file, because a non-OK reply is read as text and nothing is
                    // written to it.
                    if (dataType == TYPE_FILE) {
                        Nix_FileUtils.deleteFile(fileToStore, true);
                        fileDownloadOutput = new FileOutputStream(fileToStore);
                    }

                    // Opens the connection, sets the headers and writes any body; getResponseCode
                    // then waits for the reply.
                    connection = buildAndSendURLConnection();

                    // conexión realizada

                    // region Response Proccess

                    // metadata --- http status code and headers
                    httpStatus = connection.getResponseCode();
                    httpResponseMessage = connection.getResponseMessage();
                    httpMethodUsed = connection.getRequestMethod();
                    httpContentEncoding = connection.getContentEncoding();

                    // content length (file, string, json)
                    int contentLength = connection.getHeaderFieldInt("Content-Length", 0);
                    // getHeaderFieldInt gives the 0 default when the header is missing or
                    // unparsable, and -1 is clamped to 0. Here 0 means the length is unknown,
                    // which also covers a truly empty body.
                    if (contentLength < 0) {
                        contentLength = 0;
                    }

                    // http headers (Set-Cookie, etc)
                    manageHeaders(connection);

                    // could be canceled after connection
                    throwIOExIfCanceled();

                    // error/input stream
                    if (httpStatus >= 400) {
                        // For 4xx and 5xx the body comes from the error stream. When that is null,
                        // getInputStream throws for such codes, so the request ends in the
                        // IOException catch.
                        response = connection.getErrorStream();
                        if (response == null) {
                            response = connection.getInputStream();
                        }
                    } else {
                        response = connection.getInputStream();
                    }

                    // region Status is OK

                    boolean isHttpStatusOK = 200 <= httpStatus && 299 >= httpStatus;

                    // Delegado utilizando para validar el estado
                    // del status http. por defecto, son solo aceptados
                    // los estados http 2XX
                    if (delegate != null) {
                        // When a delegate exists, its answer replaces the 2xx check entirely. It
                        // must return true for 2xx replies itself, or those replies become errors.
                        isHttpStatusOK = delegate.onRequestIsHttpStatusOK(getThisInstance(), httpStatus);
                    }

                    // Si falla, la respuesta se procesa como texto
                    if (!isHttpStatusOK) dataType = TYPE_STRING;

                    // endregion

                    //region Download body/string/json

                    byte[] fullResponseInBytes = contentLength == 0 || dataType == TYPE_FILE ? new byte[BUFFER_DEFAULT_SIZE] : new byte[Math.min(contentLength, BUFFER_DEFAULT_SIZE)];

                    // With a known length the buffer starts at the smaller of Content-Length and
                    // 256 KiB, so 10,000 gives 10,000. An unknown length or a file download starts
                    // at 256 KiB.
                    int read;
                    int totalReadLength = 0;

                    while (true) {

                        if (contentLength == 0 && dataType != TYPE_FILE) {

                            // si no se puede saber el tamanio del response
                            // incrementar el buffer cuando sea necesario
                            int remain = fullResponseInBytes.length - totalReadLength;

                            // Unknown length: 256 KiB blocks are appended until at least 64 KiB
                            // are free. After 200,000 bytes in a 262,144-byte buffer only 62,144
                            // are free, so the buffer grows to 524,288.
                            if (remain < BUFFER_MIN_SIZE) {
                                do {
                                    fullResponseInBytes = Nix_ByteUtils.append(fullResponseInBytes, new byte[BUFFER_DEFAULT_SIZE]);
                                } while (fullResponseInBytes.length - totalReadLength < BUFFER_MIN_SIZE);
                            }
                        } else if (dataType != TYPE_FILE
                                && totalReadLength == fullResponseInBytes.length
                                && fullResponseInBytes.length < contentLength) {

                            // el buffer crece a medida que llegan los datos, hasta Content-Length
                            int newSize = (int) Math.min((long) contentLength, (long) fullResponseInBytes.length * 2);
                            // Known length: once full, the buffer doubles up to Content-Length.
                            // For 1,000,000 it goes 262,144, then 524,288, then min(1,000,000,
                            // 1,048,576) = 1,000,000. The long math keeps the doubling from
                            // overflowing int.
                            fullResponseInBytes = Arrays.copyOf(fullResponseInBytes, newSize);
                        }

                        if (dataType == TYPE_FILE) {

                            // File mode reuses the whole buffer on each read and writes each chunk
                            // straight out; totalReadLength then serves only the progress value.
                            read = response.read(fullResponseInBytes);

                            if (isHttpStatusOK && read != -1) {
                                fileDownloadOutput.write(fullResponseInBytes, 0, read);
                            }

                        } else {
                            // Text and byte modes append after what has been read. When the buffer
                            // has reached Content-Length and is full, the length asked for is 0,
                            // read returns 0, and the loop stops without reading past the declared
                            // length.
                            read = response.read(fullResponseInBytes, totalReadLength, fullResponseInBytes.length - totalReadLength);
                        }

                        // -1 marks end of stream; 0 happens when the buffer is full at
                        // Content-Length.
                        if (read <= 0) {
                            break;
                        }

                        totalReadLength += read;

                        float progress;

                        // sin Content-Length no se puede calcular el progreso
                        if (contentLength == 0) {
                            progress = 0f;
                        } else {
                            // For example, 50,000 of 200,000 bytes gives 0.25.
                            progress = (float) totalReadLength / (float) contentLength;
                        }

                        sendProgressToDelegate(totalReadLength, contentLength, progress);
                    }

                    byte[] onlyReadBytes = null;

                    // recortar al tamanio leido, si el header no definio el tamanio
                    // o si no se recibio completo. A file download is already written and its
                    // buffer holds only the last chunk, so it is not copied.
                    if (dataType != TYPE_FILE && (contentLength == 0 || fullResponseInBytes.length < contentLength)) {
                        // Trimmed only when the length was unknown or the buffer never reached
                        // Content-Length; a buffer grown to exactly Content-Length is used as it
                        // is.
                        onlyReadBytes = Nix_ByteUtils.copyOfRange(fullResponseInBytes, 0, totalReadLength);
                        fullResponseInBytes = onlyReadBytes;
                    } else {
                        onlyReadBytes = fullResponseInBytes;
                    }

                    // The JSON types keep stringResponse as well as the parsed value. A parse
                    // failure throws JSONException, which is caught below as STATUS_ERROR_IO with
                    // stringResponse already set. TYPE_FILE has no case because its body is
                    // already on disk.
                    switch (dataType) {
                        case TYPE_STRING:
                        case TYPE_JSON_OBJECT:
                        case TYPE_JSON_ARRAY:
                            try {
                                stringResponse = new String(onlyReadBytes, charset);
                            } catch (UnsupportedEncodingException e) {
                                // charset no soportado, usar el del sistema
                                stringResponse = new String(onlyReadBytes);
                            }

                            // web service message
                            debug_printStringResponse(stringResponse);

                            // json
                            if (dataType == TYPE_JSON_OBJECT)
                                jsonObjectResponse = new JSONObject(stringResponse);

                            if (dataType == TYPE_JSON_ARRAY)
                                jsonArrayResponse = new JSONArray(stringResponse);

                            break;
                        case TYPE_BYTE:
                            byteResponse = onlyReadBytes;
                            break;
                    }

                    //endregion

                    //region Result

                    if (isHttpStatusOK) {
                        setStatus(STATUS_FINISH_OK);
                    } else {
                        // A non-OK status is reported only after the body has been stored, and it
                        // carries a null exception.
                        setStatus(STATUS_ERROR_IO, null);
                    }

                    //endregion

                } catch (java.io.IOException e) {
                    // Any IOException while the flag is set counts as a cancellation, including
                    // the one raised by throwIOExIfCanceled.
                    if (canceled) {
                        setStatus(STATUS_CANCELED, e);
                    } else {
                        setStatus(STATUS_ERROR_IO, e);
                    }
                } catch (Exception e) {
                    // Other failures, such as JSON parsing or a missing JSON body, are errors even
                    // when canceled.
                    setStatus(STATUS_ERROR_IO, e);
                } finally {
                    dataType = requestedDataType;
                    // Disconnecting and closing the download file each catch and log their own
                    // failure, so one failing does not skip the other.
                    try {
                        if (connection != null) {
                            connection.disconnect();
                        }
                    } catch (Exception e) {
                        Nlog.ex("Ex Disconnect File Download", e);
                    }

                    try {
                        if (fileDownloadOutput != null) {
                            fileDownloadOutput.close();
                        }
                    } catch (Exception e) {
                        Nlog.ex("Ex Close File Download", e);
                    }
                }
            }
        };

        // Sync runs inline on this thread. Async hands result.postRun a task that starts a new
        // minimum-priority thread for the work.
        if (syncRequest) {
            run.run();
        } else {

            result.postRun(new Runnable() {
                @Override
                public void run() {
                    Thread thread = new Thread(run);
                    thread.setPriority(Thread.MIN_PRIORITY); // Baja Prioridad
                    thread.start();
                }
            });
        }

        // In sync mode the promise has already been settled when it is returned.
        return this.result;
    }

    // endregion

    // region Response Headers

    private void manageHeaders(HttpURLConnection connection) throws IOException {

        // Always keeps the header map for the getters; the text dump is built only in debug mode.
        this.responseHeaders = connection.getHeaderFields();

        if (!debug) return;

        final StringBuilder headers = new StringBuilder();

        headers.append("METHOD ").append(connection.getRequestMethod()).append(" ")
               .append(connection.getResponseCode()).append(" ")
               .append(connection.getResponseMessage()).append("\n");

        for (Map.Entry<String, List<String>> entry : this.responseHeaders.entrySet()) {
            // The null key holds HttpURLConnection's status line, which is already written above.
            if (entry.getKey() == null)
                continue;

            // Values of one header are joined with commas, so two Set-Cookie values give
            // "Set-Cookie: a=1, b=2".
            headers.append(entry.getKey()).append(": ");

            List<String> values = entry.getValue();
            Iterator<String> it = values.iterator();

            if (it.hasNext()) {
                headers.append(it.next());

                while (it.hasNext()) {
                    headers.append(", ").append(it.next());
                }
            }

            headers.append("\n");
        }

        debugHeadersResponse = headers.toString();
        debug_print(debugHeadersResponse, "Headers");
    }

    public Map<String, List<String>> getResponseHeaders() {
        return this.responseHeaders;
    }

    public String getResponseHeader(String name) {
        // Returns only the first value. It returns null before any response, or when the header is
        // absent or empty.
        if (this.responseHeaders == null) return null;
        List<String> list = this.responseHeaders.get(name);
        if (Nix_Utils.listIsEmpty(list)) return null;
        return list.get(0);
    }

    public List<String> getResponseHeaderList(String name) {
        // Null before any response or when the header is absent.
        if (this.responseHeaders == null) return null;
        return this.responseHeaders.get(name);
    }

    // endregion

    public File getFileToStore() {
        return fileToStore;
    }

    public void setFileToStore(File fileToStore) {
        // Must be set before send when the data type is TYPE_FILE.
        this.fileToStore = fileToStore;
    }

    public Exception getLastException() {
        return lastException;
    }

    private Nix_Request getThisInstance() {
        // Gives the anonymous Runnables the request itself, where this would mean the Runnable.
        return this;
    }

}
