package ru.telrovio.app

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import android.webkit.CookieManager
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlin.concurrent.thread

class MyFirebaseMessagingService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        registerTokenWithServer(applicationContext, token)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val data = message.data
        val title = message.notification?.title ?: data["title"] ?: getString(R.string.app_name)
        val body = message.notification?.body ?: data["body"]

        val manager = getSystemService(NotificationManager::class.java)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(
                NotificationChannel(
                    CHANNEL_ID,
                    getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_DEFAULT
                )
            )
        }

        // MainActivity.consumeLaunchRequest reads these extras: a deep link, else the bell.
        val intent = Intent(this, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        val deepLink = data["deep_link"]
        if (deepLink != null) {
            intent.putExtra(MainActivity.EXTRA_DEEP_LINK, deepLink)
        } else {
            intent.putExtra(MainActivity.EXTRA_OPEN_BELL, true)
        }
        // One id per message, so each message keeps its own notification and PendingIntent.
        val id = message.messageId?.hashCode() ?: System.currentTimeMillis().toInt()
        val pendingIntent =
            PendingIntent.getActivity(this, id, intent, PendingIntent.FLAG_IMMUTABLE)

        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setColor(ContextCompat.getColor(this, R.color.brand))
            .setContentTitle(title)
            .setContentText(body)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .build()
        manager.notify(id, notification)
    }

    companion object {
        private const val TAG = "FcmService"
        private const val CHANNEL_ID = "portal"

        /**
         * POSTs the token to the portal with the session cookie, so the portal knows whose device
         * it is. A failure is only logged: the next page finish sends it again.
         */
        fun registerTokenWithServer(context: Context, token: String) {
            val cookie = CookieManager.getInstance().getCookie(MainActivity.BASE_URL)
            thread {
                try {
                    val url = URL(MainActivity.BASE_URL + "api/push/register")
                    val connection = url.openConnection() as HttpURLConnection
                    connection.requestMethod = "POST"
                    connection.doOutput = true
                    connection.setRequestProperty(
                        "Content-Type",
                        "application/x-www-form-urlencoded"
                    )
                    cookie?.let { connection.setRequestProperty("Cookie", it) }
                    connection.outputStream.use {
                        it.write("token=${URLEncoder.encode(token, "UTF-8")}".toByteArray())
                    }
                    Log.i(TAG, "Token sent for ${context.packageName}: HTTP ${connection.responseCode}")
                    connection.disconnect()
                } catch (error: IOException) {
                    Log.w(TAG, "Token not sent", error)
                }
            }
        }
    }
}
