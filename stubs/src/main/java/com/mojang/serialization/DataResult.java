// Stand-in for Mojang's DataFixerUpper DataResult (com.mojang.serialization), written for this project.
package com.mojang.serialization;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

/** Either a successful value or an error message (optionally with a partial value). */
public final class DataResult<R> {
    /** The error side: its message and, maybe, a partial result. */
    public record Error<R>(Supplier<String> messageSupplier, Optional<R> partialValue) {
        public String message() {
            return messageSupplier.get();
        }

        @Override
        public String toString() {
            return "DataResult.Error['" + message() + "'" + partialValue.map(p -> ": " + p).orElse("") + "]";
        }
    }

    private final R value;          // the success value (may be null)
    private final Error<R> error;   // null on success

    private DataResult(R value, Error<R> error) {
        this.value = value;
        this.error = error;
    }

    public static <R> DataResult<R> success(R value) {
        // Unlike DFU's DataResult, no Lifecycle is stored, so success and error take no lifecycle
        // argument.
        return new DataResult<>(value, null);
    }

    public static <R> DataResult<R> error(Supplier<String> message) {
        return new DataResult<>(null, new Error<>(message, Optional.empty()));
    }

    public static <R> DataResult<R> error(Supplier<String> message, R partial) {
        return new DataResult<>(null, new Error<>(message, Optional.ofNullable(partial)));
    }

    public boolean isSuccess() {
        return error == null;
    }

    public boolean isError() {
        return error != null;
    }

    public Optional<R> result() {
        return error == null ? Optional.ofNullable(value) : Optional.empty();
    }

    public Optional<Error<R>> error() {
        return Optional.ofNullable(error);
    }

    public DataResult<R> ifSuccess(Consumer<? super R> consumer) {
        if (error == null) consumer.accept(value);
        return this;
    }

    public DataResult<R> ifError(Consumer<? super Error<R>> consumer) {
        if (error != null) consumer.accept(error);
        return this;
    }

    public <T> DataResult<T> map(Function<? super R, ? extends T> f) {
        if (error == null) return success(f.apply(value));
        return new DataResult<>(null, new Error<>(error.messageSupplier(), error.partialValue().map(f)));
    }

    public <T> DataResult<T> flatMap(Function<? super R, ? extends DataResult<T>> f) {
        if (error == null) return f.apply(value);
        if (error.partialValue().isEmpty()) return error(error.messageSupplier());
        DataResult<T> second = f.apply(error.partialValue().get());
        if (second.error == null) return error(error.messageSupplier(), second.value);
        Supplier<String> first = error.messageSupplier();
        return new DataResult<>(null, new Error<>(() -> first.get() + "; " + second.error.message(),
                second.error.partialValue()));
    }

    /** The value, or throws IllegalStateException with the error message. */
    public R getOrThrow() {
        return getOrThrow(IllegalStateException::new);
    }

    public <E extends Throwable> R getOrThrow(Function<String, E> exception) throws E {
        if (error != null) throw exception.apply(error.message());
        return value;
    }

    public Optional<R> resultOrPartial() {
        return error == null ? Optional.ofNullable(value) : error.partialValue();
    }

    @Override
    public String toString() {
        return error == null ? "DataResult.Success[" + value + "]" : error.toString();
    }
}
