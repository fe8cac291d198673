package dk.zenberia.oxalis.as4.util;

import java.util.Arrays;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

/**
 * apply yields the elements; callers may invoke it more than once.
 */
public interface DataPairs<T> {

    Iterable<T> apply();

    /**
     * The same iterable is returned on every apply call, without copying.
     */
    static <E> DataPairs<E> from(Iterable<E> iterable) {
        return () -> iterable;
    }

    /**
     * Mapping is deferred: nothing runs until apply, and each apply call maps the source again
     * into a new list, so the function runs once per element per call.
     */
    default <E> DataPairs<E> map(final Function<? super T, E> mapper) {
        return () -> StreamSupport.stream(apply().spliterator(), false)
            .map(mapper::apply)
            .collect(Collectors.toList())
        ;
    }

    /**
     * Functional interfaces like {@link java.util.function.Function} but with multiple in-parameters,
     * and helpers turning them into functions over tuples.
     */
    interface Fun {

        /**
         * Function taking two arguments.
         */
        @FunctionalInterface
        interface Fun2<T1, T2, R> {
            R apply(final T1 t1, final T2 t2);
        }

        /**
         * Function taking three arguments.
         */
        @FunctionalInterface
        interface Fun3<T1, T2, T3, R> {
            R apply(final T1 t1, final T2 t2, final T3 t3);
        }

        /**
         * Turns a two-argument function into a function over {@link Tuple2}.
         */
        static <T1, T2, R> Function<Tuple2<T1, T2>, R> unpack(Fun2<T1, T2, R> method) {
            // Lets a two-argument function be passed to map over a sequence of Tuple2.
            return t -> method.apply(t.t1, t.t2);
        }

        /**
         * Turns a three-argument function into a function over {@link Tuple3}.
         */
        static <T1, T2, T3, R> Function<Tuple3<T1, T2, T3>, R> unpack(Fun3<T1, T2, T3, R> method) {
            return t -> method.apply(t.t1, t.t2, t.t3);
        }

    }

    /**
     * Creates a tuple of two elements.
     *
     * @see Fun
     */
    static <T1, T2> Tuple2<T1, T2> tuple(T1 t1, T2 t2) {
        return new Tuple2<>(t1, t2);
    }

    /**
     * Creates a tuple of three elements.
     *
     * @see Fun
     */
    static <T1, T2, T3> Tuple3<T1, T2, T3> tuple(T1 t1, T2 t2, T3 t3) {
        return new Tuple3<>(t1, t2, t3);
    }

    abstract class Tuple {

        /**
         * Prints the class, element simple type names, then values, e.g. tuple("a", 1) gives
         * "class ...Tuple2<String,Integer> {{a,1}}". A null element throws NullPointerException.
         */
        final String returnTupleAsString(Object... variables) {
            return getClass().toString() + "<"
                + Arrays.stream(variables).map(r -> r.getClass().getSimpleName()).collect(Collectors.joining(","))
                + "> {{" +
                Arrays.stream(variables).map(Object::toString).collect(Collectors.joining(","))
                + "}}";
        }

        /**
         * @see #returnTupleAsString(Object...)
         */
        public abstract String toString();
    }

    /**
     * Has no equals or hashCode, so two tuples with equal elements still compare by identity.
     */
    final class Tuple2<T1, T2> extends Tuple {

        public final T1 t1;
        public final T2 t2;

        /* use tuple(t1,t2) */
        public Tuple2(T1 t1, T2 t2) {
            this.t1 = t1;
            this.t2 = t2;
        }

        @Override
        public String toString() {
            return returnTupleAsString(t1, t2);
        }
    }

    final class Tuple3<T1, T2, T3> extends Tuple {
        public final T1 t1;
        public final T2 t2;
        public final T3 t3;

        public Tuple3(T1 t1, T2 t2, T3 t3) {
            this.t1 = t1;
            this.t2 = t2;
            this.t3 = t3;
        }
        @Override
        public String toString() {
            return returnTupleAsString(t1, t2, t3);
        }
    }
}
