/*
 * Holds a reference to an AWT EventQueue, null until it is assigned.
 */
import java.awt.EventQueue;

final class EventSource {
    EventQueue eventQueue;
}
