/*
 * Unchecked exception type that adds no fields, messages or constructors of its own.
 */
package app.ui2;

public final class InternalException extends RuntimeException
{
}
