/*
 * Holds snackbar data mapped by Gson, with an optional nested action whose button label comes from
 * the key buttonText.
 */
package cyrivia.plugin.view.inswave.model

import com.google.gson.annotations.SerializedName

data class SnackModel(
    @SerializedName("message") val message: String?,
    @SerializedName("time") val time: Int?,
    @SerializedName("action") val action: ActionModel?
) {

    /**
     * The JSON key buttonText fills the property btnText, so the two names differ.
     */
    data class ActionModel(
        @SerializedName("buttonText") val btnText: String?,
        @SerializedName("onClickEvent") val onClickEvent: String?
    )
}
