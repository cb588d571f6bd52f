/*
 * Shows a toast, a snackbar or a system notification for an action name and JSON arguments, and
 * reports the outcome through a CallbackContext. execute parses the arguments with Gson inside a
 * coroutine on cyriViaScope, picks the branch by action name, and sends failures through
 * handleException as a CallbackStatus and message. On Android 13 and later a notification needs
 * POST_NOTIFICATIONS first; a missing permission is requested, and onRequestPermissionResult runs
 * the stored notification request again once it is granted. showNotification attaches a broadcast
 * PendingIntent to ViewPluginReceiver that carries a JavaScript snippet. The companion keeps a
 * weak reference to the web view, so evaluateScript can run that snippet after the call has
 * returned.
 */
package cyrivia.plugin.view

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.util.Base64
import android.view.View
import android.webkit.WebView
import android.widget.Toast

import androidx.core.app.NotificationCompat

import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson

import inswave.cyrivia.base.plugin.CyriViaPlugin
import inswave.cyrivia.extension.launchSafety
import inswave.cyrivia.utils.WLog
import inswave.cyrivia.view.core.CallbackContext
import inswave.cyrivia.view.core.CallbackStatus
import inswave.cyrivia.view.core.PermissionHelper

import java.lang.ref.WeakReference

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import cyrivia.plugin.view.inswave.model.NotificationModel
import cyrivia.plugin.view.inswave.model.SnackModel
import cyrivia.plugin.view.inswave.model.ToastModel
import cyrivia.plugin.view.inswave.receiver.ViewPluginReceiver

class ViewPlugin : CyriViaPlugin()
{
    /**
     * Action names that execute dispatches on; any other name is reported as NOT_DEFINED_ACTION.
     */
    private object Action
    {
        const val TOAST = "toast"
        const val SNACK_BAR = "snackBar"
        const val NOTIFICATION = "notification"
    }

    /**
     * These three fields are set only by notification calls and read only by
     * onRequestPermissionResult.
     */
    private lateinit var mAction: String
    private lateinit var mRawArgs: String
    private lateinit var mCallbackContext: CallbackContext

    override fun execute(action: String, rawArgs: String, callbackContext: CallbackContext): Boolean
    {
        // A notification request is stored so onRequestPermissionResult can run it again after the
        // notification permission is granted. A later notification call overwrites it, so only the
        // latest one is replayed. Every other result goes to the call's own callbackContext.
        if (action == Action.NOTIFICATION)
        {
            this.mAction = action
            this.mRawArgs = rawArgs
            this.mCallbackContext = callbackContext
        }

        when (action)
        {
            Action.TOAST ->
            {
                // The toast branch returns true at once; success or error arrives later through
                // callbackContext from the coroutine.
                this.cyriViaScope.launchSafety(
                    work = {
                        val toastData: ToastModel = withContext(Dispatchers.IO) {
                            Gson().fromJson(
                                rawArgs,
                                ToastModel::class.java
                            )
                        }

                        if (toastData.message == null) {
                            handleException(ViewPluginException(CallbackStatus.INVALID_PARAM), callbackContext)
                            return@launchSafety
                        }

                        val showingTime = toastData.time ?: Toast.LENGTH_SHORT

                        Toast.makeText(pluginActivity, toastData.message, showingTime).show()

                        callbackContext.success()
                    },
                    catch = { e ->
                        handleException(ViewPluginException(CallbackStatus.UNKNOWN, e.toString()), callbackContext)
                    }
                )
                return true
            }
            Action.SNACK_BAR ->
            {
                this.cyriViaScope.launchSafety(
                    work = {
                        val snackData: SnackModel = withContext(Dispatchers.IO) {
                            Gson().fromJson(
                                rawArgs,
                                SnackModel::class.java
                            )
                        }

                        if (snackData.message == null) {
                            handleException(ViewPluginException(CallbackStatus.INVALID_PARAM), callbackContext)
                            return@launchSafety
                        }

                        val view = pluginActivity.findViewById<View>(android.R.id.content)

                        if (snackData.action == null)
                        {
                            // time == 1 shows the long duration, anything else the short one
                            val showingTime = if ((snackData.time ?: -1) == 1) Snackbar.LENGTH_LONG else Snackbar.LENGTH_SHORT
                            Snackbar.make(view, snackData.message, showingTime).show()
                        }
                        else
                        {
                            val snackAction = snackData.action
                            // With an action button the snackbar stays until dismissed, so the
                            // time field is ignored here.
                            Snackbar.make(view, snackData.message, Snackbar.LENGTH_INDEFINITE)
                                .setAction(snackAction.btnText) {
                                    // Tapping the button runs the action's onClickEvent string as
                                    // JavaScript in the plugin's web view.
                                    webView.evaluateJavascript(snackAction.onClickEvent!!, null)
                                }
                                .show()
                        }

                        callbackContext.success()
                    },
                    catch = { e ->
                        handleException(ViewPluginException(CallbackStatus.UNKNOWN, e.toString()), callbackContext)
                    }
                )
                return true
            }
            Action.NOTIFICATION ->
            {
                this.cyriViaScope.launchSafety(
                    work = {
                        val data = Gson().fromJson(rawArgs, NotificationModel::class.java)
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                        {
                            val isPermit = checkAndroid13NotificationPermission()
                            if (isPermit)
                            {
                                showNotification(data, callbackContext)
                            }
                            else
                            {
                                // This exception reaches the catch block below, so the caller gets
                                // NO_PERMISSION while the permission dialog is still open.
                                throw ViewPluginException(CallbackStatus.NO_PERMISSION)
                            }
                        }
                        else
                        {
                            showNotification(data, callbackContext)
                        }
                    },
                    catch = { e ->
                        handleException(e, callbackContext)
                    }
                )
                return true
            }
            else -> handleException(
                ViewPluginException(CallbackStatus.NOT_DEFINED_ACTION, "Request Action: $action"), callbackContext
            )
        }

        return true
    }

