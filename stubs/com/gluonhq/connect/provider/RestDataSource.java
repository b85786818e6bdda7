// Stand-in for Gluon Connect's RestDataSource (not served by any registry): only what this program calls.
package com.gluonhq.connect.provider;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** Sends the request of a RestClient over HttpURLConnection and keeps the response code. */
public class RestDataSource {

    private final String method;
    private final String url;
    private final String contentType;
    private final String dataString;
    private final List<Map.Entry<String, String>> headers;
    private final List<Map.Entry<String, Object>> multipartFields;
    private volatile int responseCode; // 0 until an answer arrived

    RestDataSource(RestClient client) {
        method = client.method;
        url = client.host + client.path;
        contentType = client.contentType;
        dataString = client.dataString;
        headers = new ArrayList<>(client.headers);
        multipartFields = new ArrayList<>(client.multipartFields);
    }

    public int getResponseCode() {
        return responseCode;
    }

    /** Does the request; the body of a 2xx answer, else an IOException with the code and the response text. */
    public InputStream getInputStream() throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        connection.setConnectTimeout(15000);
        for (Map.Entry<String, String> header : headers) {
            connection.setRequestProperty(header.getKey(), header.getValue());
        }
        byte[] body = null;
        String type = contentType;
        if (!multipartFields.isEmpty() || (contentType != null && contentType.startsWith("multipart/"))) {
            String boundary = "----StandIn" + UUID.randomUUID().toString().replace("-", "");
            type = "multipart/form-data; boundary=" + boundary;
            body = multipartBody(boundary);
        } else if (dataString != null) {
            body = dataString.getBytes(StandardCharsets.UTF_8);
        }
        if (type != null) {
            connection.setRequestProperty("Content-Type", type);
        }
        if (body != null) {
            connection.setDoOutput(true);
            connection.setFixedLengthStreamingMode(body.length);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
        }
        int code = connection.getResponseCode();
        responseCode = code;
        if (code >= 200 && code < 300) {
            return connection.getInputStream();
        }
        String text = "";
        try (InputStream err = connection.getErrorStream()) {
            if (err != null) {
                text = new String(err.readAllBytes(), StandardCharsets.UTF_8);
            }
        }
        connection.disconnect();
        throw new IOException("HTTP " + code + ": " + text);
    }

    // multipart/form-data: text fields as plain parts, byte fields as octet-stream file parts
    private byte[] multipartBody(String boundary) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Map.Entry<String, Object> field : multipartFields) {
            StringBuilder head = new StringBuilder("--").append(boundary).append("\r\n")
                    .append("Content-Disposition: form-data; name=\"").append(field.getKey()).append('"');
            if (field.getValue() instanceof byte[]) {
                head.append("; filename=\"").append(field.getKey()).append("\"\r\n")
                        .append("Content-Type: application/octet-stream\r\n\r\n");
                out.write(head.toString().getBytes(StandardCharsets.UTF_8));
                out.write((byte[]) field.getValue());
            } else {
                head.append("\r\n\r\n").append(field.getValue());
                out.write(head.toString().getBytes(StandardCharsets.UTF_8));
            }
            out.write("\r\n".getBytes(StandardCharsets.UTF_8));
        }
        out.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        return out.toByteArray();
    }
}
