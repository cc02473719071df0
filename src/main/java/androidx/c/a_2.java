package androidx.c;

/**
 * The map the transition code keys by scene root.
 */
public class a_2<K, V> extends androidx.collection.ArrayMap<K, V> {
}
