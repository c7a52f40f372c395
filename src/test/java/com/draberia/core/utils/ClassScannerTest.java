/*
 * Checks the scanner builder: reading options back, the root class loader default, copying with
 * from, value-based equality, replacing versus appending lists, and rejecting null input. Most
 * tests start from full(), which sets every option except the root class loader. The shared
 * predicate constants let the tests check identity with assertSame.
 */
package com.draberia.core.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableList;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.Optional;

import org.junit.jupiter.api.Test;

class ClassScannerTest {
    /**
     * Held in constants so every build receives the same object; two separately written lambdas
     * are different objects, as the lambda test further down relies on.
     */
    private static final Predicate<Class<?>> CLASS_PREDICATE = c -> true;
    private static final Predicate<String> FILE_PREDICATE = f -> true;

    /**
     * Stands for a caller's own options type: one annotation and nothing else set.
     */
    private static final class PartialOptions extends AbstractClassScanner {
        @Override
        public ImmutableList<Class<?>> getAnnotatedWith() {
            return ImmutableList.of(Deprecated.class);
        }

        @Override
        public ImmutableList<Class<?>> getAssignableFrom() {
            return ImmutableList.of();
        }

        @Override
        public Predicate<Class<?>> getClassPredicate() {
            return null;
        }

        @Override
        public Predicate<String> getFilePredicate() {
            return null;
        }

        @Override
        public Optional<Boolean> getIgnoreNoClassDefFoundError() {
            // An empty Optional counts as missing, so from leaves a flag set earlier untouched.
            return Optional.empty();
        }

        @Override
        public ClassLoader getRootClassloader() {
            // A null loader also counts as missing; fromAppendsListsAndSkipsMissingValues expects
            // the previous value to survive.
            return null;
        }
    }

    /**
     * Returns the builder rather than a scanner, so a test can change or add options before
     * calling build.
     */
    private static ClassScanner.Builder full() {
        return ClassScanner.builder().addAnnotatedWith(Deprecated.class).addAssignableFrom(Runnable.class)
                .classPredicate(CLASS_PREDICATE).filePredicate(FILE_PREDICATE).ignoreNoClassDefFoundError(true);
    }

    @Test
    void buildsAndReadsBackOptions() {
        final ClassScanner scanner = full().build();
        assertEquals(ImmutableList.of(Deprecated.class), scanner.getAnnotatedWith());
        assertEquals(ImmutableList.of(Runnable.class), scanner.getAssignableFrom());
        assertSame(CLASS_PREDICATE, scanner.getClassPredicate());
        assertSame(FILE_PREDICATE, scanner.getFilePredicate());
        assertEquals(Optional.of(true), scanner.getIgnoreNoClassDefFoundError());
    }

    @Test
    void rootClassloaderDefaultsOnlyWhenUnset() throws Exception {
        final Thread thread = Thread.currentThread();
        final ClassLoader before = thread.getContextClassLoader();
        // A fresh, empty URLClassLoader cannot match the default by chance, which makes the
        // assertSame below meaningful.
        try (URLClassLoader context = new URLClassLoader(new URL[0])) {
            thread.setContextClassLoader(context);
            final ClassScanner unset = ClassScanner.builder().build();
            // An explicit null must be kept, not replaced by the default; the test also expects
            // the two scanners to differ.
            final ClassScanner setNull = ClassScanner.builder().rootClassloader(null).build();
            assertSame(context, unset.getRootClassloader());
            assertNull(setNull.getRootClassloader());
            assertNotEquals(unset, setNull);
        } finally {
            // Restores the saved loader so later tests on this thread see the original context.
            thread.setContextClassLoader(before);
        }
    }

    @Test
    void fromCopiesAnotherScanner() {
        // Adds a root class loader that differs from the default, so the copy check covers that
        // option as well.
        final ClassScanner source = full().rootClassloader(ClassLoader.getPlatformClassLoader()).build();
        assertEquals(source, ClassScanner.builder().from(source).build());
    }

