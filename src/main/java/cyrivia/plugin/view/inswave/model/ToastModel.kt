/*
 * Holds toast data mapped by Gson: a message and an optional time, both nullable.
 */
package cyrivia.plugin.view.inswave.model

import com.google.gson.annotations.SerializedName

data class ToastModel(
    @SerializedName("message") val message: String?,
    @SerializedName("time") val time: Int?
    )
