package com.valredor.deploy.service;

import com.amzass.dist.DownloadResult.Status;
import com.amzass.dist.I18N;

import java.util.concurrent.atomic.AtomicInteger;

class Counter {
    private final AtomicInteger success = new AtomicInteger(), skipped = new AtomicInteger(),
            failure = new AtomicInteger();

    Counter plus(Counter counter) {
        success.addAndGet(counter.success.get());
        skipped.addAndGet(counter.skipped.get());
        failure.addAndGet(counter.failure.get());

        return this;
    }

    void add(Status rc) {
        if (rc == Status.Success) success.addAndGet(1);
        else if (rc == Status.Skip) skipped.addAndGet(1);
        else if (rc == Status.Fail) failure.addAndGet(1);
    }

    boolean failureExists() { return failure.get() > 0; }

    String abbrev() { return I18N.text("counter.abbrev", success.get(), skipped.get(), failure.get()); }
}
