package com.fenterio.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URI
import java.net.URLDecoder

/**
 * Принимает ссылки вида fenterio://u/<ник> и fenterio://join/<код>.
 */
object Links {

    /** Ник из последней пришедшей ссылки fenterio://u/<ник>. */
    var peer: String? by mutableStateOf(null)

    /** Код из последней пришедшей ссылки fenterio://join/<код>. */
    var join: String? by mutableStateOf(null)

    /** Счётчик пришедших ссылок: растёт на каждую, даже если ник или код
     *  не изменились, так что повторная ссылка тоже заметна. */
    var wake by mutableIntStateOf(0)

    // Одна программа на экране. Первая поднимает слушатель на этом порту,
    // остальные передают ссылку ей.
    private val PORT = MeowConfig.PORT

    /** @return true когда эта программа стала главной */
    fun claim(link: String?): Boolean {
        // Binding the loopback port acts as the single-instance lock. Only one process can hold
        // it, so a failed bind means another copy is already the main one.
        val server = runCatching { ServerSocket(PORT, 8, InetAddress.getLoopbackAddress()) }.getOrNull()
        if (server == null) {
            // Главная уже есть: отдаём ей ссылку
            runCatching {
                Socket(InetAddress.getLoopbackAddress(), PORT).use {
                    // The listener reads exactly one line, so the newline ends the message. A null
                    // link is sent as an empty line, which still bumps wake in the main copy.
                    it.getOutputStream().write(((link ?: "") + "\n").toByteArray())
                }
            }
            return false
        }
        Thread({
            while (true) {
                // Accept and read errors are swallowed so the loop never ends. A connection closed
                // before any line arrives yields null and is ignored.
                val line = runCatching {
                    server.accept().use { sock ->
                        sock.getInputStream().bufferedReader().readLine()
                    }
                }.getOrNull()
                line?.let { arrive(it) }
            }
        }, "links").apply { isDaemon = true; start() }
        // The launch link is handled only after the listener is running.
        link?.let { arrive(it) }
        return true
    }

    internal fun arrive(link: String) {
        nickOf(link)?.let { peer = it }
        joinOf(link)?.let { join = it }
        wake += 1
    }

    /** Выдернуть ник из fenterio://u/<ник>. Схема чужая здесь не пройдёт. */
    internal fun nickOf(link: String): String? = runCatching {
        val u = URI(link.trim())
        if (!u.scheme.equals("fenterio", true) || u.host != "u") return null
        val nick = URLDecoder.decode(u.rawPath.trim('/').substringBefore('/'), Charsets.UTF_8)
        if (nick.isBlank() || nick.length > 32 || nick.any { it.isISOControl() }) null else nick
    }.getOrNull()

    /** Достать код из fenterio://join/<код>. Код — от 8 до 32 букв или цифр. */
    private fun joinOf(link: String): String? = runCatching {
        val u = URI(link.trim())
        if (!u.scheme.equals("fenterio", true) || u.host != "join") return null
        // The code is taken from the raw path undecoded, so any percent escape fails the
        // letter-or-digit check below.
        val code = u.rawPath.trim('/')
        if (code.length !in 8..32 || code.any { !it.isLetterOrDigit() }) null else code
    }.getOrNull()

    /** Записать обработчик схемы fenterio в реестр, только когда программа
     *  запущена из существующего файла FenteRio.exe. */
    fun register() {
        val exe = ProcessHandle.current().info().command().orElse("")
        if (!exe.endsWith("FenteRio.exe", true) || !File(exe).isFile) return
        Thread({
            // Backslashes are doubled and quotes escaped for .reg string syntax, so the stored
            // command reads "path\MeowPvP.exe" "%1".
            val path = exe.replace("\\", "\\\\")
            val q = "\\\""
            val reg = listOf(
                "Windows Registry Editor Version 5.00",
                "",
                "[HKEY_CURRENT_USER\\Software\\Classes\\meowpvp]",
                "@=\"URL:MeowPvP\"",
                "\"URL Protocol\"=\"\"",
                "",
                "[HKEY_CURRENT_USER\\Software\\Classes\\meowpvp\\DefaultIcon]",
                "@=\"$q$path$q,0\"",
                "",
                "[HKEY_CURRENT_USER\\Software\\Classes\\meowpvp\\shell\\open\\command]",
                "@=\"$q$path$q $q%1$q\"",
                "",
            ).joinToString("\r\n")
            runCatching {
                val f = File.createTempFile("fenterio-link", ".reg")
                // UTF-16LE с меткой порядка байтов
                f.writeBytes(byteArrayOf(0xFF.toByte(), 0xFE.toByte()) + reg.toByteArray(Charsets.UTF_16LE))
                // Waits for reg to finish before deleting the file it reads.
                ProcessBuilder("reg", "import", f.absolutePath).redirectErrorStream(true).start().waitFor()
                f.delete()
            }
        }, "links-register").apply { isDaemon = true; start() }
    }
}