    /**
     * Returns true if POST_NOTIFICATIONS is already held. Otherwise it starts a request under
     * REQUEST_CODE_NOTIFICATION and returns false, and the answer later arrives in
     * onRequestPermissionResult.
     */
    internal fun checkAndroid13NotificationPermission(): Boolean
    {
        val requestedPermissions: Array<String> = arrayOf(android.Manifest.permission.POST_NOTIFICATIONS)

        return if (PermissionHelper.hasPermission(this, requestedPermissions[0]))
        {
            true
        }
        else
        {
            PermissionHelper.requestPermissions(this, REQUEST_CODE_NOTIFICATION, requestedPermissions)
            false
        }
    }

    override fun onRequestPermissionResult(requestCode: Int, permissions: MutableMap<String, Boolean>)
    {
        super.onRequestPermissionResult(requestCode, permissions)

        if (requestCode == REQUEST_CODE_NOTIFICATION)
        {
            // Any false value counts as a denial. For example, {POST_NOTIFICATIONS=true} replays
            // the request, and {POST_NOTIFICATIONS=false} reports NO_PERMISSION.
            val isDeniedPermission = permissions.values.any { it == false }

            if (!isDeniedPermission)
            {
                // Permission granted: run the pending request again
                try
                {
                    // The replay goes through execute again, so the permission check runs a second
                    // time before showNotification.
                    this.execute(mAction, mRawArgs, mCallbackContext)
                }
                catch (e: Exception)
                {
                    handleException(e, mCallbackContext)
                }
            }
            else
            {
                handleException(ViewPluginException(CallbackStatus.NO_PERMISSION), mCallbackContext)
            }
        }
    }

