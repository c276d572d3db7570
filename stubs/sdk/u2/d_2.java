/*
 * Stand-in for the messaging SDK's completion listener, under the name the app's decompiled code calls.
 */
package u2;

public interface d_2<T> {
    void a(i_2<T> task);
}
