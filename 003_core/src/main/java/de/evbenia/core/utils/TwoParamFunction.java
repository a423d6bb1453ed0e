/*
 * Function of two arguments of separate types that returns a result.
 */
package de.evbenia.core.utils;

@FunctionalInterface
public interface TwoParamFunction<A, B, R> {

	R apply(A a, B b);

}
