/*
 * Builds a scanner, then seeds a second builder from it and changes one setting, to show that
 * later setters overwrite copied values.
 */
package com.draberia.core.utils;

/**
 * Builds a scanner, copies it into a second one with one option changed, and prints both.
 */
public final class ClassScannerExample {
    private ClassScannerExample() {
    }

    /**
     * Runs the example.
     *
     * @param args unused
     */
    public static void main(final String[] args) {
        final ClassScanner first = ClassScanner.builder()
                .addAnnotatedWith(Deprecated.class)
                .addAssignableFrom(Runnable.class)
                .filePredicate(name -> name.endsWith(".class"))
                .ignoreNoClassDefFoundError(true)
                .build();
        // from copies every option of first; the call after it replaces only the flag.
        final ClassScanner second = ClassScanner.builder().from(first).ignoreNoClassDefFoundError(false).build();
        System.out.println(first);
        System.out.println(second);
        // The flag is the only difference between the two scanners.
        System.out.println("equal: " + first.equals(second));
    }
}
