/*
 * Stand-in for the actor runtime's marker thrown by a method that has handed its continuation
 * token on to a message of its own (Message.getContinuationToken()), so that process() does not
 * resolve it.
 */
package salsa.language.exceptions;

public class CurrentContinuationException extends RuntimeException {
}
