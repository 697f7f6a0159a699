/**
 * Plain record pairing an index with a key string and a value string.
 */
public final class KeyValue
{
    public int index;
    public String key;
    public String value;
}
