/*
 * Pairs a CrashReporter with atomic counters of recorded and dropped exceptions.
 */
package crashlytics

import notices.ExceptionCounters

class CrashlyticsTask(val core: CrashReporter, val counter: ExceptionCounters)
