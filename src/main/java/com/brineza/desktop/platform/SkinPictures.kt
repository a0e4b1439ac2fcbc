/*
 * Loads skin pictures from the paths a Skin lists and scales each one down so its longest side
 * fits a pixel limit chosen by its role. The image, navIcon and metricIcon lookups each turn a key
 * into a path and a size. All three then share load, which checks the path, opens it through the
 * injected open function, decodes it and caches the bitmap.
 */
package com.brineza.desktop.platform

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import com.brineza.desktop.model.Skin
import com.brineza.desktop.model.Skins
import com.brineza.desktop.ui.SkinImages
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.InputStream
import javax.imageio.ImageIO

class SkinPictures(
    private val skin: Skin,
    private val open: (String) -> InputStream?,
) : SkinImages {
    /**
     * Keyed by "path@maxPixels", so the same file asked for at two sizes is decoded and stored
     * twice.
     */
    private val cache = mutableMapOf<String, ImageBitmap?>()

    // Decode through ImageIO, skip files larger than 16 MiB and downscale to maxPixels;
    // results, including failures, are cached per path and size.
    private fun load(path: String?, maxPixels: Int): ImageBitmap? {
        // A null path, or one that Skins.safePath rejects, returns null before the cache or open
        // is touched.
        val safe = path?.takeIf { Skins.safePath(it) } ?: return null
        val key = "$safe@$maxPixels"
        return cache.getOrPut(key) {
            // runCatching turns any exception from opening, reading or decoding into null. A null
            // from open, or from ImageIO.read on an unrecognised format, also gives null.
            runCatching {
                open(safe)?.use { input ->
                    val bytes = input.readNBytes((16 * 1024 * 1024) + 1)
                    if (bytes.size > 16 * 1024 * 1024) return@runCatching null
                    ImageIO.read(ByteArrayInputStream(bytes))?.scaled(maxPixels)?.toComposeImageBitmap()
                }
            }.getOrNull()
        }
    }

    private fun BufferedImage.scaled(maxPixels: Int): BufferedImage {
        val longest = maxOf(width, height)
        // Images already within the limit come back as they are, so nothing is ever enlarged.
        if (longest <= maxPixels) return this
        // For example, 3600x1200 with a limit of 1800 gives a factor of 0.5 and an 1800x600
        // output; coerceAtLeast(1) keeps a very thin image from reaching zero width.
        val factor = maxPixels.toDouble() / longest
        val output = BufferedImage(
            (width * factor).toInt().coerceAtLeast(1),
            (height * factor).toInt().coerceAtLeast(1),
            BufferedImage.TYPE_INT_ARGB,
        )
        output.createGraphics().apply {
            setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC)
            drawImage(this@scaled, 0, 0, output.width, output.height, null)
            dispose()
        }
        return output
    }

    /**
     * Keys not listed get 900 pixels, and a key missing from skin.images gives null.
     */
    override fun image(key: String): ImageBitmap? = load(
        skin.images[key],
        when (key) {
            "window" -> 1_800
            "header" -> 1_800
            "mascot" -> 480
            "logo" -> 128
            else -> 900
        },
    )

    override fun navIcon(page: String): ImageBitmap? = load(skin.navIcons[page], 64)

    override fun metricIcon(key: String): ImageBitmap? = load(skin.metricIcons[key], 96)
}
