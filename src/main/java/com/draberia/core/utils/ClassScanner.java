package com.draberia.core.utils;

import com.draberia.core.feature.Nullable;
import com.google.common.base.MoreObjects;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableList;
import com.google.errorprone.annotations.CanIgnoreReturnValue;

import java.util.Objects;
import java.util.Optional;

import javax.annotation.CheckReturnValue;
import javax.annotation.ParametersAreNonnullByDefault;
import javax.annotation.concurrent.Immutable;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * Immutable set of options for a class scan, made only through Builder. The predicates and
 * classloader are held by reference.
 */
@ParametersAreNonnullByDefault
@CheckReturnValue
@Immutable
public final class ClassScanner extends AbstractClassScanner {
    private final ImmutableList<Class<?>> annotatedWith;

    private final ImmutableList<Class<?>> assignableFrom;

    @Nullable
    private final Predicate<Class<?>> classPredicate;

    @Nullable
    private final Predicate<String> filePredicate;

    /**
     * Null means no choice was made. The getter exposes this as an empty Optional rather than
     * defaulting to false.
     */
    @javax.annotation.Nullable
    private final Boolean ignoreNoClassDefFoundError;

    @Nullable
    private final ClassLoader rootClassloader;

    private ClassScanner(final Builder builder) {
        // The lists are built once here and are never null. An empty builder gives an empty list.
        this.annotatedWith = builder.annotatedWith.build();
        this.assignableFrom = builder.assignableFrom.build();
        this.classPredicate = builder.classPredicate;
        this.filePredicate = builder.filePredicate;
        this.ignoreNoClassDefFoundError = builder.ignoreNoClassDefFoundError;
        // An explicitly set root classloader is kept even when it is null. Only an unset one falls
        // back to the value from AbstractClassScanner, so null and "not set" build different
        // scanners.
        this.rootClassloader = builder.rootClassloaderIsSet() ? builder.rootClassloader
                : super.getRootClassloader();
    }

    @Override
    public ImmutableList<Class<?>> getAnnotatedWith() {
        return annotatedWith;
    }

    @Override
    public ImmutableList<Class<?>> getAssignableFrom() {
        return assignableFrom;
    }

    @Override
    @Nullable
    public Predicate<Class<?>> getClassPredicate() {
        return classPredicate;
    }

    @Override
    @Nullable
    public Predicate<String> getFilePredicate() {
        return filePredicate;
    }

    @Override
    public Optional<Boolean> getIgnoreNoClassDefFoundError() {
        return Optional.ofNullable(ignoreNoClassDefFoundError);
    }

    @Override
    @Nullable
    public ClassLoader getRootClassloader() {
        return rootClassloader;
    }

    /**
     * This instance is equal to all instances of {@code ClassScanner} that have
     * equal attribute values.
     *
     * @return {@code true} if {@code this} is equal to {@code another} instance
     * @see Object#equals(Object)
     */
    @Override
    public boolean equals(@javax.annotation.Nullable final Object another) {
        if (this == another) {
            return true;
        }

        // A subclass instance could pass this instanceof test, but the class is final, so only
        // ClassScanner instances compare equal.
        return another instanceof ClassScanner && equalTo((ClassScanner) another);
    }

    /**
     * Compares the equality of two instances of the same type.
     *
     * @param another The comparison object.
     * @return {@code true} if all fields are equal; {@code false} otherwise.
     */
    private boolean equalTo(final ClassScanner another) {
        // Predicates are compared with their own equals, which for lambdas is identity. Two
        // scanners built from separate but identical lambdas are therefore not equal.
        return annotatedWith.equals(another.annotatedWith)
                && assignableFrom.equals(another.assignableFrom)
                && Objects.equals(classPredicate, another.classPredicate)
                && Objects.equals(filePredicate, another.filePredicate)
                && Objects.equals(ignoreNoClassDefFoundError, another.ignoreNoClassDefFoundError)
                && Objects.equals(rootClassloader, another.rootClassloader);
    }

    /**
     * Calculates hash from each field value.
     *
     * @return hash code
     * @see Object#hashCode()
     */
    @Override
    public int hashCode() {
        int h = 5381;
        // Each step computes h * 33 + fieldHash, with int overflow wrapping. For example, 5381
        // with a first hash of 0 gives 177573.
        h += (h << 5) + annotatedWith.hashCode();
        h += (h << 5) + assignableFrom.hashCode();
        h += (h << 5) + Objects.hashCode(classPredicate);
        h += (h << 5) + Objects.hashCode(filePredicate);
        h += (h << 5) + Objects.hashCode(ignoreNoClassDefFoundError);
        h += (h << 5) + Objects.hashCode(rootClassloader);
        return h;
    }

