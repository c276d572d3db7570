/*
 * Stand-in for the messaging SDK's task type, under the name the app's decompiled code calls:
 * c adds a completion listener, o tells success, j gives the failure and k the result.
 */
package u2;

public class i_2<T> {
    private final T result;
    private final Exception exception;

    public i_2(T result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    public i_2<T> c(d_2<T> listener) {
        listener.a(this);
        return this;
    }

    public boolean o() {
        return exception == null;
    }

    public Exception j() {
        return exception;
    }

    public T k() {
        return result;
    }
}