    @Test
    void equalValuesGiveEqualScanners() {
        final ClassScanner first = full().build();
        final ClassScanner second = full().build();
        assertEquals(first, second);
        // hashCode and toString must also depend only on the option values, not on which builder
        // produced them.
        assertEquals(first.hashCode(), second.hashCode());
        assertEquals(first.toString(), second.toString());
    }

    @Test
    void listsAreReplacedOrAppendedAndEachBuildIsNew() {
        final ClassScanner.Builder builder = ClassScanner.builder().addAnnotatedWith(Deprecated.class)
                .addAssignableFrom(Runnable.class);
        // Built before the builder changes, to show that later setters do not reach an existing
        // scanner.
        final ClassScanner earlier = builder.build();
        // The plain setter replaces the whole list and add appends to it: [Deprecated] becomes
        // [Override], then [Override, FunctionalInterface].
        builder.annotatedWith(ImmutableList.of(Override.class)).addAnnotatedWith(FunctionalInterface.class)
                .assignableFrom(ImmutableList.of(Cloneable.class)).addAssignableFrom(AutoCloseable.class);
        final ClassScanner later = builder.build();
        assertEquals(ImmutableList.of(Override.class, FunctionalInterface.class), later.getAnnotatedWith());
        assertEquals(ImmutableList.of(Cloneable.class, AutoCloseable.class), later.getAssignableFrom());
        assertEquals(ImmutableList.of(Deprecated.class), earlier.getAnnotatedWith());
        assertEquals(ImmutableList.of(Runnable.class), earlier.getAssignableFrom());
    }

    @Test
    void emptyOptionalClearsFlag() {
        // Unlike from, an explicit Optional.empty() clears a flag that was already set to true.
        final ClassScanner scanner = full().ignoreNoClassDefFoundError(Optional.empty()).build();
        assertFalse(scanner.getIgnoreNoClassDefFoundError().isPresent());
    }

    @Test
    void fromAppendsListsAndSkipsMissingValues() {
        // Lists are appended without removing duplicates: full() gives [Deprecated], and each from
        // adds one more Deprecated, so three entries result.
        final ClassScanner scanner = full().from(new PartialOptions()).from(new PartialOptions()).build();
        assertEquals(ImmutableList.of(Deprecated.class, Deprecated.class, Deprecated.class),
                scanner.getAnnotatedWith());
        assertSame(CLASS_PREDICATE, scanner.getClassPredicate());
        assertSame(FILE_PREDICATE, scanner.getFilePredicate());
        assertEquals(Optional.of(true), scanner.getIgnoreNoClassDefFoundError());
        // The root loader is never set, and the null from PartialOptions is not copied, so the
        // scanner reads the context loader.
        assertSame(Thread.currentThread().getContextClassLoader(), scanner.getRootClassloader());
    }

    @Test
    void separateLambdasDifferAndNullsAreNotPrinted() {
        final ClassScanner first = ClassScanner.builder().classPredicate(c -> true).rootClassloader(null).build();
        final ClassScanner second = ClassScanner.builder().classPredicate(c -> true).rootClassloader(null).build();
        // Predicates are compared as objects, so two lambdas that behave the same still make the
        // scanners unequal.
        assertNotEquals(first, second);
        // Null predicates, an empty flag and a null loader are left out of the printed form, while
        // the two lists are printed even when empty.
        assertEquals("ClassScanner{annotatedWith=[], assignableFrom=[]}",
                ClassScanner.builder().rootClassloader(null).build().toString());
    }

    @Test
    void nullElementAndNullSourceAreRejected() {
        // The cast selects the single-class overload, so a null element is rejected at once.
        assertThrows(NullPointerException.class, () -> ClassScanner.builder().addAnnotatedWith((Class<?>) null));
        final NullPointerException e = assertThrows(NullPointerException.class,
                () -> ClassScanner.builder().from(null));
        // The message names the rejected argument.
        assertEquals("instance", e.getMessage());
    }
}
