package com.priviza.ru

import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

/** Runs stubs/relay/relay_server.py on a free port of this machine and keeps what it prints. */
class RelayStandIn(files: File? = null) : AutoCloseable {
    private val process = ProcessBuilder(
        listOf("python3", "stubs/relay/relay_server.py", "--port", "0") +
            (files?.let { listOf("--files", it.path) } ?: emptyList())
    ).redirectErrorStream(true).start()
    private val output = process.inputStream.bufferedReader()
    val url: String = output.readLine().substringAfter(" on ")
    val lines = CopyOnWriteArrayList<String>()

    init {
        Thread { output.forEachLine { lines.add(it) } }.apply { isDaemon = true }.start()
    }

    override fun close() = process.destroy()
}

fun awaitTrue(what: String, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 30_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out: $what" }
        Thread.sleep(50)
    }
}
