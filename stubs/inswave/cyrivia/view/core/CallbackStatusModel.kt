// Stands in for the host framework's status model, which no registry serves.
package inswave.cyrivia.view.core

data class CallbackStatusModel(val status: String)
