/*
 * Holds two values of one type in fields that can't be reassigned; equals and hashCode both use
 * the elements in order, so (a, b) and (b, a) differ.
 */
package sybeLia;

import java.util.Objects;

/**
 * Two values of one type; equal when both elements are equal.
 */
public class Pair<T> {

    private final T firstElement;
    private final T secondElement;

    public Pair(T firstElement, T secondElement) {
        this.firstElement = firstElement;
        this.secondElement = secondElement;
    }

    public T getFirstElement() {
        return firstElement;
    }

    public T getSecondElement() {
        return secondElement;
    }

    @Override
    public boolean equals(Object o) {
        // Objects.equals treats two null elements as equal, and the type argument is not compared,
        // so a Pair<String> and a Pair<Object> with equal values are equal.
        return o instanceof Pair && Objects.equals(firstElement, ((Pair<?>) o).firstElement)
                && Objects.equals(secondElement, ((Pair<?>) o).secondElement);
    }

    @Override
    public int hashCode() {
        return Objects.hash(firstElement, secondElement);
    }
}
