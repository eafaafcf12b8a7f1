/*
 * Provides install-related helpers: a notification check, a DownloadManager download, an email
 * intent with an optional attachment, and an APK self-update. downloadAndInstallApk pairs an
 * ApkDownloadTask with the completion callback and passes both to a new BackgroundExecutor. The
 * task fetches the APK over HTTP into the app's internal files directory and then starts the
 * system installer. The email and installer paths both rely on a FileProvider whose authority is
 * the package name plus ".fileprovider".
 */
package com.obledex.pods.install

import android.app.Activity
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.util.Log
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Callable

internal object AppUpdateUtils {
    /**
     * Returns false when notifications are off for the whole app. On Android 8 and later it also
     * returns false if even one channel has IMPORTANCE_NONE, so a single blocked channel makes the
     * whole result false. An empty channel list counts as enabled.
     */
    internal fun areNotificationsEnabled(notificationManager: NotificationManagerCompat): Boolean {
        val areNotificationsEnabled = notificationManager.areNotificationsEnabled()
        if (!areNotificationsEnabled) {
            return false
        }
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channels = notificationManager.notificationChannels
            channels.find { notificationChannel -> notificationChannel.importance == NotificationManagerCompat.IMPORTANCE_NONE } == null
        } else {
            true
        }
    }

    internal fun cancelNotification(id: Int, notificationManager: NotificationManagerCompat) {
        notificationManager.cancel(id)
    }

    internal fun enqueueDownload(activity: Activity, fileUrl: String) {
        val uri = Uri.parse(fileUrl)

        val downloadRequest = DownloadManager.Request(uri).apply {
            setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, uri.lastPathSegment)
            setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI or DownloadManager.Request.NETWORK_MOBILE)
        }

        val systemService =
            ContextCompat.getSystemService(activity.applicationContext, DownloadManager::class.java)
        systemService?.enqueue(downloadRequest)
    }

    internal fun sendEmail(
        activity: Activity,
        to: List<String>, body: String, subject: String,
        attachments: List<String>?, cc: List<String>?, bcc: List<String>?, useExternalFiles: Boolean
    ) {
        val emailIntent = Intent(Intent.ACTION_SEND).apply {
            data = Uri.parse("mailto:")
            type = "message/rfc822"
            putExtra(Intent.EXTRA_SUBJECT, subject)
            putExtra(Intent.EXTRA_TEXT, body)
            putExtra(Intent.EXTRA_EMAIL, to.toTypedArray())
            putExtra(Intent.EXTRA_CC, cc?.toTypedArray())
            putExtra(Intent.EXTRA_BCC, bcc?.toTypedArray())
            // Only the first attachment is sent and any others are dropped. With useExternalFiles,
            // only that path's file name is kept and resolved under the external files directory,
            // so "/x/log.txt" becomes <externalFilesDir>/log.txt.
            if (!attachments.isNullOrEmpty()) {
                val file =
                    if (useExternalFiles)
                        File(activity.getExternalFilesDir(null), File(attachments.first()).name)
                    else
                        File(attachments.first())
                // Throws IllegalArgumentException unless the file lies under a path that the
                // FileProvider with this authority is configured to share.
                val uri = FileProvider.getUriForFile(
                    activity,
                    "${activity.packageName}.fileprovider",
                    file
                )
                putExtra(Intent.EXTRA_STREAM, uri)
            }
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // The read grant lets the receiving mail app open the content URI that is attached as
            // EXTRA_STREAM.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

        }
        activity.startActivity(emailIntent)
    }

    fun downloadAndInstallApk(
        context: Context,
        downloadApkLink: String, onComplete: (status: Boolean) -> Unit
    ) {
        val task = ApkDownloadTask(context, downloadApkLink)
        BackgroundExecutor().execute(task, onComplete)
    }

    /**
     * The default file name is always the same, so each run replaces the APK left by the previous
     * one.
     */
    class ApkDownloadTask(
        private val context: Context,
        private val downloadApkLink: String,
        private val installedApkName: String = "junglee.apk"
    ) : Callable<Boolean> {
        override fun call(): Boolean {
            // The outer catch also covers failures raised while logging the error
            return try {
                try {
                    val url = URL(downloadApkLink)
                    val connection = url.openConnection() as HttpURLConnection
                    connection.requestMethod = "GET"
                    connection.doOutput = false
                    connection.connect()

                    // filesDir is private to the app, which is why the installer is handed a
                    // FileProvider URI on newer Android versions rather than the raw path.
                    val basePath = context.filesDir.path
                    val directory = File(basePath).apply { mkdirs() }
                    val file = File(directory, installedApkName)
                    Log.d("UpdateAPP", "$basePath : ${file.exists()}")
                    // The old copy is deleted and recreated here; opening the stream with append
                    // set to false would also truncate it.
                    if (file.exists()) {
                        file.delete()
                    }
                    Log.d("UpdateAPP", "Creating file: ${file.absoluteFile}")
                    file.createNewFile()
                    Log.d("UpdateAPP", "Creating file Done: ${file.exists()}")
                    val fos = FileOutputStream(file, false)
                    val inputStream = connection.inputStream

                    val buffer = ByteArray(1024)
                    var bytesRead: Int

                    // Each read fills at most 1024 bytes and returns -1 at end of stream. Only
                    // bytesRead bytes are written because the last chunk is usually partial; a
                    // 2500-byte body is written as 1024, 1024 and 452.
                    while (inputStream.read(buffer).also { bytesRead = it } != -1) {
                        fos.write(buffer, 0, bytesRead)
                    }

                    fos.close()
                    inputStream.close()

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        val apkFile = File("$basePath/$installedApkName")
                        val fileUri: Uri = FileProvider.getUriForFile(
                            context,
                            context.packageName + ".fileprovider",
                            apkFile
                        )

                        val intent = Intent(Intent.ACTION_INSTALL_PACKAGE).apply {
                            setDataAndType(fileUri, "application/vnd.android.package-archive")
                            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION
                        }

                        context.startActivity(intent)
                    } else {
                        val intent = Intent(Intent.ACTION_VIEW)
                        intent.setDataAndType(
                            Uri.fromFile(File("$basePath/$installedApkName")),
                            "application/vnd.android.package-archive"
                        )
                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        context.startActivity(intent)
                    }
                    // true only means the installer screen was started, not that the package was
                    // installed.
                    true
                } catch (e: Exception) {
                    Log.e("UpdateAPP", "Update error! ${e.message}")
                    Log.e("UpdateAPP", e.stackTraceToString())
                    false
                }
            } catch (e: Throwable) {
                false
            }
        }
    }
}
