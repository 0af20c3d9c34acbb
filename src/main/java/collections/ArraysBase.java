package collections;

/** Base of the array helper classes. */
public abstract class ArraysBase {
}