    /**
     * Prints the immutable value {@code ClassScanner} with attribute values.
     *
     * @return a string representation of this instance
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper("ClassScanner")
                .omitNullValues()
                .add("annotatedWith", annotatedWith)
                .add("assignableFrom", assignableFrom)
                .add("classPredicate", classPredicate)
                .add("filePredicate", filePredicate)
                .add("ignoreNoClassDefFoundError", ignoreNoClassDefFoundError)
                .add("rootClassloader", rootClassloader)
                .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Builds instances of type {@link ClassScanner ClassScanner}. Initialize attributes and
     * then invoke the {@link #build()} method to create an immutable instance.
     *
     * <p>
     * <em>{@code Builder} is not thread-safe and generally should not be stored in a field or
     * collection, but instead used immediately to create instances.</em> <br>
     * Instances created by this builder are immutable.
     */
    @NotThreadSafe
    public static final class Builder {
        /**
         * Bit in optBits recording that rootClassloader was called.
         */
        private static final long OPT_BIT_ROOT_CLASSLOADER = 0x1;

        /**
         * Holds one bit per attribute whose "was set" state cannot be read from the value itself.
         * Only the root classloader uses it.
         */
        private long optBits;

        private ImmutableList.Builder<Class<?>> annotatedWith;
        private ImmutableList.Builder<Class<?>> assignableFrom;

        @javax.annotation.Nullable
        private Predicate<Class<?>> classPredicate;
        @javax.annotation.Nullable
        private Predicate<String> filePredicate;
        @javax.annotation.Nullable
        private Boolean ignoreNoClassDefFoundError;
        @javax.annotation.Nullable
        private ClassLoader rootClassloader;

        /**
         * Starts with empty lists. Every other attribute stays null until set, and the root
         * classloader counts as unset.
         */
        private Builder() {
            this.annotatedWith = ImmutableList.builder();
            this.assignableFrom = ImmutableList.builder();
        }

        /**
         * Fill a builder with attribute values from the provided {@code AbstractClassScanner}
         * instance. Regular attribute values will be replaced with those from the given instance.
         * Absent optional values will not replace present values. Collection elements and entries
         * will be added, not replaced.
         *
         * @param instance The instance from which to copy values
         * @return A reference to this Builder
         */
        @CanIgnoreReturnValue
        public final Builder from(final AbstractClassScanner instance) {
            Objects.requireNonNull(instance, "instance");
            // The lists are appended to, not replaced. Calling from twice, or after
            // addAnnotatedWith, keeps every earlier element, including duplicates.
            addAllAnnotatedWith(instance.getAnnotatedWith());
            addAllAssignableFrom(instance.getAssignableFrom());
            final Predicate<Class<?>> classPredicateValue = instance.getClassPredicate();
            // A null predicate on the source leaves any predicate already set on this builder in
            // place.
            if (classPredicateValue != null) {
                classPredicate(classPredicateValue);
            }
            final Predicate<String> filePredicateValue = instance.getFilePredicate();
            if (filePredicateValue != null) {
                filePredicate(filePredicateValue);
            }
            final Optional<Boolean> ignoreNoClassDefFoundErrorOptional = instance.getIgnoreNoClassDefFoundError();
            // An absent value is skipped so that it does not clear a value already set on this
            // builder.
            if (ignoreNoClassDefFoundErrorOptional.isPresent()) {
                ignoreNoClassDefFoundError(ignoreNoClassDefFoundErrorOptional);
            }
            final ClassLoader rootClassloaderValue = instance.getRootClassloader();
            // A null root classloader on the source is not copied. The bit stays unset, so the
            // built scanner takes the default rather than null.
            if (rootClassloaderValue != null) {
                rootClassloader(rootClassloaderValue);
            }
            return this;
        }

        /**
         * Adds one element to {@code annotatedWith} list.
         *
         * @param element A annotatedWith element
         * @return {@code this} builder for use in a chained invocation
         */
        @CanIgnoreReturnValue
        public final Builder addAnnotatedWith(final Class<?> element) {
            // ImmutableList.Builder rejects null elements with a NullPointerException, here and in
            // the other add methods.
            annotatedWith.add(element);
            return this;
        }

        /**
         * Adds elements to {@code annotatedWith} list.
         *
         * @param elements An array of annotatedWith elements
         * @return {@code this} builder for use in a chained invocation
         */
        @SafeVarargs
        @CanIgnoreReturnValue
        public final Builder addAnnotatedWith(final Class<?>... elements) {
            annotatedWith.add(elements);
            return this;
        }

        /**
         * Sets or replaces all elements for {@code annotatedWith} list.
         *
         * @param elements An iterable of annotatedWith elements
         * @return {@code this} builder for use in a chained invocation
         */
        @CanIgnoreReturnValue
        public final Builder annotatedWith(final Iterable<? extends Class<?>> elements) {
            // A fresh builder is needed because ImmutableList.Builder cannot remove elements.
            // Everything added before this call is dropped.
            this.annotatedWith = ImmutableList.builder();
            return addAllAnnotatedWith(elements);
        }

