/**
 * Static, program-wide holder for a shared array of KeyValue items.
 */
public final class SharedData {
   static KeyValue[] items;

}
