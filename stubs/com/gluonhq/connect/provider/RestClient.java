// Stand-in for Gluon Connect's RestClient (not served by any registry): only what this program calls.
package com.gluonhq.connect.provider;

import com.gluonhq.connect.converter.InputStreamInputConverter;
import com.gluonhq.connect.converter.InputStreamIterableInputConverter;
import com.gluonhq.impl.connect.provider.RestListDataReader;
import com.gluonhq.impl.connect.provider.RestObjectDataReader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Fluent description of one HTTP request; the readers it creates send it through a RestDataSource. */
public class RestClient {

    String method = "GET";
    String host = "";
    String path = "";
    String contentType;
    String dataString;
    final List<Map.Entry<String, String>> headers = new ArrayList<>();
    final List<Map.Entry<String, Object>> multipartFields = new ArrayList<>(); // String or byte[] values

    private RestClient() {
    }

    public static RestClient create() {
        return new RestClient();
    }

    public RestClient method(String method) {
        this.method = method;
        return this;
    }

    public RestClient host(String host) {
        this.host = host;
        return this;
    }

    /** The path after the host; it may carry a query string. */
    public RestClient path(String path) {
        this.path = path;
        return this;
    }

    public RestClient contentType(String contentType) {
        this.contentType = contentType;
        return this;
    }

    /** The request body (sent when there are no multipart fields). */
    public RestClient dataString(String dataString) {
        this.dataString = dataString;
        return this;
    }

    public RestClient header(String name, String value) {
        headers.add(Map.entry(name, value == null ? "" : value));
        return this;
    }

    public RestClient multipartField(String name, String value) {
        multipartFields.add(Map.entry(name, value == null ? "" : value));
        return this;
    }

    public RestClient multipartField(String name, byte[] value) {
        multipartFields.add(Map.entry(name, value == null ? new byte[0] : value));
        return this;
    }

    public <T> RestObjectDataReader<T> createObjectDataReader(InputStreamInputConverter<T> converter) {
        return new RestObjectDataReader<>(new RestDataSource(this), converter);
    }

    public <E> RestListDataReader<E> createListDataReader(InputStreamIterableInputConverter<E> converter) {
        return new RestListDataReader<>(new RestDataSource(this), converter);
    }
}
