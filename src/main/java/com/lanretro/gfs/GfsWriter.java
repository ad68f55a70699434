package com.lanretro.gfs;

import java.io.StringWriter;

/**
 * Collects text written to it; GfsUtil.getStackTrace prints a trace into it and reads it back with
 * toString().
 */
class GfsWriter extends StringWriter
{
}
