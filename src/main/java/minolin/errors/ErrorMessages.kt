/*
 * Builds each message from its number alone, for any integer given.
 */
package minolin.errors

/**
 * The SDK's numbered error messages. Their wording is kept out of the code; a message names its
 * number only.
 */
object ErrorMessages {
    fun getMessage(number: Int): String = "MinoLin error message $number"
}
