/*
 * Forwards APRS message text as plain-text email through a hand-written SMTP client, and keeps the
 * gateway settings in private shared preferences. forwardMessage loads a Config, filters by
 * addressee, builds the body and passes it to sendRawSmtp. sendRawSmtp opens a plain or TLS
 * socket, may upgrade it with STARTTLS, authenticates with AUTH PLAIN and then runs MAIL FROM,
 * RCPT TO and DATA. testConnection repeats the same opening steps up to authentication, but it
 * reports problems as a short string instead of a Result. Both paths share the send, readLine,
 * readResponse, offersStartTls, startTls and tlsContext helpers, and both read settings through
 * loadConfig, whose keys must match those written by saveConfig.
 */
package com.zenvalin.aprsclient.email

import android.content.Context
import android.util.Base64
import com.zenvalin.aprsclient.AppLogger
import com.zenvalin.aprsclient.data.APRS
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStream
import java.net.Socket
import java.security.SecureRandom
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLPeerUnverifiedException
import javax.net.ssl.SSLSocket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Simple SMTP email gateway - sends APRS messages as emails.
 */
object EmailGateway {
    private const val TAG = "EmailGateway"
    /**
     * Name of the preferences file. loadConfig and saveConfig both use it, so the two stay in step
     * only while they name the same file.
     */
    const val PREFS = "email_gateway"
    
    /**
     * Snapshot of the gateway settings, rebuilt from preferences on each loadConfig call. A saved
     * change therefore applies to the next forward or test without a restart. useSSL true means
     * TLS from the first byte. False means a plain connection that is upgraded when the server
     * offers STARTTLS.
     */
    data class Config(
        val enabled: Boolean = false,
        val smtpHost: String = "",
        val smtpPort: Int = 587,
        val username: String = "",
        val password: String = "",
        val fromAddress: String = "",
        val toAddress: String = "",
        val useSSL: Boolean = false,
        val requireAuth: Boolean = true,
        val subjectPrefix: String = "APRS",
        val includePosition: Boolean = true,
        val forwardAll: Boolean = false   // if false: skip messages whose To field names another callsign
    )
    
    /**
     * Forward an APRS message to email
     */
    suspend fun forwardMessage(
        context: Context,
        fromCallsign: String,
        message: String,
        senderLat: Double? = null,
        senderLon: Double? = null,
        myCallsign: String = ""
    ): Result<Unit> = withContext(Dispatchers.IO) {
        /**
         * Read fresh on every call rather than cached.
         */
        val cfg = loadConfig(context)
        /**
         * A disabled gateway is reported as a failure, unlike a filtered-out message below, which
         * is reported as success.
         */
        if (!cfg.enabled) return@withContext Result.failure(Exception("Email gateway disabled"))

        // The To field the text names, if any, is compared with the user's callsign.
        val toField = extractToCallsign(message)
        /**
         * If forwardAll is on, myCallsign is blank or the text names no addressee (the caller has
         * already picked messages for me), the message is forwarded. A skipped message counts
         * as success, so callers do not treat it as an error.
         */
        if (!cfg.forwardAll && myCallsign.isNotBlank() && toField.isNotBlank() &&
            !APRS.comparePathCallsigns(toField, myCallsign)) {
            AppLogger.d(TAG, "Skipping email forward: to=$toField does not match myCall=$myCallsign")
            return@withContext Result.success(Unit)
        }
        
        // Build email content
        val subject = "${cfg.subjectPrefix} from $fromCallsign"
        /**
         * Body lines end with the platform line separator here. The DATA step later splits them
         * and rejoins them with CRLF.
         */
        val body = buildString {
            appendLine("From: $fromCallsign")
            appendLine("Time: ${java.util.Date()}")
            appendLine()
            appendLine("Message:")
            appendLine(message)
            if (cfg.includePosition && senderLat != null && senderLon != null) {
                appendLine()
                // US locale keeps the decimal point a dot whatever the device locale is. For
                // example, 12.3456789 becomes "12.34568".
                appendLine("Position: ${String.format(java.util.Locale.US, "%.5f", senderLat)}, ${String.format(java.util.Locale.US, "%.5f", senderLon)}")
                // Uses each Double's default toString, so this line can carry more digits than the
                // Position line.
                appendLine("Google Maps: https://maps.google.com/?q=$senderLat,$senderLon")
            }
        }
        
        // Send email via raw SMTP
        sendRawSmtp(cfg, subject, body)
    }
    
    /** The addressee of a ":ADDRESSEE:text" message line, or "" when the text names none. */
    fun extractToCallsign(text: String): String =
        Regex("^:([^:]{1,9}):").find(text)?.groupValues?.get(1)?.trim() ?: ""

