package com.evsaro.baseapp.ui.virtual.photo

import android.graphics.BitmapFactory
import android.os.Bundle
import androidx.activity.viewModels
import androidx.lifecycle.lifecycleScope
import java.io.File
import kotlinx.coroutines.launch
import unnamed.ActivityCaptureUserPhotoBinding
import unnamed.BaseActivity
import unnamed.UiEventCollector

/**
 * The photo printed on the virtual card: the current one is shown, and the image file the screen is
 * given (EXTRA_PHOTO_FILE, where a device would take it with the camera) is uploaded.
 */
class CaptureUserPhotoActivity : BaseActivity() {

    val binding by lazy { ActivityCaptureUserPhotoBinding.inflate(layoutInflater) }

    val viewModel: CapturePhotoViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)
        val photo = intent.getStringExtra(EXTRA_PHOTO_FILE)?.let { File(it) }
        if (photo != null) {
            binding.photoImage.setImageBitmap(BitmapFactory.decodeFile(photo.path))
        } else {
            lifecycleScope.launch {
                viewModel.currentPhoto()?.let { binding.photoImage.setImageBitmap(BitmapFactory.decodeByteArray(it, 0, it.size)) }
            }
        }
        binding.submitButton.setOnClickListener { viewModel.upload(photo) }
        lifecycleScope.launch { viewModel.state.collect(UiEventCollector(this@CaptureUserPhotoActivity, 28)) }
    }

    companion object {
        const val EXTRA_PHOTO_FILE = "photo_file"
    }
}
