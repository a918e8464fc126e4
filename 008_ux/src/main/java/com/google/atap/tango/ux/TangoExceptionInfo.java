package com.google.atap.tango.ux;

/**
 * Describes an exception the UX reports to the user.
 */
class TangoExceptionInfo {
}
