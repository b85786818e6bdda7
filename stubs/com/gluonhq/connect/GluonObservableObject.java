// Stand-in for Gluon Connect's GluonObservableObject (not served by any registry): only what this program calls.
package com.gluonhq.connect;

import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyBooleanWrapper;

/** A value that arrives later: get() holds it once initialized is true; exception is set when it failed. */
public class GluonObservableObject<T> {

    private final ReadOnlyBooleanWrapper initialized = new ReadOnlyBooleanWrapper(this, "initialized");
    private final ReadOnlyThrowableProperty exception = new ReadOnlyThrowableProperty(this);
    private T value;

    public T get() {
        return value;
    }

    /** Stores the value (called by DataProvider before setInitialized(true)). */
    public void set(T value) {
        this.value = value;
    }

    public ReadOnlyBooleanProperty initializedProperty() {
        return initialized.getReadOnlyProperty();
    }

    public void setInitialized(boolean value) {
        initialized.set(value);
    }

    public ReadOnlyThrowableProperty exceptionProperty() {
        return exception;
    }

    public void setException(Throwable value) {
        exception.set(value);
    }
}
