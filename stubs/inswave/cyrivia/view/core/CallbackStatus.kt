// Stands in for the host framework's result statuses, which no registry serves.
package inswave.cyrivia.view.core

enum class CallbackStatus(val errorMsg: String) {
    UNKNOWN("Unknown error."),
    INVALID_PARAM("Invalid parameter."),
    NO_PERMISSION("No permission."),
    NOT_DEFINED_ACTION("Not defined action.");

    val statusModel = CallbackStatusModel(name)
}
