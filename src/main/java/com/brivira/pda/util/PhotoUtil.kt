package com.brivira.pda.util

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.MediaStore
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream

object PhotoUtil {
    fun newImageFile(context: Context): File {
        val dir = File(context.cacheDir, "images").apply { if (!exists()) mkdirs() }
        return File(dir, "${System.currentTimeMillis()}.jpg")
    }

    fun uriFor(context: Context, file: File): Uri =
        FileProvider.getUriForFile(context, context.packageName + ".fileprovider", file)

    /** 系统相机拍照，输出到 file */
    fun cameraIntent(context: Context, file: File): Intent {
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uriFor(context, file))
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        return intent
    }

    /** 压缩大图：按 2 的倍数缩小到最长边不超过 1280，JPEG 质量 75 */
    fun compress(context: Context, src: File): File {
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(src.absolutePath, opts)
        var sample = 1
        val maxSide = maxOf(opts.outWidth, opts.outHeight)
        while (maxSide / sample > 1280) sample *= 2
        val bmpOpts = BitmapFactory.Options().apply { inSampleSize = sample }
        val bmp = BitmapFactory.decodeFile(src.absolutePath, bmpOpts) ?: return src
        val out = File(context.cacheDir, "images/upload_${System.currentTimeMillis()}.jpg")
        FileOutputStream(out).use { bmp.compress(Bitmap.CompressFormat.JPEG, 75, it) }
        bmp.recycle()
        if (out.length() > 0) src.delete()
        return out
    }
}
