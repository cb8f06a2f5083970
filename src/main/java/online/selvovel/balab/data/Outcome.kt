package online.selvovel.balab.data

/** Result of an API call: the value, or a message ready to show to the user. */
sealed class Outcome<out T> {
    data class Ok<out T>(val value: T) : Outcome<T>()
    data class Err(val message: String) : Outcome<Nothing>()
}
