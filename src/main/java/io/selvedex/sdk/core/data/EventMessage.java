package io.selvedex.sdk.core.data;

/**
 * One keyed write to the SDK storage. A null value removes the key.
 */
public final class EventMessage {
    public final String key;
    public final Object value;
    /** The kind of write, 5 for a storage write. */
    public final int code;
    /** The class that wrote it. */
    public final String source;
    /** False keeps the value in memory only; true also writes it to the backend on commit. */
    public final boolean persistent;

    /**
     * All fields are final; a write cannot be changed after it is built.
     */
    public EventMessage(String key, Object value, int code, String source, boolean persistent) {
        this.key = key;
        this.value = value;
        this.code = code;
        this.source = source;
        this.persistent = persistent;
    }
}
