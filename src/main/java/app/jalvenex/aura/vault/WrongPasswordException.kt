/*
 * An exception type with a fixed message for a failed password check.
 */
package app.jalvenex.aura.vault

class WrongPasswordException : Exception("Wrong password")
