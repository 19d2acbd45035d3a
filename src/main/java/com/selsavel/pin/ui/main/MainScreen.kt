/*
 * Shows a live battery dashboard in Jetpack Compose: a clock, an arc gauge, a cooling button, a
 * card of battery details and a banner ad. MainScreen collects BatteryRepository.batteryInfo as
 * state and passes each snapshot down to BatteryGauge and BatteryDetailRow, so every new value
 * recomposes them. BatteryGauge keeps its own smoothed percentage, which a coroutine advances in
 * 50 ms steps while charging so the number creeps up between real level updates. The cooling
 * button and the rain overlay share one integer state holder, which is also handed to
 * killBackgroundApps.
 */
package com.selsavel.pin.ui.main

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.selsavel.pin.data.BatteryInfo
import com.selsavel.pin.data.BatteryRepository
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun MainScreen() {
    // Collection runs only while the lifecycle is at least STARTED, so the screen stops reading
    // the repository in the background.
    val batteryInfo by BatteryRepository.batteryInfo.collectAsStateWithLifecycle()
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()

    // 0 = idle, 1 = cooling in progress, 2 = cooled
    val coolingState = remember { mutableStateOf(0) }
    // Delegating to the holder lets the composable read and write the step by value while the
    // holder itself can still be passed to other code.
    var coolingStep by coolingState
    // Charging wins over level; otherwise 20 or less is red, 21 to 60 is orange and above 60 is
    // green, so 20 gives red and 61 gives green.
    val levelColor = when {
        batteryInfo.isCharging -> Color(0xFF4CAF50)
        batteryInfo.level <= 20 -> Color(0xFFF44336)
        batteryInfo.level <= 60 -> Color(0xFFFF9800)
        else -> Color(0xFF4CAF50)
    }

    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(MaterialTheme.colorScheme.background)
                .systemBarsPadding()
        ) {
            // weight(1f) gives the scrolling content all the height the banner leaves, which keeps
            // the ad at the bottom.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(24.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                LiveClock()
                Spacer(modifier = Modifier.height(48.dp))
                BatteryGauge(batteryInfo, levelColor)

                Spacer(modifier = Modifier.height(32.dp))

                val btnColor = when (coolingStep) {
                    0 -> Color(0xFF2196F3)
                    1 -> Color(0xFFFF9800)
                    else -> Color(0xFF4CAF50)
                }

                // The click only acts in step 0, so taps during or after cooling do nothing while
                // the step is 1 or 2.
                Button(
                    onClick = {
                        if (coolingStep == 0) {
                            coolingStep = 1
                            // Passing the holder rather than the value lets killBackgroundApps
                            // read or write the step from its Default dispatcher coroutine.
                            coroutineScope.launch(Dispatchers.Default) {
                                killBackgroundApps(context, coolingState)
                            }
                        }
                    },
                    modifier = Modifier.fillMaxWidth(0.8f).height(56.dp),
                    shape = RoundedCornerShape(28.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = btnColor)
                ) {
                    val txt = when (coolingStep) {
                        0 -> "❄️ Làm mát thiết bị"
                        1 -> "Đang dọn dẹp & làm mát..."
                        else -> "Thiết bị đã được làm mát"
                    }
                    Text(text = txt, color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                }

                Spacer(modifier = Modifier.height(32.dp))

                Card(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(16.dp),
                    colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)
                ) {
                    Column(modifier = Modifier.padding(16.dp)) {
                        with(batteryInfo) {
                            BatteryDetailRow("Nguồn sạc", pluggedSource)
                            BatteryDetailRow("Dòng điện", "${currentNow} mA")
                            // This and the voltage row format with the default locale, unlike the
                            // gauge text, so the decimal separator follows the device.
                            BatteryDetailRow("Công suất sạc", String.format("%.1f W", power))
                            BatteryDetailRow("Trạng thái", status)
                            BatteryDetailRow("Dung lượng hiện tại", "${capacityMah} mAh")
                            BatteryDetailRow("Nhiệt độ", "${temperature} °C")
                            // The value is divided by 1000 before formatting, so 4200 is shown as
                            // 4.2 V.
                            BatteryDetailRow("Điện áp", String.format("%.1f V", voltage / 1000f))
                            BatteryDetailRow("Sức khỏe", health)
                        }
                    }
                }
            }

            BannerAd()
        }

        // Declared after the Column inside the Box, so the rain draws on top of the whole screen
        // and fades over one second each way.
        AnimatedVisibility(
            visible = coolingStep == 1 || coolingStep == 2,
            enter = fadeIn(animationSpec = tween(1000)),
            exit = fadeOut(animationSpec = tween(1000))
        ) {
            RainEffect()
        }
    }
}

