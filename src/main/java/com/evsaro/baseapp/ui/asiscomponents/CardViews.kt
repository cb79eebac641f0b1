package com.evsaro.baseapp.ui.asiscomponents

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

/** The card info detail button of the balance screen (a plain container here). */
class CardInfoDetailButton(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs)

/** The physical card picture of the balance screen (a plain container here). */
class PhysicalCardDefault(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs)
