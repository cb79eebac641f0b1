/*
 * Shows the stored photo once at start and replaces it on screen with each camera capture. Only
 * the latest capture is kept, as a file, for upload.
 */
package com.evsaro.baseapp.ui.virtual.photo

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.lifecycle.lifecycleScope
import java.io.File
import kotlinx.coroutines.launch
import unnamed.ActivityCaptureUserPhotoBinding
import unnamed.BaseActivity
import unnamed.UiEventCollector

/**
 * The photo printed on the virtual card: the current one is shown, a tap on it takes a new one with
 * the camera, and the taken photo is uploaded.
 */
class CaptureUserPhotoActivity : BaseActivity() {

    val binding by lazy { ActivityCaptureUserPhotoBinding.inflate(layoutInflater) }

    val viewModel: CapturePhotoViewModel by viewModels()

    /**
     * This stays null until a capture succeeds; upload then reports PhotoState.Wrong.
     */
    private var photo: File? = null

    private val camera = registerForActivityResult(ActivityResultContracts.TakePicturePreview()) { bitmap ->
        bitmap ?: return@registerForActivityResult
        binding.photoImage.setImageBitmap(bitmap)
        // TakePicturePreview returns a small bitmap, not a full-size photo. It is written at JPEG
        // quality 90 to the same cache file each time, so a new capture overwrites the last.
        photo = File(cacheDir, "photo.jpg").apply { outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) } }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)
        lifecycleScope.launch {
            viewModel.currentPhoto()?.let { binding.photoImage.setImageBitmap(BitmapFactory.decodeByteArray(it, 0, it.size)) }
        }
        // The input is null because TakePicturePreview takes no argument.
        binding.photoImage.setOnClickListener { camera.launch(null) }
        binding.submitButton.setOnClickListener { viewModel.upload(photo) }
        lifecycleScope.launch { viewModel.state.collect(UiEventCollector(this@CaptureUserPhotoActivity, 28)) }
    }
}