@Composable
fun BatteryGauge(batteryInfo: BatteryInfo, color: Color) {

    // Starts at the reported level and is remembered across recompositions, so the smoothed value
    // survives new snapshots.
    var smoothLevel by remember { mutableStateOf(batteryInfo.level.toDouble()) }

    LaunchedEffect(batteryInfo.level, batteryInfo.isCharging) {
        // Snaps to the real level whenever not charging, or when the smoothed value has drifted
        // more than 2 points, e.g. 47.5 against 50.
        if (!batteryInfo.isCharging || abs(smoothLevel - batteryInfo.level) > 2.0) {
            smoothLevel = batteryInfo.level.toDouble()
        }
    }

    // Derives full capacity from the current charge, e.g. 2000 mAh at 50% gives 4000 mAh; zero
    // inputs or results outside 1000 to 10000 fall back to 4000.
    val estimatedCapacity = remember(batteryInfo.level, batteryInfo.capacityMah) {
        if (batteryInfo.capacityMah > 0 && batteryInfo.level > 0) {
            val estimated = batteryInfo.capacityMah.toDouble() / batteryInfo.level * 100.0
            when {
                estimated in 1000.0..10000.0 -> estimated // Valid range
                else -> 4000.0 // Default if invalid
            }
        } else {
            4000.0 // Default fallback
        }
    }

    // Restarts whenever charging state, current, level or estimated capacity changes. The loop only
    // ends when this effect is cancelled by a key change or by the gauge leaving composition.
    LaunchedEffect(batteryInfo.isCharging, batteryInfo.currentNow, batteryInfo.level, estimatedCapacity) {
        // Without a positive current there is nothing to add, so no loop starts and smoothLevel
        // only changes through the snap effect.
        if (batteryInfo.isCharging && batteryInfo.currentNow > 0) {
            while (true) {
                delay(50)

                // mAh delivered during one 50 ms tick, which is 50 / 3,600,000 of an hour
                val mahAdded = batteryInfo.currentNow * (50 / 3_600_000.0)
                // With 2000 mA and 4000 mAh this is about 0.0278 mAh, 0.000694% and, after the 1.3
                // factor, about 0.0009% per tick.
                var percentAdded = mahAdded / estimatedCapacity * 100.0 * 1.3

                if (smoothLevel < batteryInfo.level) {
                    // Behind the real level it also closes 10% of the gap each tick, e.g. 49.5
                    // against 50 adds 0.05.
                    percentAdded += (batteryInfo.level - smoothLevel) * 0.1
                } else {
                    val diff = smoothLevel - batteryInfo.level
                    // Ahead of the real level the gain shrinks with the lead, e.g. 0.3 ahead keeps
                    // 70%, and 0.9 or more keeps only 10%.
                    percentAdded *= (1.0 - diff).coerceIn(0.1, 1.0)
                }

                smoothLevel += percentAdded
                // Caps the value at 100 so the arc never sweeps past its track.
                if (smoothLevel > 100.0) smoothLevel = 100.0
            }
        }
    }

    // A fraction from 0 to 1, so 50% becomes a 135 degree sweep of the 270 degree track.
    val animatedLevel = (smoothLevel / 100.0).toFloat()

    Box(modifier = Modifier.size(240.dp), contentAlignment = Alignment.Center) {

        Canvas(modifier = Modifier.size(200.dp)) {
            // Rotating 135 degrees clockwise moves angle 0 from three o'clock to the lower left,
            // so the 270 degree track leaves its gap at the bottom.
            rotate(degrees = 135f, pivot = center) {
                // The sweep gradient is rotated with the arcs, so 0.75 meets the end of the track;
                // stops past it lie in the gap, and ending on red gives the round cap at the start
                // the same colour as the arc's start.
                val gradientBrush = Brush.sweepGradient(
                    0.0f to Color(0xFFF44336),
                    0.375f to Color(0xFFFF9800),    // 135 độ
                    0.75f to Color(0xFF4CAF50),     // 270 độ
                    0.85f to Color(0xFF4CAF50),
                    0.95f to Color(0xFFF44336),
                    1.0f to Color(0xFFF44336)
                )

                // The faint full-length track is drawn first so the coloured arc paints over it.
                drawArc(
                    color = Color.LightGray.copy(alpha = 0.3f),
                    startAngle = 0f, sweepAngle = 270f, useCenter = false,
                    style = Stroke(width = 24.dp.toPx(), cap = StrokeCap.Round)
                )

                drawArc(
                    brush = gradientBrush,
                    startAngle = 0f, sweepAngle = animatedLevel * 270f, useCenter = false,
                    style = Stroke(width = 24.dp.toPx(), cap = StrokeCap.Round)
                )
            }
        }

        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(
                text = if (batteryInfo.isCharging) {
                    // Locale.US keeps a dot as the decimal point, e.g. 49.87%.
                    String.format(Locale.US, "%.2f%%", smoothLevel)
                } else {
                    "${batteryInfo.level}%"
                },
                color = color,
                fontSize = if (batteryInfo.isCharging) 46.sp else 56.sp,
                fontWeight = FontWeight.Bold
            )
            if (batteryInfo.isCharging) {
                 Text(text = "⚡ Đang sạc", color = Color(0xFF4CAF50), fontSize = 18.sp, fontWeight = FontWeight.Medium)
            }
        }
    }
}

