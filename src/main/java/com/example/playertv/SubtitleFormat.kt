/*
 * Subtitle formats, each with a MIME type and a file extension.
 */
package com.example.playertv

/**
 * Supported subtitle formats for loading
 */
enum class SubtitleFormat(val mimeType: String, val extension: String) {
    SRT("application/x-subrip", "srt"),
    VTT("text/vtt", "vtt"),
    SSA("text/x-ssa", "ssa"),
    /**
     * SSA and ASS share a MIME type.
     */
    ASS("text/x-ssa", "ass")
}
