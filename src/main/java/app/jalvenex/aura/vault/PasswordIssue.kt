/*
 * Lists distinct password problems as constants, one per issue.
 */
package app.jalvenex.aura.vault

enum class PasswordIssue {
    TooShort,
    OnlyDigits,
    RepeatedChar,
    NotAPin,
}