    internal fun showNotification(data: NotificationModel, callbackContext: CallbackContext)
    {
        val channelId = "channel_matrix_plugin"
        // All notifications use this one fixed channel id, which is created further down on
        // Android 8.0 and later.
        val nb = NotificationCompat.Builder(pluginActivity, channelId)
            .setContentTitle(data.title ?: "")
            .setContentText(data.message ?: "")
            .setDefaults(Notification.DEFAULT_SOUND)
            .setPriority(Notification.PRIORITY_MAX)
            .setSmallIcon(this.getResourceID("logo", "mipmap"))
            .setAutoCancel(true)

        val script = data.action ?: ""

        WLog.d(TAG, "NOTIFICATION action script = $script")

        // The web view is stored only while the reference is empty. A second plugin instance with
        // a script keeps the first web view until onDestroy clears it.
        if (script.isNotEmpty() && notificationWebView == null)
        {
            notificationWebView = WeakReference<WebView>(this.webView)
        }

        val intent = Intent(pluginActivity, ViewPluginReceiver::class.java).apply {
            action = ViewPluginReceiver.ACTION_NOTIFICATION
            putExtra(ViewPluginReceiver.KEY_SCRIPT, script)
        }

        // From Android 12 a PendingIntent must declare its mutability. UPDATE_CURRENT replaces the
        // extras of a matching existing intent, so a tap runs the latest notification's script.
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        else
            PendingIntent.FLAG_UPDATE_CURRENT

        // The fixed request code, together with the same receiver class and intent action, makes
        // every notification's intent match the earlier one.
        val pendingIntentRequestCode = 5001

        val pendingIntent = PendingIntent.getBroadcast(pluginActivity, pendingIntentRequestCode, intent, flags)

        nb.setContentIntent(pendingIntent)

        if (data.icon != null)
        {
            var bitmap: Bitmap? = null
            try
            {
                // The icon is a data URI; decode the Base64 part after the comma
                val bitmapString = data.icon.substring(data.icon.indexOf(",") + 1)
                val bitmapBytes = Base64.decode(bitmapString, Base64.DEFAULT)
                // decodeByteArray returns null for bytes that are not an image, so the large icon
                // is then left unset.
                bitmap = BitmapFactory.decodeByteArray(bitmapBytes, 0, bitmapBytes.size)
            }
            catch (iae: IllegalArgumentException)
            {
                WLog.e(TAG, iae.message!!)
            }

            if (bitmap != null)
            {
                nb.setLargeIcon(bitmap)
            }
        }
        else
        {
            WLog.e(TAG, "notification large icon is null")
        }

        val nm = pluginActivity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // If the user has switched off notifications for the app, nothing is posted and
        // NO_PERMISSION is raised instead.
        val isNotificationsEnabled = nm.areNotificationsEnabled()

        if (isNotificationsEnabled)
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                val channelName = try {
                    // The app name resource becomes the channel name; if the lookup fails,
                    // "Notification" is used.
                    pluginActivity.resources.getString(getResourceID("CyriViaConfig_AppName", "string"))
                } catch (e: Exception) {
                    WLog.e(e)
                    "Notification"
                }

                // Creating a channel with an id that already exists is allowed, so this runs on
                // every call.
                nm.createNotificationChannel(NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH))
            }

            // The fixed id 0 means each new notification replaces the one shown before.
            nm.notify(0, nb.build())

            callbackContext.success()
        }
        else
        {
            // The exception goes up to the launchSafety catch in execute, which passes this
            // message to the callback.
            throw ViewPluginException(CallbackStatus.NO_PERMISSION, "Please turn on the notification settings of the app.")
        }
    }

    /**
     * A ViewPluginException keeps its own status and message; any other throwable is logged and
     * reported as UNKNOWN with its toString text.
     */
    private fun handleException(cause: Throwable, callbackContext: CallbackContext)
    {
        if (cause is ViewPluginException)
        {
            callbackContext.error(cause.getStatusModel(), cause.errorMessage())
        }
        else
        {
            cause.printStackTrace()
            callbackContext.error(CallbackStatus.UNKNOWN, cause.toString())
        }
    }

    override fun onDestroy()
    {
        // Clearing the shared reference means evaluateScript does nothing after the plugin is
        // destroyed.
        if (notificationWebView != null)
        {
            notificationWebView = null
        }

        super.onDestroy()
    }

    companion object
    {
        private val TAG: String = ViewPlugin::class.java.simpleName

        private const val REQUEST_CODE_NOTIFICATION: Int = 2000

        // The companion holds this reference, so every instance shares it. It is weak, so it does
        // not keep the web view alive.
        private var notificationWebView: WeakReference<WebView>? = null

        // Runs the script only while the reference is set and the web view has not been collected;
        // otherwise the call does nothing.
        fun evaluateScript(script: String)
        {
            if (notificationWebView != null)
            {
                notificationWebView?.get()?.evaluateJavascript(script, null)
            }
        }
    }
}
