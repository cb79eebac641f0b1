package com.evsaro.baseapp.data.models.tripplanner

import unnamed.RouteLeg

/** One way from the from point to the to point: its times (epoch ms) and legs in order. */
data class Itinerary(
    val startTime: Long = 0,
    val endTime: Long = 0,
    val durationSeconds: Long = 0,
    val legs: ArrayList<RouteLeg> = arrayListOf()
)
