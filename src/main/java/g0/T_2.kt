package g0

import androidx.media3.effect.Presentation

object T_2 {
	/** Scales the video to fit the given output size. */
	fun f(width: Int, height: Int): Presentation =
		Presentation.createForWidthAndHeight(width, height, Presentation.LAYOUT_SCALE_TO_FIT)
}
