// Stands in for the crypto library's iterator over the objects of a hardware store.
package com.rsa.jsafe.provider;

import java.util.Iterator;

public interface HardwareIterator<T> extends Iterator<T> {

    /** The id of the object last returned by next. */
    byte[] getId();

    /** The label of the object last returned by next. */
    String getLabel();

    /** Deletes the following object from the store without returning it. */
    void removeNext();

    /** Releases the iterator. */
    void stop();
}
