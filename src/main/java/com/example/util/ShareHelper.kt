package com.example.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.core.content.FileProvider
import coil.ImageLoader
import coil.request.ImageRequest
import coil.request.SuccessResult
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Utility for building shareable episode and series URLs
 * and sharing them via Android's native share intent.
 */
object ShareHelper {

    const val DOMAIN = "https://streamnest.example"
    private const val TAG = "ShareHelper"

    /**
     * Builds a clean shareable episode URL:
     * e.g. https://streamnest.example/ver/mi-serie/3
     */
    fun buildEpisodeUrl(slug: String, episodeNumber: Int = 1): String {
        // Removes at most one slash from each end after trimming whitespace.
        val cleanSlug = slug.trim().removePrefix("/").removeSuffix("/")
        val ep = if (episodeNumber > 0) episodeNumber else 1
        return "$DOMAIN/ver/$cleanSlug/$ep"
    }

    /**
     * Builds a clean shareable series page URL:
     * e.g. https://streamnest.example/ver/mi-serie/1
     */
    fun buildSeriesUrl(slug: String): String {
        // A series link is the same URL as its first episode.
        return buildEpisodeUrl(slug, 1)
    }

    /**
     * Shares a short, player, or episode slug directly with its cover image.
     */
    fun shareShortOrEpisode(
        context: Context,
        title: String,
        slug: String,
        episodeNumber: Int,
        posterUrl: String
    ) {
        val webUrl = buildEpisodeUrl(slug, episodeNumber)
        val shareText = "¡Mira \"$title\" (Episodio $episodeNumber) en StreamNest!\n\nDisfruta de este dorama completo en:\n$webUrl"
        shareWithImage(context, title, shareText, posterUrl)
    }

    /**
     * Shares a full series page slug directly with its cover image.
     */
    fun shareSeries(
        context: Context,
        title: String,
        slug: String,
        posterUrl: String
    ) {
        val webUrl = buildSeriesUrl(slug)
        val shareText = "¡Mira \"$title\" gratis en StreamNest!\n\nDisfruta de este dorama completo en:\n$webUrl"
        shareWithImage(context, title, shareText, posterUrl)
    }

    /**
     * Downloads the poster image via Coil, stores it in a local cache folder,
     * wraps its URI using FileProvider, and launches an intent.
     */
    fun shareWithImage(
        context: Context,
        title: String,
        bodyText: String,
        imageUrl: String
    ) {
        CoroutineScope(Dispatchers.IO).launch {
            var imageUri: Uri? = null
            try {
                if (imageUrl.isNotBlank()) {
                    // Use Coil to fetch the drawable on the IO thread
                    val imageLoader = ImageLoader(context)
                    val request = ImageRequest.Builder(context)
                        .data(imageUrl)
                        .allowHardware(false) // required for Bitmap extraction
                        .build()

                    val result = imageLoader.execute(request)
                    if (result is SuccessResult) {
                        val drawable = result.drawable
                        // Only a BitmapDrawable yields a bitmap here; any other drawable leaves
                        // imageUri null and the share goes out as text only.
                        val bitmap = (drawable as? BitmapDrawable)?.bitmap

                        if (bitmap != null) {
                            // 1. Create cache directory
                            val imagesFolder = File(context.cacheDir, "shared_images")
                            imagesFolder.mkdirs()

                            // 2. Save the bitmap file
                            val file = File(imagesFolder, "share_cover_${System.currentTimeMillis()}.jpg")
                            FileOutputStream(file).use { out ->
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 92, out)
                            }

                            // 3. Grant URI access
                            imageUri = FileProvider.getUriForFile(
                                context,
                                "${context.packageName}.fileprovider",
                                file
                            )
                        }
                    }
                }
            } catch (e: Exception) {
                // Any failure while fetching or saving the poster is swallowed, so the share still
                // opens with plain text.
                Log.w(TAG, "Could not cache poster image for sharing: ${e.message}")
            }

            // 4. Return to Main UI thread to launch the native share Intent
            withContext(Dispatchers.Main) {
                val intent = Intent(Intent.ACTION_SEND).apply {
                    if (imageUri != null) {
                        setType("image/jpeg")
                        putExtra(Intent.EXTRA_STREAM, imageUri)
                        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    } else {
                        setType("text/plain")
                    }
                    putExtra(Intent.EXTRA_SUBJECT, title)
                    putExtra(Intent.EXTRA_TEXT, bodyText)
                }

                val chooser = Intent.createChooser(intent, "Compartir en")
                // Required because the context may not be an Activity; starting an activity from a
                // non-Activity context without this flag throws.
                chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                // The read grant is set on the chooser as well as on the inner intent, so the
                // image URI stays readable by whichever app is picked.
                chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                context.startActivity(chooser)
            }
        }
    }
}
