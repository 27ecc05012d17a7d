package com.talrivo.smarttimer.app.Output

/**
 * These constants are private to this file, so they do not clash with the same names elsewhere.
 */
private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"
