package com.galribex.ayatulkursimp3;

/**
 * Handle on a bound service; the screen only clears it when its cache service disconnects.
 */
class ServiceHandle {
}
