/*
 * Loads and replaces the virtual card's photo through UserRepository. currentPhoto decodes the
 * stored Base64 text into bytes, and upload sends a file as multipart form data, reporting through
 * runLoading.
 */
package com.evsaro.baseapp.ui.virtual.photo

import android.util.Base64
import java.io.File
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import unnamed.BaseViewModel
import unnamed.DispatcherProvider
import unnamed.PhotoState
import unnamed.ResultSuccess
import unnamed.UiState
import unnamed.UserRepository
import unnamed.runLoading

class CapturePhotoViewModel(
    private val repository: UserRepository,
    private val dispatchers: DispatcherProvider,
) : BaseViewModel() {

    /**
     * replay 1 keeps the last state for a collector that subscribes late.
     */
    val state = MutableSharedFlow<UiState<PhotoState>>(replay = 1)

    /** The card's current photo, or null when none is stored. */
    suspend fun currentPhoto(): ByteArray? = withContext(dispatchers.io()) {
        (repository.fetchVirtualCardPhoto() as? ResultSuccess)?.data?.photo?.let { Base64.decode(it, Base64.DEFAULT) }
    }

    /** No file, or one the server refuses, is a wrong photo to be taken again. */
    fun upload(photo: File?) = runLoading(state, dispatchers.io()) {
        if (photo == null || !photo.exists()) return@runLoading PhotoState.Wrong
        // The part is the form field image, named after the file and typed image/jpeg, matching
        // the JPEG the capture screen writes.
        val part = MultipartBody.Part.createFormData("image", photo.name, photo.asRequestBody("image/jpeg".toMediaType()))
        if (repository.uploadVirtualCardPhoto(part) is ResultSuccess) PhotoState.Uploaded else PhotoState.Wrong
    }
}
