/*
 * Request outcomes; NOTLOGIN marks an HTTP 401 or a missing or expired login.
 */
package app.rest;

public enum Status {
    SUCCESS, FAIL, NOTLOGIN;
}
