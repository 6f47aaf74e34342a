package cn.allenex.naptime.utils

import android.content.Context
import android.graphics.Bitmap
import android.renderscript.Allocation
import android.renderscript.Element
import android.renderscript.RenderScript
import android.renderscript.ScriptIntrinsicBlur

/** Gaussian blur through RenderScript; radius is 1..25 pixels. Returns a blurred copy. */
class BlurUtil {
    fun rsBlur(context: Context, bitmap: Bitmap, radius: Int): Bitmap {
        val out = bitmap.copy(Bitmap.Config.ARGB_8888, true)
        val rs = RenderScript.create(context)
        val input = Allocation.createFromBitmap(rs, out)
        val output = Allocation.createTyped(rs, input.type)
        val blur = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs))
        blur.setRadius(radius.toFloat())
        blur.setInput(input)
        blur.forEach(output)
        output.copyTo(out)
        rs.destroy()
        return out
    }
}
