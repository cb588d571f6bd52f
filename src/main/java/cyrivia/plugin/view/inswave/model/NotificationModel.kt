/*
 * Holds notification data that Gson maps from the JSON keys title, message, icon and action; any
 * of them may be null.
 */
package cyrivia.plugin.view.inswave.model

import com.google.gson.annotations.SerializedName

data class NotificationModel(
    @SerializedName("title") val title: String?,
    @SerializedName("message") val message: String?,
    @SerializedName("icon") val icon: String?,
    @SerializedName("action") val action: String?
    )
