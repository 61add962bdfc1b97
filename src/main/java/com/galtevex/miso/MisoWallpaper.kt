/*
 * The live wallpaper that shows Miso on the lock screen. Its engine paints the
 * miso_wallpaper_background drawable and, while the phone is locked, Miso.cat at Miso.feetX and
 * feetY turned by Miso.tilt, through its own CatRenderer. While visible it redraws on every
 * Miso.frame; hidden or destroyed, it stops listening.
 */
package com.galtevex.miso

import android.app.KeyguardManager
import android.service.wallpaper.WallpaperService
import android.view.SurfaceHolder

/**
 * Miso on the lock screen, as a live wallpaper.
 */
class MisoWallpaper : WallpaperService() {
    override fun onCreateEngine(): Engine = MisoEngine()

    inner class MisoEngine : Engine() {
        private val renderer = CatRenderer(this@MisoWallpaper)
        private val background = getDrawable(R.drawable.miso_wallpaper_background)
        private val keyguard = getSystemService(KeyguardManager::class.java)
        private val redraw: () -> Unit = { draw() }

        override fun onVisibilityChanged(visible: Boolean) {
            if (visible) {
                Miso.listen(redraw)
                draw()
            } else {
                Miso.unlisten(redraw)
            }
        }

        override fun onSurfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
            super.onSurfaceChanged(holder, format, width, height)
            draw()
        }

        override fun onDestroy() {
            Miso.unlisten(redraw)
            renderer.close()
            super.onDestroy()
        }

        private fun draw() {
            val holder = surfaceHolder
            // Null while the surface is not ready to draw on.
            val canvas = holder.lockCanvas() ?: return
            try {
                background?.setBounds(0, 0, canvas.width, canvas.height)
                background?.draw(canvas)
                val cat = Miso.cat
                if (cat != null && keyguard.isKeyguardLocked) {
                    // As MisoView draws it: feet at feetX, feetY, turned around them by tilt.
                    canvas.save()
                    canvas.translate(Miso.feetX, Miso.feetY)
                    if (Miso.tilt != 0f) canvas.rotate(Miso.tilt)
                    renderer.draw(canvas, cat, 0f, cat.height * cat.k)
                    canvas.restore()
                }
            } finally {
                holder.unlockCanvasAndPost(canvas)
            }
        }
    }
}
