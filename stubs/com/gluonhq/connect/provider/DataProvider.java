// Stand-in for Gluon Connect's DataProvider (not served by any registry): only what this program calls.
package com.gluonhq.connect.provider;

import com.gluonhq.connect.GluonObservableList;
import com.gluonhq.connect.GluonObservableObject;
import com.gluonhq.impl.connect.provider.RestListDataReader;
import com.gluonhq.impl.connect.provider.RestObjectDataReader;

import java.util.List;

import javafx.application.Platform;

/** Runs a reader on a daemon thread and publishes its outcome on the JavaFX thread. */
public final class DataProvider {

    private DataProvider() {
    }

    public static <T> GluonObservableObject<T> retrieveObject(RestObjectDataReader<T> reader) {
        GluonObservableObject<T> result = new GluonObservableObject<>();
        start(() -> {
            try {
                T value = reader.readObject();
                Platform.runLater(() -> {
                    result.set(value);
                    result.setInitialized(true);
                });
            } catch (Exception e) {
                Platform.runLater(() -> result.setException(e));
            }
        });
        return result;
    }

    public static <E> GluonObservableList<E> retrieveList(RestListDataReader<E> reader) {
        GluonObservableList<E> result = new GluonObservableList<>();
        start(() -> {
            try {
                List<E> list = reader.readList();
                Platform.runLater(() -> {
                    result.setAll(list);
                    result.setInitialized(true);
                });
            } catch (Exception e) {
                Platform.runLater(() -> result.setException(e));
            }
        });
        return result;
    }

    private static void start(Runnable task) {
        Thread thread = new Thread(task, "DataProvider");
        thread.setDaemon(true);
        thread.start();
    }
}
