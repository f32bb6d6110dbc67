/*
 * Tallies download outcomes as success, skip and failure counts, keyed by relative path so that
 * each path counts only by its most recent status. Pool threads record into one instance through
 * add, and plus folds another counter's statuses in the same way.
 */
package com.valredor.deploy.service;

import com.amzass.dist.DownloadResult.Status;
import com.amzass.dist.I18N;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

class Counter {
    private final AtomicInteger success = new AtomicInteger(), skipped = new AtomicInteger(),
            failure = new AtomicInteger();
    /**
     * Latest status of each file, so that a file downloaded again is counted once, by its latest result
     */
    private final Map<String, Status> statuses = new ConcurrentHashMap<>();

    Counter plus(Counter counter) {
        counter.statuses.forEach(this::add);

        return this;
    }

    void add(String relativePath, Status rc) {
        // put returns the previous status for this path, e.g. Fail then Success for one path moves
        // a count from failure to success.
        Status last = statuses.put(relativePath, rc);
        if (last != null) count(last, -1);
        count(rc, 1);
    }

    private void count(Status rc, int delta) {
        if (rc == Status.Success) success.addAndGet(delta);
        else if (rc == Status.Skip) skipped.addAndGet(delta);
        else if (rc == Status.Fail) failure.addAndGet(delta);
    }

    boolean failureExists() { return failure.get() > 0; }

    String abbrev() { return I18N.text("counter.abbrev", success.get(), skipped.get(), failure.get()); }
}
