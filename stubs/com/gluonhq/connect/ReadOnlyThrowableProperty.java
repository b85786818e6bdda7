// Stand-in for Gluon Connect (not served by any registry): non-generic exception property, so raw callers still see a Throwable.
package com.gluonhq.connect;

import javafx.beans.property.ReadOnlyObjectPropertyBase;

/** Read-only property holding the failure of a request; set only by the observables of this package. */
public final class ReadOnlyThrowableProperty extends ReadOnlyObjectPropertyBase<Throwable> {

    private final Object bean;
    private Throwable value;

    ReadOnlyThrowableProperty(Object bean) {
        this.bean = bean;
    }

    void set(Throwable value) {
        if (this.value != value) {
            this.value = value;
            fireValueChangedEvent();
        }
    }

    @Override
    public Throwable get() {
        return value;
    }

    @Override
    public Object getBean() {
        return bean;
    }

    @Override
    public String getName() {
        return "exception";
    }
}
