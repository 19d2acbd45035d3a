/*
 * Draws a full-screen rain layer of 150 slanted light-blue streaks, seeded at random on the first
 * draw that has a nonzero size. A frame-clock coroutine writes a time value that the canvas reads,
 * so the canvas redraws once per frame. The remembered drop list is changed in place, so positions
 * carry over from frame to frame.
 */
package com.selsavel.pin.ui.main

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import kotlinx.coroutines.isActive
import kotlin.random.Random

@Composable
fun RainEffect() {
    var time by remember { mutableStateOf(0f) }
    val raindrops = remember { mutableListOf<RaindropState>() }

    LaunchedEffect(key1 = Unit) {
        while (isActive) {
            withFrameNanos { nanos ->
                time = nanos.toFloat()
            }
        }
    }

    Canvas(modifier = Modifier.fillMaxSize()) {
        val w = size.width
        val h = size.height
        // Skipping zero-size draws keeps the drops from being seeded into an empty area, since
        // seeding happens only once.
        if (w == 0f || h == 0f) return@Canvas

        if (raindrops.isEmpty()) {
            repeat(150) {
                raindrops.add(
                    RaindropState(
                        x = Random.nextFloat() * w,
                        y = Random.nextFloat() * h,
                        length = 20f + Random.nextFloat() * 40f,
                        speed = 30f + Random.nextFloat() * 40f,
                        alpha = 0.2f + Random.nextFloat() * 0.4f
                    )
                )
            }
        }

        // Reading the frame state makes the canvas redraw on every frame
        val t = time
        raindrops.forEach { drop ->
            drop.y += drop.speed
            // Each streak drifts right by a tenth of its speed. For example, speed 50 moves it 50
            // px down and 5 px right per frame.
            drop.x += drop.speed * 0.1f

            // Once the head is 50 px below the bottom, the drop restarts 50 px above the top at a
            // new random x.
            if (drop.y > h + 50f) {
                drop.y = -50f
                drop.x = Random.nextFloat() * w
            }

            // The tail runs up and slightly left from the head, so each streak leans along its
            // direction of travel.
            drawLine(
                color = Color(0xFFB3E5FC).copy(alpha = drop.alpha),
                start = Offset(drop.x, drop.y),
                end = Offset(drop.x - drop.length * 0.1f, drop.y - drop.length),
                strokeWidth = 4f,
                cap = StrokeCap.Round
            )
        }
    }
}

// One streak: its position moves every frame, its look is fixed when it is seeded.
class RaindropState(var x: Float, var y: Float, val length: Float, val speed: Float, val alpha: Float)
