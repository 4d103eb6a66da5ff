package com.garvatec.mobile

/** One line of a scan-many log: the code read, whether it went through, and what to show. */
class ScanLine(val code: String, val ok: Boolean, val text: String)
