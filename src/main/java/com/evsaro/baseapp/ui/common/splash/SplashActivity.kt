/*
 * Shows the company icon while SplashViewModel checks that the app's own package information can
 * be read, then hands the resulting state to UiEventCollector.
 */
package com.evsaro.baseapp.ui.common.splash

import android.os.Bundle
import android.widget.ImageView
import androidx.activity.viewModels
import androidx.lifecycle.lifecycleScope
import com.evsaro.coreapp.R
import kotlinx.coroutines.launch
import unnamed.BaseActivity
import unnamed.UiEventCollector

/** The launcher screen: it checks the app can start, then UiEventCollector kind 21 opens MainActivity. */
class SplashActivity : BaseActivity(21) {

    val viewModel: SplashViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(ImageView(this).apply { setImageResource(R.drawable.company_icon) })
        lifecycleScope.launch { viewModel.state.collect(UiEventCollector(this@SplashActivity, 21)) }
        // Runs on every creation, including recreation, so the check is repeated and its result
        // replaces the state flow's value.
        viewModel.start(packageManager, packageName)
    }

    /** Leaves the splash: its loading indicator goes before the next screen starts. */
    fun navigateNext() = hideLoading()
}