@Composable
fun BatteryDetailRow(label: String, value: String) {
    // SpaceBetween pushes the label to the left edge and the value to the right.
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top
    ) {
        Text(text = label, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 16.sp)
        Text(text = value, color = MaterialTheme.colorScheme.onSurface, fontSize = 16.sp, fontWeight = FontWeight.Bold)
    }
}

@Composable
fun BannerAd() {
    // The factory runs once when the view is created, so the ad is requested once and not on each
    // recomposition.
    AndroidView(
        factory = { context ->
            AdView(context).apply {
                setAdSize(AdSize.BANNER)
                adUnitId = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX"
                loadAd(AdRequest.Builder().build())
            }
        },
        modifier = Modifier.fillMaxWidth()
    )
}

@Composable
fun LiveClock() {
    var currentTime by remember { mutableStateOf(System.currentTimeMillis()) }
    // Ticks once a second and ends only when the clock leaves composition.
    LaunchedEffect(Unit) { while (true) { currentTime = System.currentTimeMillis(); delay(1000) } }
    // The Vietnamese locale gives day names in Vietnamese; both formatters are built again on each
    // recomposition.
    val timeFormat = SimpleDateFormat("HH:mm:ss", Locale("vi", "VN"))
    val dateFormat = SimpleDateFormat("EEEE, dd/MM/yyyy", Locale("vi", "VN"))
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(text = timeFormat.format(Date(currentTime)), color = MaterialTheme.colorScheme.primary, fontSize = 42.sp, fontWeight = FontWeight.Bold)
        Text(text = dateFormat.format(Date(currentTime)), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 18.sp)
    }
}
