package com.garvatec.mobile

/** A set of codes and whether they were queued. */
class ManyOutcome(val codes: List<String>, val queued: Boolean)
