package abs.ra.kotlin.imagecompressor

import abs.ra.helpers.CompressCallback
import android.content.Context
import android.graphics.Bitmap
import android.os.AsyncTask
import id.zelory.compressor.Compressor
import id.zelory.compressor.constraint.format
import id.zelory.compressor.constraint.quality
import id.zelory.compressor.constraint.resolution
import id.zelory.compressor.constraint.size
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.future.future
import kotlinx.coroutines.runBlocking
import java.io.File
import java.util.concurrent.CompletableFuture

class ImageCompressor {
    companion object {
        /**
         * Compress an image
         * @param context context
         * @param imageFile image file
         * @param custom use the custom resolution, quality, format and size constraints
         * @return compressed image file
         */
        @JvmStatic
        suspend fun compressImage(context: Context, imageFile: File, custom: Boolean): File {
            return if(custom) {
                Compressor.compress(context, imageFile){
                    resolution(612, 816)
                    quality(80)
                    format(Bitmap.CompressFormat.WEBP)
                    size(50_000)
                }
            } else {
                Compressor.compress(context, imageFile)
            }
        }
        /**
         * Compress an image in Java API 24+
         * @param context context
         * @param imageFile image file
         * @param custom use the custom resolution, quality, format and size constraints
         * @return future of the compressed image file
         */
        @JvmStatic
        fun compressImageAsync(context: Context, imageFile: File, custom: Boolean): CompletableFuture<File> =
            GlobalScope.future { compressImage(context, imageFile, custom) }

        /**
         * Compress an image in Java prior to API 24
         * @param context context
         * @param imageFile image file
         * @param custom use the custom resolution, quality, format and size constraints
         * @param callback result call back, compressed image file or the failure
         */
        @JvmStatic
        fun compressImageAsyncAPILess24(context: Context, imageFile: File, custom: Boolean, callback: CompressCallback) {
            object : AsyncTask<Void, Void, File>() {
                private var exception: Exception? = null;
                override fun doInBackground(vararg params: Void?): File? {
                    var compressedFile: File? = null
                    try {
                        compressedFile = runBlocking {
                            compressImage(context, imageFile, custom)
                        }
                    } catch (e: Exception) {
                        exception = e
                    }
                    return compressedFile
                }

                override fun onPostExecute(result: File?) {
                    exception?.let {
                        callback.onFailure(it)
                    } ?: callback.onSuccess(result!!)
                }
            }.execute()
        }
    }
}
