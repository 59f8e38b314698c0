/* Thrown when the staff server refuses the session (401 or 403). */
package app.bridge;

public final class ApiException extends Exception {
}
