/*
 * Receives the outcome of a request, success or failure, as a Result.
 */
package app.rest;

public interface Callback<T> {
   void onFinished(Result<T> r);
}
