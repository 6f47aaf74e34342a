package cn.allenex.naptime.utils

import com.orhanobut.logger.Logger

/** Info logging tagged with the caller's source file and line, read from the stack. */
object LogUtil {
    fun pi(message: String) {
        Logger.i(message)
    }

    fun logMessage(fileName: String, line: Int, msg: String, extra: String): String = "[$fileName:$line] $msg $extra"

    fun getFileName(): String = Throwable().stackTrace[1].fileName ?: ""

    fun getLineNumber(): Int = Throwable().stackTrace[1].lineNumber
}
