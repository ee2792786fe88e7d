/*
 * Performs one blocking HTTP exchange over HttpURLConnection: construct with method, URL and body,
 * optionally set content type and encoding, then call send. send returns the response body only
 * for status 200 and null otherwise, recording failures in errorCode and errorMessage.
 * errorMessage is written only on failure, so after a later success it can still hold an earlier
 * failure's text.
 */
package rtc.droid.util;

import com.qiniu.droid.rtc.QNErrorCode;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Scanner;
import java.util.zip.GZIPOutputStream;

public class HttpRequest {
    public final String method;
    public final String url;
    public final String body;
    public String contentType;
    public String contentEncoding;
    public int errorCode;
    public String errorMessage;

    public  HttpRequest(String method, String url, String body) {
        this.method = method;
        this.url = url;
        this.body = body;
    }

    public void setContentType(final String contentType) {
        this.contentType = contentType;
    }

    public void setContentEncoding(final String contentEncoding) {
        this.contentEncoding = contentEncoding;
    }

    /**
     * With gzipFlag the body is compressed, but no Content-Encoding header is added unless
     * setContentEncoding supplied one.
     */
    public String send(boolean gzipFlag) {
        String response = null;
        HttpURLConnection connection = null;
        try {
            URL requestUrl = new URL(url);
            connection = (HttpURLConnection) requestUrl.openConnection();
            byte[] entityBytes;
            if (body != null) {
                // This overload declares UnsupportedEncodingException, an IOException, which the
                // catch below handles.
                entityBytes = body.getBytes("UTF-8");
            } else {
                entityBytes = new byte[0];
            }
            connection.setRequestMethod(method);
            connection.setUseCaches(false);
            connection.setDoInput(true);
            // Three-second connect and read timeouts; exceeding either ends in the
            // SocketTimeoutException branch.
            connection.setConnectTimeout(3 * 1000);
            connection.setReadTimeout(3 * 1000);
            boolean doOutput = false;
            // Only an exact, case-sensitive "POST" sends a body; for any other method the body is
            // ignored.
            if (method.equals("POST")) {
                doOutput = true;
                connection.setDoOutput(true);
                if (!gzipFlag) {
                    // The compressed length is unknown here, so fixed-length mode, which must
                    // match the bytes written, is used only for the uncompressed body.
                    connection.setFixedLengthStreamingMode(entityBytes.length);
                }
            }
            if (contentType == null) {
                connection.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
            } else {
                connection.setRequestProperty("Content-Type", contentType);
            }
            if (contentEncoding != null) {
                connection.setRequestProperty("Content-Encoding", contentEncoding);
            }
            // An empty POST body writes nothing, and the request is still sent when the response
            // code is read.
            if (doOutput && entityBytes.length > 0) {
                OutputStream outputStream = connection.getOutputStream();
                if (gzipFlag) {
                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    GZIPOutputStream gzipOutputStream = new GZIPOutputStream(byteArrayOutputStream);
                    gzipOutputStream.write(entityBytes);
                    // Closing the gzip stream before toByteArray writes the gzip trailer; reading
                    // the bytes earlier would give truncated data.
                    gzipOutputStream.close();
                    byte [] gzipEntityBytes = byteArrayOutputStream.toByteArray();
                    outputStream.write(gzipEntityBytes);
                } else {
                    outputStream.write(entityBytes);
                }
                outputStream.flush();
                outputStream.close();
            }
            int responseCode = connection.getResponseCode();
            // Only 200 counts as success; 201 or 204 take the error path and send returns null.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                errorCode = 0;
                InputStream inputStream = connection.getInputStream();
                response = readStream(inputStream);
                inputStream.close();
            } else {
                String responseBody;
                InputStream errorInputStream = connection.getErrorStream();
                // getErrorStream can be null when the server sent no error body, hence the
                // placeholder text.
                if (errorInputStream != null) {
                    responseBody = readStream(errorInputStream);
                    errorInputStream.close();
                } else {
                    responseBody = "NO ERROR RESPONSE FOR " + url;
                }
                errorCode = QNErrorCode.ERROR_HTTP_RESPONSE_EXCEPTION;
                errorMessage = responseBody;
                RtcLogger.error("HttpConnection", "sendHttpMessage: response code = "
                        + responseCode + ", response = " + responseBody);
            }
        } catch (SocketTimeoutException e) {
            errorCode = QNErrorCode.ERROR_HTTP_SOCKET_TIMEOUT;
            errorMessage = e.getMessage() + " to " + url;
            RtcLogger.error("HttpConnection", "SocketTimeoutException: "
                    + e.getMessage() + " to " + url);
        } catch (IOException e) {
            errorCode = QNErrorCode.ERROR_HTTP_IO_EXCEPTION;
            errorMessage = e.getMessage();
            RtcLogger.error("HttpConnection", "IOException: " + e.getMessage());
        } finally {
            // Also on an error, so the connection and its socket are not left open.
            if (connection != null) {
                connection.disconnect();
            }
        }
        return response;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public final String readStream(InputStream inputStream) {
        // The \A delimiter matches only the start of input, so next() returns the whole stream as
        // one token, and an empty stream gives "".
        Scanner scanner = new Scanner(inputStream).useDelimiter("\\A");
        return scanner.hasNext() ? scanner.next() : "";
    }
}
