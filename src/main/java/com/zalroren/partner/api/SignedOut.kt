package com.zalroren.partner.api

/** Thrown when the session has ended and the user must sign in again. */
class SignedOut : Exception("Your session ended. Please sign in again.")