    /**
     * Test SMTP connection.
     * Runs entirely on Dispatchers.IO so it never blocks the Main thread.
     */
    suspend fun testConnection(ctx: Context): String? = withContext(Dispatchers.IO) {
        // Returns null when the server greets, accepts EHLO, offers a TLS path when credentials
        // are needed and accepts them. Every other outcome becomes a short reason string.
        val cfg = loadConfig(ctx)
        if (cfg.smtpHost.isBlank()) return@withContext "Configure SMTP server first"
        if (cfg.requireAuth && cfg.username.isBlank()) return@withContext "Enter username"

        // Declared outside the try so the finally block can close whichever socket is current,
        // including the TLS socket that replaces it after STARTTLS.
        var socket: Socket? = null
        try {
            socket = if (cfg.useSSL) {
                val sslSocket = tlsContext().socketFactory.createSocket(cfg.smtpHost, cfg.smtpPort) as SSLSocket
                // Reading the session drives the TLS handshake. The certificate is then checked
                // against the configured host name before any SMTP traffic is sent.
                if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(cfg.smtpHost, sslSocket.session)) {
                    sslSocket.close()
                    throw SSLPeerUnverifiedException("Certificate does not match ${cfg.smtpHost}")
                }
                sslSocket
            } else {
                Socket(cfg.smtpHost, cfg.smtpPort)
            }
            // A 15-second read timeout makes a silent server raise SocketTimeoutException, which
            // is caught below as "Connection timed out".
            socket.soTimeout = 15000
            // Declared var because both reader and writer are replaced once STARTTLS wraps the
            // socket.
            var reader = BufferedReader(InputStreamReader(socket.getInputStream()))
            var writer = socket.getOutputStream()

            val banner = readLine(reader)
            if (!banner.startsWith("220")) return@withContext "Bad SMTP banner: $banner"

            send(writer, "EHLO android")
            // EHLO may be multi-line; collect until we get the final 250 line
            val ehloLines = ArrayList<String>()
            var line: String
            // The loop stops at the first line that does not start with "250-". For example,
            // "250-host", "250-STARTTLS" and "250 OK" are all collected, and the loop ends on "250
            // OK".
            do {
                line = readLine(reader)
                ehloLines.add(line)
            } while (!line.startsWith("250 ") && !line.startsWith("250\r") && line.startsWith("250-"))
            // Accept any 2xx as EHLO success
            if (!line.startsWith("2")) return@withContext "EHLO failed: $line"

            if (!cfg.useSSL) {
                if (offersStartTls(ehloLines)) {
                    send(writer, "STARTTLS")
                    val tlsResp = readLine(reader)
                    if (!tlsResp.startsWith("220")) return@withContext "STARTTLS failed: ${tlsResp.take(80)}"
                    // The old reader may have buffered plaintext bytes, so new streams are taken
                    // from the TLS socket. EHLO is then repeated, because SMTP discards the
                    // earlier greeting once TLS starts.
                    socket = startTls(socket, cfg.smtpHost, cfg.smtpPort)
                    socket.soTimeout = 15000
                    reader = BufferedReader(InputStreamReader(socket.getInputStream()))
                    writer = socket.getOutputStream()
                    send(writer, "EHLO android")
                    do {
                        line = readLine(reader)
                    } while (!line.startsWith("250 ") && !line.startsWith("250\r") && line.startsWith("250-"))
                    if (!line.startsWith("2")) return@withContext "EHLO failed: $line"
                } else if (cfg.requireAuth) {
                    // The test stops here instead of sending credentials over an unencrypted
                    // connection, matching the refusal in sendRawSmtp.
                    return@withContext "Server does not offer STARTTLS — enable SSL"
                }
            }

            if (cfg.requireAuth) {
                // The password is only checked once the server has been reached, so an empty
                // password is reported after host and TLS problems.
                if (cfg.password.isBlank()) return@withContext "Enter password"
                // AUTH PLAIN takes NUL, username, NUL, password, Base64-encoded. NO_WRAP keeps the
                // result on one command line.
                val auth = Base64.encodeToString(
                    "\u0000${cfg.username}\u0000${cfg.password}".toByteArray(),
                    Base64.NO_WRAP)
                send(writer, "AUTH PLAIN $auth")
                val authResp = readLine(reader)
                if (!authResp.startsWith("235")) return@withContext "Auth failed: ${authResp.take(80)}"
            }

            // The reply to QUIT is not read, because the test has already succeeded at this point.
            send(writer, "QUIT")
            socket.close()
            null  // Connection OK
        } catch (e: java.net.ConnectException) {
            "Cannot connect — wrong host or port?"
        } catch (e: javax.net.ssl.SSLException) {
            "TLS error — try toggling SSL/STARTTLS"
        } catch (e: java.net.SocketTimeoutException) {
            "Connection timed out"
        } catch (e: Exception) {
            "Error: ${e.message?.take(60)}"
        } finally {
            // Every failed step returns or throws with the connection still open; it is closed here.
            try { socket?.close() } catch (_: Exception) {}
        }
    }
    
    /**
     * Each protocol step goes through expect or readResponse, which throw on an unexpected reply
     * code. The first rejected step therefore jumps straight to the catch, and its message becomes
     * the failure text.
     */
    private fun sendRawSmtp(cfg: Config, subject: String, body: String): Result<Unit> {
        var socket: Socket? = null
        return try {
            socket = if (cfg.useSSL) {
                val sslSocket = tlsContext().socketFactory.createSocket(cfg.smtpHost, cfg.smtpPort) as SSLSocket
                if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(cfg.smtpHost, sslSocket.session)) {
                    sslSocket.close()
                    throw SSLPeerUnverifiedException("Certificate does not match ${cfg.smtpHost}")
                }
                sslSocket
            } else {
                Socket(cfg.smtpHost, cfg.smtpPort)
            }
            
            socket.soTimeout = 15000
            
            var reader = socket.getInputStream().bufferedReader()
            var writer = socket.getOutputStream()
            
            // Read greeting
            expect(reader, 220)
            
            // EHLO
            send(writer, "EHLO android")
            // The EHLO lines are kept so offersStartTls can look for the extension keyword.
            val ehloLines = readResponse(reader, 250)

            // Upgrade to TLS via STARTTLS when not already using SSL
            if (!cfg.useSSL) {
                if (offersStartTls(ehloLines)) {
                    send(writer, "STARTTLS")
                    expect(reader, 220)
                    // The plain socket is wrapped, not reopened. startTls also handshakes and
                    // checks the host name before returning.
                    socket = startTls(socket, cfg.smtpHost, cfg.smtpPort)
                    socket.soTimeout = 15000
                    reader = socket.getInputStream().bufferedReader()
                    writer = socket.getOutputStream()
                    send(writer, "EHLO android")
                    // Only the reply code of the second EHLO is checked. Its extension list is not
                    // used.
                    expect(reader, 250)
                } else if (cfg.requireAuth) {
                    // Aborts before AUTH, so credentials never go out over a plain connection.
                    throw Exception("Server does not offer STARTTLS; credentials are not sent unencrypted")
                }
            }
            
            // AUTH PLAIN if needed
            if (cfg.requireAuth) {
                val auth = Base64.encodeToString(
                    "\u0000${cfg.username}\u0000${cfg.password}".toByteArray(),
                    Base64.NO_WRAP)
                send(writer, "AUTH PLAIN $auth")
                expect(reader, 235)
            }

            // Fall back to the username when no sender address is configured
            val fromAddress = cfg.fromAddress.ifBlank { cfg.username }
            // The sender address falls back to the username when no sender is configured.
            send(writer, "MAIL FROM:<$fromAddress>")
            expect(reader, 250)

            // Exactly one recipient is sent. Any code other than 250 aborts the send.
            send(writer, "RCPT TO:<${cfg.toAddress}>")
            expect(reader, 250)

            send(writer, "DATA")
            // 354 is the server's invitation to send the message content.
            expect(reader, 354)
            
            // Send email; lines starting with "." are dot-stuffed
            val emailContent = buildString {
                append("From: $fromAddress\r\n")
                append("To: ${cfg.toAddress}\r\n")
                append("Subject: $subject\r\n")
                append("Content-Type: text/plain; charset=UTF-8\r\n")
                append("MIME-Version: 1.0\r\n")
                append("\r\n")
                // Dot-stuffing example: a body line ".x" is sent as "..x", so a lone "." line
                // cannot end the DATA section early.
                body.lines().forEach { line ->
                    if (line.startsWith(".")) append(".")
                    append(line).append("\r\n")
                }
                // A line holding only a dot ends the DATA section.
                append(".\r\n")
            }
            writer.write(emailContent.toByteArray())
            writer.flush()
            
            // This 250 reply is the server's acceptance of the message. Without it, the send
            // counts as failed.
            expect(reader, 250)
            
            // QUIT
            send(writer, "QUIT")
            socket.close()
            
            AppLogger.i(TAG, "Email sent to ${cfg.toAddress}")
            Result.success(Unit)
        } catch (e: Exception) {
            // A failed step leaves the connection open; it is closed here.
            try { socket?.close() } catch (_: Exception) {}
            // Join the messages of the exception cause chain
            val messages = ArrayList<String>()
            // The loop walks the cause chain. For example, messages "Connection closed" and
            // "Connection closed" collapse to one after distinct. If every message is null, the
            // exception's class name is used instead.
            var t: Throwable? = e
            while (t != null) {
                val m = t.message
                if (m != null) {
                    messages.add(m)
                }
                t = t.cause
            }
            val fullMsg = messages.distinct().joinToString(" -> ").ifBlank { e.javaClass.simpleName }
            AppLogger.e(TAG, "Raw SMTP failed: $fullMsg")
            Result.failure(Exception(fullMsg))
        }
    }
    
    private fun expect(reader: BufferedReader, code: Int) {
        readResponse(reader, code)
    }

    /**
     * A reply line continues while its fourth character is '-'. Only the final line's code is
     * compared with the expected code, and all lines are returned. For example, "250-SIZE" then
     * "250 OK" both pass with code 250.
     */
    private fun readResponse(reader: BufferedReader, code: Int): List<String> {
        // Read all lines of a potentially multi-line response
        val lines = ArrayList<String>()
        var line: String
        do {
            line = readLine(reader)
            AppLogger.d(TAG, "SMTP << $line")
            lines.add(line)
        } while (line.length >= 4 && line[3] == '-')  // "250-..." means more lines follow
        if (!line.startsWith(code.toString()))
            throw Exception("Expected $code got: $line")
        return lines
    }

    /**
     * Skips the three-digit code and separator before comparing. "250-STARTTLS" and "250 starttls"
     * both match, while "250-STARTTLSX" does not.
     */
    private fun offersStartTls(ehloLines: List<String>): Boolean =
        ehloLines.any { it.length >= 4 && it.substring(4).trim().equals("STARTTLS", ignoreCase = true) }

    /**
     * autoClose is true, so closing the returned socket also closes the plain socket beneath it.
     * The handshake is started explicitly so the session is ready for the host name check.
     */
    private fun startTls(socket: Socket, host: String, port: Int): SSLSocket {
        val sslSocket = tlsContext().socketFactory.createSocket(socket, host, port, true) as SSLSocket
        sslSocket.startHandshake()
        if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(host, sslSocket.session)) {
            sslSocket.close()
            throw SSLPeerUnverifiedException("Certificate does not match $host")
        }
        return sslSocket
    }

    /**
     * Turns end of stream into an exception, so every caller can treat a dropped connection as a
     * failed step.
     */
    private fun readLine(reader: BufferedReader): String =
        reader.readLine() ?: throw Exception("Connection closed")

    private fun send(writer: OutputStream, line: String) {
        // AUTH lines carry encoded credentials, so the log shows a masked form instead.
        val display = if (line.startsWith("AUTH ")) "AUTH ***" else line
        AppLogger.d(TAG, "SMTP >> $display")
        // SMTP commands must end with CRLF whatever the platform line separator is.
        writer.write("$line\r\n".toByteArray())
        writer.flush()
    }

    // TLS context using the platform's default trust managers
    private fun tlsContext(): SSLContext =
        SSLContext.getInstance("TLS").apply {
            init(null, null, SecureRandom())
        }
    
    /**
     * getString returns a nullable value, so each string falls back to the same default as the
     * Config field. A missing key then gives the same result as an unset field.
     */
    fun loadConfig(ctx: Context): Config {
        val p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        return Config(
            enabled = p.getBoolean("enabled", false),
            smtpHost = p.getString("smtp_host", "") ?: "",
            smtpPort = p.getInt("smtp_port", 587),
            username = p.getString("username", "") ?: "",
            password = p.getString("password", "") ?: "",
            fromAddress = p.getString("from_addr", "") ?: "",
            toAddress = p.getString("to_addr", "") ?: "",
            useSSL = p.getBoolean("use_ssl", false),
            requireAuth = p.getBoolean("require_auth", true),
            subjectPrefix = p.getString("subject_prefix", "APRS") ?: "APRS",
            includePosition = p.getBoolean("include_pos", true),
            forwardAll = p.getBoolean("forward_all", false)
        )
    }
    
    fun saveConfig(ctx: Context, cfg: Config) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().apply {
            putBoolean("enabled", cfg.enabled)
            putString("smtp_host", cfg.smtpHost)
            putInt("smtp_port", cfg.smtpPort)
            putString("username", cfg.username)
            putString("password", cfg.password)
            putString("from_addr", cfg.fromAddress)
            putString("to_addr", cfg.toAddress)
            putBoolean("use_ssl", cfg.useSSL)
            putBoolean("require_auth", cfg.requireAuth)
            putString("subject_prefix", cfg.subjectPrefix)
            putBoolean("include_pos", cfg.includePosition)
            putBoolean("forward_all", cfg.forwardAll)
            // apply() writes in the background. A loadConfig call right after still sees the new
            // values, because the in-memory preferences are updated at once.
            apply()
        }
    }
}
