package app.stream;

/**
 * The bytes that a Sink takes and a Source fills.
 */
public final class Buffer {
}
