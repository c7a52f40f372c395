/*
 * Describes the options of a class scan as read-only accessors: two lists that narrow which
 * classes match, two filters that may be absent, a three-state flag and a root class loader. The
 * flag is an Optional so that "not chosen" stays distinct from an explicit false, and a null
 * predicate means that stage does no filtering. Only the root class loader has a body, so an
 * implementation must supply every other value itself.
 */
package com.draberia.core.utils;

import com.draberia.core.feature.Nullable;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableList;

import java.util.Optional;

import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Options of a class scan. {@link ClassScanner} is the immutable implementation, and
 * {@link ClassScanner.Builder#from(AbstractClassScanner)} copies the options of any instance.
 */
@ParametersAreNonnullByDefault
public abstract class AbstractClassScanner {
    /**
     * Classes must carry one of these annotations.
     *
     * @return the annotation classes, never null
     */
    public abstract ImmutableList<Class<?>> getAnnotatedWith();

    /**
     * Classes must be assignable to one of these types.
     *
     * @return the types, never null
     */
    public abstract ImmutableList<Class<?>> getAssignableFrom();

    /**
     * Filter applied to each loaded class.
     *
     * @return the class predicate, or null for none
     */
    @Nullable
    public abstract Predicate<Class<?>> getClassPredicate();

    /**
     * Filter applied to each file name before its class is loaded.
     *
     * @return the file predicate, or null for none
     */
    @Nullable
    public abstract Predicate<String> getFilePredicate();

    /**
     * Whether a NoClassDefFoundError while loading a class is ignored.
     *
     * @return the choice, or empty when none was made
     */
    public abstract Optional<Boolean> getIgnoreNoClassDefFoundError();

    /**
     * The classloader the scan starts from. By default the current thread's context class loader.
     *
     * @return the root classloader, possibly null
     */
    @Nullable
    public ClassLoader getRootClassloader() {
        // Read on each call rather than stored, so the result follows whatever loader the calling
        // thread holds at that moment.
        return Thread.currentThread().getContextClassLoader();
    }
}
