// Stand-in for Gluon Connect's JsonInputConverter (not served by any registry): only what this program calls.
package com.gluonhq.connect.converter;

import com.gluonhq.impl.connect.converter.JsonUtil;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonReader;

/** A JSON object -> a new bean of the given class (mapping in JsonUtil). */
public class JsonInputConverter<T> extends InputStreamInputConverter<T> {

    private final Class<T> targetClass;

    public JsonInputConverter(Class<T> targetClass) {
        this.targetClass = targetClass;
    }

    @Override
    public T read() {
        try (JsonReader reader = Json.createReader(new InputStreamReader(getInputStream(), StandardCharsets.UTF_8))) {
            JsonObject json = reader.readObject();
            return JsonUtil.toBean(json, targetClass);
        }
    }
}
