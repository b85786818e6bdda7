// Stand-in for Gluon Connect's GluonObservableList (not served by any registry): only what this program calls.
package com.gluonhq.connect;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyBooleanWrapper;
import javafx.collections.ModifiableObservableListBase;

/** An observable list filled later: initialized turns true once the contents arrived; exception is set when it failed. */
public class GluonObservableList<E> extends ModifiableObservableListBase<E> {

    private final List<E> items = new ArrayList<>();
    private final ReadOnlyBooleanWrapper initialized = new ReadOnlyBooleanWrapper(this, "initialized");
    private final ReadOnlyThrowableProperty exception = new ReadOnlyThrowableProperty(this);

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

    @Override
    public E get(int index) {
        return items.get(index);
    }

    @Override
    public int size() {
        return items.size();
    }

    @Override
    protected void doAdd(int index, E element) {
        items.add(index, element);
    }

    @Override
    protected E doSet(int index, E element) {
        return items.set(index, element);
    }

    @Override
    protected E doRemove(int index) {
        return items.remove(index);
    }
}
