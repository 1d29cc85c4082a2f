/*
 * Holds a job's config, tag list, policy and label in final fields set once by the constructor.
 * The tag list keeps the very reference passed in.
 */
package app.dispatch;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class JobRecord {
    public static final int DEFAULT_FLAGS = 0;
    public final JobConfig config;
    public final String label;
    public final JobPolicy policy;
    public final List tags;

    static {
        Collections.unmodifiableList(new ArrayList());
    }

    public JobRecord(JobConfig jobConfig, List list, JobPolicy jobPolicy, String str) {
        this.config = jobConfig;
        this.tags = list;
        this.policy = jobPolicy;
        this.label = str;
    }
}
