/*
 * Stamps an object with a millisecond timestamp, set at construction and renewed by each changed()
 * call.
 */
package works.tonny.mobile.common;

import java.io.Serializable;

public class VersionedObject implements Serializable {

    protected long version = System.currentTimeMillis();

    public void changed() {
        version = System.currentTimeMillis();
    }

    public long getVersion() {
        return version;
    }


}
