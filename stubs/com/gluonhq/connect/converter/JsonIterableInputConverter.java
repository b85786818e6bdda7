// Stand-in for Gluon Connect's JsonIterableInputConverter (not served by any registry): only what this program calls.
package com.gluonhq.connect.converter;

import com.gluonhq.impl.connect.converter.JsonUtil;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonReader;
import javax.json.JsonValue;

/** A JSON array of objects -> the list of beans (same mapping as JsonInputConverter). */
public class JsonIterableInputConverter<E> extends InputStreamIterableInputConverter<E> {

    private final Class<E> targetClass;

    public JsonIterableInputConverter(Class<E> targetClass) {
        this.targetClass = targetClass;
    }

    @Override
    public List<E> read() {
        try (JsonReader reader = Json.createReader(new InputStreamReader(getInputStream(), StandardCharsets.UTF_8))) {
            JsonArray array = reader.readArray();
            List<E> list = new ArrayList<>(array.size());
            for (JsonValue value : array) {
                list.add(JsonUtil.toElement(value, targetClass));
            }
            return list;
        }
    }
}
