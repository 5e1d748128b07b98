/*
 * Builds Graph API POST requests to me/staging_resources that upload one image as the single
 * "file" parameter, marked as image/png. createFromUri hands file Uris that have a path to
 * createFromFile and wraps content Uris directly. Any other Uri makes it throw FacebookException.
 * createFromFile opens the file read-only and wraps the descriptor. The request is only returned
 * here, not executed.
 */
package staging

import android.net.Uri
import android.os.Bundle
import android.os.ParcelFileDescriptor
import com.facebook.AccessToken
import com.facebook.FacebookException
import com.facebook.GraphRequest
import com.facebook.HttpMethod
import com.facebook.internal.Utility
import java.io.File
import java.io.FileNotFoundException

object StagingResourceUploader {
    @JvmStatic
    @Throws(FileNotFoundException::class)
    fun createFromUri(
        accessToken: AccessToken?,
        imageUri: Uri,
        callback: GraphRequest.Callback?
    ): GraphRequest {
        val path = imageUri.path
        // A file Uri whose path is null goes on to the content check and, not being a content Uri,
        // ends in the exception.
        return if (Utility.isFileUri(imageUri) && path != null) {
            val file = File(path)
            createFromFile(accessToken, file, callback)
        } else if (Utility.isContentUri(imageUri)) {
            val attachment = GraphRequest.ParcelableResourceWithMimeType(
                imageUri,
                "image/png"
            )
            val params = Bundle(1)
            params.putParcelable("file", attachment)
            GraphRequest(
                accessToken,
                "me/staging_resources",
                params,
                HttpMethod.POST,
                callback
            )
        } else {
            throw FacebookException("The image Uri must be either a file:// or content:// Uri")
        }
    }

    @JvmStatic
    @Throws(FileNotFoundException::class)
    fun createFromFile(
        accessToken: AccessToken?,
        file: File?,
        callback: GraphRequest.Callback?
    ): GraphRequest {
        // ParcelFileDescriptor.open throws FileNotFoundException when the file is missing, before
        // any request is built.
        val descriptor =
            ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
        val attachment = GraphRequest.ParcelableResourceWithMimeType(
            descriptor,
            "image/png"
        )
        val params = Bundle(1)
        params.putParcelable("file", attachment)
        return GraphRequest(
            accessToken,
            "me/staging_resources",
            params,
            HttpMethod.POST,
            callback
        )
    }
}
