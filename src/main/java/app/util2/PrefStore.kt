/*
 * Merges a map of filter values into ClassSelection's shared cache, where each key keeps a
 * comma-separated history of encoded values, then writes the whole cache as JSON on the SDK
 * executor. ClassSelection is initialised first if needed, and CrashGuard decides whether the work
 * runs and receives any Throwable.
 */
package app.util2

import app.auth.SdkConfig
import app.crash.CrashGuard
import app.io.IoUtils
import app.util3.AppUtils
import app.util3.ArrayUtils

object PrefStore {

    @JvmStatic
    fun mergeIntoCache(lastFilterMap: HashMap<String, String>){
        val instance = ClassSelection.instance
        val cache = ClassSelection.cache
        // While CrashGuard reports ClassSelection as crashing, nothing is merged or written.
        if (CrashGuard.isCrashing(ClassSelection::class.java)) {
            return
        } else {
            try {
                if (!ClassSelection.initialized.get()) {
                    instance.initialize()
                }

                for (entry in lastFilterMap.entries) {
                    val sSource = entry.key
                    val sSourceVal: String = entry.value

                    // Values are trimmed of spaces and control characters at both ends, normalized
                    // per key and encoded before comparison, so histories hold encoded forms.
                    val sVal: String = instance.normalize(sSource, sSourceVal.trim { it <= ' ' })
                    val sFullVal = IoUtils.encodeValue(sVal)

                    if (!cache.containsKey(sSource)) {
                        cache[sSource] = sFullVal

                    } else {

                        val sPrevRecords: String? = cache[sSource]
                        var oPrevRecordTokens = sPrevRecords?.split(",")?.toTypedArray()

                        oPrevRecordTokens = if (oPrevRecordTokens == null) {
                            emptyArray()
                        } else {
                            oPrevRecordTokens
                        }

                        val oCheckList = oPrevRecordTokens.copyOf(oPrevRecordTokens.size)

                        val set = LinkedHashSet<String>(AppUtils.mapCapacity(oCheckList.size))
                        // The set only serves the duplicate check against the existing tokens.
                        ArrayUtils.toCollection(oCheckList, set)
                        // A value already in the history is skipped, and later entries are still
                        // merged.
                        if (set.contains(sFullVal)) {
                            continue
                        }


                        val builder = StringBuilder()
                        // No previous records
                        if (oPrevRecordTokens.size == 0) {
                            builder.append(sFullVal)
                            // Do not allow to grow dynamically

                        } else if (oPrevRecordTokens.size >= 5) {
                            // At five or more entries the oldest is dropped: [a,b,c,d,e] copies b,
                            // c, d and e with commas, then the new value, giving "b,c,d,e,new";
                            // tokens after the fifth are not copied.
                            var i = 1
                            while (i < oPrevRecordTokens.size) {
                                builder.append(oPrevRecordTokens[i])
                                builder.append(",")

                                if (i + 1 < 5) {
                                    i += 1
                                    continue
                                }

                                builder.append(sFullVal)
                                // Discard the first entry
                                set.remove(oPrevRecordTokens[0])
                                break
                            }


                        } else {
                            // Below five entries the new value is appended, e.g. "a,b" becomes
                            // "a,b,new".
                            builder.append(sPrevRecords)
                            builder.append(",")
                            builder.append(sFullVal)
                        }

                        // The in-memory cache changes here even if the write below is skipped.
                        cache[sSource] = builder.toString()
                    }
                }

                // The whole cache, not only changed keys, is serialized and handed to a
                // CacheWriteTask unless CrashGuard reports the instance as crashing; a failed
                // submission goes to CrashGuard under the instance.
                val jsonMap = IoUtils.mapToJsonString(cache)
                if (CrashGuard.isCrashing(instance)) {
                    return
                } else {
                    try {
                        SdkConfig.getExecutor().execute(CacheWriteTask(jsonMap, 0))
                    } catch (th: Throwable) {
                        CrashGuard.handleThrowable(instance, th)
                    }
                }
            } catch (th: Throwable) {
                CrashGuard.handleThrowable(ClassSelection::class.java, th)
            }

        }

    }

}