        /**
         * Adds elements to {@code annotatedWith} list.
         *
         * @param elements An iterable of annotatedWith elements
         * @return {@code this} builder for use in a chained invocation
         */
        @CanIgnoreReturnValue
        public final Builder addAllAnnotatedWith(final Iterable<? extends Class<?>> elements) {
            this.annotatedWith.addAll(elements);
            return this;
        }

        /**
         * Adds one element to {@code assignableFrom} list.
         *
         * @param element A assignableFrom element
         * @return {@code this} builder for use in a chained invocation
         */
        @CanIgnoreReturnValue
        public final Builder addAssignableFrom(final Class<?> element) {
            assignableFrom.add(element);
            return this;
        }

        /**
         * Adds elements to {@code assignableFrom} list.
         *
         * @param elements An array of assignableFrom elements
         * @return {@code this} builder for use in a chained invocation
         */
        @SafeVarargs
        @CanIgnoreReturnValue
        public final Builder addAssignableFrom(final Class<?>... elements) {
            assignableFrom.add(elements);
            return this;
        }

        /**
         * Sets or replaces all elements for {@code assignableFrom} list.
         *
         * @param elements An iterable of assignableFrom elements
         * @return {@code this} builder for use in a chained invocation
         */
        @CanIgnoreReturnValue
        public final Builder assignableFrom(final Iterable<? extends Class<?>> elements) {
            this.assignableFrom = ImmutableList.builder();
            return addAllAssignableFrom(elements);
        }

        /**
         * Adds elements to {@code assignableFrom} list.
         *
         * @param elements An iterable of assignableFrom elements
         * @return {@code this} builder for use in a chained invocation
         */
        @CanIgnoreReturnValue
        public final Builder addAllAssignableFrom(final Iterable<? extends Class<?>> elements) {
            this.assignableFrom.addAll(elements);
            return this;
        }

        /**
         * Initializes the value for the {@link AbstractClassScanner#getClassPredicate() classPredicate} attribute.
         *
         * @param classPredicate The value for classPredicate
         * @return {@code this} builder for use in a chained invocation
         */
        @CanIgnoreReturnValue
        public final Builder classPredicate(@Nullable final Predicate<Class<?>> classPredicate) {
            this.classPredicate = classPredicate;
            return this;
        }

        /**
         * Initializes the value for the {@link AbstractClassScanner#getFilePredicate() filePredicate} attribute.
         *
         * @param filePredicate The value for filePredicate
         * @return {@code this} builder for use in a chained invocation
         */
        @CanIgnoreReturnValue
        public final Builder filePredicate(@Nullable final Predicate<String> filePredicate) {
            this.filePredicate = filePredicate;
            return this;
        }

        /**
         * Initializes the optional value {@link AbstractClassScanner#getIgnoreNoClassDefFoundError() ignoreNoClassDefFoundError} to ignoreNoClassDefFoundError.
         *
         * @param ignoreNoClassDefFoundError The value for ignoreNoClassDefFoundError
         * @return {@code this} builder for use in a chained invocation
         */
        @CanIgnoreReturnValue
        public final Builder ignoreNoClassDefFoundError(final boolean ignoreNoClassDefFoundError) {
            this.ignoreNoClassDefFoundError = ignoreNoClassDefFoundError;
            return this;
        }

        /**
         * Initializes the optional value {@link AbstractClassScanner#getIgnoreNoClassDefFoundError() ignoreNoClassDefFoundError} to ignoreNoClassDefFoundError.
         *
         * @param ignoreNoClassDefFoundError The value for ignoreNoClassDefFoundError
         * @return {@code this} builder for use in a chained invocation
         */
        @CanIgnoreReturnValue
        public final Builder ignoreNoClassDefFoundError(final Optional<Boolean> ignoreNoClassDefFoundError) {
            // An empty Optional clears any earlier value back to null, which
            // getIgnoreNoClassDefFoundError reports as absent.
            this.ignoreNoClassDefFoundError = ignoreNoClassDefFoundError.orElse(null);
            return this;
        }

        /**
         * Initializes the value for the {@link AbstractClassScanner#getRootClassloader() rootClassloader} attribute.
         *
         * @param rootClassloader The value for rootClassloader
         * @return {@code this} builder for use in a chained invocation
         */
        @CanIgnoreReturnValue
        public final Builder rootClassloader(@Nullable final ClassLoader rootClassloader) {
            this.rootClassloader = rootClassloader;
            // The bit is set even for a null argument, because null is a valid choice that must
            // not be replaced by the default in the constructor.
            optBits |= OPT_BIT_ROOT_CLASSLOADER;
            return this;
        }

        /**
         * Builds a new {@link ClassScanner ClassScanner}.
         *
         * @return An immutable instance of ClassScanner
         */
        public ClassScanner build() {
            // Each call builds a new instance from the current state, so the builder can be
            // changed and built again.
            return new ClassScanner(this);
        }

        private boolean rootClassloaderIsSet() {
            return (optBits & OPT_BIT_ROOT_CLASSLOADER) != 0;
        }
    }

}
